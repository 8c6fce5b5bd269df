/*
 * Drives the environment activities through Host and checks how the web shell behaves: which
 * server and title each environment gets, how links and alerts are routed, how the toolbar buttons
 * enable on each page, the wait screen, the back key, and the tracking and referrer hooks. Most
 * tests first call signedIn, which starts GameServer on the port and waits for the sign-in load.
 * They then open URLs or tap views and pump the looper before asserting on host.events or the
 * shadow WebView. The pump durations decide which delayed steps have run by each assertion.
 */
package jp.co.mitenex.odoritagirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import original.view.TouchableImageView;
import standin.Host;

/** Environments, page navigation, controls, back key, wait screen, tracking, referrer. */
public class NavigationTest extends AppTest {

    /**
     * Each row holds an activity, its expected base URL, its expected title and its expected toast
     * text. A null title marks the production entry, whose title must match none of the other
     * environments' titles and which shows no toast.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void eachEnvironmentHasItsServerTitleAndToastAgainOnReturn() {
        Object[][] environments = {
                {ProductActivity.class, "https://127.0.0.1:443", null, null},
                {StagingActivity.class, "https://127.0.0.1:30443", "ステージング", "ステージングです。"},
                {WorkActivity.class, "https://127.0.0.1:20443", "作業", "作業サーバーです。"},
                {Dev8400Activity.class, "http://127.0.0.1:8400", "8400", "8400です。"},
                {Dev8500Activity.class, "http://127.0.0.1:8500", "8500", "8500です。"},
                {Dev8700Activity.class, "http://127.0.0.1:8700", "8700", "8700です。"}};
        List<String> titles = Arrays.asList("ステージング", "作業", "8400", "8500", "8700");
        for (Object[] environment : environments) {
            // Each iteration starts a fresh Host with no server running, because only state set
            // while the activity starts is checked here and no sign-in is needed.
            Host host = new Host((Class<? extends MainActivity>) environment[0]).start();
            assertEquals(environment[1], host.activity._baseUrl);
            String title = host.activity.getTitle().toString();
            assertTrue(title, environment[2] == null ? !titles.contains(title) : title.equals(environment[2]));
            host.leave();
            host.comeBack();
            host.pump(10);
            // Counts toasts over the start and the return together. An environment with a toast
            // therefore gives 2, one at start and one after comeBack, and production gives 0.
            long toasts = host.events.stream().filter(e -> e.startsWith("toast: ")).count();
            assertEquals(environment[2] == null ? 0 : 2, toasts);
            assertTrue(environment[3] == null || ShadowToast.getTextOfLatestToast().equals(environment[3]));
            // This local host is not the AppTest field, so the @After teardown would not destroy
            // it; it is torn down here. The toast shadow is reset so the next row's latest toast
            // comes from its own activity.
            host.controller.pause().stop().destroy();
            ShadowToast.reset();
        }
    }

    /**
     * Each route is checked twice: first as a page link through open, then through an alert, and
     * both paths must behave the same.
     */
    @Test
    public void linksAndAlertsAreRoutedByHost() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        for (boolean alert : new boolean[] {false, true}) {
            go(host, alert, "http://127.0.0.1:8400/mypage?x=1");
            // A same-host URL is loaded with its own query kept and a numeric part plus
            // is_now_mute=0 appended, for example mypage?x=1&<digits>&is_now_mute=0.
            assertTrue(host.shadowWebView().getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:8400/mypage\\?x=1&\\d+&is_now_mute=0"));

            String loaded = host.shadowWebView().getLastLoadedUrl();
            go(host, alert, "http://example.com/page");
            // An outside URL becomes an ACTION_VIEW intent instead of a WebView load. Events pile
            // up across both passes, so the count is 1 on the first pass and 2 on the second, and
            // the last loaded URL must stay unchanged.
            assertEquals(alert ? 2 : 1, host.events.stream().filter(e -> e.equals("start activity: " + Intent.ACTION_VIEW + " http://example.com/page")).count());
            assertEquals(loaded, host.shadowWebView().getLastLoadedUrl());

            // The sign-in path clears the WebView history and loads with only a numeric query, and
            // the Option header is sent again.
            go(host, alert, "http://127.0.0.1:8400/login/signin");
            assertTrue(host.shadowWebView().wasClearHistoryCalled());
            assertTrue(host.shadowWebView().getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:8400/login/signin\\?\\d+"));
            assertTrue(host.shadowWebView().getLastAdditionalHttpHeaders().containsKey("Option"));
        }
    }

    /**
     * Routes the URL one way or the other, then pumps past a page load plus a 50 ms margin so the
     * load has finished.
     */
    private static void go(Host host, boolean alert, String url) {
        if (alert) host.alert(url); else host.open(url);
        host.pump(Host.PAGE_LOAD_MILLISECONDS + 50);
    }

    @Test
    public void tutorialDisablesAllButReloadOtherPagesEnableAll() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        WebView webView = host.webView();
        // Loading /a first gives the history an entry, so the back button would be usable if the
        // tutorial page did not disable it.
        go(host, false, "http://127.0.0.1:8400/a");
        go(host, false, "http://127.0.0.1:8400/tutorial/step1");
        for (int id : new int[] {R.id.back, R.id.forward, R.id.menu}) {
            TouchableImageView button = host.activity.findViewById(id);
            assertFalse(button.isEnable());
            // Each disabled button must show its own disabled drawable, matched by resource id.
            assertEquals(shadowOf(button.getDrawable()).getCreatedFromResId(),
                    id == R.id.back ? R.drawable.back_disable : id == R.id.forward ? R.drawable.forward_disable : R.drawable.menu_disable);
        }
        host.tap(R.id.back);
        host.tap(R.id.menu);
        host.tap(R.id.reload);
        // Taps on the disabled back and menu buttons do nothing, while reload still works on the
        // tutorial page.
        assertEquals(0, host.shadowWebView().getGoBackInvocations());
        assertFalse(host.events.contains("jsCall: menuToggle();"));
        assertEquals(1, host.shadowWebView().getReloadInvocations());

        // After a normal page loads, back is enabled again. It returns to the tutorial page, and
        // forward returns to /b, whose URL now carries the appended query.
        go(host, false, "http://127.0.0.1:8400/b");
        assertTrue(((TouchableImageView) host.activity.findViewById(R.id.back)).isEnable());
        host.tap(R.id.back);
        assertTrue(webView.getUrl().contains("/tutorial/step1"));
        host.tap(R.id.forward);
        assertTrue(webView.getUrl().contains("/b?"));
        host.tap(R.id.menu);
        host.pump(10);
        assertTrue(host.events.contains("jsCall: menuToggle();"));

        // Pressing sets a color filter, and releasing clears it after a delay that ends within 150
        // ms. A second press that starts 50 ms after a release must keep its filter 100 ms later,
        // so the earlier release's pending clear must not remove it. A cancel clears the filter
        // just as a release does.
        TouchableImageView menu = host.activity.findViewById(R.id.menu);
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(menu.getColorFilter());
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump(150);
        assertNull(menu.getColorFilter());
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump(50);
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.pump(100);
        assertNotNull("a second press keeps its look", menu.getColorFilter());
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        host.pump(150);
        assertNull("a cancelled press loses its look", menu.getColorFilter());
        // The reload button has no disabled image, so disabling it keeps the image it already
        // shows.
        TouchableImageView reload = host.activity.findViewById(R.id.reload);
        reload.setEnable(false);
        assertNotNull("no disabled image: the image stays", reload.getDrawable());
    }

