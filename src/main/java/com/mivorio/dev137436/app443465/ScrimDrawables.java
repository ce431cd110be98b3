/*
 * Returns a new top-to-bottom gradient drawable on every call, running between the two ARGB
 * colours given, so each caller gets its own instance.
 */
package com.mivorio.dev137436.app443465;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The scrim that showBannerAd puts behind the banner when the activity has a background image:
 * clear at the top, darkening towards the banner at the bottom so the image does not fight it.
 */
final class ScrimDrawables
{
    static Drawable create()
    {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0x99000000 });
    }
}
