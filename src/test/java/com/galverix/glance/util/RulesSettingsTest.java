/*
 * Checks that values written through PrefsManager survive the loss of its static valueCache and
 * that they update while the app runs. A double is written, then pausing a settings screen pushes
 * it to the settings store, and it still reads back after the cache is wiped. A missing key gives
 * the caller's default. With SettingsMainActivity running, a write shows up once the main looper
 * has run. A second test checks that a putString with the extra true argument replaces a value
 * that was already read.
 */
package com.galverix.glance.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.activity.SettingsMainActivity;
import com.galverix.glance.activity.SettingsOtherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings cache every component reads through (PrefsManager) and the store behind it. */
@RunWith(RobolectricTestRunner.class)
public class RulesSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // valueCache is static and so outlives each test's Application; clearing it keeps one
        // test's values out of the next.
        PrefsManager.valueCache.clear();
    }

    @Test
    public void aCachedLocationReadsBackAfterASettingsScreenPausedAndTheCacheIsGone() {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(app);
        prefs.putDouble("KEY_CACHE_LOCATION_LAT", 51.5);
        // pausing copies the screen's preferences into the settings store (GlanceApp.syncSharedPref)
        Robolectric.buildActivity(SettingsOtherActivity.class).setup().pause();
        PrefsManager.valueCache.clear(); // a new process: only the settings store is left

        // A delta of 0 demands the exact double back, so the store has to keep 51.5 without any
        // rounding.
        assertEquals(51.5, prefs.getDouble("KEY_CACHE_LOCATION_LAT", -1.0), 0);
        // a missing key gives the caller's default
        assertEquals(-1.0, prefs.getDouble("KEY_CACHE_LOCATION_LONG", -1.0), 0);

        // while the app runs, the store's broadcast fills the cache through the main screen's receiver
        Robolectric.buildActivity(SettingsMainActivity.class).setup();
        prefs.putDouble("KEY_CACHE_LOCATION_LAT", 51.5);
        // idle runs everything queued on the main looper, including the broadcast delivery to the
        // main screen's receiver, before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.5, prefs.getDouble("KEY_CACHE_LOCATION_LAT", -1.0), 0);
    }

    @Test
    public void aStringWrittenWithTheFlushFlagReadsBackNewOnceItWasRead() {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(app);
        prefs.putString("txt_static_location", "Paris");
        // Reading Paris first means the cache already holds a value for this key when the second
        // write comes.
        assertEquals("Paris", prefs.getString("txt_static_location", ""));

        // Same key with the third argument true; the test expects the next read to give Rome and
        // not the cached Paris.
        prefs.putString("txt_static_location", "Rome", true);
        assertEquals("Rome", prefs.getString("txt_static_location", ""));
    }
}
