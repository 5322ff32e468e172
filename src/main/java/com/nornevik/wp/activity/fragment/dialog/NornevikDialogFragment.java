/*
 * Builds the app's modal alert dialogs from a numeric dialog id and passes the user's button
 * presses and cancels back to whoever asked for the dialog. A caller creates the fragment through
 * newInstance with an id and the tag of the fragment that should hear the result. onCreate
 * restores those arguments, onCreateDialog switches on the id to pick one of many small builder
 * methods, and each builder fills a NornevikAlertDialogBuilder with title, message and buttons.
 * Buttons wired to this class end up in onClick, which looks up the owner by tag, or falls back to
 * the host activity, and forwards the dialog id with the pressed button.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

/**
 * Nearly every builder method follows one pattern: a fresh builder on the current activity,
 * resource strings for title and message, and this fragment as the listener for the buttons whose
 * presses must reach the owner. A button given a null listener never reaches onClick, so the owner
 * gets no callback for it.
 */
public class NornevikDialogFragment extends DialogFragmentBase implements DialogInterface.OnClickListener {
    /**
     * Holds the "dialogId" and "tag" keys; set in onCreate and read by onCreateDialog, onClick,
     * onCancel and getCallBack, so it must be filled before any of them run.
     */
    private Bundle args;
    /**
     * Taken from the activity in onCreate; createPCLogin uses it to inflate its custom layout.
     */
    private LayoutInflater mInflater;
    /**
     * Taken from the app-wide initializer in onCreate; createAutoUploadRewardSpace reads the
     * user's reward space from it.
     */
    private UserInfoPreference mUserInfoPref;
    /**
     * The id chooses which dialog onCreateDialog builds and is also the id handed back in every
     * callback; the tag names the fragment that should get those callbacks, and an unmatched or
     * null tag falls back to the host activity.
     */
    public static NornevikDialogFragment newInstance(int dialogId, String tag) {
        NornevikDialogFragment sNornevikDialogFragment = new NornevikDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogId", dialogId);
        args.putString("tag", tag);
        sNornevikDialogFragment.setArguments(args);
        return sNornevikDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On first creation the arguments from newInstance are used; after a restore the saved
        // bundle is used instead, because onSaveInstanceState copied every argument key into it.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }

        mInflater = LayoutInflater.from(getActivity());
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
        // The fields are set before the base onCreate runs, so args is ready by the time the
        // dialog is built later in the lifecycle.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies dialogId and tag into the saved state so that after a rotation or process restore
        // onCreate can rebuild the same dialog and route callbacks to the same owner.
        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Maps the stored id to a builder method; the same id later tells the owner which dialog a
     * click came from, so two dialogs that look alike can still be told apart.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // getInt returns 0 when the key is absent, and 0 matches no case, so such a fragment takes
        // the default branch.
        int sDialogId = args.getInt("dialogId");
        switch(sDialogId) {
            case 10005:
                dialog = createDeleteDialog();
                break;
            case 15000:
                dialog = createDeletePictrueStreamDialog();
                break;
            case 11001:
                dialog = createAutoUploadRewardSpace();
                break;
            case 11002:
                dialog = createAutoUploadConnectNet();
                break;
            case 11003:
                dialog = createAutoUploadStartUpload();
                break;
            case 11004:
                dialog = createAutouploadPromptDialog();
                break;
            case 12003:
                dialog = createDownloadGprsPromptDialog();
                break;
            case 12002:
                dialog = createUploadGprsPromptDialog();
                break;
            case 10010:
                dialog = createExitApp();
                break;
            case 10009:
                dialog = createLocalSpaceNotEnough();
                break;
            case 10008:
                dialog = createServerSpaceNotEnough();
                break;
            case 12001:
                dialog = null;
                break;
            case 10007:
                dialog = createDeleteLocalFile();
                break;
            case 10015:
                dialog = createPCLogin();
                break;
            case 10013:
                dialog = createLocalFileModifyed();
                break;
            case 10102:
                dialog = createRegOkDialog();
                break;
            case 10103:
                dialog = createLoginErrorDialog();
                break;
            case 10101:
                dialog = createRegErrorDialog();
                break;
            case 10016:
                dialog = createNetErrorDialog();
                break;
            case 10012:
                dialog = createHaveNewVersion();
                break;
            case 10104:
                dialog = createUserExistDialog();
                break;
            case 10105:
                dialog = createPhoneRegBackWarnDialog();
                break;
            case 13003:
                dialog = createShareFolderFailure();
                break;
            case 14001:
            	dialog=createContactGuideDialog();
            	break;
            case 14002:
            	dialog=createContactSyncDialog();
            	break;
            case 14003:
            	dialog=createContactBackupDialog();
            	break;
            case 14004:
            	dialog=createContactRecoverDialog();
            	break;
            case 14006:
            	dialog=createContactChangeDialog();
            	break;
            case 14007:
            	dialog=createContactCancelBackupWarnDialog();
            	break;
            case 14009:
            	dialog=createContactLocalDataNullDialog();
            	break;
            case 15001:
            	dialog=createNoAlbumsNoticeDialog();
            	break;
            case 17001:
            	dialog=createDeleteRecordDialog();
            	break;
            case 17002:
            	dialog=createDeleteRecordListDialog();
            	break;
            // Any id not listed defers to the base class's own dialog creation.
            default:
                dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    /**
     * Shows a notice with a single OK button reported through onClick.
     */
    Dialog createNoAlbumsNoticeDialog() {
    	NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_create_albums);
        sBuilder.setMessage(R.string.msg_create_albums);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    /**
     * Both Delete and Cancel go to onClick, so the owner must check which to tell confirmation
     * from refusal.
     */
    Dialog createDeleteDialog() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.delete_file_title);
        sBuilder.setMessage(R.string.message_delete_file);
        sBuilder.setPositiveButton(R.string.btn_delete, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Builds the message as a Spannable so part of it can be coloured before it is handed to the
     * builder with setMessageSpan rather than setMessage.
     */
    Dialog createDeletePictrueStreamDialog() {
    	String msg = getResources().getString(R.string.message_delete_picture_stream);
    	Spannable span = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		// Colours from character index 12 to the end of the string, end exclusive; for a
		// 30-character message characters 12 through 29 take the colour. The start index must not
		// exceed the message length, or setSpan throws.
		span.setSpan(fcs, 12, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.message_progress_delete_picture_stream_title);
        sBuilder.setMessageSpan(span);
        sBuilder.setPositiveButton(R.string.task_delete, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    /**
     * Confirmation with OK and Cancel, both reported through onClick, titled with the library's
     * app name resource.
     */
    Dialog createDeleteLocalFile() {
        
        String local_message = "";
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(local_message);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    /**
     * Shows the logout warning; the owner decides from the pressed button whether to proceed.
     */
    Dialog createExitApp() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.setting_message_logout_warn);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Both buttons report through onClick; the owner tells the acknowledge button from the
     * do-not-prompt button by which.
     */
    Dialog createAutoUploadConnectNet() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_prompt_start_backup_net);
        sBuilder.setPositiveButton(R.string.btn_know, this);
        sBuilder.setNegativeButton(R.string.btn_no_prompt, this);
        return sBuilder.create();
    }
    
    Dialog createAutoUploadStartUpload() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_prompt_open_backup);
        sBuilder.setPositiveButton(R.string.btn_know, this);
        sBuilder.setNegativeButton(R.string.btn_no_prompt, this);
        return sBuilder.create();
    }
    
