// Stand-in for the Audience Network SDK's NativeBannerAd (Facebook ads, not served here); see
// NativeAdBase.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Keeps only the view; unlike the SDK, no clicks are wired.
     */
    public void registerViewForInteraction(View view, MediaView iconView, List<View> clickableViews) {
        registeredView = view;
    }
}
