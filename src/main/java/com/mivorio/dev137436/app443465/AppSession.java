package com.mivorio.dev137436.app443465;

import com.flurry.android.a;

/**
 * The analytics session. start() opens it with Analytics$1 as the listener, which logs the
 * app_launch event; while a session is open it is left as it is.
 */
final class AppSession
{
    static void start()
    {
        if (!a.a()) {
            a.start(new Analytics$1());
        }
    }
}
