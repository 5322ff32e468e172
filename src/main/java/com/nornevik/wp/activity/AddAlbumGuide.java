/*
 * Shows the add-album guide, padded to sit below an action bar height passed by the caller, and
 * closes it on any touch or after 3 seconds, whichever comes first.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

public class AddAlbumGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_add_album_guide);
		Intent intent = getIntent();
		// Requires an extras bundle; getExtras() is null when the intent has none. A missing key
		// gives 0.
		int actionBarHeight = intent.getExtras().getInt("actionBarHeight");
		LinearLayout layout_guide = (LinearLayout) UiUtilities.getView(this,
				R.id.kb_layout_guide_add_album);
		// The top padding adds the caller's actionBarHeight to a small fixed offset, so the guide
		// starts just under the bar; the right padding is a fixed inset.
		layout_guide.setPadding(0, Common.dip2px(this, 2) + actionBarHeight, Common.dip2px(this, 90), 0);

		// close the guide automatically after 3 seconds
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {

				finish();
			}
		}, 3000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, including the initial down, closes the guide.
		finish();
		return super.onTouchEvent(event);
	}

}
