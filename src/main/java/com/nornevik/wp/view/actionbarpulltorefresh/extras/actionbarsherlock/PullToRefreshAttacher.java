/*
 * Adapts the pull-to-refresh library's attacher so that its header is inflated with the action
 * bar's themed context and drawn by this package's default header transformer. The get factories
 * build instances, and the two overridden create methods supply the delegate and the transformer
 * in place of the library defaults.
 */
package com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.content.Context;
import android.preference.PreferenceActivity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

	public static class AbsEnvironmentDelegate extends EnvironmentDelegate {
		@Override
		public Context getContextForInflater(Activity activity) {
			// Without an action bar there is no themed context, so the library's default inflater
			// context is used.
			if (activity.getActionBar() == null) {
				return super.getContextForInflater(activity);
			}
			if (activity instanceof Activity) {
				// Inflating with the action bar's themed context makes the header match the action
				// bar theme rather than the activity theme.
				return activity.getActionBar().getThemedContext();
			} else if (activity instanceof ListActivity) {
				return ((ListActivity) activity).getActionBar().getThemedContext();
			} else if (activity instanceof ExpandableListActivity) {
				return ((ExpandableListActivity) activity).getActionBar().getThemedContext();
			} else if (activity instanceof PreferenceActivity) {
				return ((PreferenceActivity) activity).getActionBar().getThemedContext();
			}
			return super.getContextForInflater(activity);
		}
	}

	public static PullToRefreshAttacher get(Activity activity) {
		// Passes a fresh default Options on each call.
		return get(activity, new Options());
	}

	public static PullToRefreshAttacher get(Activity activity, Options options) {
		return new PullToRefreshAttacher(activity, options);
	}

	/**
	 * The constructor is protected, so instances come from the get factories.
	 */
	protected PullToRefreshAttacher(Activity activity, Options options) {
		super(activity, options);
	}

	@Override
	protected EnvironmentDelegate createDefaultEnvironmentDelegate() {
		return new AbsEnvironmentDelegate();
	}

	@Override
	protected HeaderTransformer createDefaultHeaderTransformer() {
		return new AbsDefaultHeaderTransformer();
	}

}
