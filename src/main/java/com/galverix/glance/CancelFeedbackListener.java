/*
 * Closes SettingActivity's feedback dialog without sending or storing anything.
 */
package com.galverix.glance;

import android.content.DialogInterface;

/**
 * Cancel button of the feedback dialog: closes the dialog and saves nothing.
 */
class CancelFeedbackListener implements DialogInterface.OnClickListener {
    /**
     * The activity argument is accepted but not stored.
     */
    CancelFeedbackListener(SettingActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
