// Stand-in for the Flurry analytics SDK (FlurryAgentListener), which is not part of this build.
package com.flurry.android;

public interface b
{
    /** The session has started. */
    void a();
}
