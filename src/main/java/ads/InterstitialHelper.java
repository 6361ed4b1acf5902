package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;

// Holds at most one loaded interstitial: init loads it, show shows it (or loads again when there is
// none), release drops it. Nothing is loaded or shown once the user has purchased.
public class InterstitialHelper {
    /**
     * A single shared instance, so every screen sees the same loaded ad.
     */
    public static final InterstitialHelper INSTANCE = new InterstitialHelper();

    private InterstitialAd loadedAd;
    private boolean loading;

    private InterstitialHelper() {
    }

    public void init(Context context) {
        load(context.getApplicationContext());
    }

    // callerPosition (the chapters screen passes its book number) is logged with the show
    public void show(Context context, int callerPosition) {
        if (!AppHelper.INSTANCE.canShowExtras(context))
            return;
        // The ad is taken out before show, so it is never shown twice. The next show finds none
        // and loads a fresh one. A context that is not an Activity cannot show, so it only loads.
        if (loadedAd != null && context instanceof Activity) {
            InterstitialAd ad = loadedAd;
            loadedAd = null;
            Log.d("InterstitialHelper", "show at " + callerPosition);
            ad.show((Activity) context);
        } else {
            load(context.getApplicationContext());
        }
    }

    // Safe to call twice: the chapters screen releases in both onStop and onDestroy.
    public void release() {
        // A load still in flight will still store its ad when it answers.
        loadedAd = null;
    }

    /**
     * loading stops two calls from starting two requests before the first one answers. After a
     * failure, the next init or show tries again.
     */
    private void load(Context context) {
        if (loading || loadedAd != null || !AppHelper.INSTANCE.canShowExtras(context))
            return;
        loading = true;
        InterstitialAd.load(context, context.getString(R.string.interstitial_unit), new AdRequest.Builder().c(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        loadedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                        Log.d("InterstitialHelper", "not loaded: " + error);
                    }
                });
    }
}
