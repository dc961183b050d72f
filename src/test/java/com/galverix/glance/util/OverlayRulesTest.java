/*
 * Checks, under Robolectric, that GlanceUtils.shouldShowGlance says yes only while the battery is
 * charging or full from a power source named in the stored always_on_new set. The test writes the
 * set through PrefsManager and then wipes the static PrefsManager.valueCache, so the set has to be
 * read back from the settings store. It then posts one battery state after another and asks
 * shouldShowGlance again after each one. The cases are a listed source, a full battery, an
 * unlisted source, a plugged but not charging battery, and no source at all.
 */
package com.galverix.glance.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.galverix.glance.GlanceApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The rule behind always-on while charging (GlanceUtils.shouldShowGlance): the charging source
 * against the sources stored in always_on_new.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {

    private Application app;

    @Before
    public void freshCache() {
        app = RuntimeEnvironment.getApplication();
        // valueCache is static, so it outlives the Application that Robolectric builds for each
        // test; clearing it here keeps values from an earlier test from answering reads in this
        // one.
        PrefsManager.valueCache.clear();
    }

    @Test
    public void alwaysOnShowsForTheChargingSourcesOfTheStoredSetOnly() {
        GlanceApp.getSharedPrefWrapper(app).putStringSet("always_on_new", new HashSet<String>(Arrays.asList(
                AppConstants.TRIGGER_ON_AC, AppConstants.TRIGGER_ON_WIRELESS)));
        // a new process: the set comes back from the settings store as its text form
        PrefsManager.valueCache.clear();

        // Each battery call replaces the sticky battery state, so every assertion sees only the
        // state set just before it.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue("AC", GlanceUtils.shouldShowGlance(app));
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        // BATTERY_STATUS_FULL on a wireless plug still passes, so the rule accepts a full battery
        // as well as BATTERY_STATUS_CHARGING.
        assertTrue("wireless, full", GlanceUtils.shouldShowGlance(app));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertFalse("USB is not among the sources", GlanceUtils.shouldShowGlance(app));
        // AC is a listed source here, so the false answer can only come from the NOT_CHARGING
        // status.
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse("plugged in but not charging", GlanceUtils.shouldShowGlance(app));
        // A plugged value of 0 is what BatteryManager reports when no charger is attached.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertFalse("on battery", GlanceUtils.shouldShowGlance(app));
    }

    /**
     * Posts a sticky ACTION_BATTERY_CHANGED broadcast. Android keeps the last sticky intent, so
     * anything that registers for that action later, even with a null receiver, gets these extras
     * at once. Level and scale stay at 80 of 100, so only status and plugged differ between cases.
     */
    private void battery(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }
}
