/*
 * Cancel handler for the "always on" dialog: it closes the dialog and puts the glance type row
 * back to MODE_GLANCE.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.preference.ListPreference;

import com.galverix.glance.util.AppConstants;

/**
 * Cancel button of the "always on" dialog of the settings list: the glance type goes back to
 * glance.
 */
class CancelAskAlwaysListener implements DialogInterface.OnClickListener {
    private final ListPreference glanceTypePreference;

    /**
     * The fragment argument is not kept; only the row it sets back is stored.
     */
    CancelAskAlwaysListener(SettingActivity$PrefsFragment fragment, ListPreference glanceTypePreference) {
        this.glanceTypePreference = glanceTypePreference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // ListPreference.setValue persists the value and updates the row directly, so the row's
        // change listener is not called for this reset.
        glanceTypePreference.setValue(AppConstants.MODE_GLANCE);
    }
}
