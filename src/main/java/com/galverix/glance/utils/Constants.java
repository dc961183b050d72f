/*
 * Shared configuration values: preference file names and keys, layout and clock defaults,
 * background SKUs, corner action codes, request codes and broadcast action strings. Most fields
 * are public static but not final, so any code can reassign them at runtime and every reader then
 * sees the new value; the sensor keys, corner keys, action codes and the last five keys are final.
 * The three action codes also serve as indices into CornerHelper's icon array, so their values
 * must stay in step with that array's order.
 */
package com.galverix.glance.utils;

import android.view.View;

/**
 * Holds no instance state; every member is static and read directly through the class name.
 */
public class Constants {
    public static final String SENSOR_PROXIMITY     = "proximity";
    public static final String SENSOR_TABLE         = "table";
    public static final String SENSOR_SHAKE         = "shake";
    /**
     * Evaluates to "[proximity]", a bracketed list that holds only the proximity sensor key.
     */
    public static final String GLANCE_SENSOR_DEFAULT = "[" + SENSOR_PROXIMITY + "]";

    public static final String KEY_CORNER_ACTION = "corner_action";
    public static final String KEY_CORNER_ACTION_LEFT_TOP = "corner_top_left";
    public static final String KEY_CORNER_ACTION_LEFT_BOTTOM = "corner_bottom_left";
    public static final String KEY_CORNER_ACTION_RIGHT_TOP = "corner_top_right";
    public static final String KEY_CORNER_ACTION_RIGHT_BOTTOM = "corner_bottom_right";

    public static final String KEY_ALWAYS_ON_NOTIFICATION_ON = "always_on_when_notifications";
    public static final String KEY_ALWAYS_ON_NOTIFICATION_OFF = "off_always_on_when_notifications";

    /**
     * CornerHelper.perform switches on these codes, and getIconResource uses them as array
     * indices, so 0, 1 and 2 must match the icon order unlock, camera, dialer.
     */
    public static final int KEY_ACTION_UNLOCK = 0;
    public static final int KEY_ACTION_CAMERA = 1;
    public static final int KEY_ACTION_DIAL = 2;

    public static final int DEFAULT_INPOCKET_TIME = 5;
    public static String SHARED_PREFERENCE_NAME = "com.galverix.glance.settings";
    public static String SHARED_PREFERENCE_PURCHARSE = "com.galverix.glance.purcharse";

    public static String PREF_KEY_MIGRATED = "PREF_MIGRATED";

    public static int FOREGROUND_SERVICE = 88;
    public static int FOREGROUND_PENDING_INTENT_CODE = 6;
    public static int WAKEUP_PENDING_INTENT_CODE = 66;

    public static int MAX_LOADED_ICONS  =  180;

    public static String ALWAYS_ON_CHARGE = "on_charge";
    public static String ALWAYS_ON_USB = "on_usb";
    public static String ALWAYS_ON_AC = "on_ac";
    public static String ALWAYS_ON_WIRELESS = "on_wireless";
    public static String ALWAYS_ON_FOREVER = "forever";
    public static String ALWAYS_ON_DISABLED = "disabled";

    public static boolean SHOW_GLANCE_WHEN_OFF_SCREEN = false;

    public static String START_SERVICE_MANUALLY = "START_SERVICE_MANUALLY";
    public static String LAYOUT_BATTERY_POSITION_DEFAULT = "beside";
    /**
     * The default of 15 lies within the maximum of 20 defined below; changing either should keep
     * that relation.
     */
    public static int LAYOUT_SIZE_DEFAULT = 15;
    public static int LAYOUT_SIZE_MAX = 20;

    public static String LAYOUT_POSITION_MIDDLE = "middle";
    public static String LAYOUT_POSITION_RANDOM = "random";
    /**
     * Copies the reference held by LAYOUT_POSITION_RANDOM at class initialization, so reassigning
     * LAYOUT_POSITION_RANDOM later does not change this default.
     */
    public static String LAYOUT_POSITION_DEFAULT = LAYOUT_POSITION_RANDOM;
    public static String LAYOUT_CLOCK_DEFAULT = "digital";
    /**
     * A separate literal that happens to equal LAYOUT_BG_POSITION_MIDDLE; the two fields are not
     * linked, so changing one leaves the other as it is.
     */
    public static String LAYOUT_BG_POSITION_DEFAULT = "middle";
    public static String LAYOUT_BG_POSITION_MIDDLE = "middle";
    public static String LAYOUT_BG_POSITION_TOP = "top";
    public static String LAYOUT_BG_POSITION_BOTTOM = "bottom";
    public static String LAYOUT_BG_SKU_DEFAULT = "com_galverix_glance_background_background_lg_02";

