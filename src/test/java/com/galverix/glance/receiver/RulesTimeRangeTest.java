/*
 * Tests GlanceUtils.isInTimeRange, GlanceUtils.shouldShowGlance and the start-service receiver
 * against windows built from the real clock. Every "HH:mm" end comes from at(offset), the minute
 * that lies offset from now, so the same assertions hold at any hour of the run. Each test starts
 * from a cleared static PrefsManager cache, so no value stored by another test leaks in.
 */
package com.galverix.glance.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The time-window rules behind inactive hours and night mode (GlanceUtils.isInTimeRange and
 * receiver/InactiveModeReceiver). The app reads the wall clock, so every window is set around
 * the real time of the run: at any hour at least one of the windows crosses midnight on each side.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTimeRangeTest {

    /**
     * One hour in milliseconds, the unit of every window offset.
     */
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    private PrefsManager prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The cache is static and would otherwise carry values from another test into this one.
        PrefsManager.valueCache.clear();
        prefs = GlanceApp.getSharedPrefWrapper(app);
    }

    /** The start of the minute that lies the given time from now (next occurrence of its "HH:mm"). */
    private static long minuteFromNow(long offset) {
        // Seconds and milliseconds are zeroed to give the start of the minute, so at 14:37:25 an
        // offset of HOUR yields 15:37:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + offset);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String at(long offset) {
        // Formats in the default time zone, the same one Calendar used above, so the string names
        // the same minute.
        return new SimpleDateFormat("HH:mm").format(new Date(minuteFromNow(offset)));
    }

    @Test
    public void windowsHoldNowOnlyBetweenTheirEndsAcrossMidnight() {
        // At 14:37 the window 13:37–15:37 holds now, while 15:37–16:37 and 12:37–13:37 do not.
        assertTrue(GlanceUtils.isInTimeRange(at(-HOUR), at(HOUR), 0.1f));
        assertFalse(GlanceUtils.isInTimeRange(at(HOUR), at(2 * HOUR), 0.1f));
        assertFalse(GlanceUtils.isInTimeRange(at(-2 * HOUR), at(-HOUR), 0.1f));
        // 23-hour windows: from an hour ago until an hour before that, tomorrow; from two hours
        // ahead, yesterday, until an hour ahead
        assertTrue(GlanceUtils.isInTimeRange(at(-HOUR), at(-2 * HOUR), 0.1f));
        assertTrue(GlanceUtils.isInTimeRange(at(2 * HOUR), at(HOUR), 0.1f));
        // 22-hour window that leaves out the two hours around now
        assertFalse(GlanceUtils.isInTimeRange(at(HOUR), at(-HOUR), 0.1f));
        // A window whose two ends are equal holds no time at all, not the whole day.
        assertFalse(GlanceUtils.isInTimeRange(at(0), at(0), 0.1f));

        // inactive hours hold back the always-on overlay even while it charges by AC
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // With charging by AC as an always-on trigger, only the inactive window changes between
        // the two results. From two hours ahead through midnight to one hour ahead covers now;
        // from one hour ahead to one hour ago does not.
        prefs.putStringSet("always_on_new", new HashSet<>(Collections.singletonList(AppConstants.TRIGGER_ON_AC)));
        prefs.putBoolean("inactive_hours", true);
        prefs.putString("inactive_hours_from", at(2 * HOUR));
        prefs.putString("inactive_hours_to", at(HOUR));
        assertFalse(GlanceUtils.shouldShowGlance(app));
        prefs.putString("inactive_hours_from", at(HOUR));
        prefs.putString("inactive_hours_to", at(-HOUR));
        assertTrue(GlanceUtils.shouldShowGlance(app));
    }

    // Started inside inactive hours that cross midnight, the receiver halts at once and arms the
    // next start and end of the window.
    @Test
    public void serviceStartInsideTheWindowHaltsAndArmsNextEnds() {
        // The window runs from two hours ahead, through midnight, to one hour ahead, so now is
        // inside it.
        prefs.putBoolean("inactive_hours", true);
        prefs.putString("inactive_hours_from", at(2 * HOUR));
        prefs.putString("inactive_hours_to", at(HOUR));

        // Addressed to the app's own package; idling then delivers it to the receiver.
        app.sendBroadcast(new Intent(AppConstants.ACTION_START_SERVICE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertTrue(sent.contains(AppConstants.ACTION_HALT_SERVICE));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        // Exactly two alarms: the halt at the window's next start, two hours ahead, and the resume
        // at its next end, one hour ahead. An alarm with any other action expects -1, so it fails
        // with its action as the message.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            long expected = AppConstants.ACTION_HALT_SERVICE.equals(action) ? minuteFromNow(2 * HOUR)
                    : AppConstants.ACTION_RESUME_SERVICE.equals(action) ? minuteFromNow(HOUR) : -1;
            assertEquals(action, expected, alarm.triggerAtTime);
        }
    }
}
