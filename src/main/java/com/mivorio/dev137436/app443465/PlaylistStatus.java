/*
 * Lists the states a playlist job can pass through. Loading and expanding each have in-progress,
 * success, error and cancelled values, and saving has all of these except cancelled.
 */
package com.mivorio.dev137436.app443465;

/**
 * Progress and outcome of the playlist manager's load, expand and save jobs. The names are stored
 * in the manager's preferences, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
