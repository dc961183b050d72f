/*
 * Robolectric tests of the Support screen, its nested About screen, and SettingsAboutActivity.
 * Each test opens the screen through the main activity's tile, taps a preference row, and then
 * inspects what was started. It checks the started activity's intent, the latest dialog, or the
 * buy-flow broadcast that the billing service records. Dialogs from these screens are
 * support-library AlertDialogs, so the tests cast them that way and press their buttons through
 * pressInLatestDialog. Started activities are cleared right before each action, so
 * getNextStartedActivity returns the intent that action caused.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galverix.glance.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The Support screen (SettingsSupportActivity) and the About screen (SettingsAboutActivity). */
public class ScreenSupportTest extends SettingsBaseTest {

    /**
     * A fresh Support screen is opened on every call, so a test can change device state and then
     * open the screen again.
     */
    private PreferenceFragment openSupport() {
        return fragment(openFromMain(R.id.support_settings, SettingsSupportActivity.class).get());
    }

    @Test
    public void uninstallAsksAndroidToRemoveTheApp() {
        PreferenceFragment support = openSupport();
        shadowOf(app).clearNextStartedActivities();
        tap(list(support), "uninstall");
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.galverix.glance", delete.getDataString());
    }

    @Test
    public void feedbackIsMailedWithTheTypedText() {
        tap(list(openSupport()), "feedback");
        // The feedback dialog is a support-library AlertDialog, so the cast must use that class
        // rather than the framework one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtContentFeedback)).setText("The clock is great");
        // Cleared after the dialog opened, so the chooser is the next started activity.
        shadowOf(app).clearNextStartedActivities();
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT, so its address and body are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.author_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("The clock is great", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void donateBuysTheChosenOption() {
        // Installed before the screen opens, so the screen's binding can find and bind the billing
        // service.
        installBilling();
        tap(list(openSupport()), "donate");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.dropdollar_donate_options4)).performClick();
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.galverix.glance.donate.ten_dolar", lastBuyFlow());
    }

    @Test
    public void vendorGuideShowsOnlyOnAMatchingDevice() {
        // With the default manufacturer the nested About screen has no guide preference, so
        // findPreference returns null.
        PreferenceScreen about = (PreferenceScreen) openSupport().findPreference("about");
        assertNull(about.findPreference("guide"));

        // The manufacturer is set before a new Support screen opens, because the About screen's
        // contents are decided when it is built; tap returns the nested PreferenceScreen, whose
        // dialog list is read next.
        ShadowBuild.setManufacturer("HUAWEI");
        about = (PreferenceScreen) tap(list(openSupport()), "about");
        assertEquals(app.getString(R.string.guide_huawei), about.findPreference("guide").getTitle());
        // row binds a new view for the preference, so the summary text reflects what the
        // preference holds now.
        TextView body = (TextView) row(list(about), "miui_1").findViewById(android.R.id.summary);
        assertEquals(app.getString(R.string.guide_contain_huawei_protect_manager_body), body.getText().toString());
    }

    @Test
    public void aboutOpensTheMarketLinksAndTheVersionDialog() {
        // SettingsAboutActivity is reached directly from the main screen's setup_help tile, not
        // through the Support screen.
        PreferenceFragment about = fragment(openFromMain(R.id.setup_help, SettingsAboutActivity.class).get());
        String[][] links = {{"rounded_corner", "com.galverix.rounded.corner"},
                {"beatwave", "com.galverix.tonematrix"}, {"floating_bar", "com.galverix.shortcut"}};
        // Each pair is a row key and the package id expected in the market link; clearing first
        // ties every started intent to its own tap.
        for (String[] link : links) {
            shadowOf(app).clearNextStartedActivities();
            tap(list(about), link[0]);
            Intent market = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=" + link[1], market.getDataString());
        }

        tap(list(about), "about_us");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
    }
}
