/*
 * Main settings screen of the app, which switches the overlay service on and off and links to the
 * other settings screens. setupContentView builds the layout, may queue a delayed interstitial ad,
 * sends the user to SetupActivity when permissions are missing or on first install, and registers
 * a broadcast receiver. The switch in the options menu drives toggleService, and a missing overlay
 * permission sends the user to system settings, whose answer comes back through onActivityResult.
 * onResume loads the banner ad and resyncs the switch, and onPause, onStop and onDestroy request a
 * backup and cancel any pending interstitial.
 */
package com.galverix.glance.activity;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.rom.RomCompat;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.HashMap;
import java.util.Random;

public class SettingsMainActivity extends SettingsBaseActivity {

    /**
     * Result of the last overlay-permission check, written by the switch listener and
     * onActivityResult; the listener calls toggleService only while it is true.
     */
    private boolean canDrawOverlay = false;
    /**
     * What this screen believes about the overlay service, set from GlanceUtils.isServiceRunning
     * when the menu is built and after each toggleService.
     */
    private boolean serviceRunning;
    /**
     * Taken from the menu item's action view, so it stays null until onCreateOptionsMenu runs;
     * earlier setServiceState calls throw inside their try and are only logged.
     */
    private Switch overlaySwitch;
    /**
     * Static, so every instance shares it; setupContentView sets it and toggleService reads it to
     * decide whether glance mode can run.
     */
    private static boolean proximitySensorAvailable;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Created only when showInterstitial actually schedules an ad; hideInterstitial uses it to
     * drop the pending show.
     */
    private Handler interstitialHandler;
    /**
     * Copied from the scheduled Message's what, which is 0 for a fresh Message, so removeMessages
     * can cancel that message.
     */
    int interstitialMessageId;

