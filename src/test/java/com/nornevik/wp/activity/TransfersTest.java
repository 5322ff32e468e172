package com.nornevik.wp.activity;

import static com.nornevik.wp.activity.fragment.FilesTab.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.Main;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.samsung.multidevicecloud.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.OnPhone;
import standin.Phone;
import standin.phone.MediaProvider;

/**
 * Downloads, previews and uploads from the launcher, against the server stand-in: download and
 * open a file, save it, preview pictures, documents and videos, upload the phone's photos and
 * files, the upload list, and files shared into the app by other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest extends OnPhone {

	/** The screens brought back by uncover and not covered again. */
	private static final java.util.Set<Activity> sUncovered = new java.util.HashSet<Activity>();

	/**
	 * The user leaves the app after each job: its screens stop and let go of the app's lasting
	 * parts (controller, transfer queues), which live on into the next test in this process.
	 */
	@After
	public void leave() throws Exception {
		leaveApp();
	}

	@Test
	public void aFileIsDownloadedWithProgressOpenedWithAnotherAppAndAPictureSaved() throws Exception {
		byte[] content = bytes(300000);
		byte[] picture = jpeg(640, 480);
		onServer("/Docs/notes.zip", content);
		onServer("/Docs/sea.jpg", picture);
		MainActivity main = signIn();
		open(main, "Docs");

		open(main, "notes.zip");
		Dialog progress = shownDialogWith(main.getString(R.string.notification_download_info));
		assertTrue(allTexts(progress.getWindow().getDecorView()).contains("notes.zip"));
		Intent view = viewed();
		assertEquals("application/zip", view.getType());
		assertArrayEquals(content, read(new File(view.getData().getPath())));

		rowMenu(main, "sea.jpg", R.string.operation_save);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.progress_download_ok)));
		assertArrayEquals(picture, read(new File(NornevikList.PHOTO_PATH + "/Docs/sea.jpg")));
	}

	@Test
	public void aDownloadWithoutSdCardSpaceOrNetworkOrAViewerSaysWhyAndOpensNothing() throws Exception {
		onServer("/Fail/a.zip", bytes(1000));
		onServer("/Fail/b.rar", bytes(2000));
		MainActivity main = signIn();
		open(main, "Fail");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		open(main, "a.zip");
		assertEquals(main.getString(R.string.downloadfile_sdcard_no_more_space), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 0, 0);
		ShadowToast.reset();
		open(main, "a.zip");
		assertEquals(main.getString(R.string.downloadfile_sdcard_no_more_space), ShadowToast.getTextOfLatestToast());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);

		// no app on the phone views .rar files: it is downloaded, but not opened
		open(main, "b.rar");
		assertEquals(main.getString(R.string.open_file_err), ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
		open(main, "a.zip");
		assertEquals(main.getString(com.nornevik.lib.R.string.kb_net_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the network comes back (the app's downloaders live on in this test process)
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
	}

	@Test
	public void picturesDocumentsAndVideosArePreviewedFromTheServer() throws Exception {
		onServer("/View/sea.jpg", jpeg(800, 600));
		onServer("/View/hill.png", jpeg(300, 200));
		onServer("/View/notes.txt", "Dear diary".getBytes("UTF-8"));
		onServer("/View/clip.mp4", bytes(50000));
		MainActivity main = signIn();
		open(main, "View");

		open(main, "sea.jpg");
		Activity picture = next(main);
		assertEquals(ImagePreview.class, picture.getClass());
		assertEquals("sea.jpg", ((TextView) picture.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("2/", ((TextView) picture.findViewById(R.id.tv_position)).getText().toString());
		assertEquals("2", ((TextView) picture.findViewById(R.id.tv_count)).getText().toString());
		// the page's picture came: its spinner is gone, no error shows
		assertEquals(View.GONE, picture.findViewById(R.id.pb_view_loading).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.tv_network_error).getVisibility());
		// the preview's favorite button keeps the picture among the favorites
		Phone.tap(picture, "tv_image_favorites");
		assertTrue(ShadowToast.showedToast(picture.getString(R.string.message_files_favorited)));
		back(picture, main);

		open(main, "notes.txt");
		Activity document = next(main);
		assertEquals(DocPreview.class, document.getClass());
		String url = shadowOf((android.webkit.WebView) document.findViewById(R.id.webview_doc_preview)).getLastLoadedUrl();
		assertEquals("Dear diary", new String(read(new URL(url).openStream()), "UTF-8"));
		back(document, main);

		open(main, "clip.mp4");
		Activity converting = next(main);
		assertEquals(VideoIsTransCoding.class, converting.getClass());
		assertTrue(Phone.texts(converting.getWindow().getDecorView()).contains("clip.mp4"));
		back(converting, main);
		open(main, "clip.mp4");
		Intent play = viewed();
		assertEquals("video/mp4", play.getType());
		assertArrayEquals(bytes(50000), read(new URL(play.getData().toString()).openStream()));
	}

	@Test
	public void photosChosenFromAnAlbumOfThePhoneAreUploadedToTheOpenFolder() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Up")));
		MainActivity main = signIn();
		byte[] first = jpeg(320, 240);
		byte[] second = jpeg(240, 320);
		takePhoto("DCIM/Camera/IMG_001.jpg", first);
		takePhoto("DCIM/Camera/IMG_002.jpg", second);
		takePhoto("Pictures/Screenshots/shot.jpg", jpeg(100, 100));
		open(main, "Up");
		// without network the uploads wait in the queue until the folder shows again
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();

		Intent upload = chooseUpload(main, R.string.kb_category_photo);
		Activity albums = Phone.launch(upload);
		ListView albumList = (ListView) albums.findViewById(R.id.listview);
		// the album of the newest photo first
		assertEquals(list("Screenshots", "1 photos", "Camera", "2 photos"), Phone.texts(albumList));
		Intent request = tapRow(albumList, "Camera");
		cover(albums);
		Activity photos = Phone.launch(request);
		GridView grid = (GridView) photos.findViewById(R.id.photo_local_grid);
		assertEquals(2, grid.getAdapter().getCount());
		tap(grid, 0);
		tap(grid, 1);
		assertEquals(photos.getString(R.string.kb_selection_image, 2),
				((TextView) photos.findViewById(R.id.tv_title_selectedcount)).getText().toString());
		Phone.tap(photos, "rela_upload");
		assertTrue(photos.isFinishing());
		uncover(albums, request, photos);
		assertTrue(albums.isFinishing());
		uncover(main, upload, albums);

		// the uploads end while the folder is shown: it shows them without a pull
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
		assertArrayEquals(first, fetch("/Up/IMG_001.jpg"));
		assertArrayEquals(second, fetch("/Up/IMG_002.jpg"));
		assertEquals(list("IMG_001.jpg", "IMG_002.jpg"), names(main));
	}

	@Test
	public void filesOfAKindAndFilesFromAStorageVolumeAreUploadedSmallOnesWholeLargeOnesInChunks() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Up2")));
		MainActivity main = signIn();
		byte[] report = bytes(70000);
		byte[] big = bytes(5 * 1024 * 1024 + 123);
		scanned("Documents/report.pdf", report, MediaStore.Files.getContentUri("external"));
		scanned("Music/song.mp3", bytes(3000), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		open(main, "Up2");
		assertEquals(null, chooseUpload(main, R.string.kb_category_child_from_sdcard));
		assertEquals(main.getString(R.string.sdcard_err_exists), ShadowToast.getTextOfLatestToast());
		File card = volume("sdcard1", "SD card");
		volume("emulated/0", "Phone storage");
		write(new File(card, "Backup/big.bin"), big);
		write(new File(card, "Backup/.hidden"), bytes(10));

		Intent upload = chooseUpload(main, R.string.kb_category_child_document);
		Activity documents = Phone.launch(upload);
		ListView files = (ListView) documents.findViewById(R.id.file_local_list);
		assertEquals(1, files.getCount());
		tapRow(files, "report.pdf");
		Phone.tap(documents, "rela_upload");
		assertTrue(documents.isFinishing());
		uncover(main, upload, documents);

		upload = chooseUpload(main, R.string.kb_category_child_from_sdcard);
		Activity volumes = Phone.launch(upload);
		Intent browse = tapRow((ListView) volumes.findViewById(R.id.file_local_list0), card.getPath());
		cover(volumes);
		Activity browser = Phone.launch(browse);
		files = (ListView) browser.findViewById(R.id.file_local_list);
		tapRow(files, "Backup");
		assertEquals(list("big.bin"), allNames(files));
		tapRow(files, "big.bin");
		Phone.tap(browser, "rela_upload");
		assertTrue(browser.isFinishing());
		uncover(volumes, browse, browser);
		assertTrue(volumes.isFinishing());
		uncover(main, upload, volumes);

		assertArrayEquals(report, fetch("/Up2/report.pdf"));
		assertArrayEquals(big, fetch("/Up2/big.bin"));
		// the large file's server id went to its own task alone
		Cursor small = main.getContentResolver().query(NornevikContent.Task.CONTENT_URI, new String[] { "fileId" },
				"tname=?", new String[] { "report.pdf" }, null);
		assertTrue(small.moveToFirst());
		assertEquals(null, small.getString(0));
		small.close();
	}

	@Test
	public void theUploadListPausesResumesAndCancelsUploadsAndClearsItsHistory() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Queue")));
		MainActivity main = signIn();
		for (String name : new String[] { "a.pdf", "b.pdf", "c.pdf" }) {
			scanned("Documents/" + name, bytes(1000 + name.charAt(0)), MediaStore.Files.getContentUri("external"));
		}
		open(main, "Queue");
		// without network the uploads wait in the queue
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
		Intent upload = chooseUpload(main, R.string.kb_category_child_document);
		Activity documents = Phone.launch(upload);
		ListView files = (ListView) documents.findViewById(R.id.file_local_list);
		for (String name : new String[] { "a.pdf", "b.pdf", "c.pdf" }) {
			tapRow(files, name);
		}
		Phone.tap(documents, "rela_upload");
		uncover(main, upload, documents);

		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_uploadtask);
		Activity tasks = next(main);
		ListView list = (ListView) tasks.findViewById(R.id.uploadtask_listview);
		String waiting = tasks.getString(R.string.progress_wait);
		String paused = tasks.getString(R.string.task_pause);
		assertEquals(list("a.pdf", waiting, "b.pdf", waiting, "c.pdf", waiting), Phone.texts(list));
		// the list, left while it still loads, loads when it shows again (its load waits behind
		// another task until the list has stopped)
		final CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					loading.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		ActivityController<UploadTask> left = Robolectric.buildActivity(UploadTask.class).setup();
		left.pause().stop();
		loading.countDown();
		Phone.settle();
		left.restart().resume();
		Phone.settle();
		assertEquals(Phone.texts(list), Phone.texts(left.get().findViewById(R.id.uploadtask_listview)));
		left.pause().stop().destroy();

		taskMenu(tasks, "b.pdf", R.string.btn_pause);
		taskMenu(tasks, "c.pdf", R.string.operation_cancel);
		assertEquals(list("a.pdf", waiting, "b.pdf", paused), Phone.texts(list));
		allTasksMenu(tasks, R.id.context_upload_all_task_pause);
		assertEquals(list("a.pdf", paused, "b.pdf", paused), Phone.texts(list));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		tasks.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
		assertEquals(list("a.pdf", paused, "b.pdf", paused), Phone.texts(list));
		allTasksMenu(tasks, R.id.context_upload_all_task_ongoing);
		List<String> done = Phone.texts(list);
		assertEquals(tasks.getString(R.string.kb_upload_group_history), done.get(0));
		assertTrue(done.toString(), done.contains("a.pdf") && done.contains("b.pdf") && !done.contains(waiting));
		assertArrayEquals(bytes(1000 + 'a'), fetch("/Queue/a.pdf"));
		assertArrayEquals(bytes(1000 + 'b'), fetch("/Queue/b.pdf"));
		assertEquals(null, fetch("/Queue/c.pdf"));

		allTasksMenu(tasks, R.id.context_upload_all_task_clear_history_record);
		assertEquals(0, list.getCount());
		assertTrue(Phone.texts(tasks.getWindow().getDecorView()).contains(tasks.getString(R.string.kb_upload_task_empty_tips)));
	}

	@Test
	public void filesSharedByOtherAppsAreUploadedToTheFolderChosen() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Inbox")));
		signIn();
		byte[] photo = jpeg(200, 150);
		Uri inGallery = takePhoto("DCIM/Camera/IMG_100.jpg", photo);
		File one = onPhone("Download/one.txt", "first".getBytes("UTF-8"));
		File two = onPhone("Download/two.txt", "second".getBytes("UTF-8"));
		File empty = onPhone("Download/empty.txt", new byte[0]);
		leaveApp();

		// the gallery shares one photo
		Intent send = share(Intent.ACTION_SEND, "image/jpeg").putExtra(Intent.EXTRA_STREAM, inGallery);
		Activity tasks = shareInto(send, "Inbox");
		assertArrayEquals(photo, fetch("/Inbox/IMG_100.jpg"));
		assertTrue(Phone.texts(tasks.getWindow().getDecorView()).contains("IMG_100.jpg"));
		leaveApp();

		// a file manager shares several files, one of them empty
		ArrayList<Uri> files = new ArrayList<Uri>();
		files.add(Uri.fromFile(one));
		files.add(Uri.fromFile(two));
		files.add(Uri.fromFile(empty));
		shareInto(share(Intent.ACTION_SEND_MULTIPLE, "text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files), "/");
		assertEquals("first", new String(fetch("/one.txt"), "UTF-8"));
		assertEquals("second", new String(fetch("/two.txt"), "UTF-8"));
		assertEquals(null, fetch("/empty.txt"));
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.kb_unupload_0byte_file_tips)));
		leaveApp();

		// a notes app shares an item of its own provider: no file the app can read
		Activity main = Phone.launch(share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_STREAM,
				Uri.parse("content://com.example.notes/notes/7")));
		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.error_file_not_support_content_provider), ShadowToast.getTextOfLatestToast());
		assertEquals(null, Phone.nextScreen());
	}

	/* ------------------------------------------------------------------ the phone's user */

	/**
	 * Signs in from the launcher on a phone with its SD card and a viewer for zip files. The
	 * first-use guide over the list closes by itself and Android brings the files tab back.
	 */
	private static MainActivity signIn() throws Exception {
		Phone.prepare(sServer, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		installViewer("com.example.viewer", "application/zip");
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		MainActivity main = Phone.shown(MainActivity.class);
		uncover(main, null, null);
		return main;
	}

	/** Another app on the phone that views files of the type. */
	private static void installViewer(String packageName, String type) throws Exception {
		ComponentName viewer = new ComponentName(packageName, packageName + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The user leaves the app: every screen it shows goes to the background. */
	private static void leaveApp() throws Exception {
		for (Activity screen : new ArrayList<Activity>(sUncovered)) {
			if (!screen.isDestroyed()) {
				cover(screen);
			}
		}
		sUncovered.clear();
		Phone.leave();
	}

	/** Another screen covers this one (Phone.cover); kept track of as the screens to stop when the user leaves. */
	private static void cover(Activity screen) {
		sUncovered.remove(screen);
		Phone.cover(screen);
	}

	/** The screen on top closed (Phone.uncover); kept track of as the screens to stop when the user leaves. */
	private static void uncover(Activity screen, Intent request, Activity closed) throws Exception {
		sUncovered.add(screen);
		Phone.uncover(screen, request, closed);
	}

	/** The screen the app opened over this one. */
	private static Activity next(Activity screen) throws Exception {
		Intent request = Phone.nextScreen();
		assertNotNull("no screen opened", request);
		cover(screen);
		return Phone.launch(request);
	}

	/** Back from the screen on top to the one below it. */
	private static void back(Activity top, Activity below) throws Exception {
		top.onBackPressed();
		Phone.settle();
		assertTrue(top.isFinishing());
		ReflectionHelpers.callInstanceMethod(Activity.class, top, "performPause");
		uncover(below, null, null);
	}

	/** The names a list of the phone's files shows. */
	private static List<String> allNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
		}
		return names;
	}

	/**
	 * The files tab's upload: the warning the first time, then the kind of files in the chooser;
	 * returns the screen the tab opens for it (if any), which then covers the tab.
	 */
	private static Intent chooseUpload(MainActivity main, int kind) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_upload);
		Phone.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (allTexts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.message_upload_warning))) {
			dialog.findViewById(R.id.dialog_button_positive).performClick();
			Phone.settle();
			dialog = ShadowDialog.getLatestDialog();
		}
		AbsListView kinds = (AbsListView) Phone.withText(dialog.getWindow().getDecorView(), main.getString(kind))
				.getParent().getParent();
		Intent request = tapRow(kinds, main.getString(kind));
		if (request != null) {
			cover(main);
		}
		return request;
	}

	/** Taps the row of a list that shows text; returns the screen the tap opens, if any. */
	private static Intent tapRow(AbsListView list, String text) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (allTexts(list.getChildAt(i)).contains(text)) {
				tap(list, list.getFirstVisiblePosition() + i);
				return Phone.nextScreen();
			}
		}
		throw new AssertionError(text + " not in " + Phone.texts(list));
	}

	/** Taps the item at position of a list or grid. */
	private static void tap(AbsListView list, int position) throws Exception {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		Phone.settle();
	}

	/** Taps the option strip of an upload's row (its rightmost 40dp), then the menu's item. */
	private static void taskMenu(Activity tasks, String name, int item) throws Exception {
		ListView list = (ListView) tasks.findViewById(R.id.uploadtask_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (allTexts(row).contains(name)) {
				long time = SystemClock.uptimeMillis();
				float x = row.getWidth() - 10;
				row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
				row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 10, 0));
				Phone.settle();
				PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				Phone.withText(menu.getContentView(), tasks.getString(item)).performClick();
				Phone.settle();
				return;
			}
		}
		throw new AssertionError(name + " not in " + Phone.texts(list));
	}

	/** Taps the upload list's menu button, then the item of the menu that pops up. */
	private static void allTasksMenu(Activity tasks, int item) throws Exception {
		Phone.tap(tasks, "btn_menu");
		android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull("no item " + item, menu.getMenu().findItem(item));
		menu.getMenu().performIdentifierAction(item, 0);
		Phone.settle();
	}

	/** An intent of another app that shares with this app. */
	private static Intent share(String action, String type) {
		return new Intent(action).setType(type).setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
	}

	/**
	 * Sends the share into the app, chooses the folder (a folder of the root, or "/" for the root
	 * itself) in the folder picker it opens and lets the upload list that follows upload.
	 */
	private static Activity shareInto(Intent share, String folder) throws Exception {
		Activity main = Phone.launch(share);
		assertTrue(main.isFinishing());
		Activity picker = Phone.launch(Phone.nextScreen());
		assertEquals(SelectNornevikDir.class, picker.getClass());
		if (!folder.equals("/")) {
			tapRow((ListView) picker.findViewById(R.id.listview), folder);
		}
		Phone.tap(picker, "rela_to_here");
		assertTrue(picker.isFinishing());
		Activity tasks = Phone.launch(Phone.nextScreen());
		assertEquals(UploadTask.class, tasks.getClass());
		return tasks;
	}

	/** The dialog shown so far whose texts hold text. */
	private static Dialog shownDialogWith(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (allTexts(dialog.getWindow().getDecorView()).contains(text)) {
				return dialog;
			}
		}
		throw new AssertionError("no dialog shows " + text);
	}

	/** The last view intent the app sent to another app. */
	private static Intent viewed() {
		Intent intent;
		Intent last = null;
		Application app = RuntimeEnvironment.getApplication();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				last = intent;
			}
		}
		assertNotNull("no view intent", last);
		return last;
	}

	/** Every text under root, shown or not (a dialog already dismissed, for one). */
	private static List<String> allTexts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(allTexts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/* ------------------------------------------------------------------ the phone's files */

	/** The camera (or another app) wrote a photo on the SD card, and the media scanner lists it. */
	private static Uri takePhoto(String path, byte[] content) throws Exception {
		File file = onPhone(path, content);
		ContentValues values = media(file);
		values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** A file on the SD card that the media scanner lists in the table of uri. */
	private static File scanned(String path, byte[] content, Uri uri) throws Exception {
		File file = onPhone(path, content);
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, media(file));
		return file;
	}

	private static ContentValues media(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		return values;
	}

	/** A file on the SD card at path. */
	private static File onPhone(String path, byte[] content) throws Exception {
		return write(new File(Environment.getExternalStorageDirectory(), path), content);
	}

	private static File write(File file, byte[] content) throws Exception {
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	/** A mounted storage volume of the phone at .../storage/name; returns its root. */
	private static File volume(String name, String description) {
		Application app = RuntimeEnvironment.getApplication();
		File root = new File(app.getCacheDir().getParentFile(), "storage/" + name);
		root.mkdirs();
		StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(name, root, description,
				android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		return root;
	}

	/* ------------------------------------------------------------------ the servers and files */

	/** Another device of the account stores a file in the storage server and lists it at path. */
	private static void onServer(String path, byte[] content) throws Exception {
		Phone.otherDeviceStores(sServer, path, content);
	}

	/** The bytes of a server file, fetched by another device. */
	private static byte[] fetch(String path) throws Exception {
		String parent = path.substring(0, Math.max(1, path.lastIndexOf('/')));
		JSONArray files = Phone.otherDevice(sServer, "getInfo", new JSONObject().put("path", Phone.b64(parent)))
				.getJSONObject("DATA").getJSONArray("fList");
		for (int i = 0; i < files.length(); i++) {
			String name = new String(android.util.Base64.decode(files.getJSONArray(i).getString(0), 0), "UTF-8");
			if (path.equals((parent.equals("/") ? "" : parent) + "/" + name)) {
				return read(new URL(sServer.baseUrl() + "/rest/1.0/file?fileIds="
						+ files.getJSONArray(i).getString(10)).openStream());
			}
		}
		return null;
	}

	private static List<String> list(String... items) {
		List<String> list = new ArrayList<String>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}

	private static byte[] bytes(int size) {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++) {
			content[i] = (byte) (i * 31 + size);
		}
		return content;
	}

	/** A JPEG photo of the given size. */
	private static byte[] jpeg(int width, int height) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (width + height) % 256);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] read(File file) throws Exception {
		return read(new FileInputStream(file));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
