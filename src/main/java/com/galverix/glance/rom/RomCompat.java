/*
 * Picks one overlay-permission strategy when the class is first loaded and sends both static calls
 * through it. RomCompatImpl answers whether the app may draw over other apps and which settings
 * screen to open for that permission. The choice is fixed for the life of the process, so every
 * call sees the same implementation.
 */
package com.galverix.glance.rom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.galverix.glance.util.Logger;

public final class RomCompat {
    interface RomCompatImpl {
        boolean hasOverlayPermission(Context context);
        Intent getSettingsIntent(Context context, String packageName);
    }

    /**
     * Set only by the static initializer below; the static methods assume it is non-null.
     */
    static RomCompatImpl impl;

    public static Intent getSettingsIntent(Context context, String packageName) {
        return impl.getSettingsIntent(context, packageName);
    }

    public static boolean hasOverlayPermission(Context context) {
        return impl.hasOverlayPermission(context);
    }

    static {
        // The checks run in order and the first match wins: API 23 and later always use the
        // Settings-based check, even on devices that the later probes would match.
        if (Build.VERSION.SDK_INT >= 23) {// Marshmallow
            Logger.debug("MarshmallowRomCompatImpl init");
            impl = new MarshmallowRomCompat();
        } else if (SmartBarDetector.isSmartBarAvailable()) {
            impl = new SmartBarRomCompat();
        } else if (OverlaySettings.isSupportedRom()) {
            impl = new MiuiRomCompat();
        } else {
            impl = new DefaultRomCompat();
        }
    }

    static class DefaultRomCompat implements RomCompatImpl {

        /**
         * Builds an intent for this app's details screen in system settings, using a package: URI
         * built from the given name.
         */
        public Intent buildDetailsIntent(Context context, String packageName) {
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent;
        }

        @Override
        public boolean hasOverlayPermission(Context context) {
            // Treats the overlay permission as an ordinary manifest permission grant.
            return ContextCompat.checkSelfPermission(context, "android.permission.SYSTEM_ALERT_WINDOW") == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public Intent getSettingsIntent(Context context, String packageName) {
            // This path has no dedicated screen, so callers receive null.
            return null;
        }

    }

    @TargetApi(23)
    static class MarshmallowRomCompat extends DefaultRomCompat {
        @Override
        public boolean hasOverlayPermission(Context context) {
            Logger.debug("hasFloatWindowPermission: " + Settings.canDrawOverlays(context));
            // From API 23 the overlay permission is granted per app in settings, and
            // Settings.canDrawOverlays reports that grant.
            return Settings.canDrawOverlays(context);
        }

        @Override
        public Intent getSettingsIntent(Context context, String packageName) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+packageName));
        }
    }

    static class SmartBarRomCompat extends BaseRomCompat {

        /**
         * Keeps the inherited manifest-permission check but sends the user to the app details
         * screen.
         */
        @Override
        public Intent getSettingsIntent(Context context, String packageName) {
            return buildDetailsIntent(context, packageName);
        }
    }

    static class MiuiRomCompat extends BaseRomCompat {
        @Override
        public boolean hasOverlayPermission(Context context) {
            return OverlaySettings.hasOverlayPermission(context);
        }

        @Override
        public Intent getSettingsIntent(Context context, String packageName) {
            return OverlaySettings.getSettingsIntent(context, packageName);
        }
    }

    static class BaseRomCompat extends DefaultRomCompat {
    }

}
