/*
 * Companion activity for the overlay window. It listens for ACTION_VIEW_GONE to close itself. When
 * the user leaves it with Home, it sends ACTION_USER_LEAVE_HINT and then finishes.
 */
package com.galverix.glance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;

/**
 * Transparent activity that OverlayService starts under the overlay window when home_button is
 * set: pressing Home leaves it, and it tells the service to hide the overlay. It finishes when the
 * overlay is gone.
 */
public class DummyOverlayActivity extends Activity {

    /**
     * Any ACTION_VIEW_GONE ends the activity; the intent's contents are not read.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver is active for the
        // activity's whole life.
        GlanceUtils.registerAppReceiver(this, receiver, new IntentFilter(AppConstants.ACTION_VIEW_GONE));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Sent before finish so the service hears the Home press even though this activity is
        // closing.
        sendBroadcast(new Intent(AppConstants.ACTION_USER_LEAVE_HINT));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy; the receiver was registered in onCreate, so it is
        // always registered at this point.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
