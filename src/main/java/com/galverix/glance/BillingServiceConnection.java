/*
 * Binding the Play billing service stores its interface in the static
 * SettingActivity.billingService, and disconnecting clears it, so any user must check it for null
 * first.
 */
package com.galverix.glance;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.util.Logger;

/**
 * Keeps SettingActivity.billingService while the Play billing service is bound.
 */
class BillingServiceConnection implements ServiceConnection {
    /**
     * The activity argument is not kept. The connection writes only the static field.
     */
    BillingServiceConnection(SettingActivity activity) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug("initPurchaseService connected");
        SettingActivity.billingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Set to null on disconnect, so any later billing call must expect no service.
        SettingActivity.billingService = null;
    }
}
