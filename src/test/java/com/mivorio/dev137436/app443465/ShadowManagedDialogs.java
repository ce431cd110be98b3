/*
 * Replaces the Activity shadow's showDialog and removeDialog so the framework's own Activity code
 * runs for managed dialogs. Each call goes through a reflector whose @Direct methods invoke the
 * real, unshadowed implementation on the activity Robolectric injects.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: Robolectric keeps showDialog's dialogs in a map of its own whose removeDialog dismisses
 * nothing and which is neither saved nor restored; Android's Activity dismisses on removeDialog and saves
 * and restores the managed dialogs. This runs Android's own code for them, for every test
 * (robolectric.properties names it).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct skips the shadow; without it the call would land back in this method and
        // recurse.
        return reflector(Android.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Android.class, activity).removeDialog(id);
    }

    /**
     * Reflector interface bound to Activity, listing only the two methods passed through.
     */
    @ForType(Activity.class)
    interface Android {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
