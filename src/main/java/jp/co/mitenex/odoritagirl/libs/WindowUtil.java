package jp.co.mitenex.odoritagirl.libs;

import android.app.Activity;
import android.view.WindowManager;

public class WindowUtil {

	/**
	 * Hides the status bar, so the activity runs fullscreen.
	 */
	public static void hideStatbar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
