package com.nornevik.wp.activity.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nornevik.wp.activity.adapter.NornevikListAdapter;
import com.samsung.multidevicecloud.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Phone;

/** The user's taps on the files tab, for the tests of its jobs. */
public final class FilesTab {

	private FilesTab() {
	}

	/** A look at the screen: what the main thread has to do now (taps, dialogs, layout) is done. */
	public static void glance() {
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
	}

	/** The files tab's list. */
	public static ListView listView(Activity main) {
		return (ListView) main.findViewById(R.id.lv_kanboxlist);
	}

	/** The names the files tab lists, top to bottom. */
	public static List<String> names(Activity main) {
		NornevikListAdapter adapter = (NornevikListAdapter) listView(main).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getFileItem(i).fileName);
		}
		return names;
	}

	/** The row of the files tab showing name, scrolled into view. */
	public static View row(Activity main, String name) throws Exception {
		ListView list = listView(main);
		int position = names(main).indexOf(name);
		assertTrue(name + " in " + names(main), position >= 0);
		list.setSelection(position);
		glance();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of the files tab. */
	public static void open(Activity main, String name) throws Exception {
		View row = row(main, name);
		ListView list = listView(main);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Phone.settle();
	}

	/** Taps a row's option button, then the item of the menu that pops up. */
	public static void rowMenu(Activity main, String name, int item) throws Exception {
		row(main, name).findViewById(R.id.iv_file_option).performClick();
		glance();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Phone.withText(menu.getContentView(), main.getString(item)).performClick();
		Phone.settle();
	}

	/** Drags the list down from its top by most of its height and lets go. */
	public static void pull(Activity main) throws Exception {
		ListView list = listView(main);
		long time = SystemClock.uptimeMillis();
		float end = 10 + list.getHeight() * 0.8f;
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (float y = 10; y <= end; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, end, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, end, 0));
		Phone.settle();
	}
}
