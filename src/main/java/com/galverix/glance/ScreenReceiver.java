/*
 * Holds a SettingActivity and finishes it when ACTION_HIDE_OVERLAY_VIEW arrives; any other action
 * does nothing.
 */
package com.galverix.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.glance.util.AppConstants;

/**
 * Closes SettingActivity when the overlay is dismissed over the lock screen.
 */
class ScreenReceiver extends BroadcastReceiver {
    private final SettingActivity activity;

    ScreenReceiver(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConstants.ACTION_HIDE_OVERLAY_VIEW.equals(intent.getAction())) {
            activity.finish();
        }
    }
}
