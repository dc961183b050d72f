package com.galverix.glance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.data.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    public void settingsReadBackInTheirTypesAfterTheCacheIsGone() {
        PrefsManager screen = new PrefsManager(app, AppConstants.SETTINGS_PREFS_NAME);
        screen.putDouble("KEY_CACHE_LOCATION_LAT", 51.5);
        screen.putInt("inpocket_time", 7);
        screen.putBoolean("show_memo", true);
        screen.putString("txtMemo", "milk");
        PrefsManager.valueCache.clear(); // a new process: only the settings store is left

        PrefsManager service = GlanceApp.getSharedPrefWrapper(app);
        assertEquals(51.5, service.getDouble("KEY_CACHE_LOCATION_LAT", -1.0), 0);
        assertEquals(7, service.getInt("inpocket_time", 5));
        assertTrue(service.getBoolean("show_memo", false));
        assertEquals("milk", service.getString("txtMemo", ""));
        // a missing key gives the caller's default and stores nothing
        assertEquals(-1.0, service.getDouble("KEY_CACHE_LOCATION_LONG", -1.0), 0);
        assertEquals(5, service.getInt("wave_times", 5));
        assertEquals("none", SettingsStore.getSetting(app, "wave_times", "none"));
        // one instance's write is what every other reads next
        screen.putInt("inpocket_time", 9);
        assertEquals(9, service.getInt("inpocket_time", 5));
    }
}
