// Stand-in for the Google Mobile Ads SDK, which is not part of this build: initialize only logs,
// and no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds
{
    private MobileAds() {}

    public static void initialize(Context context, String applicationCode)
    {
        Log.i("MobileAds", "initialize " + applicationCode + " (stand-in, no ads)");
    }
}
