/*
 * Shows the main content settings screen, whose layout hosts PrefsFragment. The fragment binds its
 * preferences to the settings preferences file, opens a dedicated settings activity for each
 * sub-screen click, and reacts to value changes. It keeps album art enabled only while the media
 * switch is on, sets the date style against the clock style and broadcasts those changes, and asks
 * for calendar access when incoming events are turned on. If that permission is refused, the
 * result callback turns the option back off.
 */
package com.galverix.glance.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.galverix.glance.BackgroundSettingActivitySettings;
import com.galverix.glance.BatterySettingActivity;
import com.galverix.glance.CalendarSettingActivity;
import com.galverix.glance.ClockSettingActivity;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.MemoSettingActivity;
import com.galverix.glance.R;
import com.galverix.glance.WeatherSettingActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class SettingsContentActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.settings_content);
    }


    /**
     * Acts as both the click and the change listener for its preferences, telling them apart by
     * key.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {

        /**
         * Requests READ_CALENDAR only on Android 6.0 and later, where such permissions are granted
         * at run time, and only when it is not already held; 103 is the request code matched in
         * onRequestPermissionsResult.
         */
        @SuppressLint("NewApi")
        private void requestCalendarPermission()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int permissionCheck =  ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // No explanation needed, request the permission.
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.READ_CALENDAR;

                    requestPermissions(permissions, 103);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);

                // Must run before addPreferencesFromResource so the inflated preferences read and
                // write this named file rather than the default one.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);

                PrefsManager pref = GlanceApp.getSharedPrefWrapper(this.getActivity());

                addPreferencesFromResource(R.xml.settings_content_main);
                findPreference("key_content");

                // If a key is absent from the XML, findPreference gives null, the listener call
                // throws, and the catch below leaves every later preference unwired.
                Preference prefScreenWeather = (Preference) findPreference("screen_weather");
                prefScreenWeather.setOnPreferenceClickListener(this);

                Preference prefScreenStyle = (Preference) findPreference("clock_main_setting");
                prefScreenStyle.setOnPreferenceClickListener(this);

                Preference prefScreenBG = (Preference) findPreference("background_main_setting");
                prefScreenBG.setOnPreferenceClickListener(this);

                Preference prefScreenBattery = (Preference) findPreference("battery_main_setting");
                prefScreenBattery.setOnPreferenceClickListener(this);

                Preference prefMemoText = (Preference) findPreference("memo_text");
                prefMemoText.setOnPreferenceClickListener(this);

                Preference prefScreenCalendar = (Preference) findPreference("calendar_main_setting");
                prefScreenCalendar.setOnPreferenceClickListener(this);

                SwitchPreference nowPlaying = (SwitchPreference) findPreference("show_media");
                CheckBoxPreference albumArt = (CheckBoxPreference) findPreference("show_album_art");

                // Sets album art's initial enabled state from the stored switch value; later
                // switches are handled in onPreferenceChange.
                if (!nowPlaying.isChecked()) {
                    albumArt.setEnabled(false);
                } else {
                    albumArt.setEnabled(true);
                }
                nowPlaying.setOnPreferenceChangeListener(this);
                // Below KitKat both options are disabled regardless of the stored value,
                // overriding the state set just above.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    nowPlaying.setEnabled(false);
                    albumArt.setEnabled(false);
                }

                SwitchPreference pref_show_incoming = (SwitchPreference) findPreference("show_incoming");
                pref_show_incoming.setOnPreferenceChangeListener(this);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        /**
         * Each listed key opens its own settings activity; unknown keys do nothing, and true is
         * returned in every case to mark the click handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = null;
            if ("screen_weather".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), WeatherSettingActivity.class);
                startActivity(intent);
            } else if ("clock_main_setting".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), ClockSettingActivity.class);
                startActivity(intent);
            } else if ("background_main_setting".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), BackgroundSettingActivitySettings.class);
                startActivity(intent);
            } else if ("battery_main_setting".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), BatterySettingActivity.class);
                startActivity(intent);
            } else if ("memo_text".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), MemoSettingActivity.class);
                startActivity(intent);
            } else if ("calendar_main_setting".equals(preference.getKey())) {
                intent = new Intent(this.getActivity(), CalendarSettingActivity.class);
                startActivity(intent);
            }

            return true;
        }

        /**
         * Returning true lets every new value be stored; the branches only add side effects chosen
         * by the preference's key.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PrefsManager prefsManager = GlanceApp.getSharedPrefWrapper(this.getActivity());
            if ("date_style".equals(preference.getKey())) {
                ListPreference dateStylePref = (ListPreference) findPreference("date_style");

                // Falls back to AppConstants.CLOCK_DIGITAL when no clock style has been stored.
                String clockStyleValue = prefsManager.getString("clock_main_style", AppConstants.CLOCK_DIGITAL);

                // The monthly date style is only available with a digital clock
                if (newValue.toString().equals("monthly") && !clockStyleValue.startsWith("digital")) {
                    // For example, choosing monthly while the stored clock style lacks the digital
                    // prefix calls setValue with daily and shows the date_style_prompt toast.
                    dateStylePref.setValue("daily");
                    Toast toast = Toast.makeText(this.getActivity(), R.string.date_style_prompt,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }


                // The change_date broadcast goes out on every date style change, whether or not
                // the value was set back to daily.
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "change_date");
                this.getActivity().sendBroadcast(intent);

            } else if ("clock_main_style".equals(preference.getKey()))
            {
                ListPreference dateStylePref = (ListPreference) findPreference("date_style");
                // Any clock style without the digital prefix sets date_style to daily, before the
                // change_clock broadcast goes out.
                if (!newValue.toString().startsWith("digital"))
                {
                    dateStylePref.setValue("daily");
                }

                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", "change_clock");
                this.getActivity().sendBroadcast(intent);
            }
            else if ("show_media".equals(preference.getKey())) {
                CheckBoxPreference show_album_art = (CheckBoxPreference) findPreference("show_album_art");

                // The switch's new value is compared by its string form, so only a value printing
                // as "true" enables album art.
                if (newValue.toString().equals("true")) {
                    show_album_art.setEnabled(true);
                } else {
                    show_album_art.setEnabled(false);
                }
            } else if("show_incoming".equals(preference.getKey())) {
                Logger.debug("calendar changed: " + newValue.toString());
                // Turning the option on triggers the permission request; turning it off requests
                // nothing.
                if(newValue.toString().equals("true")) {
                    requestCalendarPermission();
                }
            }

            return true;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Only request code 103 is handled; an empty grantResults, as when the request is
            // interrupted, counts as a refusal.
            switch (requestCode)
            {
                case 103:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    }
                    else
                    {
                        // restore preference
                        SwitchPreference showIncomingPref = (SwitchPreference) findPreference("show_incoming");
                        // Unchecks the switch so the stored option matches the missing permission.
                        showIncomingPref.setChecked(false);
                    }
            }
        }
    }
}
