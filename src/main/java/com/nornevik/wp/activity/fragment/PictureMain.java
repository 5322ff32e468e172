/*
 * Hosts a photo screen with two panes, a picture stream and an album grid, switched by buttons in
 * a custom action bar view and remembered as tab id "0" or "1". Selecting photos opens an action
 * mode whose buttons add the selection to an album or delete it through NornevikController.
 * Controller results arrive on PictureStreamListener, registered only between onResume and
 * onPause, and most end in a MyHandler message that picks which placeholder or content layout is
 * visible. mBtnAddtoAlbum and mBtnDeletePhoto exist only after that action mode has been created,
 * so the album and delete paths depend on it.
 */
package com.nornevik.wp.activity.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.entity.albums.SharePhotosList;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.auto.AutoUploadEntity;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.BaseHandler;
import com.nornevik.wp.activity.AddAlbumGuide;
import com.nornevik.wp.activity.ImagePreview;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.PhotoStreamGuide;
import com.nornevik.wp.activity.adapter.PictureStreamAdapter;
import com.nornevik.wp.activity.fragment.dialog.AddtoAlbumDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.EditTextDialog;
import com.nornevik.wp.activity.fragment.dialog.NornevikDialogFragment;
import com.nornevik.wp.activity.fragment.dialog.RenameDialogFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.statistices.Statistices;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.FileNameUtil;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PictureMain extends FragmentBase implements View.OnClickListener, PictureFragment.Callbacks, RenameDialogFragment.Callback, AddtoAlbumDialogFragment.Callback,
                                                        MainActivity.OnActionBarChange, MainActivity.IKeyPressListener, EditTextDialog.CallBack, View.OnLongClickListener {

    private final static String TAG = "PictureMain";

    /**
     * Set in onPause and consumed in onResume, so the view state is refreshed once each time the
     * fragment returns to the foreground rather than on the first resume.
     */
    private boolean mComeBack = false;

    /**
     * Non-null exactly while the photo selection action mode is open:
     * EditModeCallBack.onCreateActionMode stores it and onDestroyActionMode clears it.
     * isInSelectionMode and the finish calls after add or delete all test this field.
     */
    private ActionMode mActionMode;

    /**
     * Tags given to transToView and compared ignoring case; they differ from the fragment manager
     * tags "pictureFragment" and "mAlbumsFragment" used in initView.
     */
    private static final String PictureFragment_TAG = "PictureFragment";
    private static final String AlbumGrid_TAG = "AlbumGrid";

    /**
     * Bundle key written in onSaveInstanceState and read back in onReStoreInstanceState, which
     * onViewCreated runs before initView so the restored tab is chosen.
     */
    private final static String STATE_ACTIVATED_TAB_ID = "activated_tab_id";

    /**
     * "0" means the picture stream pane and "1" the album grid pane. It stays null until
     * transToView or a state restore sets it; PicAdapter.onPageSelected also writes the pager
     * position here.
     */
    private String mActivatedTabId;

    /**
     * Containers of the two child fragments; transToView keeps exactly one of them visible.
     */
    private View mFlPics;
    private View mFlAlbs;

    private EditModeCallBack mEditModeCallBack;
    private PictureStreamListener mPictureStreamListener;

    /**
     * Supplied by PictureFragment through the setAdapter callback. It owns edit mode and the
     * selection, and the click, action mode and refreshButton paths all dereference it.
     */
    private PictureStreamAdapter mPictureStreamAdapter;

    private Button mBtnAutouploadSetting;
    private Button mBtnCamare;

    private ImageView mReadyImage;
    private ImageView mImage;

    /**
     * Placeholder layouts chosen by refreshLoadUi; each branch there shows at most one of these
     * three and hides the others.
     */
    private LinearLayout mLinearAutoUploadSetting;
    private LinearLayout mLinearEmptyAlbum;
    private LinearLayout mLinearPictureReadying;

    /**
     * Looked up by fragment manager tag or created in initView; PicAdapter can also replace or
     * clear both references.
     */
    private AlbumsGrid mAlbumsFragment;
    private PictureFragment pictureFragment;

    /**
     * Only one card toast is kept: showFavoriteToast dismisses a visible previous one before
     * building the next.
     */
    private SuperCardToast mFavoriteToast;

    /**
     * Number of photos known to the stream. showDbCallBack replaces it with the database count and
     * getPhotoStreamPageCallBack adds each finished page; zero leads refreshLoadUi to the empty or
     * auto-upload placeholders.
     */
    private int mCursorCount;

    private Button picBtn;
    private Button albumBtn;
    /**
     * Custom action bar view built in initActionBar; mHasTab is the tabbed toolbar shown with
     * content, mNoTab the toolbar shown with placeholders.
     */
    private View mTabHost;
    private View mHasTab;
    private View mNoTab;

    /**
     * Created in onCreate; refreshViewState and the add-album callbacks route view changes through
     * its messages.
     */
    private MyHandler mHandler;

    private ImageView mIvCurrTabSign;// 当前页面标注
    private View mFlAll;// 中间布局

    /**
     * Pending album data set when the user picks or creates an album, consumed and reset by the
     * HANDLE_ADD_ALBUM message and reset by the failure callbacks.
     */
    private String mAlbumName;
    private long mAlbumId;
    private int mAlbumCount;
    /**
     * True only until the first onResume, which shows the indeterminate progress bar once; later
     * resumes skip it and refreshLoadUi hides the bar.
     */
    private boolean isProgress = true;
    /**
     * Set in bindAlbumsData so getAlbumListCallBack acts only on list requests started by this
     * screen; every completion path of BindDataTask clears it.
     */
    private boolean isGetAlbumsCallBack = false;// 当前是否获得相册列表

    /**
     * Set when the toast's create-album button is pressed; addAlbumAndAddPhotoCallBack then shares
     * the new album instead of posting HANDLE_ADD_ALBUM, and resets the flag.
     */
    private boolean isShareAlbum = false;// 创建相册分享的时候

    private ProgressBar mProgressPic;

    // ------------特殊处理---------------------
    private ImageView mBtnEdit;
    /**
     * Found in the action mode's custom view by onCreateActionMode, so they are null until
     * selection mode has been opened once.
     */
    private ImageView mBtnAddtoAlbum;
    private ImageView mBtnDeletePhoto;

    /**
     * Read in onCreate; every controller call here takes uid and sid from its user info.
     */
    private UserInfoPreference mUserInfoPref;

    /**
     * Refilled by BindDataTask and handed to AddtoAlbumDialogFragment; the first entry is always
     * the "new album" item added by converCursorToList.
     */
    private ArrayList<AddtoAlbumDialogFragment.AlbumInfo> mAlbums = new ArrayList<AddtoAlbumDialogFragment.AlbumInfo>();

    /**
     * Action string passed into EditTextDialog and matched in onEditTextDialogCallBack to tell
     * this dialog's result apart.
     */
    private static final String DIALOG_ACTION_PHOTO_TO_ALBUM = "dialog_photo_to_album";
    /**
     * Copied into mAlbumCount only when album creation succeeds without the share path.
     */
    private int addPhotoCount;// 创建相册时加入的图片数量
    /**
     * Passed to showPicCheck together with the pending album data and reset with it.
     */
    private String albumShareKey;

    SharePhotosList mSharePhoto; // 用于封装分享的内容

    /**
     * False while a stream page load reports progress below 100; refreshLoadUi then shows the
     * content layout without checking mCursorCount.
     */
    private boolean mIsNetworkLoadDone = false;


    /**
     * Selection map handed over after a rotation; once non-null, onPrepareActionMode uses
     * setScreenRotateEditMode instead of setEditMode.
     */
    private HashMap<Long, PictureStreamAdapter.FileInfo> mSelectedFile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Inflates the custom action bar view; onResume and getActionBarView call it only while
     * mTabHost is null, so it runs once per instance. Both toolbars start visible and
     * refreshLoadUi later hides one.
     */
    private void initActionBar() {
        mTabHost = LayoutInflater.from(NorneVikApp.getInstance()).inflate(R.layout.kb_album_acionbar, null);
        mBtnEdit = (ImageView) UiUtilities.getView(mTabHost, R.id.btn_edit);
        mBtnEdit.setOnClickListener(this);
        mBtnEdit.setOnLongClickListener(this);
        picBtn = (Button) UiUtilities.getView(mTabHost, R.id.btn_pic);
        albumBtn = (Button) UiUtilities.getView(mTabHost, R.id.btn_album);
        picBtn.setOnClickListener(this);
        albumBtn.setOnClickListener(this);

        mTabHost.setVisibility(View.VISIBLE);

        mIvCurrTabSign = (ImageView) UiUtilities.getView(mTabHost, R.id.iv_tab_selectsign);
        mHasTab = UiUtilities.getView(mTabHost, R.id.rl_toolbars);
        mNoTab = UiUtilities.getView(mTabHost, R.id.ll_toolbar);
        mHasTab.setVisibility(View.VISIBLE);
        mNoTab.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a hint toast for the edit button and returns true for every view, so each long click
     * is consumed. Gravity is top-right with an x offset of half the button width and a y offset
     * equal to the action bar height; a 96 px button gives an x offset of 48.
     */
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit:
                int statusBarHeight = getActivity().getActionBar().getHeight();
                Toast toastEdit = Toast.makeText(getActivity(),
                        R.string.operation_edit_mode,
                        Toast.LENGTH_SHORT);
                toastEdit.setGravity(Gravity.TOP | Gravity.RIGHT, (int) (0.5 * v.getWidth()), statusBarHeight);
                toastEdit.show();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * The listener is created once here so the same instance can be added in onResume and removed
     * in onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化获取用户个人信息
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        mHandler = new MyHandler(getActivity());
        mPictureStreamListener = new PictureStreamListener();
    }

    /**
     * Only the active tab id survives recreation; the selection and the pending album data are not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ACTIVATED_TAB_ID, mActivatedTabId);
    }

    /**
     * Leaves mActivatedTabId unchanged when the key is missing, so initView then falls back to the
     * picture pane.
     */
    private void onReStoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_ACTIVATED_TAB_ID)) {
                mActivatedTabId = savedInstanceState.getString(STATE_ACTIVATED_TAB_ID);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * mProgressPic is set by initView from onViewCreated, which runs before this, so it is
     * available for the first-resume progress display.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (mTabHost == null) {
            initActionBar();
        }

        // Added on every resume and removed on every pause, so controller callbacks reach this
        // screen only while it is in the foreground.
        NornevikController.getInstance().addListener(mPictureStreamListener);

        if (mComeBack) {
            mComeBack = false;
            refreshViewState();
        }
        if (isProgress) {
            mProgressPic.setVisibility(View.VISIBLE);
            mProgressPic.setIndeterminate(true);
            isProgress = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        mComeBack = true;

        NornevikController.getInstance().removeListener(mPictureStreamListener);

    }

    /**
     * Finishing the action mode runs onDestroyActionMode, which turns off edit mode and clears the
     * selection before the fragment stops.
     */
    @Override
    public void onStop() {
        if (mActionMode != null) {
            mActionMode.finish();
            UiUtilities.setVisibilitySafe(mFlAll, View.GONE);
        }
        super.onStop();
    }

    /**
     * Cancels an album database read still in flight so its onPostExecute does not run after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (mbindDataTask != null) {
            AndroidUtils.cancelTaskInterrupt(mbindDataTask);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kanboxalbum, container, false);
    }

    /**
     * Opens the photo stream guide only on the picture tab with the sliding menu closed. The
     * "photoStreamGuide" flag in the "share" preferences is committed as false before the activity
     * starts, so the guide is launched at most once while that preference data remains. visiable
     * is passed as the isUploadSetting extra.
     */
    public void photoStreamGuide(Boolean visiable) {
        if (mActivatedTabId.equals("0") && !((MainActivity) getActivity()).getSlidingMenu().isMenuShowing()) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                    "share",
                    Activity.MODE_PRIVATE);
            int actionBarHeight = ((MainActivity) getActivity()).getActionBar().getHeight();
            boolean isFirstRun = sharedPreferences.getBoolean("photoStreamGuide", true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (isFirstRun) {
                editor.putBoolean("photoStreamGuide", false);
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(getActivity(), PhotoStreamGuide.class);
                intent.putExtra("isUploadSetting", visiable);
                intent.putExtra("actionBarHeight", actionBarHeight);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sets up placeholder images, restores the active pane and attaches both child fragments. Each
     * bitmap is read from LruBitmapCache first; on a miss it is decoded with width / 2 as the size
     * argument, and if decoding returns null the whole cache is cleaned and the decode tried once
     * more. A result that is still null leaves the image view without a bitmap.
     */
    private void initView() {
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        mReadyImage = (ImageView) UiUtilities.getView(getView(), R.id.iv_reading_img);
        Bitmap sReadyImg = LruBitmapCache.getInstance().get("readyimage", 0, 0);
        if (sReadyImg == null) {
            sReadyImg = Common.decodeResources(getResources(), R.drawable.kb_picture_readying_img, width / 2);
            if (sReadyImg == null) {
                LruBitmapCache.getInstance().clean();
                sReadyImg = Common.decodeResources(getResources(), R.drawable.kb_picture_readying_img, width / 2);
            }
        }

        if (sReadyImg != null) {
            LruBitmapCache.getInstance().put("readyimage", sReadyImg);
            mReadyImage.setImageBitmap(sReadyImg);
        }



        mProgressPic = (ProgressBar) UiUtilities.getView(getView(), R.id.kb_progress);

        // Some views are found through the activity and others through this fragment's view; both
        // lookups need the layout already inflated.
        mLinearAutoUploadSetting = (LinearLayout) UiUtilities.getView(getActivity(), R.id.auto_upload_setting);
        mLinearEmptyAlbum = (LinearLayout) UiUtilities.getView(getActivity(), R.id.lin_empty_album);
        mLinearPictureReadying = (LinearLayout) UiUtilities.getView(getActivity(), R.id.lin_picture_readying);

        mBtnCamare = (Button) UiUtilities.getView(getActivity(), R.id.btn_camare);
        mBtnAutouploadSetting = (Button) UiUtilities.getView(getActivity(), R.id.btn_complement);

        mBtnAutouploadSetting = (Button) UiUtilities.getView(getView(), R.id.btn_complement);
        mBtnCamare.setOnClickListener(this);
        mBtnAutouploadSetting.setOnClickListener(this);

        mImage = (ImageView) UiUtilities.getView(getView(), R.id.iv_autoupload_image);
        // Height is screen width minus twice the 18 dp side padding plus the 11 dp top padding; on
        // a 1080 px screen where 18 dp is 54 px and 11 dp is 33 px this gives 1080 - 108 + 33 =
        // 1005 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width - Common.dip2px(getActivity(), 18) * 2 + Common.dip2px(getActivity(), 11));

        mImage.setLayoutParams(params);
        mImage.setPadding(Common.dip2px(getActivity(), 18), Common.dip2px(getActivity(), 11), Common.dip2px(getActivity(), 18), 0);

        Bitmap sImg = LruBitmapCache.getInstance().get("autouploadsetting", 0, 0);
        if (sImg == null) {

            sImg = Common.decodeResources(getResources(), R.drawable.kb_autoupload_setting_img, width / 2);
            if (sImg == null) {
                LruBitmapCache.getInstance().clean();
                sImg = Common.decodeResources(getResources(), R.drawable.kb_autoupload_setting_img, width / 2);
            }

        }
        if (sImg != null) {
            LruBitmapCache.getInstance().put("autouploadsetting", sImg);
            mImage.setImageBitmap(sImg);
        }

        mFlPics = UiUtilities.getView(getActivity(), R.id.fl_pics);
        mFlAlbs = UiUtilities.getView(getActivity(), R.id.fl_albs);
        mFlAll = UiUtilities.getView(getActivity(), R.id.fl_all);
        mFlAll.setVisibility(View.GONE);
        // Any restored id other than "0" selects the album pane; a null id selects the picture
        // pane. This runs before the fragments are looked up, so on a fresh instance the child
        // refresh calls inside transToView are skipped.
        if (mActivatedTabId != null) {
            if (mActivatedTabId.equalsIgnoreCase("0")) {
                transToView(PictureFragment_TAG);
            } else {
                transToView(AlbumGrid_TAG);
            }
        } else {
            transToView(PictureFragment_TAG);
        }
        // Reuses fragments the manager restored under these tags. Detaching and attaching them in
        // one transaction rebuilds their views inside the newly inflated containers; missing ones
        // are created and added. The commit is applied asynchronously.
        FragmentManager fm = getFragmentManager();
        pictureFragment = (PictureFragment) fm.findFragmentByTag("pictureFragment");
        mAlbumsFragment = (AlbumsGrid) fm.findFragmentByTag("mAlbumsFragment");

        FragmentTransaction ft = fm.beginTransaction();
        if (pictureFragment == null) {
            pictureFragment = PictureFragment.newInstance(this);
            ft.add(R.id.fl_pics, pictureFragment, "pictureFragment");
        } else {
            ft.detach(pictureFragment);
            ft.attach(pictureFragment);
        }

        if (mAlbumsFragment == null) {
            mAlbumsFragment = new AlbumsGrid();
            ft.add(R.id.fl_albs, mAlbumsFragment, "mAlbumsFragment");
        } else {
            ft.detach(mAlbumsFragment);
            ft.attach(mAlbumsFragment);
        }
        ft.commit();
    }

    /**
     * An unknown tag leaves mActivatedTabId unchanged, yet the tab buttons and child fragments are
     * still refreshed for whatever id it already holds.
     */
    private void transToView(String tag) {
        if (tag.equalsIgnoreCase(PictureFragment_TAG)) {
            mActivatedTabId = "0";
            mFlPics.setVisibility(View.VISIBLE);
            mFlAlbs.setVisibility(View.GONE);
        }
        if (tag.equalsIgnoreCase(AlbumGrid_TAG)) {
            mActivatedTabId = "1";
            mFlPics.setVisibility(View.GONE);
            mFlAlbs.setVisibility(View.VISIBLE);
        }
        if (mActivatedTabId.equalsIgnoreCase("0")) {//  第一个图片页面
            if (picBtn != null && albumBtn != null) {
                refreshPictureTabButton(picBtn, albumBtn);// 设置按钮的颜色
            }
            if (pictureFragment != null) {
                pictureFragment.refreshView();
            }
            UiUtilities.setVisibilitySafe(mBtnEdit, View.VISIBLE);
        } else {// 第二个相册页面
            if (picBtn != null && albumBtn != null) {
                refreshAlbumTabButton(picBtn, albumBtn);// 设置按钮的颜色
            }
            // The edit button is hidden with INVISIBLE rather than GONE, which keeps its space in
            // the toolbar.
            UiUtilities.setVisibilitySafe(mBtnEdit, View.INVISIBLE);
            if (mAlbumsFragment != null) {
                mAlbumsFragment.onResume();
            }
        }
    }

    /**
     * Horizontal slide of 300 ms; setFillAfter keeps the indicator at the end position, so it
     * stays under the chosen tab.
     */
    private Animation getAnimation(int x1, int x2) {
        Animation animation = new TranslateAnimation(x1, x2, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        return animation;
    }

    /**
     * Slides the indicator from 88 dp back to 0, under the pictures button, and swaps the pressed
     * and normal text colours between the two buttons.
     */
    private void refreshPictureTabButton(Button pic, Button album) {

        mIvCurrTabSign.startAnimation(getAnimation(Common.dip2px(getActivity(), 88), 0));
        pic.setTextColor(getResources().getColor(R.color.kb_color_pic_pressed));
        album.setTextColor(getResources().getColor(R.color.kb_color_pic_normal));
    }

    private void refreshAlbumTabButton(Button pic, Button album) {
        mIvCurrTabSign.startAnimation(getAnimation(0, Common.dip2px(getActivity(), 88)));
        album.setTextColor(getResources().getColor(R.color.kb_color_pic_pressed));
        pic.setTextColor(getResources().getColor(R.color.kb_color_pic_normal));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // State is restored before initView because initView reads mActivatedTabId to choose the
        // pane.
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            onReStoreInstanceState(savedInstanceState);
        }

        initView();

    }

    public boolean isInSelectionMode() {
        return mActionMode != null;
    }

    /**
     * If the action mode is open, invalidate makes the framework run onPrepareActionMode again;
     * otherwise a new mode is started, and onCreateActionMode has stored mActionMode by the time
     * startActionMode returns, so MainActivity receives the live mode. refreshButton then needs
     * mBtnAddtoAlbum, which onCreateActionMode has set.
     */
    private void updateSelectionModeView() {
        if (isInSelectionMode()) {
            mActionMode.invalidate();
        } else {
            mEditModeCallBack = new EditModeCallBack();
            long startTime = System.currentTimeMillis();
            getActivity().startActionMode(mEditModeCallBack);
            long endTime = System.currentTimeMillis();
            Log.debug(TAG, "EditModeTime = " + (endTime - startTime));
            ((MainActivity) getActivity()).setPictureMainMode(mActionMode);
        }
        refreshButton();
    }

    /**
     * Starts a database read of albums only when none is running. The add button is made
     * unclickable and re-enabled 500 ms later, which absorbs repeated taps; isGetAlbumsCallBack
     * marks that a following server list result belongs to this request.
     */
    private void bindAlbumsData() {
        // 从数据库中读取相册数据局
        if (mbindDataTask == null) {
            showProgressDialog(R.string.msg_get_albums);
            if (mBtnAddtoAlbum.isClickable()) {
                mBtnAddtoAlbum.setClickable(false);

                isGetAlbumsCallBack = true;// 是否获得回掉
                mbindDataTask = new BindDataTask(true);
                mbindDataTask.execute();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips re-enabling when the fragment is no longer attached to an
                        // activity.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mBtnAddtoAlbum.setClickable(true);
                            }
                        });
                    }
                }, 500);
            }
        }
    }

    /**
     * Returns false, so key events are never consumed here and MainActivity keeps its own
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pic:
                transToView(PictureFragment_TAG);
                break;
            case R.id.btn_album:
                transToView(AlbumGrid_TAG);
                break;
            case R.id.btn_edit:
                Statistices.getInstance().nornevikUIActions("E2013");
                // The album tab button is unclickable only while updateSelectionModeView runs
                // synchronously, so a tab switch cannot interleave with entering edit mode.
                albumBtn.setClickable(false);
                long startTime = System.currentTimeMillis();
                //进入编辑模式
                updateSelectionModeView();
                long endTime = System.currentTimeMillis();
                Log.debug(TAG, "clickTime= " + (endTime - startTime));
                albumBtn.setClickable(true);
                break;
            case R.id.btn_complement:
                // 设置自动备份
                AutoUploadUtil.openAutoBackup(false);
                refreshViewState();
                break;
            // Add and delete act only with at least one selected photo; the delete dialog id 15000
            // is the one handled in onClick(DialogInterface, int, int).
            case R.id.btn_add_to_album:
                if (mPictureStreamAdapter.getSelectedCount() > 0) {
                    Statistices.getInstance().nornevikUIActions("E2048", "P200", "V2035");
                    bindAlbumsData();// 从数据库获得相册后 显示 相册列表
                }
                break;
            case R.id.btn_delete_picture:
                Statistices.getInstance().nornevikUIActions("E2048", "P200", "V2033");
                if (mPictureStreamAdapter.getSelectedCount() > 0) {
                    showDeleteDialog(15000, null);
                }

                break;
            case R.id.btn_camare:
                takePhoto();
                break;
            default:
                break;
        }

    }

    /**
     * The toast's button closes the toast, opens the create-album dialog and sets isShareAlbum, so
     * the album created afterwards is shared rather than shown in the check view.
     */
    private void showFavoriteToast(String msg) {
        if (mFavoriteToast != null && mFavoriteToast.getView() != null && mFavoriteToast.isShowing()) {
            mFavoriteToast.dismissImmediately();
        }
        mFavoriteToast = new SuperCardToast(getActivity(), SuperToast.Type.BUTTON);
        mFavoriteToast.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFavoriteToast.dismissImmediately();
                createSetPhotoToAlbumDialog();
                isShareAlbum = true;

            }
        });
        mFavoriteToast.setDuration(5000);
        mFavoriteToast.setText(msg);
        mFavoriteToast.setButtonText(getString(R.string.create_album));
        mFavoriteToast.setTextSize(14); //in SP
        mFavoriteToast.setButtonTextSize(14);
        mFavoriteToast.show();
    }

    public void createSetPhotoToAlbumDialog() {

        String title = getString(R.string.create_new_album);
        String message = getString(R.string.new_album_hint);

        // mSharePhoto's album id serves as the dialog's fragment tag; the typed name returns
        // through onEditTextDialogCallBack.
        EditTextDialog.newInstance(title, message, DIALOG_ACTION_PHOTO_TO_ALBUM, this).show(getFragmentManager(), mSharePhoto.getAlbumId());
    }

    @Override
    public void onEditTextDialogCallBack(DialogInterface dialog, int which, String content, String action) {
        if (action != null) {

            if (action.equals(DIALOG_ACTION_PHOTO_TO_ALBUM)) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 添加相片到相册的操作
                    if (content == null || content.trim().length() == 0
                            || "".equals(content.trim())) {
                        showToast(R.string.message_make_dir_empty);
                    } else if (content != null && content.trim().length() > 0 && !"".equals(content.trim()) && FileNameUtil.isIllegal(content)) {
                        showToast(R.string.kb_dir_invalid_named);
                    } else {
                        setPhotoToAlbum(content);
                    }
                }
            }
        }
    }

    /**
     * The result is reported to PictureStreamListener.setPhotosToAlbumCallBack.
     */
    private void setPhotoToAlbum(String albumName) {
        NornevikController.getInstance().setPhotosToAlbum(
                mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(),
                mSharePhoto.getAlbumId(),
                albumName);
    }

    /**
     * 重写回掉 额可以进行自己的处理
     */
    @Override
    public void onClick(DialogInterface dialog, int dialogId, int which) {
        // The base handling runs first; then only the positive button of dialog 15000, the delete
        // confirmation, deletes the selection.
        super.onClick(dialog, dialogId, which);
        switch (dialogId) {
            case 15000:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deletePicture();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(int position) {
        // 长按编辑状态
        updateSelectionModeView();
    }

    /**
     * Same one-shot pattern as photoStreamGuide with the "addAlbumGuide" key; it is called on
     * every tap in edit mode, but only the first launches the guide.
     */
    public void addAlumGuide() {
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("share",
                        Activity.MODE_PRIVATE);
        int actionBarHeight = ((MainActivity) getActivity()).getActionBar().getHeight();
        boolean isFirstRun = sharedPreferences.getBoolean("addAlbumGuide", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isFirstRun) {

            editor.putBoolean("addAlbumGuide", false);
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(getActivity(), AddAlbumGuide.class);
            intent.putExtra("actionBarHeight", actionBarHeight);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClicked(int position, View itemView) {

        if (mPictureStreamAdapter.isEditMode()) {
            mPictureStreamAdapter.addSelectionItem(position, itemView);
            mEditModeCallBack.refreshTitle();
            refreshButton();
            addAlumGuide();
        } else {
            String path = mPictureStreamAdapter.getItem(position).filePath;
            ImagePreview.actionImagePreviewByPhotoStream(getActivity(), path);
        }
    }

    /**
     * The dialog receives this fragment's tag and the mAlbums list; the user's choice returns
     * through onAddToAlbumDialogClick or leads to album creation.
     */
    private void showAddToAlbumDialog() {

        AddtoAlbumDialogFragment sFragment = AddtoAlbumDialogFragment.newInstance(getTag());
        sFragment.setAlbums(mAlbums);
        sFragment.show(getActivity().getSupportFragmentManager(), "addToAlbumDialog");
    }

    /**
     * Runs from BindDataTask.doInBackground. Returns null for a null cursor or a detached
     * fragment, closing the cursor in the latter case; otherwise it closes the cursor and returns
     * the "new album" entry followed by one entry per row. Three rows give a list of four; no rows
     * give a list of one, which BindDataTask treats as having no albums.
     */
    private ArrayList<AddtoAlbumDialogFragment.AlbumInfo> converCursorToList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<AddtoAlbumDialogFragment.AlbumInfo> slist = new ArrayList<AddtoAlbumDialogFragment.AlbumInfo>();
        AddtoAlbumDialogFragment.AlbumInfo albumInfo = new AddtoAlbumDialogFragment.AlbumInfo();
        if (getActivity() == null) {
            cursor.close();
            return null;
        }
        albumInfo.albumsName = getActivity().getResources().getString(R.string.title_new_album);

        slist.add(albumInfo);

        if (cursor.moveToFirst()) {
            do {
                NornevikContent.AlbumsPic album = new NornevikContent.AlbumsPic().restore(cursor);
                AddtoAlbumDialogFragment.AlbumInfo info = AddtoAlbumDialogFragment.AlbumInfo.getAlbumInfo(album);
                slist.add(info);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return slist;
    }

    /**
     * Used when there is no album to pick from; the entered name returns through
     * onRenameDialogClick.
     */
    private void showRenameDialog() {
        RenameDialogFragment sFragment = RenameDialogFragment.newInstance("", false, getTag(), true);
        sFragment.show(getActivity().getSupportFragmentManager(), "renameDialog");

    }

    /**
     * Same 500 ms unclickable guard as bindAlbumsData so repeated taps open one dialog; args is
     * not used. The dialog result comes back to onClick(DialogInterface, int, int) with this
     * dialogId.
     */
    public void showDeleteDialog(int dialogId, Bundle args) {
        if (mBtnDeletePhoto.isClickable()) {
            mBtnDeletePhoto.setClickable(false);
            NornevikDialogFragment newFragment = NornevikDialogFragment.newInstance(dialogId, getTag());
            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mBtnDeletePhoto.setClickable(true);
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Stores the chosen album so HANDLE_ADD_ALBUM can show it once the add succeeds.
     */
    public void onAddToAlbumDialogClick(DialogInterface dialog, int which, long albumId, String albumName, int picsCount) {
        mAlbumName = albumName;
        mAlbumId = albumId;
        mAlbumCount = picsCount;
        addAlbumPhoto(albumId);
    }

    /**
     * The selected paths are read before the action mode is finished, because onDestroyActionMode
     * clears the adapter's selection.
     */
    private void addAlbumPhoto(long albumId) {
        ArrayList<String> photoPathList;
        photoPathList = mPictureStreamAdapter.getSelectedFiles();
        NornevikController.getInstance().addAlbumPhoto(
                mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(),
                albumId,
                photoPathList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Copies the selected paths into a new list before finishing the action mode, which clears the
     * selection. The progress dialog is dismissed by delPhotoStreamCallBack at progress 100 or on
     * failure at progress 0.
     */
    private void deletePicture() {
        showProgressDialog(R.string.message_progress_delete_picture_stream);
        ArrayList<String> photoPathList = new ArrayList<String>();
        photoPathList.addAll(mPictureStreamAdapter.getSelectedFiles());
        NornevikController.getInstance().delPhotoStream(
                mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(),
                photoPathList);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Any button other than positive also cancels the pending share request from the toast.
     */
    public void onRenameDialogClick(DialogInterface dialog, int which, String content) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mAlbumName = content;
            addAlbumAndAddPhoto(content);
        } else {
            isShareAlbum = false;
        }
    }

    /**
     * addPhotoCount remembers how many photos were sent; mAlbumCount takes that value only when
     * addAlbumAndAddPhotoCallBack succeeds without sharing.
     */
    private void addAlbumAndAddPhoto(String content) {
        ArrayList<String> photoPathList;
        photoPathList = mPictureStreamAdapter.getSelectedFiles();
        addPhotoCount = photoPathList.size();
        mAlbumCount = 0;// 必须为0 ！！！
        NornevikController.getInstance().addAlbumAndAddPhoto(
                mUserInfoPref.getUserInfo().getUid(),
                mUserInfoPref.getUserInfo().getSid(),
                content,
                photoPathList);

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * 照相机拍摄照片
     */
    private void takePhoto() {
        // Checks in order: storage card present, free space not below 4194304 as reported by
        // getSDCardAvailableSpace (dialog 10009 otherwise), then at least one activity able to
        // handle image capture. Exceptions while starting the camera are logged and not rethrown.
        if (!Common.isSDCardAvailable()) {
            showToast(R.string.sdcard_err);

        } else if (Common.getSDCardAvailableSpace() < 4194304) {
            showDialog(10009, null);
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    showToast(R.string.kb_open_camare_eer);
                }

            } catch (Exception e) {
                Log.error(TAG, "open camare", e);
            }
        }
    }

    /**
     * Joins the id and the height as text; "abc" with 200 gives "abc200".
     */
    private String getImageCacheKey(final String gcid, int height) {
        return gcid + height;
    }

    /**
     * Successful page at progress 100 adds its photo count and marks the load done: 20 known
     * photos plus a 30-photo page give 50. Any other successful progress marks the load as not
     * done; an error only refreshes the view.
     */
    public void getPhotoStreamPageCallBack(MessagingException result, int progress, PhotoStream photo) {
        if (result == null) {
            if (progress == 100) {
                if (photo != null) {
                    mCursorCount += photo.getPicList().size();
                }
                mIsNetworkLoadDone = true;
                refreshViewState();
            } else {
                mIsNetworkLoadDone = false;
                refreshViewState();
            }
        } else {
            refreshViewState();
        }

    }

    /**
     * The guide receives false when auto backup is on and PictureFragment has no unuploaded
     * photos, true otherwise; the value becomes the guide's isUploadSetting extra.
     */
    private void isActivityPhotoSteamGuide() {
        if (AutoUploadUtil.getInstance().isOpenAutoBackup() && pictureFragment.getUnUploadedPic() == 0) {
            photoStreamGuide(false);
        } else {
            photoStreamGuide(true);
        }
    }

    @SuppressWarnings("deprecation")
    private void refreshButton() {

        boolean enableBtn = false;

        if (mPictureStreamAdapter.getSelectedCount() > 0) {
            enableBtn = true;
        } else {
            enableBtn = false;
        }

        UiUtilities.setEnable(getActivity(), R.id.btn_add_to_album, enableBtn);
        UiUtilities.setEnable(getActivity(), R.id.btn_delete_picture, enableBtn);

        if (enableBtn) {
            mBtnAddtoAlbum.setImageResource(R.drawable.kb_bg_btn_add);
            mBtnDeletePhoto.setImageResource(R.drawable.kb_bg_btn_del);
        } else {
            mBtnAddtoAlbum.setImageResource(R.drawable.kb_bg_btn_add_enable);
            mBtnDeletePhoto.setImageResource(R.drawable.kb_bg_btn_del_enable);
        }

    }

    /**
     * Replaces mCursorCount with the database count rather than adding to it, and marks the load
     * as done for any count.
     */
    public void showDbCallBack(int count) {
        mCursorCount = count;
        if (count > 0) {
            mIsNetworkLoadDone = true;
        } else {
            mIsNetworkLoadDone = true;
        }
        refreshViewState();
    }

    @Override
    public void setAdapter(PictureStreamAdapter adapter) {
        mPictureStreamAdapter = adapter;
    }

    public Button getAlbumBtn() {
        return albumBtn;
    }

    @Override
    public void showPictrureStream() {

    }

    @Override
    public void ScreenRotate(HashMap<Long, PictureStreamAdapter.FileInfo> selectedFile) {
        mSelectedFile = selectedFile;
        mPictureStreamAdapter.setSelectionMap(selectedFile);
        updateSelectionModeView();
    }

    @Override
    public void mediaScanningEnd() {
        refreshViewState();
    }

    /**
     * Forces the load-done state and, when no photos are counted yet, asks PictureFragment to
     * reload its grid.
     */
    public void changedMainActivityTab() {
        mIsNetworkLoadDone = true;
        refreshViewState();
        if (mCursorCount == 0) {
            if (pictureFragment != null) {
                pictureFragment.loadGridTask(true);
            }
        }
    }

    /**
     * Defers the layout decision to MyHandler, so callbacks only post a message and refreshLoadUi
     * does the work in handleMessage.
     */
    private void refreshViewState() {
        mHandler.sendEmptyMessage(MyHandler.HANDLE_SHOW_STATE);
    }

    /**
     * ViewPager-based tab adapter that attaches itself to the pager on construction. Positions 0
     * and 1 reuse the outer pictureFragment and mAlbumsFragment; other positions are built from
     * the class and arguments stored in PicTabInfo.
     */
    public class PicAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final ArrayList<PicTabInfo> mPicTabs = new ArrayList<PictureMain.PicAdapter.PicTabInfo>();
        private final ViewPager mViewPager;

        public PicAdapter(Activity activity, ViewPager pager) {
            super(getChildFragmentManager());
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Drops the tabs and the outer fragment references, so getItem creates fresh fragments for
         * positions 0 and 1.
         */
        public void clear() {
            mPicTabs.clear();
            pictureFragment = null;
            mAlbumsFragment = null;
        }

        public void addPicTab(String tag, Class<?> cla, Bundle args) {
            PicTabInfo info = new PicTabInfo(cla, args);
            mPicTabs.add(info);
            notifyDataSetChanged();
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Reads the fragments recorded by instantiateItem for tabs 0 and 1, so at least two tabs
         * must exist; the rest mirrors transToView for the chosen position.
         */
        public void onPageSelected(int position) {
            pictureFragment = (PictureFragment) mPicTabs.get(0).fragment;
            mAlbumsFragment = (AlbumsGrid) mPicTabs.get(1).fragment;
            mActivatedTabId = String.valueOf(position);
            if (mActivatedTabId.equalsIgnoreCase("0")) {//  第一个图片页面
                if (picBtn != null && albumBtn != null) {
                    refreshPictureTabButton(picBtn, albumBtn);// 设置按钮的颜色
                }
                if (pictureFragment != null) {
                    pictureFragment.refreshView();
                }
                UiUtilities.setVisibilitySafe(mBtnEdit, View.VISIBLE);
            } else {// 第二个相册页面
                if (picBtn != null && albumBtn != null) {
                    refreshAlbumTabButton(picBtn, albumBtn);// 设置按钮的颜色
                }
                UiUtilities.setVisibilitySafe(mBtnEdit, View.INVISIBLE);
                if (mAlbumsFragment != null) {
                    mAlbumsFragment.onResume();
                }
            }
        }

        public void onPageScrollStateChanged(int state) {

        }

        public void setCurrentPage(int position) {
            mViewPager.setCurrentItem(position, false);
        }

        /**
         * Records the fragment the pager returns, new or restored by the fragment manager, so
         * onPageSelected can reach it.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Object sObject = super.instantiateItem(container, position);
            PicTabInfo info = mPicTabs.get(position);
            info.fragment = (Fragment) sObject;
            return sObject;
        }

        public Fragment getItem(int position) {
            PicTabInfo info = mPicTabs.get(position);
            Fragment fragment;
            if (position == 0) {
                if (pictureFragment == null) {
                    pictureFragment = PictureFragment.newInstance(PictureMain.this);
                }
                fragment = pictureFragment;
            } else if (position == 1) {
                if (mAlbumsFragment == null) {
                    mAlbumsFragment = new AlbumsGrid();
                }
                fragment = mAlbumsFragment;
            } else {
                fragment = Fragment.instantiate(getActivity(), info.cla.getName(), info.args);
            }
            return fragment;
        }

        public int getCount() {
            return mPicTabs.size();
        }

        /**
         * Class and arguments for one tab; fragment is filled in by instantiateItem.
         */
        class PicTabInfo {
            private final Class<?> cla;
            private final Bundle args;
            private Fragment fragment;

            PicTabInfo(Class<?> _class, Bundle _args) {
                cla = _class;
                args = _args;
            }
        }

    }

    /**
     * 事件通知
     */
    class PictureStreamListener extends NornevikListener {

        /**
         * A success with progress 0 shows nothing; any failure shows the failure toast.
         */
        public void setPhotosToAlbumCallBack(MessagingException result, int progress) {
            super.setPhotosToAlbumCallBack(result, progress);
            if (result == null) {// 后台传回成功
                if (progress != 0) {
                    showToast(getString(R.string.photos_to_album_success));
                }
            } else { // 后台传回失败
                showToast(getString(R.string.photos_to_album_fail));
            }
        }

        /**
         * Runs a database reload only when this screen asked for it
         * (isGetAlbumsCallBack, set in bindAlbumsData). The reload uses BindDataTask(false), so it
         * shows a dialog and does not request the server list again.
         */
        public void getAlbumListCallBack(MessagingException result, int progress, boolean update, boolean notice) {
            super.getAlbumListCallBack(result, progress, update, notice);
            if (result == null) {// 后台传回成功
                if (progress == 100) {
                    if (isGetAlbumsCallBack) {
                        // Starts the reload only if no album read is running, which avoids two
                        // tasks filling mAlbums at once.
                        if (mbindDataTask == null) {
                            mbindDataTask = new BindDataTask(false);
                            mbindDataTask.execute();
                            isGetAlbumsCallBack = false;
                        }
                    }
                    // The flag is cleared at progress 100 even if no reload was started, so a
                    // later unrelated list result does not reopen the dialog.
                    isGetAlbumsCallBack = false;
                }

            } else { // 后台传回失败
                // On failure the progress dialog is closed and, for a request from this screen,
                // the rename dialog opens so a new album can still be created.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isGetAlbumsCallBack) {
                            dismissProgressDialog();
                            showRenameDialog();// 当获得相册后才能动作 改变list
                        }
                        isGetAlbumsCallBack = false;
                    }
                });
            }

        }

        /**
         * A success with progress 0 is ignored. Success stores the new album id and broadcasts an
         * album refresh; then either the album is shared right away or the photo count is copied
         * into mAlbumCount and HANDLE_ADD_ALBUM shows it. Failure clears all pending album and
         * share state.
         */
        public void addAlbumAndAddPhotoCallBack(MessagingException result, int progress, long albumId) {
            if (result == null) {
                if (progress != 0) {
                    mAlbumId = albumId;

                    getActivity().sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    if (isShareAlbum) {
                        isShareAlbum = false;// 重置点击分享的状态
                        // 直接分享相册 不用执行后面的东西了
                        NornevikController.getInstance().shareAlbum(
                                mUserInfoPref.getUserInfo().getUid(),
                                mUserInfoPref.getUserInfo().getSid(),
                                mAlbumId);
                    } else {
                        albumShareKey = null;
                        mAlbumCount = addPhotoCount;
                        mHandler.sendEmptyMessage(MyHandler.HANDLE_ADD_ALBUM);
                    }
                }
            } else {
                showToast(R.string.message_add_picture_fail);
                getActivity().sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                mAlbumName = null;
                mAlbumCount = 0;
                mAlbumId = 0;
                albumShareKey = null;
                isShareAlbum = false;
            }
        }

        // 添加图片到相册的回调
        public void addAlbumPhotoCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress != 0) {
                    // 更新相册列表
                    getActivity().sendBroadcast(new Intent(AlbumsGrid.ACTION_REFRESH));
                    mHandler.sendEmptyMessage(MyHandler.HANDLE_ADD_ALBUM);
                }
            } else {
                showToast(R.string.message_add_picture_fail);
                mAlbumName = null;
                mAlbumCount = 0;
                mAlbumId = 0;
            }

        }

        /**
         * At progress 100 the other list screens are told to refresh and the view state is
         * recomputed. A failure closes the progress dialog only when progress is 0; other failure
         * progress leaves it open.
         */
        public void delPhotoStreamCallBack(MessagingException result, int progress) {
            if (result == null) {
                if (progress == 100) {
                    //只有在aCtion刷新时才会刷新 不在这里提示
                    getActivity().sendBroadcast(new Intent(NornevikList.ACTION_REFRESH));
                    getActivity().sendBroadcast(new Intent(FavoritesMain.ACTION_REFRESH));
                    dismissProgressDialog();
                    refreshViewState();
                }
            } else {
                if (progress == 0) {
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Non-null while an album read is pending; bindAlbumsData and getAlbumListCallBack start a
     * task only when it is null.
     */
    BindDataTask mbindDataTask;

    /**
     * Reads the local album list off the UI thread. With download true an empty local list
     * triggers a server request; with download false the result is shown right away, as a rename
     * dialog when empty or as the album picker otherwise.
     */
    class BindDataTask extends AsyncTask<Boolean, String, ArrayList<AddtoAlbumDialogFragment.AlbumInfo>> {

        private boolean download;

        // 重写构造方法 标识出是否需要后台下载
        public BindDataTask(boolean download) {
            this.download = download;
        }

        @Override
        protected ArrayList<AddtoAlbumDialogFragment.AlbumInfo> doInBackground(Boolean... params) {
            Cursor sCursor = NornevikContent.AlbumsPic.loadAlbums();
            return converCursorToList(sCursor);// 返回给post方法
        }

        @Override
        protected void onPostExecute(ArrayList<AddtoAlbumDialogFragment.AlbumInfo> result) {
            if (result != null) {
                mAlbums.clear();
                mAlbums.addAll(result);

                if (download) {
                    // A size of 1 means only the "new album" entry exists. The progress dialog
                    // stays open while the server list is fetched; getAlbumListCallBack then
                    // reruns this task with download false.
                    if (result.size() == 1) {
                        UserInfoPreference sUserInfoPref = AppInitializer.getInstance()
                                .getUserInfoPreference();
                        NornevikController.getInstance().getAlbumList(
                                sUserInfoPref.getUserInfo().getUid(),
                                sUserInfoPref.getUserInfo().getSid());
                    } else {
                        dismissProgressDialog();
                        showAddToAlbumDialog();
                        isGetAlbumsCallBack = false;
                    }
                } else {
                    isGetAlbumsCallBack = false;
                    dismissProgressDialog();
                    if (result.size() == 1) {
                        showRenameDialog();// 当获得相册后才能动作 改变list
                    } else {
                        showAddToAlbumDialog();
                    }
                }
            } else {
                isGetAlbumsCallBack = false;
                dismissProgressDialog();
            }
            // Cleared for every result, so later bindAlbumsData calls can start a new load.
            mbindDataTask = null;
        }

    }

    class EditModeCallBack implements ActionMode.Callback {
        TextView mTvSelectCount;

        Button btnSelectAll;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.picturegrid_menu_edit, menu);

            View view = menu.findItem(R.id.menu_picture_edit).getActionView();
            mBtnAddtoAlbum = (ImageView) UiUtilities.getView(view, R.id.btn_add_to_album);
            mBtnDeletePhoto = (ImageView) UiUtilities.getView(view, R.id.btn_delete_picture);
            mBtnAddtoAlbum.setOnClickListener(PictureMain.this);
            mBtnDeletePhoto.setOnClickListener(PictureMain.this);

            mode.setCustomView(getActionBarCustomView());
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            if (mSelectedFile == null) {
                mPictureStreamAdapter.setEditMode(true);
            } else {
                mPictureStreamAdapter.setScreenRotateEditMode(true);
            }

            if (pictureFragment != null) {
                if (mPictureStreamAdapter.isEditMode()) {
                    pictureFragment.getPullToRefresh().setEnabled(false);
                } else {
                    pictureFragment.getPullToRefresh().setEnabled(true);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            Animation sAnimation_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            sAnimation_in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });

            mPictureStreamAdapter.setEditMode(false);
            mPictureStreamAdapter.clearSelection();
            mActionMode = null;
            if (pictureFragment != null) {
                if (mPictureStreamAdapter.isEditMode()) {
                    pictureFragment.getPullToRefresh().setEnabled(false);
                } else {
                    pictureFragment.getPullToRefresh().setEnabled(true);
                }
            }

            ((MainActivity) getActivity()).setPictureMainMode(mActionMode);
        }

        /**
         * Does nothing until getActionBarCustomView has created the title view. A count of 3 fills
         * the format string with 3; a count of 0 shows the default title instead.
         */
        private void refreshTitle() {
            if (mTvSelectCount != null) {
                String sTitleFormat = getStringRecource(R.string.title_selectedcount_pics);
                int count = mPictureStreamAdapter.getSelectedCount();
                Log.debug(TAG, "count == " + count);
                if (count == 0) {
                    mTvSelectCount.setText(getStringRecource(R.string.title_select_default_count));
                } else {
                    mTvSelectCount.setText(String.format(sTitleFormat, count));
                }
            }
        }

        /**
         * Builds the title bar for the action mode with the select-all button hidden and sets the
         * initial title.
         */
        private View getActionBarCustomView() {
            RelativeLayout sRelativeLayout = (RelativeLayout) LayoutInflater.from(
                    getActivity()).inflate(R.layout.kb_custom_actionbar_edit,
                    null);

            mTvSelectCount = (TextView) UiUtilities.getView(sRelativeLayout,
                    R.id.tv_title_selectedcount);

            btnSelectAll = (Button) UiUtilities.getView(sRelativeLayout,
                    R.id.btn_menu_selectAll);

            UiUtilities.setVisibilitySafe(btnSelectAll, View.GONE);
            refreshTitle();
            return sRelativeLayout;
        }

    }

    /**
     * Message codes: 1 recomputes the visible layout, 5 re-places the tab indicator, 9 shows a
     * just-filled album, 13 hides the progress bar.
     */
    class MyHandler extends BaseHandler {
        public static final int HANDLER_PROGRESS_DISSMISS = 13;
        public static final int HANDLE_ADD_ALBUM = 9;
        public static final int HANDLE_SHOW_STATE = 1;
        public static final int HANDLE_TAB_CHANGE = 5;

        public MyHandler(Activity activity) {
            super(activity);
        }

        public void cancelProgressDialog(int dialogAction) {

        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_SHOW_STATE:
                    refreshLoadUi();
                    break;
                case HANDLE_TAB_CHANGE:// 当获得相册数目改变 分享相册的时候 改变 滑动条的时候 等
                    if (mActivatedTabId != null) {
                        if (mActivatedTabId.equalsIgnoreCase("1")) {
                            // On the album tab an animation from 88 dp to 88 dp puts the indicator
                            // back under the album button without a visible slide.
                            mIvCurrTabSign.startAnimation(getAnimation(Common.dip2px(getActivity(), 88), Common.dip2px(getActivity(), 88)));
                        }
                    }
                    break;
                case HANDLE_ADD_ALBUM:
                    // Acts only when an album id is pending, then clears all pending fields so one
                    // message shows the album once; pictureFragment must exist at this point.
                    if (mAlbumId != 0) {
                        pictureFragment.showPicCheck(mAlbumName, mAlbumId, mAlbumCount, albumShareKey);
                        mAlbumName = null;
                        mAlbumCount = 0;
                        mAlbumId = 0;
                        albumShareKey = null;
                    }
                    break;
                case HANDLER_PROGRESS_DISSMISS:
                    if (mProgressPic != null) {
                        mProgressPic.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Hides the progress bar, then returns unless the fragment is resumed; onResume refreshes
         * again through mComeBack. Otherwise it posts HANDLE_TAB_CHANGE and picks one layout:
         * readying placeholder when albumReadying is false; content while the load is not done or
         * when photos are counted; with no photos, the empty-album placeholder when auto backup is
         * on and nothing waits to upload, content when uploads are pending, and the auto-upload
         * setup otherwise.
         */
        private void refreshLoadUi() {
            if (mProgressPic != null) {
                mProgressPic.setVisibility(View.GONE);
            }
            if (!isResumed()) {
                return;
            }
            mHandler.sendEmptyMessage(HANDLE_TAB_CHANGE);
            MainActivity sMain = ((MainActivity) getActivity());

            if (sMain == null) {
                return;
            }
            ActionBar sActionBar = sMain.getActionBar();
            if (sActionBar == null) {
                return;
            }
            // With this flag false only the readying placeholder and the tab-less toolbar are
            // shown, whatever the load state or photo count.
            if (!mUserInfoPref.getUserInfo().albumReadying) {//  bool值判断服务器是否还在生成缩略图
                UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.VISIBLE);
                UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.GONE);
                UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.GONE);
                UiUtilities.setVisibilitySafe(mHasTab, View.GONE);
                UiUtilities.setVisibilitySafe(mNoTab, View.VISIBLE);
                UiUtilities.setVisibilitySafe(mFlAll, View.GONE);
            } else {
                if (!mIsNetworkLoadDone) {
                    UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.GONE);
                    UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.GONE);
                    UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.GONE);
                    UiUtilities.setVisibilitySafe(mHasTab, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(mNoTab, View.GONE);
                    UiUtilities.setVisibilitySafe(mFlAll, View.VISIBLE);
                    if (mProgressPic != null) {
                        mProgressPic.setVisibility(View.GONE);
                    }
                    isActivityPhotoSteamGuide();
                } else {

                    if (mCursorCount > 0) {
                        UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.GONE);
                        UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.GONE);
                        UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.GONE);
                        UiUtilities.setVisibilitySafe(mHasTab, View.VISIBLE);
                        UiUtilities.setVisibilitySafe(mNoTab, View.GONE);
                        UiUtilities.setVisibilitySafe(mFlAll, View.VISIBLE);
                        if (mProgressPic != null) {
                            mProgressPic.setVisibility(View.GONE);
                        }

                        isActivityPhotoSteamGuide();
                    } else {
                        if (mUserInfoPref.getAutoBackupSettingInfo().isOpenAutoBackup()) {
                            // Pending uploads mean photos will appear, so the content layout is
                            // shown and PictureFragment refreshed instead of the empty-album
                            // placeholder.
                            int num = AutoUploadEntity.getInstance().getUnUploadNumber();
                            if (num == 0) {
                                // 未上传为零时 空相册
                                UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.GONE);
                                UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.GONE);
                                UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.VISIBLE);
                                UiUtilities.setVisibilitySafe(mHasTab, View.GONE);
                                UiUtilities.setVisibilitySafe(mNoTab, View.VISIBLE);
                                UiUtilities.setVisibilitySafe(mFlAll, View.GONE);
                            } else {
                                UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.GONE);
                                UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.GONE);
                                UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.GONE);
                                UiUtilities.setVisibilitySafe(mHasTab, View.VISIBLE);
                                UiUtilities.setVisibilitySafe(mNoTab, View.GONE);
                                UiUtilities.setVisibilitySafe(mFlAll, View.VISIBLE);
                                if (pictureFragment != null) {
                                    pictureFragment.refreshView();
                                }
                                if (mProgressPic != null) {
                                    mProgressPic.setVisibility(View.GONE);
                                }
                                isActivityPhotoSteamGuide();
                            }
                        } else {
                            UiUtilities.setVisibilitySafe(mLinearPictureReadying, View.GONE);
                            UiUtilities.setVisibilitySafe(mLinearAutoUploadSetting, View.VISIBLE);
                            UiUtilities.setVisibilitySafe(mLinearEmptyAlbum, View.GONE);
                            UiUtilities.setVisibilitySafe(mHasTab, View.GONE);
                            UiUtilities.setVisibilitySafe(mNoTab, View.VISIBLE);
                            UiUtilities.setVisibilitySafe(mFlAll, View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View getActionBarView() {
        if (mTabHost == null) {
            initActionBar();
        }
        return mTabHost;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }
}
