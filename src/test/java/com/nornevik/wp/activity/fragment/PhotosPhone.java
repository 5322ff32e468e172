package com.nornevik.wp.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.PhotoStreamGuide;
import com.nornevik.wp.activity.SidebarGuide;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.ExitAppUtil;
import com.nornevik.wp.view.widget.stickygridheader.StickyGridHeadersSimpleAdapterWrapper;
import com.samsung.multidevicecloud.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import standin.OnPhone;
import standin.Phone;
import standin.phone.MediaProvider;

/**
 * The phone and its user for the tests of the photos and favorites tabs: the server stand-in and
 * another device of the account, the phone's network, battery, camera and media store, and the
 * user's taps on the screens.
 */
abstract class PhotosPhone extends OnPhone {

	/** The app of the running test. */
	static Application sPhone;

	/**
	 * The app exits at the end of a test, as its process would end, so that its process-wide
	 * managers and their listeners do not outlive the test's app.
	 */
	static void exit() throws Exception {
		ExitAppUtil.getInstance().stopRunningTask();
		Phone.settle();
	}

	/**
	 * The phone around the app: its SD card, the media store where the camera keeps its photos, a
	 * viewer for text files; on mobile data. The account's drive starts empty: another device
	 * deletes what the tests before left there.
	 */
	static void phone() throws Exception {
		JSONArray files = Phone.otherDevice(sServer, "getInfo", new JSONObject().put("path", Phone.b64("/")))
				.getJSONObject("DATA").getJSONArray("fList");
		JSONArray paths = new JSONArray();
		for (int i = 0; i < files.length(); i++) {
			String name = new String(android.util.Base64.decode(files.getJSONArray(i).getString(0), 0), "UTF-8");
			paths.put(new JSONArray().put(Phone.b64("/" + name)).put(files.getJSONArray(i).getInt(1)));
		}
		Phone.otherDevice(sServer, "delete", new JSONObject().put("fList", paths));
		JSONArray albums = Phone.otherDevice(sServer, "getAlbumList", new JSONObject()).getJSONObject("DATA")
				.getJSONArray("infoList");
		for (int i = 0; i < albums.length(); i++) {
			Phone.otherDevice(sServer, "delAlbum", new JSONObject().put("albumId", albums.getJSONArray(i).get(0)));
		}
		Phone.otherDevice(sServer, "setPhotoPath", new JSONObject().put("path", ""));
		Phone.prepare(sServer, true);
		sPhone = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		installViewer("text/plain");
		network(ConnectivityManager.TYPE_MOBILE);
	}

