/*
 * Runs as a long-lived Android service that reacts to screen, power, phone and app broadcasts and
 * to proximity, shake and pick-up events, and on a qualifying trigger adds a full-screen system
 * window that shows glance content over the lock screen. MainReceiver, ScreenStateReceiver,
 * ProximityListener and PocketCheckThread call back into package-private methods here, such as
 * handleWave, handleHalt, handleResume and startPocketCheck, and share state like screenOff,
 * halted and overlayShown. onStartCommand must run first, because it loads prefs, registers
 * receivers, sets up the sensors and binds the window manager, and every later path relies on
 * these. Halt swaps in a reduced receiver set and resume restores the full one. Flags in prefs
 * mark system settings that were changed, and rollbackSettings restores them on every start and on
 * a destroy that happens outside a start.
 */
package com.galverix.glance;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galverix.glance.sensor.ShakeDetector;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.BackgroundHelper;
import com.galverix.glance.util.BatteryHelper;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.weather.WeatherFetcher;
import com.galverix.glance.notification.NotificationItem;

import java.util.Calendar;
import java.util.List;

/*
 * All OverlayService business logics are supposed to apply in this class
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class OverlayService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ShakeDetector.ShakeListener {

    /**
     * Set by checkNotifications: it holds the sound of the first enabled notification that has
     * one, or else the sound, possibly null, of the last enabled notification scanned.
     */
    static Uri alertSound;
    /**
     * Stay at -1.0 until onConnected reads a last known location, then hold that fix and are
     * passed to WeatherFetcher.
     */
    public static double latitude = -1.0,longitude = -1.0;

    // STATIC

    // Check for starting the service
    public static boolean starting = false;

    /**
     * While true, showOverlay returns at once and startPocketCheck starts no thread.
     */
    public static boolean disabled = false;

    // Indicate that proximity is used
    public static boolean proximityInUse = false;

    /**
     * Must be true, with the screen on and no pocket result yet, before startPocketCheck starts a
     * thread.
     */
    static boolean isCovered = false;

    // Time the last pocket check was started
    static long lastCheckTime = 0;
    // Save last in pocket check result
    static boolean isInPocket = false;

    // General
    public static int overlayMode = 1;

    /**
     * When true and the overlay view already exists, showOverlay refreshes its background before
     * showing it again.
     */
    public static boolean refreshLayout = true;

    /**
     * Built once, in the first onStartCommand. requestLocation starts a task only while the client
     * is not connected, and onConnected disconnects it once a location is known.
     */
    GoogleApiClient locationClient;

    // Guards overlayShown
    final private Object lock = new Object();

    AlarmManager alarmManager;

    /**
     * Assigned on each acquireWakeLock call and released in the same call.
     */
    PowerManager.WakeLock wakeLock;

    // ALL WindowManager variable
    WindowManager windowManager;
    /**
     * Created lazily by the first showOverlay and reused after that. It is removed from the window
     * manager and set back to null only in onDestroy.
     */
    View overlayView = null;
    /**
     * The container_content child of overlayView. showOverlay sets its alpha to 0 before each show
     * and hands it to overlayRunnable together with the overlay.
     */
    View clockView;
    /**
     * Null until the first onStartCommand, which treats a non-null value as the sign of a repeated
     * start.
     */
    PrefsManager prefs;
    /**
     * Holds at most one live pocket check thread: startPocketCheck and onDestroy interrupt it and
     * join it before going on.
     */
    private Thread workerThread;

    // Services for recognizing gestures
    SensorManager sensorManager;
    // Proximity sensor services
    Sensor proximitySensor;
    boolean hasProximitySensor = false;
    // maximum range of proximity sensor, capped at 4
    float proximityMaxRange;
    /**
     * Counts proximity waves toward the wave_times pref and goes back to 0 after each trigger.
     */
    int waveCount = 0;
    long lastEventTime = 0;
    /**
     * Time of the previous wave, used to decide whether a new wave continues the count within the
     * 2000 ms window.
     */
    long lastWaveTime = 0;
    // Receives app actions and overlay changes
    protected ScreenStateReceiver screenReceiver;

    // Shake services
    ShakeDetector shakeDetector;

    // Delay handler
    final Handler handler = new Handler();

    /**
     * Built on the shared handler. Its callbacks are removed from that handler on halt and on
     * destroy, so no pending content update runs after that.
     */
    final ContentController overlayRunnable;

    /**
     * A final field must be assigned in the constructor, so the controller exists before any start
     * command runs.
     */
    public OverlayService() {
        Logger.debug("Screensaver allocated");
        overlayRunnable = new ContentController(handler);
    }

    /**
     * Counts waves until wave_times is reached and then shows the overlay. Example with wave_times
     * 2: a wave at t=1000 (lastWaveTime 0, gap of 2000 ms or more) resets the count to 1. The next
     * wave at t=2500 (gap 1500 ms) brings it to 2, which matches, so the overlay is shown and the
     * count goes back to 0. Type 1 comes from the pocket path and skips counting entirely.
     */
    void handleWave(long eventTime, int type) {
        try {

            waveCount += 1;
            int waveNumber = prefs.getInt("wave_times", 1);

            // With wave_times set to 1 the gap check is skipped, so every wave matches at once.
            if (waveNumber > 1) {
                if (eventTime - lastWaveTime >= 2000) {
                    waveCount = 1;
                }
            }
            // A pocket event either satisfies the count at once or, when pocket detection is off,
            // sets the count to 0, which can't match the default wave_times of 1.
            if (type == 1){
                Logger.debug("Inpocket...");
                boolean inpocket_enable = prefs.getBoolean("inpocket_feature_new", true);
                if (!inpocket_enable){//Turn off inpocket detect
                    waveCount = 0;
                }
                else{
                    waveCount = waveNumber;
                }
            }
            Logger.debug("wavePromixity...: " + waveCount);
            // Counters reset on a match even when neither trigger condition holds and no overlay
            // is shown.
            if (waveCount == waveNumber) {
                String sensor_type = prefs.getString("sensor_type", "[]");
                // The proximity path needs "proximity" in sensor_type and a glance_type other than
                // MODE_DISABLE. The pocket path needs only the pocket pref.
                if ((type == 0 && sensor_type.contains("proximity")
                        && !prefs.getString("glance_type",AppConstants.DEFAULT_GLANCE_MODE).equals(AppConstants.MODE_DISABLE))
                        || (type == 1 && prefs.getBoolean("inpocket_feature_new", true))){
                    showOverlay(getBaseContext(),type);
                }

                Logger.debug("show overlay");
                waveCount = 0;
                lastWaveTime = 0;
            }
            // Runs on every path, including right after a trigger, so the next wave is timed from
            // this event.
            lastWaveTime = eventTime;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Halt: stop sensors and listen only to halt, screen and battery intents
    boolean halted = false;

    /**
     * Leaves the service idle until a resume: it tears down sensors and the screen receiver,
     * narrows mainReceiver, hides the overlay and locks the screen if the overlay was up. Calling
     * it while already halted skips the teardown and only redoes the screen-off, the flag updates
     * and the acknowledgement.
     */
    void handleHalt(Intent i) {
        Logger.debug("Run into halt");
        // Unregister all current intents if we have not done so
        if (!halted) {
            // The same receiver object is unregistered and then registered again with a smaller
            // filter, because a receiver can't have its filter changed while it is registered.
            unregisterReceiver(mainReceiver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.ACTION_HALT_SERVICE);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);

            GlanceUtils.registerAppReceiver(this, mainReceiver, filter);
            // onDestroy and onStartCommand check halted before they unregister this receiver
            // again.
            unregisterReceiver(screenReceiver);

            // Remove all references
            handler.removeCallbacks(overlayRunnable);
            //  Disable proximity
            try{
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                    if (shakeDetector != null)
                        shakeDetector.stop();
                }
            }catch(Exception e)
            {
                Logger.error(e.getMessage());
            }
            // Hide layout
            if (windowManager != null && overlayView != null
                    && overlayView.getVisibility() == View.VISIBLE) {
                // The view is hidden but stays attached. showOverlay removes a hidden view before
                // adding it again.
                overlayView.setVisibility(View.GONE);
                handler.removeCallbacks(overlayRunnable);
            }
        }
        // Turn off screen
        if (overlayShown)
            turnOffScreen();
        // Clearing the flag lets the next showOverlay after a resume claim the overlay through
        // markShowing.
        overlayShown = false;
        halted = true;
        // A halt that came from the scheduler is acknowledged with ACTION_HALT_PROCESSED.
        if (i.getBooleanExtra("is_scheduler", false)) {
            Logger.debug("Reschedule halt");
            Intent intent = new Intent();
            intent.setAction(AppConstants.ACTION_HALT_PROCESSED);
            sendBroadcast(intent);
        }
    }

    // Resume from halt state Enable screen off receivers
    final void handleResume(Intent i) {
        // Undoes handleHalt: it re-arms sensors when needed, re-registers screenReceiver, swaps
        // mainReceiver back to the full filter and shows the overlay if the screen is off and
        // always-on rules allow it. When not halted, it only clears the flag and sends the
        // acknowledgement.
        Logger.debug("Run into resume");
        if (halted) {
            String glance_type = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            // Enable proximity for pocket check
            if (prefs.getBoolean("inpocket_feature_new", false)
                    || (screenOff && glance_type
                    .equals(AppConstants.MODE_GLANCE)))
            {
                // Proximity is needed for the pocket check, or for proximity glance while the
                // screen is off.
                Logger.debug("Turning proximity on.");
                if (sensorManager != null){
                    try{
                        sensorManager.registerListener(proximityListener, proximitySensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                        if (shakeDetector != null)
                            shakeDetector.start(sensorManager);
                    }catch (Exception e)
                    {
                        Logger.error(e.getMessage());
                    }

                }
            }

            // Same filter as in onStartCommand, so the screen receiver goes back to its normal set
            // of actions.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galverix.glance");
            filter.addAction(AppConstants.ACTION_VIEW_GONE);
            GlanceUtils.registerAppReceiver(this, screenReceiver, filter);
            // mainReceiver must be unregistered from its reduced filter before
            // registerScreenReceiver registers the same object with the full one.
            unregisterReceiver(mainReceiver);
            registerScreenReceiver();

            // Init from locked mode
            if (screenOff && shouldShowOverlay(getApplicationContext())) {
                // Cleared before showOverlay, because showOverlay returns early while halted is
                // true.
                halted = false;
                showOverlay(getApplicationContext(),0);
            }
        }
        halted = false;
        // A resume that came from the scheduler is acknowledged with ACTION_RESUME_PROCESSED.
        if (i.getBooleanExtra("is_scheduler", false)) {
            Logger.debug("Reschedule resume");
            Intent intent = new Intent();
            intent.setAction(AppConstants.ACTION_RESUME_PROCESSED);
            sendBroadcast(intent);
        }
    }


    /**
     * Restores system settings that are flagged in prefs as changed. On API 23 and up it does
     * nothing unless the app has been granted write-settings access. Each flag is cleared only
     * after its restore is written, so a failed or skipped restore is tried again on the next
     * call.
     */
    final void rollbackSettings()
    {
        Logger.debug("Rollback setting");
        try{
            boolean needWriteSetting = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!Settings.System.canWrite(this))
                    needWriteSetting = false;
            }
            if (needWriteSetting){
                boolean needRollbackSystemTimeout =  prefs.getBoolean("NEED_ROLLBACK_TIMEOUT", false);
                boolean needRollbackBrightness =  prefs.getBoolean("NEED_ROLLBACK_BRIGHTNESS", false);
                if (needRollbackSystemTimeout){
                    Logger.debug("rollback system timeout ");
                    // Fallback when no timeout was saved: onscreen_timer in seconds times 1000, so
                    // the default of 5 gives 5000 ms.
                    int screenTimeout = prefs.getInt("onscreen_timer", 5)*1000;
                    // system_timeout is the value turnOffScreen saved before it set the timeout to
                    // 0.
                    int systemTimeout = prefs.getInt("system_timeout",screenTimeout);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,systemTimeout);
                    prefs.putBoolean("NEED_ROLLBACK_TIMEOUT", false);
                }
                if (needRollbackBrightness){
                    int systemBrightness = prefs.getInt("saved_brightness", 0);
                    int brightnessMode = GlanceUtils.getBrightnessMode(getContentResolver());
                    // If the brightness mode isn't automatic, the flag stays set and this restore
                    // is retried on a later call.
                    if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                        Logger.debug("rollback autoBrightness execute ");
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, systemBrightness);
                        prefs.putBoolean("NEED_ROLLBACK_BRIGHTNESS", false);
                    }
                }
                // The key backlight restore runs only when settings can be written, and keeps its
                // flag in separate prefs.
                toggleBacklightRollback(true);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    // Receivers
    private BroadcastReceiver mainReceiver = new MainReceiver(this);

    // Listeners Service Listeners

    // Proximity sensor listener. This is allocated once. Use
    // registerListener/unregisterListener to enable and disable checking

    SensorEventListener proximityListener = new ProximityListener(this);

    /**
     * Posts an ongoing notification at minimum priority that opens SettingActivity in a new,
     * cleared task, and moves the service to the foreground with it. The launcher icon is scaled
     * to 128x128 for the large icon.
     */
    private void startForegroundNotification(){
        // Start as a foreground service
        Intent i = new Intent(this, SettingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, AppConstants.FOREGROUND_PENDING_INTENT_CODE,
                i, 0);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.notice_glance_service))
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(bm, 128, 128, false))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
        startForeground(AppConstants.FOREGROUND_NOTIFICATION_ID, noti);
    }

    /**
     * Registers mainReceiver for the full set of actions. Callers must unregister mainReceiver
     * first, because the same object is registered each time.
     */
    private void registerScreenReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF); // Always detect screen off
        // intent
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(AppConstants.ACTION_RESUME_SERVICE);
        filter.addAction(AppConstants.ACTION_HALT_SERVICE);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        GlanceUtils.registerAppReceiver(this, mainReceiver, filter);
        Logger.debug("registe receiver ");
    }

    // Unregister proximity listener
    final void unregisterProximity()
    {
        // Exceptions are logged, not thrown, so callers can use this whatever the sensor state is.
        try
        {
            if (sensorManager != null && proximityListener != null)
                sensorManager.unregisterListener(proximityListener);
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }

    /**
     * True from the moment markShowing claims the overlay until a halt, a destroy or a new start
     * command clears it. While it is true, showOverlay does nothing.
     */
    boolean overlayShown = false;

    // Helper function to check whether overlay is showing. We use this as a
    // sync lock
    private boolean markShowing()
    {
        // Returns true when the overlay was already shown, telling the caller to stop, and false
        // when this call claimed it. The first read has no lock, and the second read under the
        // lock keeps two racing triggers from both getting false.
        boolean result = overlayShown;
        if (!overlayShown)
        {
            synchronized (lock)
            { // Only mark showing once
                if (!overlayShown)
                {
                    result = false;
                    overlayShown = true;
                }
                else
                {
                    result = true;
                }

            }
        }
        return result;
    }

    // Register proximity listener
    private void initProximity()
    {
        try
        {
            // Proximity is needed when the pocket check is on, or when glance mode uses the
            // proximity sensor. The sensor_type default here is "[proximity]", while handleWave
            // defaults to "[]".
            String glance_type = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            String sensor_type = prefs.getString("sensor_type", "[proximity]");
            boolean inpocket_enable = prefs.getBoolean("inpocket_feature_new",
                    false);
            // If proximity viewing and pocket check is on, enable proximity
            if (inpocket_enable
                    || (glance_type
                    .equals(AppConstants.MODE_GLANCE) && sensor_type
                    .contains("proximity")))
            {
                if (sensorManager == null)
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // The sensor manager is created lazily and shared with initShake.
                proximitySensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY);

                if (proximitySensor == null)
                {
                    Logger.debug("No Proximity Sensor!");
                    hasProximitySensor = false;
                }
                else
                {
                    hasProximitySensor = true;

                    // Example: a sensor with a maximum range of 5.0 gives 4.0, and one with 1.0
                    // keeps 1.0.
                    proximityMaxRange = Math.min(
                            proximitySensor.getMaximumRange(), 4.0f);
                    // Register while the screen is off or pocket check is on
                    if (screenOff || inpocket_enable)
                    {
                        // When the screen is on and the pocket check is off, the sensor is found
                        // but no listener is registered here.
                        sensorManager.registerListener(proximityListener,
                                proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }

    // Start the pocket check thread when the sensor is covered and the
    // screen is on
    final void startPocketCheck()
    {
        try
        {
            // A check starts only when the service is enabled, the screen is on, the sensor is
            // covered and no pocket result is already stored.
            if (!OverlayService.disabled && !screenOff && OverlayService.isCovered && !OverlayService.isInPocket)
            {
                // Stamped before the thread starts, so the thread can measure elapsed time from
                // the trigger.
                OverlayService.lastCheckTime = System.currentTimeMillis();

                // Wait for previous thread to exit
                if (workerThread != null && workerThread.isAlive())
                    try
                    {
                        // Interrupt and join keep at most one check thread alive. join blocks the
                        // caller until the old thread exits.
                        workerThread.interrupt();
                        workerThread.join();
                    }
                    catch (Exception e)
                    {
                    }


                // Start pocket checking thread
                workerThread = new PocketCheckThread(this);
                // The thread gets this service so it can read and update the shared state.
                workerThread.start();
            }
            else{
                Logger.debug("return: isInPocket: " + isInPocket +"-isCovered:" + isCovered );
            }
        }
        catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    final void turnOffScreen()
    {
        try
        {
            // Two ways to turn the screen off. Without the fingerprint pref it locks the device
            // through DevicePolicyManager. With it, the screen-off timeout is set to 0 and the
            // overlay drops keep-screen-on, so the system times the screen out. rollbackSettings
            // later restores the timeout.
            Logger.debug("Turn screen off now");
            boolean fingerprint = prefs.getBoolean("fingerprint", false);
            if (!fingerprint) {
                ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            }
            else {

                // The timeout is saved only while the flag is clear, so a second call doesn't
                // overwrite the saved value with the 0 written below.
                if (!prefs.getBoolean("NEED_ROLLBACK_TIMEOUT", false)){
                    // 5 is used only if the setting can't be read.
                    int sytemTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5);
                    prefs.putInt("system_timeout", sytemTimeout);
                    prefs.putBoolean("NEED_ROLLBACK_TIMEOUT", true);
                }
                // Keep-screen-on is cleared in both the view and its window flags, or the zero
                // timeout would have no effect.
                if (shouldShowOverlay(getApplicationContext())){
                    overlayView.setKeepScreenOn(false);
                    windowManager.updateViewLayout(overlayView, buildLayoutParams(false));
                }
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,0);

            }
        }
        catch (Exception e)
        {
            Logger.error("Exception turnOffScreen: " + e.getMessage());
        }
    }

    private void initShake()
    {
        try
        {
            // Use shake/table detection only with the proximity glance type
            String glance_type = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
            String sensor_type = prefs.getString("sensor_type", "[proximity]");
            // Shake and pick-up detection run only in glance mode with "shake" or "table" in
            // sensor_type. In any other case a running detector is stopped.
            if (glance_type.equals(AppConstants.MODE_GLANCE)
                    && (sensor_type.contains("shake") || sensor_type
                    .contains("table")))
            {
                if (sensorManager == null)
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (shakeDetector == null) // a repeated start keeps the started one
                    shakeDetector = new ShakeDetector(this, getApplicationContext());
                shakeDetector.start(sensorManager);
            } else {
                try{
                    if (shakeDetector != null)
                        shakeDetector.stop();
                }catch (Exception e)
                {

                }

            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    final void requestLocation()
    {
        try{
            // Before API 23 the location permission is granted at install, so only newer versions
            // check it at runtime. Nothing starts while the client is missing or already
            // connected.
            if ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) && locationClient != null && !locationClient.isConnected())
            {
                LocationRequestTask task = new LocationRequestTask(this);
                task.start();
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    // Enable/disable reminder in this service
    final void scheduleReminderCheck()
    {
        try
        {
            // A reminder interval of 0 skips everything, including the cancel. Otherwise any
            // pending reminder is cancelled first and scheduled again only when reminders are on
            // and at least one current notification comes from a package enabled in prefs.
            List<NotificationItem> notiList = null;
            boolean remider = prefs.getBoolean("remider_notification", false);
            int reminderInterval = prefs.getInt("remider_interval", 10);
            // Enable reminder notification
            if (reminderInterval != 0)
            {
                cancelReminder();
                if (remider)
                {
                    // API 19 and up reads notifications from NotificationListener, and older
                    // versions from NotificationListener18.
                    if (Build.VERSION.SDK_INT >= 19)
                        notiList = NotificationListener.instance.getNotifications(overlayView);
                    else
                        notiList = NotificationListener18.instance.collectNotifications(overlayView);

                    if (notiList != null && notiList.size() > 0){
                        if (checkNotifications(notiList))
                            scheduleReminder();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }
    /**
     * Returns true when any notification's package name is a pref key set to true. Example: for [A
     * enabled without sound, B enabled with sound], A sets alertSound to null and lightUp to true,
     * then B stores its sound and the loop stops. With A alone the result is still true, with
     * alertSound null.
     */
    private boolean checkNotifications(List<NotificationItem> notiList){
        boolean lightUp = false;
        for (NotificationItem notification : notiList){
            boolean need_show = prefs.getBoolean(notification.getPackageName(), false);
            if (need_show){
                alertSound = notification.getNotification().getNotification().sound;
                if (alertSound != null){
                    lightUp = true;
                    break;
                }
                lightUp = true;
            }
        }
        return lightUp;
    }

    // Schedule reminder notification.
    private void scheduleReminder()
    {
        try{
            // Example: with an interval of 10 and a current time of 12:00, the broadcast is set
            // for 12:10.
            long clockStart = System.currentTimeMillis();
            Logger.debug("Schedule enter remider notification at: " + clockStart);
            int mins = prefs.getInt("remider_interval", 10);

            // Set alarm to the next time
            if (mins != 0){

                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(clockStart);
                cal.add(Calendar.MINUTE, mins);
                Intent intent = new Intent();
                // The action matches the screenReceiver filter, and the extras mark the broadcast
                // as a reminder.
                intent.setAction("com.galverix.glance");
                intent.putExtra("remider", true);
                intent.putExtra("action", "remider");
                // FLAG_UPDATE_CURRENT reuses the pending intent for this request code and replaces
                // its extras, so only one reminder is ever pending.
                PendingIntent pIntent = PendingIntent.getBroadcast(this,AppConstants.REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // API 19 and up sets a one-shot exact alarm. Older versions set a daily repeat
                // starting at that time.
                if (Build.VERSION.SDK_INT >= 19)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
                else
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pIntent);
            }
        }
        catch(Exception e){
            Logger.error(e.getMessage());
        }
    }

    private void cancelReminder(){
        try{
            Intent intent = new Intent();
            intent.setAction("com.galverix.glance");
            // Same action and request code as scheduleReminder. PendingIntent matching ignores
            // extras, so this resolves to the reminder's pending intent.
            PendingIntent pIntent = PendingIntent.getBroadcast(this,AppConstants.REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pIntent.cancel();
            if (alarmManager != null)
                alarmManager.cancel(pIntent);
        }
        catch(Exception e){
            Logger.error(e.getMessage());
        }
    }


    @Override
    public void onShake() {
        try
        {
            Logger.debug("onShakeDetected...");
            String sensor_type = prefs.getString("sensor_type", "[proximity]");

            // Shows on shake only while the screen is off and "shake" is selected, and only when
            // proximity isn't in use or isn't selected, so the two triggers don't both fire.
            if ((!OverlayService.proximityInUse || !sensor_type.contains("proximity"))
                    && screenOff && sensor_type.contains("shake"))
            {
                Logger.debug("showOverlayActivity from shake...");
                showOverlay(getBaseContext(), 1);

            }

        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onPickedUp() {
        try
        {
            Logger.debug("onTakeFromTable...");
            String sensor_type = prefs.getString("sensor_type", "[proximity]");

            // The same rule as onShake, with "table" as the selected trigger for a pick-up.
            if ((!OverlayService.proximityInUse || !sensor_type.contains("proximity"))
                    && screenOff && sensor_type.contains("table"))
            {
                Logger.debug("showOverlayActivity from table...");
                showOverlay(getBaseContext(), 1);
            }

        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }


    @Override
    public void onConnectionSuspended(int arg0) {
        // Only logs. The client stays as it is and requestLocation can try again later.
        Logger.debug("failed connect location");
    }
    /**
     * Creates a wake lock that wakes the device, with the given level ORed in, acquires it and
     * releases it in finally. The acquire itself is what turns the screen on. It is called only
     * from showOverlay, in debug builds and for mode 1.
     */
    public void acquireWakeLock(Context context, int type) {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            Logger.error("begin wake");
            wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | type,
                    "GlancePlus");
            wakeLock.acquire();
            Logger.error("waked");
        } catch (Exception e) {
            Logger.error(e.getMessage());

        } finally {
            wakeLock.release();
        }
    }
    @Override
    public void onConnected(Bundle arg0) {
        try
        {
            // The last known fused location may be null when there is no fix. The client then
            // stays connected and the stored coordinates keep their old values.
            Location mCurrentLocation = LocationServices.FusedLocationApi
                    .getLastLocation(locationClient);
            Logger.debug("connected location");
            if (mCurrentLocation != null)
            {
                longitude = mCurrentLocation.getLongitude();
                latitude = mCurrentLocation.getLatitude();
                Logger.debug("connected location success: " + longitude + "-" + latitude);
                // Weather is fetched in metric units for the new coordinates, using the base
                // context.
                WeatherFetcher get_weather = new WeatherFetcher(latitude,longitude,"metric");
                get_weather.context = getBaseContext();
                get_weather.execute();
                // disconnect once the location is known
                if (locationClient != null && locationClient.isConnected())
                {
                    locationClient.disconnect();
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Shows the overlay window. Mode 1 comes from the pocket, shake and pick-up triggers, mode 0
     * from waves and resume, and mode 2 turns off keep-screen-on. markShowing is checked last, so
     * the overlay is claimed only when the service is neither disabled nor halted.
     */
    public void showOverlay(Context context, int mode)
    {
        try
        {
            Logger.debug("Begin showOverlayActivity");
            if (OverlayService.disabled || halted || markShowing()) {
                return;
            }
            // Written only below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                Settings.System.putInt(context.getContentResolver(),
                        "lock_screen_lock_after_timeout", 0);
            }

            Logger.debug("Begin add/remove layout");
            // Remove the old overlay before adding it again
            boolean keepScreenOn = shouldShowOverlay(context)
                    && mode != 2;
            WindowManager.LayoutParams params = buildLayoutParams(keepScreenOn);
            try
            {
                // A hidden view may still be attached from an earlier show or halt, so it is
                // removed before being added again. Removing a view that was never added throws,
                // which is caught.
                if (overlayView != null && overlayView.getVisibility() != View.VISIBLE)
                    windowManager.removeView(overlayView);
            }
            catch (Exception e)
            {
                Logger.error("loi khi remove view: " + e.getMessage());
            }
            // On the first show the view is created hidden, and its content container is looked up
            // once.
            if (overlayView == null)
            {
                overlayView = new OverlayView(context);
                overlayView.setVisibility(View.GONE);
                clockView = overlayView.findViewById(R.id.container_content);
                clockView.forceLayout();
                BackgroundHelper.updateBackground(overlayView);
            }
            else if (refreshLayout)
            {
                BackgroundHelper.updateBackground(overlayView);
            }
            if (keepScreenOn)
                overlayView.setKeepScreenOn(true);
            else
                overlayView.setKeepScreenOn(false);
            Logger.debug("end add/remove layout");
            // Only a view that isn't visible is added. A visible one means it is already on
            // screen.
            if (overlayView != null
                    && overlayView.getVisibility() != View.VISIBLE
                   )
            {
                Logger.debug("begin show adddddd d");

                overlayView.setVisibility(View.GONE);
                clockView.setAlpha(0);
                // API 19 and up uses sticky immersive mode. Older versions use low profile with
                // fullscreen layout.
                if (Build.VERSION.SDK_INT >= 19)
                    overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                else
                    overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_LOW_PROFILE);
                overlayRunnable.bindViews(overlayView, clockView);
                overlayView.setVisibility(View.VISIBLE);

                Logger.debug("Begin post runable");
                // The controller runs right away, not posted, so content is bound before the
                // window is added.
                overlayRunnable.run();
                // Recorded just before the window is added.
                lastShowTime = System.currentTimeMillis();
                windowManager.addView(overlayView, params);
                boolean fingerprint = prefs.getBoolean("fingerprint", false);
                // Without the fingerprint pref an activity is also started next to the window.
                // turnOffScreen uses lockNow in this same case.
                if (!fingerprint) {
                    Logger.debug("begin show DummyOverlayActivity");
                    Intent i = new Intent(getBaseContext(),
                            DummyOverlayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                if (mode == 1 && BuildConfig.DEBUG)
                    acquireWakeLock(context, PowerManager.FULL_WAKE_LOCK);
            }

        } catch (Exception e) {
            Logger.error("Exception showOverlayActivity: " + e.getMessage());
        }

    }

    /**
     * Time of the last overlay add in showOverlay.
     */
    long lastShowTime = 0;
    /**
     * Set from the display state in onStartCommand, and read by the show, resume, sensor and
     * pocket paths.
     */
    boolean screenOff = false;

    // Methodes

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Tears down in order: receivers, controller callbacks, sensors, the overlay window, a
        // stop broadcast, a settings rollback with a restart broadcast, and finally the pocket
        // thread.
        try
        {
            Logger.error("stopppppppppppppppppppp onDestroy" + starting);

            unregisterReceiver(mainReceiver);
            handler.removeCallbacks(overlayRunnable);
            if (!halted) // halt has unregistered it
                unregisterReceiver(screenReceiver);

            //  Disable proximity
            try{
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                    if (shakeDetector != null)
                        shakeDetector.stop();
                }
            }catch(Exception e)
            {
                Logger.error(e.getMessage());
            }

            if (overlayView != null)
            {
                overlayView.setVisibility(View.GONE);
                windowManager.removeView(overlayView);
                overlayView = null;
                overlayShown = false;
            }
            Intent intent = new Intent();
            // setPackage limits the stop broadcast to receivers in this app.
            intent.setAction(AppConstants.ACTION_STOP_SERVICE).setPackage(getPackageName());
            sendBroadcast(intent);
            // Skipped while a start command is in progress, so settings aren't rolled back and no
            // restart is requested during a start.
            if (!starting){
                Intent it = new Intent("restartApps");
                rollbackSettings();
                sendBroadcast(it);
            }
            if (workerThread != null && workerThread.isAlive())
                try
                {
                    workerThread.interrupt();
                    workerThread.join();
                }
                catch (Exception e)
                {
                }
            super.onDestroy();
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            starting = true;
            Logger.debug("onStartCommand**********************"+ starting);
            // Above API 19, any display that isn't STATE_OFF counts as screen on. Older versions
            // ask PowerManager.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                DisplayManager dm = (DisplayManager)getBaseContext().getSystemService(Context.DISPLAY_SERVICE);
                screenOff = true;
                //Check if any screen is on
                for (Display display : dm.getDisplays()){
                    if (display.getState() != Display.STATE_OFF){
                        screenOff = false;
                        break;
                    }
                }
            }
            else{
                PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
                screenOff =  !pm.isScreenOn();
            }
            if (prefs != null) { // a repeated start: drop what the earlier one registered
                unregisterReceiver(mainReceiver);
                if (!halted) // halt has unregistered it
                    unregisterReceiver(screenReceiver);
            }
            // prefs must be loaded before the receivers and sensors, because initProximity and
            // initShake read it. Those two also read screenOff, which is why it is computed above.
            prefs = ((GlanceApp)getApplication()).getPurchasePrefWrapper();

            registerScreenReceiver();

            // Init proximity sensor
            initProximity();

            // Enable shake detector
            initShake();

            lastEventTime = 0;
            // A new screen receiver is made on every start. On a repeated start the old one was
            // unregistered above.
            screenReceiver = new ScreenStateReceiver(this);

            // Rebind windowManager
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galverix.glance");
            filter.addAction(AppConstants.ACTION_VIEW_GONE);
            GlanceUtils.registerAppReceiver(this, screenReceiver, filter);

            // Announces the start with ACTION_START_SERVICE.
            Intent i = new Intent();
            i.setAction(AppConstants.ACTION_START_SERVICE);
            sendBroadcast(i);
            try
            {
                if (locationClient == null)
                    locationClient = new GoogleApiClient.Builder(
                            this).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build();
            }
            catch (Exception e)
            {
                Logger.error(e.getMessage());
            }

            // Clears any claim left from before, so the next trigger can show the overlay.
            overlayShown = false;
            boolean forergoundChanged = false;
            boolean foregroundValue = true;

            // START_STICKY restarts come with a null intent, and the pref then decides the
            // foreground state. A foreground_changed extra takes priority over the pref.
            if (intent != null)
                forergoundChanged = intent.getBooleanExtra("foreground_changed",false);
             if (forergoundChanged)
             {
                 foregroundValue = intent.getBooleanExtra("foreground_changed_value", true);
                 if (foregroundValue)
                     startForegroundNotification();
                 else
                     super.onStartCommand(intent, flags, startId);
             }
             else
             {

                if (prefs.getBoolean("foreground_service", true))
                    startForegroundNotification();
                else
                    super.onStartCommand(intent, flags, startId);
             }
            // Cleared before the rollback, so a destroy from here on takes the full rollback path.
            starting = false;
            Logger.debug("onStartCommand........................."+ starting);
            rollbackSettings();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Builds the window parameters: a full-screen system window shown over the lock screen that
     * dismisses the keyguard and turns the screen on. Keep-screen-on is added only when shouldShow
     * is true. Orientation follows auto_rotate, and a fixed brightness is set unless
     * auto_brightness is on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final WindowManager.LayoutParams buildLayoutParams(boolean shouldShow){
        int flags;
        // Prepare flags
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Allocate possible parameters
        params.gravity = Gravity.BOTTOM;

        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // TYPE_SYSTEM_ERROR lets the window show above the lock screen.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;


        // General flags
        flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Handle locked
        flags += WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        if (shouldShow)
        {
            try{
                // Flags are combined with + here, which matches OR only because each bit is added
                // once.
                flags += WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }catch(Exception e)
            {
                Logger.error("buildLayoutParams: " +e.getMessage());
            }
        }

        params.flags = flags;
        // Portrait is the default; the orientation follows the sensor only when auto_rotate is on.
        if (prefs.getBoolean("auto_rotate",false))
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        else
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.format = PixelFormat.OPAQUE;
        // Set brightness manually

        if (!prefs.getBoolean("auto_brightness", false))
            GlanceUtils.setWindowBrightness(params, prefs.getInt("brightness_background", 1));
        return params;
    }



    // Save or restore the hardware key backlight setting
    private void toggleBacklightRollback(boolean rollback){
        // Uses its own PrefsManager on SETTINGS_PREFS_NAME. With rollback set and the flag set, it
        // writes -1 back and clears the flag. Without rollback, when the setting reads -1 and
        // nothing is saved yet, it saves -1, writes 0 and sets the flag. Reading a setting that
        // doesn't exist throws, which is logged.
        try{
            PrefsManager prerf = new PrefsManager(getApplicationContext(), AppConstants.SETTINGS_PREFS_NAME);
            boolean needRollback = prerf.getBoolean("NEED_ROLLBACK_BACKLIGHT", false);
            if (rollback){
                if (needRollback){
                    Logger.debug("saved setBacklightKey ");
                    Settings.System.putInt(getApplicationContext().getContentResolver(), "button_key_light", -1);
                    prerf.putBoolean("NEED_ROLLBACK_BACKLIGHT", false);
                }
            }
            else{
                int backlight = Settings.System.getInt(getApplicationContext().getContentResolver(), "button_key_light");
                if (backlight == -1 && !needRollback) {
                    Logger.debug("rollback setBacklightKey ");
                    prerf.putInt("saved_backlight", backlight);
                    Settings.System.putInt(getApplicationContext().getContentResolver(), "button_key_light", 0);
                    prerf.putBoolean("NEED_ROLLBACK_BACKLIGHT", true);
                }
            }
        }catch (Exception e){
            Logger.error("Exception setBacklightKey: " + e.getMessage());
        }

    }

    private boolean shouldShowOverlay(Context context)
    {
        // Returns true at once for a forever glance type. Otherwise it returns false inside the
        // inactive hours, which default to 23:00 to 08:00, and outside them it needs a charger
        // type enabled in always_on_new. Example: on USB power with TRIGGER_ON_USB in the list,
        // the result is true. On battery, no charger type matches and the result is false.
        String always_on = prefs.getString("always_on_new",
                "[]");
        boolean displayAlwayson = true;
        String glance_type = prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE);
        boolean forever = glance_type.contains(AppConstants.DURATION_FOREVER);
        if (!forever)
        {
            boolean inactivie_hours_feature = prefs.getBoolean(
                    "inactive_hours", false);
            if (inactivie_hours_feature)
            {
                String from = prefs.getString("inactive_hours_from", "23:00");
                String to = prefs.getString("inactive_hours_to", "08:00");
                displayAlwayson = !GlanceUtils.isInTimeRange(from, to, 0.1f);
            }
            if (displayAlwayson)
            {
                int chargingType = BatteryHelper.getChargingType(context);
                displayAlwayson = (chargingType == BatteryManager.BATTERY_PLUGGED_AC && always_on.contains(AppConstants.TRIGGER_ON_AC)
                        || (chargingType == BatteryManager.BATTERY_PLUGGED_USB && always_on.contains(AppConstants.TRIGGER_ON_USB))
                        || (chargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS && always_on.contains(AppConstants.TRIGGER_ON_WIRELESS))
                );
            }
        }
        return displayAlwayson;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.error("stopppppppppppppppppppp onTaskRemoved");
        // stopSelf stops the service, so the usual onDestroy teardown follows.
        stopSelf();
    }

}
