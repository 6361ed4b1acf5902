// Stand-in for the AdMob SDK's native ad (Google Mobile Ads, not served here). No instance is ever
// made: the stand-in loader fills no ad.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    // destroy()
    public abstract void a();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
