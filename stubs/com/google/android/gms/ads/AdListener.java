// Stand-in for Google Play services' com.google.android.gms.ads.AdListener (only onAdLoaded is used).
// The ad stand-ins never load an ad, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
