package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.R;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

/**
 * Shared setup of the settings-screen tests: a device with the overlay permission and a proximity
 * sensor, opened from SettingsMainActivity, and the helpers a user's clicks go through.
 */
public abstract class SettingsBaseTest {
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        PrefsManager.valueCache.clear();
        SettingsBaseActivity.billingService = null;
        IInAppBillingService.Stub.clearBoughtForTest();
        ShadowSettings.setCanDrawOverlays(true);
        // the default glance type needs a proximity sensor
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    @After
    public void tearDownDevice() {
        IInAppBillingService.Stub.clearBoughtForTest();
        SettingsBaseActivity.billingService = null;
        PrefsManager.valueCache.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ActivityController<SettingsMainActivity> openMain() {
        ActivityController<SettingsMainActivity> main = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        idle();
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** The next activity started must be screen; it is opened from the intent. */
    protected <T extends Activity> ActivityController<T> openStarted(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Opens SettingsMainActivity and taps the tile that opens screen. */
    protected <T extends Activity> ActivityController<T> openFromMain(int tile, Class<T> screen) {
        openMain().get().findViewById(tile).performClick();
        return openStarted(screen);
    }

    protected static PreferenceFragment prefs(Activity activity) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no preference screen in " + activity);
    }

    /** Taps the preference's row in the screen's list. */
    protected static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Drags the seek bar of a SeekBarPreference to value (its android:min is min). */
    protected static void drag(PreferenceFragment fragment, String key, int min, int value) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        SeekBar bar = (SeekBar) fragment.findPreference(key).getView(null, list).findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value - min);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /** Taps a list preference's row and then the entry with that value in its dialog. */
    protected static void choose(PreferenceFragment fragment, String key, String value) {
        click(fragment, key);
        ListPreference pref = (ListPreference) fragment.findPreference(key);
        android.app.AlertDialog dialog = (android.app.AlertDialog) pref.getDialog();
        dialog.getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
        idle();
    }

    /** What the overlay reads (the provider), once the user has left the screen. */
    protected String stored(ActivityController<?> screen, String key) {
        screen.pause().resume();
        return SettingsStore.getSetting(app, key, null);
    }

    /** Hands the in-app billing stand-in to SettingsBaseActivity's bindService, as Play would. */
    protected void playStoreInstalled() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub(app));
    }

    /** Whether the overlay was sent this action (a "com.galverix.glance" broadcast). */
    protected boolean told(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.galverix.glance".equals(intent.getAction()) && action.equals(intent.getStringExtra("action"))) {
                return true;
            }
        }
        return false;
    }

    /** The sku of the last buy flow started through the billing stand-in, or null. */
    protected String lastBuyFlow() {
        String sku = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (IInAppBillingService.Stub.ACTION_BUY.equals(intent.getAction())) {
                sku = intent.getStringExtra("sku");
            }
        }
        return sku;
    }
}
