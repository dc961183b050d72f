/*
 * Runs the glance-feature settings screen. The activity only sets its layout; the nested fragment
 * loads the preference XML and keeps the glance mode list, the sensor multi-select and the
 * wave-count slider consistent in their summaries and enabled states. Each accepted change is
 * written through PrefsManager, and GlanceUtils.resetCache is called so cached settings reload.
 * Picking MODE_FOREVER goes through a purchase dialog instead of being stored directly. Clicks
 * open the night mode screen or an inactive-hours dialog whose OK button stores the times and
 * broadcasts what changed.
 */
package com.galverix.glance.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galverix.glance.AskAlwaysView;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.InactiveHoursView;
import com.galverix.glance.NightModeSettingActivity;
import com.galverix.glance.R;
import com.galverix.glance.control.SeekBarPreference;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.MessageFormatter;
import com.galverix.glance.util.PrefsManager;

import java.util.HashSet;

/**
 * Declares no purchase methods itself, so the checkPurchase and buyItem calls the fragment makes
 * through a cast of getActivity() are inherited from SettingsBaseActivity.
 */
public class SettingsFeatureActivity extends SettingsBaseActivity {
    @Override
    public void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.settings_feature_activity);
    }

    /**
     * Acts as both the change listener and the click listener for the preferences it wires in
     * onCreate; each handler dispatches on the preference key string.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Any exception during setup is only logged. Setup then stops at that point, and the
            // preferences after it keep their XML summaries and states and get no listeners.
            try {
                super.onCreate(savedInstanceState);
                // Must come before addPreferencesFromResource, so the XML preferences load from
                // and save to the SETTINGS_PREFS_NAME file rather than the default one.
                getPreferenceManager().setSharedPreferencesName(AppConstants.SETTINGS_PREFS_NAME);
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                addPreferencesFromResource(R.xml.preference_feature);

                // Night mode has only a click listener; onPreferenceClick opens a separate
                // activity for it.
                Preference nightModePref = findPreference("night_mode");
                nightModePref.setOnPreferenceClickListener(this);
                // set glance type preference
                ListPreference glanceTypePref = (ListPreference) findPreference("glance_type");
                glanceTypePref.setOnPreferenceChangeListener(this);
                // set sensors preference
                MultiSelectListPreference sensorTypePref = (MultiSelectListPreference) findPreference("sensor_type");
                sensorTypePref.setOnPreferenceChangeListener(this);

                // The wave-count slider gets no listener of its own; its enabled state is driven
                // only by the glance type and sensor choices.
                SeekBarPreference waveTimesPref = (SeekBarPreference) findPreference("wave_times");
                // A saved MODE_GLANCE choice on a device without a proximity sensor is
                // downgraded to MODE_DISABLE here, before the summary is picked, so the branches
                // below see the downgraded value.
                if (glanceTypePref.getValue().equals(AppConstants.MODE_GLANCE)
                        && !GlanceUtils.hasProximitySensor(getActivity())) {

                    // disable fields
                    glanceTypePref.setValue(AppConstants.MODE_DISABLE);
                    waveTimesPref.setEnabled(false);
                }

                // get saved preferences
                String sensorTypes = prefs.getString("sensor_type", "[proximity]");
                // Wave count only applies in MODE_GLANCE mode with proximity selected, and
                // MODE_FOREVER also locks the sensor choice; any other value leaves summary and
                // enabled states as the XML defines them.
                if (glanceTypePref.getValue().equals(AppConstants.MODE_GLANCE)) {
                    // Example: a saved MODE_GLANCE with a sensor string that contains "proximity"
                    // shows summary 1 and enables the slider; the same mode without "proximity"
                    // keeps the slider disabled.
                    glanceTypePref.setSummary(R.string.glance_type_summary_1);
                    // Substring test on the stored string, so the default "[proximity]" counts as
                    // proximity selected.
                    if (!sensorTypes.contains("proximity")) {
                        waveTimesPref.setEnabled(false);
                    }
                    else {
                        waveTimesPref.setEnabled(true);
                    }
                    sensorTypePref.setEnabled(true);
                }
                else if (glanceTypePref.getValue().equals(AppConstants.MODE_DISABLE)) {
                    glanceTypePref.setSummary(R.string.glance_type_summary_2);
                    waveTimesPref.setEnabled(false);
                    sensorTypePref.setEnabled(true);
                }
                else if (glanceTypePref.getValue().equals(AppConstants.MODE_FOREVER)) {
                    glanceTypePref.setSummary(R.string.glance_type_summary_3);
                    waveTimesPref.setEnabled(false);
                    sensorTypePref.setEnabled(false);
                }

                // The summary follows a fixed precedence: the inactive_hours flag first, then
                // KEY_DO_NOT_DISTURB, otherwise the disabled text.
                Preference inactiveHoursPref = findPreference("inactive_hours");
                if (prefs.getBoolean("inactive_hours", false)) {
                    // With the flag on but no saved times, the summary is formatted with the
                    // defaults 23:00 and 08:00.
                    String summary = MessageFormatter.formatMessage(getResources().getString(R.string.inactive_hours_summary),
                            prefs.getString("inactive_hours_from", "23:00"),
                            prefs.getString("inactive_hours_to", "08:00"));
                    inactiveHoursPref.setSummary(summary);
                }else if (prefs.getBoolean("KEY_DO_NOT_DISTURB", false)) {
                    inactiveHoursPref.setSummary(R.string.do_not_disturb_summary);
                }
                else {
                    inactiveHoursPref.setSummary(R.string.inactive_hours_summary_disable);
                }
                inactiveHoursPref.setOnPreferenceClickListener(this);
            } catch (Exception ex) {
                // Only the exception message is logged, without a stack trace.
                Logger.error(ex.getMessage());
            }
        }

        /**
         * Shown when MODE_FOREVER is picked. Cancel, dismissing with back or outside touch, and OK
         * without a purchase all fall back to MODE_GLANCE; only a SETTING_ALWAYS_ON
         * purchase stores MODE_FOREVER.
         */
        private void showGlanceTypeDialog() {
            try {
                    // The dialog body is an AskAlwaysView. The only title set here is
                    // title_pro_feature.
                    AskAlwaysView askView = new AskAlwaysView(getActivity());
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIcon(R.drawable.circle_gray);
                    alertDialogBuilder.setTitle(R.string.title_pro_feature);
                    alertDialogBuilder.setView(askView);
                    // Declared final so the button and cancel listeners below can capture it.
                    final ListPreference glanceTypePref = (ListPreference) findPreference("glance_type");

                    alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            glanceTypePref.setValue(AppConstants.MODE_GLANCE);
                        }
                    });
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            glanceTypePref.setValue(AppConstants.MODE_GLANCE);
                        }
                    });
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The cast means this fragment must be hosted by
                                // SettingsFeatureActivity; any other host throws, and the catch
                                // below only logs it.
                                boolean isPurchased = ((SettingsFeatureActivity) getActivity()).checkPurchase(AppConstants.SETTING_ALWAYS_ON);
                                if (isPurchased) {
                                    MultiSelectListPreference sensorTypePref = (MultiSelectListPreference) findPreference("sensor_type");
                                    glanceTypePref.setSummary(R.string.glance_type_summary_3);
                                    // setValue on the ListPreference persists the value through
                                    // its own preference storage. The putString below also writes
                                    // it through the app's wrapper.
                                    glanceTypePref.setValue(AppConstants.MODE_FOREVER);
                                    SeekBarPreference waveTimesPref = (SeekBarPreference) findPreference("wave_times");
                                    sensorTypePref.setEnabled(false);
                                    waveTimesPref.setEnabled(false);

                                    PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                                    // onPreferenceChange never stores MODE_FOREVER, so this branch
                                    // is the only place in the file where that value is saved.
                                    prefs.putString("glance_type", AppConstants.MODE_FOREVER);

                                    // trigger reload cached settings
                                    GlanceUtils.resetCache(getActivity());
                                }
                                else {
                                    ((SettingsFeatureActivity)getActivity()).buyItem(AppConstants.SETTING_ALWAYS_ON);
                                    // The list goes back to MODE_GLANCE right after the
                                    // purchase flow is started.
                                    glanceTypePref.setValue(AppConstants.MODE_GLANCE);
                                }
                            } catch (Exception ex) {
                                Logger.error(ex.getMessage());
                            }
                            // Runs after both outcomes and after a caught exception, so the dialog
                            // always closes on OK.
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, final Object newValue) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
            // handle glance type preference
            Object value = newValue;
            if ("glance_type".equals(preference.getKey())) {

                SeekBarPreference waveTimesPref = (SeekBarPreference) findPreference("wave_times");
                final MultiSelectListPreference sensorTypePref = (MultiSelectListPreference) findPreference("sensor_type");

                if (newValue.equals(AppConstants.MODE_GLANCE)) {
                    // Example: picking MODE_GLANCE on a device with no proximity sensor shows a
                    // toast, forces the list to MODE_DISABLE and sets value to MODE_DISABLE. The
                    // MODE_DISABLE branch below then stores it, and the method returns false.
                    if (!GlanceUtils.hasProximitySensor(getActivity())) {
                        Toast.makeText(getActivity(), R.string.not_eligible_device, Toast.LENGTH_SHORT).show();
                        ListPreference glanceTypePref = (ListPreference) findPreference("glance_type");
                        glanceTypePref.setValue(AppConstants.MODE_DISABLE);
                        // reset value
                        value = AppConstants.MODE_DISABLE;
                        // reset field
                        waveTimesPref.setEnabled(false);
                    }
                    else {
                        // With a sensor present, the slider is enabled on choosing MODE_GLANCE
                        // whatever the current sensor selection is.
                        waveTimesPref.setEnabled(true);
                    }
                }

                final ListPreference glanceTypePref = (ListPreference) findPreference("glance_type");
                if (value.equals(AppConstants.MODE_GLANCE)) {
                    glanceTypePref.setSummary(R.string.glance_type_summary_1);
                    sensorTypePref.setEnabled(true);
                    // Stores the mode through PrefsManager before the cache reset, so reloaded
                    // settings see the new mode.
                    prefs.putString("glance_type", value.toString());
                    // trigger reload cached settings
                    GlanceUtils.resetCache(getActivity());
                }
                else if (value.equals(AppConstants.MODE_DISABLE)) {
                    glanceTypePref.setSummary(R.string.glance_type_summary_2);
                    sensorTypePref.setEnabled(true);
                    waveTimesPref.setEnabled(false);

                    prefs.putString("glance_type", value.toString());
                    // trigger reload cached settings
                    GlanceUtils.resetCache(getActivity());
                }
                else if (value.equals(AppConstants.MODE_FOREVER)) {

                    // MODE_FOREVER is not applied here: the list is reset to its first entry and
                    // the decision is left to showGlanceTypeDialog, which checks the purchase
                    // first.
                    glanceTypePref.setValue(AppConstants.MODE_GLANCE);
                    glanceTypePref.setValueIndex(0);
                    // reset value
                    value = AppConstants.MODE_GLANCE;

                    // The dialog is asynchronous. This method has already changed value by then,
                    // so it returns false and the framework does not store MODE_FOREVER.
                    showGlanceTypeDialog();
                }
            // handle sensor type preference
            } else if ("sensor_type".equals(preference.getKey())) {
                // The new value of a multi-select preference arrives as a set of the selected
                // entry values; the proximity check below applies the same rule as onCreate.
                HashSet<String> sensors = (HashSet<String>) value;
                SeekBarPreference waveTimesPref = (SeekBarPreference) findPreference("wave_times");
                if (!sensors.contains("proximity")) {
                    waveTimesPref.setEnabled(false);
                }
                else {
                    waveTimesPref.setEnabled(true);
                }
                // Stores the whole selected set. An empty selection disables the wave slider and
                // is saved as is.
                prefs.putStringSet("sensor_type", sensors);
                // trigger reload cached settings
                GlanceUtils.resetCache(getActivity());
            }

            // Every change, including redirected ones, reports RESULT_OK to the calling activity;
            // a redirected value was already set above, so only an unchanged one is accepted.
            getActivity().setResult(Activity.RESULT_OK);
            // Example: choosing MODE_DISABLE directly leaves value identical to newValue and
            // returns true; a redirected MODE_FOREVER returns false.
            return value == newValue;
        }
        /**
         * Returns true for every key, marking the click as handled.
         */
        public boolean onPreferenceClick(Preference preference) {
            PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());

            if ("night_mode".equals(preference.getKey())) {
                Intent settingActivity = new Intent(getActivity(), NightModeSettingActivity.class);
                startActivity(settingActivity);
            } else if ("inactive_hours".equals(preference.getKey())) {
                // The view is final so the OK listener can read the checkbox and time values from
                // it after the user edits them.
                final InactiveHoursView inactiveHoursView = new InactiveHoursView(getActivity());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setIcon(R.drawable.circle_gray);
                alertDialogBuilder.setTitle(R.string.title_inactive_hours);
                alertDialogBuilder.setView(inactiveHoursView);
                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // These flags record separately whether the on/off switch flipped and
                        // whether each time changed; they choose the early exits and the broadcast
                        // extras.
                        boolean isSettingChanged = false;
                        boolean isFromTimeChanged = false;
                        boolean isToTimeChanged = false;
                        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(getActivity());
                        // check is settings changed;
                        boolean oldSetting = prefs.getBoolean("inactive_hours", false);
                        if (oldSetting != inactiveHoursView.isActiveChecked()) {
                            isSettingChanged = true;
                        }
                        // The do-not-disturb choice is saved on every OK, before either early
                        // return, so it persists even when nothing about inactive hours changed.
                        prefs.putBoolean("KEY_DO_NOT_DISTURB", inactiveHoursView.isDoNotDisturbChecked());
                        // Inactive hours were off and stay off: nothing else is written and no
                        // broadcast is sent.
                        if (!isSettingChanged && !inactiveHoursView.isActiveChecked()) {
                            dialog.dismiss();
                            return;
                        }
                        else {
                            if (inactiveHoursView.isActiveChecked()) {
                                // With an empty default, a never-saved start time counts as
                                // changed against any non-empty time from the view.
                                String oldFromTimeStr = prefs.getString("inactive_hours_from", "");
                                if (!oldFromTimeStr.equals(inactiveHoursView.getFromTime())) {
                                    isFromTimeChanged = true;
                                }
                                String oldToTimeStr = prefs.getString("inactive_hours_to", "");
                                if (!oldToTimeStr.equals(inactiveHoursView.getToTime())) {
                                    isToTimeChanged = true;
                                }
                                // nothing changed, keep the current settings
                                if (!isFromTimeChanged && !isToTimeChanged && !isSettingChanged) {
                                    dialog.dismiss();
                                    return;
                                }
                            }
                            if (inactiveHoursView.isActiveChecked()) {
                                // The flag and both times are rewritten together, even if only one
                                // of them changed.
                                prefs.putBoolean("inactive_hours", true);
                                prefs.putString("inactive_hours_from", inactiveHoursView.getFromTime());
                                prefs.putString("inactive_hours_to", inactiveHoursView.getToTime());
                                String summary = MessageFormatter.formatMessage(getResources().getString(R.string.inactive_hours_summary),
                                        inactiveHoursView.getFromTime(),
                                        inactiveHoursView.getToTime());
                                preference.setSummary(summary);
                            }
                            else {
                                prefs.putBoolean("inactive_hours", false);
                                preference.setSummary(R.string.inactive_hours_summary_disable);
                            }

                            // setPackage limits delivery of the broadcast to receivers in this
                            // app's own package.
                            Intent intent = new Intent();
                            intent.setAction(AppConstants.ACTION_INACTIVE_CHANGED).setPackage(getActivity().getPackageName());
                            // The state extra tells whether the on/off flag flipped, not its new
                            // value. Example: already enabled and only the end time changed gives
                            // state false plus only EXTRA_INACTIVE_END.
                            intent.putExtra(AppConstants.EXTRA_INACTIVE_STATE, isSettingChanged);
                            if (isFromTimeChanged) {
                                intent.putExtra(AppConstants.EXTRA_INACTIVE_START, inactiveHoursView.getFromTime());
                            }
                            if (isToTimeChanged) {
                                intent.putExtra(AppConstants.EXTRA_INACTIVE_END, inactiveHoursView.getToTime());
                            }
                            getActivity().sendBroadcast(intent);
                        }

                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }
            return true;
        }
    }
}
