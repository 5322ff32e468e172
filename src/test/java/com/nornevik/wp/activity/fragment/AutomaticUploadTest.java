package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.PhotosPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;

import standin.Phone;

/**
 * The automatic upload of the camera's photos from the launcher, against the server stand-in: it
 * is turned on from the photos tab, held back by the network and battery limits of its settings,
 * and uploads each new photo once, into the folder chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticUploadTest extends PhotosPhone {

	@After
	public void leave() throws Exception {
		exit();
	}

	@Test
	public void cameraPhotosWaitForTheNetworkAndBatteryLimitsThenGoUpOnceEachToTheFolderChosen() throws Exception {
		phone();
		battery(10, false);
		upload("/Pictures/sea.jpg", jpeg(Color.BLUE));
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Backup")));
		camera("IMG_1.jpg", jpeg(Color.RED));
		MainActivity main = signIn();
		tab(main, "lin_kanboxalbum");
		assertEquals(main.getString(R.string.kb_autoupload_state_open), header(main));

		Phone.tap(main, "btn_pic_header");
		Intent request = next(main);
		Phone.cover(main);
		Activity offer = Phone.launch(request);
		Phone.tap(offer, "btn_complement");
		assertTrue(offer.isFinishing());
		Phone.uncover(main, null, null);
		// on mobile data with the battery at 10 %: the photo waits
		assertEquals(main.getString(R.string.autobackup_state_no_wifi_and_barrey_no_3g)
				+ main.getString(R.string.autobackup_state_cannot_upload), header(main));

		Phone.tap(main, "btn_pic_header");
		request = next(main);
		Phone.cover(main);
		Activity state = Phone.launch(request);
		assertTrue(Phone.texts(state.getWindow().getDecorView()).contains(
				state.getString(R.string.autobackup_state_waiting_for_upload, 1)));
		assertTrue(state.findViewById(R.id.rl_wifi).isShown());
		assertTrue(state.findViewById(R.id.rl_battery).isShown());

		Phone.tap(state, "btn_upload_setting");
		Phone.cover(state);
		PreferenceActivity settings = (PreferenceActivity) Phone.launch(Phone.nextScreen());
		preference(settings, R.string.setting_autoupload_uploaddir);
		request = Phone.nextScreen();
		Phone.cover(settings);
		Activity picker = Phone.launch(request);
		// the picker starts in the folder set now, not made yet; the user goes up to pick another
		picker.onBackPressed();
		Phone.settle();
		clickRow((ListView) picker.findViewById(R.id.listview), "Backup");
		Phone.tap(picker, "rela_to_here");
		Phone.uncover(settings, request, picker);
		assertTrue(Phone.texts(settings.getListView()).contains("/Backup"));
		assertEquals(Phone.b64("/Backup"), Phone.otherDevice(sServer, "getPhotoInfo", new JSONObject().put("bOnlyPath", 1))
				.getJSONObject("DATA").getString("path"));
		preference(settings, R.string.setting_autoupload_network);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
		Phone.settle();
		assertTrue(Phone.texts(settings.getListView()).contains(settings.getString(R.string.net_wifi_and_3g)));
		settings.finish();
		Phone.uncover(state, null, null);
		// mobile data is allowed now; the battery still holds the photo back
		assertTrue(!state.findViewById(R.id.rl_wifi).isShown());
		assertTrue(state.findViewById(R.id.rl_battery).isShown());
		assertEquals(list(), onServer("/Backup"));

		battery(10, true);
		sPhone.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Phone.settle();
		assertEquals(list("IMG_1.jpg"), onServer("/Backup"));
		assertTrue(state.findViewById(R.id.ll_upload_complete).isShown());

		camera("IMG_2.jpg", jpeg(Color.YELLOW));
		assertEquals(list("IMG_1.jpg", "IMG_2.jpg"), onServer("/Backup"));
		state.finish();
		Phone.uncover(main, null, null);
		assertEquals(list("/Backup/IMG_1.jpg", "/Backup/IMG_2.jpg", "/Pictures/sea.jpg"),
				sorted(photos((GridView) main.findViewById(R.id.asset_grid))));
	}
}
