package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.galverix.glance.R;
import com.galverix.glance.data.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppearanceTest extends SettingsBaseTest {

    @Test
    public void brightnessPositionAndColourAreStoredAndTheOverlayIsTold() {
        ActivityController<SettingsAppearanceActivity> screen =
                openFromMain(R.id.appearance_settings, SettingsAppearanceActivity.class);
        PreferenceFragment appearance = prefs(screen.get());

        assertTrue(appearance.findPreference("brightness_background").isEnabled());
        drag(appearance, "brightness_background", 1, 60);
        assertEquals("60", stored(screen, "brightness_background"));

        choose(appearance, "color_style", "#03A9F4");
        assertEquals("#03A9F4", SettingsStore.getSetting(app, "color_style", null));

        // position: not random, right and top
        click(appearance, "position_setting");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.randomCheck).performClick();
        ((Spinner) dialog.findViewById(R.id.spinnerHorizontal)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinnerVertical)).setSelection(0);
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("false", SettingsStore.getSetting(app, "KEY_CONTENT_POSITION_RANDOM", null));
        assertEquals("2", SettingsStore.getSetting(app, "KEY_CONTENT_POSITION_HORIZONTAL", null));
        assertEquals("0", SettingsStore.getSetting(app, "KEY_CONTENT_POSITION_VERTICAL", null));
        assertEquals("Top-Right", appearance.findPreference("position_setting").getSummary().toString());
        assertTrue(told("change_position"));
    }
}
