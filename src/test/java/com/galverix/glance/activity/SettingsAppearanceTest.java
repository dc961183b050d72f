/*
 * Robolectric test of the Appearance screen, opened from the main screen's appearance_settings
 * tile. It drags the brightness seek bar, picks a colour from a list dialog, and sets the position
 * through a custom dialog with a random checkbox and two spinners. After each step it reads the
 * stored setting back through SettingsBaseTest.stored. Finally it checks the position summary and
 * the change_position broadcast to the overlay.
 */
package com.galverix.glance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.galverix.glance.R;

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
        PreferenceFragment appearance = fragment(screen.get());
        ListView rows = list(appearance);

        assertTrue(appearance.findPreference("brightness_background").isEnabled());
        // drag sets progress to value minus min, so 59 here; the stored value 60 adds the minimum
        // back.
        drag(rows, "brightness_background", 1, 60);
        // This overload pauses and resumes the screen before reading, so a value saved on pause is
        // included.
        assertEquals("60", stored(screen, "brightness_background"));

        choose(rows, "color_style", "#03A9F4");
        assertEquals("#03A9F4", stored("color_style"));

        // position: not random, right and top
        tap(rows, "position_setting");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checkbox starts checked, so one click turns random placement off, as the stored
        // "false" below shows.
        dialog.findViewById(R.id.randomCheck).performClick();
        ((Spinner) dialog.findViewById(R.id.spinnerHorizontal)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinnerVertical)).setSelection(0);
        // Spinner selections notify their listeners through the looper, so idling first lets the
        // dialog see both choices before OK is pressed.
        idle();
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", stored("KEY_CONTENT_POSITION_RANDOM"));
        assertEquals("2", stored("KEY_CONTENT_POSITION_HORIZONTAL"));
        assertEquals("0", stored("KEY_CONTENT_POSITION_VERTICAL"));
        // Horizontal index 2 with vertical index 0 is summarised as Top-Right.
        assertEquals("Top-Right", appearance.findPreference("position_setting").getSummary().toString());
        assertTrue(told("change_position"));
    }
}
