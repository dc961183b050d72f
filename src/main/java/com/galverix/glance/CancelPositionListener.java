/*
 * Closes the position dialog; the stored position keeps its previous value.
 */
package com.galverix.glance;

import android.content.DialogInterface;

/**
 * Cancel button of the position dialog: closes the dialog and saves nothing.
 */
class CancelPositionListener implements DialogInterface.OnClickListener {
    /**
     * The fragment argument is accepted but not stored.
     */
    CancelPositionListener(SettingActivity$PrefsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
