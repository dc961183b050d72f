/*
 * Finds the next system alarm, formats it as a weekday plus time, and shows it in one of two alarm
 * TextViews of a given layout. updateAlarmView reads the "alarm_style" and "clock_main_style"
 * preferences and calls getNextAlarmTime. getNextAlarmTime chooses its source by Android version
 * and calls formatAlarmTime on newer versions. A null alarm string, or the "disable" style, hides
 * both views.
 */
package com.galverix.glance.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;

import java.util.Calendar;
import java.util.Locale;

public class AlarmHelper {

	/**
	 * The lint suppression covers getNextAlarmClock, which is only reached behind the runtime SDK
	 * check below.
	 */
	@SuppressLint("NewApi")
	public static String getNextAlarmTime(Context context) {
		String alarmString = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Before Lollipop the system setting already holds a formatted string, so it is
			// returned as is; it is null when the setting is absent.
			alarmString = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// getNextAlarmClock returns null when no alarm clock is scheduled, and alarmString
			// then stays null.
			AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
			if (info != null) {
				long triggerTime = info.getTriggerTime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(triggerTime);
				alarmString = formatAlarmTime(context, cal);
			}
		}
		return alarmString;
	}

	public static String formatAlarmTime(Context context, Calendar time) {
		// A skeleton lists fields, not their order: weekday, hour and minute, plus an AM/PM marker
		// for 12-hour time. The locale decides the final layout.
		String skeleton = "Ehma"; // 12 hour
		String pattern;
		// Only on this branch is the pattern built from the skeleton for the default locale.
		// Otherwise a fixed pattern string resource is chosen by the 12/24-hour setting.
		if (GlanceUtils.isJellyBeanMr2OrLater()) {
			if (DateFormat.is24HourFormat(context)) {
				skeleton = "EHm"; // 24 hours
			}
			pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
		} else {
			if (DateFormat.is24HourFormat(context)) {
				pattern = context.getString(R.string.time_only_skeleton_24hours);
			} else {
				pattern = context.getString(R.string.time_only_skeleton_12hours);
			}
		}
		// DateFormat.format returns a CharSequence, so it is cast to String here.
		return (String) DateFormat.format(pattern, time);
	}

	public static void updateAlarmView(Context context, View view) {
		PrefsManager prefs = GlanceApp.getSharedPrefWrapper(context);
		String strAlarmStyle = prefs.getString("alarm_style", "disable");

		TextView alarmView = (TextView) view.findViewById(R.id.alarm_time);

		TextView alarmHorizontalView = (TextView) view.findViewById(R.id.alarm_time_horizontal);

		// Any style other than "disable" shows the icon, and only "detail" also adds the time
		// text.
		if (!strAlarmStyle.equals("disable")) {
			String nextAlarm = getNextAlarmTime(context);
			if (nextAlarm != null) {

				Drawable alarmIcon = GlanceUtils.getDrawableCompat(context, R.drawable.alarm_icon);
				// Bounds are set to the intrinsic size because setCompoundDrawables, unlike its
				// WithIntrinsicBounds variant, draws nothing without bounds.
				alarmIcon.setBounds(0, 0, alarmIcon.getIntrinsicWidth(), alarmIcon.getIntrinsicHeight());
				alarmView.setCompoundDrawables(alarmIcon, null, null, null);
				alarmHorizontalView.setCompoundDrawables(alarmIcon, null, null, null);

				String clockStyle = prefs.getString("clock_main_style", AppConstants.CLOCK_DIGITAL);

				if (strAlarmStyle != null && strAlarmStyle.equals("detail")) {

					alarmView.setText(context.getString(R.string.alarm_template, nextAlarm));
					alarmView.setContentDescription(context.getResources().getString(R.string.alarm_set, nextAlarm));
					alarmHorizontalView.setText(context.getString(R.string.alarm_template, nextAlarm));
					alarmHorizontalView.setContentDescription(context.getResources().getString(R.string.alarm_set, nextAlarm));
				} else {
					// Other styles keep the icon but clear the text, so no time is shown.
					alarmView.setText("");
					alarmHorizontalView.setText("");
				}

				// Clock styles starting with "digital" use alarm_time and all others use
				// alarm_time_horizontal, so exactly one of the two views is visible.
				if (clockStyle.startsWith("digital")) {
					alarmView.setVisibility(View.VISIBLE);
					alarmHorizontalView.setVisibility(View.GONE);
				} else {
					alarmView.setVisibility(View.GONE);
					alarmHorizontalView.setVisibility(View.VISIBLE);
				}

			} else {
				alarmView.setVisibility(View.GONE);
				alarmHorizontalView.setVisibility(View.GONE);
			}
		} else {
			alarmView.setVisibility(View.GONE);
			alarmHorizontalView.setVisibility(View.GONE);
		}
	}
}
