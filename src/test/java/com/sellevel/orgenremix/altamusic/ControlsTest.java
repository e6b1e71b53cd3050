/*
 * Checks that ColumnGridLayoutManager raises its span count to fit a wide list on a large screen
 * and keeps the given count on a normal one, and that CustomCheckboxPreference lifts its title's
 * single-line limit when bound.
 */
package com.sellevel.orgenremix.altamusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /**
     * A list 1600 pixels wide in a window; it has no width yet when it is first attached, and is
     * then detached and attached again.
     */
    private static ColumnGridLayoutManager layOut(int spanCount)
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        list.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // Fixed at 1600 by 400 pixels for the first attach.
        frame.addView(list, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        // Runs the pending layout pass so the manager sees the list attached.
        shadowOf(Looper.getMainLooper()).idle();
        frame.removeView(list);
        // Added back with the frame's default layout params, so the second attach measures the
        // list anew.
        frame.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void onALargeScreenTheColumnsFollowTheListWidth()
    {
        // Asked for three columns, the manager ends with four on the xlarge screen, following the
        // 1600-pixel list.
        assertEquals(4, layOut(3).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void onASmallerScreenTheSpanStays()
    {
        // On a normal-size screen the requested three stay.
        assertEquals(3, layOut(3).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleIsNotSingleLine()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout row = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Starts single-line so the check below shows that binding changed it.
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Integer.MAX_VALUE max lines means the title wraps with no line limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
