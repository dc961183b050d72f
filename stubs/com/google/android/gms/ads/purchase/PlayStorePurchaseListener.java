// Stand-in for Google Play services' com.google.android.gms.ads.purchase.PlayStorePurchaseListener
// (in-app purchases started from an ad). No ad service is rebuilt here, so nothing calls it.
package com.google.android.gms.ads.purchase;

public interface PlayStorePurchaseListener {
    boolean isValidPurchase(String productId);

    void onInAppPurchaseFinished(InAppPurchaseResult result);
}
