/*
 * Lists upload tasks: pending tasks first, then a header row and up to 20 completed tasks, read
 * from the task content provider by a background AsyncTask and joined in one MergeCursor. A
 * listener registered with the upload engine singleton writes the live progress into the shared
 * mUploadProgress and posts handler messages. MSG_DATACHANGE only rebinds the visible rows, while
 * MSG_UPDATEUI queries the provider again. Row menus and the action-bar menu send pause, resume or
 * remove requests to the service for one task or for all pending ones. When started with shared
 * files in EXTRA_STREAM, it resolves them to local paths, drops those inside the app data
 * directory and hands the rest to UploadController with the server folder from the "path" extra,
 * or "/".
 */
package com.nornevik.wp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.activity.fragment.dialog.ConfirmDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.NornevikListMenu;
import com.samsung.multidevicecloud.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mMainHandler and the handleMessage hook come from the base class; every UI refresh requested by
 * the upload listener travels through that handler, so the listener callbacks themselves touch no
 * views.
 */
public class UploadTask extends ActivityFragmentLoginBase implements NornevikListMenu.OnContextMenuClickListener, AdapterView.OnItemClickListener, ConfirmDialog.Callback, NornevikListMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener,
        View.OnClickListener {
    private static final String TAG = UploadTask.class.getSimpleName();
    // 上传状态
    private static final int STATUS_READYUPLOAD = 1;
    /**
     * With STATUS_READYUPLOAD above, these are this screen's own display states for the one task
     * being uploaded, set by UploadTaskCallback and onResume. They differ from the tstate numbers
     * of a task row, which bindView reads directly.
     */
    private static final int STATUS_ENDUPLOAD = 2;
    private static final int STATUS_UPLOADING = 3;
    // 操作
    private final static int MSG_DATACHANGE = 20001;
    /**
     * Message codes handled in handleMessage: MSG_DATACHANGE rebinds rows, MSG_UPDATEUI reloads
     * the cursor, MSG_DISMISS_POPUPMENU closes an open row menu.
     */
    private final static int MSG_UPDATEUI = 20002;
    private final static int MSG_DISMISS_POPUPMENU = 20003;
    /**
     * Operation codes passed to taskOperate and, as params[0], to BatchOperateTask; TYPE_ONGOING
     * resumes paused or failed tasks.
     */
    private final static int TYPE_PAUSE = 1;
    private final static int TYPE_CANCEL = 2;
    private final static int TYPE_ONGOING = 3;

    private UploadController mUploadController;
    //上传文件真实路径
    private String[] mUploadpaths;
    /**
     * Pending-task cursor from the latest load, assigned on the loader's background thread. It is
     * also slot 0 of the MergeCursor given to the adapter, so it is closed together with that
     * MergeCursor; showMorePopupMenu only reads its count.
     */
    private Cursor unUploadTaskCursor;


    /**
     * Bundle key for the ListView's scroll state.
     */
    private static final String BUNDLE_LIST_STATE = "com.nornevik.wp.activity.UploadTask.listState";
    private UploadControllerCallback mUploadControllerCallback;

    private UploadTaskListCursorAdapter mAdapter;
    private ListView mListView;
    /**
     * Non-null while a load is queued or running; onPostExecute sets it back to null. A load that
     * was cancelled never reaches onPostExecute, so the field stays set, which is what onStart
     * checks.
     */
    private LoadListTask mLoadListTask;
    private String mPath;
    /**
     * True from updateUI until onPostExecute; sendDataChange drops rebinds meanwhile because the
     * coming cursor binds fresh rows anyway.
     */
    private boolean mLoading = true;
    private ProgressBar mProgressContainer;
    private View mEmpty_view;
    private TextView mEmpty_hint;
    private boolean mListShown;
    /**
     * Whether the latest updateUI hid the list behind the spinner; onStart reuses it when it
     * repeats a cancelled load.
     */
    private boolean mAnimationStart = true;
    private boolean mAnimationEnd = true;
    /**
     * Scroll state saved in onPause or read from the restore bundle; onPostExecute applies it once
     * to the new data and clears it.
     */
    private Parcelable mSavedListState;
    private UploadTaskCallback mUploadTaskCallback;
    /**
     * Snapshot of the task now uploading, written by onResume and the listener callbacks and read
     * by bindView; only the row whose id matches task.mId shows live progress.
     */
    private UploadProgress mUploadProgress = new UploadProgress();
    private NornevikListMenu mNornevikListMenu;
    private ImageView mBtnMenu;

    /**
     * Row views looked up once in newView and stored as the row view's tag, so bindView and
     * onTouch avoid repeated lookups.
     */
    static class ViewHolder {
        LinearLayout ll;
        View supload_content;
        ImageView sfile_image_frame;
        ImageView sfile_image;
        TextView sfile_name;
        View sfile_progress;
        TextView sprogress_status;
        TextView slist_group;
        ProgressBar supload_progress;
        TextView smodified_time;
        TextView sfile_size;
        ImageView siv_file_option;
        View sfile_detail;
    }

    /**
     * Row data decoded from a cursor row; mstatus holds the row's tstate. bindView draws a row
     * whose taskId is 0 as the history header, which is how the blank row LoadListTask inserts is
     * shown.
     */
    static class UploadTaskInfo extends LoadIconFileInfo {
        int mstatus;
        long taskId;
    }

    /**
     * Binds the merged cursor to rows and caches decoded rows by list position. It also acts as
     * the touch listener of every row, so a tap in the right 40dp strip opens that row's menu.
     */
    class UploadTaskListCursorAdapter extends CursorAdapter implements View.OnTouchListener {

        private final LayoutInflater mFactory;
        private FileIconHelper mFileIconHelper;
        /**
         * Keyed by list position and valid only for the current cursor. notifyDataSetChanged
         * leaves it intact, so progress rebinds reuse the cached tstate of each row; only a reload
         * through changeCursor refreshes it.
         */
        private HashMap<Integer, UploadTaskInfo> mUploadTaskInfoList = new HashMap<Integer, UploadTaskInfo>();

        public UploadTaskListCursorAdapter(Context context, Cursor c) {
            // autoRequery is off: data changes reach the list only through LoadListTask and
            // changeCursor.
            super(context, c, false);
            mFactory = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();
        }

        /**
         * Called from the activity's onRestoreInstanceState; the adapter keeps no state of its own
         * to read.
         */
        public void loadState(Bundle savedInstanceState) {

        }

        public void onSaveInstanceState(Bundle outState) {

        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The cache is cleared before the swap so no position can return a row of the old
            // cursor; super.changeCursor also closes the old cursor.
            mUploadTaskInfoList.clear();
            super.changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mFactory.inflate(R.layout.kb_uploadtask_item, parent, false);
            ViewHolder sholder = new ViewHolder();
            sholder.ll = (LinearLayout) UiUtilities.getView(view, R.id.upload_ll);
            sholder.siv_file_option = (ImageView) UiUtilities.getView(view, R.id.iv_file_option);
            sholder.slist_group = (TextView) UiUtilities.getView(view, R.id.list_group);
            sholder.supload_progress = (ProgressBar) UiUtilities.getView(view, R.id.upload_progress);
            sholder.sfile_size = (TextView) UiUtilities.getView(view, R.id.file_size);
            sholder.smodified_time = (TextView) UiUtilities.getView(view, R.id.modified_time);
            sholder.sfile_name = (TextView) UiUtilities.getView(view, R.id.file_name);
            sholder.sprogress_status = (TextView) UiUtilities.getView(view, R.id.progress_status);
            sholder.sfile_progress = UiUtilities.getView(view, R.id.file_progress);
            sholder.supload_content = UiUtilities.getView(view, R.id.upload_content);
            sholder.sfile_detail = UiUtilities.getView(view, R.id.file_detail);
            sholder.sfile_image = (ImageView) UiUtilities.getView(view, R.id.file_image);
            sholder.sfile_image_frame = (ImageView) UiUtilities.getView(view, R.id.file_image_frame);
            view.setTag(sholder);
            // The listener is set on the whole row, not on the option icon, so onTouch decides by
            // the x coordinate whether the press belongs to the option strip.
            view.setOnTouchListener(this);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // This position is both the cache key and the tag stored on the option icon, which
            // onTouch reads back to find the row.
            final int spos = cursor.getPosition();
            UploadTaskInfo sTaskInfo = getUploadTaskInfoItem(spos);
            ViewHolder sholder = ((ViewHolder) view.getTag());
            // Null when the cursor is empty or the row could not be decoded; the view is then left
            // as it was.
            if (null == sTaskInfo || null == sholder) {
                return;
            }
            sholder.siv_file_option.setTag(spos);
            if (sTaskInfo.taskId == 0) {
                //历史记录头
                UiUtilities.setVisibilitySafe(sholder.supload_content, View.GONE);
                UiUtilities.setVisibilitySafe(sholder.slist_group, View.VISIBLE);
                // The header hides the upload_ll block and shows only the group title "history".
                sholder.ll.setVisibility(View.GONE);
                sholder.slist_group.setText(R.string.kb_upload_group_history);
                sholder.slist_group.setEnabled(false);
                sholder.slist_group.setFocusable(true);
                sholder.slist_group.setClickable(true);
            } else {
                sholder.ll.setVisibility(View.VISIBLE);
                UiUtilities.setVisibilitySafe(sholder.supload_content, View.VISIBLE);
                UiUtilities.setVisibilitySafe(sholder.slist_group, View.GONE);
                sholder.sfile_name.setText(sTaskInfo.fileName);
                int id = FileType.getIconFromFileName(sTaskInfo.fileName);
                sholder.sfile_image.setImageResource(id);

                // tstate 5 rows come from the history query: they show date and size and have no
                // option icon or progress area.
                if (sTaskInfo.mstatus == 5) {
                    UiUtilities.setVisibilitySafe(sholder.sfile_detail, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(sholder.siv_file_option, View.GONE);
                    UiUtilities.setVisibilitySafe(sholder.sfile_progress, View.GONE);
                    sholder.smodified_time.setText(AndroidUtils.formatDateString(getApplicationContext(), sTaskInfo.modifiedDate));
                    sholder.sfile_size.setText(AndroidUtils.convertStorage(sTaskInfo.fileSize));

                } else {
                    UiUtilities.setVisibilitySafe(sholder.sfile_detail, View.GONE);
                    UiUtilities.setVisibilitySafe(sholder.siv_file_option, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(sholder.sfile_progress, View.VISIBLE);
                    // Only the task last reported by the upload engine gets live state; every
                    // other pending row shows its stored tstate below.
                    if (mUploadProgress != null && mUploadProgress.task != null && sTaskInfo.taskId == mUploadProgress.task.mId) {
                        final long progress = mUploadProgress.progress;
                        final long totalSize = mUploadProgress.totalSize;
                        final int status = mUploadProgress.status;
                        if (status == STATUS_UPLOADING) {
                            // Percent in long arithmetic: 3,000,000 bytes of 12,000,000 gives
                            // 300,000,000 / 12,000,000 = 25. A totalSize of 0 shows 0 instead of
                            // dividing by zero.
                            sholder.supload_progress.setProgress(totalSize == 0 ? 0 : (int) (progress * 100 / totalSize));
                            UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.GONE);
                            UiUtilities.setVisibilitySafe(sholder.supload_progress, View.VISIBLE);
                        } else {
                            UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.VISIBLE);
                            UiUtilities.setVisibilitySafe(sholder.supload_progress, View.GONE);
                            switch (status) {
                                case STATUS_READYUPLOAD:
                                    sholder.sprogress_status.setText(R.string.progress_upload_prepare);
                                    break;
                                case STATUS_ENDUPLOAD:
                                    sholder.sprogress_status.setText(R.string.progress_upload_end);
                                    break;
                            }
                        }
                    } else {
                        //其他
                        UiUtilities.setVisibilitySafe(sholder.sprogress_status, View.VISIBLE);
                        UiUtilities.setVisibilitySafe(sholder.supload_progress, View.GONE);
                        // Stored tstate mapped to text: 1 waiting, 2 retry, 3 paused, 4 failed.
                        switch (sTaskInfo.mstatus) {
                            case 1:
                                sholder.sprogress_status.setText(R.string.progress_wait);
                                break;
                            case 2:
                                sholder.sprogress_status.setText(R.string.progress_retry);
                                break;
                            case 3:
                                sholder.sprogress_status.setText(R.string.task_pause);
                                break;
                            case 4:
                                sholder.sprogress_status.setText(R.string.progress_upload_fail);
                                break;
                        }
                    }
                }
            }

        }

        /**
         * Returns the cached row or decodes it: getItem moves the adapter cursor to pos, the row
         * is read as a Task, displayName wins over fileName when non-empty, and filePath joins the
         * stored path and name. A null result is not cached, so the next call tries again.
         */
        UploadTaskInfo getUploadTaskInfoItem(int pos) {
            UploadTaskInfo msg = null;
            Integer position = pos;
            if (mUploadTaskInfoList.containsKey(position)) {
                msg = mUploadTaskInfoList.get(position);
            } else {
                Cursor cursor = (Cursor) getItem(pos);
                if (cursor == null || cursor.getCount() == 0)
                    return msg;
                NornevikContent.Task kbTask = NornevikContent.getContent(cursor, NornevikContent.Task.class);
                if (kbTask != null) {
                    msg = new UploadTaskInfo();
                    msg.taskId = kbTask.mId;
                    msg.modifiedDate = kbTask.dateTime;
                    msg.mstatus = kbTask.state;
                    msg.fileSize = kbTask.fileLength;
                    msg.filePath = com.nornevik.lib.util.Common.getFileFullPath(kbTask.filePath, kbTask.fileName);
                    if (null != kbTask.displayName && kbTask.displayName.length() > 0) {
                        msg.fileName = kbTask.displayName;
                    } else {
                        msg.fileName = kbTask.fileName;
                    }
                    mUploadTaskInfoList.put(position, msg);
                }
            }
            return msg;
        }

        /**
         * Set when a press lands in the option strip and cleared on cancel; a release in the strip
         * opens the menu only if this is set.
         */
        private boolean mDownEvent;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            int touchX = (int) event.getX();
            // Left edge of the option strip: row width minus dip2px of 40. If dip2px returns 120
            // on a 1080px row, starLeft is 960, and only touches with x above 960 count.
            int starLeft = v.getWidth() - com.nornevik.lib.util.Common.dip2px(getApplicationContext(), 40.0F);
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                    mDownEvent = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Returning true for a press in the strip consumes the gesture, so this
                    // listener also receives the matching ACTION_UP.
                    if (touchX > starLeft) {
                        mDownEvent = true;
                    }
                    if (touchX > starLeft) {
                        handled = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDownEvent && touchX > starLeft) {
                        ViewHolder sViewHolder = (ViewHolder) v.getTag();
                        // Position stored on the icon by bindView; onViewClick moves it to the
                        // anchor view for the menu callbacks.
                        int position = (Integer) (sViewHolder.siv_file_option.getTag());
                        onViewClick(sViewHolder.siv_file_option, position);
                        handled = true;
                    }
                    break;
            }
            if (handled) {
                v.invalidate();
            }
            return handled;
        }
    }

    /**
     * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP brings an existing
     * instance forward and clears the activities above it.
     */
    public static void actionUploadTask(Context context) {
        final Intent intent = new Intent(context, UploadTask.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The bundle may carry "path" (server folder read in onCreate) and EXTRA_STREAM (files read by
     * checkShareFile); NO_HISTORY keeps this launch off the back stack once the user leaves it.
     */
    public static void actionUploadTaskBySelectedDir(Context context, Bundle sBundle) {
        final Intent intent = new Intent(context, UploadTask.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtras(sBundle);
        context.startActivity(intent);
    }

    class LoadListTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            // 未完成的上传任务
            Cursor[] scursor = new Cursor[3];
            // Pending query: ttype 1 and tstate other than 5, lowest tstate first, which
            // showMorePopupMenu relies on when it reads row 0. History query: any type with tstate
            // 5, newest id first, with the limit of 20 written into the sort order.
            final Cursor sUplaodTask = getContentResolver().query(NornevikContent.Task.CONTENT_URI, NornevikContent.Task.CONTENT_PROJECTION,
                    "ttype = ? AND tstate != ?", new String[]{
                            String.valueOf(1), String.valueOf(5)}, "tstate asc");
            //上传历史记录
            final Cursor sUplaodTaskCompleted = getContentResolver().query(NornevikContent.Task.CONTENT_URI, NornevikContent.Task.CONTENT_PROJECTION,
                    "tstate == ?", new String[]{String.valueOf(5)},
                    "_id desc limit 20");
            // Slots 1 and 2 stay null when there is no history; MergeCursor skips null cursors, so
            // the list then holds only pending rows.
            scursor[0] = sUplaodTask;
            unUploadTaskCursor = sUplaodTask;
            if (sUplaodTaskCompleted != null && sUplaodTaskCompleted.getCount() > 0) {
                // The blank row uses the full task projection so its columns line up with the
                // other cursors in the merge; bindView renders it as the history header.
                final MatrixCursor sMatrixCursor = new MatrixCursor(NornevikContent.Task.CONTENT_PROJECTION);
                sMatrixCursor.newRow();
                scursor[1] = sMatrixCursor;
                scursor[2] = sUplaodTaskCompleted;
            } else if (sUplaodTaskCompleted != null) {
                // An empty history cursor is not part of the merge, so it is closed here.
                sUplaodTaskCompleted.close();
            }
            return new MergeCursor(scursor);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            mLoadListTask = null;
            Cursor c = result;
            // No rows at all means no pending or history tasks, so the bulk menu button is hidden.
            if (c.getCount() == 0) {
                UiUtilities.setVisibilitySafe(mBtnMenu, View.GONE);
                UiUtilities.setVisibilitySafe(mEmpty_view, View.GONE);
            } else {
                UiUtilities.setVisibilitySafe(mBtnMenu, View.VISIBLE);
                UiUtilities.setVisibilitySafe(mEmpty_view, View.GONE);
            }
            // changeCursor closes the previous MergeCursor and, with it, the previous pending and
            // history cursors.
            mAdapter.changeCursor(c);
            // The list is animated in only while the activity is resumed.
            if (checkResumed()) {
                setListShown(true, mAnimationEnd);
            } else {
                setListShown(true, false);
            }
            // Scroll position is restored after the new rows are in place, then dropped so later
            // reloads keep the position the user has now.
            if (mSavedListState != null) {
                mListView.onRestoreInstanceState(mSavedListState);
            }
            mSavedListState = null;
            mLoading = false;
        }
    }

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_uploadtask);
        // The custom action bar view holds btn_menu, looked up below.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setCustomView(R.layout.kb_uploadtask_more_menu);
        Bundle sBundle = getIntent().getExtras();
        if (sBundle != null) {
            mPath = sBundle.getString("path");
        }
        mBtnMenu = ((ImageView) UiUtilities.getView(this, R.id.btn_menu));
        mBtnMenu.setOnClickListener(this);
        mListView = (ListView) UiUtilities.getView(this, R.id.uploadtask_listview);
        mListView.setOnItemClickListener(this);
        mUploadControllerCallback = new UploadControllerCallback();
        mProgressContainer = (ProgressBar) UiUtilities.getView(this, R.id.kb_progress);
        mEmpty_view = (UiUtilities.getView(this, R.id.empty_view));
        mEmpty_hint = (TextView) UiUtilities.getView(this, R.id.empty_tips);
        UiUtilities.setVisibilitySafe(this, R.id.empty_tips, View.VISIBLE);
        mEmpty_hint.setText(R.string.kb_upload_task_empty_tips);
        mUploadTaskCallback = new UploadTaskCallback();
        // The adapter starts without a cursor; the first load supplies it.
        mAdapter = new UploadTaskListCursorAdapter(this, null);
        mListView.setEmptyView(mEmpty_view);
        mListView.setAdapter(mAdapter);
        // Runs after the adapter exists, because onRestoreInstanceState calls mAdapter.loadState.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // First load hides the list behind the spinner until the rows arrive.
        updateUI(true);
        checkShareFile();
        // The listener stays registered until onDestroy, so progress callbacks arrive while the
        // screen is stopped too.
        com.nornevik.lib.uploadtask.UploadTask.getInstance().addListener(mUploadTaskCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.info(TAG, "onStart");
        // onStop cancelled a load that had not finished; it runs again.
        if (mLoadListTask != null && mLoadListTask.isCancelled()) {
            updateUI(mAnimationStart);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the adapter's MergeCursor also closes the pending and history cursors it holds.
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            mAdapter.getCursor().close();
        }
        OpenFileUtil.getInstance().onDestory();
        // Unregistering stops the upload singleton from calling into this destroyed activity.
        com.nornevik.lib.uploadtask.UploadTask.getInstance().removeListener(mUploadTaskCallback);
    }

    private void updateUI(boolean animationStart) {
        // Any load still in flight is cancelled first, so at most one LoadListTask can deliver a
        // cursor.
        AndroidUtils.cancelTaskInterrupt(mLoadListTask);
        mAnimationStart = animationStart;
        // true shows the spinner during the load; false, used by handler-driven refreshes, keeps
        // the current list visible so it does not flicker on each task change.
        if (mAnimationStart) {
            mAnimationEnd = true;
            setListShown(false, mAnimationStart);
        } else {
            mAnimationEnd = false;
        }
        mLoading = true;
        mLoadListTask = new LoadListTask();
        mLoadListTask.execute();
    }

    private void updateUI() {
        updateUI(false);
    }

    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Only a real change of state toggles spinner and list; repeated calls with the same value
        // do nothing.
        if (mListShown != shown) {
            mListShown = shown;
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mAdapter.loadState(savedInstanceState);
        // Applied by onPostExecute after the next load completes.
        mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAdapter.onSaveInstanceState(outState);
        // mSavedListState holds the position taken in onPause, which runs before this, or a
        // restored one not yet applied.
        outState.putParcelable(BUNDLE_LIST_STATE, mSavedListState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the engine's current task and counters so rows bind with up-to-date progress.
        // getUploadStart 1 becomes ready, 4 becomes ended, any other value uploading. With no
        // current task the other fields keep old values, but bindView checks task first and
        // ignores them.
        mUploadProgress.task = com.nornevik.lib.uploadtask.UploadTask.getInstance().getCurrentTask();
        if (mUploadProgress.task != null) {
            mUploadProgress.progress = com.nornevik.lib.uploadtask.UploadTask.getInstance().getProgress();
            mUploadProgress.progressTask = com.nornevik.lib.uploadtask.UploadTask.getInstance().getProgressTask();
            // Total size is taken from the task's file length here, not from the engine.
            mUploadProgress.totalSize = mUploadProgress.task.fileLength;
            mUploadProgress.totalTask = com.nornevik.lib.uploadtask.UploadTask.getInstance().getTotalSize();
            int status = com.nornevik.lib.uploadtask.UploadTask.getInstance().getUploadStart();
            if (status == 1) {
                mUploadProgress.status = STATUS_READYUPLOAD;
            } else if (status == 4) {
                mUploadProgress.status = STATUS_ENDUPLOAD;
            } else {
                mUploadProgress.status = STATUS_UPLOADING;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kept for onSaveInstanceState and re-applied after the next load.
        mSavedListState = mListView.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.info(TAG, "onStop");
        if (mLoadListTask != null)
            AndroidUtils.cancelTaskInterrupt(mLoadListTask);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void onViewClick(View v, int position) {

        // bindView tagged the option icon with this position, so the row is looked up through the
        // adapter's cache.
        UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(position);
        // History rows get no menu. Paused or failed rows (3 or 4) get the menu that resumes; all
        // others get the one that pauses.
        if (sInfo.mstatus != 5) {
            Menu sMenu;
            if (sInfo.mstatus == 3 || sInfo.mstatus == 4) {
                sMenu = getMenu(v, R.menu.uploadtask_context_ongoing_menu);
            } else {
                sMenu = getMenu(v, R.menu.uploadtask_context_menu);
            }
            // The position is put on the anchor so onContextMenuItemClick can find the row; the
            // icon shows its selected look until onNornevikListMenuDismiss restores it.
            v.setTag(position);
            ((ImageView) v).setImageResource(R.drawable.kb_ic_operation_selected);
            // Only one row menu is open at a time: an earlier one is dismissed before the new one
            // is created.
            dismissPopupMenu();
            mNornevikListMenu = new NornevikListMenu(this, 2);
            mNornevikListMenu.setMenuItems(sMenu);
            mNornevikListMenu.setOnMenuItemClickListener(this);
            mNornevikListMenu.setOnDismissListener(this);
            mNornevikListMenu.show(v);
        }
    }

    private void dismissPopupMenu() {
        if (mNornevikListMenu != null) {
            mNornevikListMenu.dismiss();
        }
    }

    private Menu getMenu(View view, int menuRes) {
        // The PopupMenu is only used to inflate the menu resource into a Menu. It is never shown;
        // NornevikListMenu displays the items.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(menuRes, popup.getMenu());
        Menu sMenu = popup.getMenu();
        return sMenu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.context_upload_all_task_ongoing:
                if (Common.checkNetWorkStateWithToast(this)) {
                    BatchOperateTask batchOperate = new BatchOperateTask();
                    batchOperate.execute(TYPE_ONGOING);
                }
                break;
            case R.id.context_upload_all_task_pause:
                BatchOperateTask batchOperate = new BatchOperateTask();
                batchOperate.execute(TYPE_PAUSE);
                break;
            case R.id.context_upload_all_task_cacel:
                BatchOperateTask batchOperateCancel = new BatchOperateTask();
                batchOperateCancel.execute(TYPE_CANCEL);
                break;
            case R.id.context_upload_all_task_clear_history_record:
                ClearHistoryRecordTask clearTask = new ClearHistoryRecordTask();
                clearTask.execute();
                updateUI();
                break;
            default:
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onContextMenuItemClick(MenuItem menuItem, View anchor) {
        // Tag placed on the anchor by onViewClick.
        int position = (Integer) anchor.getTag();
        switch (menuItem.getItemId()) {
            case R.id.contextmenu_uploadtask_pause_or_ongoing:
                // The same menu item resumes or pauses depending on the row: rows in state 3 or 4
                // are resumed, after a network check, and the rest are paused.
                UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(position);
                if (sInfo.mstatus == 3 || sInfo.mstatus == 4) {
                    if (Common.checkNetWorkStateWithToast(this)) {
                        taskOperate(position, TYPE_ONGOING);
                    }
                } else {
                    taskOperate(position, TYPE_PAUSE);
                }
                break;
            case R.id.contextmenu_uploadtask_cancel:
                taskOperate(position, TYPE_CANCEL);
                break;
            case R.id.context_upload_all_task_clear_history_record:
                // Deletes every tstate 5 row, whatever its type, on the calling thread, then
                // reloads the list.
                getContentResolver().delete(NornevikContent.Task.CONTENT_URI, "tstate == ?",
                        new String[]{String.valueOf(5)});
                updateUI();
                break;
        }
    }

    @Override
    public void onNornevikListMenuDismiss(View anchor) {
        ((ImageView) anchor).setImageResource(R.drawable.kb_ic_operation);
    }

    /**
     * Reads the task again by id from the provider, so the service gets the current row rather
     * than the cached display data. It returns quietly when the row is gone; with no bound service
     * the request is dropped.
     */
    private void taskOperate(int position, int type) {
        int sPosition = position;
        int sType = type;
        UploadTaskInfo sInfo = mAdapter.getUploadTaskInfoItem(sPosition);
        if (null == sInfo) {
            return;
        }
        NornevikContent.Task sTask = NornevikContent.Task.restoreTaskWithId(this, sInfo.taskId);
        if (null == sTask) {
            return;
        }
        ArrayList<NornevikContent.Task> list = new ArrayList<NornevikContent.Task>();
        list.add(sTask);
        switch (sType) {
            case TYPE_PAUSE:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().pauseUploadTask(list);
                break;
            case TYPE_CANCEL:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().removeUploadTask(list);
                break;
            case TYPE_ONGOING:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().resumeUploadTask(list);
                break;
        }
    }

    /**
     * Sends one request for all pending tasks; TYPE_* selects pause, remove or resume, as in
     * taskOperate.
     */
    private void taskAllOperate(int type) {
        int sType = type;
        ArrayList<NornevikContent.Task> list = new ArrayList<NornevikContent.Task>();
        // BatchOperateTask runs this off the main thread, so it reads the pending tasks through a
        // cursor of its own: the list's cursor and row cache belong to the main thread.
        Cursor cursor = getContentResolver().query(NornevikContent.Task.CONTENT_URI, new String[]{"_id"},
                "ttype = ? AND tstate != ?", new String[]{String.valueOf(1), String.valueOf(5)}, "tstate asc");
        if (null == cursor) {
            return;
        }
        // Tasks deleted in the meantime are skipped.
        while (cursor.moveToNext()) {
            NornevikContent.Task sTask = NornevikContent.Task.restoreTaskWithId(this, cursor.getLong(0));
            if (null != sTask) {
                list.add(sTask);
            }
        }
        cursor.close();
        switch (sType) {
            case TYPE_PAUSE:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().pauseUploadTask(list);
                break;
            case TYPE_CANCEL:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().removeUploadTask(list);
                break;
            case TYPE_ONGOING:
                if (NornevikServiceManager.getInstance().getNornevikService() != null)
                    NornevikServiceManager.getInstance().getNornevikService().resumeUploadTask(list);
                break;
        }
    }

    /**
     * Upload engine listener. Start of connecting, end of all tasks and refreshUI trigger a full
     * reload because task states change; start, progress and end of one task only rebind rows.
     */
    class UploadTaskCallback implements UploadTasklistener {
        /**
         * Time of the last progress refresh, used to throttle uploadProgress.
         */
        private long lastRefreshTime;

        @Override
        public void startConnecting(final NornevikContent.Task task, int totalTask, int progressTask) {
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            // Ready state; the reload also closes any open row menu, since the rows may move.
            mUploadProgress.status = STATUS_READYUPLOAD;
            sendUpdateUI();
        }

        @Override
        public void uploadStarted(final NornevikContent.Task task, int totalTask, int progressTask, long totalSize) {
            // Resetting the timer here drops progress reports in the first second: started at t=0,
            // reports at 400ms and 900ms are ignored and the one at 1200ms is shown.
            lastRefreshTime = System.currentTimeMillis();
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            mUploadProgress.totalSize = totalSize;
            mUploadProgress.progress = 0;
            mUploadProgress.status = STATUS_UPLOADING;
            sendDataChange();
        }

        @Override
        public void uploadProgress(final NornevikContent.Task task, int totalTask, int progressTask, long size) {
            final long currTime = System.currentTimeMillis();
            // At most one rebind per second; skipped reports leave mUploadProgress unchanged.
            if (currTime - lastRefreshTime > 1000) {
                lastRefreshTime = currTime;
                mUploadProgress.task = task;
                mUploadProgress.totalTask = totalTask;
                mUploadProgress.progressTask = progressTask;
                mUploadProgress.progress = size;
                mUploadProgress.status = STATUS_UPLOADING;
                // 总大小未知时取任务的文件大小
                if (mUploadProgress.totalSize == 0 && size != 0) {
                    // When uploadStarted gave a total of 0, the task's file length is used once
                    // bytes start flowing, so the percentage can be computed.
                    mUploadProgress.totalSize = task.fileLength;
                }
                sendDataChange();
            }
        }

        @Override
        public void uploadEnded(final NornevikContent.Task task, int totalTask, int progressTask) {
            mUploadProgress.task = task;
            mUploadProgress.totalTask = totalTask;
            mUploadProgress.progressTask = progressTask;
            mUploadProgress.status = STATUS_ENDUPLOAD;
            sendDataChange();
        }

        @Override
        public void uploadCommit(final NornevikContent.Task task, int totalTask, int progressTask) {
            // do nothing
        }

        @Override
        public void endConnecting(final NornevikContent.Task task, int totalTask, int progressTask, UploadException result) {
            // do nothing
        }

        @Override
        public void uploadTaskDone(int totalTask, int progressTask, boolean success) {
            // Without a current task, bindView shows every pending row from its stored tstate.
            mUploadProgress.task = null;
            sendUpdateUI();
        }

        @Override
        public void refreshUI() {
            sendUpdateUI();
        }
    }

    /**
     * Single snapshot for the one task in progress, shared by the listener, onResume and bindView.
     */
    class UploadProgress {
        NornevikContent.Task task; // 当前上传任务
        long progress; // 当前任务已上传大小
        long totalSize; // 当前任务文件总大小
        int progressTask; // 第几个任务
        int totalTask; // 任务总个数
        int status; // 上传状态
    }

    public void sendUpdateUI() {
        // An open row menu is closed before the reload, because its anchor's tag is a position
        // that may point to a different row afterwards.
        mMainHandler.sendEmptyMessage(MSG_DISMISS_POPUPMENU);
        // Removing the queued message first collapses a burst of requests into one reload.
        mMainHandler.removeMessages(MSG_UPDATEUI);
        mMainHandler.sendEmptyMessage(MSG_UPDATEUI);
    }

    public void sendDataChange() {
        // At most one rebind is queued, and none while a load is running.
        mMainHandler.removeMessages(MSG_DATACHANGE);
        if (!mLoading)
            mMainHandler.sendEmptyMessage(MSG_DATACHANGE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; these codes are handled only when it declines,
        // and unknown codes return false.
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case MSG_DATACHANGE:
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                case MSG_DISMISS_POPUPMENU:
                    dismissPopupMenu();
                    break;
                case MSG_UPDATEUI:
                    updateUI();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }


    public void checkShareFile() {
        // Posted to the handler so it runs after onCreate returns.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = getIntent();
                String[] path;
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    if (bundle.get(Intent.EXTRA_STREAM) == null) {
                        return;
                    }
                    String allPath = Uri.parse(bundle.get(Intent.EXTRA_STREAM).toString()).toString();
                    if (allPath.startsWith("[")) {
                        allPath = allPath.substring(1);
                    }
                    if (allPath.endsWith("]")) {
                        allPath = allPath.substring(0, allPath.length() - 1);
                    }
                    path = allPath.split(", ");
                    ArrayList<String> uploadPaths = new ArrayList<String>();
                    for (int i = 0; i < path.length; i++) {
                        Log.debug(TAG, "<<Path" + path[i]);
                        path[i] = getPath((path[i]));
                        Log.debug(TAG, "Path<<" + path[i]);
                        Log.debug(TAG, "---path[]=" + path[i] + " path=" + path);
                        // Files that resolve inside the app's own data directory are left out of
                        // the upload.
                        if (!isInAppDataDir(path[i])) {
                            uploadPaths.add(path[i]);
                        }
                    }
                    addUpload(uploadPaths.toArray(new String[uploadPaths.size()]));
                }
            }
        });
    }


    /**
     * Compares canonical paths, so links and ".." are resolved first. With dataDir
     * "/data/user/0/app", "/data/user/0/app/files/a" matches, while "/data/user/0/app2/x" does
     * not, because a separator is appended. An I/O error counts as inside, so that path is left
     * out.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A file URI whose local file exists is returned as its path. Otherwise the URI is queried and
     * the "_data" column of the first row is used; if the query fails, the exception is printed
     * and the URI's path part is returned.
     */
    private String getPath(String path) {
        String targetPath = Uri.parse(path).getPath();
        File f = new File(targetPath);

        if (!f.exists()) {
            try {
                Uri uri = Uri.parse(path);
                String sOldPath = path;
                Cursor cur = getContentResolver().query(uri, null, null, null, null);
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    targetPath = cur.getString(cur.getColumnIndex("_data"));
                }
                cur.close();
                // For URIs from the memo provider named here a hint toast is shown; the path found
                // above is still returned.
                if (sOldPath.contains("content://com.samsung.android.memo")) {
                    Toast.makeText(UploadTask.this,
                            R.string.kb_tip_notfile, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return targetPath;
    }

    protected void addUpload(String[] path) {
        // An empty or null array does nothing.
        if (path != null && path.length > 0) {
            //保存本地路径
            mUploadpaths = path;
            // The prepare dialog appears only for more than one file.
            if (path.length > 1) {
                showProgressDialog(R.string.progress_upload_prepare);
            }
            // The controller pulls the paths and server folder back through
            // onUploadControllerLoadData, so mUploadpaths must be set before loadData.
            mUploadController = new UploadController(mUploadControllerCallback);
            UiUtilities.setEnable(this, R.id.but_upload, false);
            mUploadController.loadData();
        }
    }

    /**
     * Supplies the controller's input and handles its completion.
     */
    class UploadControllerCallback implements UploadController.UploadCallback {
        @Override
        public UploadController.UploadInfo onUploadControllerLoadData() {
            UploadController.UploadInfo sUploadInfo = new UploadController.UploadInfo();
            if (mUploadpaths != null) {
                sUploadInfo.mUploadFilePath = mUploadpaths;
            }
            // With no "path" extra the files go to the root folder "/".
            sUploadInfo.mServerPath = (mPath == null ? "/" : mPath);
            return sUploadInfo;
        }

        @Override
        public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) {

        }

        @Override
        public void onUploadControllerDone(UploadController.UploadResultInfo result) {
            UploadTask.this.dismissProgressDialog();
            mUploadController = null;
            File file;
            // mUploadpaths is set by addUpload before loadData, so it is non-null here. At most
            // one toast is shown, for the first existing zero-length file.
            int count = mUploadpaths.length;
            for (int i = 0; i < count; i++) {
                file = new File(mUploadpaths[i]);
                if (file.exists() && file.length() == 0) {
                    showToast(R.string.kb_unupload_0byte_file_tips);
                    break;
                }
            }
        }
    }

    @Override
    public void onConfirmDialogOk(String action) {
    }

    @Override
    public void onConfirmDialogCancel(String action) {
    }

    /**
     * Runs taskAllOperate off the main thread with params[0] as the TYPE_* code; the dialog is
     * dismissed in onPostExecute.
     */
    class BatchOperateTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            showProgressDialog(R.string.message_progress_all_operate);
            taskAllOperate(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes all tstate 5 rows off the main thread.
     */
    class ClearHistoryRecordTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            showProgressDialog(R.string.message_progress_clear);
            getContentResolver().delete(NornevikContent.Task.CONTENT_URI, "tstate == ?",
                    new String[]{String.valueOf(5)});
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            UploadTask.this.dismissProgressDialog();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu:
                showMorePopupMenu(this, v);
                break;
            default:
                break;
        }
    }

    private void showMorePopupMenu(Context context, View anchorView) {
        // The pending cursor from the last load decides which menu appears.
        Cursor cursor = unUploadTaskCursor;
        if (null == cursor) {
            return;
        }
        // No pending tasks: only the clear-history menu is offered.
        if (cursor.getCount() <= 0) {
            android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, anchorView);
            popupMenu.setOnMenuItemClickListener(this);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.uploadtask_menu_clear_operation, popupMenu.getMenu());
            popupMenu.show();
        } else {
            UploadTaskInfo sInfo;
            // Position 0 is the first pending row, which has the lowest tstate because of the
            // ascending sort. Pending states {1,3} give 1, so pause-all is offered; {3,4} give 3,
            // so resume-all is offered.
            sInfo = mAdapter.getUploadTaskInfoItem(0);
            if (null == sInfo) {
                return;
            }
            if (3 == sInfo.mstatus || 4 == sInfo.mstatus) {
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, anchorView);
                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.uploadtask_menu_operation_all_ongoing, popupMenu.getMenu());
                popupMenu.show();
            } else if (0 == sInfo.mstatus || 1 == sInfo.mstatus) {
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, anchorView);
                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.uploadtask_menu_operation_all_pause, popupMenu.getMenu());
                popupMenu.show();
            }
        }
    }
}
