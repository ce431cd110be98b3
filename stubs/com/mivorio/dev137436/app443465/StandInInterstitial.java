// Stand-in for the interstitial ad networks, which are not part of this build. It is ready once
// initialized and shows nothing: a show closes at once and reports that no ad is showing.
package com.mivorio.dev137436.app443465;

import android.app.Activity;

final class StandInInterstitial extends InterstitialHelperBase
{
    private boolean ready;

    @Override
    protected DisplayTiming getDisplayTiming()
    {
        return DisplayTiming.RUN_ON_CLOSED;
    }

    @Override
    protected boolean canShow(Activity activity)
    {
        return !activity.isFinishing();
    }

    @Override
    protected boolean isReady()
    {
        return ready;
    }

    @Override
    protected void prepare()
    {
        // Ready at once, with no load request and no load callback, where an ad network loads
        // asynchronously.
        ready = true;
    }

    @Override
    protected boolean showAd(Activity activity)
    {
        onClosed();
        return false;
    }

    @Override
    void release()
    {
        super.release();
        ready = false;
    }
}
