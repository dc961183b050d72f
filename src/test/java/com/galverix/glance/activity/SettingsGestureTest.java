/*
 * Robolectric tests of the Gesture screen, opened from the main screen's gesture_settings tile.
 * askAdmin taps the in-pocket option and presses OK in its dialog, then returns the device-admin
 * request that was started for AdminReceiver. The tests answer that request with a canceled or an
 * OK result to check both outcomes. The other steps store the fingerprint option, the in-pocket
 * time and the double-tap action. A second test uses the billing service to show that auto-rotate
 * stays off without payment and starts a buy flow.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.galverix.glance.R;
import com.galverix.glance.receiver.AdminReceiver;
import com.galverix.glance.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SettingsGestureTest extends SettingsBaseTest {

    private ActivityController<SettingsGestureActivity> openGesture() {
        return openFromMain(R.id.gesture_settings, SettingsGestureActivity.class);
    }

    private static boolean checked(PreferenceFragment fragment, String key) {
        // The cast assumes the key belongs to a switch or checkbox preference.
        return ((TwoStatePreference) fragment.findPreference(key)).isChecked();
    }

    /** The in-pocket option asks for device admin; OK opens the system's request for AdminReceiver. */
    private ShadowActivity.IntentForResult askAdmin(SettingsGestureActivity activity, PreferenceFragment gesture) {
        // The tap turns the option on at once; the admin request only starts after OK is pressed
        // in the dialog that follows.
        tap(list(gesture), "inpocket_feature_new");
        assertTrue(checked(gesture, "inpocket_feature_new"));
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class),
                request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        return request;
    }

    @Test
    public void gestureOptionsAreStored() {
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE)))
                .setIsHardwareDetected(true);
        ActivityController<SettingsGestureActivity> screen = openGesture();
        SettingsGestureActivity activity = screen.get();
        PreferenceFragment gesture = fragment(activity);

        tap(list(gesture), "fingerprint");
        assertEquals("true", stored(screen, "fingerprint"));

        // in pocket: admin refused turns it off again, admin granted keeps it
        ShadowActivity.IntentForResult request = askAdmin(activity, gesture);
        // A canceled request must turn the option back off and disable inpocket_time, which
        // depends on it.
        shadowOf(activity).receiveResult(request.intent, SettingsGestureActivity.RESULT_CANCELED, null);
        assertFalse(checked(gesture, "inpocket_feature_new"));
        assertFalse(gesture.findPreference("inpocket_time").isEnabled());
        request = askAdmin(activity, gesture);
        // The admin is made active before the OK result arrives, so the screen's check for an
        // active AdminReceiver succeeds.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf(activity).receiveResult(request.intent, SettingsGestureActivity.RESULT_OK, null);
        assertTrue(checked(gesture, "inpocket_feature_new"));
        assertTrue(gesture.findPreference("inpocket_time").isEnabled());
        // With min 1 and value 10 the bar's progress is set to 9, and 10 is what gets stored.
        drag(list(gesture), "inpocket_time", 1, 10);
        assertEquals("true", stored(screen, "inpocket_feature_new"));
        assertEquals("10", stored(screen, "inpocket_time"));

        choose(list(gesture), "double_tap_action", "none");
        // Choosing the value "none" sets the summary to the none_summary string.
        assertEquals(app.getString(R.string.none_summary), gesture.findPreference("double_tap_action").getSummary().toString());
        assertEquals("none", stored(screen, "double_tap_action"));
    }

    @Test
    public void autoRotateIsRefusedUnpaidAndStartsTheBuyFlow() {
        // Billing is installed before the screen opens, so the screen can bind the service and
        // query purchases.
        installBilling();
        ActivityController<SettingsGestureActivity> screen = openGesture();
        PreferenceFragment gesture = fragment(screen.get());
        tap(list(gesture), "auto_rotate");
        // With nothing bought the tap is undone, and the buy broadcast carries the auto-rotate
        // sku.
        assertFalse(checked(gesture, "auto_rotate"));
        assertEquals(AppConstants.SETTING_AUTO_ROTATE, lastBuyFlow());
        // assertNotEquals allows the setting to be either unset (null) or "false", since either
        // means it was not turned on.
        assertNotEquals("true", stored(screen, "auto_rotate"));
    }
}
