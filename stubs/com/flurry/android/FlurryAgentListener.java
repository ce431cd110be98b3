// Stand-in for the Flurry analytics SDK's FlurryAgentListener, which is not part of this build.
package com.flurry.android;

public interface FlurryAgentListener
{
    /** The session has started. */
    void onSessionStarted();
}