    public static int LAYOUT_BG_SIZE_DEFAULT = 20;
    public static int CONTENT_BRIGHTNESS_DEFAULT = 60;
    public static String CLOCK_FORMAT_DEFAULT = "hm";
    public static String DATE_FORMAT_DEFAULT = "EEE, MMMM d";

    /**
     * Has the same value as GLANCE_TYPE_GLANCE but is a separate field. GLANCE_TYPE_FOREVER and
     * ALWAYS_ON_FOREVER also share the string "forever".
     */
    public static String GLANCE_TYPE_DEFAULT         = "glance";
    public static String GLANCE_TYPE_GLANCE          = "glance";
    public static String GLANCE_TYPE_DISABLE         = "disable";
    public static String GLANCE_TYPE_FOREVER         = "forever";

    public static boolean isDeveloperMode = false;
    public static boolean isEnableWakelock = false;
    /**
     * Computed once, when the class is first loaded, from View.generateViewId(), so its value is a
     * numeric string that is not fixed in source and depends on how many ids were generated before
     * that moment.
     */
    public static String BACKGROUND_SKU_CUSTOM = String.valueOf(View.generateViewId());
    public static String SKU_CUSTOM_BACKGROUND = "com_galverix_glance_background_custom";

    /**
     * The first entry is whatever LAYOUT_BG_SKU_DEFAULT held when the array was built; reassigning
     * that field later does not update the array.
     */
    public static String[] SKU_FREE = { LAYOUT_BG_SKU_DEFAULT, "com_galverix_glance_background_background_ss1", "com_galverix_glance_background_background_ss2", "com_galverix_glance_background_background_batman", "com_galverix_glance_background_background_05"};

    //intents
    public static String GLANCE_INTENT_START_SERVICE 	      = "com.galverix.glance.START_SERVICE";
    public static String GLANCE_INTENT_STOP_SERVICE          = "com.galverix.glance.STOP_SERVICE";

    public static String GLANCE_INTENT_INACTIVE_CHANGED 		  = "com.galverix.glance.INACTIVE_CHANGED";
    public static String GLANCE_INACTIVE_CHANGED_STATE         = "inactive_state_changed";
    public static String GLANCE_INACTIVE_CHANGED_START         = "inactive_start_changed";
    public static String GLANCE_INACTIVE_CHANGED_END           = "inactive_end_changed";

    public static String GLANCE_INTENT_HALT_SERVICE           = "com.galverix.glance.HALT_SERVICE";
    public static String GLANCE_INTENT_RESUME_SERVICE         = "com.galverix.glance.RESUME_SERVICE";
    public static String GLANCE_INTENT_HALT_PROCESSED           = "com.galverix.glance.HALT_PROCESSED";
    public static String GLANCE_INTENT_RESUME_PROCESSED         = "com.galverix.glance.RESUME_PROCESSED";
    public static String GLANCE_INTENT_VIEW_GONE              = "com.galverix.glance.VIEW_GONE";
    public static String GLANCE_INTENT_HIDE_OVERLAY_VIEW    = "com.galverix.glance.HIDE_OVERLAY_VIEW";
    public static String GLANCE_INTENT_USER_LEAVE_HINT      = "com.galverix.glance.USER_LEAVE_HINT";
    public static String GLANCE_INTENT_TURN_OFF_SCREEN      = "com.galverix.glance.TURN_OFF_SCREEN";

    public static String GLANCE_INTENT_REMIDER           = "com.galverix.glance.REMIDER_NOTIFICATION";
    public static int GLANCE_INTENT_REMIDER_ID       = 2;


    public static final String URL = "url";
    public static final String IMAGE = "image";
    public static final String ZOOM = "zoom";
    public static final String IS_VIDEO = "isVideo";
    public static final String IS_LOCKED = "isLocked";
}
