/*
 * Settings screen for two options: whether the overlay service runs in the foreground, and an
 * on-screen timer related to the system screen-off timeout. The nested fragment inflates its
 * preference XML into the app's settings file and listens for changes on both rows. A foreground
 * change is stored; if the overlay service is running, it is stopped and started again with extras
 * carrying the new value. A timer change asks for permission to write system settings and, if it
 * is still missing, opens the system page for it.
 */
package com.galverix.glance.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.service.OverlayService;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsOtherActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.a_settings_other);
    }

    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                GlanceApp.getSharedPrefWrapper(getActivity());

                addPreferencesFromResource(R.xml.pref_settings_other);

                CheckBoxPreference cbForeground = (CheckBoxPreference) findPreference("foreground_service");
                cbForeground.setOnPreferenceChangeListener(this);

                SeekBarPreference onScreenTimer = (SeekBarPreference) findPreference("onscreen_timer");
                onScreenTimer.setOnPreferenceChangeListener(this);
                // Reads the system screen-off timeout in milliseconds, defaulting to 20000. Only
                // when the app cannot write system settings (API 23 and up) does the seek bar show
                // that timeout in seconds, for example 30000 ms as 30.
                int currentTimeoutMillis = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 20 * 1000);
                boolean needPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    needPermission = !Settings.System.canWrite(getActivity());
                }
                if (needPermission) {
                    onScreenTimer.setValue(currentTimeoutMillis / 1000);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            if ("foreground_service".equals(preference.getKey())) {
                // Cast needs a Boolean; the flag is stored whether or not the service is running.
                prefs.putBoolean("foreground_service", (boolean) newValue);
                // Only a running service is restarted, so the new mode takes effect at once;
                // otherwise only the stored flag changes.
                if (GlanceUtils.isServiceRunning(getActivity(), OverlayService.class)) {
                    Logger.debug("foreground change... " + newValue);
                    GlanceApp.stopOverlayService(getActivity());
                    Map<String, Boolean> extras = new HashMap<>();
                    extras.put("foreground_changed", true);
                    extras.put("foreground_changed_value", (Boolean) newValue);
                    GlanceApp.startOverlay(getActivity(), extras);
                }
            } else if ("onscreen_timer".equals(preference.getKey())) {
                //permission handle
                boolean needPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Logger.debug("request write setting permission");
                    // WRITE_SETTINGS is not granted through the runtime dialog, so canWrite is
                    // checked next. If it is still false, the user is sent to the system
                    // write-settings page for this package, under request code 100.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.WRITE_SETTINGS
                    }, 100);
                    needPermission = !Settings.System.canWrite(getActivity());
                    if (needPermission) {
                        Toast.makeText(getActivity(), R.string.message_auto_hide_timer, Toast.LENGTH_LONG).show();
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName())), 100);

                    }
                }
            }

            // Returns true for both keys, so the timer row keeps its new value even while write
            // permission is still missing.
            return true;
        }
    }
}
