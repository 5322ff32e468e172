/*
 * Prompts for a line of text of at most 32 characters, with the message shown as a hint. OK and
 * Cancel both report the button code, the trimmed text and the action to CallBack, which is the
 * target fragment or, failing that, the activity. The arguments are copied into the saved state,
 * so a recreated dialog rebuilds with the same title, hint and action.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class EditTextDialog extends DialogFragmentBase implements
        DialogInterface.OnClickListener {

    private Bundle args;

    private EditText etContent;

    /**
     * The message becomes the input hint, not visible dialog text. The action is returned
     * unchanged with the result.
     */
    public static EditTextDialog newInstance(String title, String message,
            String action, Fragment callBackFragment) {
        EditTextDialog sDialog = new EditTextDialog();
        Bundle sBundle = new Bundle();
        sBundle.putString("title", title);
        sBundle.putString("message", message);
        sBundle.putString("action", action);
        sDialog.setArguments(sBundle);
        if (callBackFragment != null) {
            sDialog.setTargetFragment(callBackFragment, 0);
        }
        return sDialog;
    }

    public static interface CallBack {
        public void onEditTextDialogCallBack(DialogInterface dialog, int which,
                String content, String action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the Bundle written by onSaveInstanceState holds the same keys as the
        // original arguments.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = args.getString("title");
        String message = args.getString("message");
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.kb_dialog_edittext_contentview, null);

        etContent = (EditText) UiUtilities.getView(contentView, R.id.et_content);
        etContent.setHint(message);
        // Caps typed or pasted input at 32 characters. Trimming in onClick can make the reported
        // text shorter still.
        etContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });

        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                getActivity());
        if (title != null) {
            sBuilder.setTitle(title);
        }
        sBuilder.setView(contentView);
        sBuilder.setPositiveButton(R.string.btn_ok, this);
        sBuilder.setNegativeButton(R.string.btn_cancel, this);
        Dialog sDialog = sBuilder.create();
        // Shows the soft keyboard as soon as the dialog opens and resizes the window around it.
        requestInputMethod(sDialog);
        return sDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the title, message and action so that onCreate can use this Bundle as the
        // arguments after recreation.
        outState.putAll(args);
    }

    /**
     * Both buttons come here, and the listener tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The text is trimmed, so "  notes " is reported as "notes".
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallBack sCallBack = getCallBack();
        if (sCallBack != null) {
            String content = etContent.getText().toString().trim();
            String action = args.getString("action");
            sCallBack.onEditTextDialogCallBack(dialog, which, content, action);
        }
    }

    /**
     * A failed cast inside the try returns null, and then onClick reports nothing. The activity is
     * tried only when there is no target fragment.
     */
    private CallBack getCallBack() {
        CallBack sCallBack = null;
        try {
            sCallBack = (CallBack) getTargetFragment();
            if (sCallBack == null) {
                sCallBack = (CallBack) getActivity();
            }
        } catch (Exception e) {

        }
        return sCallBack;
    }

    private void requestInputMethod(Dialog dialog) {
        Window sWindow = dialog.getWindow();
        sWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
