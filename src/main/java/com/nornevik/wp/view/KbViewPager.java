package com.nornevik.wp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The picture preview's pager: the support ViewPager, declared in layouts under this name.
 */
public class KbViewPager extends ViewPager {

    public KbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
