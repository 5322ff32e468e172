package com.nornevik.wp.activity.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.samsung.multidevicecloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The warning before an upload: the button reaches the fragment that asked; "don't remind me"
 * turns the warning off only when the user goes on to upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class UploadFileWarningDialogTest {

	public static class Host extends Fragment implements UploadFileWarningDialog.CallBack {
		final List<Integer> mButtons = new ArrayList<Integer>();

		@Override
		public void onUploadFileWarningDialogCallBack(DialogInterface dialog, int which) {
			mButtons.add(which);
		}
	}

	private FragmentManager mManager;
	private Host mHost;

	@Before
	public void setUp() {
		NornevikConfiguration.dispose();
		AppInitializer.getInstance().getNornevikPreference().setFirstUploadShowGuide(true);
		FragmentActivity sActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		mManager = sActivity.getSupportFragmentManager();
		mHost = new Host();
		mManager.beginTransaction().add(mHost, "list").commitNow();
	}

	private UploadFileWarningDialog show(boolean tick) {
		UploadFileWarningDialog sDialog = UploadFileWarningDialog.newInstance(mHost);
		sDialog.show(mManager, "uploadFileWarnDialog");
		mManager.executePendingTransactions();
		((CheckBox) sDialog.getDialog().findViewById(R.id.cb_promopt_checked)).setChecked(tick);
		return sDialog;
	}

	@Test
	public void cancelKeepsTheWarningEvenWhenTicked() {
		show(true).getDialog().findViewById(R.id.dialog_button_negative).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) mHost.mButtons.get(0));
		assertTrue(AppInitializer.getInstance().getNornevikPreference().getFirstUploadShowGuide());

		show(false).getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) mHost.mButtons.get(1));
		assertTrue(AppInitializer.getInstance().getNornevikPreference().getFirstUploadShowGuide());
	}

	@Test
	public void tickedAndUploadTurnsTheWarningOff() {
		show(true).getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) mHost.mButtons.get(0));
		assertFalse(AppInitializer.getInstance().getNornevikPreference().getFirstUploadShowGuide());
	}
}
