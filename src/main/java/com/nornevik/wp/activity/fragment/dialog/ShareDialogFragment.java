package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Share-target picker: a grid of the other apps that take ACTION_SEND for the file's type. The
 * chosen position goes, with the file's index and the list the grid showed, to the Callback:
 * the fragment registered under the owner tag, else the activity.
 */
public class ShareDialogFragment extends DialogFragmentBase {

	private static final String KEY_TITLE = "title";
	private static final String KEY_TAG = "tag";
	private static final String KEY_FILE_INDEX = "selectedFileIndex";
	private static final String KEY_FILE_TYPE = "fileType";

	/** Told (dismiss()) when the picker closes; see onCancel. */
	private DialogInterface mCloseListener;

	public interface Callback {
		/**
		 * which indexes targets, the apps the picker showed.
		 */
		void onShareDialogClick(DialogInterface dialog, int which, int selectedFileIndex,
				List<ResolveInfo> targets);
	}

	/**
	 * fileType is a kind as com.nornevik.lib.util.FileType.getFileType gives it ("image", "pdf",
	 * "mp4", "" ...).
	 */
	public static ShareDialogFragment newInstance(String title, String ownerTag,
			int selectedFileIndex, String fileType) {
		ShareDialogFragment sFragment = new ShareDialogFragment();
		Bundle sArgs = new Bundle();
		sArgs.putString(KEY_TITLE, title);
		sArgs.putString(KEY_TAG, ownerTag);
		sArgs.putInt(KEY_FILE_INDEX, selectedFileIndex);
		sArgs.putString(KEY_FILE_TYPE, fileType);
		sFragment.setArguments(sArgs);
		return sFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle sArgs = getArguments();
		final List<ResolveInfo> sTargets = queryTargets(getMimeType(sArgs.getString(KEY_FILE_TYPE)));

		View sContent = LayoutInflater.from(getActivity()).inflate(R.layout.kb_share_dialog, null);
		GridView sGrid = UiUtilities.getView(sContent, R.id.share_gridview);
		sGrid.setAdapter(new TargetAdapter(sTargets));

		final Dialog sDialog = new NornevikAlertDialogBuilder(getActivity())
				.setTitle(sArgs.getString(KEY_TITLE)).setView(sContent).create();
		sGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Callback sCallback = getCallback();
				sDialog.dismiss();
				if (sCallback != null) {
					sCallback.onShareDialogClick(sDialog, position, sArgs.getInt(KEY_FILE_INDEX),
							sTargets);
				}
			}
		});
		return sDialog;
	}

	/**
	 * Called by the framework when the picker is cancelled. Called by the owner with an interface
	 * of its own (before show), that interface is kept and dismissed when the picker closes, by a
	 * choice, Back or a tap outside.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (dialog != getDialog()) {
			mCloseListener = dialog;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mCloseListener != null) {
			mCloseListener.dismiss();
		}
	}

	/**
	 * "image", "video" and "audio" take any type of their kind; a kind named by its extension
	 * takes that extension's type ("pdf": application/pdf); anything else every type.
	 */
	private static String getMimeType(String fileType) {
		if ("image".equals(fileType) || "video".equals(fileType) || "audio".equals(fileType)) {
			return fileType + "/*";
		}
		return FileType.getMIMEType("file." + fileType);
	}

	/**
	 * The activities that take ACTION_SEND of mimeType, this app's own left out.
	 */
	private List<ResolveInfo> queryTargets(String mimeType) {
		Intent sIntent = new Intent(Intent.ACTION_SEND);
		sIntent.setType(mimeType);
		List<ResolveInfo> sTargets = new ArrayList<ResolveInfo>();
		String sOwnPackage = getActivity().getPackageName();
		for (ResolveInfo sInfo : getActivity().getPackageManager().queryIntentActivities(sIntent, 0)) {
			if (!sOwnPackage.equals(sInfo.activityInfo.packageName)) {
				sTargets.add(sInfo);
			}
		}
		return sTargets;
	}

	private Callback getCallback() {
		Fragment sOwner = getFragmentManager().findFragmentByTag(getArguments().getString(KEY_TAG));
		Object sCallback = sOwner != null ? sOwner : getActivity();
		return sCallback instanceof Callback ? (Callback) sCallback : null;
	}

	private class TargetAdapter extends BaseAdapter {
		private final List<ResolveInfo> mTargets;

		TargetAdapter(List<ResolveInfo> targets) {
			mTargets = targets;
		}

		@Override
		public int getCount() {
			return mTargets.size();
		}

		@Override
		public ResolveInfo getItem(int position) {
			return mTargets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sView = convertView;
			if (sView == null) {
				sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.kb_dialog_select_item,
						parent, false);
			}
			PackageManager sPm = parent.getContext().getPackageManager();
			ResolveInfo sInfo = getItem(position);
			ImageView sIcon = UiUtilities.getView(sView, android.R.id.icon);
			sIcon.setImageDrawable(sInfo.loadIcon(sPm));
			TextView sLabel = UiUtilities.getView(sView, android.R.id.text1);
			sLabel.setText(sInfo.loadLabel(sPm));
			return sView;
		}
	}
}
