package com.nornevik.wp.activity.uiutilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers for the screens. Every method takes a null view (or a view the id does not find)
 * and then does nothing, so a screen may call them before its views exist.
 */
public class UiUtilities {

	/** lockScreenRotation types, the same numbers as ActivityFragmentBase.TYPE_*. */
	private static final int TYPE_UNLOCK = 0;
	private static final int TYPE_LOCK_PORTRAIT = 1;
	private static final int TYPE_LOCK_LANDSCAPE = 2;

	private UiUtilities() {
	}

	/**
	 * The view with id under parent, typed as the caller assigns it; null when parent is null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(View parent, int id) {
		if (parent == null) {
			return null;
		}
		return (T) parent.findViewById(id);
	}

	/**
	 * The view with id in the activity's content.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(Activity activity, int id) {
		if (activity == null) {
			return null;
		}
		return (T) activity.findViewById(id);
	}

	public static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}

	public static void setText(View parent, int id, String text) {
		setText((TextView) getView(parent, id), text);
	}

	public static void setText(Activity activity, int id, String text) {
		setText((TextView) getView(activity, id), text);
	}

	/**
	 * visibility is View.VISIBLE, INVISIBLE or GONE.
	 */
	public static void setVisibilitySafe(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setVisibilitySafe(View parent, int id, int visibility) {
		setVisibilitySafe(getView(parent, id), visibility);
	}

	public static void setVisibilitySafe(Activity activity, int id, int visibility) {
		setVisibilitySafe(getView(activity, id), visibility);
	}

	public static void setEnable(Activity activity, int id, boolean enabled) {
		View view = getView(activity, id);
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * 0 lets the activity follow the sensor again, 1 holds it in portrait, 2 in landscape; any
	 * other type changes nothing.
	 */
	public static void lockScreenRotation(int type, Activity activity) {
		switch (type) {
			case TYPE_UNLOCK:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case TYPE_LOCK_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case TYPE_LOCK_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				break;
		}
	}

	/**
	 * false holds the activity in the orientation it has now (e.g. while a dialog is up), true
	 * lets it rotate again.
	 */
	public static void setEnabledScreenRotation(boolean enabled, Activity activity) {
		activity.setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
}
