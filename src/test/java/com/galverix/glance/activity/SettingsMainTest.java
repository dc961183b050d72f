/*
 * Robolectric tests of the main settings screen and of the older SettingActivity screen. Each test
 * builds a screen with the SettingsBaseTest helpers (openMain, openStarted, idle,
 * removeProximitySensor, fragment, list, choose). It then checks the intents, services, receivers,
 * dialogs and toasts the screen produces on the shared application `app`. Started activities and
 * services are popped from the application's shadow queues, so a test clears a queue whenever an
 * earlier start would otherwise be read first. Permission and sensor state are set through
 * Robolectric shadows before the switch or preference that reads them is used.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galverix.glance.OverlayView;
import com.galverix.glance.R;
import com.galverix.glance.SettingActivity;
import com.galverix.glance.service.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest extends SettingsBaseTest {

    @Test
    public void firstRunOpensSetupOnce() {
        openMain();
        // The first openMain on reset state must start SetupActivity, and getNextStartedActivity
        // pops that start from the queue.
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertNotNull(setup);
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Cleared so that nothing started by the first opening can be read as a start of the
        // second.
        shadowOf(app).clearNextStartedActivities();

        // not on the next start
        openMain();
        // Null means the second opening started no activity, so the screen remembers that setup
        // was already shown.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchStartsAndStopsOverlay() {
        SettingsMainActivity activity = openMain();
        Switch toggle = (Switch) activity.findViewById(R.id.toggle_button);
        assertNotNull(toggle);
        // setChecked fires the switch's change listener directly, so turning it on must start
        // OverlayService without any click.
        toggle.setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        toggle.setChecked(false);
        // Turning the switch off must stop the same service, and the null check that follows shows
        // that the stop did not start it again.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OverlayService.class.getName(), stopped.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchAsksForWhatTheOverlayNeeds() {
        // no overlay permission: the system screen is opened; refused stays off, granted starts
        ShadowSettings.setCanDrawOverlays(false);
        // The screen is opened only after overlays are refused, so the first toggle meets a
        // missing permission.
        SettingsMainActivity activity = openMain();
        Switch toggle = (Switch) activity.findViewById(R.id.toggle_button);
        toggle.setChecked(true);
        // Without the permission, the switch asks through startActivityForResult, which the
        // activity shadow records so that a result can be fed back.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // A cancelled result while the permission is still missing must flip the switch back off
        // and start nothing.
        shadowOf(activity).receiveResult(ask.intent, SettingsMainActivity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        toggle.setChecked(true);
        ask = shadowOf(activity).getNextStartedActivityForResult();
        // Granted before the result is delivered, so the screen finds the permission present when
        // it handles RESULT_OK.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask.intent, SettingsMainActivity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // glance mode without a proximity sensor: refused with a word why
        removeProximitySensor();
        // A fresh screen is opened after the sensor is removed, and the overlay permission is
        // still granted from above. The missing proximity sensor is therefore the only reason left
        // to refuse.
        toggle = (Switch) openMain().findViewById(R.id.toggle_button);
        toggle.setChecked(true);
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        // The refusal is reported in a toast whose text must be the not-supported string.
        assertEquals(app.getString(R.string.settings_notification_not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hideAndCacheBroadcastsReachTheScreenFromTheAppOnly() {
        SettingsMainActivity activity = openMain();
        int found = 0;
        // Only receivers whose class is nested in SettingsMainActivity are counted. Exactly one
        // must exist, and it must carry both actions.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == SettingsMainActivity.class) {
                assertTrue(receiver.intentFilter.hasAction("com.galverix.glance.update.cache"));
                assertTrue(receiver.intentFilter.hasAction("com.galverix.glance.HIDE_OVERLAY_VIEW"));
                // The masked flags must equal RECEIVER_NOT_EXPORTED, so other apps' broadcasts are
                // not delivered to it; the broadcast below shows that the app's own still is.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                found++;
            }
        }
        assertEquals(1, found);

        // the app's own hide broadcast still closes the screen
        app.sendBroadcast(new Intent("com.galverix.glance.HIDE_OVERLAY_VIEW"));
        // Idling delivers the queued broadcast before isFinishing is read.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTileOpensItsScreenUnderTheTileTitle() {
        SettingsMainActivity activity = openMain();
        // Drops the setup start of the first run, so each click reads only the activity it
        // started.
        shadowOf(app).clearNextStartedActivities();
        // tiles and screens are parallel arrays: tile i must open screens[i], so a new tile needs
        // its screen at the same index.
        int[] tiles = {R.id.general_settings, R.id.appearance_settings, R.id.gesture_settings,
                R.id.customizable_settings, R.id.other_settings, R.id.no_status_bar_settings,
                R.id.support_settings, R.id.setup_help};
        Class<?>[] screens = {SettingsContentActivity.class, SettingsAppearanceActivity.class,
                SettingsGestureActivity.class, SettingsFeatureActivity.class, SettingsOtherActivity.class,
                SettingsNotificationActivity.class, SettingsSupportActivity.class, SettingsAboutActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            ViewGroup tile = activity.findViewById(tiles[i]);
            tile.performClick();
            // the screen opens with its real resources, titled as its tile
            CharSequence title = openStarted(screens[i].asSubclass(android.app.Activity.class)).get().getTitle();
            // The tile's first child is taken as its title TextView, so a layout that puts another
            // view first breaks this cast.
            assertEquals(((TextView) tile.getChildAt(0)).getText().toString(), title.toString());
        }
    }

    @Test
    public void menuItemsDoTheirJobs() {
        SettingsMainActivity activity = openMain();
        shadowOf(app).clearNextStartedActivities();

        // Restore opens PreviewActivity, whose content root must be an OverlayView with its
        // digital clock visible.
        shadowOf(activity).clickMenuItem(R.id.action_restore);
        PreviewActivity previewActivity = openStarted(PreviewActivity.class).get();
        // android.R.id.content is the frame that holds the view given to setContentView, so child
        // 0 is the screen's own root.
        View shown = ((ViewGroup) previewActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown instanceof OverlayView);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.clock).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser that wraps an ACTION_SEND. The inner intent is read from
        // EXTRA_INTENT, and its text must hold a listing link carrying the app's package id.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.galverix.glance"));

        shadowOf(activity).clickMenuItem(R.id.action_donate);
        // Donate shows a dialog holding R.id.group; it is dismissed so that it does not stay
        // showing after the test.
        Dialog donate = ShadowDialog.getLatestDialog();
        assertTrue(donate.isShowing());
        assertNotNull(donate.findViewById(R.id.group));
        donate.dismiss();
    }

    // version A's settings screen (SettingActivity), the twin of this one

    @Test
    public void versionAKeepsTheDisabledGlanceTypeWithoutAProximitySensor() {
        // Removed before the screen is built, so the preference screen finds no sensor from its
        // start.
        removeProximitySensor();
        PreferenceFragment settings = fragment(Robolectric.buildActivity(SettingActivity.class).setup().get());
        // Idling lets the fragment attach and load its preferences before one is chosen.
        idle();
        // Choosing "glance" for glance_type must be refused with a toast. Both the shown value and
        // the stored preference must stay "disable".
        choose(list(settings), "glance_type", "glance");
        assertEquals(app.getString(R.string.not_eligible_device), ShadowToast.getTextOfLatestToast());
        ListPreference glanceType = (ListPreference) settings.findPreference("glance_type");
        assertEquals("disable", glanceType.getValue());
        // The stored value is read as well as the widget's, so a refusal that only reverts the
        // widget still fails.
        assertEquals("disable", glanceType.getSharedPreferences().getString("glance_type", null));
    }

    @Test
    public void versionAShowsItsAdAgainAfterAPause() {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // A full pause, stop, restart, start and resume cycle; the ad must be visible again
        // afterwards.
        screen.pause().stop().restart().start().resume();
        // Runs two seconds of main looper time, so work posted with a delay of up to that long has
        // run before the ad is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View ad = screen.get().findViewById(R.id.adView);
        assertNotNull(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }
}
