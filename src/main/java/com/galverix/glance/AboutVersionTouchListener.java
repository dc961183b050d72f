/*
 * A GestureDetector watches all touches on the view and acts only on a double tap. Each double tap
 * flips one static switch: Logger.LOGGING_ENABLED for "logging", AppConstants.wakelockEnabled for
 * anything else. It then shows a toast with the new state and sends a "com.galverix.glance"
 * broadcast carrying the action and the switch's value.
 */
package com.galverix.glance;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;

/**
 * A double tap on the version text of SettingActivity's about dialog turns logging on or off, in
 * the app and (by broadcast) in the running service.
 */
class AboutVersionTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    AboutVersionTouchListener(SettingActivity activity) {
        this(activity, "logging");
    }

    /** action: "logging", or "wakelock" for the service's wakelock. */
    AboutVersionTouchListener(final SettingActivity activity, final String action) {
        // The detector keeps the activity for the toasts and the broadcast, so the listener lives
        // only as long as that activity.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Intent intent = new Intent("com.galverix.glance");
                intent.putExtra("action", action);
                // Every action other than "logging" falls to the wakelock branch.
                if (action.equals("logging")) {
                    Toast.makeText(activity, Logger.LOGGING_ENABLED ? "Logging is disable" : "Logging is enabled",
                            Toast.LENGTH_SHORT).show();
                    // The extra holds the state from before the flip, while the toast names the
                    // state after it. If logging was on, the toast says disabled and "log" carries
                    // true.
                    intent.putExtra("log", Logger.LOGGING_ENABLED);
                    Logger.LOGGING_ENABLED = !Logger.LOGGING_ENABLED;
                } else {
                    Toast.makeText(activity, AppConstants.wakelockEnabled ? "Wakelock is disable" : "Wakelock is enabled",
                            Toast.LENGTH_SHORT).show();
                    intent.putExtra("enable", AppConstants.wakelockEnabled);
                    AppConstants.wakelockEnabled = !AppConstants.wakelockEnabled;
                }
                activity.sendBroadcast(intent);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's return value is ignored. onDoubleTap fires from inside this call.
        gestureDetector.onTouchEvent(event);
        // Returning true consumes every event, so the view keeps receiving the rest of the gesture
        // that the second tap needs, and its own touch handling never runs.
        return true;
    }
}
