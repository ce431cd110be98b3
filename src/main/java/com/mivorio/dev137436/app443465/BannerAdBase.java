/*
 * Abstract banner network: subclasses report whether an ad is loaded, whether it fits a given
 * parent view and how tall it is, and attach it to a ViewGroup. The two fields stay
 * package-visible so the code handing banners out can set them.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network handed out by AdConfig. showBannerAd gives it the config and clears
 * pendingRefresh before calling show.
 */
public abstract class BannerAdBase
{
    AdConfig adConfig;
    boolean pendingRefresh;

    protected abstract boolean isReady();

    protected abstract boolean canShowIn(Activity activity, View parent);

    /** Returns true when the banner is shown in parent. */
    public abstract boolean show(Activity activity, ViewGroup parent, AdPlacement.AdFormat formatUsed);

    protected abstract int getAdHeight();
}
