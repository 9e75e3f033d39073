// Stand-in for the Google Mobile Ads banner size (ad service stand-in: it shows nothing).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * In this stub, BANNER lacks the real 320×50 dp size.
     */
    public static final AdSize BANNER = new AdSize();
}
