/*
 * Stand-in for the device and the game's page (stubs/), on top of Robolectric, the app's host.
 * It starts an environment activity, runs its main looper in real time, and plays the part of
 * the page and the WebView: it hands the page's links to the WebViewClient and its alerts to
 * onJsAlert, and reports every page load back as onPageStarted and onPageFinished. It also
 * registers the Play billing stand-in and returns its purchase screen's result, and lets
 * MediaPlayer accept any source, as a device would play any file. Nothing renders the page.
 * It records what the screen shows in `events`; the start runner prints them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.co.mitenex.odoritagirl.MainActivity;
import jp.co.mitenex.odoritagirl.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import original.view.TouchableImageView;

public class Host {
    /** A page load takes this long between onPageStarted and onPageFinished. */
    public static final long PAGE_LOAD_MILLISECONDS = 200;

    public final Class<? extends MainActivity> activityClass;
    public final PlayBillingService billing = new PlayBillingService();
    public final List<String> events = new ArrayList<String>();
    public Consumer<String> listener = e -> { };
    public ActivityController<? extends MainActivity> controller;
    public MainActivity activity;

    private long mLastStep;
    private int mToasts;
    private int mLogs;
    private AlertDialog mDialog;
    private CharSequence mTitle;
    private String mLoaded;
    private String mCurrentUrl;
    private int mReloads;
    private Boolean mWaitScreen;
    private boolean mSplash;
    private String mFooter;
    private ShadowActivity.IntentSenderRequest mPurchaseRequest;

    public Host(Class<? extends MainActivity> activityClass) {
        this.activityClass = activityClass;
        dalvik.system.CloseGuard.setEnabled(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), billing);
    }

    /** Starts the activity as the launcher would and runs it until the layout is there. */
    public Host start() {
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
        mTitle = null;
        mLoaded = mCurrentUrl = null;
        mReloads = 0;
        mWaitScreen = null;
        mSplash = false;
        mFooter = null;
        mLastStep = System.currentTimeMillis();
        waitFor(() -> webView() != null, 10000);
        return this;
    }

    public ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    public WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /** Runs the main looper in real time for the given time. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper in real time until the condition holds; false on timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Waits until an event containing the text has been seen. */
    public boolean waitForEvent(String text, long timeoutMillis) {
        return waitFor(() -> events.stream().anyMatch(e -> e.contains(text)), timeoutMillis);
    }

    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - mLastStep)));
        mLastStep = now;
        observe();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void event(String text) {
        events.add(text);
        listener.accept(text);
    }

    private void observe() {
        if (!Objects.equals(activity.getTitle(), mTitle)) {
            mTitle = activity.getTitle();
            event("title: " + mTitle);
        }
        if (ShadowToast.shownToastCount() != mToasts) {
            mToasts = ShadowToast.shownToastCount();
            event("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != mDialog && dialog.isShowing()) {
            mDialog = dialog;
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().length() > 0) buttons.append(" [").append(button.getText()).append("]");
            }
            event("dialog: " + shadowOf(dialog).getMessage() + buttons);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mLogs < logs.size(); mLogs++) {
            ShadowLog.LogItem item = logs.get(mLogs);
            if (item.tag.equals("ExpandedWebView") || item.tag.equals("Tapjoy") || item.tag.equals("Partytrack")) {
                event(item.tag.equals("ExpandedWebView") ? item.msg : item.tag + ": " + item.msg);
            }
        }
        View splash = activity.findViewById(R.id.splash);
        if (!mSplash && webView() != null && (splash == null || splash.getParent() == null)) {
            mSplash = true;
            event("splash gone");
        }
        View progressBar = activity.findViewById(R.id.progressBar);
        if (progressBar != null && !Boolean.valueOf(progressBar.getVisibility() == View.VISIBLE).equals(mWaitScreen)) {
            mWaitScreen = progressBar.getVisibility() == View.VISIBLE;
            event(mWaitScreen ? "wait screen shown" : "wait screen hidden");
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            event("start activity: " + started.getAction() + " " + started.getData());
        }
        String footer = "";
        for (int id : new int[] {R.id.back, R.id.forward, R.id.menu}) {
            TouchableImageView button = activity.findViewById(id);
            if (button != null && !button.isEnable()) footer += " " + activity.getResources().getResourceEntryName(id);
        }
        if (!footer.equals(mFooter)) {
            mFooter = footer;
            event("footer disabled:" + (footer.isEmpty() ? " none" : footer));
        }
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request != null && request != mPurchaseRequest) {
            mPurchaseRequest = request;
            Pair<Integer, Intent> result = billing.purchaseScreenResult();
            event("purchase screen: result " + result.first + " " + result.second.getExtras());
            shadowOf(activity).callOnActivityResult(request.requestCode, result.first, result.second);
        }
        WebView webView = webView();
        if (webView == null || activity.isDestroyed()) return;
        ShadowWebView shadow = shadowOf(webView);
        String loaded = shadow.getLastLoadedUrl();
        if (loaded != null && loaded != mLoaded) {
            mLoaded = loaded;
            Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
            event("load: " + loaded + (headers != null && !headers.isEmpty() ? " headers " + headers : ""));
            shadow.pushEntryToHistory(loaded);
        }
        if (shadow.getReloadInvocations() != mReloads) {
            mReloads = shadow.getReloadInvocations();
            event("reload: " + webView.getUrl());
            pageLoad(webView, webView.getUrl());
        } else if (webView.getUrl() != null && !webView.getUrl().equals(mCurrentUrl)) {
            if (loaded == null || !loaded.equals(webView.getUrl())) event("page: " + webView.getUrl());
            pageLoad(webView, webView.getUrl());
        }
    }

    /** The page load as the WebView reports it: started now, finished a moment later. */
    private void pageLoad(final WebView webView, final String url) {
        mCurrentUrl = url;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (webView.getWebViewClient() != null && url.equals(webView.getUrl())) {
                webView.getWebViewClient().onPageFinished(webView, url);
            }
        }, PAGE_LOAD_MILLISECONDS);
    }

    /** The page opens the URL, as a link would: the WebViewClient decides. */
    public void open(final String url) {
        WebView webView = webView();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
        };
        if (!webView.getWebViewClient().shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url);
        }
    }

    /** The page calls alert(message). */
    public void alert(String message) {
        WebView webView = webView();
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) { }
        });
        shadowWebView().getWebChromeClient().onJsAlert(webView, webView.getUrl(), message, result);
    }

    /** Presses the button with the text on the dialog showing; false if there is none. */
    public boolean press(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                return button.performClick();
            }
        }
        return false;
    }

    /** Taps the view with the id, with the touch events a finger sends. */
    public void tap(int id) {
        View view = activity.findViewById(id);
        shadowOf(view).checkedPerformClick();
    }

    /** The back key, pressed and released. */
    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The app goes to the background (home key). */
    public void leave() {
        controller.pause().stop();
    }

    /** The app comes back from the background. */
    public void comeBack() {
        controller.restart().resume();
    }

    /** The activity finishes and starts again; preferences and files stay. */
    public void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /** The music players of the field (mMusicPlayer, mVoicePlayer), one line each. */
    public List<String> players(String field) {
        List<String> lines = new ArrayList<String>();
        Object idable = read(activity, field);
        if (idable == null) return lines;
        Map<String, Map<Integer, Object>> map = (Map<String, Map<Integer, Object>>) read(idable, "mPathIdentifiedPlayerMap");
        for (Map.Entry<String, Map<Integer, Object>> path : map.entrySet()) {
            for (Map.Entry<Integer, Object> id : path.getValue().entrySet()) {
                Object player = id.getValue() instanceof java.lang.ref.Reference
                        ? ((java.lang.ref.Reference<?>) id.getValue()).get() : id.getValue();
                MediaPlayer mp = player != null ? (MediaPlayer) read(player, "mBackgroundMediaPlayer") : null;
                lines.add(path.getKey() + " id " + id.getKey() + ": " + (mp == null ? "no player"
                        : shadowOf(mp).getState() + (mp.isLooping() ? " looping" : "")));
            }
        }
        return lines;
    }

    /** The sound effects' streams: path, id and stream id. */
    public String effects() {
        Object player = read(activity, "mSEPlayer");
        return player == null ? "none" : String.valueOf(read(player, "mPathIDStramIdMap"));
    }

    public static Object read(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
