/*
 * Puts the bound billing interface in the static BaseActivity.billingService on connect and sets
 * it to null on disconnect, so code reading that field sees null while the service is not bound.
 * Subclasses add their own work after connecting.
 */
package com.galverix.glance;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.util.Logger;

/**
 * BaseActivity's connection to Google Play's billing service: keeps the bound service in
 * BaseActivity.billingService while connected.
 */
public class PurchaseConnection implements ServiceConnection {
    /**
     * Protected so that subclasses can reach the activity, for example for its package name.
     */
    protected final BaseActivity activity;

    public PurchaseConnection(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug("initPurchaseService connected");
        BaseActivity.billingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        BaseActivity.billingService = null;
    }
}
