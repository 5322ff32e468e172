package com.nornevik.wp.activity.fragment;

import static com.nornevik.wp.activity.fragment.FilesTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.SidebarGuide;
import com.nornevik.wp.activity.adapter.SelectNornevikFileListAdapter;
import com.samsung.multidevicecloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.OnPhone;
import standin.Phone;

/**
 * The files tab from the launcher, against the server stand-in: browse, new folder, rename,
 * delete, move and copy, search, and the errors the tab reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest extends OnPhone {

	/**
	 * The files tab while this test brought it back to the front. The user leaves it at the end,
	 * so its listeners leave the controller, whose statics outlive a test's app.
	 */
	private static Activity sTop;

	@After
	public void leave() throws Exception {
		if (sTop != null) {
			cover(sTop);
			sTop = null;
		}
		Phone.leave();
	}

	@Test
	public void browseOpensFoldersGoesBackRefreshesAndSorts() throws Exception {
		for (String path : new String[] { "/Browse", "/Browse/b", "/Browse/a", "/Browse/c" }) {
			Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64(path)));
		}
		MainActivity main = signIn();
		assertTrue(names(main).contains("Browse"));

		open(main, "Browse");
		assertEquals("Browse", title(main));
		assertEquals(list("a", "b", "c"), names(main));

		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Browse/d")));
		pull(main);
		assertEquals(list("a", "b", "c", "d"), names(main));

		// by name: the first choice keeps the order, the second turns it round
		for (int i = 0; i < 2; i++) {
			shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_sort);
			glance();
			ShadowDialog.getLatestDialog().findViewById(R.id.lin_delete).performClick();
			Phone.settle();
		}
		assertEquals(list("d", "c", "b", "a"), names(main));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.settle();
		assertTrue(names(main).contains("Browse"));
		assertEquals(main.getString(R.string.tab_kanboxlist), title(main));
	}

	@Test
	public void newFolderIsMadeAndOpensButATakenEmptyOrInvalidNameIsRefused() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Make/Taken")));
		MainActivity main = signIn();
		open(main, "Make");

		newFolder(main, "taken");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.makedir_exists, "Taken")));
		newFolder(main, "  ");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.message_make_dir_empty)));
		newFolder(main, "bad.");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.kb_dir_invalid_named)));
		assertEquals(list("Taken"), onServer("/Make"));

		newFolder(main, "Fresh");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.message_make_dir_ok)));
		assertEquals("Fresh", title(main));
		assertEquals(list("Fresh", "Taken"), sorted(onServer("/Make")));
	}

	@Test
	public void renameChangesTheNameOnTheServerButNotToOneTaken() throws Exception {
		for (String path : new String[] { "/Rename/old", "/Rename/other" }) {
			Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64(path)));
		}
		MainActivity main = signIn();
		open(main, "Rename");

		rowMenu(main, "old", R.string.operation_rename);
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_dialog_fileOperation_input, "other");
		// the server's reason is the last word: no general failure follows it
		assertEquals(main.getString(R.string.message_error_exist_same_dir_name), ShadowToast.getTextOfLatestToast());

		rowMenu(main, "old", R.string.operation_rename);
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_dialog_fileOperation_input, "new");
		assertEquals(list("new", "other"), sorted(onServer("/Rename")));
		assertEquals(list("new", "other"), names(main));
	}

	@Test
	public void deleteAsksFirstThenRemovesTheSelectedFoldersFromTheServerAndTheList() throws Exception {
		for (String path : new String[] { "/Delete/gone1", "/Delete/gone2", "/Delete/kept" }) {
			Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64(path)));
		}
		MainActivity main = signIn();
		open(main, "Delete");

		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_edit);
		glance();
		open(main, "gone1");
		open(main, "gone2");
		assertEquals(main.getString(R.string.title_selectedcount, 2),
				((TextView) main.getWindow().getDecorView().findViewById(R.id.tv_title_selectedcount)).getText().toString());
		ActionMode edit = ReflectionHelpers.callInstanceMethod(main, "getActionMode");
		edit.getMenu().performIdentifierAction(R.id.menu_kanboxlist_delete, 0);
		glance();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(Phone.texts(confirm.getWindow().getDecorView()).contains(main.getString(R.string.message_delete_file)));
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();

		assertEquals(list("kept"), onServer("/Delete"));
		assertEquals(list("kept"), names(main));
	}

	@Test
	public void copyAndMoveGoToTheFolderChosenInTheFolderPicker() throws Exception {
		for (String path : new String[] { "/Move/src", "/Move/other", "/Move/dst" }) {
			Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64(path)));
		}
		MainActivity main = signIn();
		open(main, "Move");

		rowMenu(main, "src", R.string.operation_more);
		ShadowDialog.getLatestDialog().findViewById(R.id.lin_copy).performClick();
		pickFolder(main, "Move", "dst");
		assertEquals(list("dst", "other", "src"), sorted(onServer("/Move")));
		assertEquals(list("src"), onServer("/Move/dst"));

		rowMenu(main, "other", R.string.operation_more);
		ShadowDialog.getLatestDialog().findViewById(R.id.lin_move).performClick();
		pickFolder(main, "Move", "dst");
		assertEquals(list("dst", "src"), sorted(onServer("/Move")));
		assertEquals(list("other", "src"), sorted(onServer("/Move/dst")));
		assertEquals(list("dst", "src"), names(main));
	}

	@Test
	public void searchFindsTheMatchingNamesInAllFolders() throws Exception {
		for (String path : new String[] { "/Find/report-2023", "/Find/sub/report-final", "/Find/other" }) {
			Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64(path)));
		}
		MainActivity main = signIn();

		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_search);
		Intent request = Phone.nextScreen();
		cover(main);
		Activity search = Phone.launch(request);
		((EditText) search.findViewById(R.id.et_search)).setText("REPORT");
		Phone.tap(search, "view_search");

		List<String> found = Phone.texts(search.findViewById(R.id.search_file_listview));
		assertTrue(found.toString(), found.containsAll(list("report-2023", "/Find", "report-final", "/Find/sub")));
		assertTrue(found.toString(), !found.contains("other"));
	}

	@Test
	public void withoutNetworkNothingIsAskedAndTheTabSaysSo() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Away/inner")));
		MainActivity main = signIn();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.settle();
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Offline")));

		pull(main);
		assertTrue(!names(main).contains("Offline"));

		newFolder(main, "NotMade");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.net_error)));
		assertTrue(!onServer("/").contains("NotMade"));

		open(main, "Away");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.load_pics_error)));
		assertEquals(list(), names(main));
	}

	/* ------------------------------------------------------------------ the phone's user */

	/**
	 * Signs in from the launcher. The first-use guide over the list closes by itself and Android
	 * brings the files tab back.
	 */
	private static MainActivity signIn() throws Exception {
		Phone.prepare(sServer, true);
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		assertTrue(Phone.shown(SidebarGuide.class).isFinishing());
		MainActivity main = Phone.shown(MainActivity.class);
		uncover(main, null, null);
		return main;
	}

	/** Another screen covers this one (Phone.cover); kept track of as the screen on top. */
	private static void cover(Activity screen) {
		sTop = null;
		Phone.cover(screen);
	}

	/** The screen on top closed (Phone.uncover); kept track of as the screen on top. */
	private static void uncover(Activity screen, Intent request, Activity closed) throws Exception {
		sTop = screen;
		Phone.uncover(screen, request, closed);
	}

	/** The options menu's "new folder": types the name and confirms. */
	private static void newFolder(MainActivity main, String name) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_kanboxlist_new_folder);
		glance();
		nameAndOk(ShadowDialog.getLatestDialog(), R.id.et_content, name);
	}

	private static void nameAndOk(Dialog dialog, int field, String name) throws Exception {
		((EditText) dialog.findViewById(field)).setText(name);
		dialog.findViewById(R.id.dialog_button_positive).performClick();
		Phone.settle();
	}

	/**
	 * In the folder picker the tab opened: walks into the folders named and chooses the last;
	 * the tab gets the answer.
	 */
	private static void pickFolder(Activity main, String... folders) throws Exception {
		glance();
		Intent request = Phone.nextScreen();
		cover(main);
		Activity picker = Phone.launch(request);
		ListView list = (ListView) picker.findViewById(R.id.listview);
		for (String folder : folders) {
			SelectNornevikFileListAdapter adapter = (SelectNornevikFileListAdapter) list.getAdapter();
			int position = -1;
			for (int i = 0; i < adapter.getCount(); i++) {
				if (folder.equals(adapter.getFileItem(i).fileName)) {
					position = i;
				}
			}
			assertTrue(folder, position >= 0);
			list.setSelection(position);
			glance();
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			Phone.settle();
		}
		Phone.tap(picker, "rela_to_here");
		assertTrue(picker.isFinishing());
		uncover(main, request, picker);
	}

	private static String title(MainActivity main) {
		return main.getActionbarTextView().getText().toString();
	}

	/** The names the server holds in a folder. */
	private static List<String> onServer(String path) throws Exception {
		return Phone.onServer(sServer, path);
	}

	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	private static List<String> list(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}
}
