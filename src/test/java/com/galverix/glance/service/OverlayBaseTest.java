/*
 * Base for the overlay tests. Before each test it resets the app's static state, reads the
 * preferences wrapper and posts a discharging battery at 50%. After each test it forgets test
 * purchases and stops the threads the service started. The helpers chain into the usual flow:
 * startOverlayService, then a broadcast or postFromChat to trigger it, then shownOverlay to build
 * the activity it started. All waiting idles the main looper, with waitUntil for work on
 * background threads.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the overlay tests (abstract, so it runs no test of its own): the static state the
 * app keeps between runs is reset, OverlayService is started the way GlanceApp.startOverlay does, and
 * the system's broadcasts reach the receiver it registers. The device is a common phone.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class OverlayBaseTest {

    /**
     * Package name of the chat app; it also serves as the preference key that marks the app as
     * picked.
     */
    protected static final String CHAT = "com.example.chat";

    protected Application app;
    protected PrefsManager prefs;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        // Runs first, so the wrapper read next and the battery broadcast meet reset static state.
        SettingsBaseTest.resetStaticState();
        prefs = GlanceApp.getSharedPrefWrapper(app);
        // Level 50 of scale 100, discharging and unplugged, so no charging trigger applies unless
        // a test posts another battery state.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    }

    @After
    public void forgetPurchasesAndStopServiceThreads() throws InterruptedException {
        IInAppBillingService.Stub.clearBoughtForTest();
        // threads OverlayService started (location retries, delayed hide) must not reach the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(OverlayService.class.getName() + "$")) {
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    /** The sticky ACTION_BATTERY_CHANGED the system keeps. */
    public static void battery(int level, int status, int plugged) {
        // Sticky, so a later registerReceiver for this action gets the last value at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Starts OverlayService as GlanceApp.startOverlay does. */
    public static OverlayService startOverlayService() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent startOverlay started is popped and handed to buildService, so the service
        // receives the same extras; startCommand(0, 1) passes no flags and start id 1.
        GlanceApp.startOverlay(app, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected void screenOff() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** The overlay activity the service started, created and shown; null when none was started. */
    public static ActivityOverLockscreen shownOverlay() {
        Intent started;
        // Pops started activities until the overlay is found; any started before it are discarded.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (ActivityOverLockscreen.class.getName().equals(started.getComponent().getClassName())) {
                ActivityOverLockscreen activity = Robolectric.buildActivity(ActivityOverLockscreen.class, started)
                        .setup().get();
                // laid out, ContentController places the content and fades it in
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return activity;
            }
        }
        return null;
    }

    /**
     * The chat app, installed and picked by the user in the notification apps screen, posts a
     * notification: the system lists it as active and tells the app's NotificationListener.
     */
    protected NotificationListener postFromChat(Notification notification) {
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        chat.applicationInfo.name = "Chat";
        // Installed so that the package manager knows the package and its label.
        shadowOf(app.getPackageManager()).installPackage(chat);
        // The preference keyed by the package name marks the app as picked in the notification
        // apps screen.
        prefs.putBoolean(CHAT, true);
        // Reuses the listener instance the app already holds when there is one, so the
        // notification reaches that instance.
        NotificationListener listener = NotificationListener.instance != null ? NotificationListener.instance
                : Robolectric.buildService(NotificationListener.class).create().get();
        shadowOf(listener).addActiveNotification(CHAT, 7, notification);
        // The active notification is read back as the StatusBarNotification that
        // onNotificationPosted takes; 7 is its id.
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        idle();
        return listener;
    }

    /** Bounded wait for work of background threads: idles the main looper until done holds. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after five seconds without failing, so a timeout shows up as a failed assertion
        // in the caller.
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping gives background threads time to post their results before the next idle
            // runs them.
            Thread.sleep(20);
            idle();
        }
    }

    /** AsyncTasks run on AsyncTask's thread pool: true once none is queued or running. */
    protected static boolean asyncTasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task that is running and one still waiting in the queue both count as not done.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
