/*
 * Shows menu items as equal-width buttons in a horizontal popup placed above or below an anchor
 * view. Callers fill the row with setMenuItems and then call show(anchor). A click on an item with
 * a submenu, or on an item with id 0, dismisses the popup and rebuilds the row with the next items
 * before showing it again. mPopupMenuFlag counts these internal dismissals, so the dismiss
 * listener hears only about the menu really closing.
 */
package com.nornevik.wp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

public class NornevikListMenu implements PopupWindow.OnDismissListener {

	private Activity mActivity;
	private View mAnchorView;
	private Menu mMenu;
	private int mShowType;
	private PopupWindow mPopupWindow;
	private OnContextMenuClickListener mListener;
	private OnDismissListener mDismissListener;
	private LinearLayout mLinearLayout;
	private LayoutInflater mLayoutInflater;
	/**
	 * Index where the last row stopped filling; showOtherMenu resumes from it.
	 */
	private int mCurrentShowItem;
	/**
	 * Raised before each internal dismiss and lowered in onDismiss, so a rebuild does not report a
	 * dismissal.
	 */
	private int mPopupMenuFlag = 0;
	public static final int TYPE_SHOW_ICON = 1;
	public static final int TYPE_UNSHOW_ICON = 2;
	public NornevikListMenu(Activity activity, int type) {
		mShowType = type;
		mActivity = activity;
		mLayoutInflater = LayoutInflater.from(mActivity);
		initView();
	}

