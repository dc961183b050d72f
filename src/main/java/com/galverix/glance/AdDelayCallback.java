/*
 * SettingActivity posts a message to a handler built with this callback. When the message is
 * handled, the ad is requested and the banner is shown.
 */
package com.galverix.glance;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galverix.glance.util.Logger;

/**
 * Loads and shows SettingActivity's ad banner, a moment after the screen comes up.
 */
class AdDelayCallback implements Handler.Callback {
    private final SettingActivity activity;

    AdDelayCallback(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            AdView adView = (AdView) activity.findViewById(R.id.adView);
            // Layouts without the banner view are skipped.
            if (adView != null) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // True marks the message as handled, even when loading failed and was only logged.
        return true;
    }
}
