/*
 * Builds the night mode screen from pref_settings_night_mode in the shared settings prefs file.
 * The hours row is driven by code; the other rows save themselves through their XML.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.galverix.glance.activity.SettingsBaseActivity;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.MessageFormatter;
import com.galverix.glance.util.PrefsManager;

/**
 * Settings for night mode: the switch, its hours, and the colour, clock font and size scale the
 * overlay uses inside those hours.
 */
public class NightModeSettingActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.layout_settings_night_mode);
    }

    /**
     * The hours are edited in an InactiveHoursView without its checkboxes and stored as "HH:mm"
     * in night_mode_hours_from / night_mode_hours_to on OK; Cancel writes nothing.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource so the rows use the named prefs
                // file.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                // The wrapper supplies the stored hours for the summary below.
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.pref_settings_night_mode);

                Preference hoursPref = findPreference("night_mode_hours");
                // With nothing stored, the summary shows 23:00 to 08:00. These defaults are only
                // shown here, not saved.
                hoursPref.setSummary(MessageFormatter.formatMessage(getResources().getString(R.string.scr_night_mode_hours_summary),
                        prefs.getString("night_mode_hours_from", "23:00"),
                        prefs.getString("night_mode_hours_to", "08:00")));
                hoursPref.setOnPreferenceClickListener(this);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            if ("night_mode_hours".equals(preference.getKey())) {
                // A new view is built on every click, so each dialog starts from the view's own
                // initial times.
                final InactiveHoursView hoursView = new InactiveHoursView(getActivity(), false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.circle_gray);
                builder.setTitle(R.string.scr_night_mode_hours_title);
                builder.setView(hoursView);
                // Cancel only closes the dialog; the stored hours and the summary stay as they
                // were.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                        // The wrapper is fetched again here because the dialog's callback runs
                        // after onCreate's local variable has gone out of scope.
                        prefs.putString("night_mode_hours_from", hoursView.getFromTime());
                        prefs.putString("night_mode_hours_to", hoursView.getToTime());
                        // The summary is rebuilt from the same view values just stored, so the row
                        // matches the store.
                        preference.setSummary(MessageFormatter.formatMessage(getResources().getString(R.string.scr_night_mode_hours_summary),
                                hoursView.getFromTime(), hoursView.getToTime()));
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            // Returns true for any row, so every click counts as handled.
            return true;
        }
    }
}
