// Stand-in for the Audience Network SDK's AdOptionsView (Facebook ads, not served here): the
// "ad choices" icon of a native ad, here a plain view in the icon colour.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) {
        setBackgroundColor(color);
    }

    public void setSingleIcon(boolean single) {
    }

    /**
     * Ignored here; the SDK resizes the icon.
     */
    public void setIconSizeDp(int sizeDp) {
    }
}
