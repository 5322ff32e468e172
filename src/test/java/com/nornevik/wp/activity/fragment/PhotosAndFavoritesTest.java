package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.PhotosPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nornevik.wp.activity.AddAlbumGuide;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.MainActivity;
import com.samsung.multidevicecloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.Phone;

/**
 * The favorites and photos tabs from the launcher, against the server stand-in: a favorite kept
 * offline, the photo stream by day, albums, and the errors these screens handle.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosAndFavoritesTest extends PhotosPhone {

	@After
	public void leave() throws Exception {
		exit();
	}

	@Test
	public void aFavoriteWaitsForTheNetworkAsksOnMobileDataIsKeptOfflineOpensAndIsCancelled() throws Exception {
		phone();
		upload("/Docs/notes.txt", "meeting at ten".getBytes("UTF-8"));
		MainActivity main = signIn();
		ListView files = (ListView) main.findViewById(R.id.lv_kanboxlist);
		clickRow(files, "Docs");
		network(-1);

		rowMenu(files, "notes.txt", main.getString(R.string.operation_favourite));
		tab(main, "lin_kanboxfavorite");
		ListView favorites = (ListView) main.findViewById(R.id.lv_favoritelist);
		String waiting = main.getString(R.string.status_favorites_download_wait);
		Phone.tap(main, "iv_refresh");
		assertEquals(list("notes.txt", waiting), rowTexts(favorites, 0));
		// back on mobile data the favorite still waits; a refresh asks first
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(list("notes.txt", waiting), rowTexts(favorites, 0));
		Phone.tap(main, "iv_refresh");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(Phone.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.favorite_3g_dialog_tips_content)));
		ask.findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
		assertEquals(list("notes.txt", "14B"), rowTexts(favorites, 0).subList(0, 2));

		clickRow(favorites, "notes.txt");
		Intent view = shadowOf(sPhone).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("meeting at ten", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

		rowMenu(favorites, "notes.txt", main.getString(R.string.operation_cancel_favourite));
		assertEquals(0, favorites.getCount());
		assertTrue(main.findViewById(R.id.empty_view).isShown());

		// no photos in the cloud: the photos tab offers the automatic upload instead
		tab(main, "lin_kanboxalbum");
		assertTrue(main.findViewById(R.id.auto_upload_setting).isShown());
	}

	@Test
	public void photoStreamShowsThePhotosByDayAndSelectedOnesGoToAlbumsOrAreDeleted() throws Exception {
		phone();
		upload("/Pictures/sea.jpg", jpeg(Color.BLUE));
		upload("/Pictures/wood.jpg", jpeg(Color.GREEN));
		upload("/Pictures/sky.jpg", jpeg(Color.CYAN));
		upload("/Pictures/moon.jpg", jpeg(Color.GRAY));
		upload("/Docs/notes.txt", "not a photo".getBytes("UTF-8"));
		MainActivity main = signIn();

		tab(main, "lin_kanboxalbum");
		GridView grid = (GridView) main.findViewById(R.id.asset_grid);
		assertEquals(list("/Pictures/moon.jpg", "/Pictures/sea.jpg", "/Pictures/sky.jpg", "/Pictures/wood.jpg"),
				sorted(photos(grid)));
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		assertTrue(Phone.texts(grid).toString(), Phone.texts(grid).contains(today));
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.icon1);
			if (thumbnail != null) {
				// the 40 x 30 picture from the server, not the placeholder of an image file
				assertEquals(40, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
			}
		}

		// a tap on a photo opens it in the preview
		clickPhoto(grid, "/Pictures/sea.jpg");
		Intent preview = next(main);
		Phone.cover(main);
		Activity picture = Phone.launch(preview);
		assertEquals(ImagePreview.class, picture.getClass());
		// its picture came: the spinner is gone, no error shows
		assertEquals(View.GONE, picture.findViewById(R.id.pb_view_loading).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.tv_network_error).getVisibility());
		picture.finish();
		Phone.uncover(main, null, null);

		// no album yet: the selected photos go to a new one
		Phone.tap(main, "btn_edit");
		clickPhoto(grid, "/Pictures/sea.jpg");
		// the first selection shows where the photos go
		overlay(main, next(main), AddAlbumGuide.class);
		clickPhoto(grid, "/Pictures/wood.jpg");
		Phone.tap(main, "btn_add_to_album");
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_dialog_fileOperation_input, "Trip");
		assertEquals(list("Trip=/Pictures/sea.jpg,/Pictures/wood.jpg"), albumsOnServer());
		assertTrue(Phone.texts(main.getWindow().getDecorView()).contains(
				main.getString(R.string.message_add_picture_success_tips) + " — Trip"));
		// then the album picker lists it after "new album"
		Phone.tap(main, "btn_edit");
		clickPhoto(grid, "/Pictures/sky.jpg");
		Phone.tap(main, "btn_add_to_album");
		ListView albums = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		assertEquals(list(main.getString(R.string.title_new_album), "Trip"), Phone.texts(albums).subList(0, 2));
		albums.performItemClick(albums.getChildAt(1), 1, albums.getItemIdAtPosition(1));
		Phone.settle();
		assertEquals(list("Trip=/Pictures/sea.jpg,/Pictures/sky.jpg,/Pictures/wood.jpg"), albumsOnServer());

		Phone.tap(main, "btn_edit");
		clickPhoto(grid, "/Pictures/moon.jpg");
		Phone.tap(main, "btn_delete_picture");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.message_delete_picture_success)));
		assertEquals(list("sea.jpg", "sky.jpg", "wood.jpg"), onServer("/Pictures"));
		assertEquals(list("/Pictures/sea.jpg", "/Pictures/sky.jpg", "/Pictures/wood.jpg"), sorted(photos(grid)));

		Phone.tap(main, "btn_album");
		assertEquals(list("Trip", "3"), Phone.texts(main.findViewById(R.id.albums_grid)));
		Activity album = openAlbum(main, "Trip");
		assertEquals("Trip(3)", title(album));
		assertEquals(3, ((GridView) album.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void anAlbumIsRenamedFilledEmptiedAndDeletedButNotRenamedToANameTaken() throws Exception {
		phone();
		upload("/Pictures/sea.jpg", jpeg(Color.BLUE));
		upload("/Pictures/wood.jpg", jpeg(Color.GREEN));
		upload("/Pictures/sky.jpg", jpeg(Color.CYAN));
		album("Home");
		album("Trip", "/Pictures/sea.jpg", "/Pictures/wood.jpg");
		MainActivity main = signIn();
		tab(main, "lin_kanboxalbum");
		Phone.tap(main, "btn_album");
		Activity album = openAlbum(main, "Trip");

		albumMenu(album, "tv_rename_photos");
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_newname_content, "HOME");
		assertTrue(ShadowToast.showedToast(album.getString(R.string.rename_exists, "HOME")));
		albumMenu(album, "tv_rename_photos");
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_newname_content, "Holiday");
		assertEquals("Holiday(2)", title(album));

		Phone.tap(album, "btn_add_photos");
		GridView stream = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.add_photos_grid);
		clickPhoto(stream, "/Pictures/sky.jpg");
		ShadowDialog.getLatestDialog().findViewById(R.id.photoAdd).performClick();
		Phone.settle();
		assertTrue(ShadowToast.showedToast(album.getString(R.string.message_add_picture_inalbum_success, 1)));
		assertEquals(list("Home=", "Holiday=/Pictures/sea.jpg,/Pictures/sky.jpg,/Pictures/wood.jpg"), albumsOnServer());
		assertEquals("Holiday(3)", title(album));

		albumMenu(album, "tv_select_photos");
		GridView photos = (GridView) album.findViewById(R.id.gridview);
		photos.performItemClick(photos.getChildAt(0), 0, photos.getItemIdAtPosition(0));
		Phone.tap(album, "btn_del_photos");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
		assertEquals(2, photos.getCount());
		assertEquals("Holiday(2)", title(album));
		assertEquals(2, albumsOnServer().get(1).split(",").length);

		albumMenu(album, "tv_delete_photos");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
		assertTrue(album.isFinishing());
		assertEquals(list("Home="), albumsOnServer());
	}
}
