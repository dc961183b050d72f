// Stand-in for Google Play's in-app billing AIDL interface com.android.vending.billing.IInAppBillingService
// (billing API 3). In-app billing is not rebuilt here: this stand-in answers "unpaid". getPurchases lists
// no item (RESPONSE_CODE 0, empty INAPP_PURCHASE_ITEM_LIST) and getBuyIntent hands back an intent that buys
// nothing. Only a test's own call to Stub.markBoughtForTest makes an item show up as bought.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The service side. It is a Binder, so a test can hand an instance to bindService (Robolectric's
     * ShadowApplication.setComponentNameAndServiceForBindService), and asInterface gives it back.
     */
    class Stub extends Binder implements IInAppBillingService {
        /** Action of the buy intent; nothing receives it, so sending it buys nothing. */
        public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

        private static final ArrayList<String> boughtForTest = new ArrayList<String>();

        private final Context context;

        public Stub() {
            this(null);
        }

        /** With a context, getBuyIntent can hand back a (harmless) buy intent. */
        public Stub(Context context) {
            this.context = context == null ? null : context.getApplicationContext();
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            // A binder from elsewhere is not wrapped in a forwarding proxy, as a generated AIDL
            // Stub would do. A fresh local Stub answers instead, so calls never reach obj.
            return new Stub();
        }

        /** Test only: marks sku as bought, as a finished purchase on the Play Store would. */
        public static void markBoughtForTest(String sku) {
            synchronized (boughtForTest) {
                if (!boughtForTest.contains(sku)) {
                    boughtForTest.add(sku);
                }
            }
        }

        /** Test only: forgets every item marked bought. */
        public static void clearBoughtForTest() {
            synchronized (boughtForTest) {
                boughtForTest.clear();
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            synchronized (boughtForTest) {
                // Only the SKU list is filled. Play's billing API 3 also returns
                // INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST, and both are absent from
                // this bundle.
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(boughtForTest));
            }
            return result;
        }

        /**
         * No purchase happens. With a context the answer is RESPONSE_CODE 0 and a BUY_INTENT that sends a
         * broadcast nobody handles; without one, RESPONSE_CODE 3 (billing unavailable) and no intent.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (context == null) {
                result.putInt("RESPONSE_CODE", 3);
                return result;
            }
            Intent buy = new Intent(ACTION_BUY);
            buy.setPackage(packageName);
            buy.putExtra("sku", sku);
            buy.putExtra("type", type);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }
}
