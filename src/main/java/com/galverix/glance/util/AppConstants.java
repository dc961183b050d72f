/*
 * Holds the app's shared settings: preference file names and keys, default values, request and
 * notification codes, intent action and extra names, and lookup tables such as font scales and
 * background ids. Apart from the two donation arrays, every field is public, static and non-final.
 * Any code can reassign them at run time, and every reader in the process sees the change. Even
 * the final donation arrays can have their elements replaced. The map and array tables are filled
 * while the class loads.
 */
package com.galverix.glance.util;

import android.view.View;

import java.util.HashMap;

public class AppConstants {

	/**
	 * Process-wide flag kept in this class, not in preferences, so it starts false on every
	 * process start; glanceWhenOffScreen works the same way.
	 */
	public static boolean wakelockEnabled = false;
	public static String SETTINGS_PREFS_NAME = "com.galverix.glance.settings";
	public static String PURCHASE_PREFS_NAME = "com.galverix.glance.purcharse";
	public static String MIGRATED_PREF_KEY = "PREF_MIGRATED";
	//default values
	public static int FOREGROUND_NOTIFICATION_ID = 88;
	/**
	 * Kept apart from REMINDER_REQUEST_CODE (2), WAKE_REQUEST_CODE (3) and
	 * OVERLAY_PERMISSION_REQUEST_CODE (102), so the code values never coincide.
	 */
	public static int FOREGROUND_PENDING_INTENT_CODE = 6;
	public static int DEFAULT_ALPHA = 66;
    public static int DEFAULT_TIMEOUT = 180;
    public static String TRIGGER_ON_CHARGE = "on_charge";
    public static String TRIGGER_ON_USB = "on_usb";
    public static String TRIGGER_ON_AC = "on_ac";
    public static String TRIGGER_ON_WIRELESS ="on_wireless";
	/**
	 * DURATION_FOREVER and MODE_FOREVER both hold "forever", so either constant matches the same
	 * stored value.
	 */
	public static String DURATION_FOREVER = "forever";
	public static String DURATION_DISABLED = "disabled";

	public static boolean glanceWhenOffScreen = false;
	public static String START_SERVICE_MANUALLY_KEY = "START_SERVICE_MANUALLY";
	/**
	 * Differs from FOREGROUND_NOTIFICATION_ID (88); posting a notification with the same id would
	 * replace the other one.
	 */
	public static int WAKE_NOTIFICATION_ID = 1010201;

	//consts for reference
	public static String POSITION_BESIDE = "beside";


    public static int DEFAULT_SIZE_SMALL = 15;
	public static int DEFAULT_SIZE_LARGE = 20;
	/**
	 * ALIGN_MIDDLE, VERTICAL_MIDDLE and HORIZONTAL_MIDDLE all hold "middle", and STYLE_RANDOM and
	 * COLOR_RANDOM both hold "random", so a stored value alone does not tell which constant wrote
	 * it.
	 */
	public static String ALIGN_MIDDLE="middle";
	public static String STYLE_RANDOM="random";
	public static String COLOR_RANDOM="random";
	public static String CLOCK_DIGITAL = "digital";
	public static String VERTICAL_MIDDLE="middle";
	public static String HORIZONTAL_MIDDLE="middle";
	public static String POSITION_TOP="top";
	public static String POSITION_BOTTOM="bottom";
	public static String DEFAULT_BACKGROUND_ID = "com_galverix_glance_background_background_lg_02";
	public static int DEFAULT_BACKGROUND_SIZE = 20;
	public static int DEFAULT_BRIGHTNESS = 60;
	public static String CLOCK_FORMAT_HM="hm";
	/**
	 * SimpleDateFormat pattern: abbreviated weekday name, a comma, abbreviated month name, then
	 * the day of month without zero padding; the names follow the formatter's locale.
	 */
	public static String DATE_PATTERN = "EEE, MMM d";
	/**
	 * Same text as MODE_GLANCE, so the default mode compares equal to the glance mode.
	 */
	public static String DEFAULT_GLANCE_MODE="glance";
	public static String MODE_GLANCE="glance";
	public static String MODE_DISABLE="disable";
	public static String MODE_FOREVER = "forever";
	/**
	 * Computed once when the class loads, so it stays fixed for the whole process but can differ
	 * from one process start to the next.
	 */
	public static String GENERATED_VIEW_ID = String.valueOf(View.generateViewId());
	public static String CUSTOM_BACKGROUND_ID = "com_galverix_glance_background_custom";
	/**
	 * DEFAULT_BACKGROUND_ID is the first entry; CUSTOM_BACKGROUND_ID is not in the array, so a
	 * search of this array never finds it.
	 */
	public static String [] BACKGROUND_IDS = { DEFAULT_BACKGROUND_ID, "com_galverix_glance_background_background_ss1", "com_galverix_glance_background_background_ss2", "com_galverix_glance_background_background_batman", "com_galverix_glance_background_background_05" };


