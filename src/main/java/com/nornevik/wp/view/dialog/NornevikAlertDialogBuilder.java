package com.nornevik.wp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.samsung.multidevicecloud.R;

/**
 * Builds the app's dialogs in its own look (layout kb_alert_dialog): a title, a message, a custom
 * view, a list or grid of rows and up to three buttons, each part shown only when set. Every
 * setter returns the builder, so calls can be chained.
 * <p>
 * A button reports to its listener with the DialogInterface.BUTTON_* constant and then dismisses
 * the dialog; with a null listener it only dismisses. A row reports its position; a plain row
 * also dismisses, a single-choice row only marks itself. The DialogInterface handed to the
 * listeners is the Dialog that create() returned.
 */
public class NornevikAlertDialogBuilder {
	private final Context mContext;
	private final int mTheme;

	private CharSequence mTitle;
	private CharSequence mMessage;
	private View mView;

	private int mPositiveText;
	private DialogInterface.OnClickListener mPositiveListener;
	private int mNegativeText;
	private DialogInterface.OnClickListener mNegativeListener;
	private int mNeutralText;
	private DialogInterface.OnClickListener mNeutralListener;

	private ListAdapter mAdapter;
	private boolean mGrid;
	private boolean mSingleChoice;
	private int mCheckedItem;
	private DialogInterface.OnClickListener mItemListener;

	private DialogInterface.OnCancelListener mOnCancelListener;
	private Display mDisplay;

	public NornevikAlertDialogBuilder(Context context) {
		this(context, R.style.AlertDialogHoloLight);
	}

	/**
	 * themeResId is the dialog's window theme, e.g. R.style.Kb_progressbar_dialog for the bare,
	 * see-through progress dialog.
	 */
	public NornevikAlertDialogBuilder(Context context, int themeResId) {
		mContext = context;
		mTheme = themeResId;
	}

	public NornevikAlertDialogBuilder setTitle(int titleId) {
		mTitle = mContext.getText(titleId);
		return this;
	}

	public NornevikAlertDialogBuilder setTitle(String title) {
		mTitle = title;
		return this;
	}

	public NornevikAlertDialogBuilder setMessage(int messageId) {
		mMessage = mContext.getText(messageId);
		return this;
	}

	public NornevikAlertDialogBuilder setMessage(String message) {
		mMessage = message;
		return this;
	}

	/**
	 * A message with styled parts, e.g. a coloured warning.
	 */
	public NornevikAlertDialogBuilder setMessageSpan(Spannable message) {
		mMessage = message;
		return this;
	}

