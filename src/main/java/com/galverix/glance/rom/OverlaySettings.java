/*
 * Static helpers for a ROM's own overlay switch. isSupportedRom detects the ROM from build
 * properties. hasOverlayPermission reads the app op through checkOp, found by reflection.
 * getSettingsIntent builds the intent for the ROM's permission editor for a package.
 */
package com.galverix.glance.rom;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galverix.glance.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Overlay permission on ROMs that gate "display pop-up window" behind their own switch below API 23
 * (MIUI): the switch is the SYSTEM_ALERT_WINDOW app op, and the ROM's permission editor sets it.
 */
public final class OverlaySettings {
    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private OverlaySettings() {
    }

    /** MIUI names its version in build.prop. */
    public static boolean isSupportedRom() {
        try {
            BuildProperties props = BuildProperties.load();
            // Either property being present is enough; a property file that cannot be read means
            // not supported.
            return props.getProperty("ro.miui.ui.version.name") != null
                    || props.getProperty("ro.miui.ui.version.code") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads the app op; where it cannot be read (before API 19) the permission counts as held. */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The int-op checkOp is not public in the SDK, so it is found by reflection; any
            // failure, including a missing method, is logged and counts as not held.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName());
            // Every mode but MODE_ALLOWED, such as ignored or errored, counts as not held.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Logger.error("hasOverlayPermission: " + e.getMessage());
        }
        return false;
    }

    /** The ROM's permission editor for packageName. */
    public static Intent getSettingsIntent(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", packageName);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
