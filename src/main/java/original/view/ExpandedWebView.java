package original.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class ExpandedWebView extends WebView {

    private static final String TAG = ExpandedWebView.class.getSimpleName();

    public ExpandedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the script in the page, e.g. jsCall("menuToggle();"). Call it on the UI thread.
     */
    public void jsCall(String script) {
        Log.i(TAG, "jsCall: " + script);
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }
}
