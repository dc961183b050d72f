/*
 * Builds the app's device admin component name from the application context, so the name is the
 * same whatever context the caller passes.
 */
package com.galverix.glance.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin of the app (policy res/xml/device_admin.xml, force-lock): lets OverlayService turn
 * the screen off with DevicePolicyManager.lockNow().
 */
public class AdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }
}
