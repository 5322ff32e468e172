/*
 * Preference whose row is inflated from kb_title_preference, the layout that KbPreferenceCategory
 * also uses; the constructors only forward.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.multidevicecloud.R;

public class KbTitlePreference extends Preference {

    public KbTitlePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KbTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KbTitlePreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The parent only shapes the layout params; the row is returned unattached.
    	View layout = layoutInflater.inflate(R.layout.kb_title_preference, parent, false);
        return layout;   
    }
}
