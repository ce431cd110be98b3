/*
 * Opens a Flurry analytics session only when none is active, so repeated activity starts never
 * open a second one.
 */
package com.mivorio.dev137436.app443465;

import com.flurry.android.FlurryAgent;

/**
 * The analytics session. start() opens it with Analytics.SessionListener as the listener, which
 * logs the app_launch event; while a session is open it is left as it is.
 */
final class AppSession
{
    static void start()
    {
        if (!FlurryAgent.isSessionActive()) {
            FlurryAgent.start(new Analytics.SessionListener());
        }
    }
}
