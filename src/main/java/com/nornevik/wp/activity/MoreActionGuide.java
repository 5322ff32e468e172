package com.nornevik.wp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

/**
 * First-use overlay of the file list's edit mode that points at the action bar's overflow button,
 * where the actions that do not fit in the bar are. Extra "actionBarHeight" (int) places the tip
 * just below the bar. Like AddAlbumGuide it closes after 3 seconds or at the first touch.
 */
public class MoreActionGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_more_action_guide);
		int actionBarHeight = getIntent().getIntExtra("actionBarHeight", 0);
		LinearLayout layout_guide = (LinearLayout) UiUtilities.getView(this, R.id.kb_layout_guide);
		// Just below the bar, at the right edge where the overflow button is.
		layout_guide.setPadding(0, Common.dip2px(this, 2) + actionBarHeight, Common.dip2px(this, 4), 0);

		// close the guide automatically after 3 seconds
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 3000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
}
