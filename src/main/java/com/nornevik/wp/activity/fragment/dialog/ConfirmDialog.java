/*
 * Shows a modal dialog of one of two kinds: a confirm dialog with OK and Cancel buttons, or an
 * alert with a single OK button. Every public factory overload ends in the private newInstance,
 * which stores only the supplied values in the arguments Bundle and can set a target fragment.
 * onCreate copies that Bundle into fields, and onCreateDialog builds the dialog from those fields,
 * using the default OK/Cancel labels where no label id was supplied. Button clicks on a confirm
 * dialog pass the stored action to the target fragment, or else to the hosting activity if it
 * implements Callback; alert clicks report nothing.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String DIALOG_TYPE = "dialog_type"; // 类型,int
    private static final String CONTENT_MESSAGE = "content_message"; // 弹出文字,String
    private static final String CONTENT_MESSAGE_RES = "content_message_res"; // 弹出文字,int
    private static final String TITLE_MESSAGE = "title_message"; // 标题,String
    private static final String TITLE_MESSAGE_RES = "title_message_res"; // 标题,int
    private static final String BUT_OK = "but_ok";
    private static final String BUT_CANCEL = "but_cancel";
    private static final String ACTION = "action"; // 弹出后标签action,String

    /**
     * Stored under DIALOG_TYPE. Only TYPE_CONIRM adds the negative button, and every type except
     * TYPE_ALERT reports clicks. A missing type leaves mType at 0, which gives an OK-only dialog
     * that still reports clicks.
     */
    private static final int TYPE_CONIRM = 1;
    private static final int TYPE_ALERT = 2;

    /**
     * These fields are filled only from the arguments in onCreate. An omitted string stays null
     * and an omitted id stays 0, and onCreateDialog tests exactly those values.
     */
    private int mType;
    private String mMessage;
    private int mResMessage;
    private String mTitle;
    private int mResTitle;
    private int mButCancel;
    private int mButConfirm;
    private String mAction;

    /**
     * The int message, title and button arguments are passed to the builder the same way as the
     * R.string ids used for the default labels, and 0 means "not given". Each overload fixes which
     * of message and title is a resource id and which is a String.
     */
    public static ConfirmDialog newInstanceByConfirm(int message, int title,
            int butok, int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_CONIRM,
                message, null, title, null, butok, butcancel, action,
                callbackFragment);
        return sFragment;
    }

    public static ConfirmDialog newInstanceByConfirm(String message, int title,
            int butok, int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_CONIRM, 0,
                message, title, null, butok, butcancel, action, callbackFragment);
        return sFragment;
    }

    public static ConfirmDialog newInstanceByConfirm(int message, String title,
            int butok, int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_CONIRM,
                message, null, 0, title, butok, butcancel, action,
                callbackFragment);
        return sFragment;
    }

    public static ConfirmDialog newInstanceByConfirm(String message, String title,
            int butok, int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_CONIRM, 0,
                message, 0, title, butok, butcancel, action, callbackFragment);
        return sFragment;
    }

    /**
     * Passes 0 for both buttons, so the default btn_ok/btn_cancel labels are used. With no target
     * fragment, results go to the activity only if it implements Callback.
     */
    public static ConfirmDialog newInstanceByConfirm(String message,
            String title, String action) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_CONIRM, 0,
                message, 0, title, 0, 0, action, null);
        return sFragment;
    }

    public static ConfirmDialog newInstanceByConfirm(String message, int title, int butok,
            int butcancel, String action) {
        return newInstanceByConfirm(message,title,butok,butcancel,action,null);
    }
    
    public static ConfirmDialog newInstanceByConfirm(int message, int title, int butok,
            int butcancel, String action) {
        return newInstanceByConfirm(message, title, butok, butcancel, action, null);
    }

    public static ConfirmDialog newInstanceByConfirm(int message, int butok,
            int butcancel, String action) {
        return newInstanceByConfirm(message, 0, butok, butcancel, action, null);
    }

    /**
     * Only a message and an action: no title, and default button labels.
     */
    public static ConfirmDialog newInstanceByConfirm(int message, String action) {
        return newInstanceByConfirm(message, 0, 0, 0, action, null);
    }

    /**
     * Alert overloads never pass an action or a callback fragment, so nothing is reported when the
     * button is pressed.
     */
    public static ConfirmDialog newInstanceByAlert(int message) {
        return newInstanceByAlert(message, 0, 0);
    }
    
    public static ConfirmDialog newInstanceByAlert(int message, int title) {
        return newInstanceByAlert(message, title, 0);
    }

    public static ConfirmDialog newInstanceByAlert(String message, String title) {
        return newInstanceByAlert(message, title, 0);
    }

    public static ConfirmDialog newInstanceByAlert(int message, int title,
            int butok) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_ALERT,
                message, null, title, null, butok, 0, null, null);
        return sFragment;
    }

    public static ConfirmDialog newInstanceByAlert(String message,
            String title, int butok) {
        ConfirmDialog sFragment = ConfirmDialog.newInstance(TYPE_ALERT, 0,
                message, 0, title, butok, 0, null, null);
        return sFragment;
    }

    /**
     * Each value is written only when present: a non-null string, a non-zero id, or a non-empty
     * action. Omitted keys are absent, so onCreate's containsKey checks leave the matching fields
     * at null or 0. For example, an action of "" is dropped and onConfirmDialogOk later receives
     * null.
     */
    private static ConfirmDialog newInstance(int type, int message,
            String strMessage, int title, String strTitle, int butok,
            int butcancel, String action, Fragment callbackFragment) {
        ConfirmDialog sFragment = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, type);
        if (strMessage != null) {
            bundle.putString(CONTENT_MESSAGE, strMessage);
        }
        if (strTitle != null) {
            bundle.putString(TITLE_MESSAGE, strTitle);
        }
        if (message != 0) {
            bundle.putInt(CONTENT_MESSAGE_RES, message);
        }
        if (title != 0) {
            bundle.putInt(TITLE_MESSAGE_RES, title);
        }
        if (butok != 0) {
            bundle.putInt(BUT_OK, butok);
        }
        if (butcancel != 0) {
            bundle.putInt(BUT_CANCEL, butcancel);
        }
        if (action != null && action.length() > 0) {
            bundle.putString(ACTION, action);
        }
        if (callbackFragment != null) {
            sFragment.setTargetFragment(callbackFragment, 0);
        }
        sFragment.setArguments(bundle);
        return sFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments every field keeps its default, so mType is 0.
        if (args != null) {
            if (args.containsKey(DIALOG_TYPE)) {
                mType = args.getInt(DIALOG_TYPE);
            }
            if (args.containsKey(CONTENT_MESSAGE)) {
                mMessage = args.getString(CONTENT_MESSAGE);
            }
            if (args.containsKey(CONTENT_MESSAGE_RES)) {
                mResMessage = args.getInt(CONTENT_MESSAGE_RES);
            }
            if (args.containsKey(TITLE_MESSAGE)) {
                mTitle = args.getString(TITLE_MESSAGE);
            }
            if (args.containsKey(TITLE_MESSAGE_RES)) {
                mResTitle = args.getInt(TITLE_MESSAGE_RES);
            }
            if (args.containsKey(BUT_CANCEL)) {
                mButCancel = args.getInt(BUT_CANCEL);
            }
            if (args.containsKey(BUT_OK)) {
                mButConfirm = args.getInt(BUT_OK);
            }
            if (args.containsKey(ACTION)) {
                mAction = args.getString(ACTION);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                getActivity());
        if (mResTitle != 0) {
            sBuilder.setTitle(mResTitle);
        }

        // Runs after the resource title, so when both are present the string title is the later
        // setTitle call. The message follows the same order.
        if (mTitle != null) {
            sBuilder.setTitle(mTitle);
        }

        if (mResMessage != 0) {
            sBuilder.setMessage(mResMessage);
        }

        if (mMessage != null) {
            sBuilder.setMessage(mMessage);
        }

        // A cancel label is applied only to the confirm type. An alert built with butcancel 0
        // never gets a negative button.
        if (mButCancel != 0 && mType == TYPE_CONIRM) {
            sBuilder.setNegativeButton(mButCancel, this);
        }

        if (mButConfirm != 0) {
            sBuilder.setPositiveButton(mButConfirm, this);
        }

        // This fallback means every dialog gets exactly one positive button. For example,
        // newInstanceByAlert(msg) has mButConfirm 0, so the button is labelled R.string.btn_ok.
        if (mButConfirm == 0) {
            sBuilder.setPositiveButton(R.string.btn_ok, this);
        }
        // A confirm dialog without a cancel id gets the default btn_cancel label. An alert skips
        // this because of the type test.
        if (mButCancel == 0 && mType == TYPE_CONIRM) {
            sBuilder.setNegativeButton(R.string.btn_cancel, this);
        }
        return sBuilder.create();
    }

    /**
     * A target fragment takes precedence and is cast without a check. The activity is used only
     * when no target is set and it implements Callback; otherwise the result is null.
     */
    private Callback getCallback() {
        Callback sCallback = null;
        Fragment sTargetFragment = getTargetFragment();
        if (sTargetFragment != null) {
            sCallback = (Callback) sTargetFragment;
        } else {
            Activity sActivity = getActivity();
            if (sActivity instanceof Callback) {
                sCallback = (Callback) sActivity;
            }

        }
        return sCallback;
    }

    /**
     * Receives the action given at creation, or null when none was stored, so one listener can
     * tell several dialogs apart.
     */
    public interface Callback {
        void onConfirmDialogOk(String action);

        void onConfirmDialogCancel(String action);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Alerts end here without reporting. The neutral button code is not handled below either.
        if (mType == TYPE_ALERT) {
            return;
        }

        Callback sCallback = getCallback();

        if (sCallback != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                sCallback.onConfirmDialogOk(mAction);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                sCallback.onConfirmDialogCancel(mAction);
            }
        }

    }

}
