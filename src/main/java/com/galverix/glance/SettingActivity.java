/*
 * Hosts the settings screen: it inflates the settings layout, detects a proximity sensor, asks for
 * runtime and write-settings permissions, binds the billing service, and owns the action-bar
 * switch that starts and stops OverlayService. Purchase flags live in settingsStore, the purchase
 * PrefsManager from GlanceApp. isProductPurchased merges the billing service's purchase list with
 * those flags and writes back what it learns, while syncPreferences turns features off in the
 * shared settings when their product is missing. Static fields filled or read here
 * (billingService, proximitySensorAvailable, adminComponent) are shared with the settings
 * fragment. Lifecycle callbacks pause or tear down the banner AdView and request a settings backup
 * on pause, stop and destroy.
 */
package com.galverix.glance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.galverix.glance.rate.RateDialog;
import com.galverix.glance.rate.RateDialogListener;
import com.galverix.glance.receiver.AdminReceiver;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PlayStorePurchaseListener for purchase results and RateDialogListener for the rate
 * prompt; the rate callbacks are left empty.
 */
@SuppressLint("InflateParams")
public class SettingActivity extends AppCompatActivity implements PlayStorePurchaseListener, RateDialogListener {
    /**
     * billingService is static and stays null until something assigns it. queryPurchasedItems then
     * throws, and startPurchase binds a new connection instead of buying directly.
     */
    public static IInAppBillingService billingService;

    /**
     * Request code 102 is compared in onActivityResult, which checks Settings.canDrawOverlays when
     * it returns.
     */
    public static int overlayRequestCode = 102;

    /**
     * These product ids double as keys in settingsStore, where each maps to a boolean "purchased"
     * flag.
     */
    public static String noAdsProductId = "com.galverix.glance.noads";
    public static String autoBrightnessKey = "com.galverix.glance.auto_brightness";
    public static String autoRotateKey = "com.galverix.glance.auto_rotate";
    public static String alwaysOnKey = "com.galverix.glance.always_on";

    /**
     * The handler is created with the activity, on the thread that builds it. showGlanceOverlay
     * passes it to ContentController and posts that task to it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection billingConnection;
    boolean overlayPermitted = false;
    /**
     * billingBound holds the result of the last bindService call and is checked before unbinding
     * in the no-service path.
     */
    boolean billingBound = false;
    /**
     * proximitySensorAvailable is static and written in onCreate. The fragment's glance_type
     * handler and toggleService read it without querying the sensor again.
     */
    static boolean proximitySensorAvailable;
    private Switch actionBarSwitch;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * The receiver is created with the activity, registered for ACTION_HIDE_OVERLAY_VIEW in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
    /**
     * serviceRunning is sampled from the running services when the options menu is created and
     * afterwards only flipped by toggleService, never re-queried.
     */
    boolean serviceRunning;
    /**
     * Purchase flags store, assigned in onCreate; isProductPurchased fetches it again if it is
     * still null.
     */
    private PrefsManager settingsStore;
    private AdView adView;

    /**
     * adminComponent names AdminReceiver and is static so the fragment can pass it in
     * ADD_DEVICE_ADMIN intents and check it with isAdminActive.
     */
    static ComponentName adminComponent;

    @Override
    public void onRateDismissed() {
    }

    @Override
    public void onRateLater() {
    }

    @Override
    public void onRateDeclined() {
    }

    /*
     * Method to display rate dialog
     */
    public void showRateDialog() {
        // setConditions receives four thresholds, and showIfNeeded decides from them whether the
        // dialog appears on this launch.
        RateDialog rateDialog = new RateDialog(this);
        rateDialog.setConditions(5, 0, 15, 10);
        rateDialog.setCancelable(Boolean.valueOf(true));
        rateDialog.setListener(this);
        // The word totalLaunchCount in the rate_content text is wrapped in percent signs before
        // the message is handed to RateDialog.
        rateDialog.setMessage(this.getString(R.string.rate_content).replace("totalLaunchCount", "%totalLaunchCount%"));
        rateDialog.setTitle(this.getString(R.string.rate_title));
        rateDialog.setPositiveText(this.getString(R.string.rate_positive));
        rateDialog.setNegativeText(this.getString(R.string.rate_negative));
        rateDialog.setNeutralText(this.getString(R.string.rate_neutral));
        rateDialog.showIfNeeded();
    }

