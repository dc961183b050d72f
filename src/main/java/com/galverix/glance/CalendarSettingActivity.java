/*
 * Handles the date settings. Six date rows share one change listener. A monthly style is refused
 * unless the clock style starts with "digital". Every accepted value is stored through the prefs
 * wrapper, and "change_date" is broadcast so the overlay rereads it.
 */
package com.galverix.glance;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * Settings for the date line: visibility, daily or monthly style, date format, size and typeface
 * style.
 */
public class CalendarSettingActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_calendar);
    }

    /**
     * Each date value is stored at once and the overlay is told with change_date.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * Each key must exist in pref_settings_calendar. A missing one throws in onCreate and
         * stops the listeners after it.
         */
        private static final String[] CALENDAR_KEYS = {
                "show_calendar", "date_style", "date_format", "calendar_size", "ck_calendar_bold", "ck_calendar_italic"
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_calendar);

                for (String key : CALENDAR_KEYS) {
                    findPreference(key).setOnPreferenceChangeListener(this);
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            if ("date_style".equals(preference.getKey())) {
                // If no clock style is stored, it counts as CLOCK_DIGITAL.
                String clockStyleValue = prefs.getString("clock_main_style", AppConstants.CLOCK_DIGITAL);
                // The monthly date style is only available with a digital clock
                if (newValue.toString().equals("monthly") && !clockStyleValue.startsWith("digital")) {
                    Toast.makeText(getActivity(), R.string.date_style_prompt, Toast.LENGTH_SHORT).show();
                    // Returning false rejects the change, so the preference keeps its old value
                    // and nothing is broadcast.
                    return false;
                }
            }

            // Stored before the broadcast so the overlay reads the new value.
            prefs.putValue(preference.getKey(), newValue);

            Intent intent = new Intent("com.galverix.glance");
            // The broadcast carries only the action. The overlay reads the new value from the
            // store.
            intent.putExtra("action", "change_date");
            getActivity().sendBroadcast(intent);
            // Returning true lets the preference save and show the new value as well.
            return true;
        }
    }
}
