/*
 * The activity only sets its layout; the nested fragment does the work. It loads the weather rows
 * into the named settings prefs file and listens to the static-location checkbox and the city
 * field. Each change is written through PrefsManager and also stored by the preference itself. A
 * new city is broadcast as update_weather with the city name.
 */
package com.galverix.glance;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

/**
 * Settings for the weather line: visibility, units, size, typeface style and a fixed city.
 */
public class WeatherSettingActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_weather);
    }

    /**
     * The city field shows its value as summary. A changed city or static-location switch is
     * stored at once, and a city change asks the overlay service to fetch the weather for it.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_weather);

                // The casts rely on pref_settings_weather declaring these keys with these types; a
                // missing key or wrong type throws and is only logged, leaving the later rows
                // without listeners.
                CheckBoxPreference staticLocationPref = (CheckBoxPreference) findPreference("ck_static_location");
                staticLocationPref.setOnPreferenceChangeListener(this);

                EditTextPreference cityPref = (EditTextPreference) findPreference("txt_static_location");
                // Shows the stored city as soon as the screen opens, because otherwise the summary
                // is set only on a change.
                cityPref.setSummary(cityPref.getText());
                cityPref.setOnPreferenceChangeListener(this);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            // Written before the broadcast below is sent, so the new value is already in the
            // wrapper when it goes out.
            prefs.putValue(preference.getKey(), newValue);
            if ("txt_static_location".equals(preference.getKey())) {
                String cityName = newValue.toString();
                preference.setSummary(cityName);

                // OverlayService turns this into a WeatherFetcher call for the city.
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "update_weather");
                intent.putExtra("city_name", cityName);
                getActivity().sendBroadcast(intent);
            }
            // Returning true lets the preference store the value too; e.g. entering a city stores
            // it, shows it as the summary and sends one update_weather broadcast.
            return true;
        }
    }
}
