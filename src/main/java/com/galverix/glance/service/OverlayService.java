/*
 * Runs as a long-lived Android service that decides when to draw a full-screen glance overlay over
 * the lock screen and when to hide it. One broadcast receiver, screenReceiver, reacts to screen,
 * power, call, alarm and battery events and to the app's own "com.galverix.glance" commands. Most
 * of its branches end either in showOverlay or in hiding the view and sending a refresh or update
 * broadcast. Proximity, shake and pick-up events feed the same showOverlay path, while the
 * pocket-check thread and turnOffScreen send commands back through that receiver. The flags
 * overlayShowing, halted, screenOff and the static sensor flags are shared by the receiver, the
 * sensor callbacks and the worker threads. On API 26 and above the overlay is an activity rather
 * than a window view, so overlayView stays null there.
 */
package com.galverix.glance.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.DummyActivity;
import com.galverix.glance.DummyOverlayActivity;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.OverlayView;
import com.galverix.glance.R;
import com.galverix.glance.activity.SettingsMainActivity;
import com.galverix.glance.notification.NotificationItem;
import com.galverix.glance.sensor.ShakeDetector;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PhoneWaker;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.weather.WeatherFetcher;

import java.util.Calendar;
import java.util.List;

/**
 * Implements the location callbacks used for the weather lookup and the shake listener.
 * onStartCommand must run before any other handler because it assigns prefs, which almost every
 * method reads.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class OverlayService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ShakeDetector.ShakeListener {

    /**
     * Assigned in onStartCommand. It is used only on the pre-26 path, where overlayView is added
     * as a system window.
     */
    WindowManager windowManager;

    /**
     * Window-based overlay, created lazily by showOverlay below API 26 and never on 26+.
     * change_clock, change_clock_color and change_position set it back to null so the next show
     * inflates a new one. GONE means hidden while still attached, or waiting to be removed.
     */
    View overlayView = null;
    /**
     * Child with id container_content. Its alpha is reset to 0 on every show before
     * ContentController runs.
     */
    View contentView;

    /**
     * Built once in onStartCommand and connected only on demand by connectLocation. onConnected
     * disconnects it again after one read.
     */
    GoogleApiClient apiClient;
    /**
     * -1 marks that no position is known. onConnected replaces both values with a fix or with the
     * cached prefs values.
     */
    public static double longitude = -1;
    public static double latitude = -1;
    /**
     * True from RINGING or OFFHOOK until IDLE. While it is set, showOverlay only wakes the phone
     * and startPocketCheck returns at once.
     */
    public static boolean inCall = false;
    /**
     * Set while the proximity sensor reads near. Unlike covered, the forever-duration uncover
     * branch does not clear it. It blocks notification and reminder shows, and it blocks shake and
     * pick-up shows when sensor_type includes proximity.
     */
    public static boolean proximityCovered = false;
    /**
     * Mirrors the raw near/far reading on every proximity event. startPocketCheck and its thread
     * poll it to decide whether a cover lasted long enough.
     */
    private static boolean covered = false;
    /**
     * When the current cover began, as seen by the pocket thread's timer. It is shared between the
     * starter and the worker thread.
     */
    private static long coverStartTime = 0;
    /**
     * Set by the pocket thread once a cover has lasted inpocket_time seconds. A later uncover with
     * no timed cover shows the overlay in mode 1 when inpocket_feature_new is on.
     */
    private static boolean inPocket = false;
    /**
     * Last orientation the overlay was laid out for. CONFIGURATION_CHANGED compares the new
     * configuration against it, so only a real portrait/landscape flip refreshes the background.
     */
    public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Tells showOverlay to reapply the background to an existing view. It is set by the gif reset
     * on screen off and by background, date and clock changes.
     */
    public static boolean clockChanged = true;
    //proximity sensor
    SensorManager sensorManager;
    /**
     * Looked up in initProximitySensor. proximityAvailable records whether the device has one.
     */
    Sensor proximitySensor;
    /**
     * Readings strictly below this count as covered. initProximitySensor clamps it to at most 4.
     */
    private float maxRange;
    boolean proximityAvailable = false;
    /**
     * Only ever reset to 0 on screen on and screen off. The wave logic counts with waveCount
     * instead.
     */
    private int pendingWaves;
    /**
     * Number of consecutive short covers counted toward wave_times. It resets when a gesture
     * completes, after a gap of 2 s or more, or on a pocket exit.
     */
    int waveCount = 0;
    /**
     * Start time in ms of the cover being timed, or 0 when none is timed. The uncover branch of
     * the proximity listener uses it to tell a wave from a pocket exit.
     */
    long pocketStartTime = 0;
    /**
     * Time of the previous counted wave. onWave restarts the count when the next wave comes 2000
     * ms or more later.
     */
    long lastWaveTime = 0;
    /**
     * Follows SCREEN_OFF and SCREEN_ON, and is set at start by checking the displays. Most show
     * paths require it to be true.
     */
    private boolean screenOff = false;
    PrefsManager prefs;
    /**
     * Created by initAccelerometer only when shake or table sensing is configured. It stays null
     * otherwise, so every use is null-checked.
     */
    private ShakeDetector shakeDetector;

    // Members
    private final Handler handler = new Handler();
    /**
     * Runnable that fills and animates the overlay. It receives handler in the constructor, and
     * every hide path removes it from that handler before hiding the view.
     */
    private final ContentController screensaver;

    /**
     * Created only below API 26, in onCreate. Its hide, suspend and resume calls follow overlay
     * visibility, battery state and power-save state.
     */
    private LightingEdgeService edgeService;
    /**
     * True while the service is paused by schedule or low battery. showOverlay refuses to show
     * while it is set, and the SCREEN_OFF branch skips sensor registration.
     */
    private boolean halted = false;
    /**
     * Claimed by tryBeginShow and cleared by nearly every hide path. It is the one flag saying a
     * glance is up, including the activity-based glance on 26+, where ACTION_VIEW_GONE_OREO clears
     * it.
     */
    private boolean overlayShowing = false;
    /**
     * Time of the last window-based show. USER_PRESENT ignores unlock events that arrive within
     * 500 ms of it.
     */
    private long lastShowTime = 0;
    /**
     * Monitor for tryBeginShow, so two callers cannot both claim the overlay.
     */
    private Object showLock = new Object();
    /**
     * Fetched lazily on the first app command. cancelReminder cancels the alarm through it only
     * once it has been set.
     */
    private AlarmManager alarmManager;
    /**
     * Set by an alarm clock's ALARM_ALERT and cleared by dismiss, done, snooze or screen off.
     * While it is true, showOverlay only wakes the phone.
     */
    boolean alarmActive=false;
    // Received screen state changes
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Dispatches on the action string. The whole body sits in one try, so an exception from a
        // missing extra or view is logged rather than thrown out of onReceive.
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                Logger.logWithLevel("[onReceive overlayReceiver]"+action);
                // Unlock with fingerprint mode hides the glance: below 26 the view is set GONE and
                // a refresh is sent, and on 26+ only the update broadcast goes out.
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    // An unlock within 500 ms of the last show is ignored. For example, with a
                    // show at 1000 ms, an unlock at 1300 ms does nothing and one at 1600 ms hides.
                    if ((System.currentTimeMillis() - lastShowTime > 500) && prefs.getBoolean("fingerprint", false)) {
                        overlayShowing = false;
                        try {
                            handler.removeCallbacks(screensaver);
                        }catch (Exception e){}
                        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                            overlayView.setVisibility(View.GONE);
                            GlanceUtils.sendRefreshBroadcast(context);
                        } else if (Build.VERSION.SDK_INT >= 26) {
                            GlanceUtils.sendUpdateBroadcast(context);
                        }
                    }
                }else
                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    overlayShowing = false;
                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    try {
                        handler.removeCallbacks(screensaver);
                    } catch (Exception e) {
                    }
                    if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                        overlayView.setVisibility(View.GONE);
                        GlanceUtils.sendRefreshBroadcast(context);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        GlanceUtils.sendUpdateBroadcast(context);
                    }
                }else
                if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    try {
                        handler.removeCallbacks(screensaver);
                    } catch (Exception e) {
                    }

                    overlayShowing = false;

                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    if (!screenOff && overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                        overlayView.setVisibility(View.GONE);
                        GlanceUtils.sendRefreshBroadcast(context);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        GlanceUtils.sendUpdateBroadcast(context);
                    }
                }else
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                    // Restores the screen timeout, brightness mode and key backlight that an
                    // earlier show may have changed.
                    rollbackSettings();

                    // Any cover timed while the screen was on is discarded. The end of this branch
                    // restarts timing if the sensor is still covered.
                    pocketStartTime=0;

                    screenOff = true;
                    overlayShowing = false;
                    alarmActive=false;

                    // Reset
                    pendingWaves = 0;

                    // glance_type decides whether proximity waves are listened for.
                    // inpocket_feature_new needs the listener in any mode.
                    final String glanceType= prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
                    final boolean inpocket_new = prefs.getBoolean("inpocket_feature_new", false);

                    if ((!halted)
                            && (glanceType.equals(AppConstants.MODE_GLANCE) || inpocket_new)) {

                        Logger.logWithLevel("Screen off, not inactive mode");

                        if (sensorManager != null) {
                            try {
                                sensorManager.registerListener(proximityListener, proximitySensor,
                                        SensorManager.SENSOR_DELAY_NORMAL);
                                if(shakeDetector!=null){
                                    String sensorType = prefs.getString("sensor_type", "[proximity]");
                                    // Shake and pick-up detection start only in glance mode with a
                                    // matching sensor_type, because onShake and onPickedUp show
                                    // the overlay.
                                    if(glanceType.equals(AppConstants.MODE_GLANCE)
                                            &&(sensorType.contains("shake")||sensorType.contains("table"))){
                                        shakeDetector.start(sensorManager);
                                    }

                                }
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }

                    }
                    // Below 26, an animated gif background is swapped for a transparent image
                    // while the screen is off. clockChanged makes the next show reapply the real
                    // background.
                    if(overlayView!=null&&Build.VERSION.SDK_INT<26){

                        final String bgColorId = prefs.getString("background_scroll", AppConstants.DEFAULT_BACKGROUND_ID);
                        if(bgColorId.endsWith("_gif")) {
                            ImageView blankView=(ImageView) overlayView.findViewById(R.id.background_imageview);
                            blankView.setImageResource(android.R.color.transparent);
                            clockChanged=true;
                        }
                    }
                    // Two things can trigger a show at screen off: the glance_when_off_screen
                    // pref, or GlanceUtils.shouldShowGlance for the current state.
                    final boolean isGlanceWhenOff=prefs.getBoolean("glance_when_off_screen",AppConstants.glanceWhenOffScreen);
                    Logger.logWithLevel("turn off screen");
                    final boolean shouldShowGlance=GlanceUtils.shouldShowGlance(context);
                    // Pre-26 path. It shows only when the overlay is not already visible; a view
                    // that was still visible when the screen went off is hidden instead.
                    if (Build.VERSION.SDK_INT < 26 && !halted && (isGlanceWhenOff||shouldShowGlance)) {
                        if(overlayView==null||overlayView.getVisibility()!= View.VISIBLE) {
                            Logger.logWithLevel("show ovelay when screen off");
                            //Make the screen saver appear after a delay
                            try {
                                handler.removeCallbacks(screensaver);
                            } catch (Exception e) {
                            }

                            if (overlayView != null) {
                                overlayView.setVisibility(View.GONE);
                            }
                            // Without fingerprint mode, turnOffScreen locks the device first. With
                            // fingerprint mode the lock is skipped, and when a glance is due the
                            // receiver thread blocks for one second before showing.
                            final boolean fingerprint=prefs.getBoolean("fingerprint", false);
                            if (!fingerprint) {
                                turnOffScreen();
                            }
                            if(fingerprint&&shouldShowGlance){
                                Thread.sleep(1000);
                            }
                            showOverlay(context,0);
                        } else {
                            // The overlay was visible when the screen went off: cancel the
                            // runnable, hide the view and refresh, without showing again.
                            if (Build.VERSION.SDK_INT < 26 && overlayView != null) {
                                try {
                                    handler.removeCallbacks(screensaver);
                                } catch (Exception e) {
                                }

                                if (overlayView.getVisibility() == View.VISIBLE) {

                                }
                                overlayView.setVisibility(View.GONE);
                                GlanceUtils.sendRefreshBroadcast(context);
                            }
                        }
                    } else {
                        // No show is wanted below 26, so any existing view is hidden and a refresh
                        // is sent.
                        if (Build.VERSION.SDK_INT < 26 && overlayView != null) {
                            try {
                                handler.removeCallbacks(screensaver);
                            } catch (Exception e) {
                            }

                            if (overlayView.getVisibility() == View.VISIBLE) {

                            }
                            overlayView.setVisibility(View.GONE);
                            GlanceUtils.sendRefreshBroadcast(context);
                        } else if (Build.VERSION.SDK_INT >= 26) {
                            GlanceUtils.sendUpdateBroadcast(context);
                            Logger.logWithLevel("broadcastGlanceGoneOreo screen off");
                            // On 26+ the outer condition is always false because it requires SDK
                            // below 26. This branch repeats the lock-or-wait sequence before
                            // showOverlay starts the activity.
                            if ( !halted && (isGlanceWhenOff || shouldShowGlance)) {
                                Logger.logWithLevel("broadcastGlanceGoneOreo screen off 1");
                                final boolean fingerprint=prefs.getBoolean("fingerprint", false);
                                if (!fingerprint) {
                                    turnOffScreen();
                                }
                                if(fingerprint&&shouldShowGlance){
                                    Thread.sleep(1000);
                                }
                                showOverlay(context,0);

                            }
                        }
                    }
                    // The reminder is cancelled and rescheduled on every screen off.
                    checkReminder();
                    // A cover that began before screen off lost its start time earlier in this
                    // branch. It gets a fresh start time here so the uncover branch can still time
                    // it.
                    if (covered)
                       pocketStartTime=System.currentTimeMillis();



                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    // If the screen came on without a glance, the timeout that turnOffScreen
                    // shortened is restored now. The default of 5 is used only when system_timeout
                    // was never saved.
                    final boolean needRollbackTimeout=prefs.getBoolean("NEED_ROLLBACK_TIMEOUT",false);
                    if(!overlayShowing&&needRollbackTimeout){
                        final int timeout=prefs.getInt("system_timeout",5);
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,timeout);
                        prefs.putBoolean("NEED_ROLLBACK_TIMEOUT",false);
                    }
                    Logger.logWithLevel("turn on screen");

                    // Waves and pocket timing never span a screen-on period.
                    pocketStartTime=0;
                    screenOff = false;
                    // Reset
                    pendingWaves = 0;
                    // Shake and pick-up only matter while the screen is off. The proximity
                    // listener stays registered.
                    if(shakeDetector!=null)
                       shakeDetector.stop();
                    // The screen is on with the overlay up and the sensor still covered, so the
                    // pocket timer starts; startPocketCheck needs screenOff to be false.
                    if(covered && overlayShowing)
                        startPocketCheck();
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Logger.logWithLevel("boot completed");
                    GlanceApp.startOverlay(context,null);
                }else if (action.equals("android.intent.action.PHONE_STATE")) {
                    // Ringing hides the glance at once. Every call state clears glance
                    // notifications, and inCall stays true from ringing or off-hook until idle.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    try {
                        handler.removeCallbacks(screensaver);
                    } catch (Exception e) {
                    }

                    if (overlayView != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        Logger.logWithLevel("remove view");
                        overlayView.setVisibility(View.GONE);
                        overlayShowing=false;
                        GlanceUtils.sendRefreshBroadcast(context);
                    } else if (Build.VERSION.SDK_INT >= 26 && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        overlayShowing=false;
                        GlanceUtils.sendUpdateBroadcast(context);
                    }

                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                        inCall = true;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                        inCall = true;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                        inCall = false;
                    }

                } else if (AppConstants.ACTION_HALT_SERVICE.equals(action)) {
                    // haltService and resumeService send a processed broadcast back when the
                    // intent carries is_scheduler.
                    haltService(intent);
                } else if (AppConstants.ACTION_RESUME_SERVICE.equals(action)) {
                    resumeService(intent);
                } else if (AppConstants.ACTION_VIEW_GONE.equals(action)) {

                    // The overlay reported it is gone: drop the pending runnable and the lighting
                    // edge, and clear the showing flag. The view's visibility is not touched here.
                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    try {
                        handler.removeCallbacks(screensaver);
                    } catch (Exception e) {
                    }
                    try {
                        edgeService.hideEdge((ViewGroup)overlayView);
                    }catch (Exception e){}
                    overlayShowing = false;
                }else if (AppConstants.ACTION_VIEW_GONE_OREO.equals(action)) {
                    // 26+ counterpart of the branch above. Only the notifications and the flag are
                    // reset, because no window view exists.
                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    overlayShowing = false;
                }else if (AppConstants.ACTION_USER_LEAVE_HINT.equals(action)) {
                    // Hides the same way as the unlock branch, but without its fingerprint and 500
                    // ms conditions.
                    overlayShowing=false;
                    try {
                        handler.removeCallbacks(screensaver);
                    }catch (Exception e){}
                    if(overlayView!=null&&overlayView.getVisibility()== View.VISIBLE) {
                        overlayView.setVisibility(View.GONE);
                        GlanceUtils.sendRefreshBroadcast(context);
                    }else if(Build.VERSION.SDK_INT>=26){
                        GlanceUtils.sendUpdateBroadcast(context);
                    }
                }else if(action.equals("android.intent.action.CONFIGURATION_CHANGED")){
                    // With auto_rotate on, the static orientation changes only on a real flip. For
                    // example, stored PORTRAIT plus a landscape configuration gives LANDSCAPE and
                    // a refresh. Below 26 the background is redrawn and the content rerun if
                    // showing; on 26+ ACTION_OR_CHG_OREO is broadcast while showing.
                    final boolean autoRotate = prefs.getBoolean("auto_rotate", false);
                    if (autoRotate) {
                        boolean changeOrientation = false;
                        boolean isLandscape = getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE;
                        // Landscape orientation
                        if (isLandscape) {
                            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                changeOrientation = true;
                            }
                        } else { // Portrait orientation
                            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                changeOrientation = true;
                            }
                        }
                        if (changeOrientation) {
                            if(overlayView!=null) {
                                BackgroundHelper.updateBackground(overlayView);
                                if(overlayShowing)
                                    screensaver.run();
                            }else {
                                if(overlayShowing){
                                    Intent orintationChangeIntent=new Intent();
                                    orintationChangeIntent.setAction(AppConstants.ACTION_OR_CHG_OREO);
                                    getApplicationContext().sendBroadcast(orintationChangeIntent);
                                }
                            }
                        }
                    }
                }else if(action.equals(Intent.ACTION_BATTERY_LOW)) {
                    // With battery_low enabled, low battery halts the service. halted is cleared
                    // first so the !halted branch of haltService always runs and swaps in the
                    // reduced receiver. The lighting edge is suspended either way.
                    if(prefs.getBoolean("battery_low", false)){
                        halted=false;
                        haltService(intent);
                    }
                    if(edgeService!=null)
                        edgeService.suspend((ViewGroup)overlayView);
                }else if(action.equals(Intent.ACTION_BATTERY_OKAY)) {
                    // Mirror of the low-battery case: halted is forced true so resumeService
                    // re-arms sensors and registers the full receiver again.
                    if(prefs.getBoolean("battery_low", false)){
                        halted=true;
                        resumeService(intent);
                    }
                    if(edgeService!=null)
                        edgeService.resume();
                }else if(action.endsWith(".ALARM_ALERT")){
                    // Alarm actions are matched by suffix because registerScreenReceiver builds
                    // them from every package in ALARM_CLOCK_PACKAGES. An alert hides the glance
                    // and blocks shows until the alarm ends.
                    alarmActive=true;
                    overlayShowing=false;
                    GlanceUtils.cancelGlanceNotifications(OverlayService.this.getApplicationContext());
                    try {
                        handler.removeCallbacks(screensaver);
                    } catch (Exception e) {
                    }
                    if(overlayView!=null&&overlayView.getVisibility()== View.VISIBLE) {
                        overlayView.setVisibility(View.GONE);
                        GlanceUtils.sendRefreshBroadcast(context);
                    }else if(Build.VERSION.SDK_INT>=26){
                        GlanceUtils.sendUpdateBroadcast(context);
                    }
                } else if (action.endsWith(".ALARM_DISMISS")||
                        action.endsWith(".ALARM_DONE")
                        ||action.endsWith(".ALARM_SNOOZE")){
                    // Any end of the alarm allows shows again. Nothing is shown until the next
                    // trigger.
                    alarmActive=false;
                    overlayShowing=false;

                }else if(action.equals("android.app.action.INTERRUPTION_FILTER_CHANGED")) {
                    // The filter change may mean Do Not Disturb turned off. With the screen off a
                    // glance is attempted, and showOverlay stays hidden if DND is still active.
                    overlayShowing=false;
                    //assume do not disturb changed
                    if(screenOff){
                        Logger.logWithLevel("ACTION_INTERRUPTION_FILTER_CHANGED show glance");
                        showOverlay(context,0);
                    }
                }else if(Build.VERSION.SDK_INT>=21&&"android.os.action.POWER_SAVE_MODE_CHANGED".equals(action)) {

                    // edgeService exists only below 26. Power saver suspends it, and leaving power
                    // saver resumes it.
                    if(edgeService!=null){

                        if(GlanceUtils.isPowerSaveActive(context)){
                            edgeService.suspend((ViewGroup)overlayView);
                        }else {
                            edgeService.resume();
                        }

                    }

                }else if (action.equalsIgnoreCase("com.galverix.glance")) {

                    // App commands carry their sub-command in the "action" extra. A missing value
                    // matches none of the branches below.
                    Logger.logWithLevel("[onReceive OverlayReceiver 1]"+action);
                    String broadcastAction="";
                    if(intent.getExtras().get("action")==null)
                        broadcastAction="";
                    else
                        broadcastAction= intent.getExtras().get("action").toString();

                    Logger.logWithLevel("[action]"+broadcastAction);

                    // The field is filled on the first app command so that cancelReminder can use
                    // it later.
                    if(alarmManager==null)
                        alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    if(broadcastAction.equals("notify")){

                        // A glance for a notification needs screen off, no halt, an uncovered
                        // sensor and no visible overlay. It then shows only if show_notification
                        // is on and the pref named by notification_event is true. Otherwise a
                        // visible overlay just refreshes its notification area.
                        if (!halted&&!proximityCovered&&screenOff &&
                                (overlayView==null ||overlayView.getVisibility()!= View.VISIBLE)) {
                            if ( prefs.getBoolean("show_notification", true)){

                                final String notificationEvent=intent.getExtras().get("notification_event")!=null
                                        ?intent.getExtras().get("notification_event").toString()
                                        :"";
                                boolean show=false;
                                if(!notificationEvent.equals("")&&prefs.getBoolean(notificationEvent,false))
                                    show=true;
                                //show notification
                                if(show)
                                    showOverlay(getBaseContext(),0);
                            }
                        }else {
                            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                                screensaver.updateNotifyLayout(true);
                            }
                        }
                    }else if(broadcastAction.equals("weather")){
                        Logger.logWithLevel("clear cached service");
                        // Clearing the cached weather forces a new fetch. weather_event true
                        // connects to get a location; anything else disconnects.
                        ContentController.weatherInfo = null;
                        final Object weatherEventObj = intent.getExtras().get("weather_event");
                        Logger.logWithLevel("receiver weather...");
                        if(weatherEventObj==null||!(boolean)weatherEventObj) {
                            Logger.logWithLevel("receiver weather... disconnect");
                            if (apiClient != null && apiClient.isConnected()) {
                                apiClient.disconnect();
                            }
                        }else {
                            Logger.logWithLevel("receiver weather... request");
                            connectLocation();
                        }
                    }else if (broadcastAction.equals("update_weather")) {
                        Logger.logWithLevel("clear cached service");
                        // Fetches weather by city name in metric units.
                        final String cityName = intent.getExtras().get("city_name")==null
                                ?""
                                :intent.getExtras().get("city_name").toString();
                        WeatherFetcher weatherFetcher= new WeatherFetcher(cityName, "metric");
                        weatherFetcher.context=getBaseContext();
                        weatherFetcher.execute();
                    }else if(broadcastAction.equals("update_background")||broadcastAction.equals("change_date")){
                        Logger.logWithLevel("clear cached service");
                        // A background or date change reapplies the background now if a view
                        // exists, and marks clockChanged for the next show.
                        if(overlayView!=null)
                            BackgroundHelper.updateBackground(overlayView);
                        clockChanged=true;
                    }
                    else if(broadcastAction.equals("change_clock")){
                        Logger.logWithLevel("clear cached service");
                        // A clock style change removes the view from the window and drops it, so
                        // showOverlay inflates a new OverlayView.
                        if(overlayView!=null){
                            windowManager.removeViewImmediate(overlayView);
                            overlayView=null;
                        }
                        clockChanged=true;
                    }else if(broadcastAction.equals("change_clock_color")){
                        Logger.logWithLevel("clear cached service");
                        if(overlayView!=null){
                            windowManager.removeViewImmediate(overlayView);
                            overlayView=null;
                        }
                    }else if(broadcastAction.equals("remider")){

                        Logger.error("received broadcast remider...");
                        // The reminder alarm fired; the extra defaults to false. The glance shows
                        // only with the screen off, no halt, nothing already showing and the
                        // sensor uncovered. The ringtone remembered by hasNotificationSound plays
                        // first when ck_remider_play_sound allows it.
                        final Boolean remider = (Boolean) (intent.getExtras().get("remider")!=null
                                ?intent.getExtras().get("remider")
                                :false);
                        if(remider&&screenOff&&!halted&&!overlayShowing&&!proximityCovered) {
                            Logger.error("show overlay by remider");
                            try{
                                final boolean playSound= prefs.getBoolean("ck_remider_play_sound", true);
                                if(ringtoneUri!=null&&playSound) {
                                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                                    ringtone.play();
                                }
                            }catch (Exception e){
                                Logger.error(e.getMessage());
                            }
                            showOverlay(getBaseContext(),0);
                        }

                    }else if (broadcastAction.equals("change_position")) {
                        // Unlike change_clock, the field is set to null even when no view existed.
                        if(overlayView!=null)
                            windowManager.removeViewImmediate(overlayView);
                        overlayView=null;
                        Logger.logWithLevel("clear cached service");
                    }else if (broadcastAction.equals("turn_off_screen")) {
                        // Reached from the pocket thread's broadcast once a cover lasts
                        // inpocket_time seconds.
                        turnOffScreen();
                    }else if (broadcastAction.equals("keep_screen_on")&&Build.VERSION.SDK_INT<26) {
                        if(overlayView!=null) {
                            // The pocket thread sends this when a cover ends early while a glance
                            // is due. The window is laid out again with FLAG_KEEP_SCREEN_ON.
                            overlayView.setKeepScreenOn(true);
                            windowManager.updateViewLayout(overlayView,buildLayoutParams(true));
                        }

                    }else if (broadcastAction.equals("turn_off_sensor")) {
                        // Sent two seconds after ACTION_HIDE_OVERLAY_VIEW when the screen is still
                        // on. Only proximity events stop; the shake detector is untouched.
                        unregisterProximity();

                    }else if (broadcastAction.equals("always_on_when_notifications")&&Build.VERSION.SDK_INT<26) {
                        // Keep-screen-on for the window is toggled only when shouldShowGlance is
                        // false. turnOffScreen sends the off variant before it locks.
                        if(overlayView!=null&&!GlanceUtils.shouldShowGlance(getApplicationContext())){
                            overlayView.setKeepScreenOn(true);
                            windowManager.updateViewLayout(overlayView,buildLayoutParams(true));
                        }
                    }else if (broadcastAction.equals("off_always_on_when_notifications")&&Build.VERSION.SDK_INT<26) {
                        if(overlayView!=null&&!GlanceUtils.shouldShowGlance(getApplicationContext())){
                            overlayView.setKeepScreenOn(false);
                            windowManager.updateViewLayout(overlayView,buildLayoutParams(false));
                            Logger.logWithLevel("off_always_on_when_notifications end");
                        }
                    }else if ("logging".equals(broadcastAction)) {
                        Logger.LOGGING_ENABLED=(boolean)intent.getExtras().get("log")?false:true;
                    }else if ("wakelock".equals(broadcastAction)) {
                        AppConstants.wakelockEnabled=!(boolean)intent.getExtras().get("enable");
                    }else if ("clear_cached".equals(broadcastAction)) {
                        Logger.logWithLevel("clear cached service");
                        // Empties PrefsManager's value cache. The update.cache action fills single
                        // entries.
                        PrefsManager.valueCache.clear();
                    }else if ("wake".equals(broadcastAction)) {
                        // nothing to do for wake
                    }else if ("turn_off_screen".equalsIgnoreCase(broadcastAction)) {

                        turnOffScreen();
                    }

                    
                }else if (action.equals(AppConstants.ACTION_HIDE_OVERLAY_VIEW)) {
                    // The two-second wait runs on a new thread so the receiver is not blocked. The
                    // command it sends comes back through this receiver as turn_off_sensor.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(2000);
                                if(!screenOff) {
                                    final Intent intent = new Intent("com.galverix.glance");
                                    intent.putExtra("action", "turn_off_sensor");
                                    sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                Logger.error("temp exception:" + e.getMessage());
                            }
                        }
                    }.start();
                }else if (action.equalsIgnoreCase("com.galverix.glance.update.cache")) {
                    String key="";
                    if(intent.getExtras().get("key")==null)
                        key="";
                    else
                        key=intent.getExtras().get("key").toString();
                    // Stores one extras value in PrefsManager.valueCache under the given key,
                    // replacing any cached value for that key.
                    final Object value = intent.getExtras().get("value");
                    Logger.logWithLevel("update cache: "+key+"="+value);
                    PrefsManager.valueCache.put(key, value);

                }
            }catch (Exception e){
                // Every exception in dispatch ends here and is only logged, for example a null
                // action or missing extras.
                Logger.logWithLevel("Error receive event: "+e.getMessage());
            }
        }
    };

    /**
     * ContentController receives the shared handler, so its queued work and the removeCallbacks
     * calls in the hide paths go through the same queue.
     */
    public OverlayService() {
        Logger.logWithLevel("Screensaver allocated");
        screensaver = new ContentController(handler);
    }

    /**
     * Registered in initProximitySensor, on screen off and on resume. It is removed only on halt,
     * turn_off_sensor and destroy.
     */
    SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    Logger.logWithLevel("TYPE_PROXIMITY onSensorChanged: " + event.values[0] + "-isGlanceShowing:" + overlayShowing+"-screenOff:"+screenOff);
                    // Near when the reading is below maxRange. A cover while a glance is up on a
                    // lit screen starts the pocket thread. pocketStartTime keeps the first cover
                    // time until an uncover resets it.
                    if (event.values[0] < maxRange) {
                        covered=true;
                        if(!screenOff && overlayShowing)
                            startPocketCheck();
                        Logger.logWithLevel("isProximityCovered true"+" "+pocketStartTime);
                        proximityCovered = true;
                        if (pocketStartTime == 0)
                            pocketStartTime = System.currentTimeMillis();
                    } else {
                        // Uncover. In forever-duration glance modes, any uncover with the screen
                        // off shows the overlay in mode 1. Otherwise the length of the cover
                        // decides.
                        covered=false;
                        final String glanceType= prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
                        if (screenOff&&glanceType.contains(AppConstants.DURATION_FOREVER)) {
                            showOverlay(getApplicationContext(),1);
                            inPocket = false;
                        } else {
                            final int waitDuration = prefs.getInt("inpocket_time", 5);
                            proximityCovered = false;
                            Logger.logWithLevel("isProximityCovered false: " + pocketStartTime);
                            // Timed cover with the screen off, for inpocket_time 5: a 6000 ms
                            // cover counts as leaving a pocket (onWave type 1), an 800 ms cover as
                            // a hand wave (type 0), and a 3000 ms cover is ignored.
                            if (pocketStartTime != 0) {
                               if(screenOff) {
                                   long now = System.currentTimeMillis();
                                   if (now - pocketStartTime >= waitDuration*1000) {
                                       onWave(now, 1);
                                   } else if (now - pocketStartTime <= 1500) {
                                       onWave(now, 0);
                                   }
                               }
                            }else {
                                // With no timed cover, an inPocket flag left by the pocket thread
                                // shows the overlay when inpocket_feature_new is on.
                                boolean newInpocket=prefs.getBoolean("inpocket_feature_new",false);
                                if(inPocket&&newInpocket)
                                    showOverlay(getApplicationContext(),1);
                            }
                            // Every uncover outside forever mode clears the pocket and timing
                            // state.
                            inPocket=false;
                               pocketStartTime = 0;
                        }
                    }
                }
            }catch (Exception e){
                Logger.logWithLevel("promixity error: "+e.getMessage());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    // Handle waving hand over proximity sensor
    private void onWave(long when, int type) {
        try {
            // Counts toward wave_times. With wave_times 2, a wave at 10000 ms sets the count to 1
            // and one at 11000 ms reaches 2 and shows. If the second came at 13000 ms, the 3000 ms
            // gap would first reset the count to 1.
            waveCount++;

            int waves = prefs.getInt("wave_times", 1);

            if (waves > 1) {
                // Has it been too long to continue as the same gesture?
                if (when - lastWaveTime >= 2000) waveCount = 1;
            }
            // Pocket exits skip counting. With inpocket_feature_new, whose default here is true,
            // the count jumps straight to wave_times; otherwise it drops to 0, so with wave_times
            // of 1 or more nothing shows.
            if(type==1) {
                Logger.logWithLevel("Inpocket...");
                boolean inpocketNew=prefs.getBoolean("inpocket_feature_new",true);
                if(!inpocketNew)
                    waveCount=0;
                else
                    waveCount=waves;
            }
            Logger.logWithLevel("wavePromixity...: " + waveCount);
            if (waveCount == waves) {
                final String sensorType = prefs.getString("sensor_type", "[proximity]");
                final String glanceType= prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
                final boolean inpocket_new = prefs.getBoolean("inpocket_feature_new", true);
                // A wave shows the glance only when sensor_type includes proximity and glance is
                // not disabled. A pocket exit shows it only with inpocket_feature_new.
                if (
                        (type==0&&sensorType.contains("proximity")&&!glanceType.equals(AppConstants.MODE_DISABLE))
                        ||(type==1&&inpocket_new)

                        )
                          showOverlay(getBaseContext(),type);

                Logger.logWithLevel("show overlay");
                // Completing the gesture resets the count. lastWaveTime is then set to this wave's
                // time by the next step anyway.
                waveCount = 0;
                lastWaveTime = 0;
            }
            lastWaveTime = when;
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    private void haltService(final Intent intent) {
        Logger.logWithLevel("Run into halt");

        // Only the first halt swaps receivers and stops sensors. A repeated halt just runs the
        // tail below.
        if (!halted) {
            // unregisterReceiver removes both the main and the alarm registration of
            // screenReceiver. The reduced filter keeps resume, screen, battery and power-save
            // events so the service can come back from the halt.
            unregisterReceiver(screenReceiver);
            // Re-register only essential Receivers
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.ACTION_RESUME_SERVICE);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            if(Build.VERSION.SDK_INT>=21)
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            GlanceUtils.registerAppReceiver(this, screenReceiver, filter);
            // Ensure that the screensaver isn't visible
            handler.removeCallbacks(screensaver);
            try{
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                    if(shakeDetector!=null)
                        shakeDetector.stop();
                }
            }catch (Exception e){
                Logger.error(e.getMessage());
            }
            // A visible pre-26 view is hidden and a refresh is sent; otherwise, on 26+, the update
            // broadcast goes out.
            if (windowManager != null&& overlayView!=null && overlayView.getVisibility() == View.VISIBLE) {
                overlayView.setVisibility(View.GONE);
                handler.removeCallbacks(screensaver);
                GlanceUtils.sendRefreshBroadcast(getApplicationContext());
            }else {
                if (Build.VERSION.SDK_INT >= 26) {
                    GlanceUtils.sendUpdateBroadcast(getApplicationContext());
                }
            }
        }

        // A glance still up at halt time is ended through turnOffScreen.
        if(overlayShowing){
            turnOffScreen();
        }

        overlayShowing = false;
        halted = true;

        // Scheduled halts are acknowledged with ACTION_HALT_PROCESSED, sent only to this package.
        if (intent.getBooleanExtra("is_scheduler", false)) {
            Logger.logWithLevel("Reschedule halt");
            final Intent stateIntent = new Intent();
            stateIntent.setAction(AppConstants.ACTION_HALT_PROCESSED).setPackage(getPackageName());
            sendBroadcast(stateIntent);
        }
    }
    /**
     * Sound of the notification last examined by hasNotificationSound. The reminder branch plays
     * it.
     */
    static Uri ringtoneUri;
    /**
     * Walks notifications whose package pref is true and records each one's sound, returning true
     * at the first one that has a sound. If enabled ones exist but none has a sound, it still
     * returns true with ringtoneUri null, so the reminder shows silently. For example, A disabled
     * and B enabled without a sound gives true with ringtoneUri null.
     */
    private boolean hasNotificationSound(List<NotificationItem> notificationItems){
        boolean checkSound=false;
        for(NotificationItem notificationItem:notificationItems){
                if(!prefs.getBoolean(notificationItem.getPackageName(), false))
                    continue;
            ringtoneUri=notificationItem.getNotification().getNotification().sound;
            if(ringtoneUri!=null)
                return true;
            checkSound=true;
        }
        return checkSound;
    }
    private void resumeService(final Intent intent) {
        Logger.logWithLevel("Run into resume");

        // Acts only when halted: re-arms sensors when needed, swaps back to the full receiver and
        // shows a glance if one is due with the screen off. The shake detector exists only if
        // initAccelerometer found shake or table configured.
        if (halted) {

            final String glanceType= prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            final boolean inpocket_new = prefs.getBoolean("inpocket_feature_new", false);
            if ( inpocket_new ||(screenOff&&glanceType.equals(AppConstants.MODE_GLANCE))) {
                Logger.logWithLevel("Turning proximity on.");
                if (sensorManager != null) {
                    try {
                        sensorManager.registerListener(proximityListener, proximitySensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                        if(shakeDetector!=null)
                           shakeDetector.start(sensorManager);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
            // Removes the reduced registration made by haltService before the full set is
            // registered again.
            unregisterReceiver(screenReceiver);
            registerScreenReceiver(); // halt() replaces the ScreenReceiver with a smaller one

            // halted must be cleared before showOverlay, which refuses to show while it is set.
            if(screenOff&&GlanceUtils.shouldShowGlance(getApplicationContext())){
                halted = false;
                showOverlay(getApplicationContext(),0);
            }
        }

        halted = false;

        if (intent.getBooleanExtra("is_scheduler", false)) {
            Logger.logWithLevel("Reschedule resume");
            final Intent stateIntent = new Intent();
            stateIntent.setAction(AppConstants.ACTION_RESUME_PROCESSED).setPackage(getPackageName());
            sendBroadcast(stateIntent);
        }
    }

    /**
     * With rollback true, the key backlight is set back to -1 when NEED_ROLLBACK_BACKLIGHT says it
     * was changed. With false, a current value of -1 is saved and switched to 0 once, and the flag
     * is set. This class only calls the rollback form.
     */
    private void applyBacklightKey(boolean rollback){
        try{

            final PrefsManager pref = GlanceApp.getSharedPrefWrapper(getApplicationContext());
            final boolean need_rollback=pref.getBoolean("NEED_ROLLBACK_BACKLIGHT", false);
            if (rollback){
                if(need_rollback) {
                    Logger.logWithLevel("saved setBacklightKey ");
                    Settings.System.putInt(getApplicationContext().getContentResolver(), "button_key_light",
                            -1);
                    pref.putBoolean("NEED_ROLLBACK_BACKLIGHT",false);
                }
            }else {
                final int currentBacklight = Settings.System.getInt(getApplicationContext().getContentResolver(),
                        "button_key_light");
                if (currentBacklight==-1&&!need_rollback){
                    Logger.logWithLevel("rollback setBacklightKey ");
                    pref.putInt("saved_backlight", currentBacklight);
                    Settings.System.putInt(getApplicationContext().getContentResolver(), "button_key_light",
                            0);
                    pref.putBoolean("NEED_ROLLBACK_BACKLIGHT", true);

                }
            }
        }catch (Exception e){
            Logger.error("Exception setBacklightKey: "+e.getMessage());
        }
    }

    /**
     * Builds fresh params for the pre-26 overlay window: full screen, shown over the keyguard,
     * dismissing it and turning the screen on.
     */
    private WindowManager.LayoutParams buildLayoutParams(boolean keepScreenOn){

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.BOTTOM;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        params.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        if (keepScreenOn) {
            try {
                // The params are newly built, so this bit cannot already be set and adding it
                // equals OR-ing it in.
                params.flags += WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } catch (Exception e) {
                Logger.error("buildLayoutParams: " + e.getMessage());
            }
        }

        // auto_rotate lets the window follow the sensor; otherwise it is fixed to portrait.
        final boolean autoRotate = prefs.getBoolean("auto_rotate", false);
        if (autoRotate) {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        params.format = PixelFormat.OPAQUE;
        final boolean autoBrightness=prefs.getBoolean("auto_brightness",false);
        // With manual brightness, brightness_background (default 1) is applied to the window
        // through GlanceUtils.
        if (!autoBrightness) {
            final int brightness_background=prefs.getInt("brightness_background", 1);
            GlanceUtils.setWindowBrightness(params,brightness_background);
        }


        return params;
    }
    @SuppressLint("NewApi")
    private void rollbackSettings(){
        try {
            Logger.logWithLevel("Rollback setting");
            // Below API 23 there is no runtime check for writing system settings.
            final boolean canWrite=Build.VERSION.SDK_INT>=23
                    ? Settings.System.canWrite(OverlayService.this)
                    :true;
            if(canWrite) {
                final boolean needRollbackTimeout=prefs.getBoolean("NEED_ROLLBACK_TIMEOUT",false);
                final boolean needRollbackBrightness=prefs.getBoolean("NEED_ROLLBACK_BRIGHTNESS",false);
                if(needRollbackTimeout){
                    Logger.logWithLevel("rollback system timeout ");
                    // Restores the timeout saved by turnOffScreen. The fallback, used only when
                    // none was saved, is onscreen_timer converted to ms; for example 5 gives 5000.
                    final  int timeout=prefs.getInt("onscreen_timer", 5)*1000;
                    final int timeoutSaved=prefs.getInt("system_timeout",timeout);
                    Settings.System.putInt(OverlayService.this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,timeoutSaved);
                    prefs.putBoolean("NEED_ROLLBACK_TIMEOUT",false);
                }
                // The brightness mode is written back only while the current mode is automatic.
                // Otherwise the flag stays set for a later pass.
                if(needRollbackBrightness) {
                    final  int brightnessDefaulted=prefs.getInt("saved_brightness",0);
                    final int autoBrightnessStatus = GlanceUtils.getBrightnessMode(OverlayService.this.getContentResolver());
                    if(autoBrightnessStatus==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Logger.logWithLevel("rollback autoBrightness execute ");
                        Settings.System.putInt(OverlayService.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessDefaulted);
                        prefs.putBoolean("NEED_ROLLBACK_BRIGHTNESS",false);
                    }
                }
                // The key backlight rollback runs on every pass and does nothing unless its own
                // flag is set.
                applyBacklightKey(true);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    private void startForegroundNotice() {

        try {
            // Ongoing notification at minimum priority that opens the settings screen.
            // startForeground needs it to run the service in the foreground.
            Intent notificationIntent = new Intent(this, SettingsMainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    AppConstants.FOREGROUND_PENDING_INTENT_CODE, notificationIntent, 0);

            final Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_space_bar_white_24dp);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getText(R.string.notice_glance_service))
                    .setSmallIcon(R.drawable.ic_space_bar_white_24dp)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(contentIntent)
                    .setOngoing(true).setPriority(Notification.PRIORITY_MIN);
            // On 26+ the channel must exist before the notification is posted. Creating it again
            // with the same id keeps a single channel.
            if (Build.VERSION.SDK_INT >= 26) {
                final CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                final int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("glance_channel_01",
                        name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);

                mChannel.setLightColor(getResources().getColor(R.color.termite_500));

                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId("glance_channel_01");
            }
            Notification notification = builder
                    .build();


            // A failure here is only logged, and the service keeps running without the foreground
            // notice.
            startForeground(AppConstants.FOREGROUND_NOTIFICATION_ID, notification);
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }



    private void registerScreenReceiver() {
        // Register for Intent broadcasts about the Screen
        IntentFilter filter = new IntentFilter();
        // Full receiver set used while running. haltService swaps it for a smaller set, and
        // resumeService restores this one.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction(AppConstants.ACTION_HALT_SERVICE);
        filter.addAction(AppConstants.ACTION_RESUME_SERVICE);
        filter.addAction(AppConstants.ACTION_VIEW_GONE);
        filter.addAction(AppConstants.ACTION_USER_LEAVE_HINT);
        filter.addAction(AppConstants.ACTION_VIEW_GONE_OREO);
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction("com.galverix.glance");
        filter.addAction(AppConstants.ACTION_HIDE_OVERLAY_VIEW);
        filter.addAction("com.galverix.glance.update.cache");
        filter.addAction("android.app.action.INTERRUPTION_FILTER_CHANGED");
        if(Build.VERSION.SDK_INT>=21)
        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        filter.addAction(AppConstants.ACTION_HIDE_OVERLAY_VIEW);
        // The main filter is registered through GlanceUtils.registerAppReceiver and the alarm
        // filter through plain registerReceiver. Both register screenReceiver, so one
        // unregisterReceiver call removes both.
        GlanceUtils.registerAppReceiver(this, screenReceiver, filter);
        //Add alarm actions: the clock apps send them, so any app reaches these
        IntentFilter alarmFilter = new IntentFilter();
        // Four actions per clock package. For a package P: P.ALARM_ALERT, P.ALARM_SNOOZE,
        // P.ALARM_DISMISS and P.ALARM_DONE, which onReceive matches by suffix.
        for (int index = 0; index < AppConstants.ALARM_CLOCK_PACKAGES.length; index++) {
            alarmFilter.addAction(AppConstants.ALARM_CLOCK_PACKAGES[index] + ".ALARM_ALERT");
            alarmFilter.addAction(AppConstants.ALARM_CLOCK_PACKAGES[index] + ".ALARM_SNOOZE");
            alarmFilter.addAction(AppConstants.ALARM_CLOCK_PACKAGES[index] + ".ALARM_DISMISS");
            alarmFilter.addAction(AppConstants.ALARM_CLOCK_PACKAGES[index] + ".ALARM_DONE");
        }
        registerReceiver(screenReceiver, alarmFilter);
        Logger.logWithLevel("registe receiver ");
    }

    /**
     * Stops proximity events only; shake detection keeps running.
     */
    private void unregisterProximity(){
        try{
        if (sensorManager != null && proximityListener!=null) {
            sensorManager.unregisterListener(proximityListener);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    /**
     * Returns false only when this call switched overlayShowing from false to true, so one caller
     * goes on to show. The first read skips the lock when a glance is already up. The second read,
     * inside the lock, catches a caller that won in between.
     */
    private boolean tryBeginShow() {
        boolean alreadyShowing = overlayShowing;

        if (!overlayShowing) {
            synchronized (showLock) {
                if (!overlayShowing) {
                    overlayShowing = true;
                } else {
                    alreadyShowing = true;
                }
            }
        }

        return alreadyShowing;
    }

    private void initProximitySensor(){
        try {
            final String glanceType= prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            final String sensorType=prefs.getString("sensor_type","[proximity]");
            final boolean newInpocket=prefs.getBoolean("inpocket_feature_new",false);
            // The sensor is looked up only when in-pocket detection is on or glance mode uses
            // proximity.
            if(newInpocket||(glanceType.equals(AppConstants.MODE_GLANCE)&&sensorType.contains("proximity"))) {
                if(sensorManager==null)
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                if (null == proximitySensor) {
                    Logger.logWithLevel("No Proximity Sensor!");

                    proximityAvailable = false;
                } else {

                    proximityAvailable = true;
                    // Readings below maxRange count as near. A maximum range of 5.0 becomes 4.0. A
                    // sensor that reports only 0 or 1.0 keeps 1.0, so 0 is near and 1.0 is far.
                    maxRange = Math.min(proximitySensor.getMaximumRange(), 4.0f);
                    // Registered at once only if the screen is already off or in-pocket detection
                    // needs it with the screen on. Otherwise SCREEN_OFF registers it later.
                    if (screenOff||newInpocket) {

                        sensorManager.registerListener(proximityListener, proximitySensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * At most one pocket thread runs; a new check interrupts and joins the old one first.
     */
    private Thread pocketThread;

    private void startPocketCheck() {
        try {
            // Pocket timing starts only with the screen on, no call, a current cover and no pocket
            // already found.
            if (inCall || screenOff || !covered || inPocket) {
                Logger.logWithLevel("return: isInPocket: " + inPocket + "-isCovered:" + covered);
                return;
            }
            coverStartTime = System.currentTimeMillis();
            // join waits for the old thread to finish. That thread sleeps in 1 s steps, so the
            // interrupt ends it at its next sleep.
            if (pocketThread != null && pocketThread.isAlive()) {
                try {
                    pocketThread.interrupt();
                    pocketThread.join();
                } catch (Exception e) {
                }
            }
            pocketThread = new Thread() {
                public void run() {
                    try {

                        // Polls once a second until the cover ends, the state changes or
                        // inpocket_time seconds pass. With 5, about 5 s of continuous cover counts
                        // as being in a pocket.
                        int delay= prefs.getInt("inpocket_time", 5);
                        while (true) {
                            if (inCall || screenOff || !covered || inPocket || System.currentTimeMillis() - coverStartTime >= delay*1000)
                            {
                                break;
                            }

                            sleep(1000);
                        }
                        // Reaching the delay means the phone is in a pocket. The screen is turned
                        // off through the receiver's turn_off_screen command, so turnOffScreen
                        // runs on the receiver's thread, not this one.
                        if (System.currentTimeMillis() - coverStartTime >= delay*1000) {
                            inPocket = true;
                            pocketStartTime = System.currentTimeMillis();
                            Logger.logWithLevel("In pocket........................" + pocketStartTime);
                            final Intent intent = new Intent("com.galverix.glance");
                            intent.putExtra("action","turn_off_screen");

                            sendBroadcast(intent);
                        } else {
                            // The cover ended early: reset the pocket state and, if a glance is
                            // due, ask the receiver to keep the window's screen on.
                            Logger.logWithLevel("Break in pocket.................." + pocketStartTime);
                            inPocket = false;
                            pocketStartTime = 0;
                                   if(overlayShowing && GlanceUtils.shouldShowGlance(getApplicationContext())) {
                                    final Intent intent = new Intent("com.galverix.glance");
                                    intent.putExtra("action", "keep_screen_on");
                                    sendBroadcast(intent);
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.error(e.getMessage());
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            };
            pocketThread.start();
         }catch (Exception e){
                Logger.error(e.getMessage());
            }
    }


    private void turnOffScreen(){
        try {
            // First tells the receiver to drop keep-screen-on from the window. Below 26 it then
            // either locks through DevicePolicyManager, or in fingerprint mode saves the system
            // timeout and sets it to 0. rollbackSettings and SCREEN_ON later restore the saved
            // timeout.
            final Intent intent = new Intent("com.galverix.glance");
            intent.putExtra("action", "off_always_on_when_notifications");
            sendBroadcast(intent);
            if(Build.VERSION.SDK_INT<26) {
                Logger.logWithLevel("Turn screen off now");
                final boolean fingerPrint = prefs.getBoolean("fingerprint", false);
                if (!fingerPrint) {
                    ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                } else {
                    //turn off screen if enable fingerprint
                    final boolean needRollbackTimeout = prefs.getBoolean("NEED_ROLLBACK_TIMEOUT", false);
                    // The NEED_ROLLBACK_TIMEOUT guard stops a second call from saving the
                    // already-shortened 0 as the timeout to restore.
                    if (!needRollbackTimeout) {

                        final int timeoutCurrent = Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, 5);
                        prefs.putInt("system_timeout", timeoutCurrent);
                        prefs.putBoolean("NEED_ROLLBACK_TIMEOUT", true);
                    }
                    overlayView.setKeepScreenOn(false);
                    windowManager.updateViewLayout(overlayView,buildLayoutParams(false));
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                }
            }
        }catch (Exception e){
            Logger.error("Exception turnOffScreen: "+e.getMessage());
        }
    }
    private void initAccelerometer(){
        try {
            final String glanceType = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            final String sensorType=prefs.getString("sensor_type","[proximity]");
            // Shake or pick-up detection runs only in glance mode with a matching sensor_type. Any
            // other setup stops an existing detector. The early return keeps the start from
            // falling through to the stop.
            if (glanceType.equals(AppConstants.MODE_GLANCE)&&(sensorType.contains("shake")||sensorType.contains("table"))) {
                Logger.logWithLevel("init accelerometer...: ");
                if(sensorManager==null)
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

                if(shakeDetector==null) // a repeated start keeps the started one
                    shakeDetector = new ShakeDetector(this,getApplicationContext());
                shakeDetector.start(sensorManager);
                Logger.logWithLevel("init accelerometer...end ");
                return;
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
            return;
        }
       try {
           if(shakeDetector!=null)
               shakeDetector.stop();
       }catch (Exception e){
       }
    }
    private void connectLocation() {
       try {
           // On 23+ nothing happens unless coarse location is granted. Below 23 the permission
           // check is skipped.
           if (Build.VERSION.SDK_INT >= 23&& android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              //do nothing
           } else {
               if (apiClient != null && !apiClient.isConnected()) {
                   new Thread() {
                       public void run() {

                           // Calls connect up to five times, one second apart, off the main
                           // thread. onConnected disconnects after reading the location, and an
                           // interrupt stops the retries.
                           for (int i = 1; i <= 5; i++) {
                               try {
                                   sleep(1000);
                                   apiClient.connect();
                               } catch (InterruptedException e) {
                                   Logger.error(e.getMessage());
                                   break;
                               }
                           }

                       }
                   }.start();
               }
           }
       }catch (Exception e){
           Logger.error(e.getMessage());
       }

        }

    private void checkReminder(){
        try {
            final boolean reminderNotification = prefs.getBoolean("remider_notification", false);
            Logger.logWithLevel("reminderNotification 1");
            final int duration = prefs.getInt("remider_interval",10);
            Logger.logWithLevel("reminderNotification 2");
            // When reminders are on and the interval is not 0, the pending reminder is cancelled.
            // A new one is scheduled only if an enabled notification is present.
            if(duration!=0&&reminderNotification) {
                cancelReminder();
                List<NotificationItem> notificationItems=NotificationListener.instance.getNotifications(overlayView);
                if(notificationItems!=null&&notificationItems.size()>0){
                    if(hasNotificationSound(notificationItems))
                    {
                        Logger.logWithLevel("reminderNotification 3");
                        scheduleReminder();
                    }
                }
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }
    private void scheduleReminder(){
            try {
                final Context context = this;
                final long now = System.currentTimeMillis();
                Logger.logWithLevel("Schedule enter reminder notification at: " + now);
                // The interval is in minutes. With 10, a call at 12:00:00 sets the alarm for
                // 12:10:00.
                final int duration = prefs.getInt("remider_interval",10);
                if (duration == 0)
                    return;
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);
                calendar.add(Calendar.MINUTE, duration);
                Intent intent = new Intent();
                intent.setAction("com.galverix.glance");
                intent.putExtra("remider", true);
                intent.putExtra("action", "remider");
                // A fixed request code with FLAG_UPDATE_CURRENT keeps a single pending reminder,
                // updated on each schedule.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, AppConstants.REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // On API 19+ the alarm fires exactly once; the older branch repeats daily.
                if (Build.VERSION.SDK_INT >= 19)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                else
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

            }catch (Exception e){
                Logger.error(e.getMessage());
            }
    }
    private void cancelReminder(){

        try {
            Logger.logWithLevel("cancelReminderNotification()...");
            // Rebuilds a matching PendingIntent. Action and request code equal the scheduled ones,
            // and extras are not compared when PendingIntents are matched, so this refers to the
            // same reminder.
            Intent intent = new Intent();
            intent.setAction("com.galverix.glance");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    AppConstants.REMINDER_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The PendingIntent is cancelled in every case. The alarm entry is removed only once
            // the alarmManager field has been set.
            pendingIntent.cancel();
            if(alarmManager!=null)
                alarmManager.cancel(pendingIntent);
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }


    @Override
    public IBinder onBind(Intent arg0) {
        // A started service only; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lighting edge exists only for the pre-26 window overlay.
        if(Build.VERSION.SDK_INT<26)
           edgeService = new LightingEdgeService(this);
    }

    @Override
    @TargetApi(23)
    public void onDestroy() {
        try {
            Logger.error("stopppppppppppppppppppp onDestroy");
            // Teardown order: receivers, pending runnable, sensors, window view, stop broadcast,
            // then the pocket thread.
            unregisterReceiver(screenReceiver);
            handler.removeCallbacks(screensaver);
            try{
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                    if (shakeDetector != null)
                        shakeDetector.stop();
                }
            }catch (Exception e){
                Logger.error(e.getMessage());
            }
            // overlayView is created only below 26, where onCreate also built edgeService.
            if (overlayView != null) {
                edgeService.destroyEdge((ViewGroup)overlayView);
                overlayView.setVisibility(View.GONE);
                windowManager.removeViewImmediate(overlayView);
                GlanceUtils.sendRefreshBroadcast(getApplicationContext());
                overlayView = null;
            }else {
                GlanceUtils.sendUpdateBroadcast(getApplicationContext());
            }
            overlayShowing=false;

            Intent intent = new Intent();
            intent.setAction(AppConstants.ACTION_STOP_SERVICE).setPackage(getPackageName());
            sendBroadcast(intent);
            if (pocketThread != null && pocketThread.isAlive()) {
                try {
                    pocketThread.interrupt();
                    pocketThread.join();
                } catch (Exception e) {
                }
            }

            // If the service was started manually, a restart is requested two ways: a
            // RestartSensor broadcast, and an alarm starting this service one second later with
            // the most exact alarm call the API level offers.
            if(prefs.getBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, false)){
                try {
                    // Start the service restart via any broadcast receivers we have set up
                    sendBroadcast(new Intent("com.galverix.glance.RestartSensor").setPackage(getPackageName()));
                    // Use then alarm manager to start the service as well
                    Intent restartIntent = new Intent(getApplicationContext() ,this.getClass());
                    restartIntent.setPackage(getPackageName());
                    PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                    AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if(Build.VERSION.SDK_INT>=23)
                        alarmService.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
                    else if(Build.VERSION.SDK_INT>=19)
                        alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
                    else
                        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
                }catch (Exception e){}
            }
            super.onDestroy();
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }
    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
       try {
           Logger.logWithLevel("onStartCommand**********************");

           // Screen state at start. On API 20+ the screen counts as off only if every display
           // reports STATE_OFF; older versions use PowerManager.isScreenOn.
           if (Build.VERSION.SDK_INT > 19) {
               DisplayManager dm = (DisplayManager) getBaseContext().getSystemService(Context.DISPLAY_SERVICE);
               screenOff = true;
               for (Display display : dm.getDisplays()) {
                   if (display.getState() != Display.STATE_OFF) {
                       screenOff = false;
                       break;
                   }
               }
           } else {
               final PowerManager powerManager=(PowerManager)getBaseContext().getSystemService(Context.POWER_SERVICE);
               screenOff = !powerManager.isScreenOn();
           }

           if (prefs != null) // a repeated start: drop what the earlier one registered
               unregisterReceiver(screenReceiver);
           // prefs must be set before the receiver, proximity sensor and accelerometer setup,
           // which all read it.
           prefs = GlanceApp.getSharedPrefWrapper(getApplicationContext());

           registerScreenReceiver();

           initProximitySensor();
           initAccelerometer();

           // Each start forgets any cover time.
           pocketStartTime = 0;

           windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
           Intent startIntent = new Intent();
           startIntent.setAction(AppConstants.ACTION_START_SERVICE).setPackage(getPackageName());
           sendBroadcast(startIntent);
           try {
               // The location client is built once and reused across starts.
               if (apiClient == null) {
                   apiClient = new GoogleApiClient.Builder(this)
                           .addConnectionCallbacks(this)
                           .addOnConnectionFailedListener(this)
                           .addApi(LocationServices.API).build();

               }
           }catch (Exception e){
               Logger.error(e.getMessage());
           }
           // A start or restart never assumes a glance is on screen.
           overlayShowing = false;

           // foreground_changed on the start intent overrides the foreground_service pref. A
           // foreground_changed_value of true starts the foreground notice; false only calls the
           // base onStartCommand.
           Boolean isForegroundChanged = false;
           if (intent!=null)
                isForegroundChanged = intent.getBooleanExtra("foreground_changed", false);
           Logger.logWithLevel("foreground service: " + isForegroundChanged);
           if (isForegroundChanged) {
               if (intent.getBooleanExtra("foreground_changed_value", true)) {
                   startForegroundNotice();
               } else {
                   super.onStartCommand(intent, flags, startId);
               }
           } else {
               if (prefs.getBoolean("foreground_service", false)) {
                   startForegroundNotice();
               } else {
                   super.onStartCommand(intent, flags, startId);
               }
           }

           Logger.logWithLevel("onStartCommand.........................");

           // Undoes settings left changed by an earlier run.
           rollbackSettings();
       }catch (Exception e){
           Logger.error(e.getMessage());
       }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        Logger.error("stopppppppppppppppppppp onTaskRemoved");
        try {
            // When the task is removed, DummyActivity is launched as a new task and then the
            // service stops itself.
            final Intent dummyIntent = new Intent(this, DummyActivity.class);
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(dummyIntent);
        }catch (Exception e){}
        stopSelf();
    }

    public void showOverlay(Context context, int mode) {
        try {

            Logger.logWithLevel("" + "Begin showOverlayActivity");


            // With Do Not Disturb on, nothing shows and the flag is cleared. Otherwise a show
            // needs no call, no halt, no active alarm and a successful claim in tryBeginShow;
            // failing any of these only wakes the phone. Callers here pass mode 0 or 1, and only
            // mode 2 changes behaviour.
            if (GlanceUtils.isDoNotDisturbActive(getApplicationContext())) {
                overlayShowing = false;
            } else if (!inCall && !halted && !alarmActive && !tryBeginShow()) {

                if (Build.VERSION.SDK_INT < 23) {
                    Settings.System.putInt(context.getContentResolver(),
                            "lock_screen_lock_after_timeout", 0);
                }

                // The screen stays on only when shouldShowGlance reports a glance is due and mode
                // is not 2.
                final boolean keepScreenOn = GlanceUtils.shouldShowGlance(context)
                        && mode != 2;
                // 26+ shows ActivityOverLockscreen instead of a window, with always_on carrying
                // the keep-on decision. overlayShowing stays claimed until ACTION_VIEW_GONE_OREO
                // or a hide path clears it.
                if (Build.VERSION.SDK_INT >= 26) {

                    Intent intent = new Intent(getApplicationContext(), ActivityOverLockscreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    intent.putExtra("always_on", keepScreenOn);
                    context.startActivity(intent);
                    PhoneWaker.wakePhone(getApplicationContext());
                    Intent showUpIntent = new Intent();
                    showUpIntent.setAction(AppConstants.ACTION_VIEW_SHOW_UP);
                    context.sendBroadcast(showUpIntent);
                    Logger.logWithLevel("End start showing glance Oreo");

                    return;
                }

                Logger.logWithLevel("Begin add/remove layout");

                WindowManager.LayoutParams params = buildLayoutParams(keepScreenOn);

                try {
                   // A hidden view is removed from the window first so it can be added again with
                   // the fresh params.
                   if(overlayView!=null&&overlayView.getVisibility()!= View.VISIBLE)
                       windowManager.removeViewImmediate(overlayView);
                } catch (Exception e) {
                    Logger.error("loi khi remove view: "+e.getMessage());
                }

                // The first show inflates the view hidden and applies the background. Later shows
                // reapply it only when clockChanged is set.
                if (overlayView == null) {

                    overlayView = new OverlayView(context);
                    overlayView.setVisibility(View.GONE);
                    contentView = overlayView.findViewById(R.id.container_content);
                    contentView.forceLayout();
                    BackgroundHelper.updateBackground(overlayView);

                } else if (clockChanged) {
                    BackgroundHelper.updateBackground(overlayView);
                }

                if (keepScreenOn) {
                    overlayView.setKeepScreenOn(true);

                } else
                    overlayView.setKeepScreenOn(false);


                Logger.logWithLevel("end add/remove layout");

                // A view that is already visible is on screen. The claim stays set and nothing is
                // added twice.
                if (overlayView == null ||  overlayView.getVisibility()== View.VISIBLE)
                    return;

                Logger.logWithLevel("begin show adddddd d");
                overlayView.setVisibility(View.GONE);
                // Content starts transparent before ContentController runs. On 19+
                // immersive-sticky flags hide the status and navigation bars.
                contentView.setAlpha(0);
                if (Build.VERSION.SDK_INT >= 19) {
                    overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }

                // The order below: bind the views and edge controller, make the view visible, run
                // the content once, record the show time, then add the view to the window.
                screensaver.bindViews(overlayView,contentView);
                if (edgeService != null)
                    screensaver.setEdgeController(edgeService);
                overlayView.setVisibility(View.VISIBLE);
                Logger.logWithLevel("Begin post runable");
                screensaver.run();
                lastShowTime = System.currentTimeMillis();
                windowManager.addView(overlayView, params);
                // With home_button on, DummyOverlayActivity is launched as a new task after the
                // window is added.
                final boolean homeButton = prefs.getBoolean("home_button", false);
                if (homeButton) {

                    Logger.logWithLevel("begin show DummyOverlayActivity");
                    Intent intent = new Intent(getBaseContext(), DummyOverlayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                // Wakes the screen and announces ACTION_VIEW_SHOW_UP to listeners.
                PhoneWaker.wakePhone(getApplicationContext());
                Intent showUpIntent = new Intent();
                showUpIntent.setAction(AppConstants.ACTION_VIEW_SHOW_UP);
                context.sendBroadcast(showUpIntent);
            } else {
                // The glance is already showing, or a call, halt or alarm blocks it; the phone is
                // still woken.
                PhoneWaker.wakePhone(getApplicationContext());
            }
        }catch (Exception e){
            Logger.error("Exception showOverlayActivity: "+e.getMessage());
        }
    }

    @Override
    public void onShake() {
    //it will be called when user shake or take from table
        try {
            Logger.logWithLevel("onShakeDetected...");
            final String sensorType = prefs.getString("sensor_type", "[proximity]");
            // A shake shows the glance only with the screen off and shake in sensor_type. When
            // sensor_type also includes proximity, a covered sensor blocks it.
            if((!proximityCovered||!sensorType.contains("proximity"))&&screenOff&&sensorType.contains("shake")){
                Logger.logWithLevel("showOverlayActivity from shake...");
                showOverlay(getBaseContext(),1);

            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logWithLevel("failed connect location");
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {

            // Uses the last known fix. No fix, or -1 in either coordinate, falls back to the
            // cached position, which itself defaults to -1.
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            Logger.logWithLevel("connected location");
            if (location != null && location.getLongitude() != -1 && location.getLatitude() != -1) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                prefs.putDouble("KEY_CACHE_LOCATION_LONG", longitude);
                prefs.putDouble("KEY_CACHE_LOCATION_LAT", latitude);

            } else {
                //get last location
                longitude = prefs.getDouble("KEY_CACHE_LOCATION_LONG", -1.0);
                latitude = prefs.getDouble("KEY_CACHE_LOCATION_LAT", -1.0);
            }
            Logger.logWithLevel("connected location success: " + longitude + "-" + latitude);
            // Weather is fetched with whatever coordinates result, -1 included. The finally block
            // disconnects, so each weather event connects again.
            WeatherFetcher weatherFetcher= new WeatherFetcher(latitude,longitude,"metric");
            weatherFetcher.context=getBaseContext();
            weatherFetcher.execute();
        }catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            if (apiClient != null&&apiClient.isConnected())
                apiClient.disconnect();
        }
    }
    @Override
    public void onPickedUp() {
        try{
        Logger.logWithLevel("onTakeFromTable...");
        final String sensorType=prefs.getString("sensor_type","[proximity]");
        // A pick-up shows the glance only with the screen off and table in sensor_type. When
        // sensor_type also includes proximity, a covered sensor blocks it.
        if((!proximityCovered||!sensorType.contains("proximity"))&&screenOff&&sensorType.contains("table")){

            Logger.logWithLevel("showOverlayActivity from table...");
            showOverlay(getBaseContext(),1);

         }
       }catch (Exception e){
        Logger.error(e.getMessage());
       }

    }


}
