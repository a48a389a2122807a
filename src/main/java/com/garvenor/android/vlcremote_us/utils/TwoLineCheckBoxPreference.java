/*
 * A checkbox preference whose title can wrap over several lines instead of being cut to one; its
 * three constructors only pass through to CheckBoxPreference.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLineCheckBoxPreference extends CheckBoxPreference {
    public TwoLineCheckBoxPreference(Context context) {
        super(context);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        // The lookup is guarded because the bound layout might not contain the standard title
        // view.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
