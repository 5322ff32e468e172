package com.nornevik.wp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.samsung.multidevicecloud.R;

/**
 * First-use overlay over the file list that shows where the sliding menu opens. Like
 * AddAlbumGuide it closes after 3 seconds or at the first touch.
 */
public class SidebarGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_sidebar_guide);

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
