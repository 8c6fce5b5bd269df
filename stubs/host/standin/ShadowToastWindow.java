/*
 * Stand-in for the device's toast window (stubs/), registered for the whole suite and the start
 * runner in src/test/resources/robolectric.properties. Robolectric's Toast has no view; on a
 * device a text toast has one, which the toast's window shows from show() until the toast's time
 * has passed (2 s short, 3.5 s long) or it is cancelled. This gives text toasts a view and keeps
 * it attached to a window for that time on the main looper, so that getView().isShown() answers
 * as on a device. ShadowToast still records each toast shown.
 */
package standin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowToastWindow extends ShadowToast {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHide = this::hide;
    private View mShown;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }

    @Implementation
    @Override
    protected void show() {
        super.show();
        hide();
        View view = getView();
        if (view == null) return;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        windowManager().addView(view, params);
        mShown = view;
        mHandler.postDelayed(mHide, getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    @Implementation
    @Override
    protected void cancel() {
        hide();
        super.cancel();
    }

    private void hide() {
        mHandler.removeCallbacks(mHide);
        if (mShown != null) {
            windowManager().removeViewImmediate(mShown);
            mShown = null;
        }
    }

    private static WindowManager windowManager() {
        return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }
}
