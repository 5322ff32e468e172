package com.nornevik.wp.view.actionbarpulltorefresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import com.samsung.multidevicecloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A pull down from the top of a list, released past the distance, refreshes once; no second
 * refresh starts until the first is complete, and none while disabled or for a short pull.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class PullToRefreshTest {

    private Activity mActivity;
    private ListView mList;
    private PullToRefreshAttacher mAttacher;
    private int mRefreshes;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new ListView(mActivity);
        mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c" }));
        mActivity.setContentView(mList);
        ShadowLooper.idleMainLooper();
        mAttacher = PullToRefreshAttacher.get(mActivity,
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options());
        mAttacher.addRefreshableView(mList, new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                mRefreshes++;
            }
        });
    }

    /** Drags the finger down by the given part of the list's height and lifts it. */
    private void pull(float partOfHeight) {
        long time = SystemClock.uptimeMillis();
        float end = 10 + mList.getHeight() * partOfHeight;
        mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (float y = 10; y <= end; y += 20) {
            mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, end, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, end, 0));
    }

    private TextView headerText() {
        return (TextView) mActivity.getWindow().getDecorView().findViewById(R.id.ptr_text);
    }

    @Test
    public void pullRefreshesOnceUntilComplete() {
        pull(0.2f);
        assertEquals(0, mRefreshes);

        pull(0.8f);
        assertEquals(1, mRefreshes);
        assertEquals(mActivity.getString(R.string.pull_to_refresh_refreshing_label), headerText().getText().toString());
        pull(0.8f);
        assertEquals(1, mRefreshes);

        mAttacher.setRefreshComplete();
        assertEquals(View.GONE, ((View) headerText().getParent().getParent()).getVisibility());
        pull(0.8f);
        assertEquals(2, mRefreshes);

        mAttacher.setRefreshComplete();
        mAttacher.setEnabled(false);
        pull(0.8f);
        assertEquals(2, mRefreshes);
    }
}
