/*
 * Holds static banner settings that every screen shares. load fills fixed defaults, refresh
 * (through onStart) loads them only the first time, and updateChances counts a roll and clamps
 * both chances. Each create method logs a banner to Analytics before returning a NoOp banner, and
 * the secondary one cycles through three kinds. All state is static and has no locking.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;

/**
 * Banner settings, shared by every screen. The banner networks are not part of this app, so the
 * banners handed out are the NoOp ones, which never show. A roll below primaryChance picks the
 * primary banner; otherwise a roll below secondaryChance picks the secondary (showBannerAd).
 */
public class AdConfig
{
    static boolean bannersEnabled;
    static boolean primaryBlocked;
    static int primaryChance;
    static boolean secondaryEnabled;
    static int secondaryChance;
    /** Rolls since a banner was last handed out (showBannerAd resets it). */
    static int bannerCounter;

    private static boolean loaded;
    /**
     * Counts the secondary banners handed out, and its value modulo 3 picks the kind; load does
     * not reset it, so the cycle carries on across loads.
     */
    private static int secondaryTurn;

    /**
     * Overwrites any chance changed since and resets bannerCounter to 0, but leaves secondaryTurn
     * as it is.
     */
    static void load()
    {
        bannersEnabled = true;
        primaryBlocked = false;
        primaryChance = 50;
        secondaryEnabled = true;
        secondaryChance = 100;
        bannerCounter = 0;
        loaded = true;
    }

    static void refresh()
    {
        if (!loaded) {
            load();
        }
    }

    /** Counts the roll and keeps both chances within 0..100. */
    static void updateChances()
    {
        bannerCounter++;
        // Example: a chance of 130 becomes 100 and a chance of -5 becomes 0.
        primaryChance = Math.max(0, Math.min(100, primaryChance));
        secondaryChance = Math.max(0, Math.min(100, secondaryChance));
    }

    static BannerAdBase createPrimaryBanner()
    {
        Analytics.logBannerAd();
        return new NoOpBannerAd();
    }

    /** The secondary slot takes the inline, native and promo banners in turn. */
    static BannerAdBase createSecondaryBanner()
    {
        Analytics.logBannerAd();
        // Example: turns 0, 1, 2 and 3 give inline, native, promo and then inline again.
        switch (secondaryTurn++ % 3) {
            case 0:
                return new NoOpInlineAd();
            case 1:
                return new NoOpNativeAd();
            default:
                return new NoOpPromoAd();
        }
    }

    /** The banner sources the settings allow: the primary unless blocked, the secondary if enabled. */
    static int countBanners()
    {
        // Gives 0, 1 or 2; with the defaults from load it is 2.
        return (primaryBlocked ? 0 : 1) + (secondaryEnabled ? 1 : 0);
    }

    static void onStart()
    {
        refresh();
    }

    // The NoOp banners hold no ad views, so there is nothing to stop, pause, resume or destroy.
    static void onStop() {}

    static void onPaused(Activity activity) {}

    static void onResumed(Activity activity) {}

    static void onDestroyed(Activity activity) {}
}
