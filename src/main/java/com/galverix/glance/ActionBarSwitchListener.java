/*
 * Handles the action-bar switch. A change that already matches the service's state is ignored.
 * Turning it on without the overlay permission opens the system settings for it. Every other
 * change goes to toggleService.
 */
package com.galverix.glance;

import android.widget.CompoundButton;

import com.galverix.glance.rom.RomCompat;

/**
 * The switch in SettingActivity's action bar: turned on without the overlay permission it asks for
 * it first (onActivityResult goes on from there); otherwise it starts or stops the service.
 */
class ActionBarSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingActivity activity;

    ActionBarSwitchListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // the activity sets the switch to the service's state; that asks for nothing
        if (isChecked == activity.serviceRunning) {
            return;
        }
        // RomCompat supplies both the check and the settings intent for this device. The result
        // returns under overlayRequestCode.
        if (isChecked && !RomCompat.hasOverlayPermission(activity)) {
            activity.startActivityForResult(RomCompat.getSettingsIntent(activity, activity.getPackageName()),
                    SettingActivity.overlayRequestCode);
        } else {
            // Reached when switching off, or when switching on while the permission is already
            // held.
            activity.toggleService();
        }
    }
}
