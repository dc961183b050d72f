/*
 * Reports whether android.os.Build has a public method named hasSmartBar, found by reflection; any
 * lookup failure counts as absent.
 */
package com.galverix.glance.rom;

import android.os.Build;

import java.lang.reflect.Method;

public class SmartBarDetector {

    public static boolean isSmartBarAvailable() {
        boolean has = false;
        try {
            Method hasSmartBar = Build.class.getMethod("hasSmartBar");
            if (hasSmartBar != null) {
                has = true;
            }
        } catch (Exception e) {
        }
        return has;
    }
}
