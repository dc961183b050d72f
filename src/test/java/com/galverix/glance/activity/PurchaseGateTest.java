/*
 * Checks the purchase gate through the Appearance screen, whose auto-brightness switch needs a
 * bought item. One test shows refusal, a buy flow and an unchanged dependent row while unpaid,
 * then acceptance once the item is marked bought. The other shows refusal with no billing at all,
 * that a donation item also unlocks paid options, and that a purchase seen once is kept in storage
 * and honoured later with billing unreachable.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The purchase gate (SettingsBaseActivity.checkPurchase) as the screens that ask it meet it, with the
 * in-app billing stand-in, which answers unpaid unless a test marks an item bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest extends SettingsBaseTest {
    /**
     * The billing item id behind the auto-brightness switch; lastBuyFlow must report it after a
     * refused tap.
     */
    private static final String AUTO_BRIGHTNESS = AppConstants.SETTING_AUTO_BRIGHTNESS;

    private ActivityController<SettingsAppearanceActivity> openAppearance() {
        return openFromMain(R.id.appearance_settings, SettingsAppearanceActivity.class);
    }

    /**
     * Reads the switch's checked state, which holds only an accepted change.
     */
    private static boolean autoBrightnessOn(PreferenceFragment appearance) {
        return ((TwoStatePreference) appearance.findPreference("auto_brightness")).isChecked();
    }

    /**
     * A refused tap leaves the switch off, starts a buy flow and keeps brightness_background
     * enabled. An accepted tap turns it on, starts no buy flow, disables brightness_background and
     * stores true.
     */
    @Test
    public void anUnpaidOptionIsRefusedAndABoughtOneAccepted() {
        installBilling();
        ActivityController<SettingsAppearanceActivity> screen = openAppearance();
        PreferenceFragment appearance = fragment(screen.get());

        tap(list(appearance), "auto_brightness");
        assertFalse(autoBrightnessOn(appearance));
        assertEquals(AUTO_BRIGHTNESS, lastBuyFlow());
        assertTrue(appearance.findPreference("brightness_background").isEnabled());
        assertNotEquals("true", stored(screen, "auto_brightness"));

        IInAppBillingService.Stub.markBoughtForTest(AUTO_BRIGHTNESS);
        // Drops the broadcasts from the refused tap, so later checks see only what the accepted
        // tap sends.
        shadowOf(app).clearBroadcastIntents();
        tap(list(appearance), "auto_brightness");
        assertTrue(autoBrightnessOn(appearance));
        assertNull(lastBuyFlow());
        assertFalse(appearance.findPreference("brightness_background").isEnabled());
        assertEquals("true", stored(screen, "auto_brightness"));
    }

    /**
     * The last part needs the earlier accepted tap, because that is how the purchase reaches
     * storage.
     */
    @Test
    public void donationsAndTheStoredStateDecideWithOrWithoutPlay() {
        // unpaid and Play not reachable: refused
        PreferenceFragment appearance = fragment(openAppearance().get());
        tap(list(appearance), "auto_brightness");
        assertFalse(autoBrightnessOn(appearance));

        // the largest donation unlocks the paid options, as the smaller ones do
        installBilling();
        IInAppBillingService.Stub.markBoughtForTest("com.galverix.glance.donate.fifty_dolar");
        appearance = fragment(openAppearance().get());
        tap(list(appearance), "auto_brightness");
        assertTrue(autoBrightnessOn(appearance));
        tap(list(appearance), "auto_brightness"); // off again

        // once seen, the purchase is remembered: accepted in a later run with Play unreachable
        SettingsBaseActivity.billingService = null;
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // Empties PrefsManager's in-memory cache, so the later check reads the remembered purchase
        // from storage.
        PrefsManager.valueCache.clear();
        appearance = fragment(openAppearance().get());
        tap(list(appearance), "auto_brightness");
        assertTrue(autoBrightnessOn(appearance));
        // The binding stays unset, so the acceptance came from the stored state alone.
        assertNull(SettingsBaseActivity.billingService);
    }


}
