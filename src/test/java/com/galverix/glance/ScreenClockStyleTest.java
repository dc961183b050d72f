package com.galverix.glance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import com.galverix.glance.activity.SettingsBaseTest;
import com.galverix.glance.activity.SettingsContentActivity;

import org.junit.Test;

/** Job 10: ClockStyleScrollView, reached through Content, then Clock, then the clock style row. */
public class ScreenClockStyleTest extends SettingsBaseTest {

    @Test
    public void pickingAClockStyleStoresItAndTellsTheOverlay() {
        SettingsContentActivity content = openFromMain(R.id.general_settings, SettingsContentActivity.class).get();
        tap(list(fragment(content)), "clock_main_setting");
        tap(list(fragment(openStarted(ClockSettingActivity.class).get())), "clock_style_setting");
        ClockStyleScrollView styles = openStarted(ClockStyleScrollView.class).get();

        ViewGroup thumbnails = (ViewGroup) styles.findViewById(R.id.scroll_container);
        ((ViewGroup) thumbnails.getChildAt(4)).getChildAt(1).performClick(); // sony
        styles.findViewById(R.id.txtApplyAdvanced).performClick();

        assertEquals("sony", stored("clock_main_style"));
        assertEquals("4", stored("KEY_CLOCK_STYLE_CURRENT_POSITION"));
        Intent sent = lastSent("com.galverix.glance");
        assertEquals("change_clock", sent.getStringExtra("action"));
        assertEquals("clock_sony", sent.getStringExtra("sku"));
    }
}
