// Stand-in for the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh.library),
// which no registry serves: pulling a scrollable view down from its top starts a refresh, shown in
// a header over the action bar. Only what the app calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * Watches the refreshable views of one activity. A pull down from the top of one of them, longer
 * than {@link Options#refreshScrollDistance} of its height and then released, calls its
 * {@link OnRefreshListener} once; the header shows the refresh until {@link #setRefreshComplete()}.
 * While refreshing or disabled, pulls do nothing.
 */
public class PullToRefreshAttacher implements View.OnTouchListener {

    /**
     * Settings given when the attacher is made.
     */
    public static class Options {
        /** Animation resource played when the header appears, 0 for none. */
        public int headerInAnimation;
        /** Animation resource played when the header goes, 0 for none. */
        public int headerOutAnimation;
        /** The part of the view's height to pull down before a release starts the refresh. */
        public float refreshScrollDistance = 0.5f;
    }

    public interface OnRefreshListener {
        /**
         * Called once for a pull released past the distance; the view is the one pulled.
         */
        void onRefreshStarted(View view);
    }

    /**
     * Gives what depends on the kind of activity.
     */
    public static class EnvironmentDelegate {
        /**
         * The context that the header is made with.
         */
        public Context getContextForInflater(Activity activity) {
            return activity;
        }
    }

    /**
     * Makes the header and shows each step of a pull in it.
     */
    public static abstract class HeaderTransformer {

        public abstract View createHeaderView(Context context);

        /** Back to rest: no pull, no refresh. */
        public abstract void onReset();

        /** A pull in progress; 1 is the distance that starts a refresh. */
        public abstract void onPulled(float percentagePulled);

        /** The pull has gone far enough; a release now starts the refresh. */
        public abstract void onReleaseToRefresh();

        public abstract void onRefreshStarted();
    }

    private final Activity mActivity;
    private final Options mOptions;
    private final HeaderTransformer mHeaderTransformer;
    private final View mHeaderView;
    private final WeakHashMap<View, OnRefreshListener> mRefreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private final int mTouchSlop;

    private boolean mEnabled = true;
    private boolean mRefreshing;
    private boolean mPullPossible;
    private boolean mBeingDragged;
    private boolean mReadyToRefresh;
    private float mInitialY;

    protected PullToRefreshAttacher(Activity activity, Options options) {
        mActivity = activity;
        mOptions = options;
        EnvironmentDelegate environmentDelegate = createDefaultEnvironmentDelegate();
        mHeaderTransformer = createDefaultHeaderTransformer();
        mHeaderView = mHeaderTransformer.createHeaderView(environmentDelegate.getContextForInflater(activity));
        mHeaderView.setVisibility(View.GONE);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(mHeaderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mHeaderTransformer.onReset();
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    protected EnvironmentDelegate createDefaultEnvironmentDelegate() {
        return new EnvironmentDelegate();
    }

    protected HeaderTransformer createDefaultHeaderTransformer() {
        return new DefaultHeaderTransformer();
    }

    /**
     * Watches the view for pulls; a view added again gets the new listener.
     */
    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
        view.setOnTouchListener(this);
    }

    public void removeRefreshableView(View view) {
        if (mRefreshableViews.remove(view) != null) {
            view.setOnTouchListener(null);
        }
    }

    /**
     * Shows or ends a refresh without calling any listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        resetTouch();
        if (refreshing) {
            showHeader();
            mHeaderTransformer.onRefreshStarted();
        } else {
            hideHeader();
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * While disabled, pulls are ignored and a pull in progress is dropped.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled && mBeingDragged) {
            resetTouch();
            hideHeader();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!mEnabled || mRefreshing) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetTouch();
                mPullPossible = !view.canScrollVertically(-1);
                mInitialY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPullPossible) {
                    break;
                }
                if (!mBeingDragged) {
                    if (y - mInitialY > mTouchSlop) {
                        mBeingDragged = true;
                        mInitialY = y;
                        showHeader();
                    } else if (mInitialY - y > mTouchSlop) {
                        // The view is being scrolled down its content, not pulled.
                        mPullPossible = false;
                    }
                    break;
                }
                if (y < mInitialY) {
                    // Pushed back above where the pull began: the pull is dropped.
                    resetTouch();
                    hideHeader();
                    break;
                }
                float percentage = (y - mInitialY) / (view.getHeight() * mOptions.refreshScrollDistance);
                if (percentage >= 1f) {
                    if (!mReadyToRefresh) {
                        mReadyToRefresh = true;
                        mHeaderTransformer.onReleaseToRefresh();
                    }
                } else {
                    mReadyToRefresh = false;
                    mHeaderTransformer.onPulled(percentage);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mBeingDragged) {
                    if (mReadyToRefresh) {
                        startRefresh(view);
                    } else {
                        resetTouch();
                        hideHeader();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    resetTouch();
                    hideHeader();
                }
                break;
        }
        // The view keeps its own scrolling and clicks.
        return false;
    }

    private void startRefresh(View view) {
        setRefreshing(true);
        OnRefreshListener listener = mRefreshableViews.get(view);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    private void resetTouch() {
        mPullPossible = false;
        mBeingDragged = false;
        mReadyToRefresh = false;
    }

    /**
     * Places the header at the top of the window's visible part, over the action bar.
     */
    private void showHeader() {
        Rect frame = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHeaderView.getLayoutParams();
        if (lp.topMargin != frame.top) {
            lp.topMargin = frame.top;
            mHeaderView.setLayoutParams(lp);
        }
        // Ends a going-out animation still running; the header stays.
        mHeaderView.clearAnimation();
        if (mHeaderView.getVisibility() != View.VISIBLE) {
            mHeaderView.setVisibility(View.VISIBLE);
            if (mOptions.headerInAnimation != 0) {
                mHeaderView.startAnimation(AnimationUtils.loadAnimation(mActivity, mOptions.headerInAnimation));
            }
        }
    }

    private void hideHeader() {
        if (mHeaderView.getVisibility() != View.VISIBLE) {
            mHeaderTransformer.onReset();
            return;
        }
        if (mOptions.headerOutAnimation == 0) {
            mHeaderView.setVisibility(View.GONE);
            mHeaderTransformer.onReset();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(mActivity, mOptions.headerOutAnimation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A pull or refresh that began during the animation keeps the header.
                if (!mRefreshing && !mBeingDragged) {
                    mHeaderView.setVisibility(View.GONE);
                    mHeaderTransformer.onReset();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mHeaderView.startAnimation(animation);
    }
}
