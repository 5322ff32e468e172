package com.nornevik.wp.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Ties the action bar's menu icon to the sliding menu: a press toggles the menu, and the icon moves
 * left by up to a third of its width as the menu opens, so it points the way the menu will go.
 */
public class KbActionBarDrawerToggle {

    /** How far the icon moves when the menu is fully open, of its width. */
    private static final float ICON_SHIFT = 1f / 3f;

    private final Activity mActivity;
    private final SlidingMenu mSlidingMenu;
    private final int mDrawerImageResource;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private final ImageView mActionBarBack;

    /**
     * @param drawerImageRes the menu icon shown in actionBarBack
     * @param openDrawerContentDescRes the icon's description while the menu is open
     * @param closeDrawerContentDescRes the icon's description while the menu is closed
     */
    public KbActionBarDrawerToggle(Activity activity, SlidingMenu slidingMenu, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes, ImageView actionBarBack) {
        mActivity = activity;
        mSlidingMenu = slidingMenu;
        mDrawerImageResource = drawerImageRes;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        mActionBarBack = actionBarBack;
    }

    /**
     * Shows the icon as the menu now is: moved and described as open or closed.
     */
    public void syncState() {
        mActionBarBack.setImageResource(mDrawerImageResource);
        if (mSlidingMenu.isMenuShowing()) {
            onDrawerOpened(null);
        } else {
            onDrawerClosed(null);
        }
    }

    /**
     * The menu icon was pressed: opens the menu, or closes it.
     */
    public void onOptionsItemSelected() {
        mSlidingMenu.toggle();
    }

    /**
     * @param slideOffset how far the menu is open, 0 to 1
     */
    public void onDrawerSlide(View drawerView, float slideOffset) {
        setOffset(slideOffset);
    }

    public void onDrawerOpened(View drawerView) {
        setOffset(1f);
        mActionBarBack.setContentDescription(mActivity.getString(mOpenDrawerContentDescRes));
    }

    public void onDrawerClosed(View drawerView) {
        setOffset(0f);
        mActionBarBack.setContentDescription(mActivity.getString(mCloseDrawerContentDescRes));
    }

    private void setOffset(float offset) {
        mActionBarBack.setTranslationX(-offset * ICON_SHIFT * mActionBarBack.getWidth());
    }
}
