/*
 * Preference category header whose view is inflated from kb_title_preference, the same layout that
 * KbTitlePreference uses. The constructors forward to PreferenceCategory and keep the given
 * context.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.multidevicecloud.R;

public class KbPreferenceCategory extends PreferenceCategory {

	
	private Context mContext;
	
    public KbPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public KbPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public KbPreferenceCategory(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The parent is passed only for layout params; the header view is returned unattached.
    	View layout = layoutInflater.inflate(R.layout.kb_title_preference, parent, false);
        return layout;   
    }
}
