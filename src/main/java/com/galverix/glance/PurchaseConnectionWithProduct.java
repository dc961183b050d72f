/*
 * Makes the bind itself start the purchase. The parent stores the service first, then this class
 * asks it for a buy intent for sku and sends it.
 */
package com.galverix.glance;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;

import com.galverix.glance.util.Logger;

/**
 * BaseActivity.purchase's connection when the billing service was not yet bound: once connected
 * it asks for the buy intent of the product and starts it.
 */
public class PurchaseConnectionWithProduct extends PurchaseConnection {
    private final String sku;

    public PurchaseConnectionWithProduct(BaseActivity activity, String sku) {
        super(activity);
        this.sku = sku;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Must run first, because the next line reads BaseActivity.billingService, which the
        // parent sets.
        super.onServiceConnected(name, service);
        try {
            // Uses billing API version 3, type inapp and no developer payload; any failure,
            // including a missing BUY_INTENT, is only logged.
            Bundle buyIntentBundle = BaseActivity.billingService.getBuyIntent(3, activity.getPackageName(), sku, "inapp", null);
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            buyIntent.send(0);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