	public NornevikAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		mPositiveText = textId;
		mPositiveListener = listener;
		return this;
	}

	public NornevikAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		mNegativeText = textId;
		mNegativeListener = listener;
		return this;
	}

	public NornevikAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
		mNeutralText = textId;
		mNeutralListener = listener;
		return this;
	}

	/**
	 * A view of the caller's own, shown under the message.
	 */
	public NornevikAlertDialogBuilder setView(View view) {
		mView = view;
		return this;
	}

	/**
	 * A list of the adapter's rows under the given title (null: no title).
	 */
	public NornevikAlertDialogBuilder setItems(BaseAdapter adapter, String title,
			DialogInterface.OnClickListener listener) {
		mTitle = title;
		setRows(adapter, false, listener);
		return this;
	}

	/**
	 * The album picker: a list of the adapter's album rows titled "Add to album".
	 */
	public NornevikAlertDialogBuilder setAlbumItems(BaseAdapter adapter, DialogInterface.OnClickListener listener) {
		mTitle = mContext.getText(R.string.title_add_to_album);
		setRows(adapter, false, listener);
		return this;
	}

	/**
	 * The upload chooser: the adapter's rows as a grid (layout kb_upload_dialog) titled "Upload".
	 */
	public NornevikAlertDialogBuilder setGridViewItems(BaseAdapter adapter,
			DialogInterface.OnClickListener listener) {
		mTitle = mContext.getText(R.string.title_upload_dialog);
		setRows(adapter, true, listener);
		return this;
	}

	/**
	 * The strings of arrayId as radio rows, row checkedItem marked (-1: none).
	 */
	public NornevikAlertDialogBuilder setSingleChoiceItems(int arrayId, int checkedItem,
			DialogInterface.OnClickListener listener) {
		mAdapter = new ArrayAdapter<CharSequence>(mContext, R.layout.kb_dialog_select_singlechoice,
				android.R.id.text1, mContext.getResources().getTextArray(arrayId));
		mGrid = false;
		mSingleChoice = true;
		mCheckedItem = checkedItem;
		mItemListener = listener;
		return this;
	}

	public NornevikAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
		return this;
	}

	/**
	 * Makes the dialog as large as the display, e.g. for a picker that needs the whole screen.
	 */
	public NornevikAlertDialogBuilder setAttributes(Display display) {
		mDisplay = display;
		return this;
	}

	public Dialog create() {
		final Dialog sDialog = new Dialog(mContext, mTheme);
		View sRoot = LayoutInflater.from(sDialog.getContext()).inflate(R.layout.kb_alert_dialog, null);

		bindText((TextView) sRoot.findViewById(R.id.dialog_title_text), mTitle);
		bindText((TextView) sRoot.findViewById(R.id.dialog_message_text), mMessage);

		ViewGroup sContent = (ViewGroup) sRoot.findViewById(R.id.dialog_content_view);
		if (mView != null) {
			sContent.addView(mView);
		}

		View sListView = sRoot.findViewById(R.id.dialog_listview);
		if (mAdapter != null) {
			AbsListView sRows;
			if (mGrid) {
				sRows = (AbsListView) LayoutInflater.from(sDialog.getContext()).inflate(
						R.layout.kb_upload_dialog, sContent, false);
				sContent.addView(sRows);
			} else {
				sRows = (AbsListView) sListView;
				sRows.setVisibility(View.VISIBLE);
			}
			bindRows(sDialog, sRows);
		}
		sContent.setVisibility(sContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		bindButton(sDialog, (TextView) sRoot.findViewById(R.id.dialog_button_positive), mPositiveText,
				mPositiveListener, DialogInterface.BUTTON_POSITIVE);
		bindButton(sDialog, (TextView) sRoot.findViewById(R.id.dialog_button_neutarl), mNeutralText,
				mNeutralListener, DialogInterface.BUTTON_NEUTRAL);
		bindButton(sDialog, (TextView) sRoot.findViewById(R.id.dialog_button_negative), mNegativeText,
				mNegativeListener, DialogInterface.BUTTON_NEGATIVE);

		sDialog.setContentView(sRoot);
		if (mOnCancelListener != null) {
			sDialog.setOnCancelListener(mOnCancelListener);
		}
		if (mDisplay != null) {
			Point sSize = new Point();
			mDisplay.getSize(sSize);
			sDialog.getWindow().setLayout(sSize.x, sSize.y);
		}
		return sDialog;
	}

	private void setRows(BaseAdapter adapter, boolean grid, DialogInterface.OnClickListener listener) {
		mAdapter = adapter;
		mGrid = grid;
		mSingleChoice = false;
		mItemListener = listener;
	}

	private static void bindText(TextView view, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	private void bindRows(final Dialog dialog, final AbsListView rows) {
		rows.setAdapter(mAdapter);
		if (mSingleChoice) {
			rows.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			if (mCheckedItem >= 0) {
				rows.setItemChecked(mCheckedItem, true);
			}
		}
		final boolean sDismiss = !mSingleChoice;
		final DialogInterface.OnClickListener sListener = mItemListener;
		rows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sListener != null) {
					sListener.onClick(dialog, position);
				}
				if (sDismiss) {
					dialog.dismiss();
				}
			}
		});
	}

	private static void bindButton(final Dialog dialog, TextView button, int textId,
			final DialogInterface.OnClickListener listener, final int which) {
		if (textId == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(textId);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(dialog, which);
				}
				dialog.dismiss();
			}
		});
	}
}
