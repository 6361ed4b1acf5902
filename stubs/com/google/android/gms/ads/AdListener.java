// Stand-in for the AdMob SDK's AdListener (Google Mobile Ads, not served here), with the callbacks
// the screens override; the stand-ins only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    // clicked
    public void N() {
    }

    // closed
    public void n() {
    }

    public void s() {
    }

    public void t() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
