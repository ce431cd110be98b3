/*
 * Repeats a task on a Handler while a flag is set. The wrapped runnable runs the task, then
 * reposts itself 500 ms later as long as running is still true.
 */
package com.mivorio.dev137436.app443465;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The caller posts runnable once and sets
 * running; clearing running (or removing the callbacks) ends the series.
 */
public class BlinkController {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    public BlinkController(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is checked after the task runs, so a task that clears running still
                // finishes its current call and then stops the series.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
