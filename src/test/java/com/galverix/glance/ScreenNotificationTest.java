/*
 * Covers the Notification settings screen and the per-app list it opens, using fake installed
 * packages, a granted or absent listener-access setting and billing items marked bought per test.
 * Paid switches must refuse and start a buy flow until their item is bought. The edge-lighting
 * options must store each pick and redraw the single preview window the screen adds to the window
 * manager. The app list's background load is checked both run inline and on a real worker thread,
 * to prove results only reach the screen through the main looper.
 */
package com.galverix.glance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.activity.NotificationAppsActivity;
import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.activity.SettingsNotificationActivity;
import com.galverix.glance.service.NotificationListener;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Notification screen (SettingsNotificationActivity) and its per-app list. */
public class ScreenNotificationTest extends SettingsBaseTest {
    /**
     * Billing item ids: markBoughtForTest unlocks them, and lastBuyFlow must report them after a
     * refused tap.
     */
    private static final String REMINDER = "com.galverix.glance.notification_remider";
    private static final String EDGE = "com.galverix.glance.lighting_edge";

    /**
     * Set by open() and read by preview(), which needs the open screen's window manager.
     */
    private Activity screen;

    private PreferenceFragment open() {
        screen = openFromMain(R.id.no_status_bar_settings, SettingsNotificationActivity.class).get();
        return fragment(screen);
    }

