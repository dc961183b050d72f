/*
 * Builds the clock settings screen from pref_settings_clock, read from and written to the shared
 * settings prefs file. The style row opens ClockStyleScrollView. Each of the six value rows writes
 * its new value through PrefsManager and then broadcasts change_clock_color, so a running overlay
 * redraws its clock with that value. Setup failures are only logged, so the screen can open with
 * some rows unwired.
 */
package com.galverix.glance;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * Settings for the clock: style gallery, font, hour format, size, typeface style and the alarm
 * line.
 */
public class ClockSettingActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_clock);
    }

    /**
     * Each clock value is stored at once and the overlay is told to rebuild its clock with
     * change_clock_color; the style itself is picked in ClockStyleScrollView, which sends
     * change_clock.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * Every key here must name a row in pref_settings_clock. A missing row makes
         * findPreference return null, and the loop stops at that key; later keys then get no
         * listener.
         */
        private static final String[] CLOCK_KEYS = {
                "clock_font_family", "clock_format", "font_size", "ck_clock_bold", "ck_clock_italic", "alarm_style"
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_clock);

                findPreference("clock_style_setting").setOnPreferenceClickListener(this);
                for (String key : CLOCK_KEYS) {
                    findPreference(key).setOnPreferenceChangeListener(this);
                }
            } catch (Exception ex) {
                // Only the message is logged, and the rows added before the failure stay on
                // screen.
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("clock_style_setting".equals(preference.getKey())) {
                startActivity(new Intent(getActivity(), ClockStyleScrollView.class));
            }
            // Returns true for any row, so every click counts as handled even when nothing is
            // opened.
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            // Stored before the broadcast so the rebuilt overlay reads the new value.
            prefs.putValue(preference.getKey(), newValue);

            Intent intent = new Intent("com.galverix.glance");
            intent.putExtra("action", "change_clock_color");
            getActivity().sendBroadcast(intent);
            // Returning true also lets the row save newValue itself, so the value ends up in both
            // the wrapper and the row.
            return true;
        }
    }
}
