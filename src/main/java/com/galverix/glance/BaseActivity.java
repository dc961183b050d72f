/*
 * Gives activities a shared in-app purchase layer. onCreate starts a bind to the Play Store
 * billing service, loads the purchase preferences from the application, and only then calls the
 * subclass's setupActivity. isPurchased decides whether a product is unlocked. It checks built-in
 * free backgrounds first, then the live list of owned items from the billing service, and falls
 * back to the cached boolean in prefs, writing the live answer back to prefs whenever the list
 * gives one. purchase either launches a buy flow through the bound service or, while none is
 * bound, binds with a connection that carries the SKU.
 */
package com.galverix.glance;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.util.Logger;

import java.util.List;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
        implements PlayStorePurchaseListener {

    /**
     * Static, so one handle is shared by every subclass instance. While it is null,
     * queryPurchasedItems throws and purchase binds instead of buying.
     */
    public static IInAppBillingService billingService;
    /**
     * Connection from the most recent bind attempt; initPurchaseService and purchase each replace
     * it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Purchase preference wrapper from the application, set in onCreate; isPurchased reloads it if
     * it is still null.
     */
    private PrefsManager prefs;

    /**
     * Asks the billing service (API version 3, type "inapp", no continuation token) for the owned
     * SKUs. The item list is returned only when RESPONSE_CODE is 0; any other code gives null.
     * With no bound service, or when the remote call fails, the throwable leaves unchecked through
     * rethrow, so callers must catch it, as isPurchased does.
     */
    private List       queryPurchasedItems() {
        List<String> listPurchased;
        try {
            listPurchased = null;
            if (BaseActivity.billingService == null) {
                // Sends the no-service case through the same catch-and-rethrow path as a remote
                // failure.
                throw Exception.class.newInstance();
            }
            final Bundle purchases   = BaseActivity.billingService.getPurchases(3, getPackageName(), "inapp", (String)null);
            final int    responseCode  = purchases.getInt("RESPONSE_CODE");
            Logger.infoWithTag("Iap-Ad", "Response code of purchased item query: " + responseCode);
            if (responseCode == 0) {
                listPurchased  = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            }
            if (listPurchased != null) {
                return listPurchased;
            }
            return listPurchased;
        }
        catch (Throwable t) {
            // Lets checked exceptions such as RemoteException escape without a throws clause on
            // this method.
            throw rethrow(t);
        }
    }

    /**
     * Runs at the end of onCreate, after prefs is assigned, so subclasses can use purchase state
     * here; the billing bind may not have completed yet.
     */
    public abstract void setupActivity(Bundle savedInstanceState);

    /**
     * Mutable public static SKU string, readable and replaceable from any class.
     */
    public static String noAdsSku = "com.galverix.rounded.corner.noads";

    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        try {
            Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished Start");
            int resultCode = result.getResultCode();
            Logger.infoWithTag("Iap-Ad", "result code: " + resultCode);
            String productId = result.getProductId();
            if (resultCode == Activity.RESULT_OK) {
                Logger.infoWithTag("Iap-Ad", "purchased product id: " + productId);
                int responseCode = 0;
                // A missing RESPONSE_CODE extra defaults to 0, which is treated as success below.
                responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");
                Logger.infoWithTag("Iap-Ad", "response code: " + responseCode);
                Logger.infoWithTag("Iap-Ad", "purchase data received: " + (purchaseData != null));
                // finishPurchase runs before the response code is checked, so the flow is closed
                // even when nothing is recorded.
                result.finishPurchase();

                if (responseCode == 0) {
                    prefs.putBoolean(productId, true);
                    productId.equals(noAdsSku);
                }
            } else {
                Logger.warnWithTag("Iap-Ad", "Failed to purchase product: " + productId);
            }

            Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished End");
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    @Override
    public boolean isValidPurchase(String productId){
        return false;
    }
    /**
     * The checks run in a fixed order, and the first match wins. For example, an id listed in
     * BACKGROUND_IDS returns true at once. GENERATED_VIEW_ID is stored and looked up under
     * CUSTOM_BACKGROUND_ID, so both share one cached entry.
     */
    public boolean isPurchased(String product) {
        // The old product id is stored under the new one
        String key = product;
        try {
            Logger.debug("check " + product);
            // Built-in backgrounds are free: true is returned without querying billing or writing
            // prefs.
            for(int i = 0; i < AppConstants.BACKGROUND_IDS.length; i++) {
                if (product.equals(AppConstants.BACKGROUND_IDS[i])) {
                    return true;
                }
            }

            if(product.equals(AppConstants.GENERATED_VIEW_ID)) {
                key = AppConstants.CUSTOM_BACKGROUND_ID;
            }

            // Throws when no service is bound; the catch below then falls through to the cached
            // value.
            List<String> listPurchased = queryPurchasedItems();
            Logger.debug(listPurchased.toString());
            if (listPurchased != null && listPurchased.size() != 0) {
                // Owning any large donation SKU unlocks every non-free product, and the result is
                // cached under key.
                for (int i = 0; i < AppConstants.DONATION_SKUS_LARGE.length; i++) {
                    Logger.debug("constant: " + AppConstants.DONATION_SKUS_LARGE[i]);
                    if (listPurchased.contains(AppConstants.DONATION_SKUS_LARGE[i])) {
                        prefs.putBoolean(key, true);
                        return true;
                    }
                }

            } else {
                Logger.debug("listPurchased null");
            }

            // This donation unlocks everything except keys with the background prefix and the
            // custom background key.
            if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar_1") && !key.startsWith("com_galverix_glance_background_background_") && !key.equals(AppConstants.CUSTOM_BACKGROUND_ID)) {
                prefs.putBoolean(key, true);
                return true;
            }

            // This donation unlocks only keys that start with the background prefix.
            if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar") && key.startsWith("com_galverix_glance_background_background_")) {
                prefs.putBoolean(key, true);
                return true;
            }

            // Direct ownership of the product itself.
            boolean ret = listPurchased != null && listPurchased.contains(key);
            if (ret) {
                prefs.putBoolean(key, true);
                return true;
            }
            // A non-empty list without the key is taken as final and stores false, replacing any
            // earlier cached true. An empty list instead falls through to the cached value.
            if (listPurchased != null && listPurchased.size() > 0) {
                prefs.putBoolean(key, false);
                return false;
            }

        } catch (Exception e) {
            // Reached when no service is bound or a remote call fails; the cached value below then
            // decides.
            Logger.error("Item not purchase " + e.getMessage());
        }
        // Fall back to the locally stored purchase state
        if(prefs == null){
            // prefs can still be null if this runs before onCreate assigned it.
            prefs =  ((GlanceApp)getApplication()).getPurchasePrefWrapper();
        }
        if (prefs == null) {
            return false;
        }

        // A key that was never recorded reads as not purchased.
        return prefs.getBoolean(key, false);
    }

    /**
     * With a bound service, it requests a buy intent (API 3, "inapp", null developer payload) and
     * sends it, which opens the Play purchase screen. Without one, it only binds using a
     * PurchaseConnectionWithProduct that carries the SKU; no buy intent is requested in that call.
     */
    void purchase(String sku){
        try {
            if (BaseActivity.billingService == null) {
                try {
                    serviceConnection = new PurchaseConnectionWithProduct(this, sku);
                    // The package is set because newer Android versions reject implicit intents
                    // passed to bindService.
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");

                    // A bind is attempted only when some installed service resolves the intent;
                    // otherwise nothing happens.
                    if (!this.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                        List<ResolveInfo> intentServices = this.getPackageManager().queryIntentServices(serviceIntent, 0);
                        if (intentServices != null && !intentServices.isEmpty()) {
                            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                            serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        } else if (serviceConnection != null) {
                            if (this != null) {
                                unbindService(serviceConnection);
                            }
                            if (this != null && serviceBound) {
                                unbindService(serviceConnection);
                            }
                        }
                    }
                }catch (Exception e){
                    Logger.error(e.getMessage());
                }
            }else {
                final Bundle buyIntentBundle = BaseActivity.billingService.getBuyIntent(3, getPackageName(), sku, "inapp", null);
                final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                // Sends with result code 0; a cancelled intent is caught and logged below.
                pendingIntent.send(0);
            }
        } catch (RemoteException e) {
            Logger.error(e.getMessage());
        } catch (PendingIntent.CanceledException e) {
            Logger.error(e.getMessage());
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is erased, so the original throwable, checked or not, propagates unchanged. The
        // method never returns normally; its RuntimeException return type only lets callers write
        // throw rethrow(t).
        throw (T)t;
    }


    /**
     * Binds with a plain PurchaseConnection only when billingService is null. Because the field is
     * static, an earlier activity's bind makes this a no-op. Errors are logged and swallowed, so
     * onCreate always continues.
     */
    private
    void initPurchaseService(){
        try {
            Logger.debug("initPurchaseService begin");
            if(billingService == null){
                Logger.debug("initPurchaseService begin init");
                serviceConnection = new PurchaseConnection(this);
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");

                if (!this.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
                {
                    List<ResolveInfo> intentServices = this.getPackageManager().queryIntentServices(serviceIntent, 0);
                    if ((intentServices != null) && (!intentServices.isEmpty()))
                    {
                        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    else if (serviceConnection != null)
                    {
                        if (this != null) {
                            this.unbindService(serviceConnection);
                        }
                        if ((this != null) && (serviceBound)) {
                            this.unbindService(serviceConnection);
                        }
                    }
                }
            }

        }catch (Exception e){
            Logger.error("initPurchaseService: " + e.getMessage());
        }
    }

    /**
     * Holds the result of the last bindService call and is read by the unbind branches.
     */
    private boolean serviceBound = false;
    /**
     * Order matters: super first, then the asynchronous bind, then prefs, then subclass setup.
     * billingService may therefore still be null during setupActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPurchaseService();
        prefs = ((GlanceApp)getApplication()).getPurchasePrefWrapper();

        setupActivity(savedInstanceState);
    }

}
