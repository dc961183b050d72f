/*
 * Covers the Feature screen, opened from the main screen's tile. Choosing a glance type is checked
 * against the device's proximity sensor and against the purchase gate for the always-on mode. The
 * test also checks how the sensor choice enables the wave count, and that multi-choice sensor and
 * charging picks are stored. It ends with the inactive-hours dialog, which stores zero-padded
 * times and broadcasts them to the app's own receiver.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Feature screen (SettingsFeatureActivity), opened from the main screen's tile. */
public class ScreenFeatureTest extends SettingsBaseTest {

    private PreferenceFragment open() {
        return fragment(openFromMain(R.id.customizable_settings, SettingsFeatureActivity.class).get());
    }

    /**
     * Without a sensor, picking wave mode shows a toast, falls back to "disable" both in the
     * preference and in storage, and disables the wave count. With a sensor the same pick is kept
     * and enables it.
     */
    @Test
    public void waveModeNeedsAProximitySensor() {
        removeProximitySensor();
        PreferenceFragment feature = open();
        ListPreference glanceType = (ListPreference) tap(list(feature), "glance_type");
        pickInListDialog(0); // glance: wave over the sensor
        assertEquals(app.getString(R.string.not_eligible_device), ShadowToast.getTextOfLatestToast());
        assertEquals("disable", glanceType.getValue());
        assertEquals("disable", stored("glance_type"));
        assertFalse(feature.findPreference("wave_times").isEnabled());

        addProximitySensor();
        tap(list(feature), "glance_type");
        pickInListDialog(0);
        assertEquals("glance", glanceType.getValue());
        assertEquals("glance", stored("glance_type"));
        assertTrue(feature.findPreference("wave_times").isEnabled());
    }

    /**
     * Confirming "forever" while unpaid keeps the previous value "glance" and starts the buy flow.
     * Once bought it is kept, stored and disables the sensor choice.
     */
    @Test
    public void alwaysOnIsRefusedUnpaidAndKeptOnceBought() {
        installBilling();
        PreferenceFragment feature = open();
        ListPreference glanceType = (ListPreference) tap(list(feature), "glance_type");
        pickInListDialog(2); // forever
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("glance", glanceType.getValue());
        assertFalse("forever".equals(stored("glance_type")));
        assertEquals(AppConstants.SETTING_ALWAYS_ON, lastBuyFlow());

        IInAppBillingService.Stub.markBoughtForTest(AppConstants.SETTING_ALWAYS_ON);
        tap(list(feature), "glance_type");
        pickInListDialog(2);
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("forever", glanceType.getValue());
        assertEquals("forever", stored("glance_type"));
        assertFalse(feature.findPreference("sensor_type").isEnabled());
    }

    /**
     * From the default 1, two steps give 3, which is stored only when the screen pauses. Unticking
     * proximity disables the wave count.
     */
    @Test
    public void sensorsChargingSourcesAndWaveCountAreStored() {
        PreferenceFragment feature = open();
        slide(list(feature), "wave_times", 2);

        tap(list(feature), "sensor_type");
        AlertDialog sensors = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks toggle items of a multi-choice dialog, so proximity, ticked already, goes off and
        // the others come on.
        shadowOf(sensors).clickOnItem(0); // proximity off
        shadowOf(sensors).clickOnItem(1); // shake on
        shadowOf(sensors).clickOnItem(2); // pick-up from the table on
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        String chosen = stored("sensor_type");
        assertTrue(chosen.contains("shake") && chosen.contains("table") && !chosen.contains("proximity"));
        assertFalse(feature.findPreference("wave_times").isEnabled());

        tap(list(feature), "always_on_new");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // charging from AC
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);

        screenController.pause();
        assertEquals("3", stored("wave_times"));
        // The charging sources are stored as a bracketed list, here holding the single AC trigger.
        assertEquals("[" + AppConstants.TRIGGER_ON_AC + "]", stored("always_on_new"));
    }

    /**
     * Ticking the box and setting 22:30 to 7:05 stores the state and both times as zero-padded
     * HH:mm ("07:05"). The broadcast goes to the app's own package and carries the same state and
     * times.
     */
    @Test
    public void inactiveHoursDialogStoresTheHoursAndTellsTheOverlay() {
        PreferenceFragment feature = open();
        tap(list(feature), "inactive_hours");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbInactive)).performClick();
        TimePicker from = (TimePicker) dialog.findViewById(R.id.datePicker1);
        from.setHour(22);
        from.setMinute(30);
        TimePicker to = (TimePicker) dialog.findViewById(R.id.datePicker2);
        to.setHour(7);
        to.setMinute(5);
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("true", stored("inactive_hours"));
        assertEquals("22:30", stored("inactive_hours_from"));
        assertEquals("07:05", stored("inactive_hours_to"));
        Intent sent = lastSent(AppConstants.ACTION_INACTIVE_CHANGED);
        assertEquals("the manifest's InactiveModeReceiver gets it", app.getPackageName(), sent.getPackage());
        assertTrue(sent.getBooleanExtra(AppConstants.EXTRA_INACTIVE_STATE, false));
        assertEquals("22:30", sent.getStringExtra(AppConstants.EXTRA_INACTIVE_START));
        assertEquals("07:05", sent.getStringExtra(AppConstants.EXTRA_INACTIVE_END));
    }
}
