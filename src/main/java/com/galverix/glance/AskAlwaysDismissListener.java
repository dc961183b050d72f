/*
 * When the always-on dialog is cancelled, the list is set back to glance, so a cancelled choice
 * never leaves always-on selected.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.preference.ListPreference;

import com.galverix.glance.util.AppConstants;

/**
 * The "always on" dialog of the settings list closed with back or a touch outside: the glance
 * type goes back to glance.
 */
class AskAlwaysDismissListener implements DialogInterface.OnCancelListener {
    private final ListPreference glanceTypePreference;

    AskAlwaysDismissListener(SettingActivity$PrefsFragment fragment, ListPreference glanceTypePreference) {
        this.glanceTypePreference = glanceTypePreference;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        // ListPreference.setValue also persists the value, so the stored type becomes glance too.
        glanceTypePreference.setValue(AppConstants.MODE_GLANCE);
    }
}
