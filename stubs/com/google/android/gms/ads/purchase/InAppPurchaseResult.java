// Stand-in for Google Play services' com.google.android.gms.ads.purchase.InAppPurchaseResult,
// the result handed to PlayStorePurchaseListener.onInAppPurchaseFinished.
package com.google.android.gms.ads.purchase;

import android.content.Intent;

public interface InAppPurchaseResult {
    void finishPurchase();

    String getProductId();

    Intent getPurchaseData();

    int getResultCode();
}
