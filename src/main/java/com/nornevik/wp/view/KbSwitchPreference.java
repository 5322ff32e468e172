package com.nornevik.wp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.samsung.multidevicecloud.R;

/**
 * Switch row in the app's kb_preference_switch layout; it behaves as KbCheckBoxPreference: a
 * click on the row does not toggle it, and a tap on the switch itself goes to the click listener
 * or else to the change listener.
 */
public class KbSwitchPreference extends KbCheckBoxPreference {

    public KbSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.kb_preference_switch;
    }
}
