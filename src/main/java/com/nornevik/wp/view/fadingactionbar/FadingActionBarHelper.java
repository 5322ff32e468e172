package com.nornevik.wp.view.fadingactionbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.samsung.multidevicecloud.R;

/**
 * A screen with a header picture under a see-through action bar: header and content scroll together,
 * the header at half speed, and the action bar's background fades in as the header scrolls away,
 * fully opaque once only the action bar's height of it is left. The content should not scroll by
 * itself (e.g. a KbGridView without scroll bar).
 * <p>
 * Ids in the view made: R.id.fab__header_container around the header, and R.id.fab__content_top_margin
 * for the space above the content that keeps the header in sight; hiding both shows the content
 * alone.
 */
public class FadingActionBarHelper {

    private int mActionBarBackgroundResId;
    private int mHeaderLayoutResId;
    private int mContentLayoutResId;
    private Drawable mActionBarBackgroundDrawable;
    private View mHeaderContainer;
    private Activity mActivity;
    private int mNewAlpha;

    public FadingActionBarHelper actionBarBackground(int drawableResId) {
        mActionBarBackgroundResId = drawableResId;
        return this;
    }

    public FadingActionBarHelper headerLayout(int layoutResId) {
        mHeaderLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelper contentLayout(int layoutResId) {
        mContentLayoutResId = layoutResId;
        return this;
    }

    /**
     * Makes the screen's view, to be set as the activity's content.
     */
    public View createView(Activity activity) {
        mActivity = activity;
        mActionBarBackgroundDrawable = activity.getResources().getDrawable(mActionBarBackgroundResId).mutate();
        LayoutInflater inflater = LayoutInflater.from(activity);

        FrameLayout root = new FrameLayout(activity);
        final FrameLayout headerContainer = new FrameLayout(activity);
        headerContainer.setId(R.id.fab__header_container);
        inflater.inflate(mHeaderLayoutResId, headerContainer, true);
        mHeaderContainer = headerContainer;
        root.addView(headerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(activity) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onNewScroll(t);
            }
        };
        scrollView.setFillViewport(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View topMargin = new TopMarginView(activity, headerContainer);
        topMargin.setId(R.id.fab__content_top_margin);
        column.addView(topMargin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        View content = inflater.inflate(mContentLayoutResId, column, false);
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Puts the action bar background on the activity's action bar with the given alpha, 0 (clear) to
     * 255 (opaque).
     */
    public void initActionBar(Activity activity, int alpha) {
        mActionBarBackgroundDrawable.setAlpha(alpha);
        activity.getActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
    }

    /**
     * The alpha that the last scroll gave the action bar background.
     */
    public int getNewAlpha() {
        return mNewAlpha;
    }

    /**
     * Moves the header up by half the scroll and sets the background's alpha from how far it went:
     * 0 at the top, 255 once the header's height less the action bar's has been scrolled. A hidden
     * header leaves the bar opaque.
     */
    private void onNewScroll(int scrollPosition) {
        mHeaderContainer.setTranslationY(-scrollPosition / 2f);
        int headerHeight = mHeaderContainer.getVisibility() == View.VISIBLE ? mHeaderContainer.getHeight() : 0;
        int range = headerHeight - mActivity.getActionBar().getHeight();
        if (range <= 0) {
            mNewAlpha = 255;
        } else {
            mNewAlpha = (int) (Math.min(Math.max(scrollPosition, 0), range) * 255f / range);
        }
        mActionBarBackgroundDrawable.setAlpha(mNewAlpha);
    }

    /**
     * Empty space as high as the header, so that the content starts below it.
     */
    private static class TopMarginView extends View {
        private final View mHeader;

        TopMarginView(Context context, View header) {
            super(context);
            mHeader = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }
}
