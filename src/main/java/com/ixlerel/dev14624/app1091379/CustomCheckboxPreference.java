/*
 * A checkbox preference whose title can wrap onto several lines instead of being cut to one; all
 * other behaviour comes from CheckBoxPreference.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {


    /**
     * Each constructor passes its arguments unchanged to the matching CheckBoxPreference
     * constructor, so the preference can be inflated from XML with or without a style.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A custom layout may lack a view with this id, so nothing is changed when the lookup
        // returns null.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
