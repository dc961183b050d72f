/*
 * onCreate builds the OverlayView and shows it over the keyguard with a full-screen, screen-on
 * window. It binds a ContentController with a LightingEdgeService and starts the controller. It
 * then registers a receiver for the service's broadcasts. The receiver finishes the activity,
 * redraws it, or handles keep-screen-on and turn-off-screen requests. onDestroy unregisters the
 * receiver, stops the controller's posted runs and removes the edge.
 */
package com.galverix.glance;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.galverix.glance.service.LightingEdgeService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * The overlay on Android 8 and later: OverlayService starts this activity (extra "always_on")
 * instead of adding a window. It shows the OverlayView filled by ContentController over the lock
 * screen and handles the screen actions that the service handles itself only below Android 8.
 */
public class ActivityOverLockscreen extends Activity {

    /**
     * screensaver is a Runnable that runs on this handler. onDestroy removes it from here.
     */
    private final Handler handler = new Handler();
    private ContentController screensaver;
    private LightingEdgeService edgeService;
    private OverlayView overlayView;
    private PrefsManager prefs;

    /**
     * Registered only at the end of onCreate, after screensaver and overlayView exist, so
     * onReceive never sees them unset. Any exception is logged, not thrown.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (AppConstants.ACTION_VIEW_GONE_OREO.equals(action)) {
                    // The service sends this when the overlay should go away. onDestroy then does
                    // the cleanup.
                    finish();
                } else if (AppConstants.ACTION_OR_CHG_OREO.equals(action)) {
                    // The background is redrawn first, and then the controller runs once to refill
                    // the content.
                    BackgroundHelper.updateBackground(overlayView);
                    screensaver.run();
                } else if ("com.galverix.glance".equals(action) && intent.getExtras() != null) {
                    // String.valueOf turns a missing "action" extra into the text "null", which
                    // matches none of the branches below.
                    String broadcastAction = String.valueOf(intent.getExtras().get("action"));
                    if ("keep_screen_on".equals(broadcastAction)) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else if ("always_on_when_notifications".equals(broadcastAction)) {
                        // The screen-on flag changes here only while shouldShowGlance is false.
                        // The "off_" branch undoes it under the same condition.
                        if (!GlanceUtils.shouldShowGlance(context))
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else if ("off_always_on_when_notifications".equals(broadcastAction)) {
                        if (!GlanceUtils.shouldShowGlance(context))
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else if ("turn_off_screen".equals(broadcastAction)) {
                        // Called on the main thread, and inside the try, so a refused lockNow or
                        // settings write is only logged.
                        turnOffScreen();
                    } else if ("notify".equals(broadcastAction)) {
                        screensaver.updateNotifyLayout(true);
                    }
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = GlanceApp.getSharedPrefWrapper(getApplicationContext());
        // These flags let the window show over the keyguard, wake the screen and cover the whole
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // OverlayService passes "always_on" to keep the screen on for as long as this window
        // shows.
        if (getIntent().getBooleanExtra("always_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The default is portrait. "auto_rotate" lets the sensor choose.
        setRequestedOrientation(prefs.getBoolean("auto_rotate", false)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A fixed brightness is written into the window's attributes only when "auto_brightness"
        // is off. It falls back to 1 if "brightness_background" was never stored.
        if (!prefs.getBoolean("auto_brightness", false)) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            GlanceUtils.setWindowBrightness(params, prefs.getInt("brightness_background", 1));
            getWindow().setAttributes(params);
        }

        overlayView = new OverlayView(this);
        // A touch asks for an update and tells the service to hide the overlay, then closes this
        // activity.
        overlayView.setGlanceTouchListener(new OverlayView.GlanceTouchListener() {
            @Override
            public void onGlanceTouch() {
                GlanceUtils.sendUpdateBroadcast(getApplicationContext());
                sendBroadcast(new Intent(AppConstants.ACTION_HIDE_OVERLAY_VIEW));
                finish();
            }
        });
        View contentView = overlayView.findViewById(R.id.container_content);
        // The content starts fully transparent before the controller takes over the view.
        contentView.setAlpha(0);
        // Status and navigation bars are hidden. Sticky immersive mode brings them back only
        // briefly on a swipe.
        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(overlayView);
        BackgroundHelper.updateBackground(overlayView);

        // bindViews must come before run, and the edge controller must be set before run uses it.
        screensaver = new ContentController(handler);
        screensaver.bindViews(overlayView, contentView);
        edgeService = new LightingEdgeService(this);
        screensaver.setEdgeController(edgeService);
        screensaver.run();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_VIEW_GONE_OREO);
        filter.addAction(AppConstants.ACTION_OR_CHG_OREO);
        filter.addAction("com.galverix.glance");
        GlanceUtils.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Two paths exist. Without "fingerprint" the device is locked at once. With it, the system
     * screen timeout is set to 0 so the screen goes off by itself.
     */
    private void turnOffScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // lockNow needs this app to be an active device admin. Otherwise it throws, and the
        // receiver's catch logs it.
        if (!prefs.getBoolean("fingerprint", false)) {
            ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        } else {
            // the screen times out at once; OverlayService puts the saved timeout back on screen on
            if (!prefs.getBoolean("NEED_ROLLBACK_TIMEOUT", false)) {
                prefs.putInt("system_timeout", Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, 5));
                prefs.putBoolean("NEED_ROLLBACK_TIMEOUT", true);
            }
            // Writing system settings needs the write-settings permission. A refusal throws into
            // the receiver's catch.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // All three steps share one try, so an exception in any one of them skips the steps after
        // it.
        try {
            unregisterReceiver(receiver);
            handler.removeCallbacks(screensaver);
            edgeService.destroyEdge(overlayView);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        super.onDestroy();
    }
}
