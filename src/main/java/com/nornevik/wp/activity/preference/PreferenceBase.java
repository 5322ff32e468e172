/*
 * Provides a base preferences screen: subclasses build their entries in createPreference, which
 * onCreate calls after setting up the controller, the user-info preference and the handler.
 * Progress dialogs are shown and dismissed by posting messages to a handler created on the UI
 * thread. That handler holds the single dialog and the transaction id given when it was shown, and
 * a user cancel hands that id to cancelProgressDialog. When sliding is enabled, onPostCreate wraps
 * the content in a sliding layout, so finish and back open the pane and the activity only finishes
 * in onPanelOpened.
 */
package com.nornevik.wp.activity.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.ActivityBaseController;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.view.KbWrappingSlidingLayout;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public abstract class PreferenceBase extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, Handler.Callback, ActivityBaseController.NetworkChanged,
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        KbWrappingSlidingLayout.PanelSlideListener {
    protected ActivityBaseController mActivityBaseController;

    protected UserInfoPreference mUserInfoPref;

    /**
     * True only between onResume and onPause; read through checkResumed so subclasses can tell
     * whether the screen is in the foreground.
     */
    private boolean mResumed;

    /**
     * Created in onCreate, and the progress methods use it without a null check, so they must not
     * be called before onCreate.
     */
    private MyHandler mHandler;

    /**
     * When true, onPostCreate creates mSlidingLayout, and finish and onBackPressed dereference it.
     */
    private boolean mEnableActivitySliding = false;

    private KbWrappingSlidingLayout mSlidingLayout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityBaseController = new ActivityBaseController(this, this);
        mActivityBaseController.activityOnCreate();

        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        mHandler = new MyHandler();

        // Taps on the up arrow reach onOptionsItemSelected, which finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs last, so subclass code can already use mActivityBaseController, mUserInfoPref and
        // the handler.
        createPreference();
    }

    protected abstract void createPreference();

    protected void onResume() {
        super.onResume();
        LockScreen.getInstance().onResume(this);
        AutoUploadUtil.updateAutoSyncContact(getApplicationContext());
        mResumed = true;
    }

    protected void onPause() {
        super.onPause();
        LockScreen.getInstance().onPause(this);
        mResumed = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mActivityBaseController != null) {
            mActivityBaseController.activityOnDestroy();
        }
        if (mHandler != null) {
            // Drops any queued show request before dismissing, so a dialog cannot be opened after
            // the activity is destroyed.
            mHandler.removeMessages(MyHandler.MSG_SHOW_PROGRESSDIALOG);
            mHandler.dismissProgress();
        }
    }

    protected boolean checkResumed() {
        return mResumed;
    }

    public void setEnabledScreenRotation(boolean scrRotation) {
    }

    public boolean getScreenOrientation() {
        // With no controller, reports true.
        return (mActivityBaseController != null) ? mActivityBaseController.getScreenOrientation() : true;
    }

    public boolean getNetworkConnection() {
        // With no controller, reports no connection.
        if (mActivityBaseController != null) {
            return mActivityBaseController.getNetworkConnection();
        }
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes on home, but the super result is still returned because there is no
                // early return.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void connectionStateChanged(int connetionState) {
    }

    public void showProgressDialog(int msgRes) {
        showProgressDialog(msgRes, 0);
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, 0);
    }

    public void showProgressDialog(int msgRes, int transId) {
        showProgressDialog(getString(msgRes), transId);
    }

    public void showProgressDialog(String msg, int transId) {
        // Only the latest pending show survives: two calls made before the looper runs show just
        // the second message and id. Posting also keeps dialog work on the handler's thread.
        mHandler.removeMessages(MyHandler.MSG_SHOW_PROGRESSDIALOG);
        Message message = mHandler.obtainMessage(MyHandler.MSG_SHOW_PROGRESSDIALOG);
        message.obj = msg;
        message.arg1 = transId;
        mHandler.sendMessage(message);
    }

    public void dismissProgressDialog() {
        // Messages are handled in order, so a show queued earlier still runs first and this
        // dismiss then closes it.
        mHandler.removeMessages(MyHandler.MSG_DISMISS_PROGRESSDIALOG);
        Message msg = mHandler.obtainMessage(MyHandler.MSG_DISMISS_PROGRESSDIALOG);
        mHandler.sendMessage(msg);
    }

    /**
     * Hook for subclasses; receives the transId passed to showProgressDialog when the user cancels
     * that dialog.
     */
    public void cancelProgressDialog(int transId) {
    }

    public void onCancel(DialogInterface dialog) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    class MyHandler extends Handler implements DialogInterface.OnCancelListener {

        protected static final int MSG_SHOW_PROGRESSDIALOG = 1001;

        protected static final int MSG_DISMISS_PROGRESSDIALOG = 1002;

        protected Dialog mProgressDialog;

        /**
         * Holds the transId of the dialog on screen, or -1 when none is shown.
         */
        protected int mDialogAction = -1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESSDIALOG:
                    String message = String.valueOf(msg.obj);
                    int transId = msg.arg1;
                    showProgress(message, transId);
                    break;
                case MSG_DISMISS_PROGRESSDIALOG:
                    dismissProgress();
                    break;
            }
        }

        void showProgress(String msg, int transId) {
            // Closes any earlier dialog first, so at most one exists and its action id is not
            // overwritten while it is still visible.
            dismissProgress();
            mDialogAction = transId;
            mProgressDialog = createProgressDialog(PreferenceBase.this, msg);
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(this);
        }

        void dismissProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mDialogAction = -1;
                mProgressDialog = null;
            }
        }

        Dialog createProgressDialog(Context context, String message) {
            View view = LayoutInflater.from(context).inflate(R.layout.kb_progressdialog, null, false);
            ProgressBar progressBar = (ProgressBar) UiUtilities.getView(view, R.id.kb_progress);
            // Adds 30 dp of horizontal padding on each side, converted to pixels for the current
            // display.
            progressBar.setPadding(Common.dip2px(context, 30), 0, Common.dip2px(context, 30), 0);
            progressBar.setIndeterminate(true);

            final TextView loadingMsg = (TextView) UiUtilities.getView(view, R.id.kb_message);
            loadingMsg.setVisibility(View.GONE);

            NornevikAlertDialogBuilder builder = new NornevikAlertDialogBuilder(context, R.style.Kb_progressbar_dialog);
            builder.setView(view);

            Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the content behind the dialog to 80 percent.
            params.dimAmount = 0.8f;
            window.setAttributes(params);

            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The identity check ignores cancels from a dialog that has already been replaced.
            if (dialog == mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                // Reports the id stored at show time, so showProgressDialog(R.string.x, 7)
                // followed by a user cancel calls cancelProgressDialog(7).
                cancelProgressDialog(mDialogAction);
            }
        }

    }

    public void showToast(int msgRes) {
        // Toasts go through the app-wide handler rather than this activity's handler.
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(msgRes);
    }

    public void showToast(String msg) {
        Nornevik.getInstance().getNornevikHandler().sendToastMsg(msg);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Rearranges the view tree before super.onPostCreate.
        if (mEnableActivitySliding) {
            // Wrap the content view in a sliding layout so the activity can be swiped away
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            // The decor view's first child is the existing content root, which is moved into the
            // sliding layout.
            View contentView = decorView.getChildAt(0);
            decorView.removeView(contentView);

            mSlidingLayout = new KbWrappingSlidingLayout(PreferenceBase.this);
            mSlidingLayout.setPanelSlideListener(PreferenceBase.this);
            mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);

            // An empty full-size view is added first, as the layer behind the content that shows
            // while the pane slides.
            View view = new View(PreferenceBase.this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mSlidingLayout.addView(view, lp);

            mSlidingLayout.addView(contentView);
            decorView.addView(mSlidingLayout);
        }
        super.onPostCreate(savedInstanceState);
    }

    public void finish(boolean isAnimation) {
        // True goes through the overridden finish, which slides when sliding is enabled; false
        // closes the activity at once through super.finish.
        if (isAnimation) {
            finish();
        } else {
            super.finish();
        }
    }

    public void finish() {
        if (mEnableActivitySliding) {
            // Opening the pane plays the slide-away; the activity really finishes in
            // onPanelOpened.
            mSlidingLayout.openPane();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mEnableActivitySliding) {
            mSlidingLayout.openPane();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public void onPanelOpened(View panel) {
        // Calls super.finish directly, because the overridden finish would open the pane again
        // instead of closing the activity.
        super.finish();
    }

    @Override
    public void onPanelClosed(View panel) {
    }
}
