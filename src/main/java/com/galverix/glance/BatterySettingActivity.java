/*
 * Shows the battery rows from pref_settings_battery on the named settings prefs file. It attaches
 * no listeners and sends no broadcast.
 */
package com.galverix.glance;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

/**
 * Settings for the battery indicator: visibility, position, size and typeface style. The values
 * reach the settings store when the screen pauses (SettingsBaseActivity syncs them).
 */
public class BatterySettingActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_battery);
    }

    /**
     * The rows save through the preference manager alone. SettingsBaseActivity moves the values
     * into the settings store on pause.
     */
    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_battery);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
    }
}
