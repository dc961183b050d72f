/*
 * Runs when OK is pressed in the always-on dialog. If the always-on item is owned, the glance type
 * becomes MODE_FOREVER in both the list preference and the prefs wrapper, and the sensor rows are
 * disabled. If not, the purchase is started and the list falls back to MODE_GLANCE.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.preference.ListPreference;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

/**
 * OK button of the "always on" dialog of the settings list: with the always-on item bought the
 * glance type becomes always on; without it the purchase starts and the type stays glance.
 */
class AskAlwaysConfirmListener implements DialogInterface.OnClickListener {
    private final SettingActivity$PrefsFragment fragment;
    private final ListPreference glanceTypePreference;

    AskAlwaysConfirmListener(SettingActivity$PrefsFragment fragment, ListPreference glanceTypePreference) {
        this.fragment = fragment;
        this.glanceTypePreference = glanceTypePreference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The fragment must be attached to a SettingActivity. A detached fragment gives null
            // here, which throws and is only logged.
            SettingActivity activity = (SettingActivity) fragment.getActivity();
            if (activity.isProductPurchased(SettingActivity.alwaysOnKey)) {
                glanceTypePreference.setSummary(R.string.glance_type_summary_3);
                glanceTypePreference.setValue(AppConstants.MODE_FOREVER);
                // Both sensor rows are disabled while the type is always on.
                fragment.findPreference("sensor_type").setEnabled(false);
                fragment.findPreference("wave_times").setEnabled(false);
                // The value is also written through the app's wrapper, in addition to the
                // preference's own store.
                GlanceApp.getSharedPrefWrapper(activity).putString("glance_type", AppConstants.MODE_FOREVER);
                // clearCache is called after the new type has been stored.
                fragment.clearCache();
            } else {
                activity.startPurchase(SettingActivity.alwaysOnKey);
                // The list shows glance until the purchase completes, so the type is not switched
                // before payment.
                glanceTypePreference.setValue(AppConstants.MODE_GLANCE);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // The dialog closes even when the try failed.
        dialog.dismiss();
    }
}
