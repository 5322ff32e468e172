package com.nornevik.wp.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;

/**
 * Wraps an activity's whole window: its first child is the full-size view left behind, its second
 * the activity's content, which slides right to uncover it. Opening the pane is how such an
 * activity ends (see ActivityFragmentLoginBase).
 */
public class KbWrappingSlidingLayout extends SlidingPaneLayout {

    public KbWrappingSlidingLayout(Context context) {
        super(context);
    }
}
