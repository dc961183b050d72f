package com.galverix.glance.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.activity.SettingsOtherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the overlay's triggers rest on: the charging type behind always-on (BatteryHelper) and
 * the settings cache every component reads through (PrefsManager).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefsManager.valueCache.clear();
    }

    private int chargingType(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        return BatteryHelper.getChargingType(app);
    }

    @Test
    public void chargingTypeIsTheSourceOnlyWhileChargingOrFull() {
        assertEquals(1, chargingType(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(2, chargingType(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(4, chargingType(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertEquals(1, chargingType(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(3, chargingType(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(3, chargingType(BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(3, chargingType(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_DOCK));
    }

    @Test
    public void aCachedLocationReadsBackAfterASettingsScreenPausedAndTheCacheIsGone() {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(app);
        prefs.putDouble("KEY_CACHE_LOCATION_LAT", 51.5);
        // pausing copies the screen's preferences into the settings store (GlanceApp.syncSharedPref)
        Robolectric.buildActivity(SettingsOtherActivity.class).setup().pause();
        PrefsManager.valueCache.clear(); // a new process: only the settings store is left

        assertEquals(51.5, prefs.getDouble("KEY_CACHE_LOCATION_LAT", -1.0), 0);
        // a missing key gives the caller's default
        assertEquals(-1.0, prefs.getDouble("KEY_CACHE_LOCATION_LONG", -1.0), 0);
    }
}
