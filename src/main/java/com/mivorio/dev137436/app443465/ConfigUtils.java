/*
 * Reads layout hints from the current resources configuration.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Layout choices read from the device configuration.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * The content layout mode is the screen size class, one of Configuration.SCREENLAYOUT_SIZE_SMALL,
     * NORMAL, LARGE or XLARGE (UNDEFINED when unknown), so a screen can choose a wider layout.
     */
    public static int getContentLayoutMode(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the long-screen and
        // layout-direction bits packed beside them.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
