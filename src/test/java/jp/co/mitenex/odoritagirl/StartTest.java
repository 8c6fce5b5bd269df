/*
 * Covers startup. On first launch the app signs up, GameServer records the new uuid, and the app
 * signs in with the uuid encrypted in headers. Later launches only sign in. Without a server a
 * retry dialog appears, and the TLS staging environment signs up the same way.
 */
package jp.co.mitenex.odoritagirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.net.URLDecoder;
import java.util.Map;

import jp.co.mitenex.odoritagirl.libs.CryptUtil;

import org.junit.Test;

import standin.Host;

/** The first start, the returning user, and the sign-up error. */
public class StartTest extends AppTest {

    /**
     * The stored uuid is Base64 text encrypted with the getOption2 key, while the Option header
     * below uses the getOption key, so the two are decoded with different keys.
     */
    private String storedUuid(Host host) throws Exception {
        String stored = host.activity.getSharedPreferences(host.activity._userDataKey, Context.MODE_PRIVATE).getString("uuid", null);
        return new String(CryptUtil.decrypt(Base64.decode(stored, Base64.NO_WRAP), MainActivity.getOption2().getBytes("UTF-8")), "UTF-8");
    }

    /**
     * The sign-in URL must carry only a numeric query. The Option header is URL-decoded,
     * Base64-decoded and decrypted with the getOption key, and must give back the uuid. The
     * version and model headers are checked alongside.
     */
    private void assertSignInWithHeaders(Host host, String uuid) throws Exception {
        String url = host.shadowWebView().getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8400/login/signin\\?\\d+"));
        Map<String, String> headers = host.shadowWebView().getLastAdditionalHttpHeaders();
        byte[] option = Base64.decode(URLDecoder.decode(headers.get("Option"), "UTF-8"), Base64.NO_WRAP);
        assertEquals(uuid, new String(CryptUtil.decrypt(option, MainActivity.getOption().getBytes("UTF-8")), "UTF-8"));
        assertEquals("1.0", headers.get("App-Version"));
        assertEquals("1", headers.get("App-Build-No"));
        assertNotNull(headers.get("Model-Name"));
        assertEquals("0", headers.get("Resource-Version"));
    }

    @Test
    public void newUserSignsUpAndSignsInThenSplashFades() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        assertEquals(1, server.uuids.size());
        assertEquals(server.uuids.get(0), storedUuid(host));
        assertSignInWithHeaders(host, server.uuids.get(0));
        // The splash is still attached right after the sign-in load and must be removed within 4
        // s.
        assertTrue(host.activity.findViewById(R.id.splash).getParent() != null);
        assertTrue(host.waitForEvent("splash gone", 4000));
    }

    @Test
    public void returningUserSignsInWithoutSignUp() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        // The restart keeps the preferences, so the stored uuid is reused and the server still has
        // only one sign-up.
        host.restart();
        assertTrue(host.waitForEvent("load: ", 5000));
        assertEquals(1, server.uuids.size());
        assertSignInWithHeaders(host, server.uuids.get(0));
    }

    @Test
    public void withoutServerRetryDialogShowsAndRetrySignsUpOnceServerIsUp() throws Exception {
        // The field host is set directly because signedIn would start the server, and setting the
        // field lets the @After teardown still destroy this activity.
        host = new Host(Dev8400Activity.class).start();
        assertEquals("8400", host.activity.getTitle().toString());
        assertTrue(host.events.contains("toast: 8400です。"));
        ImageView splash = (ImageView) ((ViewGroup) host.activity.findViewById(R.id.splash)).getChildAt(0);
        assertTrue(splash.getDrawable() instanceof BitmapDrawable);
        assertTrue(host.waitForEvent("dialog: 通信エラー [リトライ]", 10000));
        assertFalse(host.events.toString().contains("load: "));

        // Once the server is up, pressing retry must sign up exactly once and reach the sign-in
        // load.
        serverUp(8400);
        assertTrue(host.press("リトライ"));
        assertTrue(host.waitForEvent("load: ", 10000));
        assertEquals(1, server.uuids.size());
    }

    @Test
    public void httpsEnvironmentSignsUpAgainstTheStandInOverTls() throws Exception {
        // 30443 % 1000 is 443, so AppTest starts this server with TLS.
        Host host = signedIn(StagingActivity.class, 30443);
        assertEquals(1, server.uuids.size());
        assertTrue(host.shadowWebView().getLastLoadedUrl().startsWith("https://127.0.0.1:30443/login/signin?"));
        assertTrue(host.shadowWebView().getLastAdditionalHttpHeaders().containsKey("Option"));
    }
}
