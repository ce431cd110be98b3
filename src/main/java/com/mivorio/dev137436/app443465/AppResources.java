/*
 * Static helpers that read the app label and a screen's theme resource from the package manager;
 * the class cannot be instantiated.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The app's name and the theme a screen runs with. */
final class AppResources {

    private AppResources() {
    }

    /**
     * The application label. Callers pass the screen's theme id (getThemeId); the label is not
     * themed, so every theme gets the same name.
     */
    static String getAppName(Context context, int themeResId) {
        // themeResId is not used here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme of the activity as declared in the manifest (its own, else the application's). */
    static int getThemeId(Context context) {
        // Only an Activity has a component name to look up; any other context goes straight to the
        // application theme.
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: fall back to the application theme.
            }
        }
        // This is 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }
}
