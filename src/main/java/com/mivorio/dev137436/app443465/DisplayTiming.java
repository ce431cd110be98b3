/*
 * Lists the points, relative to an interstitial's display, at which a caller's action can run.
 */
package com.mivorio.dev137436.app443465;

/**
 * When InterstitialHelperBase.show runs the caller's action: before the ad, after the show call,
 * when the ad closes, or when it closes or fails.
 */
public enum DisplayTiming
{
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
