/*
 * Returns a new interstitial helper on each select call and counts those calls in picks, which
 * reset sets back to zero.
 */
package com.mivorio.dev137436.app443465;

/**
 * Picks the interstitial network. The ad networks are not part of this app, so every pick is a
 * fresh stand-in network (stubs/); a switch therefore drops the old helper's state.
 */
final class NetworkSelector
{
    /** Picks made since initializeAds reset the selector. */
    static int picks;

    static void reset()
    {
        picks = 0;
    }

    static InterstitialHelperBase select()
    {
        picks++;
        return new StandInInterstitial();
    }
}
