// Stand-in for the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh.library),
// which no registry serves: the header that shows a pull as a text and a progress bar.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A header as high as the action bar with a centred text and a horizontal progress bar along its
 * bottom: the bar fills as the pull goes on and runs without end while refreshing. Subclasses may
 * make their own view in {@link #createHeaderView(Context)} and set the fields it uses.
 */
public class DefaultHeaderTransformer extends PullToRefreshAttacher.HeaderTransformer {

    private static final int PROGRESS_MAX = 100;

    protected TextView mHeaderTextView;
    protected ProgressBar mHeaderProgressBar;
    protected CharSequence mPullRefreshLabel = "Pull to refresh";
    protected CharSequence mReleaseLabel = "Release to refresh";
    protected CharSequence mRefreshingLabel = "Loading...";

    @Override
    public View createHeaderView(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        FrameLayout header = new FrameLayout(context);
        header.setBackgroundColor(Color.DKGRAY);
        header.setMinimumHeight(height);
        mHeaderTextView = new TextView(context);
        mHeaderTextView.setTextColor(Color.WHITE);
        header.addView(mHeaderTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        header.addView(mHeaderProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return header;
    }

    @Override
    public void onReset() {
        mHeaderProgressBar.setIndeterminate(false);
        mHeaderProgressBar.setMax(PROGRESS_MAX);
        mHeaderProgressBar.setProgress(0);
        mHeaderTextView.setText(mPullRefreshLabel);
    }

    @Override
    public void onPulled(float percentagePulled) {
        mHeaderProgressBar.setProgress(Math.round(PROGRESS_MAX * percentagePulled));
        mHeaderTextView.setText(mPullRefreshLabel);
    }

    @Override
    public void onReleaseToRefresh() {
        mHeaderProgressBar.setProgress(PROGRESS_MAX);
        mHeaderTextView.setText(mReleaseLabel);
    }

    @Override
    public void onRefreshStarted() {
        mHeaderProgressBar.setIndeterminate(true);
        mHeaderTextView.setText(mRefreshingLabel);
    }
}
