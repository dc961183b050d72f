/*
 * Shows the next system alarm on a lock-style content view. refreshAlarm reads the "alarm_style"
 * and "clock_style" preferences, asks getNextAlarm for a formatted time, and updates two
 * alternative alarm text views. Before API 21, getNextAlarm reads the preformatted system setting;
 * from API 21 it formats the AlarmManager's next alarm clock through getFormattedTime.
 * getFormattedTime picks a weekday-plus-time pattern that matches the device's 12/24-hour setting.
 */
package com.galverix.glance.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.R;

import java.util.Calendar;
import java.util.Locale;

public class AlarmUtils {
	
	/**
	 * At most one of the two alarm views stays visible: nextAlarm for clock styles starting with
	 * "digital", nextAlarm1 otherwise. Both are hidden when the style is "disable" or no alarm is
	 * set. Style "detail" fills the views with the alarm text and an accessibility description;
	 * any other enabled style shows only the icon with empty text.
	 */
	@SuppressWarnings("deprecation")
	public static void refreshAlarm(Context context, View mContentView) {
		SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME);
		String alarmStyle = sharedPref.getString("alarm_style", "disable");
		TextView nextAlarmView = (TextView) mContentView.findViewById(R.id.nextAlarm);
		TextView nextAlarmView1 = (TextView) mContentView.findViewById(R.id.nextAlarm1);
		if (!alarmStyle.equals("disable")) {
			String alarm = getNextAlarm(context);
			if (alarm != null) {
				// The same drawable instance goes on both views. Its bounds are set by hand
				// because setCompoundDrawables, unlike the WithIntrinsicBounds variant, relies on
				// bounds already being set.
				Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_alarm_small);
				img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
				nextAlarmView.setCompoundDrawables(img, null, null, null);
				nextAlarmView1.setCompoundDrawables(img, null, null, null);
				String clockStyle = sharedPref.getString("clock_style", Constants.LAYOUT_CLOCK_DEFAULT);
				if (alarmStyle != null && alarmStyle.equals("detail")) {
					nextAlarmView.setText(context.getString(R.string.control_set_alarm_with_existing, alarm));
					nextAlarmView.setContentDescription(context.getResources().getString(R.string.next_alarm_description, alarm));
					
					nextAlarmView1.setText(context.getString(R.string.control_set_alarm_with_existing, alarm));
					nextAlarmView1.setContentDescription(context.getResources().getString(R.string.next_alarm_description, alarm));
				} else {
					nextAlarmView.setText("");
					nextAlarmView1.setText("");
				}
				if (clockStyle.startsWith("digital")) {
					nextAlarmView.setVisibility(View.VISIBLE);
					nextAlarmView1.setVisibility(View.GONE);
				} else {
					nextAlarmView.setVisibility(View.GONE);
					nextAlarmView1.setVisibility(View.VISIBLE);
				}
			} else {
				nextAlarmView.setVisibility(View.GONE);
				nextAlarmView1.setVisibility(View.GONE);
			}
		} else {
			nextAlarmView.setVisibility(View.GONE);
			nextAlarmView1.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns null when no alarm is found, and refreshAlarm relies on that to hide both views.
	 */
	@SuppressWarnings("deprecation")
	public static String getNextAlarm(Context context) {
		String timeString = null;
		if (Build.VERSION.SDK_INT < 21){
			timeString = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		} else {
			AlarmManager.AlarmClockInfo info = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
            if (info != null) {
                final long triggerTime = info.getTriggerTime();
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeInMillis(triggerTime);
                timeString = getFormattedTime(context, mCalendar);
            }
		}
		
		return timeString;
	}
	
	/**
	 * From JB MR2 onward the pattern is built from a skeleton, so the locale decides field order
	 * and separators. "EHm" asks for weekday, 24-hour hour and minute; "Ehma" uses a 12-hour hour
	 * plus the AM/PM marker. Older releases fall back to the app's own format strings.
	 */
	public static String getFormattedTime(Context context, Calendar time) {
        if (CommonUtils.isJBMR2OrLater()) {
            String skeleton;
            if (DateFormat.is24HourFormat(context)) {
                skeleton = "EHm";
            } else {
                skeleton = "Ehma";
            }
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        	return (String) DateFormat.format(pattern, time);
        }
        return (String) DateFormat.format(DateFormat.is24HourFormat(context) ? 
        		context.getString(R.string.weekday_time_format_24_mode) : context.getString(R.string.weekday_time_format_12_mode), time);
    }
}
