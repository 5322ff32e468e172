package com.nornevik.wp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

/**
 * First-use overlay of the photos screen. The right-hand tip, just below the action bar, points at
 * the albums tab; the left-hand tip points at the automatic upload setting at the top of the photo
 * stream and shows only while that setting is offered (extra "isUploadSetting", a Boolean).
 * Extra "actionBarHeight" (int) is the height of the bar. Like AddAlbumGuide it closes after 3
 * seconds or at the first touch.
 */
public class PhotoStreamGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_photo_stream_guide);
		int actionBarHeight = getIntent().getIntExtra("actionBarHeight", 0);
		boolean isUploadSetting = Boolean.TRUE.equals(getIntent().getSerializableExtra("isUploadSetting"));

		int top = Common.dip2px(this, 2) + actionBarHeight;
		LinearLayout sRight = (LinearLayout) UiUtilities.getView(this, R.id.layout_guide_right);
		sRight.setPadding(0, top, Common.dip2px(this, 30), 0);
		LinearLayout sLeft = (LinearLayout) UiUtilities.getView(this, R.id.photo_stream_left);
		sLeft.setPadding(Common.dip2px(this, 30), top, 0, 0);
		sLeft.setVisibility(isUploadSetting ? View.VISIBLE : View.GONE);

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
