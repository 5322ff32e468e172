/*
 * Shows the user's albums in a grid backed by a database cursor, loading that cursor off the UI
 * thread and optionally asking the shared controller to download a fresh album list afterwards.
 * Two flags, refresh and readDB, decide what onResume does: reload from the database and also
 * download, reload only, or just redraw; the broadcast receiver, onPause and the controller
 * callback set them. BindDataTask loads the cursor, hands it to AlbumsGridAdapter and switches
 * between progress bar, grid and empty view; when a download was requested it then calls
 * getAlbums. The controller answers through GetAlbumsCallBack, which rebinds from the database
 * once progress reaches 100 and the list changed.
 */
package com.nornevik.wp.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.PhotosOfAlbum;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class AlbumsGrid extends FragmentBase implements AdapterView.OnItemClickListener {
	
    /**
     * Actions handled by mReceiver; ACTION_REFRESH doubles as the bundle key under which
     * onSaveInstanceState stores the refresh flag.
     */
    public static String ACTION_REFRESH = "com.samsung.action_refresh";
    public static String ACTION_READDB = "com.samsung.action_readdb";
    public static String KEY_ALBUM_POSITION = "com.samsung.key_album_position";
    
	private GridView mAlbumsGrid;
	private AlbumsGridAdapter mAdapter;
	private BindDataTask mBindDataTask;
	private ProgressBar mProgressBar;
	private View mEmpty_view;
	private ImageView mEmpty_icon;
	private TextView mEmpty_hint;
    private ImageView mEmpty_left;
    private ImageView mEmpty_right;
	private SharedPreferences preferences;
    /**
     * Both start true, so the first onResume reads the database and also requests a download;
     * readDB true makes onResume rebind, and refresh true makes that rebind download too.
     */
    private boolean refresh = true;
    private boolean readDB = true;
    /**
     * First visible grid position, saved in onSaveInstanceState and applied once by
     * BindDataTask.onPostExecute, which then resets it to 0.
     */
    private int mCurrentPosition;
    private GetAlbumsCallBack getAlbumCallback;

    /**
     * Lookup keyed by cursor position that bindView checks before restoring a row; each
     * BindDataTask clears it before loading, and onDestroy drops it, after which bindView binds
     * nothing.
     */
    private HashMap<Integer, AlbumInfo> albumsMap;
    private static final int COLUMN_WIDTH = 152;
	
    /**
     * Only flips the flags; the effect happens at the next onResume. ACTION_REFRESH asks for a
     * database reload plus download, ACTION_READDB for a database reload only.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_REFRESH)) {
                refresh = true;
                readDB = true;
            }
            if (action.equals(ACTION_READDB)) {
                refresh = false;
                readDB = true;
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        filter.addAction(ACTION_READDB);
        // Registered here and unregistered in onDestroy, so broadcasts sent while the fragment is
        // paused are still recorded for the next resume.
        getActivity().registerReceiver(mReceiver, filter);
		// The adapter starts with no cursor; initView attaches it to the grid and BindDataTask
		// supplies the cursor later.
		mAdapter = new AlbumsGridAdapter(getActivity());
		if (albumsMap == null) {
		    albumsMap = new HashMap<Integer, AlbumInfo>();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.kb_albums_grid, container, false);
		return sView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView needs getView(), which exists only after onCreateView; restoring afterwards
		// sets mCurrentPosition and refresh before onResume binds.
		initView();
		if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAlbumsGrid != null) {
            // The live grid position wins when the view exists; otherwise the previously restored
            // value is saved again. readDB is not saved, so a recreated fragment starts with it
            // true.
            mCurrentPosition = mAlbumsGrid.getFirstVisiblePosition();
        }
        outState.putInt(KEY_ALBUM_POSITION, mCurrentPosition);
        outState.putBoolean(ACTION_REFRESH, refresh);
    }
    
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(KEY_ALBUM_POSITION);
            refresh = savedInstanceState.getBoolean(ACTION_REFRESH);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
        FileIconHelper.getInstance().clear();
        if (getAlbumCallback == null) {
            getAlbumCallback = new GetAlbumsCallBack();
        }
		 // Added here and removed in onPause, so this fragment's callback is registered only
		 // between resume and pause.
		 NornevikController.getInstance().addListener(getAlbumCallback);
		 // With readDB false the current cursor is kept and the grid is only redrawn.
		 if (readDB) {
	            bindData(refresh);
	        } else if (mAdapter != null){
	        	mAdapter.notifyDataSetChanged();	
	        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Forces a database reload on every return to this screen; a download happens only if
        // refresh is still true.
        readDB = true;
        NornevikController.getInstance().removeListener(getAlbumCallback);
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Cancelling first means a cursor still being loaded is closed by onCancelled instead of
	    // reaching the adapter; changeCursor(null) then closes the adapter's current cursor.
	    AndroidUtils.cancelTask(mBindDataTask, true);
	    mAdapter.changeCursor(null);
        getActivity().unregisterReceiver(mReceiver);
        if (albumsMap != null) {
            albumsMap.clear();
            albumsMap = null;
        }
    }
	
	private void initView(){
		mAlbumsGrid = (GridView) UiUtilities.getView(getView(), R.id.albums_grid);
		mAlbumsGrid.setSelector(new ColorDrawable(0));
		// Display width minus twice the pixel value returned for 5 dp; if that value were 10, a
		// 1080 px screen gives 1060, one 1060 px column in portrait or three of 353 (integer
		// division) in landscape.
		int sWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth()-Common.dipTopx(getActivity(),5) * 2;
		mAlbumsGrid.setNumColumns(mIsPortrait ? 1 : 3);
		mAlbumsGrid.setColumnWidth(mIsPortrait ? sWidth/1 : sWidth/3);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mProgressBar = (ProgressBar) UiUtilities.getView(getView(), R.id.kb_progress);
		if(mAdapter != null){
			mAlbumsGrid.setAdapter(mAdapter);
		}
		mAlbumsGrid.setOnItemClickListener(this);
		mEmpty_view = UiUtilities.getView(getView(), R.id.empty_view);
		mEmpty_view.setVisibility(View.GONE);
		mEmpty_icon = (ImageView) UiUtilities.getView(mEmpty_view, R.id.empty_icon);
		mEmpty_icon.setVisibility(View.GONE);
		// The decoded placeholder is shared through the LRU cache under a fixed key so it is
		// decoded once; if decoding fails the icon keeps its layout default.
		Bitmap sImg =  LruBitmapCache.getInstance().get("nullimage", 0, 0);
        if(sImg == null){
            sImg = com.nornevik.lib.util.Common.decodeResources(getResources(),R.drawable.kb_ic_no_album,Common.dip2px(getActivity(),208.0F));
        }
        if(sImg !=null){
            LruBitmapCache.getInstance().put("nullimage", sImg);
            mEmpty_icon.setImageBitmap(sImg);
        }
		mEmpty_hint = (TextView) UiUtilities.getView(mEmpty_view, R.id.empty_hint);
		mEmpty_hint.setVisibility(View.GONE);
        mEmpty_left = (ImageView) UiUtilities.getView(mEmpty_view, R.id.iv_left_arrow);
        mEmpty_left.setVisibility(View.GONE);
        mEmpty_right = (ImageView) UiUtilities.getView(mEmpty_view, R.id.iv_right_arrow);
        mEmpty_right.setVisibility(View.GONE);
        mEmpty_hint.setGravity(Gravity.CENTER_HORIZONTAL);
        // First 7 characters form the headline, the rest is the second line
        String tipStr = getResources().getString(R.string.no_albums_alert);
        // Sizes are in dip because the second AbsoluteSizeSpan argument is true: 16 for the
        // headline, 14 for the rest, each with its own color.
        Spannable wordtoSpan = new SpannableString(tipStr);
        AbsoluteSizeSpan abSizeSpan = new AbsoluteSizeSpan(16,true);
        wordtoSpan.setSpan(abSizeSpan, 0, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_waitingfor_albums));
        wordtoSpan.setSpan(span, 0, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan abSizeSpan2 = new AbsoluteSizeSpan(14,true);
        wordtoSpan.setSpan(abSizeSpan2, 7, tipStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span2 = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_waitingfor_albums_2line));
        wordtoSpan.setSpan(span2, 7, tipStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mEmpty_hint.setText(wordtoSpan);
	    // The grid shows mEmpty_view itself when the adapter has no rows; BindDataTask decides
	    // which parts inside it are visible.
	    mAlbumsGrid.setEmptyView(mEmpty_view);
	}

	/**
	 * With a download requested it shows the spinner, hides the empty-view parts and cancels any
	 * running task; a database-only bind leaves the previous task and the visibility alone.
	 */
	private void bindData(boolean downloadAlbumsList) {
        if (downloadAlbumsList) {
            setGridShown(false);
            mEmpty_icon.setVisibility(View.GONE);
            mEmpty_hint.setVisibility(View.GONE);
            mEmpty_left.setVisibility(View.GONE);
            AndroidUtils.cancelTask(mBindDataTask, true);
        }
        mBindDataTask = new BindDataTask();
        AndroidUtils.executeAsyncTask(mBindDataTask, new Boolean[]{downloadAlbumsList});
	}

	private void getAlbums() {
	    // Uses the stored user's uid and sid; the result arrives later through
	    // GetAlbumsCallBack.getAlbumListCallBack.
	    UserInfoPreference sUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        NornevikController.getInstance().getAlbumList(sUserInfoPref.getUserInfo().getUid(),
                sUserInfoPref.getUserInfo().getSid());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Statistices.getInstance().nornevikUIActions("E2050", "P202","V2041");
	    AlbumInfo sAlbumsPics;
		// The album comes from the image view's tag set in bindView, not from the cursor position.
		ViewHolder holder = (ViewHolder) view.getTag();
		sAlbumsPics = (AlbumInfo) holder.mImage.getTag();
		PhotosOfAlbum.actionPhotosOfAlbum(getActivity(),sAlbumsPics.albumsName, sAlbumsPics.albumsId,sAlbumsPics.albumsPicCount, sAlbumsPics.shareKey);
	}
	
	/**
	 * Shown by the callback at most once per user, tracked by a per-uid preference flag.
	 */
	private void showNoticeDialog() {
		ConfirmDialog dialog = ConfirmDialog.newInstanceByAlert(R.string.msg_create_albums, R.string.title_create_albums, R.string.btn_ok);
		dialog.show(getActivity().getSupportFragmentManager(), "notice");
	}
	
    /**
     * Grid and spinner are shown in turn; the getView() check keeps the spinner untouched once the
     * view is gone.
     */
    private void setGridShown(boolean show) {
        if (show) {
            UiUtilities.setVisibilitySafe(mAlbumsGrid,View.VISIBLE);
            if (getView() != null && mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            UiUtilities.setVisibilitySafe(mAlbumsGrid,View.GONE);
            if (getView() != null && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setIndeterminate(true);
            }
        }
    }
	
	
	class AlbumsGridAdapter extends CursorAdapter {
		private LayoutInflater mLayoutInflater;
        private FileIconHelper mFileIconHelper;
		
		public AlbumsGridAdapter(Context context) {
			// No initial cursor and no automatic requery; cursors come only from BindDataTask
			// through changeCursor.
			super(context, null, false);
			mLayoutInflater = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View convertView = mLayoutInflater.inflate(R.layout.kb_albums_grid_item, null);
			ViewHolder holder = new ViewHolder();
			holder.mImage = (ImageView) UiUtilities.getView(convertView, R.id.album_image);
			holder.mAlbumName = (TextView) UiUtilities.getView(convertView, R.id.album_name);
			holder.mAlbumCount = (TextView) UiUtilities.getView(convertView, R.id.album_count);
			// Each cell is sized from the full display width with half that height, e.g. 1080
			// gives 1080 by 540.
			int sWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
	        convertView.setLayoutParams(new AbsListView.LayoutParams(sWidth, (int) (sWidth / 2)));
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if(view != null){
				ViewHolder holder = (ViewHolder) view.getTag();
				if(holder != null){
				    AlbumInfo albumsPic = null;
				    // A cached entry for this cursor position is used if present; otherwise the
				    // row is restored and converted. A row that cannot be restored leaves the view
				    // bound to whatever it showed before.
				    if (albumsMap != null) {
                          if (albumsMap.containsKey(cursor.getPosition())) {
                              albumsPic = albumsMap.get(cursor.getPosition());
                          } else {
                              NornevikContent.AlbumsPic sAlbumsPicTmp = new NornevikContent.AlbumsPic().restore(cursor);
                              if (sAlbumsPicTmp == null) { return; }
                              albumsPic = AlbumInfo.getAlbumInfo(sAlbumsPicTmp);
                          }    
                    }
                    if (albumsPic == null) {
                        return;
                    }
					holder.mAlbumName.setText(albumsPic.albumsName);
					// Counts above 99999 are capped, so 123456 shows as 99999.
					holder.mAlbumCount.setText(String.valueOf(albumsPic.albumsPicCount <= 99999 ? albumsPic.albumsPicCount : 99999));
					holder.mImage.setTag(albumsPic);
					// Cancelling the pending icon request keeps a late image for the view's
					// previous album from replacing the empty-album placeholder on a recycled
					// view.
					if(albumsPic.albumsPicCount == 0){
						mFileIconHelper.cancelRequest(holder.mImage);
						holder.mImage.setImageResource(R.drawable.kb_album_grid_item_empty);
					}else{
                        mFileIconHelper.setIcon(albumsPic, holder.mImage, null);
					}
				}
			}
		}
	}
	
    class BindDataTask extends AsyncTask<Boolean, String, Cursor> {
        /**
         * Kept from the execute argument so onPostExecute knows whether a download follows.
         */
        private boolean downloadGroupList;

        @Override
        protected Cursor doInBackground(Boolean... params) {
            downloadGroupList = params[0];
            if (albumsMap != null) {
                albumsMap.clear();
            }
            // The adapter owns the returned cursor once onPostExecute passes it on; changeCursor
            // closes the one it replaces.
            Cursor sCursor = NornevikContent.AlbumsPic.loadAlbums();
            return sCursor;
        }

        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // An empty result while a download is pending keeps the spinner and hides the empty
            // hint, since the list may still arrive; without a pending download the grid is shown
            // so its empty view appears with icon, hint and left arrow.
            if (result.getCount() == 0) {
                if (downloadGroupList) {
                    setGridShown(false);
                    mEmpty_icon.setVisibility(View.GONE);
                    mEmpty_hint.setVisibility(View.GONE);
                    mEmpty_left.setVisibility(View.GONE);
                }else{
                    setGridShown(true);
                    mEmpty_icon.setVisibility(View.VISIBLE);
                    mEmpty_hint.setVisibility(View.VISIBLE);
                    mEmpty_left.setVisibility(View.VISIBLE);
                }
                mAdapter.changeCursor(result);
            }else{
                setGridShown(true);
                mAdapter.changeCursor(result);
                // Applied once and reset, so later reloads do not jump back to the restored
                // position.
                if (mCurrentPosition != 0) {  
                    mAlbumsGrid.setSelection(mCurrentPosition);
                    mCurrentPosition = 0;
                }
                mEmpty_icon.setVisibility(View.GONE);
                mEmpty_hint.setVisibility(View.GONE);
                mEmpty_left.setVisibility(View.GONE);
            }
            // When downloading, readDB stays true until the callback reports completion; a
            // database-only load marks the data as read so onResume just redraws.
            if (downloadGroupList) {
                getAlbums();
            } else {
                readDB = false;
            }
        }
    }
    
   class ViewHolder{
	TextView mAlbumCount; 
	TextView mAlbumName;
	ImageView mImage;
  }

   /**
    * Carries the fields the icon helper loads from plus the album fields used by the grid and by
    * onItemClick; getAlbumInfo copies them from a restored database row, with the album name also
    * used as the file name.
    */
   static class AlbumInfo extends LoadIconFileInfo {
      public String albumsName;
      public int albumsPicCount;
      public long albumsId;
      public String shareKey;

      public static AlbumInfo getAlbumInfo(NornevikContent.AlbumsPic albumsPic) {

          AlbumInfo info = new AlbumInfo();
          info.dbId = albumsPic.mId;
          info.filePath = albumsPic.path;
          info.albumsId = albumsPic.albumsId;
          info.albumsName = albumsPic.albumsName;
          info.albumsPicCount = albumsPic.albumsPicCount;
          info.modifiedDate = albumsPic.lastTime;
          info.type = 4;
          info.gcid = albumsPic.gcid;
          info.djangoId = albumsPic.djangoId;
          info.fileSize = albumsPic.picSize;
          info.fileName = albumsPic.albumsName;
          info.hostId = albumsPic.hostId;
          info.shareKey = albumsPic.shareKey;
          return info;
      }
  }
  
	/**
	 * Controller results update the flags directly and post all view work with runOnUiThread.
	 */
	class GetAlbumsCallBack extends NornevikListener {
		
		@Override
		public void getAlbumListCallBack(MessagingException result, int progress, boolean update, boolean notice) {
			if (result == null) {
			    // Success at 100 clears both flags and rebinds from the database only if update
			    // says the list changed; success below 100 or an error sets both flags, so the
			    // next resume reloads and downloads again.
			    if (progress == 100) {
	                refresh = false;
	                readDB = false;
	                if (update) {
	                    getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                bindData(false);
                            }
                        });
	                }
	                // The key is "notice" plus the uid, e.g. uid 42 gives "notice42"; it is
	                // committed before the dialog is shown so the dialog appears once per user.
	                if(!preferences.getBoolean("notice"+AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUid(), false) && notice){
	                    getActivity().runOnUiThread(new Runnable() {
	                        public void run() {
	                            preferences.edit().putBoolean("notice"+AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUid(), true).commit();
	                            showNoticeDialog();
	                        }
	                    });
	                }
			    } else {
			        readDB = true;
	                refresh = true;
			    }
			} else {
			    readDB = true;
                refresh = true;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // On error the spinner is replaced by the grid, so the cached albums or
                        // the empty view remain visible behind the toast.
                        setGridShown(true);
                    }
                });
                showToast(R.string.load_pics_error);
			}
		}
	}
	
}
