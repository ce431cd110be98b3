/*
 * Lets the screen cancel any running lookup through one type, whichever task class does the work.
 */
package com.mivorio.dev137436.app443465;

/**
 * A running track-info lookup that the screen can stop (progress dialog cancelled, activity
 * destroyed). AsyncTask.cancel satisfies it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
