/*
 * Shows a text-entry dialog for renaming a file or folder, also reused to name a new album. A
 * factory packs the old name, a directory flag, a lookup tag and optionally the new-album flag
 * into the arguments. onCreate and onSaveInstanceState keep that bundle across recreation.
 * onCreateDialog builds the input field prefilled and partly selected. Both buttons go to onClick,
 * which checks the trimmed text and, when it passes, hands it to a Callback found through the tag
 * or the host activity.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.FileNameUtil;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class RenameDialogFragment extends DialogFragmentBase implements DialogInterface.OnClickListener {

	private Callback mCallback;
	private View mFileOperationView;
	private Bundle args;
	private Dialog mDialog;
	/**
	 * Static, so every instance shares it. The second factory sets it, and onCreateDialog uses it
	 * as the default when the argument is absent, then clears it.
	 */
	private static boolean mAddNewAlbum = false;

	public static RenameDialogFragment newInstance(String fileName, boolean isDir, String tag) {
		RenameDialogFragment dialog = new RenameDialogFragment();
		Bundle sBundle = new Bundle();
		sBundle.putBoolean("isDir", isDir);
		if (fileName != null)
			sBundle.putString("fileName", fileName);
		if (tag != null)
			sBundle.putString("tag", tag);
		dialog.setArguments(sBundle);
		return dialog;
	}

	public static RenameDialogFragment newInstance(String fileName, boolean isDir, String tag, boolean addNewAlbum) {
		RenameDialogFragment dialog = new RenameDialogFragment();
		Bundle sBundle = new Bundle();
		sBundle.putBoolean("isDir", isDir);
		if (fileName != null)
			sBundle.putString("fileName", fileName);
		if (tag != null)
			sBundle.putString("tag", tag);

		sBundle.putBoolean("addNewAlbum", addNewAlbum);
		dialog.setArguments(sBundle);
		mAddNewAlbum = addNewAlbum;
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(args);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the argument first; a bundle made by the first factory has no such key, so it
		// takes whatever the static currently holds.
		mAddNewAlbum = args.getBoolean("addNewAlbum", mAddNewAlbum);

		if (mAddNewAlbum) {
			mFileOperationView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_fileoperation, null);
			final EditText nickNameEditText = (EditText) UiUtilities.getView(mFileOperationView,
					R.id.et_dialog_fileOperation_input);

			nickNameEditText.setHint(R.string.new_album_hint);

			// Must run before the flag is cleared below, because setRenameText reads mAddNewAlbum
			// to choose the 20-character limit.
			setRenameText(mFileOperationView);

			mAddNewAlbum = false;

			NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
			sBuilder.setTitle(R.string.new_album_title);
			sBuilder.setView(mFileOperationView);
			sBuilder.setPositiveButton(R.string.btn_ok, this);
			sBuilder.setNegativeButton(R.string.btn_cancel, this);
			mDialog = sBuilder.create();
			requestInputMethod(mDialog);
			return mDialog;
		} else {
			mFileOperationView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_fileoperation, null);

			setRenameText(mFileOperationView);

			NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
			sBuilder.setTitle(R.string.rename_message);
			sBuilder.setView(mFileOperationView);
			sBuilder.setPositiveButton(R.string.btn_ok, this);
			sBuilder.setNegativeButton(R.string.btn_cancel, this);
			mDialog = sBuilder.create();
			requestInputMethod(mDialog);
			return mDialog;
		}
	}

	private void setRenameText(View parentView) {
		// The limit is the longer of the current name and the default. A 40-character name gets
		// 40, while "a.txt" gets 32 for a rename or 20 for a new album, so the prefilled text is
		// never cut.
		int newAlbumLength = 20;
		String fileName = args.getString("fileName");
		if (fileName == null)
			fileName = "";
		EditText etDirName = (EditText) UiUtilities.getView(parentView, R.id.et_dialog_fileOperation_input);
		if (mAddNewAlbum) {
			etDirName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					fileName.length() > newAlbumLength ? fileName.length() : newAlbumLength) });
		} else {
			etDirName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					fileName.length() > 32 ? fileName.length() : 32) });
		}
		etDirName.setText(fileName);
		boolean isDir = args.getBoolean("isDir");
		// Selects the base name so that typing replaces it but keeps the extension: "photo.jpg"
		// selects 0 to 5. Folders, and names without a dot, are selected whole.
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos == -1 || isDir)
			dotPos = fileName.length();
		etDirName.setSelection(0, dotPos);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EditText sEditText = (EditText) UiUtilities.getView(mFileOperationView,
				R.id.et_dialog_fileOperation_input);
		// Trimmed, so leading and trailing spaces never reach the callback.
		String content = sEditText.getText().toString().trim();
		// The callback fires for either button whenever the text is valid and changed, so the
		// receiver must check which; no toast is shown for cancel.
		if (checkFileName(content, which)) {
			Callback sCallback = getCallBack();
			if (sCallback != null) {
				sCallback.onRenameDialogClick(dialog, which, content);
			}
		}

	}

	private boolean checkFileName(String newName, int which) {
		boolean sRet = false;
		// Empty or blank input shows a toast only when OK was pressed, and the method still
		// returns false.
		if (newName == null || newName.trim().length() == 0 || "".equals(newName.trim())) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				showToast(R.string.message_make_dir_empty);
			}
		} else {
			boolean isDir = args.getBoolean("isDir");
			if (newName != null && FileNameUtil.isIllegal(newName)) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (isDir) {
						showToast(R.string.kb_dir_invalid_named);
					} else {
						showToast(R.string.kb_file_invalid_named);
					}
				}
			} else {
				String oldFileName = args.getString("fileName");
				// An unchanged name returns false without a message, so nothing is reported to the
				// callback.
				if (oldFileName == null || !oldFileName.equals(newName)) {
					sRet = true;
				}
			}
		}
		return sRet;
	}

	private Callback getCallBack() {
		// The tag comes from the arguments; when no fragment has it, the activity is used. An
		// owner that does not implement Callback throws on the cast, which is swallowed, and null
		// means nothing is reported. The result is also kept in mCallback.
		Fragment sFragment = getFragmentManager().findFragmentByTag(args.getString("tag"));
		Callback sCallBack = null;
		try {
			if (sFragment == null) {
				mCallback = (Callback) this.getActivity();
			} else {
				mCallback = (Callback) sFragment;
			}
			sCallBack = mCallback;
		} catch (Exception e) {

		}
		return sCallBack;
	}

	/**
	 * Resizes the window for the keyboard and asks for the keyboard to show as soon as the dialog
	 * appears.
	 */
	private void requestInputMethod(Dialog dialog) {
		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public interface Callback {
		public void onRenameDialogClick(DialogInterface dialog, int which, String content);
	}
}