    /**
     * Keeps the title and switch in line with the given state; setChecked fires the switch
     * listener only when the checked value actually changes.
     */
    private void setServiceState(boolean state) {
        try {
            if (state) {
                setTitle(R.string.settings_enable);
                overlaySwitch.setChecked(true);
            } else {
                setTitle(R.string.settings_disable);
                overlaySwitch.setChecked(false);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Starts or stops the overlay service, except that enabling is refused in glance mode when the
     * device has no proximity sensor and the always-on app list is empty, because nothing could
     * then trigger the overlay.
     */
    private void toggleService(boolean state) {
        PrefsManager settings = GlanceApp.getSharedPrefWrapper(getApplicationContext());

        // The "[]" default makes a missing preference count as an empty list; the test below is a
        // literal string compare, so only exactly "[]" counts as empty.
        String appList = settings.getString("always_on_new", "[]");
        String glanceType = settings.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);

        // Example: glance mode, no sensor, list "[]", state true gives the toast and unchecks the
        // switch; the same with state false skips this branch and stops the service.
        if (glanceType.equals(AppConstants.MODE_GLANCE) && !proximitySensorAvailable && "[]".equals(appList) && state) {
            Toast.makeText(getApplicationContext(), R.string.settings_notification_not_support, Toast.LENGTH_SHORT).show();
            // The user has just checked the switch, so it is turned back off to match the refusal.
            overlaySwitch.setChecked(false);
            setTitle(R.string.settings_disable);

        } else {
            if (!state) {
                GlanceApp.stopOverlayService(getBaseContext());
                serviceRunning = false;
            } else {
                // Started with an empty extras map; serviceRunning is set right away and not
                // confirmed against the service.
                GlanceApp.startOverlay(getBaseContext(), new HashMap());
                serviceRunning = true;
            }
            setServiceState(serviceRunning);
        }
    }

    /**
     * Shows the banner when enable is true and the "noads" item is not owned; otherwise it hides,
     * detaches and destroys any banner.
     */
    private void updateAdVisibility(boolean enable) {
        try {
            adView = (AdView) this.findViewById(R.id.adView);
            final View separator = this.findViewById(R.id.sepadView);
            //load ad banner
            if (adView != null && enable && !checkPurchase("com.galverix.glance.noads")) {
                // INVISIBLE keeps the separator's space while the ad loads; the else branch uses
                // GONE to collapse it.
                separator.setVisibility(View.INVISIBLE);
                // A Handler made without a Looper uses the calling thread's one, which is the main
                // thread when reached from onResume, so the view work below runs on the UI thread.
                Handler mHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            // Looks the view up again when the message fires; if the layout has no
                            // adView, a banner is built in code and added to mainLayout.
                            AdView mAdv = (AdView) SettingsMainActivity.this.findViewById(R.id.adView);
                            if (mAdv == null) {
                                LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
                                mAdv = new AdView(getApplicationContext());
                                mAdv.setAdSize(AdSize.BANNER);
                                mAdv.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                                layout.addView(mAdv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                            mAdv.loadAd(adRequest);
                            mAdv.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        return true;
                    }
                });
                // Loads the banner one second later instead of right away during onResume.
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                separator.setVisibility(View.GONE);
                if (adView != null) {
                    // Paused, hidden, removed from the layout and destroyed in that order, then
                    // the field is cleared so later calls do not reuse a destroyed view.
                    adView.pause();
                    adView.setVisibility(View.GONE);
                    LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
                    layout.removeView(adView);
                    adView.destroy();
                    adView = null;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void showPreview() {
        startActivity(new Intent(SettingsMainActivity.this, PreviewActivity.class));
    }

    /**
     * BackupManager.dataChanged only tells the system backup service that data changed; the backup
     * itself runs later on the system's schedule.
     */
    private void requestBackup() {
        try {
            Logger.error("begin requestBackup");
            BackupManager bm = new BackupManager(this.getApplicationContext());
            bm.dataChanged();
            Logger.error("end requestBackup");
        } catch (Exception e) {
            Logger.error("requestBackup: " + e.getMessage());
        }
    }

    /**
     * Removing the message is what cancels a pending show, because the handler shows the ad stored
     * in msg.obj and not the one in this field; a show that already ran is not affected.
     */
    private void hideInterstitial() {
        try {
            if (interstitialAd != null) {
                interstitialAd = null;
            }
            Logger.debug("hideInterstitial");
            interstitialHandler.removeMessages(interstitialMessageId);
        } catch (Exception e) {
            Logger.debug("hideInterstitial exception ");
        }
    }

    /**
     * Schedules an interstitial 3 to 8 seconds out, but only without the "noads" purchase and only
     * once KEY_FIRST_INSTALL is false.
     */
    private void showInterstitial() {
        try {
            PrefsManager settings = GlanceApp.getSharedPrefWrapper(getApplicationContext());
            Logger.debug("showInterstitial: " + settings.getBoolean("KEY_FIRST_INSTALL", true));
            if (!checkPurchase("com.galverix.glance.noads")) {
                // The flag defaults to true, and setupContentView calls this before it writes
                // false, so the very first launch never shows an interstitial.
                if (!settings.getBoolean("KEY_FIRST_INSTALL", true)) {
                    requestNewInterstitial();
                    Random rand = new Random();
                    // nextInt(5000) yields 0 to 4999, so the delay is 3000 to 7999 ms; for
                    // example, a draw of 1200 gives 4200 ms.
                    int time = rand.nextInt(5000) + 3000;
                    Message msg = new Message();
                    // Records the instance at scheduling time, so nulling the field afterwards
                    // does not stop the show; only removing the message does.
                    msg.obj = interstitialAd;
                    interstitialMessageId = msg.what;
                    interstitialHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                InterstitialAd interstitial = (InterstitialAd) msg.obj;
                                // If the ad has not finished loading when the delay expires it is
                                // skipped, and nothing retries.
                                if (interstitial != null && interstitial.isLoaded()) {
                                    Logger.debug("begin show ads");
                                    interstitial.show();
                                }else {
                                    Logger.debug("begin show ads null");
                                }
                            } catch (Exception e) {
                                Logger.error("exception handleMessage " + e.getMessage());
                            }
                            return true;
                        }
                    });
                    interstitialHandler.sendMessageDelayed(msg, time);
                }
            }
        } catch (Exception e) {
            Logger.error("exception showInterstitial " + e.getMessage());
        }
    }

    /**
     * Makes a new InterstitialAd on each call and starts loading it; the listener only logs once
     * loading finishes.
     */
    private void requestNewInterstitial() {
        try {
            Logger.debug("begin requestNewInterstitial");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            Logger.debug("begin show ads onAdLoaded");
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // A brand-new instance is neither loading nor loaded, so this check passes every time
            // it runs after the line above.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                Logger.debug("start requestNewInterstitial");
                // The request registers one test device id along with the ad request.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("5F852E07BC1A1B55E3973FBEC3EC1C3A")
                        .build();
                interstitialAd.loadAd(adRequest);
            }

        } catch (Exception e) {
            Logger.error("exception requestNewInterstitial " + e.getMessage());
        }
    }

