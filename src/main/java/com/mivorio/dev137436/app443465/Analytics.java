package com.mivorio.dev137436.app443465;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method checks isEnabled first, so nothing is sent to the Flurry class while it returns
 * false.
 */
public final class Analytics {
    public static void logPageView(String activityMethod) {
        if (isEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            // Null or empty input leaves out the activity_type key rather than sending an empty
            // value.
            if (activityMethod != null && !activityMethod.equals("")) {
                params.put("activity_type", activityMethod);
            }
            a.a("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (isEnabled())
            a.b();
    }

    public static void logBannerAd() {
        if (isEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            a.a("banner_ad", params);
        }
    }
}
