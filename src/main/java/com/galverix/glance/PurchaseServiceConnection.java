/*
 * Keeps the bound interface in SettingActivity.billingService, a static field separate from
 * BaseActivity's. It then asks the service for a buy intent for itemId and sends it. Disconnecting
 * sets that field to null.
 */
package com.galverix.glance;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.util.Logger;

/**
 * Binds the Play billing service for SettingActivity and, once bound, starts buying one item.
 */
class PurchaseServiceConnection implements ServiceConnection {
    private final SettingActivity activity;
    private final String itemId;

    PurchaseServiceConnection(SettingActivity activity, String itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // Set before the buy request, so the field holds the service even if the request below
            // fails.
            SettingActivity.billingService = IInAppBillingService.Stub.asInterface(service);
            // Uses billing API version 3, type inapp and a null developer payload; a null bundle
            // or a missing BUY_INTENT ends in the catch and is only logged.
            Bundle buyIntentBundle = SettingActivity.billingService.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", null);
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            buyIntent.send(0);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        SettingActivity.billingService = null;
    }
}
