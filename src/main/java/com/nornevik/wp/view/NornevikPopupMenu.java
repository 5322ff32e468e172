/*
 * Shows Menu item titles as a vertical list in a full-width popup below an anchor. The constructor
 * builds the window, list and adapter once, and setMenuItems(Menu) swaps the adapter's menu and
 * refreshes the rows. Tapping a row hands its MenuItem to the activity's onOptionsItemSelected and
 * closes the popup.
 */
package com.nornevik.wp.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

public class NornevikPopupMenu {

	private Activity mContext;
	private View mContentView;
	private ListAdapter mListAdapter;
	private ListView mListView;
	private PopupWindow mPopupWindow;
	
	public static final int STYLE_POPUP_UP = 1;
	public static final int STYLE_POPUP_DOWN = 2;
	
	public NornevikPopupMenu(Activity context){
		this.mContext = context;
		
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
		
		// Full width; the height wraps the list.
		mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		
		mListAdapter = this.new ListAdapter(mContext);
		mListView = (ListView)mContentView.findViewById(R.id.popup_menu_list);
		mListView.setAdapter(mListAdapter);
	}
	
	public void setMenuItems(int menuRes){
	}
	
	public void setMenuItems(Menu menu){
		// Replaces the adapter's menu, which also refreshes the visible rows.
		mListAdapter.setResource(menu);
	}
	
	public void setAnimationStyle(int style){
		
	}
	
	public void showAsDropDown(View v){
		mPopupWindow.showAsDropDown(v);
	}
	
	public boolean isShowing(){
		return (mPopupWindow == null) ? false : mPopupWindow.isShowing();
	}
	
	public void dismiss(){
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
	}
	
	class ListAdapter extends BaseAdapter{
		
		private Activity mContext;
		private Menu mMenu;
		private LayoutInflater mLayoutInflater;
		
		public ListAdapter(Activity context){
			this.mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}
		
		public void setResource(Menu menu){
			this.mMenu = menu;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// With no menu set yet, the list has no rows.
			return mMenu == null ? 0: mMenu.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return mMenu == null ? null : mMenu.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Recycled rows get their title and click listener rewritten, so each row acts for its
			// current position.
			if(convertView == null){
				convertView = mLayoutInflater.inflate(R.layout.popup_menu_item, null);
			}
			
			final MenuItem sMenuItem = getItem(position);
			TextView textTitle = (TextView)UiUtilities.getView(convertView, R.id.popupmenu_title);
			textTitle.setText(sMenuItem.getTitle());
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity receives the choice as an options-menu selection, and the popup
					// closes whatever that method returns.
					mContext.onOptionsItemSelected(sMenuItem);
					if(mPopupWindow != null){
						mPopupWindow.dismiss();
					}
				}
			});
			
			return convertView;
		}
	}
}