    /**
     * Writes NotificationListener's flattened component into the secure setting that lists enabled
     * listeners, so code reading that setting sees access already granted.
     */
    private void grantListenerAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    /** The edge preview window the screen shows over everything (checked to be the only one). */
    private EdgeView preview() {
        List<EdgeView> shown = new ArrayList<>();
        // Each call scans the windows again, so every check sees the preview as it is now; if the
        // screen added a second preview the count check fails.
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof EdgeView) {
                shown.add((EdgeView) view);
            }
        }
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /**
     * Clicks the swatch at index among the picker's top-level children and confirms. It returns
     * that swatch's tag as an Integer, the colour the tests then expect in storage and in the
     * preview.
     */
    private int pickSwatch(int index) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View swatch = ((ViewGroup) shadowOf(picker).getView()).getChildAt(index);
        swatch.performClick();
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        return (Integer) swatch.getTag();
    }

    /**
     * Without access the switch starts off. A tap sends the user to the listener settings, yet the
     * switch is checked at once and the app-list row is enabled.
     */
    @Test
    public void showingNotificationsAsksForListenerAccess() {
        PreferenceFragment notification = open();
        SwitchPreference show = (SwitchPreference) notification.findPreference("show_notification");
        assertFalse(show.isChecked()); // no access yet
        // Drops activities started while opening the screen, so the next started activity is the
        // one the tap launched.
        shadowOf(app).clearNextStartedActivities();
        tap(list(notification), "show_notification");

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(show.isChecked());
        assertTrue(notification.findPreference("list_app_notify").isEnabled());
    }

    /**
     * Registers a package with a main activity and a MAIN/LAUNCHER filter, so it shows up wherever
     * launchable apps are queried. flags decide whether it counts as a system app.
     */
    private void install(String pkg, String label, int flags) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.name = label;
        // Gives the label as plain text, so no resources are needed to resolve it.
        appInfo.nonLocalizedLabel = label;
        appInfo.flags = flags;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name), launcher);
    }

    /**
     * Collects the keys of the group's direct children in order; the app list keys each switch by
     * package name.
     */
    private static List<String> keys(PreferenceGroup group) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            keys.add(group.getPreference(i).getKey());
        }
        return keys;
    }

    /**
     * System apps stay hidden until the menu item reveals them. The search "MAI" must ignore case
     * and leave only the mail package, since neither "Maps" nor "Tool" contains it. Turning mail's
     * switch on is stored only once the Notification screen pauses.
     */
    @Test
    public void appListSearchesShowsSystemAppsAndStoresASwitchPerApp() {
        // Runs the list load inline on the calling thread, so the list is filled before the next
        // line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.mail", "Mail", 0);
        install("com.example.maps", "Maps", 0);
        install("com.example.tool", "Tool", ApplicationInfo.FLAG_SYSTEM);
        grantListenerAccess();
        PreferenceFragment notification = open();
        // Keeps the Notification screen's controller, so that screen can be paused after the app
        // list has been opened on top of it.
        ActivityController<? extends Activity> notificationScreen = screenController;
        tap(list(notification), "list_app_notify");
        NotificationAppsActivity apps = openStarted(NotificationAppsActivity.class).get();
        assertEquals(app.getString(R.string.notify_list_apps_title), apps.getTitle().toString());
        PreferenceFragment appList = fragment(apps);
        List<String> shown = keys(appList.getPreferenceScreen());
        assertTrue(shown.contains("com.example.mail"));
        assertTrue(shown.contains("com.example.maps"));
        assertFalse(shown.contains("com.example.tool"));

        shadowOf(apps).clickMenuItem(R.id.action_show_system);
        idle();
        assertTrue(keys(appList.getPreferenceScreen()).contains("com.example.tool"));

        shadowOf(apps).clickMenuItem(R.id.action_search);
        EditText search = (EditText) apps.getSupportActionBar().getCustomView();
        search.setText("MAI");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Arrays.asList("com.example.mail"), keys(appList.getPreferenceScreen()));

        // The first tap turns the switch on, so a per-app switch starts off.
        SwitchPreference mail = (SwitchPreference) tap(list(appList), "com.example.mail");
        assertTrue(mail.isChecked());
        notificationScreen.pause(); // the settings screen hands its preferences on to the provider
        assertEquals("true", stored("com.example.mail"));
    }

    /**
     * The executor starts a real thread and joins it, so the load has finished when clickMenuItem
     * returns. The screen must still be the same object with the same keys until idle() runs the
     * main looper, and only then show the system app.
     */
    @Test
    public void appListLoadedOnAWorkerIsSwappedInOnTheMainThread() {
        ShadowPausedAsyncTask.overrideExecutor(load -> {
            Thread worker = new Thread(load);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // An interrupted join would leave the load unfinished, so the test fails here
                // instead of checking a half-run state.
                throw new AssertionError(e);
            }
        });
        install("com.example.mail", "Mail", 0);
        install("com.example.tool", "Tool", ApplicationInfo.FLAG_SYSTEM);
        grantListenerAccess();
        tap(list(open()), "list_app_notify");
        NotificationAppsActivity apps = openStarted(NotificationAppsActivity.class).get();
        PreferenceFragment appList = fragment(apps);
        PreferenceScreen shown = appList.getPreferenceScreen();
        List<String> before = keys(shown);
        assertFalse(before.contains("com.example.tool"));

        shadowOf(apps).clickMenuItem(R.id.action_show_system); // the load has run on the worker
        assertSame(shown, appList.getPreferenceScreen());
        assertEquals(before, keys(shown));
        idle();
        assertTrue(keys(appList.getPreferenceScreen()).contains("com.example.tool"));
    }

    /**
     * While unpaid, a tap leaves the reminder off with its interval disabled and starts the buy
     * flow. Once bought, the tap turns it on, and the interval and the sound switch are stored
     * when the screen pauses.
     */
    @Test
    public void reminderIsPaidAndThenStoresItsIntervalAndSound() {
        installBilling();
        PreferenceFragment notification = open();
        SwitchPreference reminder = (SwitchPreference) tap(list(notification), "remider_notification");
        assertFalse(reminder.isChecked());
        assertFalse(notification.findPreference("remider_interval").isEnabled());
        assertEquals(REMINDER, lastBuyFlow());

        IInAppBillingService.Stub.markBoughtForTest(REMINDER);
        tap(list(notification), "remider_notification");
        assertTrue(reminder.isChecked());
        slide(list(notification), "remider_interval", 2);
        // One tap stores "false", so the sound switch starts on.
        tap(list(notification), "ck_remider_play_sound");
        screenController.pause();
        assertEquals("true", stored("remider_notification"));
        assertEquals("16", stored("remider_interval"));
        assertEquals("false", stored("ck_remider_play_sound"));
    }

    /**
     * Listener access is granted so the refusal can only come from the purchase check. Once
     * bought, enabling stores true and shows a lighting preview whose first colour is the theme
     * accent.
     */
    @Test
    public void edgeLightingIsPaid() {
        installBilling();
        grantListenerAccess();
        PreferenceFragment notification = open();
        PreferenceScreen edge = (PreferenceScreen) tap(list(notification), "pref_notify_edge");
        SwitchPreference enable = (SwitchPreference) tap(list(edge), "edge_enable");
        assertFalse(enable.isChecked());
        assertEquals(EDGE, lastBuyFlow());

        IInAppBillingService.Stub.markBoughtForTest(EDGE);
        tap(list(edge), "edge_enable");
        assertTrue(enable.isChecked());
        assertEquals("true", stored("edge_enable"));
        assertTrue(preview() instanceof LightingEdgeView);
        assertEquals(app.getColor(R.color.material_accent), preview().style.getColors()[0]);
    }

    /**
     * Marks the item bought before the screen opens, so the single tap below turns edge lighting
     * on and the preview exists for the callers.
     */
    private ListView edgeLightingOn() {
        installBilling();
        IInAppBillingService.Stub.markBoughtForTest(EDGE);
        grantListenerAccess();
        PreferenceScreen edge = (PreferenceScreen) tap(list(open()), "pref_notify_edge");
        tap(list(edge), "edge_enable");
        return list(edge);
    }

    /**
     * Turning the default colour off first makes the preview use the own colour, red before any
     * pick. Then each swatch pick is stored as its int and drawn; with mixed on, the colours run
     * primary, mixed, primary.
     */
    @Test
    public void edgeColoursArePickedStoredAndPreviewed() {
        ListView edge = edgeLightingOn();
        tap(edge, "edge_default_color"); // own colour instead of the accent
        assertEquals("false", stored("edge_default_color"));
        assertEquals(Color.RED, preview().style.getColors()[0]);

        tap(edge, "edge_primary_color");
        int primary = pickSwatch(3);
        assertEquals(String.valueOf(primary), stored("edge_primary_color"));
        assertEquals(primary, preview().style.getColors()[0]);

        tap(edge, "edge_mixed_color");
        int mixed = pickSwatch(6);
        assertEquals(String.valueOf(mixed), stored("edge_mixed_color"));
        // The mixed toggle sits inside the row's view, not in the preference itself. Its change is
        // stored only after the looper runs.
        row(edge, "edge_mixed_color").findViewById(R.id.mixed_toggle).performClick();
        idle();
        assertEquals("true", stored("edge_enable_mixed"));
        assertArrayEquals(new int[]{primary, mixed, primary}, preview().style.getColors());
    }

    /**
     * The stored size and the preview's stroke width must match (7). Picking the second style
     * swaps the preview for a BlinkEdgeView.
     */
    @Test
    public void edgeSizeDurationAndStyleAreStoredAndPreviewed() {
        ListView edge = edgeLightingOn();
        slide(edge, "edge_size", 2);
        assertEquals("7", stored("edge_size"));
        assertEquals(7f, preview().style.getStrokeWidth(), 0f);

        slide(edge, "edge_anim_duration", 1);
        assertEquals("8", stored("edge_anim_duration"));

        tap(edge, "edge_style");
        pickInListDialog(1); // blink_edge
        assertEquals("blink_edge", stored("edge_style"));
        assertTrue(preview() instanceof BlinkEdgeView);
    }
}
