/*
 * Starts a stored animation on a view when run, holding the view only weakly so a queued runnable
 * does not keep it alive.
 */
package com.mivorio.dev137436.app443465;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation a = this.animation;

        // Does nothing if the view was collected, no animation was given, or the view is GONE.
        if (view != null && a != null && view.getVisibility() != View.GONE)
            view.startAnimation(a);
    }
}
