/*
 * Preference whose row is inflated from the kb_footer_preference layout; the constructors only
 * forward to Preference.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.multidevicecloud.R;

public class KbFooterPreference extends Preference {

    public KbFooterPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KbFooterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KbFooterPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Passing the parent with attachToRoot false sizes the row's layout params against the
    	// parent but returns the view unattached for the caller to place.
    	View layout = layoutInflater.inflate(R.layout.kb_footer_preference, parent, false);
        return layout;   
    }
}