    Dialog createAutoUploadRewardSpace() {
        // reward space is stored in MB; the total reward is capped at 5120 MB
        long rewardSpace = mUserInfoPref.getAutoBackupSettingInfo().getRewardSpace() * (1024L * 1024); 
        // Remaining space is the cap minus what is already rewarded, in bytes. Example: a stored
        // reward of 1024 gives 1,073,741,824 bytes, and 5,368,709,120 minus that leaves
        // 4,294,967,296 bytes still available.
        long canRewardSpace = (5120L * 1024 * 1024 - rewardSpace);
        
        String rewardSpaceMessage = null;
        // Only an exact match with the cap picks the one-argument format string; every other value
        // uses the two-argument format with both rewarded and remaining amounts.
        if (rewardSpace == 5120L * 1024 * 1024) {
            String strFormat = getString(R.string.autobackup_prompt_reawrd_space_last);
            rewardSpaceMessage = String.format(strFormat, Common.formatRewardSize(rewardSpace));
        } else {
            String strFormat = getString(R.string.autobackup_prompt_reawrd_space);
            rewardSpaceMessage = String.format(strFormat, Common.formatRewardSize(rewardSpace), Common.formatRewardSize(canRewardSpace));
        }
        
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(rewardSpaceMessage);
        sBuilder.setPositiveButton(R.string.push_message_content, this);
        // The acknowledge button has no listener, so only the positive button is reported to the
        // owner.
        sBuilder.setNegativeButton(R.string.btn_know, null);
        return sBuilder.create();
    }
    
