package com.nornevik.wp.view.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.samsung.multidevicecloud.R;

import com.nornevik.lib.NorneVikApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * What the dialogs rely on: a button reports its BUTTON_* constant with the created Dialog and
 * closes it, also without a listener; a row reports its position, and only a plain row closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class NornevikAlertDialogBuilderTest {

	private Activity mActivity;
	private final List<Object> mClicks = new ArrayList<Object>();

	private final DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mClicks.add(dialog);
			mClicks.add(which);
		}
	};

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void buttonsReportWhichAndClose() {
		Dialog sDialog = new NornevikAlertDialogBuilder(mActivity).setTitle("t").setMessage("m")
				.setPositiveButton(R.string.btn_upload, mListener).setNegativeButton(R.string.btn_cancel, null)
				.create();
		sDialog.show();
		assertEquals(View.GONE, sDialog.findViewById(R.id.dialog_button_neutarl).getVisibility());

		sDialog.findViewById(R.id.dialog_button_positive).performClick();
		assertArrayEquals(new Object[] { sDialog, DialogInterface.BUTTON_POSITIVE }, mClicks.toArray());
		assertFalse(sDialog.isShowing());

		sDialog.show();
		sDialog.findViewById(R.id.dialog_button_negative).performClick();
		assertEquals(2, mClicks.size());
		assertFalse(sDialog.isShowing());
	}

	@Test
	public void rowsReportTheirPosition() {
		ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b" });
		Dialog sItems = new NornevikAlertDialogBuilder(mActivity).setItems(sAdapter, null, mListener).create();
		sItems.show();
		clickRow(sItems, 1);
		assertSame(sItems, mClicks.get(0));
		assertEquals(1, mClicks.get(1));
		assertFalse(sItems.isShowing());

		mClicks.clear();
		Dialog sChoice = new NornevikAlertDialogBuilder(mActivity)
				.setSingleChoiceItems(android.R.array.emailAddressTypes, 0, mListener).create();
		sChoice.show();
		ListView sList = (ListView) sChoice.findViewById(R.id.dialog_listview);
		assertEquals(0, sList.getCheckedItemPosition());
		clickRow(sChoice, 1);
		assertEquals(1, mClicks.get(1));
		assertTrue(sChoice.isShowing());
	}

	private static void clickRow(Dialog dialog, int position) {
		ListView sList = (ListView) dialog.findViewById(R.id.dialog_listview);
		sList.performItemClick(null, position, position);
	}
}