    /**
     * Order matters here: showInterstitial must read KEY_FIRST_INSTALL before the routing below
     * clears it, and the proximity flag and receiver are set up last.
     */
    @Override
    public void setupContentView(Bundle savedBundle) {
        try {
            setContentView(R.layout.main);
            GlanceApp app = (GlanceApp) getApplication();
            app.syncProvider();
            showInterstitial();

            PrefsManager settings = GlanceApp.getSharedPrefWrapper(getApplicationContext());
            // Each of the three branches opens SetupActivity and clears KEY_FIRST_INSTALL, so
            // setup opens when overlay permission is missing, when system-settings write access is
            // missing, or on a fresh install.
            if (!RomCompat.hasOverlayPermission(this.getApplicationContext())) {
                startActivity(new Intent(SettingsMainActivity.this, SetupActivity.class));
                settings.putBoolean("KEY_FIRST_INSTALL", false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                startActivity(new Intent(SettingsMainActivity.this, SetupActivity.class));
                settings.putBoolean("KEY_FIRST_INSTALL", false);
            } else if (settings.getBoolean("KEY_FIRST_INSTALL", true)) {
                startActivity(new Intent(SettingsMainActivity.this, SetupActivity.class));
                settings.putBoolean("KEY_FIRST_INSTALL", false);
            }

            findViewById(R.id.general_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsContentActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.appearance_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsAppearanceActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.gesture_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsGestureActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.customizable_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsFeatureActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.other_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsOtherActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.no_status_bar_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsNotificationActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.support_settings).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsSupportActivity.class);
                    startActivity(intent);
                }
            });

            findViewById(R.id.setup_help).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SettingsAboutActivity.class);
                    startActivity(intent);
                }
            });

            final View donateImageView = (View) this.findViewById(R.id.donate_button);

            donateImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDonateDialog();
                }
            });

            // The donate button is hidden if any large donation SKU is owned; the loop stops at
            // the first match.
            for (int i = 0; i < AppConstants.DONATION_SKUS_LARGE.length; i++) {
                if (checkPurchase(AppConstants.DONATION_SKUS_LARGE[i])) {
                    donateImageView.setVisibility(View.GONE);
                    break;
                }
            }

            FloatingActionButton floatingActionButton = (FloatingActionButton) this.findViewById(R.id.donate_fab_button);
            // Despite the button's id, tapping it opens PreviewActivity.
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreview();
                }
            });
            // Must be set before the switch can be used, because toggleService reads this static
            // flag.
            proximitySensorAvailable = GlanceUtils.hasProximitySensor(this.getApplicationContext());

            // The receiver handles three actions: closing this screen, updating the shared
            // preference cache, and resetting system UI visibility.
            IntentFilter intf = new IntentFilter();
            intf.addAction(AppConstants.ACTION_HIDE_OVERLAY_VIEW);
            intf.addAction(AppConstants.ACTION_VIEW_GONE);
            intf.addAction("com.galverix.glance.update.cache");
            GlanceUtils.registerAppReceiver(this, settingsReceiver, intf);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Receives the answer from the overlay permission screen opened by the switch listener;
     * Settings.canDrawOverlays is an API 23 call, hence the lint suppression.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == AppConstants.OVERLAY_PERMISSION_REQUEST_CODE) {
                if (Settings.canDrawOverlays(this)) {
                    canDrawOverlay = true;
                    // Permission granted, so the enable that was put off in the switch listener is
                    // carried out now.
                    toggleService(true);
                } else {
                    canDrawOverlay = false;
                    // Permission refused, so the switch and title go back to disabled.
                    setServiceState(false);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }


    /**
     * Builds the menu and finds the switch inside the action view of enable_overlay_switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.activity_main, menu);
            overlaySwitch = (Switch) MenuItemCompat.getActionView(menu.findItem(R.id.enable_overlay_switch)).findViewById(R.id.toggle_button);

            serviceRunning = GlanceUtils.isServiceRunning(SettingsMainActivity.this, OverlayService.class);
            // Sets the first state before the listener is attached, so this setChecked does not
            // trigger toggleService.
            setServiceState(serviceRunning);

            overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                @SuppressLint("NewApi")
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Checks the permission again on every toggle instead of trusting the cached
                    // value.
                    canDrawOverlay = RomCompat.hasOverlayPermission(getApplicationContext());

                    // Only when the service is not running and the user turns the switch on
                    // without permission is the system settings screen opened; toggleService then
                    // waits for onActivityResult.
                    if (!GlanceUtils.isServiceRunning(SettingsMainActivity.this.getApplicationContext(), OverlayService.class)) {
                        if (isChecked) {
                            if (!canDrawOverlay) {
                                Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG).show();
                                Intent permissionIntent = RomCompat.getSettingsIntent(getApplicationContext(), getPackageName());
                                startActivityForResult(permissionIntent, AppConstants.OVERLAY_PERMISSION_REQUEST_CODE);
                            } else {
                                canDrawOverlay = true;
                            }
                        }
                    }
                    Logger.debug("canDrawAvail: " + canDrawOverlay);
                    // With permission present, both on and off go to toggleService; without it,
                    // turning the switch on only requests permission.
                    if (canDrawOverlay) {
                        toggleService(isChecked);
                    }
                }
            });

            // The billing menu item shows only while "noads" is not owned.
            MenuItem donate = menu.findItem(R.id.in_app_billing);
            if (!checkPurchase("com.galverix.glance.noads")) {
                donate.setVisible(true);
            } else {
                donate.setVisible(false);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return true;
    }


    /**
     * Cancels any pending interstitial, unregisters the receiver and requests a backup;
     * super.onDestroy is called after the try, so it runs even if a step throws.
     */
    @Override
    public void onDestroy() {
        try {
            Logger.debug("On destroy activity");
            hideInterstitial();
            unregisterReceiver(settingsReceiver);
            requestBackup();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Every case falls through to the superclass result; action_restore opens the preview screen,
     * the same as the floating button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {

                case R.id.action_about:
                    showVersionDialog();
                    break;
                case R.id.action_restore:
                    showPreview();
                    break;
                case R.id.action_share:
                    GlanceUtils.shareApp(this);
                    break;
                case R.id.action_feedback:
                    showFeedbackDialog();
                    break;
                case R.id.in_app_billing:
                    buyItem("com.galverix.glance.noads");
                    break;
                case R.id.action_donate:
                    showDonateDialog();
                    break;
                case R.id.remove_app:
                    uninstallApp();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * A backup request is made each time the screen is paused, before super.onPause.
     */
    @Override
    public void onPause() {
        try {
            Logger.debug("On pause activity");
            requestBackup();
            super.onPause();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Reloads the banner and resyncs the switch on each resume, because the service can be started
     * or stopped elsewhere while this screen is away.
     */
    @Override
    public void onResume() {
        try {
            Logger.debug("On resume activity");
            updateAdVisibility(true);
            setServiceState(GlanceUtils.isServiceRunning(getApplicationContext(), OverlayService.class));
            super.onResume();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Cancels the interstitial when the screen is no longer visible, so it cannot pop up over
     * another screen.
     */
    @Override
    public void onStop() {
        try {
            Logger.debug("On stop activity");
            hideInterstitial();
            requestBackup();
            super.onStop();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Registered in setupContentView and unregistered in onDestroy.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Received action " + intent.getAction());
            // ACTION_HIDE_OVERLAY_VIEW closes this settings screen.
            if (intent.getAction().equalsIgnoreCase(AppConstants.ACTION_HIDE_OVERLAY_VIEW)) {
                Logger.debug("onReceive finish");
                finish();
            } else if (intent.getAction().equalsIgnoreCase("com.galverix.glance.update.cache") && intent.getExtras() != null) {
                // The extra "key" is turned into a string, with a missing key becoming "", and its
                // value, which may be null, goes into the static PrefsManager.valueCache.
                String key = (intent.getExtras().get("key") == null) ? "" : intent.getExtras().get("key").toString();
                Object value = intent.getExtras().get("value");
                PrefsManager.valueCache.put(key, value);
            } else if (intent.getAction().equalsIgnoreCase(AppConstants.ACTION_VIEW_GONE)) {
                // ACTION_VIEW_GONE clears every system UI visibility flag on this window by
                // setting them to 0.
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_SERVICE_STATE")) {
            }
        }
    };
}