	/** The phone changes to a network of the type (-1: none), and tells the apps. */
	static void network(int type) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) sPhone.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type == -1 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		sPhone.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
	}

	/** The battery's sticky state changes, as the phone's battery service sends it. */
	static void battery(int level, boolean charging) throws Exception {
		sPhone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
						: BatteryManager.BATTERY_STATUS_DISCHARGING));
		Phone.settle();
	}

	/**
	 * The camera takes a photo: its file in the camera folder and its row in the media store; the
	 * media scanner then says it is done.
	 */
	static void camera(String name, byte[] picture) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), picture);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		row.put(MediaStore.Images.Media.SIZE, picture.length);
		row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		sPhone.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		sPhone.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		Phone.settle();
	}

	/**
	 * Signs in from the launcher. The first-use guide over the list closes by itself and Android
	 * brings the files tab back.
	 */
	static MainActivity signIn() throws Exception {
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		assertTrue(Phone.shown(SidebarGuide.class).isFinishing());
		MainActivity main = Phone.shown(MainActivity.class);
		Phone.uncover(main, null, null);
		return main;
	}

	/** Another app on the phone that views files of the type. */
	static void installViewer(String type) throws Exception {
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The row of a list that shows text, scrolled into view. */
	static View row(ListView list, String text) throws Exception {
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row != null && Phone.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	static List<String> rowTexts(ListView list, int position) {
		return Phone.texts(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	static void clickRow(ListView list, String text) throws Exception {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Phone.settle();
	}

	/** Taps a row's option button, then the item of the menu that pops up. */
	static void rowMenu(ListView list, String text, String item) throws Exception {
		row(list, text).findViewById(R.id.iv_file_option).performClick();
		Phone.settle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Phone.withText(menu.getContentView(), item).performClick();
		Phone.settle();
	}

	/** Taps the row of a settings screen that has the title. */
	static void preference(PreferenceActivity settings, int title) throws Exception {
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (Phone.texts(rows.getChildAt(i)).contains(settings.getString(title))) {
				rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
				Phone.settle();
				return;
			}
		}
		throw new AssertionError(settings.getString(title) + " not in " + Phone.texts(rows));
	}

	/**
	 * The next screen the app opens over the tab. The first time the photo stream has shown its
	 * photos, its first-use guide comes first; the user touches it away.
	 */
	static Intent next(MainActivity main) throws Exception {
		Intent next = Phone.nextScreen();
		if (next != null && PhotoStreamGuide.class.getName().equals(next.getComponent().getClassName())) {
			overlay(main, next, PhotoStreamGuide.class);
			next = Phone.nextScreen();
		}
		return next;
	}

	/**
	 * A first-use guide over the screen: see-through, so the screen is only paused; a touch
	 * closes it.
	 */
	static void overlay(Activity screen, Intent guide, Class<? extends Activity> type) throws Exception {
		assertEquals(type.getName(), guide.getComponent().getClassName());
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performPause");
		Activity shown = Phone.launch(guide);
		shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(shown.isFinishing());
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		Phone.settle();
	}

	static String header(MainActivity main) {
		return ((TextView) main.findViewById(R.id.header_text)).getText().toString();
	}

	/** Opens the sliding menu with the action bar's button and taps one of its items. */
	static void tab(MainActivity main, String item) throws Exception {
		Phone.tap(main, "ll_actionbar_menu");
		Phone.tap(main, item);
	}

	static void nameAndOk(Dialog dialog, int field, String name) throws Exception {
		((EditText) dialog.findViewById(field)).setText(name);
		dialog.findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
	}

	/** Another device makes an album of the photos at paths. */
	static void album(String name, String... paths) throws Exception {
		String id = Phone.otherDevice(sServer, "addAlbum", new JSONObject().put("name", Phone.b64(name)))
				.getJSONObject("DATA").getString("albumId");
		JSONArray pathList = new JSONArray();
		for (String path : paths) {
			pathList.put(Phone.b64(path));
		}
		Phone.otherDevice(sServer, "setAlbumPhoto", new JSONObject().put("albumId", id).put("setType", 1)
				.put("pathList", pathList));
	}

	/** Taps the album named in the albums tab; the album's screen opens over the tab. */
	static Activity openAlbum(MainActivity main, String name) throws Exception {
		GridView albums = (GridView) main.findViewById(R.id.albums_grid);
		for (int i = 0; i < albums.getChildCount(); i++) {
			if (Phone.texts(albums.getChildAt(i)).contains(name)) {
				albums.performItemClick(albums.getChildAt(i), i, albums.getItemIdAtPosition(i));
				Phone.settle();
				Intent request = next(main);
				Phone.cover(main);
				return Phone.launch(request);
			}
		}
		throw new AssertionError(name + " not in " + Phone.texts(albums));
	}

	/** Opens the album screen's popup and taps one of its items. */
	static void albumMenu(Activity album, String item) throws Exception {
		Phone.tap(album, "btn_photos_select");
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(album.getResources().getIdentifier(item, "id", album.getPackageName()))
				.performClick();
		Phone.settle();
	}

	static String title(Activity album) {
		return ((TextView) album.findViewById(R.id.tv_photos_title)).getText().toString();
	}

	/** The server's named albums as "name=path,path". */
	static List<String> albumsOnServer() throws Exception {
		JSONArray albums = Phone.otherDevice(sServer, "getAlbumList", new JSONObject()).getJSONObject("DATA")
				.getJSONArray("infoList");
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < albums.length(); i++) {
			JSONArray album = albums.getJSONArray(i);
			JSONArray photos = Phone.otherDevice(sServer, "getPhotoList", new JSONObject().put("albumId", album.get(0)))
					.getJSONObject("DATA").getJSONArray("infoList");
			List<String> paths = new ArrayList<String>();
			for (int j = 0; j < photos.length(); j++) {
				paths.add(new String(android.util.Base64.decode(photos.getJSONArray(j).getString(0), 0), "UTF-8"));
			}
			Collections.sort(paths);
			StringBuilder line = new StringBuilder(new String(android.util.Base64.decode(album.getString(1), 0), "UTF-8"))
					.append('=');
			for (String path : paths) {
				line.append(line.charAt(line.length() - 1) == '=' ? "" : ",").append(path);
			}
			result.add(line.toString());
		}
		return result;
	}

	/** The paths of the photos a sticky-header grid shows, in its order. */
	static List<String> photos(GridView grid) {
		StickyGridHeadersSimpleAdapterWrapper wrapper = (StickyGridHeadersSimpleAdapterWrapper) grid.getAdapter();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < wrapper.getCount(); i++) {
			if (wrapper.translatePosition(i) >= 0) {
				paths.add(((LoadIconFileInfo) wrapper.getItem(i)).filePath);
			}
		}
		return paths;
	}

	/** Taps the photo at path in a sticky-header grid. */
	static void clickPhoto(GridView grid, String path) throws Exception {
		StickyGridHeadersSimpleAdapterWrapper wrapper = (StickyGridHeadersSimpleAdapterWrapper) grid.getAdapter();
		for (int i = 0; i < wrapper.getCount(); i++) {
			if (wrapper.translatePosition(i) >= 0
					&& path.equals(((LoadIconFileInfo) wrapper.getItem(i)).filePath)) {
				grid.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
				Phone.settle();
				return;
			}
		}
		throw new AssertionError(path + " not in " + photos(grid));
	}

	/** A small real JPEG picture of one colour. */
	static byte[] jpeg(Color color) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Another device of the account uploads a file to path. */
	static void upload(String path, byte[] bytes) throws Exception {
		Phone.otherDeviceStores(sServer, path, bytes);
	}

	/** The names the server holds in a folder. */
	static List<String> onServer(String path) throws Exception {
		return Phone.onServer(sServer, path);
	}

	static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	static List<String> list(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}
}
