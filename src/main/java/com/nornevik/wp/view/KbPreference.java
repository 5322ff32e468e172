/*
 * Preference whose row is inflated from the kb_preference layout instead of the default one; the
 * constructors only forward to Preference.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.multidevicecloud.R;

public class KbPreference extends Preference {

    public KbPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KbPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KbPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// attachToRoot is false, so the parent supplies layout params only and the caller places
    	// the returned row.
    	View layout = layoutInflater.inflate(R.layout.kb_preference, parent, false);
        return layout;   
    }
}