    /*
     * Sync user's purchased item to application settings
     */
    public void syncPreferences() {
        // prefStore is the shared settings wrapper and settingsStore holds the purchase flags. For
        // each paid feature the purchase state is mirrored into settingsStore, and a feature
        // without its purchase is switched off in prefStore.
        PrefsManager prefStore = GlanceApp.getSharedPrefWrapper(getApplication());

        // auto hide ads
        if (!isProductPurchased(noAdsProductId)) {
            // Writing the flag even when it is false overwrites a stale true left from an earlier
            // session.
            settingsStore.putBoolean(noAdsProductId, false);
        } else {
            settingsStore.putBoolean(noAdsProductId, true);
            // Passing false to updateAdVisibility removes the banner immediately rather than
            // waiting for the next resume.
            this.updateAdVisibility(false);
        }

        // auto brightness
        if (!isProductPurchased(autoBrightnessKey)) {
            settingsStore.putBoolean(autoBrightnessKey, false);
            prefStore.putBoolean("auto_brightness", false);
        } else {
            settingsStore.putBoolean(autoBrightnessKey, true);
        }

        // auto rotate
        if (!isProductPurchased(autoRotateKey)) {
            settingsStore.putBoolean(autoRotateKey, false);
            prefStore.putBoolean("auto_rotate", false);
        } else {
            settingsStore.putBoolean(autoRotateKey, true);
        }

        // reminder notification
        if (!isProductPurchased("com.galverix.glance.notification_remider")) {
            settingsStore.putBoolean("com.galverix.glance.notification_remider", false);
            prefStore.putBoolean("remider_notification", false);
        } else {
            settingsStore.putBoolean("com.galverix.glance.notification_remider", true);
        }

        // background scroll
        boolean isValidBackgroundScroll = false;
        // A background listed in BACKGROUND_IDS counts as valid at once, and the short circuit
        // below skips the purchase check for it. Any other stored background needs a purchase, or
        // it is reset to DEFAULT_BACKGROUND_ID with selection index 0.
        String backgroundScroll = prefStore.getString("background_scroll", AppConstants.DEFAULT_BACKGROUND_ID);
        for (int i = 0; i < AppConstants.BACKGROUND_IDS.length; i++) {
            String productId = AppConstants.BACKGROUND_IDS[i];
            if (backgroundScroll.equals(productId)) {
                isValidBackgroundScroll = true;

                break;
            }
        }
        if (!isValidBackgroundScroll && !isProductPurchased(backgroundScroll)) {
            prefStore.putString("background_scroll", AppConstants.DEFAULT_BACKGROUND_ID);
            prefStore.putInt("KEY_BACKGROUND_SELECTED", 0);
        } else {
            settingsStore.putBoolean(backgroundScroll, true);
        }

        // always on
        if (!isProductPurchased(alwaysOnKey)) {
            settingsStore.putBoolean(alwaysOnKey, false);
            // Without the always-on purchase, glance_type is set back to MODE_GLANCE, whatever
            // mode was stored.
            prefStore.putString("glance_type", AppConstants.MODE_GLANCE);
        } else {
            settingsStore.putBoolean(alwaysOnKey, true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Only the overlay permission screen is handled here. When overlays are allowed,
            // toggleService runs, which starts the service if it was stopped; otherwise the switch
            // and title go back to the disabled state.
            if (requestCode == overlayRequestCode) {
                // Settings.canDrawOverlays exists only from API 23; the surrounding catch logs any
                // failure on older devices.
                if (Settings.canDrawOverlays(this)) {
                    overlayPermitted = true;
                    this.toggleService();
                } else {
                    overlayPermitted = false;
                    this.updateServiceState(false);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Create main activity for application
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Logger.debug("On create activity");

            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings);

            // set listview divider
            ListView listView = (ListView) this.findViewById(android.R.id.list);
            // A one-pixel gray divider is applied to the list with the framework id
            // android.R.id.list from the settings layout.
            listView.setDivider(new ColorDrawable(Color.GRAY));
            listView.setDividerHeight(1);

            // check proximity sensor
            proximitySensorAvailable = this.hasProximitySensor();

            // register permssion
            this.requestRuntimePermissions();

            // rate dialog
            this.showRateDialog();

            // request write setting permission
            this.requestWriteSettingsPermission();

            // settingsStore must be set before onCreateOptionsMenu and onResume call
            // isProductPurchased, which read and write it.
            settingsStore = ((GlanceApp) getApplication()).getPurchasePrefWrapper();

            // start in-app purchase
            this.initPurchaseService();

            // init receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.ACTION_HIDE_OVERLAY_VIEW);
            // registerAppReceiver takes the context, receiver and filter; only
            // ACTION_HIDE_OVERLAY_VIEW is in the filter.
            GlanceUtils.registerAppReceiver(this, screenReceiver, filter);

            // permission
            adminComponent = new ComponentName(this, AdminReceiver.class);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Create option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.settings_menu, menu);

            // toggle service
            MenuItem switchItem = menu.findItem(R.id.enable_overlay_switch);
            // The switch is found inside the action view of the menu item, and later state updates
            // go through this field.
            actionBarSwitch = (Switch) MenuItemCompat.getActionView(switchItem).findViewById(R.id.toggle_button);
            serviceRunning = GlanceUtils.isServiceRunning(this, OverlayService.class);
            // change text
            this.updateServiceState(serviceRunning);
            // processing button
            actionBarSwitch.setOnCheckedChangeListener(new ActionBarSwitchListener(this));

            // turn off ads
            MenuItem removeAdsItem = menu.findItem(R.id.in_app_billing);
            // The remove-ads entry is visible only while noAdsProductId is not purchased; this
            // check may query the billing service.
            if (!isProductPurchased(noAdsProductId)) {
                removeAdsItem.setVisible(true);
            } else {
                removeAdsItem.setVisible(false);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return true;
    }

    /**
     * Destroy current activity
     */
    @Override
    public void onDestroy() {
        try {
            Logger.debug("On destroy activity");

            // destroy all ads
            if (adView != null) {
                // Same teardown as in updateAdVisibility: pause, hide, remove from mainLayout,
                // destroy and clear the field.
                adView.pause();
                adView.setVisibility(View.GONE);
                LinearLayout layoutAds = (LinearLayout) this.findViewById(R.id.mainLayout);
                layoutAds.removeView(adView);
                adView.destroy();
                adView = null;
            }

            // unregister events
            this.unregisterReceiver(screenReceiver);

            // Unbinding a connection that was never bound throws, so this inner try keeps that
            // failure from skipping requestBackup.
            try {
                // destroy purchased connection
                if (billingConnection != null) {
                    this.unbindService(billingConnection);
                }

                // destroy fullscreen
                if (this.interstitialAd != null) {
                    interstitialAd = null;
                }
            } catch (Exception er) {
                // ignore
            }

            // backup and restore settings
            requestBackup();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // super.onDestroy sits outside the try so it runs even when cleanup throws.
        super.onDestroy();
    }

    /**
     * Handle event for user interact with option menu
     * 
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_glance_now:
                    this.showGlanceOverlay();

                    break;

                case R.id.action_store:
                    // open store
                    GlanceUtils.openPlayStore(this);

                    break;

                case R.id.in_app_billing:
                    // disable ads
                    this.startPurchase(noAdsProductId);

                    break;

                case R.id.action_donate:
                    // donate
                    showDonateDialog();
                    break;

                case R.id.action_feedback:
                    // send email feedback
                    this.showFeedbackDialog();

                    break;

                case R.id.action_about:
                    // show about
                    this.showAboutDialog();

                    break;

                case R.id.remove_app:
                    // uninstall application
                    this.uninstallApp();

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // After any handled item the call still goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause current activity
     */
    @Override
    public void onPause() {
        try {
            Logger.debug("On pause activity");

            // pause advertisement; onResume resumes it and onDestroy destroys it
            if (adView != null) adView.pause();

            // destroy fullscreen
            if (interstitialAd != null) {
                interstitialAd = null;
            }

            // backup and restore settings
            requestBackup();

            // super.onPause runs only after the ad pause and backup request, inside the same try.
            super.onPause();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Resume current activity
     */
    @Override
    public void onResume() {
        try {
            Logger.debug("On resume activity");

            // create advertisement
            this.updateAdVisibility(true);

            super.onResume();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Dismiss current activity
     */
    @Override
    public void onStop() {
        try {
            Logger.debug("On stop activity");

            // pause advertisement; onResume resumes it and onDestroy destroys it
            if (adView != null) adView.pause();

            // destroy fullscreen
            if (interstitialAd != null) {
                interstitialAd = null;
            }

            // backup and restore settings
            requestBackup();

            super.onStop();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to toggle for running service
     */
    final void toggleService() {
        PrefsManager settingsStore = GlanceApp.getSharedPrefWrapper(getApplication());
        // always_on_new is read as text and compared with "[]", the value that stands for an empty
        // selection and is also the default.
        String alwaysOn = settingsStore.getString("always_on_new", "[]");
        String glanceType = settingsStore.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
        // Starting is refused only when all of these hold: mode MODE_GLANCE, no proximity sensor,
        // an empty always-on selection, and the service not running. Stopping is never refused.
        if (glanceType.equals(AppConstants.MODE_GLANCE) && !SettingActivity.proximitySensorAvailable
                && "[]".equals(alwaysOn) && !serviceRunning) {
            Toast.makeText(getApplicationContext(), R.string.settings_notification_not_support, Toast.LENGTH_SHORT).show();
            actionBarSwitch.setChecked(false);
            this.setTitle(R.string.settings_disable);
        } else {
            // start or stop service
            if (serviceRunning) {
                // The stopServiceManual broadcast is sent before the service is stopped.
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "stopServiceManual");
                this.sendBroadcast(intent);

                // stop service
                GlanceApp.stopOverlayService(this.getBaseContext());
            } else {
                Map<String, Boolean> params = new HashMap<String, Boolean>();

                GlanceApp.startOverlay(getBaseContext(), params);
            }

            // The flag is flipped without asking the system again, so it assumes the start or stop
            // request succeeded.
            serviceRunning = !serviceRunning;

            this.updateServiceState(serviceRunning);
        }
    }

    /*
     * Method to check if a phone has proximity sensor
     * 
     * @return boolean
     */
    final boolean hasProximitySensor() {
        // The result stays false when no default proximity sensor exists or the sensor lookup
        // throws.
        boolean result = false;
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null) {
                result = true;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return result;
    }

    /*
     * Method to reload settings
     */
    final void reloadSettings() {
        ((GlanceApp) getApplication()).syncProvider();
    }

    /*
     * Method to request runtime permission
     */
    private void requestRuntimePermissions() {
        Logger.debug("request permission");
        try {
            List<String> listPermissionsNeeded = new ArrayList<String>();
            // Below Android M nothing is requested, since runtime permissions do not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.INTERNET);
                }

                // Missing permissions are asked for in a single request with request code 1, and
                // only when at least one is missing.
                if (!listPermissionsNeeded.isEmpty()) {
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
                }
            }
        } catch (Exception e) {
            Logger.debug("error: ------------" + e.getMessage());
        }
    }

    /*
     * Method to query purchased items from the billing service
     */
    private List queryPurchasedItems() throws Exception {
        // A null billingService is reported with a plain Exception, which callers catch and treat
        // as "no live data".
        if (billingService == null) {
            throw new Exception();
        }
        Bundle queryPurchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
        int queryCode = queryPurchases.getInt("RESPONSE_CODE");
        Logger.infoWithTag("Iap-Ad", new StringBuilder("Response code of purchased item query: ").append(queryCode).toString(), new Object[0]);
        // Only a response code of 0 returns the purchased SKU list; any other code returns null.
        if (queryCode == 0) {
            return queryPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
        return null;
    }

    /*
     * Method to process purchase items
     */
    private void initPurchaseService() {
        try {
            Logger.debug("initPurchaseService begin");
            // Binding is tried only while billingService is null, so repeated calls after a
            // connection is set do nothing.
            if (billingService == null) {
                Logger.debug("initPurchaseService begin init");
                billingConnection = new BillingServiceConnection(this);

                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // The intent is limited to the com.android.vending package, so only that package's
                // billing service can match it.
                intent.setPackage("com.android.vending");
                // Binding goes ahead only when at least one service resolves for the intent.
                if (!getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                    List<ResolveInfo> intentServices = getPackageManager().queryIntentServices(intent, 0);
                    if ((intentServices == null) || (intentServices.isEmpty())) {
                        if (this.billingConnection != null) {
                            if (this != null) {
                                this.unbindService(this.billingConnection);
                            }

                            if ((this != null) && (this.billingBound)) {
                                this.unbindService(this.billingConnection);
                            }
                        }
                    } else {
                        this.bindService(intent, this.billingConnection, 1);
                        this.billingBound = this.bindService(intent, this.billingConnection, 1);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("initPurchaseService: " + e.getMessage());
        }
    }

    /*
     * Method to set service state
     * 
     * @param enable
     */
    private void updateServiceState(boolean enable) {
        try {
            // Title, switch and toast are updated together. The try ignores a null
            // actionBarSwitch, for example when this runs before the menu exists.
            if (enable) {
                this.setTitle(R.string.settings_enable);
                actionBarSwitch.setChecked(true);
                Toast.makeText(getApplicationContext(), R.string.settings_enable, Toast.LENGTH_SHORT).show();
            } else {
                this.setTitle(R.string.settings_disable);
                actionBarSwitch.setChecked(false);
                Toast.makeText(getApplicationContext(), R.string.settings_disable, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to set ads visibility
     * 
     * @param needRefresh
     */
    private void updateAdVisibility(boolean needRefresh) {
        try {
            // The view is looked up on every call. Once it has been removed from mainLayout the
            // lookup returns null, so both branches do nothing afterwards and the banner stays
            // gone while this activity lives.
            adView = (AdView) this.findViewById(R.id.adView);
            // Ads are resumed only for a refresh request without the no-ads purchase. A message is
            // then posted with a 1000 ms delay to a handler whose callback is AdDelayCallback.
            if (adView != null && needRefresh && !this.isProductPurchased(noAdsProductId)) {
                adView.resume();
                new Handler(new AdDelayCallback(this)).sendEmptyMessageDelayed(0, 1000);
            } else {
                // destroy ads
                if (adView != null) {
                    adView.pause();
                    adView.setVisibility(View.GONE);
                    LinearLayout layoutAds = (LinearLayout) this.findViewById(R.id.mainLayout);
                    layoutAds.removeView(adView);
                    adView.destroy();
                    adView = null;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to request backup of application settings
     */
    private void requestBackup() {
        try {
            Logger.error("begin requestBackup");

            // dataChanged only tells the backup manager that data changed and asks it to schedule
            // a backup; the backup itself runs later.
            BackupManager backupManager = new BackupManager(getApplicationContext());
            backupManager.dataChanged();

            Logger.error("end requestBackup");
        } catch (Exception e) {
            Logger.error("requestBackup: " + e.getMessage());
        }
    }

    /*
     * Method to uninstall Current application
     */
    private void uninstallApp() {
        try {
            // An app that is an active device admin cannot be uninstalled, so admin is removed
            // before the uninstall screen is opened.
            this.removeDeviceAdmin();

            Uri packageUri = Uri.parse("package:com.galverix.glance");

            // ACTION_DELETE with the package URI opens the system uninstall screen for that
            // package.
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            this.startActivity(uninstallIntent);
        } catch (Exception e) {
            Logger.error("uninstallApp: " + e.getMessage());
        }
    }

    /*
     * Method to remove device admin permission
     */
    private void removeDeviceAdmin() {
        ComponentName deviceAdmin = AdminReceiver.getComponentName(this.getApplicationContext());
        DevicePolicyManager policyManager = (DevicePolicyManager) this.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Removal is tried only while admin is active, and a SecurityException from the policy
        // manager is logged instead of stopping the uninstall.
        if (policyManager.isAdminActive(deviceAdmin)) {
            try {
                policyManager.removeActiveAdmin(deviceAdmin);
                Toast.makeText(getApplicationContext(), R.string.device_admin_remove_he, Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /*
     * Method to show feedback dialog
     */
    private void showFeedbackDialog() {
        try {
            FeedbackView feedbackView = new FeedbackView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.feedback_dialog_title);
            builder.setView(feedbackView);
            builder.setNegativeButton(R.string.cancel, new CancelFeedbackListener(this));
            // SendFeedbackListener gets the feedback view so it can read the user's input when OK
            // is pressed.
            builder.setPositiveButton(R.string.ok, new SendFeedbackListener(this, feedbackView));
            builder.create();
            builder.show();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to show about dialog
     */
    private void showAboutDialog() {
        try {
            LayoutInflater layoutInflater = this.getLayoutInflater();
            View about = layoutInflater.inflate(R.layout.settings_version, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Only NameNotFoundException is caught here; other failures go on to the catch in
            // onOptionsItemSelected.
            String appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            // set app version
            TextView versionTextView = (TextView) about.findViewById(R.id.version);
            versionTextView.setText("Version: " + appVersion);
            // The version line and the logo each get their own touch listener.
            versionTextView.setOnTouchListener(new AboutVersionTouchListener(this));

            // set AppDescrip
            TextView appDescripView = (TextView) about.findViewById(R.id.logo);
            appDescripView.setOnTouchListener(new AboutDescripTouchListener(this));

            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.app_name);
            builder.setView(about);
            builder.create();
            builder.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * Method to show donate dialog
     */
    private void showDonateDialog() {
        try {
            // donate
            this.initPurchaseService();

            DonateView donateView = new DonateView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.donate_dialog_title);
            builder.setView(donateView);
            builder.setNegativeButton(R.string.cancel, new CancelDonateListener(this));
            // DonateConfirmListener receives the donate view, which holds the chosen option.
            builder.setPositiveButton(R.string.ok, new DonateConfirmListener(this, donateView));
            builder.create();
            builder.show();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to show glance overlay
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showGlanceOverlay() {
        try {
            // init overlay view
            OverlayView overlayView = new OverlayView(getApplicationContext());
            // init content
            View content = overlayView.findViewById(R.id.container_content);

            // invalidate views
            content.forceLayout();

            // make screen transparence
            content.setAlpha(0);

            // hide status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, immersive sticky mode hides both the navigation and status bars;
                // older versions get fullscreen with low-profile bars.
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            // init window manager
            WindowManager manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The overlay fills the screen, with gravity at the bottom and MATCH_PARENT in both
            // directions.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams.flags = 6816000;

            // update overlay
            overlayView.setWindowManager(manager);

            // set new position
            ContentController overlayTask = new ContentController(handler);
            overlayTask.bindViews(overlayView, content);

            // add overlay view to window
            manager.addView(overlayView, layoutParams);

            if (overlayView != null) {
                overlayTask.bindViews(overlayView, content);

                // call animation
                BackgroundHelper.updateBackground(overlayView);

                // run the layout task
                handler.post(overlayTask);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /*
     * Method to check and request write setting permission
     */
    private void requestWriteSettingsPermission() {
        // When shouldShowRequestPermissionRationale is true the method only logs. Otherwise it
        // makes the runtime request and, on Android M and later without write access, opens the
        // system write-settings screen with request code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_SETTINGS)) {
                Logger.debug("write setting permission granted");
            } else {
                Logger.debug("request write setting permission");
                String perms[] = { Manifest.permission.WRITE_SETTINGS };
                ActivityCompat.requestPermissions(this, perms, 100);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        // Show permission request popup
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        // onActivityResult in this class handles only overlayRequestCode, so the
                        // return from this screen with code 100 is not acted on.
                        startActivityForResult(intent, 100);
                    }
                }
            }
        }
    }

    /**
     * Listen for purchase events
     */
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        try {
            // onInAppPurchaseFinished
            Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished Start", new Object[0]);

            int resultCode = result.getResultCode();
            Logger.infoWithTag("Iap-Ad", "result code: " + resultCode, new Object[0]);

            String productId = result.getProductId();
            // Only a result code of -1 goes on to read the purchase data; any other code is logged
            // as a failure for that product.
            if (resultCode == -1) {
                Logger.infoWithTag("Iap-Ad", "purchased product id: " + productId, new Object[0]);

                Intent data = result.getPurchaseData();
                // A missing RESPONSE_CODE extra reads as 0, the same value accepted below.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                Logger.infoWithTag("Iap-Ad", "response code: " + responseCode, new Object[0]);
                Logger.infoWithTag("Iap-Ad", "purchase data: " + (purchaseData != null ? "received" : "none"), new Object[0]);

                // The purchase is finished before the response code is checked, so it is finished
                // whatever that code is.
                result.finishPurchase();
                // A response code of 0 records the product as bought in settingsStore. Buying the
                // no-ads product also removes the banner at once.
                if (responseCode == 0) {
                    // record purchased item
                    settingsStore.putBoolean(productId, true);

                    if (productId.equals(noAdsProductId)) {
                        // hide ads
                        updateAdVisibility(false);
                    }
                }
            } else {
                Logger.errorWithTag("Iap-Ad", "Failed to purchase product: " + productId, new Object[0]);
            }

            Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished End", new Object[0]);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Send email to feedback
     * 
     * @param emails
     * @param subject
     * @param sendTitle
     * @param body
     */
    public void sendFeedbackEmail(String[] emails, String subject, String sendTitle, String body) {
        // ACTION_SEND with type "text/email" is wrapped in a chooser titled sendTitle, so the user
        // picks the app that sends it.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/email");
        email.putExtra(Intent.EXTRA_EMAIL, emails);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(email, sendTitle));
    }

    /**
     * Check product is locked or not
     * 
     * @param productId
     * @return boolean
     */
    @Override
    public boolean isValidPurchase(String productId) {
        // Returns true (isLocked) only when productId is neither flagged true in settingsStore nor
        // in the purchased list. A stored true skips the billing query. An exception such as an
        // unbound service returns false.
        boolean isLocked = false;
        try {
            if (settingsStore.getBoolean(productId, false) || this.queryPurchasedItems().contains(productId)) {
                // nothing to do
            } else {
                isLocked = true;
            }
        } catch (RemoteException e) {
            Logger.debugWithTag("Iap-Ad", "Query purchased product failed.", e);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return isLocked;
    }

    /*
     * Method to check is product is purchased
     * 
     * @param productId
     * @return boolean
     */
    public boolean isProductPurchased(String productId) {
        // Checks run in a fixed order, and the first match returns. Free backgrounds return true.
        // Any large donation returns true for everything. five_dolar_1 covers items other than
        // backgrounds; five_dolar covers the background_background_ items. Then a direct purchase
        // is checked. A non-empty list with no match returns false. When none of these decides,
        // the stored flag is returned.
        boolean isPurchased = false;
        String localProductId = productId;
        try {
            Logger.debug("check " + productId);

            boolean isNoPaymentList = false;
            // BACKGROUND_IDS are free, so they return true without querying billing or writing a
            // flag.
            noPaymentLoop: for (int i = 0; i < AppConstants.BACKGROUND_IDS.length; i++) {
                if (productId.equals(AppConstants.BACKGROUND_IDS[i])) {
                    isNoPaymentList = true;

                    break noPaymentLoop;
                }
            }

            if (isNoPaymentList) {
                return true;
            }

            // GENERATED_VIEW_ID is checked and stored under CUSTOM_BACKGROUND_ID, so both ids
            // share one purchase flag.
            if (productId.equals(AppConstants.GENERATED_VIEW_ID)) {
                localProductId = AppConstants.CUSTOM_BACKGROUND_ID;
            }

            // An unbound service throws here, and control jumps straight to the stored-flag
            // fallback after the catch.
            List listPurchased = this.queryPurchasedItems();
            Logger.debug(listPurchased.toString());

            boolean purchasedAll = false;

            // check purchased all
            if (listPurchased == null || listPurchased.size() == 0) {
                Logger.debug("listPurchased null");
            } else {
                String productCheckId = null;
                // Owning any DONATION_SKUS_LARGE SKU unlocks every product, and the unlocked id is
                // recorded as true.
                checkPurchasedAllLoop: for (int i = 0; i < AppConstants.DONATION_SKUS_LARGE.length; i++) {
                    productCheckId = AppConstants.DONATION_SKUS_LARGE[i];
                    Logger.debug("constant: " + productCheckId);
                    if (listPurchased.contains(productCheckId)) {
                        purchasedAll = true;

                        break checkPurchasedAllLoop;
                    }
                }
            }

            // update to store
            if (purchasedAll) {
                settingsStore.putBoolean(localProductId, true);

                return true;
            }

            // check ticket purchased
            if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar_1") && !localProductId.startsWith("com_galverix_glance_background_background_")
                    && !localProductId.equals(AppConstants.CUSTOM_BACKGROUND_ID)) {
                // update to store
                settingsStore.putBoolean(localProductId, true);

                return true;
            }

            // check background ticket purchased
            if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar") && localProductId.startsWith("com_galverix_glance_background_background_")) {
                // update to store
                settingsStore.putBoolean(localProductId, true);

                return true;
            }

            // Update to store
            if (listPurchased != null && listPurchased.contains(localProductId)) {
                // update to store
                settingsStore.putBoolean(localProductId, true);

                return true;
            }

            // update to store
            if (listPurchased != null && listPurchased.size() > 0) {
                // update to store
                settingsStore.putBoolean(localProductId, false);

                return false;
            }
        } catch (Exception e) {
            Logger.error("Item not purchase " + e.getMessage());
        }

        // get purchased item from store
        if (settingsStore == null) {
            // The store is fetched again in case this is called before onCreate assigned it.
            settingsStore = ((GlanceApp) getApplication()).getPurchasePrefWrapper();
        }

        if (settingsStore != null) {
            return settingsStore.getBoolean(localProductId, false);
        }

        // isPurchased is still false here, so false is returned only when no purchase store is
        // available.
        return isPurchased;
    }

    /**
     * Start purchase items
     * 
     * @param itemId
     */
    void startPurchase(String itemId) {
        try {
            // With a bound service, the buy intent for itemId is requested and its PendingIntent
            // sent immediately.
            if (billingService != null) {
                Bundle purchaseBundle = billingService.getBuyIntent(3, getPackageName(), itemId, "inapp", null);
                PendingIntent pendingIntent = (PendingIntent) purchaseBundle.getParcelable("BUY_INTENT");
                pendingIntent.send(0);
            } else {
                try {
                    // Without a service, a PurchaseServiceConnection that carries itemId is bound
                    // instead, using the same package and resolve checks as initPurchaseService.
                    billingConnection = new PurchaseServiceConnection(this, itemId);

                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    if (!getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                        List intentServices = getPackageManager().queryIntentServices(intent, 0);
                        if ((intentServices == null) || (intentServices.isEmpty())) {
                            if (this.billingConnection != null) {
                                if (this != null) {
                                    this.unbindService(this.billingConnection);
                                }

                                if ((this != null) && (this.billingBound)) {
                                    this.unbindService(this.billingConnection);
                                }
                            }
                        } else {
                            this.bindService(intent, this.billingConnection, 1);
                            this.billingBound = this.bindService(intent, this.billingConnection, 1);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        } catch (RemoteException e) {
            // Only RemoteException and a cancelled PendingIntent are caught at this level; they
            // are logged.
            Logger.error(e.getMessage());
        } catch (PendingIntent.CanceledException e) {
            Logger.error(e.getMessage());
        }
    }
}
