/*
 * Gates AppSession.start behind a static flag: activity starts before startTracking open no
 * session, and every start after it calls AppSession.start, which skips a session that is already
 * open.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;

/**
 * Keeps the analytics session open while the app's activities run. showBannerAd ends the session
 * when it picks a banner, so each activity start opens it again once tracking has begun.
 */
final class ActivityTracker
{
    /**
     * Static and has no locking; it is never set back to false once startTracking has run.
     */
    static boolean tracking;

    static void startTracking()
    {
        tracking = true;
    }

    static void onStarted()
    {
        if (tracking) {
            AppSession.start();
        }
    }

    // Stops, pauses, resumes and destroys leave the session as it is: Analytics.endSession and the
    // next start decide it.
    static void onStopped() {}

    static void onPaused(Activity activity) {}

    static void onResumed(Activity activity) {}

    static void onDestroyed(Activity activity) {}
}
