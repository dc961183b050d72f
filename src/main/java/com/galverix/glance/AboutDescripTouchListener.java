/*
 * Reuses the version listener's double-tap handling, but with the wakelock action instead of
 * logging.
 */
package com.galverix.glance;

/**
 * A double tap on the app text of SettingActivity's about dialog turns the service's wakelock on
 * or off.
 */
class AboutDescripTouchListener extends AboutVersionTouchListener {
    AboutDescripTouchListener(SettingActivity activity) {
        super(activity, "wakelock");
    }
}
