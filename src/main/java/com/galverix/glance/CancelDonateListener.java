/*
 * Closes SettingActivity's donate dialog without storing or buying anything.
 */
package com.galverix.glance;

import android.content.DialogInterface;

/**
 * Cancel button of the donate dialog: closes the dialog and saves nothing.
 */
class CancelDonateListener implements DialogInterface.OnClickListener {
    /**
     * The activity argument is accepted but not stored.
     */
    CancelDonateListener(SettingActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
