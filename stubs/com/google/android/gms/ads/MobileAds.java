// Stand-in for the AdMob SDK's MobileAds entry point (Google Mobile Ads, not served here): it only
// records that the SDK was started; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        if (!initialized)
            Log.i("MobileAds", "initialized (stand-in: no ad fills)");
        initialized = true;
    }
}
