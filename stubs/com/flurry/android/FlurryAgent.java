// Stand-in for the Flurry analytics SDK's FlurryAgent, which is not part of this build. It keeps
// one session; while it is active, events and session properties are written to the log. Unlike
// the SDK, start opens the session for a listener and onEndSession takes no Context, as the app
// calls them.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
    private static final String TAG = "Analytics";

    private static boolean active;

    private FlurryAgent() {}

    /** Starts the session and tells the listener. */
    public static void start(FlurryAgentListener listener)
    {
        active = true;
        Log.i(TAG, "session started");
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** Whether a session is active. */
    public static boolean isSessionActive()
    {
        return active;
    }

    /** Logs an event; outside a session it is dropped. */
    public static void logEvent(String event, Map<String, String> params)
    {
        // Returns nothing, where the SDK's logEvent returns a FlurryEventRecordStatus that says
        // whether the event was recorded.
        if (active) {
            Log.i(TAG, "event " + event + " " + params);
        }
    }

    /** Sets a session property; outside a session it is dropped. */
    public static void addSessionProperty(String name, String value)
    {
        if (active) {
            Log.i(TAG, "property " + name + "=" + value);
        }
    }

    /** Ends the session. */
    public static void onEndSession()
    {
        if (active) {
            active = false;
            Log.i(TAG, "session ended");
        }
    }
}
