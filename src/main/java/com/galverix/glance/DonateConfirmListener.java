/*
 * Reads the checked radio button of the donate dialog and hands its resource entry name to
 * SettingActivity.startPurchase as the product to buy.
 */
package com.galverix.glance;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.galverix.glance.util.Logger;

/**
 * OK button of SettingActivity's donate dialog: buys the option checked in the dialog.
 */
class DonateConfirmListener implements DialogInterface.OnClickListener {
    private final SettingActivity activity;
    private final DonateView donateView;

    DonateConfirmListener(SettingActivity activity, DonateView donateView) {
        this.activity = activity;
        this.donateView = donateView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // the resource entry name of the checked radio button is the product id
            RadioGroup group = (RadioGroup) donateView.findViewById(R.id.group);
            // With nothing checked, getCheckedRadioButtonId returns -1. getResourceEntryName then
            // throws, the throw is logged below, and no purchase starts.
            activity.startPurchase(activity.getResources().getResourceEntryName(group.getCheckedRadioButtonId()));
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Outside the try, so the dialog closes even when the lookup or the purchase call fails.
        dialog.dismiss();
    }
}
