// Stand-in for the Google Mobile Ads listener (ad service stand-in: no ad ever loads, so it is never called).
package com.google.android.gms.ads;

/**
 * This stub lacks the real listener's failure, click and impression callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
