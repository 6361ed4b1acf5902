// Stand-in for the Audience Network SDK's AdOptionsView (Facebook ads, not served here): the
// "ad choices" icon of a native ad, drawn here as a plain square of the icon colour.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    private int sizeDp = 23;

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) {
        setBackgroundColor(color);
    }

    public void setSingleIcon(boolean single) {
    }

    public void setIconSizeDp(int sizeDp) {
        this.sizeDp = sizeDp;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int px = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(px, px);
    }
}
