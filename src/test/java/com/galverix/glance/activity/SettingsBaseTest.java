/*
 * Base class that the settings-screen tests extend. Before each test it resets the app's static
 * fields, grants the overlay permission and adds a proximity sensor, and after each test it resets
 * the statics again. Screens are opened as a user reaches them: openFromMain runs the main
 * activity, clears recorded activities, and clicks a tile. openStarted then runs the intent that
 * was started and keeps its controller in screenController. Row helpers find a preference by key
 * in the adapter and simulate taps, seek-bar moves and dialog presses, each followed by idle() so
 * queued work finishes. Results are read from SettingsStore and from broadcasts recorded by the
 * shadow application.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.BackgroundScrollView;
import com.galverix.glance.R;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.ContentController;
import com.galverix.glance.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

/**
 * Shared setup of the settings-screen tests: a device with the overlay permission and a proximity
 * sensor, the settings screens opened the way a user reaches them (the launcher's SettingsMainActivity,
 * a tile, the screen it starts), preference rows tapped through their list, and the billing stand-in
 * bound as Play's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsBaseTest {
    /**
     * Set in setUpDevice before every test, so it is the current test's application and never one
     * from an earlier test.
     */
    protected Application app;
    /** The controller of the screen openStarted ran last (to pause or destroy it). */
    protected ActivityController<? extends Activity> screenController;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Reset on entry as well as in tearDown, so a test never starts with statics left by
        // another test class.
        resetStaticState();
        // The overlay permission is granted up front, so screens that check it proceed without
        // asking.
        ShadowSettings.setCanDrawOverlays(true);
        // the default glance type needs a proximity sensor
        addProximitySensor();
    }

    @After
    public void tearDownDevice() {
        resetStaticState();
    }

    /** State the app keeps in static fields, which outlives one test's application. */
    public static void resetStaticState() {
        // These statics survive the per-test application, so each is returned to a fixed starting
        // value; a static added to these classes needs a line here or its state carries over
        // between tests.
        PrefsManager.valueCache.clear();
        SettingsBaseActivity.billingService = null;
        IInAppBillingService.Stub.clearBoughtForTest();
        ContentController.weatherInfo = null;
        ContentController.lastWeatherUpdate = 0;
        BackgroundScrollView.customBitmap = null;
        OverlayService.latitude = -1;
        OverlayService.longitude = -1;
        OverlayService.inCall = false;
        OverlayService.proximityCovered = false;
        NotificationListener.instance = null;
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, so work posted by clicks, dialogs and
        // listeners is done before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void addProximitySensor() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    protected void removeProximitySensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY));
    }

    /** The launcher opens SettingsMainActivity. */
    protected SettingsMainActivity openMain() {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs anything it posted.
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens SettingsMainActivity and taps the tile that opens screen, which is then run. */
    protected <T extends Activity> ActivityController<T> openFromMain(int tile, Class<T> screen) {
        SettingsMainActivity main = openMain();
        // Cleared after the main screen opens, so the next started activity is the one the tile
        // starts.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(tile).performClick();
        return openStarted(screen);
    }

    /** Runs the activity the last action started, checking it is the expected screen. */
    protected <T extends Activity> ActivityController<T> openStarted(Class<T> screen) {
        // Takes the next recorded started intent and fails unless it targets the expected screen
        // class.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the started intent itself, so extras the caller added reach the
        // new activity.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        idle();
        // Kept so a test can pause or destroy the screen it opened last, as ScreenOtherTest does.
        screenController = controller;
        return controller;
    }

    /** The PreferenceFragment the screen's layout holds. */
    protected static PreferenceFragment fragment(Activity screen) {
        // The first PreferenceFragment found wins; a screen without one fails the test with an
        // AssertionError.
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no preferences on " + screen);
    }

    /** The list showing a fragment's preferences. */
    protected static ListView list(PreferenceFragment fragment) {
        // The fragment's view exists only after the activity's setup(), so this works on screens
        // opened through openStarted.
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The list of a nested PreferenceScreen, shown in its own dialog once tapped. */
    protected static ListView list(PreferenceScreen screen) {
        // getDialog exists only after the nested screen was tapped, which is why callers use the
        // return value of tap.
        return (ListView) screen.getDialog().findViewById(android.R.id.list);
    }

    /**
     * Scans adapter items in order and skips anything that is not a Preference, such as a category
     * header; the first matching key wins and a missing key throws.
     */
    private static int position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the row of the preference with that key, as a user does. */
    protected static Preference tap(ListView list, String key) {
        int i = position(list, key);
        // The click goes through the ListView with a bound row, its position and the adapter id,
        // so the list's item-click handling runs as it would for a touch.
        list.performItemClick(row(list, key), i, list.getAdapter().getItemId(i));
        idle();
        // The tapped Preference is returned so callers can reach its ListPreference entries,
        // EditText or nested screen dialog.
        return (Preference) list.getAdapter().getItem(i);
    }

    /** The row view a preference shows in the list (freshly bound). */
    protected static View row(ListView list, String key) {
        // A null convertView makes the adapter build a new view, bound to the preference's current
        // state.
        return list.getAdapter().getView(position(list, key), null, list);
    }

    private static SeekBar seekBar(ListView list, String key) {
        return (SeekBar) row(list, key).findViewById(R.id.seekbar);
    }

    /** Moves the SeekBar of a SeekBarPreference row by steps key presses (negative: left). */
    protected static void slide(ListView list, String key, int steps) {
        SeekBar bar = seekBar(list, key);
        // The sign of steps picks the direction, so zero steps sends no key at all.
        int code = steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int s = 0; s < Math.abs(steps); s++) {
            // Each DPAD press moves the bar by its key increment, so the stored change depends on
            // the bar's settings as well as on steps.
            bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        idle();
    }

    /** Drags the SeekBar of a SeekBarPreference row to value (its android:min is min). */
    protected static void drag(ListView list, String key, int min, int value) {
        SeekBar bar = seekBar(list, key);
        // Start and stop tracking are called around setProgress so that a listener saving on stop
        // sees the final progress; for min 10 and value 25 the progress set is 15.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value - min);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /** Picks entry index in the list dialog a ListPreference row opened. */
    protected static void pickInListDialog(int index) {
        // This reads the latest framework AlertDialog, which is the kind a ListPreference shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    /** Taps a list preference's row and then the entry with that value in its dialog. */
    protected static void choose(ListView list, String key, String value) {
        ListPreference preference = (ListPreference) tap(list, key);
        // findIndexOfValue matches against the preference's entry values, so value is a stored
        // value, not the label shown.
        pickInListDialog(preference.findIndexOfValue(value));
    }

    /** Taps a text preference's row, types text into its dialog and presses OK. */
    protected static void enter(ListView list, String key, String text) {
        ((EditTextPreference) tap(list, key)).getEditText().setText(text);
        // The EditText belongs to the preference's dialog, so OK is pressed on the latest dialog
        // to commit the text.
        pressInLatestDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last (framework or support library). */
    public static void pressInLatestDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A framework AlertDialog is used as is, and any other dialog is cast to the
        // support-library AlertDialog; a dialog of a third type throws ClassCastException.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** What the overlay reads: the setting as stored in the provider. */
    protected String stored(String key) {
        // null is passed as the default, so an unset key reads as null, never as an empty string.
        return SettingsStore.getSetting(app, key, null);
    }

    /** What the overlay reads, once the user has left the screen. */
    protected String stored(ActivityController<?> screen, String key) {
        // The pause and resume cycle lets settings the screen writes on pause reach the store
        // before it is read.
        screen.pause().resume();
        return stored(key);
    }

    /** Lets Play's billing service (the stand-in, answering unpaid) be found and bound by SettingsBaseActivity. */
    public static void installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent is tied to the billing package, so the resolve info registered below is
        // what a lookup for this exact intent finds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to this component name hands the screen the given Stub instance, whose recorded
        // purchases are cleared in resetStaticState.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub(app));
    }

    /** The last broadcast sent with that action, or null. */
    protected Intent lastSent(String action) {
        Intent found = null;
        // Every broadcast is scanned and the last match is kept, so repeated sends report the
        // latest one.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    /** The sku of the last buy flow started through the billing stand-in, or null. */
    protected String lastBuyFlow() {
        Intent buy = lastSent(IInAppBillingService.Stub.ACTION_BUY);
        // The sku is read from the buy broadcast's "sku" extra; with no buy broadcast the result
        // is null.
        return buy == null ? null : buy.getStringExtra("sku");
    }

    /** Whether the overlay was sent this action (a "com.galverix.glance" broadcast). */
    protected boolean told(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Both the broadcast action and its "action" extra must match, so other broadcasts
            // with the same extra do not count.
            if ("com.galverix.glance".equals(intent.getAction()) && action.equals(intent.getStringExtra("action"))) {
                return true;
            }
        }
        return false;
    }
}
