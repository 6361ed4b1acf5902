// Stand-in for the Audience Network SDK's Ad (Facebook ads, not served here).
package com.facebook.ads;

public interface Ad {
    void destroy();
}
