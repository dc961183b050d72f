/*
 * Robolectric test that walks the first-run setup slides from a state where nothing is granted.
 * Next must stay on a slide until its grant is given, and only then move on. Each grant is given
 * through a shadow before the result or resume that makes the activity check it again: overlays,
 * write settings via app ops, the notification listener via Settings.Secure, and runtime
 * permissions. Positions 0 to 5 are read from getCurrentSlidePosition, and the last slide starts
 * OverlayService and finishes.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.service.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SetupSlidesTest extends SettingsBaseTest {
    /**
     * Kept so that the notification-access step can pause and resume the same activity instance.
     */
    private ActivityController<SetupActivity> controller;
    private SetupActivity setup;

    /** A first run with nothing granted: SettingsMainActivity opens the setup. */
    @Before
    public void openSetup() {
        // Overlays are refused and write settings are errored before openMain, so the main screen
        // sends a first run into setup with nothing granted.
        ShadowSettings.setCanDrawOverlays(false);
        writeSettings(AppOpsManager.MODE_ERRORED);
        openMain();
        // Pops the SetupActivity start issued by the main screen and builds that activity.
        controller = openStarted(SetupActivity.class);
        setup = controller.get();
    }

    /**
     * Sets the WRITE_SETTINGS app-op mode for this app's uid and package: MODE_ERRORED reads as
     * denied and MODE_ALLOWED as granted.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void next() {
        // button1 is the Next button; idling runs the work it posts, such as the slide change.
        setup.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Next is refused on the current slide, which asks for its grant instead. */
    private ShadowActivity.IntentForResult blockedAsking(int position) {
        // The position must be unchanged after Next, and the returned entry is the grant request
        // that Next started instead.
        next();
        assertEquals(position, setup.getCurrentSlidePosition());
        return shadowOf(setup).getNextStartedActivityForResult();
    }

    @Test
    public void slidesMoveOnAsEachGrantIsGivenAndTheLastStartsTheOverlay() {
        // The first slide needs no grant, so Next goes straight from 0 to 1.
        next();
        assertEquals(1, setup.getCurrentSlidePosition());

        // overlay: blocked, asks, refused stays, granted moves on
        ShadowActivity.IntentForResult overlay = blockedAsking(1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // A cancelled result, with the permission still refused, leaves the slide at 1.
        shadowOf(setup).receiveResult(overlay.intent, SetupActivity.RESULT_CANCELED, null);
        assertEquals(1, setup.getCurrentSlidePosition());
        overlay = blockedAsking(1);
        // Granted before the result arrives, so the slide finds the permission on return and
        // advances to 2.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(setup).receiveResult(overlay.intent, SetupActivity.RESULT_OK, null);
        assertEquals(2, setup.getCurrentSlidePosition());

        // write settings
        ShadowActivity.IntentForResult write = blockedAsking(2);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.intent.getAction());
        // Allowed through app ops before RESULT_OK, after which the slide advances to 3.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(setup).receiveResult(write.intent, SetupActivity.RESULT_OK, null);
        assertEquals(3, setup.getCurrentSlidePosition());

        // notification access: granted in the system screen, seen when the user comes back
        ShadowActivity.IntentForResult access = blockedAsking(3);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.intent.getAction());
        // The listener is enabled by writing its flattened component name into the secure setting.
        // No result comes back, so pause and resume are what make the activity check again and
        // move to 4.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        controller.pause().resume();
        assertEquals(4, setup.getCurrentSlidePosition());

        // phone state and location
        next();
        // Next stays at 4 and requests both runtime permissions in one call.
        assertEquals(4, setup.getCurrentSlidePosition());
        String[] asked = shadowOf(setup).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 101 must match the request code the activity passes; the shadow grant comes first so
        // that the activity's own check also finds both permissions granted.
        setup.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(5, setup.getCurrentSlidePosition());

        // the last slide starts the overlay and closes the setup
        setup.findViewById(android.R.id.button3).performClick();
        // button3 on the last slide starts OverlayService and finishes setup.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }
}
