package com.nornevik.wp.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change seen in depth: the page leaving to the left slides away as usual, while the page
 * leaving to the right stays in place and shrinks and fades, as if the next page slid over it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    /** The size a page shrinks to, of its full size, when it is a whole page away. */
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            // Cancels the pager's own slide, so the page stays where it is.
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