    /**
     * Before any load, the WebView's touch listener passes touches on (returns false). While a
     * page loads, the progress bar shows and touches are consumed. The bar is still visible 250 ms
     * after the page load and is gone within a further 400 ms.
     */
    @Test
    public void waitScreenShowsWhileLoadingHidesLaterAndBlocksTouches() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        View progressBar = host.activity.findViewById(R.id.progressBar);
        View.OnTouchListener touch = shadowOf(host.webView()).getOnTouchListener();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertFalse(touch.onTouch(host.webView(), down));

        host.open("http://127.0.0.1:8400/a");
        host.pump(50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertTrue(touch.onTouch(host.webView(), down));
        host.pump(Host.PAGE_LOAD_MILLISECONDS + 250);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        host.pump(400);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    /**
     * The first back goes back in the history. On the first page, a second back only shows the
     * press-again toast. After 2100 ms that window has lapsed, so the next back only toasts again.
     * A back within 10 ms of that one finishes the activity.
     */
    @Test
    public void backKeyGoesBackInHistoryElseAsksToPressAgain() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        go(host, false, "http://127.0.0.1:8400/a");
        host.back();
        assertEquals(1, host.shadowWebView().getGoBackInvocations());
        host.pump(Host.PAGE_LOAD_MILLISECONDS + 50);
        host.back();
        host.pump(10);
        assertEquals(1, host.shadowWebView().getGoBackInvocations());
        assertTrue(host.events.contains("toast: もう一度押すと終了します"));
        assertFalse(host.activity.isFinishing());
        host.pump(2100);
        host.back();
        assertFalse(host.activity.isFinishing());
        host.pump(10);
        host.back();
        assertTrue(host.activity.isFinishing());
    }

    /**
     * Only the android value of a tracking URL reaches the SDK, so event 12 is expected and the
     * ios value 3 is not. Leaving ends the session and coming back must start a new one after the
     * last endSession. The referrer extra of the install broadcast is passed on unchanged.
     */
    @Test
    public void trackingAndInstallReferrerReachTheSdks() throws Exception {
        Host host = signedIn(Dev8400Activity.class, 8400);
        host.open("odori-tracking-event://?ios=3");
        host.open("odori-tracking-event://?android=12");
        host.leave();
        host.comeBack();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"));
        host.pump(50);
        List<String> expected = Arrays.asList("Partytrack: start 9199 YOUR_PARTYTRACK_ACCESS_KEY",
                "Tapjoy: connect YOUR_TAPJOY_SDK_KEY CONNECT_FLAG_DEFAULTS", "Partytrack: event 12",
                "Tapjoy: endSession", "Partytrack: referrer utm_source=x");
        assertTrue(host.events.toString(), host.events.containsAll(expected));
        List<String> afterReturn = host.events.subList(host.events.lastIndexOf("Tapjoy: endSession"), host.events.size());
        assertTrue(afterReturn.contains("Tapjoy: startSession"));
    }
}
