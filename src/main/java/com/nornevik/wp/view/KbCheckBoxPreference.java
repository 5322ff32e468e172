package com.nornevik.wp.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.samsung.multidevicecloud.R;

/**
 * Check box row in the app's kb_preference_checkbox layout. A click on the row does not toggle
 * it: the row click goes only to the click listener or the intent. A tap on the check box itself
 * is a click on the row where there is a click listener (it sets the state itself, or opens the
 * screen that does); otherwise the change listener acts on the new state and the row takes it,
 * since the app's listeners return false after acting. The check box then shows the row's state.
 */
public class KbCheckBoxPreference extends CheckBoxPreference {

    public KbCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(getRowLayout(), parent, false);
    }

    protected int getRowLayout() {
        return R.layout.kb_preference_checkbox;
    }

    @Override
    protected void onBindView(View view) {
        CompoundButton sWidget = (CompoundButton) view.findViewById(android.R.id.checkbox);
        // A recycled row still has the listener of its last binding, maybe of another preference.
        sWidget.setOnCheckedChangeListener(null);
        super.onBindView(view);
        sWidget.setChecked(isChecked());
        sWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked == isChecked()) {
                    return;
                }
                if (getOnPreferenceClickListener() != null) {
                    getOnPreferenceClickListener().onPreferenceClick(KbCheckBoxPreference.this);
                } else {
                    callChangeListener(checked);
                    setChecked(checked);
                }
                buttonView.setChecked(isChecked());
            }
        });
    }

    @Override
    protected void onClick() {
        // The row click leaves the state alone; see the class comment.
    }
}
