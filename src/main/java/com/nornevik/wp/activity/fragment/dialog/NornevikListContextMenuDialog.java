/*
 * Builds a list dialog that runs in one of two modes, chosen by which factory made it: a file
 * context menu (rename, delete, move, copy) or a sort menu that reuses the same rows relabelled as
 * sort by name, size and time. The factories pack every option into the argument bundle, and
 * onCreate keeps it. onCreateDialog then reads the bundle, inflates the layout and wires the rows
 * to onClick. A click dismisses the dialog and forwards an action string to a CallBack, taken from
 * the target fragment or, failing that, from the host activity.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

public class NornevikListContextMenuDialog extends DialogFragmentBase implements View.OnClickListener {
	/**
	 * Action strings handed to the CallBack: the first four go through contextMenuOperate and the
	 * three sort ones through sortMenuOperate.
	 */
	public static final String RENAME = "rename";
	public static final String DELETE = "delete";
	public static final String MOVE = "move";
	public static final String COPY = "copy";
	public static final String SORTNAME = "sortname";
	public static final String SORTSIZE = "sortsize";
	public static final String SORTTIME = "sorttime";

	/**
	 * Which sort row is highlighted; seeded from the arguments and, in sort mode, overwritten in
	 * onClick so that exactly one is true when sent back to the caller.
	 */
	private boolean mShowIcoSortName, mShowIcoSortSize, mShowIcoSortTime;

	private Bundle args;
	/**
	 * True selects sort mode; the first factory never writes this key, so getBoolean yields false
	 * and the dialog stays a context menu.
	 */
	private boolean mShowIco;
	private boolean mSortName;
	private boolean mSortSize;
	private boolean mSortTime;

	/**
	 * Factory for context-menu mode, where isImage decides whether the rename row shows. A null
	 * callBackFragment leaves no target, so clicks go to the activity instead.
	 */
	public static NornevikListContextMenuDialog newInstance(String title, boolean isImage, Fragment callBackFragment) {
		NornevikListContextMenuDialog sDialog = new NornevikListContextMenuDialog();
		Bundle sBundle = new Bundle();
		sBundle.putBoolean("isImage", isImage);
		sBundle.putString("title", title);
		sDialog.setArguments(sBundle);

		if (callBackFragment != null) {
			sDialog.setTargetFragment(callBackFragment, 0);
		}
		return sDialog;
	}

	/**
	 * Factory for sort mode: sortName, sortSize and sortTime pick between the two icon drawables
	 * in setIco, and the showSort flags mark which row is highlighted, for example the values a
	 * previous onSortMenudialogCallBack reported.
	 */
	public static NornevikListContextMenuDialog newInstance(String title, Fragment callBackFragment, boolean isShowIco,
			boolean sortName, boolean sortSize, boolean sortTime, boolean showSortName, boolean showSortSize, boolean showSortTime) {
		NornevikListContextMenuDialog sDialog = new NornevikListContextMenuDialog();
		Bundle sBundle = new Bundle();
		sBundle.putString("title", title);
		sBundle.putBoolean("showIco", isShowIco);
		sBundle.putBoolean("sortName", sortName);
		sBundle.putBoolean("sortSize", sortSize);
		sBundle.putBoolean("sortTime", sortTime);
		sBundle.putBoolean("showsortName", showSortName);
		sBundle.putBoolean("showsortSize", showSortSize);
		sBundle.putBoolean("showsortTime", showSortTime);
		sDialog.setArguments(sBundle);

		if (callBackFragment != null) {
			sDialog.setTargetFragment(callBackFragment, 0);
		}
		return sDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onCreateDialog, which the fragment lifecycle runs after onCreate.
		args = getArguments();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = args.getString("title");
		mShowIco = args.getBoolean("showIco");
		mSortName = args.getBoolean("sortName");
		mSortSize = args.getBoolean("sortSize");
		mSortTime = args.getBoolean("sortTime");
		mShowIcoSortName = args.getBoolean("showsortName");
		mShowIcoSortSize = args.getBoolean("showsortSize");
		mShowIcoSortTime = args.getBoolean("showsortTime");
		View sView = LayoutInflater.from(getActivity()).inflate(R.layout.kb_dialog_kanboxlist_contextmenu_operate, null);

		// lin_back has no case in onClick, so tapping it only dismisses the dialog.
		UiUtilities.getView(sView, R.id.lin_back).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.lin_delete).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.lin_copy).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.lin_move).setOnClickListener(this);
		UiUtilities.getView(sView, R.id.lin_rename).setOnClickListener(this);

		boolean isImage = args.getBoolean("isImage");
		if (isImage) {
			UiUtilities.setVisibilitySafe(sView, R.id.lin_rename, View.VISIBLE);
		} else {
			UiUtilities.setVisibilitySafe(sView, R.id.lin_rename, View.GONE);
		}
		// Sort mode relabels the delete, move and copy rows to name, size and time, so onClick
		// maps those same IDs to sort actions. The rename row and the last divider are hidden here
		// regardless of isImage.
		if(mShowIco){
			UiUtilities.setVisibilitySafe(sView, R.id.iv_sortname, View.VISIBLE);
			UiUtilities.setVisibilitySafe(sView, R.id.iv_sortsize, View.VISIBLE);
			UiUtilities.setVisibilitySafe(sView, R.id.iv_sorttime, View.VISIBLE);
			setIco(sView,mSortName,mSortSize,mSortTime);
			UiUtilities.setText(sView, R.id.tv_delete, getResources().getString(R.string.operation_sort_name));
			UiUtilities.setText(sView, R.id.tv_move, getResources().getString(R.string.operation_sort_size));
			UiUtilities.setText(sView, R.id.tv_copy, getResources().getString(R.string.operation_sort_time));
			UiUtilities.getView(sView, R.id.lin_rename).setVisibility(View.GONE);
			UiUtilities.getView(sView, R.id.last_divide).setVisibility(View.GONE);
		}
		if (title != null) {
			UiUtilities.setText(sView, R.id.tv_title, title);
		}

		NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
		sBuilder.setView(sView);
		return sBuilder.create();
	}
	
	/**
	 * Only the first true highlight flag, checked in the order name, size, time, gets a pressed
	 * drawable; if none is set, all three rows show plain icons. For each row, the matching sort
	 * flag chooses between its two drawables.
	 */
	private void setIco(View view , boolean sortName, boolean sortSize, boolean sortTime){
		if (mShowIcoSortName) {
			UiUtilities.getView(view, R.id.iv_sortname).setBackgroundResource(sortName ? R.drawable.kb_ic_sort_name_des_pressed : R.drawable.kb_ic_sort_name_asc_pressed);
			UiUtilities.getView(view, R.id.iv_sortsize).setBackgroundResource(sortSize ? R.drawable.kb_ic_sort_size_asc : R.drawable.kb_ic_sort_size_des);
			UiUtilities.getView(view, R.id.iv_sorttime).setBackgroundResource(sortTime ? R.drawable.kb_ic_sort_time_asc: R.drawable.kb_ic_sort_time_des);
		} else if(mShowIcoSortSize){
			UiUtilities.getView(view, R.id.iv_sortname).setBackgroundResource(sortName ? R.drawable.kb_ic_sort_name_asc : R.drawable.kb_ic_sort_name_des);
			UiUtilities.getView(view, R.id.iv_sortsize).setBackgroundResource(sortSize ? R.drawable.kb_ic_sort_size_asc_pressed : R.drawable.kb_ic_sort_size_des_pressed);
			UiUtilities.getView(view, R.id.iv_sorttime).setBackgroundResource(sortTime ? R.drawable.kb_ic_sort_time_asc: R.drawable.kb_ic_sort_time_des);
		}else if(mShowIcoSortTime){
			UiUtilities.getView(view, R.id.iv_sortname).setBackgroundResource(sortName ? R.drawable.kb_ic_sort_name_asc : R.drawable.kb_ic_sort_name_des);
			UiUtilities.getView(view, R.id.iv_sortsize).setBackgroundResource(sortSize ? R.drawable.kb_ic_sort_size_asc: R.drawable.kb_ic_sort_size_des);
			UiUtilities.getView(view, R.id.iv_sorttime).setBackgroundResource(sortTime ? R.drawable.kb_ic_sort_time_asc_pressed : R.drawable.kb_ic_sort_time_des_pressed);
		}else{
			UiUtilities.getView(view, R.id.iv_sortname).setBackgroundResource(sortName ? R.drawable.kb_ic_sort_name_asc : R.drawable.kb_ic_sort_name_des);
			UiUtilities.getView(view, R.id.iv_sortsize).setBackgroundResource(sortSize ? R.drawable.kb_ic_sort_size_asc: R.drawable.kb_ic_sort_size_des);
			UiUtilities.getView(view, R.id.iv_sorttime).setBackgroundResource(sortTime ? R.drawable.kb_ic_sort_time_asc: R.drawable.kb_ic_sort_time_des);
		}
	}

	/**
	 * Prefers the target fragment and falls back to the activity. If the chosen object does not
	 * implement CallBack, the cast throws, the exception is swallowed and null is returned, so the
	 * click reaches no one.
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

	@Override
	public void onClick(View v) {
		// Dismissed before dispatch, so the callback runs while this dialog is already closing.
		dismiss();
		switch (v.getId()) {
		case R.id.lin_rename:
			contextMenuOperate(RENAME);
			break;
		case R.id.lin_delete:
			// For example, tapping the first relabelled row in sort mode sends SORTNAME with flags
			// (true, false, false). The caller can pass these back as the showSort arguments of
			// the next newInstance to keep that row highlighted.
			if(mShowIco){
				mShowIcoSortName = true;
				mShowIcoSortSize = false;
				mShowIcoSortTime = false;
				sortMenuOperate(SORTNAME,mShowIcoSortName,mShowIcoSortSize,mShowIcoSortTime);
			}else{
				contextMenuOperate(DELETE);
			}
			break;
		case R.id.lin_move:
			if(mShowIco){
				mShowIcoSortName = false;
				mShowIcoSortSize = true;
				mShowIcoSortTime = false;
				sortMenuOperate(SORTSIZE,mShowIcoSortName,mShowIcoSortSize,mShowIcoSortTime);
			}else{
				contextMenuOperate(MOVE);
			}
			break;
		case R.id.lin_copy:
			if(mShowIco){
				mShowIcoSortName = false;
				mShowIcoSortSize = false;
				mShowIcoSortTime = true;
				sortMenuOperate(SORTTIME,mShowIcoSortName,mShowIcoSortSize,mShowIcoSortTime);
			}else{
				contextMenuOperate(COPY);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both dispatch helpers resolve the callback on each call and do nothing when none is found.
	 */
	private void sortMenuOperate(String action, boolean showSortName, boolean showSortSize, boolean showSortTime) {
		CallBack sCallBack = getCallBack();
		if (sCallBack != null) {
			sCallBack.onSortMenudialogCallBack(action,showSortName,showSortSize,showSortTime);
		}
	}

	private void contextMenuOperate(String action) {
		CallBack sCallBack = getCallBack();
		if (sCallBack != null) {
			sCallBack.onContextMenuDialogCallBack(action);
		}
	}

	/**
	 * Implemented by the target fragment or the host activity. onContextMenuDialogCallBack
	 * receives RENAME, DELETE, MOVE or COPY; onSortMenudialogCallBack receives a sort action plus
	 * the new highlight flags.
	 */
	public interface CallBack {
		public void onContextMenuDialogCallBack(String action);
		public void onSortMenudialogCallBack(String action, boolean showSortName, boolean showSortSize, boolean showSortTime);
	}
}
