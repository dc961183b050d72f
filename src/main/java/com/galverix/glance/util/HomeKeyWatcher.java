/*
 * Turns the system's close-system-dialogs broadcast into a Callback when the broadcast's reason
 * extra is "homekey". setListener creates the receiver, so it must run before register; calling
 * register without a listener does nothing.
 */
package com.galverix.glance.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {
    private HomeKeyReceiver receiver;
    private Context context;
    private IntentFilter filter;
    private Callback listener;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void register() {
        if (receiver != null)
            context.registerReceiver(receiver, filter);
    }

    /**
     * A second call builds a new receiver; a receiver that is already registered stays registered
     * and can no longer be unregistered through this object.
     */
    public void setListener(Callback listener) {
        this.listener = listener;
        this.receiver = new HomeKeyReceiver();
    }

    /**
     * Calling this without a matching register makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void unregister() {
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        final String REASON_KEY = "reason";
        final String HOME_REASON = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(REASON_KEY);
                // Broadcasts without a reason extra are ignored; other reasons are logged but
                // trigger no callback.
                if (reason != null) {
                    Logger.errorWithTag("hg", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals(HOME_REASON)) {
                            listener.onHomeKeyPressed();
                        }
                    }
                }
            }
        }
    }

    public interface Callback {
        void onHomeKeyPressed();
    }
}
