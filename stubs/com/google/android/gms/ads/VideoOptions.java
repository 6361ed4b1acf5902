// Stand-in for the AdMob SDK's VideoOptions (Google Mobile Ads, not served here).
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static final class Builder {
        private boolean startMuted = true;

        // setStartMuted(b)
        public Builder b(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        // build()
        public VideoOptions a() {
            return new VideoOptions(startMuted);
        }
    }
}
