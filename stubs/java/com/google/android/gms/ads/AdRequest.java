// Stand-in for the Google Mobile Ads request (ad service stand-in: it asks for nothing).
package com.google.android.gms.ads;

public final class AdRequest {
    /**
     * This builder has no options, so every request is empty.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
