// Stand-in for the Audience Network SDK's entry point (Facebook ads, not served here): it only
// records that the SDK was started; no ad network is contacted.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        if (!initialized)
            Log.i("AudienceNetworkAds", "initialized (stand-in: no ad fills)");
        initialized = true;
    }
}