	private void initView() {

		LayoutParams sLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mLinearLayout = new LinearLayout(mActivity);
		mLinearLayout.setLayoutParams(sLayoutParams);
		// 30 dp of top padding and 15 dp of bottom padding around the buttons.
		mLinearLayout.setPadding(0, Common.dip2px(mActivity, 30), 0, Common.dip2px(mActivity, 15));
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setOnMenuItemClickListener(OnContextMenuClickListener listener) {
		mListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;		
	}

	/**
	 * The PopupMenu is never shown; it only inflates the menu resource into a Menu.
	 */
	public void setMenuItems(View view,int menuId) {
		
		PopupMenu popup = new PopupMenu(mActivity, view);
		popup.getMenuInflater().inflate(menuId, popup.getMenu());
		Menu sMenu = popup.getMenu();
		setMenuItems(sMenu);
	}
	
	public void setMenuItems(Menu menu) {
		mMenu = menu;
		final int sMenuLength = mMenu.size();
		// With more than 4 items, indices 0 to 2 are added and the loop stops at index 3, e.g. 6
		// items show 3 and the rest start at 3. Exactly 4 items are all added.
		int sShowMenuCount = 4;
		for (int i = 0; i < sMenuLength; ++i) {

			if (sMenuLength > sShowMenuCount && i + 1 == sShowMenuCount) {
				addMoreMenuItem();
				mCurrentShowItem = i;
				break;
			} else {
				addMenuItem(mMenu.getItem(i));
			}
		}
	}

	/**
	 * The flag is raised before dismiss so that onDismiss skips the listener, and initView swaps
	 * in an empty row for the next items.
	 */
	private void showOtherMenu() {
		mPopupMenuFlag++;
		dismiss();
		initView();
		final int sMenuLength = mMenu.size();
		for (int i = mCurrentShowItem; i < sMenuLength; ++i) {

			// Running width of the row so far. E.g. an item width of 300 on a 1080 window stops at
			// the fourth item (1200 >= 1080), so three items are added.
			int sWidth = (i - mCurrentShowItem + 1) * getMenuItemWidth();
			int windowWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
			if (sWidth >= windowWidth) {
				addMoreMenuItem();
				mCurrentShowItem = i;
				break;
			} else {
				addMenuItem(mMenu.getItem(i));
			}
		}
		show(mAnchorView);
	}

	private void addMenuItem(final MenuItem menuItem) {

		Button menuItemBtn;
		View menuItemView;
		// With icons, the inflated view is itself the Button, with the icon drawn above the text;
		// otherwise the Button is found inside the inflated item layout.
		if (mShowType == TYPE_SHOW_ICON) {
			menuItemBtn = (Button) mLayoutInflater.inflate(
					R.layout.kb_contextmenu_item, null);
			menuItemView = menuItemBtn;
			menuItemBtn.setCompoundDrawablesWithIntrinsicBounds(null,
					menuItem.getIcon(), null, null);
		} else {
			menuItemView = mLayoutInflater.inflate(
					R.layout.kb_contextmenu_item_button, null);
			menuItemBtn = (Button) UiUtilities.getView(menuItemView, R.id.btn_menu);
		}
		// Weight 1 gives every item an equal share of the row.
		LayoutParams sLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		menuItemView.setLayoutParams(sLayoutParams);
		menuItemBtn.setText(menuItem.getTitle());
		mLinearLayout.addView(menuItemView);

		menuItemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuItem.hasSubMenu()) {

					showSubMenu(menuItem.getSubMenu());

				} 

				else if (menuItem.getItemId() == 0) {

					showOtherMenu();

				}

				else {
					if (mListener != null) {
						mListener.onContextMenuItemClick(menuItem, mAnchorView);
					}
					// Dismissing without raising the flag lets onDismiss notify the dismiss
					// listener.
					dismiss();
				}
			}
		});
	}

	private void addMoreMenuItem() {
	}

	private void showSubMenu(SubMenu menu) {
		mPopupMenuFlag++;
		dismiss();
		initView();
		setMenuItems(menu);
		show(mAnchorView);
	}

	public void show(View anchor) {
		this.mAnchorView = anchor;
		final int POPMENU_HEIGHT = (int) mActivity.getResources().getDimension(
				R.dimen.kb_list_menu_height);
		// A new window is created on each show, wrapping the current row at the fixed menu height.
		mPopupWindow = new PopupWindow(mLinearLayout,
				LayoutParams.MATCH_PARENT, POPMENU_HEIGHT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
	    mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(this);

		final int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Zero-width rectangle at the anchor's screen position, covering the anchor's height.
		final Rect anchorRect = new Rect(location[0], location[1],
				location[0], location[1] + anchor.getHeight());

		final int rootHeight = POPMENU_HEIGHT;

		final WindowManager mWindowManager = (WindowManager) anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		final int dyTop = anchorRect.top;
		final int dyBottom = screenHeight - anchorRect.bottom;

		boolean onTop = false;

		// Goes above when the menu height exceeds the room below minus the action-bar menu height,
		// e.g. screen 1920, anchor bottom 1700, menu 150, bar 96: 150 > 124, so it goes on top.
		if (rootHeight > dyBottom - mActivity.getResources().getDimension(R.dimen.kb_actionbar_menu_height)) {
			onTop = true;
		}

		int yPos;
		
		if (onTop) {
			// When there is no room above either, the menu is placed at 15 px from the top.
			if (rootHeight > dyTop) {
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
			yPos += Common.dip2px(mActivity, 23);
			mLinearLayout.setBackgroundResource(R.drawable.kb_bg_contextmenu_down);
		} else {
			// Below the anchor, the menu overlaps it by 23 dp; above it, the position is shifted
			// down by 23 dp.
			yPos = anchorRect.bottom - Common.dip2px(mActivity, 23);
			mLinearLayout.setBackgroundResource(R.drawable.kb_bg_contextmenu_up);
		}

		mLinearLayout.setVisibility(View.VISIBLE);
		mPopupWindow.setContentView(mLinearLayout);
		// x is 0 and the width is MATCH_PARENT, so the row spans the window.
		mPopupWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, 0, yPos);
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			// The row is hidden before the window closes.
			mLinearLayout.setVisibility(View.GONE);
			mPopupWindow.dismiss();
		}
	}

	public View getAnchorView() {
		return mAnchorView;
	}

	/**
	 * Inflates a throwaway button that is never laid out, so getWidth adds 0, e.g. text size 42
	 * and padding 20 + 20 give 42*4 + 40 = 208.
	 */
	private int getMenuItemWidth() {
		Button sButton = (Button) mLayoutInflater.inflate(
				R.layout.kb_contextmenu_item, null);
		int width = (int) (sButton.getTextSize() * 4);
		width += sButton.getPaddingLeft() + sButton.getPaddingRight() + sButton.getWidth();
		return width;
	}

	public interface OnContextMenuClickListener {
		public void onContextMenuItemClick(MenuItem menuItem, View anchorView);
	}
	
	public interface OnDismissListener {
		public void onNornevikListMenuDismiss(View anchorView);
	}

	@Override
	public void onDismiss() {
		// After an internal rebuild, this call only lowers the counter; with the counter at 0, the
		// listener gets the anchor.
		if (mPopupMenuFlag < 1 && mDismissListener != null) {
			mDismissListener.onNornevikListMenuDismiss(mAnchorView);
		}
		if (mPopupMenuFlag > 0) {
			mPopupMenuFlag--;
		}
	}
}
