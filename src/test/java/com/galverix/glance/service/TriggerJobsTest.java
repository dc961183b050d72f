/*
 * Exercises each way the overlay service is started or made to show the overlay, through the entry
 * the system would use. These entries are sensor events for waves, pocket exit, shake and pick-up,
 * alarms for inactive hours and the reminder, the boot broadcast, a killed service, task removal,
 * repeated starts and the backup agent. setUp resets the static state the service and listener
 * keep between tests and plants a sticky discharging battery broadcast. The helpers start the
 * service from the intent GlanceApp.startOverlay records, feed fake sensor events, find scheduled
 * alarms by action and pop the next started activity. Every broadcast, sensor event and start is
 * followed by idling the main looper so posted work runs before the assertions. Two service
 * classes share the name OverlayService, and several tests run both.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.backup.BackupAgentHelper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.MyBackupAgent;
import com.galverix.glance.activity.SettingsMainActivity;
import com.galverix.glance.activity.SettingsOtherActivity;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.sensor.ShakeDetector;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The overlay's triggers that show the overlay, inactive hours, the
 * reminder, restart/boot and backup, each from the entry the system uses.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerJobsTest {

    private Application app;
    /**
     * The same preference wrapper the app obtains through GlanceApp, so values put here reach the
     * service.
     */
    private PrefsManager prefs;
    /**
     * Used to add fake sensors before the service starts and to push events to the listeners it
     * registers.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The value cache and these statics live on from one test to the next in the same process,
        // so each test starts with no cached prefs, the proximity sensor uncovered, no call in
        // progress and no listener instance.
        PrefsManager.valueCache.clear();
        OverlayService.proximityCovered = false;
        OverlayService.inCall = false;
        NotificationListener.instance = null;
        prefs = GlanceApp.getSharedPrefWrapper(app);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // the system keeps a sticky battery broadcast: on battery, not charging
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A sticky broadcast, so anything that registers for battery changes later still gets this
        // state at once.
        app.sendStickyBroadcast(battery);
    }

    /** Starts the service as GlanceApp.startOverlay does. */
    private ServiceController<OverlayService> startService() {
        // Robolectric records the start request instead of running the service, so the recorded
        // intent is taken back and driven by hand.
        GlanceApp.startOverlay(app, null);
        return startService(shadowOf(app).getNextStartedService());
    }

    private ServiceController<OverlayService> startService(Intent started) {
        // Fails early if the recorded start was not for this package's OverlayService.
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        ServiceController<OverlayService> controller =
                Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private void startServiceAndTurnScreenOff() {
        startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a fake sensor of the given type whose maximum range is maxRange, so a reading
     * equal to maxRange is the sensor's furthest value.
     */
    private Sensor addSensor(int type, float maxRange) {
        Sensor sensor = ShadowSensor.newInstance(type);
        ((ShadowSensor) Shadow.extract(sensor)).setMaximumRange(maxRange);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one event with these values to every listener registered for the sensor, then idles
     * so whatever the service posts in response runs.
     */
    private void feed(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        idle();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this action and, when extraAction
     * is not null, an "action" string extra equal to it; it returns null when none matches, which
     * the tests use to assert that an alarm was cancelled.
     */
    private ScheduledAlarm alarm(String action, String extraAction) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())
                    && (extraAction == null || extraAction.equals(intent.getStringExtra("action")))) {
                return alarm;
            }
        }
        return null;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The start of the local minute that lies the given time from now. */
    private static long minuteFromNow(Duration ahead) {
        // At 14:37:42.500, one hour ahead gives 15:37:00.000; the inactive-hours prefs hold only
        // HH:mm, so the seconds are dropped to match.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + ahead.toMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String hhmm(long time) {
        // A 24-hour time in the default time zone, the form the inactive-hours prefs are written
        // in.
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    private String nextStartedActivity() {
        // Pops the next recorded activity start and gives its class name, or null when nothing was
        // started since the last pop or clear.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Two waves over the proximity sensor (wave_times 2, the default sensors) show the overlay;
    // one does not. A settings screen closed meanwhile makes the service read its settings anew.
    @Test
    public void proximityWaveShowsOverlay() {
        prefs.putInt("wave_times", 2);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY, 5f);
        startService();
        // A settings screen built, shown and then paused stands for one that was closed while the
        // service runs.
        Robolectric.buildActivity(SettingsOtherActivity.class).setup().pause();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Discards the settings activity's start and anything earlier, so only a start caused by
        // the waves is seen.
        shadowOf(app).clearNextStartedActivities();

        // A wave is a covered reading (0) followed by an uncovered one (5, the maximum range);
        // after the first wave nothing starts, and after the second the overlay does.
        feed(proximity, 0f);
        feed(proximity, 5f);
        assertNull(nextStartedActivity());
        feed(proximity, 0f);
        feed(proximity, 5f);
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());
    }

    // Taking the phone out of the pocket (covered longer than inpocket_time) shows it;
    // a short cover is no pocket (and waves are off here).
    @Test
    public void pocketExitShowsOverlay() throws Exception {
        prefs.putString("sensor_type", "[]");
        prefs.putBoolean("inpocket_feature_new", true);
        // One second: the first cover below is released at once and ignored, and the second is
        // held for 1.1 s, just past it.
        prefs.putInt("inpocket_time", 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY, 5f);
        startServiceAndTurnScreenOff();

        feed(proximity, 0f);
        feed(proximity, 5f);
        assertNull(nextStartedActivity());
        feed(proximity, 0f);
        Thread.sleep(1100); // the service times the pocket by the wall clock
        feed(proximity, 5f);
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());
    }

    // Shaking the phone (sensor_type shake) shows the overlay.
    @Test
    public void shakeShowsOverlay() {
        prefs.putString("sensor_type", "[shake]");
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, 20f);
        startServiceAndTurnScreenOff();

        // Thirty readings 50 ms apart on the system clock flip x between +5 and -5 with y and z at
        // 5, a strong back-and-forth over 1.5 s.
        for (int i = 0; i < 30; i++) {
            feed(accelerometer, i % 2 == 0 ? 5f : -5f, 5f, 5f);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());
    }

    // Picking the phone up after it lay flat on a table for over 10 s shows the overlay.
    @Test
    public void pickUpFromTableShowsOverlay() {
        prefs.putString("sensor_type", "[table]");
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, 20f);
        startServiceAndTurnScreenOff();

        // Lying flat puts almost all of gravity (9.8) on z; the clock then moves 11 s, past the 10
        // s on the table.
        feed(accelerometer, 0.2f, 0.3f, 9.8f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        feed(accelerometer, 0.2f, 0.4f, 9.8f);
        // A second flat reading is no pick-up and must start nothing; only the tilted reading (y
        // 6, z 7) that follows shows the overlay.
        assertNull(nextStartedActivity());
        feed(accelerometer, 0.5f, 6f, 7f);
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());
    }

    // The HALT alarm of the inactive hours keeps the overlay from showing when the screen goes
    // off, the RESUME alarm lets it show again.
    @Test
    public void inactiveHoursHaltAndResumeTheOverlay() {
        // Whole minutes one and two hours ahead, so the inactive window lies in the future and
        // both alarms are scheduled when the service starts.
        long from = minuteFromNow(Duration.ofHours(1));
        long to = minuteFromNow(Duration.ofHours(2));
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putBoolean("inactive_hours", true);
        prefs.putString("inactive_hours_from", hhmm(from));
        prefs.putString("inactive_hours_to", hhmm(to));
        ServiceController<OverlayService> service = startService();

        ScheduledAlarm halt = alarm(AppConstants.ACTION_HALT_SERVICE, null);
        ScheduledAlarm resume = alarm(AppConstants.ACTION_RESUME_SERVICE, null);

        // The halt alarm is fired by hand, as if the start time had come; screen off after it must
        // start nothing.
        shadowOf(alarmManager()).fireAlarm(halt);
        idle();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStartedActivity());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Firing the resume alarm then lets the next screen off start the overlay again.
        shadowOf(alarmManager()).fireAlarm(resume);
        idle();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());

        // the main screen's switch turns the overlay off: neither alarm stays armed
        GlanceApp.stopOverlayService(app);
        // The controller's destroy runs onDestroy; after it, neither alarm may remain scheduled.
        service.destroy();
        idle();
        assertNull(alarm(AppConstants.ACTION_HALT_SERVICE, null));
        assertNull(alarm(AppConstants.ACTION_RESUME_SERVICE, null));
    }

    // With the reminder on and a notification pending, the alarm set at screen off
    // (remider_interval minutes later) shows the overlay.
    @Test
    public void reminderAlarmShowsOverlayForPendingNotification() {
        String chat = "com.example.chat";
        PackageInfo info = new PackageInfo();
        info.packageName = chat;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = chat;
        // The chat package is installed so the package manager knows it, and the preference keyed
        // by its package name is turned on below.
        shadowOf(app.getPackageManager()).installPackage(info);
        prefs.putBoolean("remider_notification", true);
        prefs.putInt("remider_interval", 10);
        prefs.putBoolean(chat, true);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle("Hi").build();
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(chat, 1, notification);
        // The service runs before the post reaches the listener.
        startService();
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        idle();

        // Read before the broadcast, so delay is measured from no later than screen off.
        long screenOffAt = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStartedActivity());
        // The reminder is the alarm whose intent has the app's main action and an "action" extra
        // of remider.
        ScheduledAlarm reminder = alarm("com.galverix.glance", "remider");
        long delay = reminder.triggerAtTime - screenOffAt;
        // A remider_interval of 10 minutes puts the alarm between 600000 and 605000 ms after
        // screenOffAt, which allows up to 5 s for the test's own run.
        assertTrue(delay >= 10 * 60 * 1000L && delay < 10 * 60 * 1000L + 5000);

        shadowOf(alarmManager()).fireAlarm(reminder);
        idle();
        assertEquals(ActivityOverLockscreen.class.getName(), nextStartedActivity());
    }

    // On boot RestartService starts the service; its foreground notification opens the
    // settings.
    @Test
    public void bootStartsServiceWhoseNotificationOpensSettings() throws Exception {
        // This switch is kept in SettingsStore rather than in the prefs wrapper; with it true, the
        // started service posts the foreground notification read below.
        SettingsStore.setSetting(app, "foreground_service", "true");
        // The boot broadcast only asks for the service, and the recorded start intent is then
        // driven by hand.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        OverlayService service = startService(shadowOf(app).getNextStartedService()).get();

        Notification notice = shadowOf(service).getLastForegroundNotification();
        // send() fires the notification's content PendingIntent, and Robolectric records the
        // activity it starts.
        notice.contentIntent.send();
        idle();
        assertEquals(SettingsMainActivity.class.getName(), nextStartedActivity());
    }

    // A started service that gets killed asks SensorRestarterBroadcastReceiver
    // (com.galverix.glance.RestartSensor) to start it again.
    @Test
    public void killedServiceIsRestartedByRestartSensor() {
        ServiceController<OverlayService> controller = startService();
        // A destroy without any stop request is what a kill looks like here, and the teardown must
        // request a new start of the same service class.
        controller.destroy();
        idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), restarted.getComponent().getClassName());
    }

    // A repeated start (the foreground setting toggled, a sticky restart) keeps one receiver and
    // one shake detector, which the screen coming on stops; so does version A's service.
    @Test
    public void aRepeatedStartKeepsOneReceiverAndOneShakeDetector() {
        prefs.putString("sensor_type", "[shake]");
        addSensor(Sensor.TYPE_ACCELEROMETER, 20f);
        // startCommand(0, 2) is a second start of the same instance, which must not add a second
        // receiver or detector.
        ServiceController<OverlayService> service = startService().startCommand(0, 2);
        idle();
        assertEquals(1, receiversOf("com.galverix.glance.update.cache"));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // If the repeated start left a second detector registered, one would still be listening
        // after screen on and this would fail.
        assertFalse(shakeSensing());
        service.destroy();

        // The same checks run on com.galverix.glance.OverlayService, the other service class, with
        // its two starts chained.
        Robolectric.buildService(com.galverix.glance.OverlayService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        idle();
        assertEquals(1, receiversOf("com.galverix.glance"));
        assertEquals(1, receiversOf(AppConstants.ACTION_HALT_SERVICE));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(shakeSensing());
    }

    // Version A's service destroyed while halted (its own receiver already unregistered) still
    // tears down and says it stopped.
    @Test
    public void versionAsServiceStoppedWhileHaltedTearsDown() {
        ServiceController<com.galverix.glance.OverlayService> service =
                Robolectric.buildService(com.galverix.glance.OverlayService.class).create().startCommand(0, 1);
        // Halting first unregisters that service's own receiver; destroy must still finish, leave
        // no resume receiver and have broadcast ACTION_STOP_SERVICE.
        broadcast(new Intent(AppConstants.ACTION_HALT_SERVICE));
        service.destroy();
        idle();
        assertEquals(0, receiversOf(AppConstants.ACTION_RESUME_SERVICE));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> AppConstants.ACTION_STOP_SERVICE.equals(sent.getAction())));
    }

    // Swiping the app from the recent tasks stops the service (either version) instead of
    // tearing it down while it runs on.
    @Test
    public void removingTheTaskStopsTheService() {
        OverlayService service = startService().get();
        // onTaskRemoved is called directly with an empty intent, and isStoppedBySelf shows that
        // the service called stopSelf.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());

        com.galverix.glance.OverlayService versionA = Robolectric.buildService(
                com.galverix.glance.OverlayService.class).create().startCommand(0, 1).get();
        versionA.onTaskRemoved(new Intent());
        assertTrue(shadowOf(versionA).isStoppedBySelf());
    }

    /**
     * Counts the registered receivers whose filter lists the action, with no check on their flags.
     */
    private int receiversOf(String action) {
        int found = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(action)) {
                found++;
            }
        }
        return found;
    }

    /**
     * True while any ShakeDetector is still registered with the sensor manager, that is, while
     * shake sensing is on.
     */
    private boolean shakeSensing() {
        for (Object listener : sensors.getListeners()) {
            if (listener instanceof ShakeDetector) {
                return true;
            }
        }
        return false;
    }

    // The manifest names MyBackupAgent, whose backup hands the settings database on.
    @Test
    @Config(shadows = RecordingFileBackupHelper.class)
    public void backupAgentBacksUpTheSettingsDatabase() throws Exception {
        // A setting is stored first, so the settings database exists and is not empty when it is
        // backed up.
        SettingsStore.setSetting(app, "txtMemo", "kept");
        // Reads the backup agent named in the manifest and creates it by that name, so a wrong
        // name fails here.
        String agentName = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        assertEquals(MyBackupAgent.class.getName(), agentName);
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(agentName).getDeclaredConstructor().newInstance();
        // create() attaches the agent to the app context before onBackup runs.
        BackupAgentController.of(agent).create();

        File state = new File(app.getCacheDir(), "backup_state");
        // (left open: closing a descriptor needs java.io opened to Robolectric)
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
        File db = app.getDatabasePath("glancedb");
        // Exactly one file is handed on, the database at its database path, under the key
        // glancedb.
        assertEquals(Arrays.asList(db.getPath()), RecordingFileBackupHelper.files);
        assertEquals(Arrays.asList("glancedb"), RecordingFileBackupHelper.keys);
        assertTrue(db.length() > 0);
    }

    /** Records what FileBackupHelper hands to the native backup writer. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class RecordingFileBackupHelper {
        /**
         * Static, because the shadowed method is static; they hold only the last call's arguments.
         */
        static List<String> files;
        static List<String> keys;

        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data,
                FileDescriptor newState, String[] files, String[] keys) {
            RecordingFileBackupHelper.files = Arrays.asList(files);
            RecordingFileBackupHelper.keys = Arrays.asList(keys);
            return 0;
        }
    }
}
