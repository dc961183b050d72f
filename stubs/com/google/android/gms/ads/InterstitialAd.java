// Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd.
// No ad service is rebuilt here: an ad is never loading nor loaded, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad ever loads, so the listener is never told. */
    public void setAdListener(AdListener adListener) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
