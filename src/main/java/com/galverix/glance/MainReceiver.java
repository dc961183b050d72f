/*
 * Reacts to system broadcasts by reading and writing OverlayService's shared fields directly:
 * screenOff, overlayShown, halted, waveCount, lastEventTime, and its handler and overlay view.
 * Every hide path cancels the pending overlayRunnable so a queued show cannot bring the overlay
 * back. Screen off resets the gesture counters, arms the sensors, maybe shows the overlay and
 * schedules the reminder check. Screen on disarms the shake detector and restores a saved system
 * timeout. Any exception is caught and logged at debug level, so one failing branch does not end
 * broadcast handling.
 */
package com.galverix.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * The root OverlayService's receiver of the system's screen, power, phone and battery broadcasts
 * and of the halt and resume of inactive hours: the screen going off shows the overlay where it
 * should show and arms the proximity and shake gestures; the screen coming on, power, unlock and a
 * ringing phone hide it.
 */
public class MainReceiver extends BroadcastReceiver {
    /**
     * Only the service's fields and methods are used; the receiver keeps no state of its own.
     */
    private final OverlayService service;

    public MainReceiver(OverlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Logger.debug("[onReceive mainReceiver]" + action);
            PrefsManager prefs = service.prefs;
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Unlocking hides the overlay only when fingerprint is on and more than 500 ms
                // have passed since the last show. An unlock 300 ms after a show leaves the
                // overlay up.
                if (System.currentTimeMillis() - service.lastShowTime > 500 && prefs.getBoolean("fingerprint", false)) {
                    hideOverlay();
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                hideOverlay();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // Unlike hideOverlay, the view is hidden only while the screen is on; with the
                // screen off it stays as it is.
                service.overlayShown = false;
                service.handler.removeCallbacks(service.overlayRunnable);
                if (!service.screenOff && service.overlayView != null && service.overlayView.getVisibility() == View.VISIBLE) {
                    service.overlayView.setVisibility(View.GONE);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Gesture state is cleared first so wave counting and event timing start fresh for
                // this screen-off period.
                service.rollbackSettings();
                service.lastEventTime = 0;
                service.screenOff = true;
                service.overlayShown = false;
                service.waveCount = 0;
                String glanceType = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
                // The proximity listener is armed only when the service is not halted, a sensor
                // manager exists, and the mode is glance or the in-pocket feature is on.
                if (!service.halted && service.sensorManager != null
                        && (glanceType.equals(AppConstants.MODE_GLANCE) || prefs.getBoolean("inpocket_feature_new", false))) {
                    service.sensorManager.registerListener(service.proximityListener, service.proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    // sensor_type is matched with contains, so a value naming several types, such
                    // as one holding both shake and table, still starts the shake detector.
                    String sensorType = prefs.getString("sensor_type", "[proximity]");
                    if (service.shakeDetector != null && glanceType.equals(AppConstants.MODE_GLANCE)
                            && (sensorType.contains("shake") || sensorType.contains("table"))) {
                        service.shakeDetector.start(service.sensorManager);
                    }
                }
                // The overlay is shown when either the always-on-screen-off setting or
                // shouldShowGlance allows it, and only if it is not already visible.
                boolean glanceWhenOff = prefs.getBoolean("glance_when_off_screen", AppConstants.glanceWhenOffScreen);
                if (!service.halted && (glanceWhenOff || GlanceUtils.shouldShowGlance(context))
                        && (service.overlayView == null || service.overlayView.getVisibility() != View.VISIBLE)) {
                    // Any queued run is cancelled and the view hidden before showOverlay, so only
                    // this new show takes effect.
                    service.handler.removeCallbacks(service.overlayRunnable);
                    if (service.overlayView != null) {
                        service.overlayView.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("fingerprint", false)) {
                        service.turnOffScreen();
                    }
                    service.showOverlay(context, 0);
                } else if (service.overlayView != null) {
                    service.handler.removeCallbacks(service.overlayRunnable);
                    service.overlayView.setVisibility(View.GONE);
                }
                // Scheduled on every screen-off, whether or not the overlay was shown.
                service.scheduleReminderCheck();
                // If the sensor is already covered, the event time is stamped now, which gives the
                // pocket logic a starting point.
                if (OverlayService.isCovered) {
                    service.lastEventTime = System.currentTimeMillis();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // A saved system timeout is written back only when a rollback is pending and no
                // overlay is up; 5 is used if none was saved. Clearing the flag makes this happen
                // once.
                if (!service.overlayShown && prefs.getBoolean("NEED_ROLLBACK_TIMEOUT", false)) {
                    Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                            prefs.getInt("system_timeout", 5));
                    prefs.putBoolean("NEED_ROLLBACK_TIMEOUT", false);
                }
                service.lastEventTime = 0;
                service.screenOff = false;
                service.waveCount = 0;
                if (service.shakeDetector != null) {
                    service.shakeDetector.stop();
                }
                // The overlay is still up with the sensor covered as the screen turns on, so the
                // pocket check is started.
                if (OverlayService.isCovered && service.overlayShown) {
                    service.startPocketCheck();
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // Any phone state change cancels a queued show, but the view is hidden only while
                // the phone is ringing.
                service.handler.removeCallbacks(service.overlayRunnable);
                if (service.overlayView != null
                        && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    service.overlayView.setVisibility(View.GONE);
                    service.overlayShown = false;
                }
            } else if (AppConstants.ACTION_HALT_SERVICE.equals(action)) {
                service.handleHalt(intent);
            } else if (AppConstants.ACTION_RESUME_SERVICE.equals(action)) {
                service.handleResume(intent);
            } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // Layout changes are handled only when auto_rotate is on. A shown overlay is
                // rebuilt by running overlayRunnable at once.
                if (prefs.getBoolean("auto_rotate", false) && service.overlayView != null) {
                    BackgroundHelper.updateBackground(service.overlayView);
                    if (service.overlayShown) {
                        service.overlayRunnable.run();
                    }
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                if (prefs.getBoolean("battery_low", false)) {
                    // Both battery branches act only with battery_low on. Low presets halted to
                    // false and then halts; okay presets it to true and then resumes.
                    service.halted = false;
                    service.handleHalt(intent);
                }
            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                if (prefs.getBoolean("battery_low", false)) {
                    service.halted = true;
                    service.handleResume(intent);
                }
            }
        } catch (Exception e) {
            Logger.debug("Error receive event: " + e.getMessage());
        }
    }

    /**
     * Shared hide path. overlayShown is cleared and the queued run is removed even when the view
     * is already hidden or null.
     */
    private void hideOverlay() {
        service.overlayShown = false;
        service.handler.removeCallbacks(service.overlayRunnable);
        if (service.overlayView != null && service.overlayView.getVisibility() == View.VISIBLE) {
            service.overlayView.setVisibility(View.GONE);
        }
    }
}
