package com.sellevel.orgenremix.altamusic;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom Checkbox Preference that disables the singleLine property on the title
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

    /**
     * Runs on every bind because rows are recycled, so the setting is applied again each time.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The lookup gives null when the layout has no such view.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // allow an unlimited number of lines of text
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