    /**
     * Shows a custom layout instead of a plain message, with one button reported through onClick.
     */
    Dialog createPCLogin(){
        View spcview = mInflater.inflate(R.layout.kb_dialog_pc_message, null);
        // Inflating with a null parent leaves the root view without layout parameters, so they are
        // set here to fill the dialog.
        spcview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.push_message_title);
        sBuilder.setView(spcview);
        sBuilder.setPositiveButton(R.string.btn_know, this);
        return sBuilder.create();
    }

    /**
     * Three choices, positive, neutral and negative, all sent to onClick; the owner must branch on
     * which to tell the three apart.
     */
    Dialog createLocalFileModifyed() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.dialog_message_local_is_new);
        sBuilder.setPositiveButton(R.string.btn_upload, this);
        sBuilder.setNeutralButton(R.string.btn_cover, this);
        sBuilder.setNegativeButton(R.string.btn_open, this);
        return sBuilder.create();
    }
    
    /**
     * Single OK notice about local storage; the press is still forwarded so the owner can react.
     */
    Dialog createLocalSpaceNotEnough() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.message_sdcard_no_more_space);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    Dialog createNetErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.net_error);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createRegOkDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.reg_ok);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createRegErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.reg_err);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    Dialog createLoginErrorDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.login_other_err);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    
    /**
     * Positive offers password recovery and negative cancels; both are forwarded with this
     * dialog's id.
     */
    Dialog createUserExistDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.reg_user_exists);
        sBuilder.setPositiveButton(R.string.btn_find_password, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    
    /**
     * Both buttons are forwarded; the owner decides where each one navigates.
     */
    Dialog createPhoneRegBackWarnDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.phone_register_back_warn);
        sBuilder.setPositiveButton(R.string.btn_back_launcher, this);
        sBuilder.setNegativeButton(R.string.btn_back_register, this);
        return sBuilder.create(); 
    }
    
    Dialog createHaveNewVersion(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.message_have_update);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    
    Dialog createServerSpaceNotEnough(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.message_server_no_more_space);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        return sBuilder.create();
    }
    /**
     * Informational only: OK has a null listener, so pressing it produces no onClick callback.
     */
    Dialog createShareFolderFailure() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_share_by_folder);
        sBuilder.setMessage(R.string.message_not_sharedfolder);
        sBuilder.setPositiveButton(R.string.btn_ok, null);
        return sBuilder.create();
    }
    
    /**
     * Not reached from the switch in onCreateDialog; it builds an OK and Cancel dialog with an
     * empty message, both forwarded.
     */
    Dialog createFileOperationDialog() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage("");
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    /**
     * Has the same content as the upload prompt below, so the owner can distinguish download from
     * upload only by the dialog id in the callback.
     */
    Dialog createDownloadGprsPromptDialog() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.net_prompt);
        sBuilder.setPositiveButton(R.string.dialog_btn_continue,this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    Dialog createUploadGprsPromptDialog() {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(com.nornevik.lib.R.string.app_name);
        sBuilder.setMessage(R.string.net_prompt);
        sBuilder.setPositiveButton(R.string.dialog_btn_continue,this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }

    /**
     * In this contact dialog and the five that follow, only OK is wired to onClick; Cancel has a
     * null listener, so the owner hears of a confirmation but not of a refusal by button.
     */
    Dialog createContactGuideDialog(){
    	NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
    	sBuilder.setTitle(R.string.contacts_backup_prompt);
    	sBuilder.setMessage(R.string.contacts_first_backup);
    	sBuilder.setPositiveButton(R.string.btn_ok, this);
    	sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
   
    Dialog createContactSyncDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_title);
        sBuilder.setMessage(R.string.contacts_dialog_sync_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactBackupDialog(){
    	NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_backup_title);
        sBuilder.setMessage(R.string.contacts_dialog_backup_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactRecoverDialog(){
    	NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_recovery_title);
        sBuilder.setMessage(R.string.contacts_dialog_recover_content);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactChangeDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_prompt);
        sBuilder.setMessage(R.string.contacts_change);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    Dialog createContactCancelBackupWarnDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_backup_title);
        sBuilder.setMessage(R.string.contacts_cancel_warn);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    /**
     * Shows the same message as createContactChangeDialog under the sync title; the dialog id is
     * what separates them in the callback.
     */
    Dialog createContactLocalDataNullDialog(){
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.contacts_sync_title);
        sBuilder.setMessage(R.string.contacts_change);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, null);
        return sBuilder.create();
    }
    
    /**
     * Unlike the contact dialogs, both OK and Cancel are forwarded here.
     */
    Dialog createAutouploadPromptDialog() {
    	NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.title_nornevik_prompt);
        sBuilder.setMessage(R.string.autobackup_start_uploading_prompt);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();    	
    }
    
    /**
     * Same colouring scheme as the picture-stream delete dialog, but using a different message
     * resource.
     */
    Dialog createDeleteRecordDialog() {
    	String msg = getResources().getString(R.string.del_callrecord_dialog_msg);
    	Spannable span = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		// The colour starts at index 13 and runs to the end of the string; this offset is tied to
		// the text of this message resource and must change if that text changes.
		span.setSpan(fcs, 13, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.operation_del_callrecord);
        sBuilder.setMessageSpan(span);
        sBuilder.setPositiveButton(R.string.task_delete, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Confirms deleting a list of records; both buttons forwarded with this dialog's id.
     */
    Dialog createDeleteRecordListDialog() {
    	String msg = getResources().getString(R.string.del_callrecord_list_dialog_msg);
    	Spannable span = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		// The colour starts at index 14 and runs to the end; as above, it must stay within the
		// message length.
		span.setSpan(fcs, 14, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setTitle(R.string.operation_del_callrecord_list);
        sBuilder.setMessageSpan(span);
        sBuilder.setPositiveButton(R.string.task_delete, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        return sBuilder.create();
    }
    
    /**
     * Shared listener for every button wired with this; it adds the dialog id so a single owner
     * callback can handle many dialogs.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogClickListener sCallBack = getCallBack();
        if(sCallBack != null){
            // Reads the id from args rather than from the dialog, so the id survives a restore
            // through the saved state.
            sCallBack.onClick(dialog, args.getInt("dialogId"), which);
        }
    }

    /**
     * Called when the dialog is dismissed without a button, such as by back or an outside tap;
     * forwarded with the same id so the owner can treat it separately from a button press.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        DialogClickListener sCallBack = getCallBack();
        if(sCallBack != null){
            sCallBack.onCancel(dialog, args.getInt("dialogId"));
        }
    }

    /**
     * Resolves the owner each time a callback is needed instead of keeping a reference, so after
     * recreation it finds the current fragment or activity instance.
     */
    private DialogClickListener getCallBack() {
        // A null tag or one with no matching fragment yields null, which sends the lookup to the
        // host activity.
        Fragment sFragment = getFragmentManager().findFragmentByTag(args.getString("tag"));
        DialogClickListener listener = null;
        try{
            // A failed cast, when the owner does not implement the interface, is caught and leaves
            // the listener null, so callers skip the callback instead of crashing.
            listener = (null == sFragment) ? (DialogClickListener)(getActivity()) : (DialogClickListener)sFragment; 
        } catch (Exception ex){ 
            // the owner does not implement DialogClickListener; no callback
        }
        return listener;
    }

    /**
     * Makes the dialog window resize around the soft keyboard and ask for the keyboard to stay
     * visible; it needs a dialog that already has a window.
     */
    private void requestInputMethod(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    /**
     * Implemented by the owning fragment or activity to receive results; every method carries the
     * dialog id so one implementation can tell many dialogs apart.
     */
    public interface DialogClickListener {

        /**
         * which is the button value passed in by the dialog for the pressed button, forwarded
         * unchanged.
         */
        void onClick(DialogInterface dialog, int id, int which);
        
        /**
         * Receives cancels that did not come from a button, with the id of the dialog.
         */
        void onCancel(DialogInterface dialog, int id);
        
        /**
         * Part of the contract owners must implement alongside onClick and onCancel, taking the
         * same dialog id.
         */
        void onDismiss(DialogInterface dialog, int id);

    }

}
