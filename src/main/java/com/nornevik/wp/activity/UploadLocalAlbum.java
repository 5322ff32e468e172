package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * First step of uploading photos: lists the phone's image albums (MediaStore buckets) with their
 * newest photo and count. An album opens UploadLocalPicture; the number of files it queued comes
 * back under "file_count" and is passed on to the caller.
 */
public class UploadLocalAlbum extends ActivityFragmentLoginBase implements AdapterView.OnItemClickListener {
	private static final String EXTRA_SERVER_DIR = "serverDir";
	private static final String RESULT_FILE_COUNT = "file_count";
	private static final int REQUEST_UPLOAD_PICTURE = 1;

	private String mServerDir;
	private final ArrayList<AlbumInfo> mAlbums = new ArrayList<AlbumInfo>();
	private AlbumAdapter mAdapter;
	private ListView mListView;
	private View mProgress;
	private View mEmptyView;
	private LoadAlbumTask mLoadAlbumTask;

	/**
	 * serverDir is the cloud folder the photos go to.
	 */
	public static Intent actionUploadLocalAlbum(Context context, String serverDir) {
		Intent sIntent = new Intent(context, UploadLocalAlbum.class);
		sIntent.putExtra(EXTRA_SERVER_DIR, serverDir);
		return sIntent;
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_uploadlocalalbum);
		ActionBar sActionBar = getActionBar();
		sActionBar.setDisplayHomeAsUpEnabled(true);
		sActionBar.setTitle(R.string.kb_uploadlocalalbum_title);

		mServerDir = getIntent().getStringExtra(EXTRA_SERVER_DIR);
		mListView = (ListView) UiUtilities.getView(this, R.id.listview);
		mProgress = UiUtilities.getView(this, R.id.kb_progress);
		mEmptyView = UiUtilities.getView(this, R.id.empty_view);
		mAdapter = new AlbumAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mLoadAlbumTask = new LoadAlbumTask();
		AndroidUtils.executeAsyncTask(mLoadAlbumTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidUtils.cancelTaskInterrupt(mLoadAlbumTask);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivityForResult(UploadLocalPicture.actionUploadLocalPicture(this, mAlbums.get(position).name, mServerDir),
				REQUEST_UPLOAD_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once photos were queued the album list is done with; going back from the photos keeps it.
		if (requestCode == REQUEST_UPLOAD_PICTURE && resultCode == RESULT_OK) {
			Intent sResult = new Intent();
			sResult.putExtra(RESULT_FILE_COUNT, data.getIntExtra(RESULT_FILE_COUNT, 0));
			setResult(RESULT_OK, sResult);
			finish(false);
		}
	}

	/**
	 * One image bucket; UploadLocalPicture selects its photos by the display name.
	 */
	static class AlbumInfo {
		String name;
		int count;
		/**
		 * The newest photo, shown as the cover.
		 */
		LoadIconFileInfo cover;
	}

	/**
	 * Groups the phone's images by bucket name, newest first, so the albums come in the order of
	 * their newest photo.
	 */
	class LoadAlbumTask extends AsyncTask<Void, Void, ArrayList<AlbumInfo>> {

		@Override
		protected ArrayList<AlbumInfo> doInBackground(Void... params) {
			LinkedHashMap<String, AlbumInfo> sAlbums = new LinkedHashMap<String, AlbumInfo>();
			Cursor sCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
					null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (sCursor != null) {
				try {
					while (sCursor.moveToNext()) {
						String sName = sCursor.getString(2);
						AlbumInfo sAlbum = sAlbums.get(sName);
						if (sAlbum == null) {
							sAlbum = new AlbumInfo();
							sAlbum.name = sName;
							sAlbum.cover = new LoadIconFileInfo();
							sAlbum.cover.dbId = sCursor.getLong(0);
							sAlbum.cover.filePath = sCursor.getString(1);
							sAlbums.put(sName, sAlbum);
						}
						sAlbum.count++;
					}
				} finally {
					sCursor.close();
				}
			}
			return new ArrayList<AlbumInfo>(sAlbums.values());
		}

		@Override
		protected void onPostExecute(ArrayList<AlbumInfo> result) {
			mLoadAlbumTask = null;
			mAlbums.clear();
			mAlbums.addAll(result);
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(mAlbums.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	static class ViewHolder {
		ImageView ivCover;
		TextView tvName;
		TextView tvCount;
	}

	class AlbumAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		AlbumAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return mAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sView = convertView;
			ViewHolder sHolder;
			if (sView == null) {
				sView = mInflater.inflate(R.layout.kb_uploadlocalalbum_item, parent, false);
				sHolder = new ViewHolder();
				sHolder.ivCover = (ImageView) UiUtilities.getView(sView, R.id.file_image);
				sHolder.tvName = (TextView) UiUtilities.getView(sView, R.id.file_name);
				sHolder.tvCount = (TextView) UiUtilities.getView(sView, R.id.picturecount);
				sView.setTag(sHolder);
			} else {
				sHolder = (ViewHolder) sView.getTag();
			}
			AlbumInfo sAlbum = mAlbums.get(position);
			sHolder.tvName.setText(sAlbum.name);
			sHolder.tvCount.setText(String.format(getString(R.string.kb_uploadlocalalbum_count), sAlbum.count));
			FileIconHelper.getInstance().setIcon(sAlbum.cover, sHolder.ivCover, null);
			return sView;
		}
	}
}
