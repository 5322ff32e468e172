package com.nornevik.wp.view.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.multidevicecloud.R;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * The default header in the app's own look: the default_header layout, made with the action bar's
 * themed context so that it matches the action bar it covers, and the app's texts.
 */
public class AbsDefaultHeaderTransformer extends DefaultHeaderTransformer {

    @Override
    public View createHeaderView(Context context) {
        View header = LayoutInflater.from(context).inflate(R.layout.default_header, null);
        mHeaderTextView = (TextView) header.findViewById(R.id.ptr_text);
        mHeaderProgressBar = (ProgressBar) header.findViewById(R.id.ptr_progress);
        mPullRefreshLabel = context.getString(R.string.pull_to_refresh_pull_label);
        mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        return header;
    }
}
