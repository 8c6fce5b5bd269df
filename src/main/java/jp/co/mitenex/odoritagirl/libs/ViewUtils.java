package jp.co.mitenex.odoritagirl.libs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewUtils {

	/**
	 * Searches the activity's whole view tree, depth first, for the view with the id. A view
	 * that was removed from the tree is not found.
	 */
	public static View findViewRecursivelyById(Activity activity, int id) {
		return findViewRecursivelyById(activity.getWindow().getDecorView(), id);
	}

	private static View findViewRecursivelyById(View view, int id) {
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findViewRecursivelyById(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void removeFromParent(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Drops the view's references to its drawables, so a recycled bitmap is never drawn again.
	 */
	@SuppressWarnings("deprecation")
	public static void cleanup(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		view.setBackgroundDrawable(null);
	}
}
