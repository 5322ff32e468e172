/*
 * Builds confirmation and option dialogs for SMS lists, chosen by an integer dialog ID carried in
 * the argument bundle. newInstance stores the ID, title, message, record id and tag. onCreate
 * takes them from the arguments or from saved state, and onCreateDialog switches on the ID to one
 * of several builders. List items and buttons both go to onClick, which dismisses the dialog and
 * reports to a Callback set with setCallback. The list variants show entries only when setAdapter
 * was called first.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseAdapter;

import com.nornevik.lib.log.Log;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class NornevikSmsDialogFragment extends DialogFragmentBase implements DialogInterface.OnClickListener {
	/**
	 * Set only through setCallback and not stored in the bundle, so it is not restored after
	 * recreation; until it is set again, clicks only dismiss.
	 */
	private Callback mCallback;

	/**
	 * Like the callback, held in memory only and not restored from saved state.
	 */
	private BaseAdapter mAdapter;

	/**
	 * Holds every parameter. onSaveInstanceState writes it out, so after recreation
	 * savedInstanceState alone carries the keys.
	 */
	private Bundle args;

	public static NornevikSmsDialogFragment newInstance(int dialogId, String title, String message, String id, String tag) {
        Log.debug("smslist", "dialog new instance id : " + id);
		NornevikSmsDialogFragment df = new NornevikSmsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogId", dialogId);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("id", id);
		args.putString("tag", tag);
		df.setArguments(args);
		return df;
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On recreation the saved state, not the original arguments, is the source. This works
		// because onSaveInstanceState copied all of args into it.
		if (savedInstanceState == null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copying args here is what lets the else-branch of onCreate find dialogId, title and the
		// other keys.
		outState.putAll(args);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		int sDialogId = args.getInt("dialogId");
		// 16000 and 16002 build the same list dialog; an unknown ID falls back to the base class
		// dialog.
		switch (sDialogId) {
		case 16000: {
			dialog = createSmsListOperateDialog();
			break;
		}
		case 16001: {
			dialog = createSmsListDeleteDialog();
			break;
		}
		case 16002: {
			dialog = createSmsListOperateDialog();
			break;
		}
		case 16003: {
			dialog = createSmsChatterListDeleteDialog();
			break;
		}
		case 16004: {
			dialog = createSmsListMultiDelete();
			break;
		}
		case 16005: {
			dialog = createSmsChatterListMultiDelete();
			break;
		}
		default: {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		}

		return dialog;
	}

	private Dialog createSmsListOperateDialog() {
		NornevikAlertDialogBuilder builder = new NornevikAlertDialogBuilder(getActivity());
		// Without an adapter the builder gets no items, so the dialog has no entries to tap.
		if (mAdapter != null) {
			builder.setItems(mAdapter, args.getString("title"), this);
		}
		return builder.create();
	}

	private Dialog createSmsListDeleteDialog() {
		String msg1 = getResources().getString(R.string.kb_sms_list_dialog_operate_del_msg1,
				args.getString("message"));
		String msg2 = getResources().getString(R.string.kb_sms_list_dialog_operate_del_msg2);

		StringBuilder sb = new StringBuilder(msg1);
		sb.append(msg2);

		Spannable span = new SpannableString(sb.toString());
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		// Colors only the msg2 tail. For example, with msg1 of 10 characters and msg2 of 5,
		// characters 10 to 15 get the alert color and the formatted first part stays plain.
		span.setSpan(fcs, msg1.length(), sb.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setTitle(getResources().getString(R.string.kb_sms_list_dialog_operate_del_title,
				args.getString("title")));
		sBuilder.setMessageSpan(span);
		sBuilder.setPositiveButton(R.string.task_delete, this);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		return sBuilder.create();

	}

	private Dialog createSmsChatterListDeleteDialog() {
		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setTitle(args.getString("title"));
		String msg = args.getString("message");

		// A null or empty message leaves the dialog without a message body instead of building a
		// span.
		if (!TextUtils.isEmpty(msg)) {
			Spannable span = new SpannableString(msg);
			ForegroundColorSpan fcs = new ForegroundColorSpan(getResources()
					.getColor(R.color.kb_color_del_pics_alert));
			span.setSpan(fcs, 12, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sBuilder.setMessageSpan(span);
		}

		sBuilder.setPositiveButton(R.string.task_delete, this);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		return sBuilder.create();
	}

	private Dialog createSmsListMultiDelete() {
		String msg1 = getResources().getString(R.string.kb_sms_list_dialog_multi_delete_msg,
				args.getString("message"));
		String msg2 = getResources().getString(R.string.kb_sms_list_dialog_operate_del_msg2);

		StringBuilder sb = new StringBuilder(msg1);
		sb.append(msg2);

		Spannable span = new SpannableString(sb.toString());
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		span.setSpan(fcs, msg1.length(), sb.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setTitle(getResources().getString(R.string.kb_sms_list_dialog_multi_delete_title,
				args.getString("title")));
		sBuilder.setMessageSpan(span);
		sBuilder.setPositiveButton(R.string.task_delete, this);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		return sBuilder.create();
	}

	/**
	 * Unlike the other delete dialogs, the message is a fixed resource; only the title is
	 * formatted with the title argument.
	 */
	private Dialog createSmsChatterListMultiDelete() {
		String msg = getResources().getString(R.string.kb_sms_chatter_list_dialog_operate_del_msg_multi);

		Spannable span = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.kb_color_del_pics_alert));
		span.setSpan(fcs, 12, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setTitle(getResources().getString(R.string.kb_sms_chatter_list_dialog_operate_del_title,
				args.getString("title")));
		sBuilder.setMessageSpan(span);
		sBuilder.setPositiveButton(R.string.task_delete, this);
		sBuilder.setNegativeButton(R.string.btn_cancel, this);
		return sBuilder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (mCallback != null) {
			// AlertDialog button constants are negative, so a non-negative which is a list item
			// index, such as 2 for the third adapter row. The button path also passes dialogId, so
			// one callback can tell which confirmation was answered.
			if (which >= 0) {
				mCallback.onContentItemClick(dialog, which, args.getString("title"), args.getString("message"),
						args.getString("id"));
			} else {
				mCallback.onClick(dialog, args.getInt("dialogId"), which, args.getString("id"));
			}
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * onContentItemClick answers the list variants and onClick answers the confirmation buttons;
	 * both receive the id given to newInstance.
	 */
	public interface Callback {
		public void onClick(DialogInterface dialog, int dialogId, int which, String id);

		public void onContentItemClick(DialogInterface dialog, int which, String title, String message, String id);
	}

}
