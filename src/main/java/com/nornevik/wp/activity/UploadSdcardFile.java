package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

/**
 * Chooses the storage volume to upload from when the phone has more than one. The chosen volume
 * opens in UploadLocalSdcardFile; the number of files queued there comes back under
 * "file_count" and is passed on to the caller.
 */
public class UploadSdcardFile extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener {
	private static final String EXTRA_SERVER_DIR = "serverDir";
	private static final String EXTRA_SDCARDS = "sdcards";
	private static final String RESULT_FILE_COUNT = "file_count";
	private static final int REQUEST_UPLOAD_SDCARD = 1;

	/**
	 * Volume names by their place in the list: the phone's own storage comes first.
	 */
	private static final int[] STORAGE_NAMES = { R.string.kb_category_child_external_storage0,
			R.string.kb_category_child_external_storage1, R.string.kb_category_child_external_storage2 };

	private String mServerDir;
	private ArrayList<String> mSdcards;

	/**
	 * serverDir is the cloud folder the files go to; sdcards the root paths of the volumes.
	 */
	public static Intent actionUploadSdcardFile(Context context, String serverDir, ArrayList<String> sdcards) {
		Intent sIntent = new Intent(context, UploadSdcardFile.class);
		sIntent.putExtra(EXTRA_SERVER_DIR, serverDir);
		sIntent.putStringArrayListExtra(EXTRA_SDCARDS, sdcards);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadsdcard);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.kb_upload_localfile_sdcard_title);

		mServerDir = getIntent().getStringExtra(EXTRA_SERVER_DIR);
		mSdcards = getIntent().getStringArrayListExtra(EXTRA_SDCARDS);
		ListView sListView = (ListView) UiUtilities.getView(this, R.id.file_local_list0);
		sListView.setAdapter(new SdcardAdapter(this));
		sListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivityForResult(UploadLocalSdcardFile.actionUploadLocalSdcardFile(this, mSdcards.get(position),
				mServerDir), REQUEST_UPLOAD_SDCARD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once files were queued the chooser is done with; going back from a volume keeps it.
		if (requestCode == REQUEST_UPLOAD_SDCARD && resultCode == RESULT_OK) {
			Intent sResult = new Intent();
			sResult.putExtra(RESULT_FILE_COUNT, data.getIntExtra(RESULT_FILE_COUNT, 0));
			setResult(RESULT_OK, sResult);
			finish(false);
		}
	}

	class SdcardAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		SdcardAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSdcards.size();
		}

		@Override
		public Object getItem(int position) {
			return mSdcards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sView = convertView;
			if (sView == null) {
				sView = mInflater.inflate(R.layout.kb_uploadsdcard0, parent, false);
			}
			// The caller takes at most three volumes.
			((TextView) UiUtilities.getView(sView, R.id.file_name)).setText(STORAGE_NAMES[position]);
			((TextView) UiUtilities.getView(sView, R.id.tv_file_path)).setText(mSdcards.get(position));
			return sView;
		}
	}
}
