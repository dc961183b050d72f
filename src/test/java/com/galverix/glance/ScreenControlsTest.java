/*
 * Drives the settings screens through the shared helpers of SettingsBaseTest to check two kinds of
 * control: a SeekBar row and list dialogs whose entries are drawn as they will look. For the
 * SeekBar row, the label, the stored value and what a fresh open shows must agree and stay within
 * bounds. Each test opens a screen from the main screen, acts on rows found by preference key, and
 * then checks both the views and what stored() reads back.
 */
package com.galverix.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.activity.SettingsContentActivity;
import com.galverix.glance.activity.SettingsFeatureActivity;
import com.galverix.glance.control.SeekBarPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the settings screens rest on: the SeekBar rows and the wrapping list rows. */
public class ScreenControlsTest extends SettingsBaseTest {

    /**
     * Reads the label inside the SeekBar row, which is what the user sees, as opposed to what
     * stored() returns.
     */
    private static String shown(ListView list, String key) {
        return ((TextView) row(list, key).findViewById(R.id.seekbar_value)).getText().toString();
    }

    /**
     * The row starts at 1. One step down is held at 1, and nine steps up, which would reach 10,
     * are held at 5. Once a listener refuses every change, two steps down must leave the label at
     * 5, and after the pause and a fresh open the row still shows the last accepted value.
     */
    @Test
    public void seekBarRowKeepsItsRangeStoresAcceptedValuesOnlyAndShowsThemAgain() {
        // the wave count applies to the wave mode, which needs the proximity sensor (the device has one)
        Activity feature = openFromMain(R.id.customizable_settings, SettingsFeatureActivity.class).get();
        ListView rows = list(fragment(feature));
        assertEquals("1", shown(rows, "wave_times")); // the XML default, also the minimum
        slide(rows, "wave_times", -1);
        assertEquals("1", shown(rows, "wave_times"));
        slide(rows, "wave_times", 9);
        assertEquals("5", shown(rows, "wave_times")); // the maximum

        SeekBarPreference waves = (SeekBarPreference) fragment(feature).findPreference("wave_times");
        waves.setOnPreferenceChangeListener((preference, newValue) -> false);
        slide(rows, "wave_times", -2);
        assertEquals("5", shown(rows, "wave_times"));
        screenController.pause();
        assertEquals("5", stored("wave_times"));

        rows = list(fragment(openFromMain(R.id.customizable_settings, SettingsFeatureActivity.class).get()));
        assertEquals("5", shown(rows, "wave_times"));
    }

    /**
     * Builds the dialog row at position afresh with no view to recycle, and trims it so the
     * regexes see only the rendered text.
     */
    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString().trim();
    }

    /**
     * Picking the third format stores its pattern and broadcasts change_clock_color, and reopening
     * must check the stored entry. The font list draws each entry in its own typeface, and picking
     * one stores its name and closes the dialog.
     */
    @Test
    public void wrappedListsShowEachEntryAsItLooksAndStoreThePickedOne() {
        // The clock settings are reached through a row on the General screen that starts
        // ClockSettingActivity, which openStarted then builds.
        tap(list(fragment(openFromMain(R.id.general_settings, SettingsContentActivity.class).get())), "clock_main_setting");
        ListView rows = list(fragment(openStarted(ClockSettingActivity.class).get()));

        tap(rows, "clock_format");
        ListView formats = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(0, formats.getCheckedItemPosition()); // hm, the default
        // The rendered text is passed as the assertion message, so a failure shows what the entry
        // actually looked like.
        assertTrue(text(formats, 0), text(formats, 0).matches("\\d{1,2}:\\d{2}")); // hm: no AM/PM
        assertTrue(text(formats, 1), text(formats, 1).matches("\\d{1,2}:\\d{2}\\W+(AM|PM)")); // hma
        assertTrue(text(formats, 2), text(formats, 2).matches("\\d{2}:\\d{2}")); // Hm: 24 hours
        pickInListDialog(2);
        assertEquals("Hm", stored("clock_format"));
        assertEquals("change_clock_color", lastSent("com.galverix.glance").getStringExtra("action"));
        tap(rows, "clock_format");
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

        tap(rows, "clock_font_family");
        ListView fonts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(Typeface.SANS_SERIF, ((TextView) fonts.getAdapter().getView(1, null, fonts)).getTypeface()); // default
        Typeface rafika = ((TextView) fonts.getAdapter().getView(13, null, fonts)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, rafika);
        assertNotEquals(Typeface.SANS_SERIF, rafika);
        pickInListDialog(13);
        assertEquals("Rafika", stored("clock_font_family"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