	/**
	 * The first three ids of DONATION_SKUS_ALL, in the same order.
	 */
	public static final String[] DONATION_SKUS_LARGE =  { "com.galverix.glance.donate.fifty_dolar", "com.galverix.glance.donate.twenty_dolar", "com.galverix.glance.donate.ten_dolar" };
	public static final String[] DONATION_SKUS_ALL = {"com.galverix.glance.donate.fifty_dolar", "com.galverix.glance.donate.twenty_dolar", "com.galverix.glance.donate.ten_dolar", "com.galverix.glance.donate.five_dolar", "com.galverix.glance.donate.two_dolar", "com.galverix.glance.donate.five_dolar_1"};
	/**
	 * Action names carry the package as prefix; a sender and a receiver match only when both use
	 * the same constant.
	 */
	public static String ACTION_START_SERVICE = "com.galverix.glance.START_SERVICE";
	public static String ACTION_STOP_SERVICE = "com.galverix.glance.STOP_SERVICE";
	public static String ACTION_INACTIVE_CHANGED = "com.galverix.glance.INACTIVE_CHANGED";
	public static String ACTION_HALT_SERVICE = "com.galverix.glance.HALT_SERVICE";
	public static String ACTION_RESUME_SERVICE = "com.galverix.glance.RESUME_SERVICE";
	public static String ACTION_HALT_PROCESSED = "com.galverix.glance.HALT_PROCESSED";
	public static String ACTION_RESUME_PROCESSED = "com.galverix.glance.RESUME_PROCESSED";
	public static String ACTION_VIEW_GONE = "com.galverix.glance.VIEW_GONE";
    public static String ACTION_VIEW_GONE_OREO = "com.galverix.glance.VIEW_GONE_OREO";
    public static String ACTION_VIEW_SHOW_UP = "com.galverix.glance.VIEW_SHOW_UP";
	public static String EXTRA_INACTIVE_STATE = "inactive_state_changed";
	public static String EXTRA_INACTIVE_START = "inactive_start_changed";
	public static String EXTRA_INACTIVE_END = "inactive_end_changed";
	public static String ACTION_HIDE_OVERLAY_VIEW = "com.galverix.glance.HIDE_OVERLAY_VIEW";
	public static String ACTION_USER_LEAVE_HINT = "com.galverix.glance.USER_LEAVE_HINT";
	public static String ACTION_TURN_OFF_SCREEN = "com.galverix.glance.TURN_OFF_SCREEN";
    public static String ACTION_OR_CHG_OREO = "com.galverix.glance.OR_CHG_OREO";
    public static String ACTION_REMINDER_NOTIFICATION = "com.galverix.glance.REMIDER_NOTIFICATION";

	public static int REMINDER_REQUEST_CODE = 2;
	public static int WAKE_REQUEST_CODE = 3;

	/**
	 * The static block below replaces this map with a new one right after this initializer runs,
	 * because static initializers run in textual order; readers get the block's map.
	 */
	public static HashMap<String, Double> FONT_SCALES = new HashMap<String, Double>();
	static {
		FONT_SCALES = new HashMap<String, Double>();
		// Lookups must match the key exactly, case included; get on an unlisted name returns null,
		// and unboxing that null throws NullPointerException.
		FONT_SCALES.put("default", 0.75d);
		FONT_SCALES.put("sans_serif_thin", 0.75d);
		FONT_SCALES.put("digital_1", 1.1d);

		FONT_SCALES.put("TimesNewRoman", 0.75d);
		FONT_SCALES.put("BlackJack", 0.5d);
		FONT_SCALES.put("BostonTraffic", 0.9d);

		FONT_SCALES.put("CarbonBlade", 0.9d);
		FONT_SCALES.put("Echelon", 0.7d);
		FONT_SCALES.put("GamePlan", 0.9d);

		FONT_SCALES.put("GraveDigger", 0.75d);
		FONT_SCALES.put("IsaacScript", 0.76d);
		FONT_SCALES.put("NinjaPenguin", 0.65d);

		FONT_SCALES.put("Rafika", 0.72d);
		FONT_SCALES.put("Royal", 0.88d);
		FONT_SCALES.put("Russian", 0.8d);

		FONT_SCALES.put("Samurai", 0.9d);
		FONT_SCALES.put("Scarface", 0.9d);
		FONT_SCALES.put("Shanghai", 0.76d);

		FONT_SCALES.put("Square", 0.83d);
		FONT_SCALES.put("WashingtonText", 0.75d);

	}

	public static String[] ALARM_CLOCK_PACKAGES = {
			"com.android.deskclock",
			"com.android.alarmclock",
			"com.samsung.sec.android.clockpackage.alarm",
			"com.htc.android.worldclock",
			"com.sonyericsson.alarm",
			"zte.com.cn.alarmclock",
			"com.motorola.blur.alarmclock",
			"com.urbandroid.sleep.alarmclock",
			"com.splunchy.android.alarmclock",
			"com.lge.alarm.alarmclocknew"
	};
	/**
	 * Request code for the overlay permission screen; other requests for a result must use a
	 * different code or their results are taken for this one.
	 */
	public static int OVERLAY_PERMISSION_REQUEST_CODE = 102;
	public static String SETTING_AUTO_BRIGHTNESS = "com.galverix.glance.auto_brightness";
	public static String SETTING_AUTO_ROTATE = "com.galverix.glance.auto_rotate";
	public static String SETTING_ALWAYS_ON = "com.galverix.glance.always_on";
}
