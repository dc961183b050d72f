/*
 * Closes the inactive hours dialog; the stored hours keep their previous values.
 */
package com.galverix.glance;

import android.content.DialogInterface;

/**
 * Cancel button of the inactive hours dialog: closes the dialog and saves nothing.
 */
class CancelInactiveHoursListener implements DialogInterface.OnClickListener {
    /**
     * The fragment argument is accepted but not stored.
     */
    CancelInactiveHoursListener(SettingActivity$PrefsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
