// Stand-in for the Flurry analytics SDK (FlurryAgent), which is not part of this build. It keeps
// one session; while it is active, events and session properties are written to the log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class a
{
    private static final String TAG = "Analytics";

    private static boolean active;

    private a() {}

    /** Starts the session and tells the listener. */
    public static void start(b listener)
    {
        active = true;
        Log.i(TAG, "session started");
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static boolean a()
    {
        return active;
    }

    /** Logs an event; outside a session it is dropped. */
    public static void a(String event, Map<String, String> params)
    {
        if (active) {
            Log.i(TAG, "event " + event + " " + params);
        }
    }

    /** Sets a session property; outside a session it is dropped. */
    public static void a(String name, String value)
    {
        if (active) {
            Log.i(TAG, "property " + name + "=" + value);
        }
    }

    /** Ends the session. */
    public static void b()
    {
        if (active) {
            active = false;
            Log.i(TAG, "session ended");
        }
    }
}
