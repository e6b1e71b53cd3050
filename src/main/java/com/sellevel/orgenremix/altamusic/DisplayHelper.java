package com.sellevel.orgenremix.altamusic;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the layout managers need to know of the screen.
 */
public final class DisplayHelper
{
    /**
     * Whether the screen-size bucket is large or bigger.
     */
    static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
