// Stand-in for the Google Mobile Ads entry point (ad service stand-in: it configures nothing).
package com.google.android.gms.ads;

public final class MobileAds {
    /**
     * The configuration is ignored here, while the real call applies it to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
