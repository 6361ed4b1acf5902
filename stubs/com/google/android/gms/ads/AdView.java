// Stand-in for the AdMob SDK's banner AdView (Google Mobile Ads, not served here). It fills no ad:
// a load answers the listener with "No fill." on the main thread, so the screen's fallback runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // The screens set the listener after loadAd: it is read when the answer is delivered.
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null)
                    listener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    // destroy(): no answer reaches a destroyed view
    public void a() {
        destroyed = true;
        listener = null;
    }

    // pause(): no ad is shown, so there is nothing to refresh
    public void c() {
    }

    // resume()
    public void d() {
    }
}
