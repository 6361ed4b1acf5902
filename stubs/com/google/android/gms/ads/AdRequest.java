// Stand-in for the AdMob SDK's AdRequest (Google Mobile Ads, not served here): what a load asks for.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    final Location location;

    private AdRequest(Builder builder) {
        location = builder.location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        // build()
        public AdRequest c() {
            return new AdRequest(this);
        }
    }
}
