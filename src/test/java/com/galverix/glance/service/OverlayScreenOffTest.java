/*
 * Checks when the screen going off brings up the overlay and what it then shows. With
 * glance_when_off_screen set, it shows the filled clock, date and battery view, and a tap closes
 * it. Without that setting it shows only while charging, as the always_on_new triggers ask, and
 * keeps the screen on. With the forever glance type bought, it starts the overlay with the
 * always_on extra. Each test sets preferences and the battery state first, then starts the overlay
 * service, then turns the screen off. One test also checks that the receivers the service
 * registers are not exported.
 */
package com.galverix.glance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.ActivityOverLockscreen;
import com.galverix.glance.OverlayView;
import com.galverix.glance.R;
import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.activity.SettingsFeatureActivity;
import com.galverix.glance.util.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlayScreenOffTest extends OverlayBaseTest {

    @After
    public void unbindBilling() {
        // The settings activity keeps the billing service in a static field, which outlives a
        // test; clearing it stops one test's installed billing from reaching the next.
        SettingsBaseActivity.billingService = null;
    }

    @Test
    public void screenOffShowsTheFilledOverlayAndATapHidesIt() {
        prefs.putBoolean("glance_when_off_screen", true);
        prefs.putBoolean("show_battery", true);
        // A calendar_size of 20 gives a date text size of 25 sp, which is checked below.
        prefs.putInt("calendar_size", 20);
        // A level of 42, discharging and unplugged (plugged 0), so the battery label must read
        // 42%.
        battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        startOverlayService();

        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();

        assertNotNull("screen off starts the overlay activity", overlay);
        OverlayView overlayView = (OverlayView) overlay.findViewById(R.id.container_content).getParent();
        TextView clock = (TextView) overlayView.findViewById(R.id.clock);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // Any h:mm or hh:mm inside the text passes, so both 12-hour and 24-hour clocks match.
        assertTrue("clock shows the time: " + clock.getText(), clock.getText().toString().matches(".*\\d{1,2}:\\d{2}.*"));
        TextView date = (TextView) overlayView.findViewById(R.id.date);
        assertEquals(View.VISIBLE, date.getVisibility());
        // Only today's day of the month is looked for, so the date's format and language do not
        // matter.
        assertTrue("date shows today: " + date.getText(), date.getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))));
        // applyDimension turns 25 sp into pixels with the current display metrics, and the text
        // size may differ from that by at most half a pixel.
        assertEquals("the date in the size the calendar settings ask for (calendar_size + 5)",
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, app.getResources().getDisplayMetrics()),
                date.getTextSize(), 0.5f);
        TextView batteryLabel = (TextView) overlayView.findViewById(R.id.battery_label1);
        assertEquals("42%", batteryLabel.getText().toString());
        assertEquals(View.VISIBLE, overlayView.findViewById(R.id.battery_marker_1).getVisibility());

        // The tap goes to the centre of the whole overlay view rather than to any particular
        // child.
        tap(overlayView);
        assertTrue("a tap closes the overlay", overlay.isFinishing());
    }

    @Test
    public void withoutGlanceWhenOffTheOverlayShowsOnlyWhileChargingAsAlwaysOnAsks() {
        // Only the AC-charging trigger is chosen, and glance_when_off_screen stays unset, so
        // screen off shows nothing until the device charges from AC.
        prefs.putStringSet("always_on_new", new HashSet<String>(Collections.singletonList(AppConstants.TRIGGER_ON_AC)));
        startOverlayService();

        screenOff();
        assertNull("not charging: no overlay", shownOverlay());

        // The new battery state is set before ACTION_POWER_CONNECTED is sent, so the service reads
        // AC charging when it reacts; the second screenOff() then shows the overlay.
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull("charging by AC: the overlay shows", overlay);
        // FLAG_KEEP_SCREEN_ON on the overlay's window is what keeps the screen from timing out
        // while the device charges.
        assertTrue("and keeps the screen on", (overlay.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void foreverGlanceTypeBoughtShowsTheOverlayAtScreenOff() {
        // Billing is installed before the service and the settings screen use it.
        SettingsBaseTest.installBilling();
        startOverlayService();

        // Marked bought before the settings screen is used, so that the pick below is stored, as
        // the assertion after it checks.
        IInAppBillingService.Stub.markBoughtForTest(AppConstants.SETTING_ALWAYS_ON);
        pickForeverGlanceType();
        assertEquals(AppConstants.MODE_FOREVER, prefs.getString("glance_type", AppConstants.DEFAULT_GLANCE_MODE));
        screenOff();
        ActivityOverLockscreen overlay = shownOverlay();
        assertNotNull("bought: screen off shows the overlay", overlay);
        // The default of false makes a missing always_on extra fail the check.
        assertTrue(overlay.getIntent().getBooleanExtra("always_on", false));
    }

    // Another app's broadcast could turn the screen off (lock the device or zero the timeout),
    // or write into the settings cache: only the system and this app reach these receivers.
    @Test
    public void onlyTheSystemAndThisAppReachTheOverlaysReceivers() {
        prefs.putBoolean("glance_when_off_screen", true);
        startOverlayService();
        screenOff();
        assertNotNull(shownOverlay());
        // The app's main action must have two receivers and the cache-update action one, and every
        // one of them must be not exported.
        assertOnlyTheAppReaches("com.galverix.glance", 2);
        assertOnlyTheAppReaches("com.galverix.glance.update.cache", 1);

        // After the halt broadcast there must be exactly one receiver for the resume action, and
        // it must be not exported too.
        send(new Intent(AppConstants.ACTION_HALT_SERVICE));
        assertOnlyTheAppReaches(AppConstants.ACTION_RESUME_SERVICE, 1);
    }

    /**
     * Counts every registered receiver whose filter names the action and fails at once if one
     * lacks RECEIVER_NOT_EXPORTED; it then requires the count to equal receivers exactly, so both
     * a missing and an extra registration fail.
     */
    private void assertOnlyTheAppReaches(String action, int receivers) {
        int found = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(action)) {
                assertTrue(action, (registered.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                found++;
            }
        }
        assertEquals(action, receivers, found);
    }

    /** In the feature settings the user picks "forever" as glance type and confirms the pro dialog. */
    private void pickForeverGlanceType() {
        // setup() takes the activity through create, start and resume so its preference fragment
        // exists, and the idle lets pending work finish before the fragment is looked up.
        SettingsFeatureActivity screen = Robolectric.buildActivity(SettingsFeatureActivity.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.fragment_settings_feature);
        Preference glanceType = fragment.findPreference("glance_type");
        // Calls the change listener directly, as a user's pick would, without going through the
        // list dialog's UI.
        glanceType.getOnPreferenceChangeListener().onPreferenceChange(glanceType, AppConstants.MODE_FOREVER);
        idle();
        // The pick opens a confirmation dialog, and pressing its positive button is what lets the
        // forever type be stored.
        SettingsBaseTest.pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Drops the activities started so far, so they are not mistaken for the overlay that
        // screen off starts.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Sends a down and an up at the view's centre 50 ms apart, short and still enough to count as
     * a tap, then runs the looper for a second so the click handling posted to the main thread
     * completes.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
