/*
 * Compares the dialog's InactiveHoursView with the stored prefs to find what changed and writes
 * only the changed values. It then refreshes the preference summary and broadcasts
 * ACTION_INACTIVE_CHANGED, limited to this package, with extras for what moved. The do-not-disturb
 * flag is saved on every OK.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.MessageFormatter;
import com.galverix.glance.util.PrefsManager;

/**
 * OK button of the inactive hours dialog of the settings list: saves the do-not-disturb choice
 * and, when the inactive hours changed, saves them, updates the summary and tells the receivers.
 */
class SaveInactiveHoursListener implements DialogInterface.OnClickListener {
    private final SettingActivity$PrefsFragment fragment;
    private final InactiveHoursView view;
    private final Preference preference;

    SaveInactiveHoursListener(SettingActivity$PrefsFragment fragment, InactiveHoursView view, Preference preference) {
        this.fragment = fragment;
        this.view = view;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(fragment.getActivity());
        boolean active = view.isActiveChecked();
        // True when the switch was flipped either way.
        boolean stateChanged = prefs.getBoolean("inactive_hours", false) != active;
        // Times count as changed only while active; turning the hours off never marks them
        // changed, so the stored times are left as they were.
        boolean fromChanged = active && !prefs.getString("inactive_hours_from", "").equals(view.getFromTime());
        boolean toChanged = active && !prefs.getString("inactive_hours_to", "").equals(view.getToTime());
        // Saved before the change test, so it is stored even when nothing else changed and no
        // broadcast goes out.
        prefs.putBoolean("KEY_DO_NOT_DISTURB", view.isDoNotDisturbChecked());

        if (stateChanged || fromChanged || toChanged) {
            prefs.putBoolean("inactive_hours", active);
            if (active) {
                prefs.putString("inactive_hours_from", view.getFromTime());
                prefs.putString("inactive_hours_to", view.getToTime());
                preference.setSummary(MessageFormatter.formatMessage(fragment.getString(R.string.inactive_hours_summary),
                        view.getFromTime(), view.getToTime()));
            } else {
                preference.setSummary(R.string.inactive_hours_summary_disable);
            }

            // the time extras are there only for a time that changed
            Intent intent = new Intent(AppConstants.ACTION_INACTIVE_CHANGED).setPackage(fragment.getActivity().getPackageName());
            // Carries whether the on/off state flipped, not the new state, which is in the
            // inactive_hours pref written above; e.g. switching on with the stored times unchanged
            // sends state true and no time extras.
            intent.putExtra(AppConstants.EXTRA_INACTIVE_STATE, stateChanged);
            if (fromChanged) {
                intent.putExtra(AppConstants.EXTRA_INACTIVE_START, view.getFromTime());
            }
            if (toChanged) {
                intent.putExtra(AppConstants.EXTRA_INACTIVE_END, view.getToTime());
            }
            fragment.getActivity().sendBroadcast(intent);
        }
        dialog.dismiss();
    }
}
