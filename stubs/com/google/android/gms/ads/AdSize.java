// Stand-in for Google Play services' com.google.android.gms.ads.AdSize (only the BANNER size is used).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the real banner size of 320x50.
     */
    public static final AdSize BANNER = new AdSize();
}
