/*
 * Robolectric tests of the Other settings screen, reached by tapping the other_settings tile on
 * the main screen. The ServiceHost shadow, registered through @Config, makes stopService also
 * clear the ActivityManager's list of running services via showRunning. The first test therefore
 * sees the overlay as running when the screen opens, then sees it stop and start again with the
 * foreground extras set. The second test denies the write-settings app op and seeds a system
 * screen-off timeout. It then checks that moving the on-screen timer asks the system for write
 * access, and that the timer value is stored once the screen pauses.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.os.Process;
import android.provider.Settings;

import com.galverix.glance.R;
import com.galverix.glance.service.OverlayService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;

/** The Other screen (SettingsOtherActivity), opened from the main screen's tile. */
@Config(shadows = ScreenOtherTest.ServiceHost.class)
public class ScreenOtherTest extends SettingsBaseTest {

    /** The host as Android is: a stopped service no longer shows among the running services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            // The running list is cleared before the real stop, so code that checks running
            // services after stopping sees the overlay gone; super still records the intent that
            // getNextStoppedService returns.
            showRunning(false);
            return super.stopService(service);
        }
    }

    /**
     * Replaces whatever the shadow ActivityManager held with either a single entry for
     * OverlayService or an empty list, so callers control what the screen believes is running.
     */
    static void showRunning(boolean running) {
        ActivityManager.RunningServiceInfo overlay = new ActivityManager.RunningServiceInfo();
        overlay.service = new ComponentName(RuntimeEnvironment.getApplication(), OverlayService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(overlay) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    @Test
    public void foregroundModeRestartsTheRunningOverlay() {
        // Marked running before the screen opens, so toggling foreground mode takes the restart
        // path instead of leaving the overlay off.
        showRunning(true);
        PreferenceFragment other = fragment(openFromMain(R.id.other_settings, SettingsOtherActivity.class).get());
        // Services started while the screens opened are dropped, so getNextStartedService below
        // returns the restart caused by the tap.
        shadowOf(app).clearStartedServices();
        tap(list(other), "foreground_service");

        assertEquals("true", stored("foreground_service"));
        // The stop must be recorded first and the start second; both extras must be true because
        // the preference went from off to on.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("foreground_changed", false));
        assertTrue(restart.getBooleanExtra("foreground_changed_value", false));
    }

    @Test
    public void onScreenTimerShowsTheSystemTimeoutAndAsksToWriteIt() {
        // not yet allowed to modify system settings
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The system timeout is given in milliseconds, so the screen reads 30 seconds when it
        // opens.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        PreferenceFragment other = fragment(openFromMain(R.id.other_settings, SettingsOtherActivity.class).get());
        // Cleared so the next started activity is the one the slider triggers, not anything
        // started while opening.
        shadowOf(app).clearNextStartedActivities();
        slide(list(other), "onscreen_timer", 1);

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:com.galverix.glance", asked.getDataString());
        // The timer is read only after pause(), so the test holds whenever the value reaches the
        // store by the time the screen leaves the foreground.
        screenController.pause();
        assertEquals("45", stored("onscreen_timer"));
    }
}
