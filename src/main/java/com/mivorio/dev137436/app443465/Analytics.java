/*
 * Sends Flurry analytics events: page views with an optional activity type, banner ad events, and
 * an app_launch event plus a session property from the session listener. Every event is tagged
 * with the fixed package name. Whether anything is sent depends only on FlurryAgent reporting an
 * active session, so calls made before a session starts send nothing.
 */
package com.mivorio.dev137436.app443465;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method checks isEnabled first, so nothing is sent to FlurryAgent while it returns false.
 */
public final class Analytics {
    public static void logPageView(String activityMethod) {
        if (isEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            // A null or empty activity type leaves the key out, so the event carries only
            // package_name.
            if (activityMethod != null && !activityMethod.equals("")) {
                params.put("activity_type", activityMethod);
            }
            FlurryAgent.logEvent("page_view", params);
        }
    }

    public static boolean isEnabled() {
        // Enabled state is not stored in this class; it follows whatever FlurryAgent reports about
        // the current session.
        return FlurryAgent.isSessionActive();
    }

    public static void endSession() {
        if (isEnabled())
            FlurryAgent.onEndSession();
    }

    public static void logBannerAd() {
        if (isEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            FlurryAgent.logEvent("banner_ad", params);
        }
    }

    /**
     * Each call to onSessionStarted() logs one app_launch event that carries the package name.
     */
    static final class SessionListener implements FlurryAgentListener {
        @Override
        public final void onSessionStarted() {
            // The property is set before the event is logged, so it is already on the session when
            // app_launch is sent.
            FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app443465");
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            FlurryAgent.logEvent("app_launch", params);
        }
    }
}
