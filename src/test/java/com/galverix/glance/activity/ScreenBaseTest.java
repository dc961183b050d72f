package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.R;
import com.galverix.glance.data.SettingsStore;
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

/**
 * Shared setup of the Screen* tests: the settings screens opened the way a user reaches them
 * (the launcher's SettingsMainActivity, a tile, the screen it starts), preference rows tapped
 * through their list, and the billing stand-in bound as Play's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenBaseTest {
    protected Application app;
    /** The controller of the screen openStarted ran last (to pause or destroy it). */
    protected ActivityController<? extends Activity> screenController;

    @Before
    public void resetStaticState() {
        app = RuntimeEnvironment.getApplication();
        // static state of the app outlives one test's application
        PrefsManager.valueCache.clear();
        SettingsBaseActivity.billingService = null;
        IInAppBillingService.Stub.clearBoughtForTest();
    }

    @After
    public void forgetPurchases() {
        IInAppBillingService.Stub.clearBoughtForTest();
        SettingsBaseActivity.billingService = null;
    }

    /** Lets Play's billing service (the stand-in, answering unpaid) be found and bound. */
    protected void installBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub(app));
    }

    /** The launcher opens SettingsMainActivity; a tap on tileId starts screen, which is then run. */
    protected <T extends Activity> T openFromMain(int tileId, Class<T> screen) {
        Activity main = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(tileId).performClick();
        return openStarted(screen);
    }

    /** Runs the activity the last action started, checking it is the expected screen. */
    protected <T extends Activity> T openStarted(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        screenController = controller;
        return controller.get();
    }

    /** What the overlay reads: the setting as stored in the provider. */
    protected String stored(String key) {
        return SettingsStore.getSetting(app, key, null);
    }

    /** The last broadcast sent with that action, or null. */
    protected Intent lastSent(String action) {
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PreferenceFragment the screen's layout holds. */
    protected static PreferenceFragment fragment(Activity screen) {
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no preferences on " + screen);
    }

    /** The list showing a fragment's preferences. */
    protected static ListView list(PreferenceFragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The list of a nested PreferenceScreen, shown in its own dialog once tapped. */
    protected static ListView list(PreferenceScreen screen) {
        return (ListView) screen.getDialog().findViewById(android.R.id.list);
    }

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
        list.performItemClick(row(list, key), i, list.getAdapter().getItemId(i));
        idle();
        return (Preference) list.getAdapter().getItem(i);
    }

    /** The row view a preference shows in the list (freshly bound). */
    protected static View row(ListView list, String key) {
        return list.getAdapter().getView(position(list, key), null, list);
    }

    /** Moves the SeekBar of a SeekBarPreference row by steps key presses (negative: left). */
    protected static void slide(ListView list, String key, int steps) {
        SeekBar bar = (SeekBar) row(list, key).findViewById(R.id.seekbar);
        int code = steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int s = 0; s < Math.abs(steps); s++) {
            bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        idle();
    }

    /** Picks entry index in the list dialog a ListPreference row opened. */
    protected static void pickInListDialog(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the support-library dialog shown last. */
    protected static void pressInLatestDialog(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        idle();
    }
}
