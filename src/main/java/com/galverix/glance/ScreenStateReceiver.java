/*
 * Handles ACTION_VIEW_GONE by stopping the pending overlay runnable and marking the overlay
 * hidden. For other intents, the string extra "action" picks one branch. The branches read and
 * change OverlayService's fields directly: overlayView, overlayShown, screenOff, halted, the
 * static proximity flags and refreshLayout. Any exception is caught and only logged, so a bad
 * extra makes that one broadcast do nothing.
 */
package com.galverix.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.weather.WeatherFetcher;

/**
 * The root OverlayService's receiver of the app's own broadcasts: the overlay gone, and the
 * "com.galverix.glance" broadcast whose extra "action" names the job (a notification, weather,
 * settings changed, the reminder, screen and sensor requests).
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    private final OverlayService service;

    public ScreenStateReceiver(OverlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AppConstants.ACTION_VIEW_GONE.equals(intent.getAction())) {
                // Removing the callback keeps a queued overlayRunnable from running after the view
                // is gone.
                service.handler.removeCallbacks(service.overlayRunnable);
                service.overlayShown = false;
                return;
            }
            Bundle extras = intent.getExtras();
            // A missing extras bundle or action gives an empty string, which matches no branch.
            String action = extras == null || extras.get("action") == null ? "" : extras.get("action").toString();
            Logger.debug("[action]" + action);
            PrefsManager prefs = service.prefs;
            if (action.equals("notify")) {
                // A notification shows the overlay only when the service is not halted, the
                // proximity sensor is not in use, the screen is off and no overlay is visible;
                // otherwise a visible overlay only refreshes its notification area.
                if (!service.halted && !OverlayService.proximityInUse && service.screenOff
                        && (service.overlayView == null || service.overlayView.getVisibility() != View.VISIBLE)) {
                    Object event = extras.get("notification_event");
                    // The event name is itself a boolean pref key, so each event type is switched
                    // separately; show_notification, default true, gates them all.
                    if (prefs.getBoolean("show_notification", true) && event != null && prefs.getBoolean(event.toString(), false)) {
                        service.showOverlay(service.getBaseContext(), 0);
                    }
                } else if (service.overlayView != null && service.overlayView.getVisibility() == View.VISIBLE) {
                    service.overlayRunnable.updateNotifyLayout(true);
                }
            } else if (action.equals("weather")) {
                // The cached weather is cleared whether weather is being turned on or off.
                ContentController.weatherInfo = null;
                Object weatherEvent = extras.get("weather_event");
                // A missing or false weather_event turns weather off by disconnecting the location
                // client; true requests a location.
                if (weatherEvent == null || !(Boolean) weatherEvent) {
                    if (service.locationClient != null && service.locationClient.isConnected()) {
                        service.locationClient.disconnect();
                    }
                } else {
                    service.requestLocation();
                }
            } else if (action.equals("update_weather")) {
                Object cityName = extras.get("city_name");
                // A missing city_name becomes an empty string; units are always metric here.
                WeatherFetcher weatherFetcher = new WeatherFetcher(cityName == null ? "" : cityName.toString(), "metric");
                weatherFetcher.context = service.getBaseContext();
                weatherFetcher.execute();
            } else if (action.equals("update_background") || action.equals("change_date")) {
                if (service.overlayView != null) {
                    BackgroundHelper.updateBackground(service.overlayView);
                }
                // refreshLayout is set even when no overlay view exists.
                OverlayService.refreshLayout = true;
            } else if (action.equals("change_clock")) {
                // The view is removed from the window and overlayView is left null; clock changes
                // also set refreshLayout, while colour and position changes below don't.
                if (service.overlayView != null)
                    service.windowManager.removeView(service.overlayView);
                service.overlayView = null;
                OverlayService.refreshLayout = true;
            } else if (action.equals("change_clock_color") || action.equals("change_position")) {
                if (service.overlayView != null)
                    service.windowManager.removeView(service.overlayView);
                service.overlayView = null;
            } else if (action.equals("remider")) {
                // The action and the extra both use the key as spelled here; the reminder fires
                // only when the extra is true, the screen is off, and no overlay is shown and the
                // sensor is not in use.
                Object reminder = extras.get("remider");
                if (reminder != null && (Boolean) reminder && service.screenOff && !service.halted
                        && !service.overlayShown && !OverlayService.proximityInUse) {
                    // The sound plays only when an alert sound is set and ck_remider_play_sound,
                    // default true, is on.
                    if (OverlayService.alertSound != null && prefs.getBoolean("ck_remider_play_sound", true)) {
                        RingtoneManager.getRingtone(service.getApplicationContext(), OverlayService.alertSound).play();
                    }
                    service.showOverlay(service.getBaseContext(), 0);
                }
            } else if (action.equals("turn_off_screen")) {
                service.turnOffScreen();
            } else if (action.equals("keep_screen_on")) {
                keepScreenOn(true);
            } else if (action.equals("always_on_when_notifications")) {
                // These two branches change the window only when shouldShowGlance is false,
                // whereas keep_screen_on above always applies.
                if (!GlanceUtils.shouldShowGlance(service.getApplicationContext())) {
                    keepScreenOn(true);
                }
            } else if (action.equals("off_always_on_when_notifications")) {
                if (!GlanceUtils.shouldShowGlance(service.getApplicationContext())) {
                    keepScreenOn(false);
                }
            } else if (action.equals("turn_off_sensor")) {
                service.unregisterProximity();
            } else if (action.equals("clear_cached")) {
                PrefsManager.valueCache.clear();
            }
        } catch (Exception e) {
            Logger.debug("Error receive event: " + e.getMessage());
        }
    }

    /**
     * Sets both the view's keep-screen-on flag and the window layout params that buildLayoutParams
     * makes for that state; with no overlay view nothing happens.
     */
    private void keepScreenOn(boolean keepOn) {
        if (service.overlayView != null) {
            service.overlayView.setKeepScreenOn(keepOn);
            service.windowManager.updateViewLayout(service.overlayView, service.buildLayoutParams(keepOn));
        }
    }
}
