/*
 * Arms daily alarms that start and end the inactive-hours window, and reacts to broadcasts that
 * switch the window on, off or change it. scheduleEnter arms a halt broadcast and scheduleLeave
 * arms a resume broadcast. On API 19+ these alarms fire once, so the HALT_PROCESSED and
 * RESUME_PROCESSED branches of onReceive re-arm them. Times come from "HH:mm" strings in
 * inactive_hours_from and inactive_hours_to, and the inactive_hours flag decides whether alarms
 * are armed or cancelled. The alarmManager and prefs fields are filled on the first onReceive, and
 * cancelAlarm relies on alarmManager being set by then.
 */
package com.galverix.glance.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;
import com.galverix.glance.service.OverlayService;

import java.util.Calendar;

public class InactiveModeReceiver extends BroadcastReceiver {

	private PrefsManager prefs;
	/**
	 * Together with the action, these request codes identify the halt and resume PendingIntents,
	 * so cancelAlarm can rebuild an equal one to cancel.
	 */
	private static int enterRequestCode = 0, leaveRequestCode = 1;

	private AlarmManager alarmManager;

	private void cancelAlarms(Context context) {
		cancelAlarm(context, AppConstants.ACTION_HALT_SERVICE, enterRequestCode);
		cancelAlarm(context, AppConstants.ACTION_RESUME_SERVICE, leaveRequestCode);
	}

	/**
	 * Arms the resume alarm for toHour:toMinute, today if that time is still ahead, otherwise
	 * tomorrow.
	 */
	@SuppressLint("NewApi") private void scheduleLeave(Context context, int toHour, int toMinute) {
		try {
			Logger.debug("Schedule leave inactive mode at " + toHour + ":" + toMinute);
			long now = System.currentTimeMillis();
			AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, toHour);
			calendar.set(Calendar.MINUTE, toMinute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			try {
			  Thread.sleep(10);
			} catch (Exception e) { }
			// Time already passed today: schedule for tomorrow
			if ((now - 50) >= calendar.getTimeInMillis()) {
				// Reached only when the target is at least 50 ms behind now. At 09:00 a target of
				// 08:00 moves to tomorrow, while at 07:30 it stays today. A target only a few ms
				// behind now also stays today, so that alarm fires at once.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			cancelAlarm(context, AppConstants.ACTION_RESUME_SERVICE, leaveRequestCode);
			Intent intent = new Intent();
			intent.setAction(AppConstants.ACTION_RESUME_SERVICE);
			// Extras are not compared when matching PendingIntents, so cancelAlarm finds this one
			// from the action and request code alone.
			intent.putExtra("is_scheduler", true);
			PendingIntent pendingI= PendingIntent.getBroadcast(context,
					leaveRequestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (android.os.Build.VERSION.SDK_INT >= 19) {
			  // setExact fires once, and the daily repeat comes from re-arming on
			  // RESUME_PROCESSED; before API 19, setRepeating with a one-day interval repeats by
			  // itself.
			  alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingI);
			} else {
			  alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingI);
			}
		} catch (Exception e) {
			Logger.logException(e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds a PendingIntent equal to the scheduled one and cancels both it and its alarm. If
	 * none existed, getBroadcast creates one that is cancelled straight away.
	 */
	private void cancelAlarm(Context context, String action, int requestCode) {
		Intent intent = new Intent();
		intent.setAction(action);
		PendingIntent pendingI= PendingIntent.getBroadcast(context,
				requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		pendingI.cancel();
		alarmManager.cancel(pendingI);
	}

	/**
	 * Same today-or-tomorrow rule as scheduleLeave, but arms the halt action under
	 * enterRequestCode.
	 */
	@SuppressLint("NewApi") private void scheduleEnter(Context context, int toHour, int toMinute) {
		try {
			Logger.debug("Schedule enter inactive mode at " + toHour + ":" + toMinute);
			long now = System.currentTimeMillis();
			AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, toHour);
			calendar.set(Calendar.MINUTE, toMinute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			try {
			  Thread.sleep(10);
			} catch (Exception e) { }
			// Time already passed today: schedule for tomorrow
			if ((now - 50) >= calendar.getTimeInMillis()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			cancelAlarm(context, AppConstants.ACTION_HALT_SERVICE, enterRequestCode);
			Intent intent = new Intent();
			intent.setAction(AppConstants.ACTION_HALT_SERVICE);
			intent.putExtra("is_scheduler", true);
			PendingIntent pendingI= PendingIntent.getBroadcast(context,
					enterRequestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (android.os.Build.VERSION.SDK_INT >= 19) {
			  alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingI);
			} else {
			  alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingI);
			}
		} catch (Exception e) {
			Logger.logException(e.getMessage(), e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (alarmManager == null) {
				alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			}
			if (prefs == null) {
				prefs = GlanceApp.getSharedPrefWrapper(context);
			}
			if (AppConstants.ACTION_START_SERVICE.equals(intent.getAction())) {
				if (prefs.getBoolean("inactive_hours", false)) {
					String from = prefs.getString("inactive_hours_from", "23:00");
					String to = prefs.getString("inactive_hours_to", "08:00");
					String[] partsFrom = from.split(":");
					String[] partsTo = to.split(":");
					scheduleEnter(context, Integer.parseInt(partsFrom[0]), Integer.parseInt(partsFrom[1]));
					scheduleLeave(context, Integer.parseInt(partsTo[0]), Integer.parseInt(partsTo[1]));
					// If now already falls inside the window, halt is sent at once, because the
					// enter alarm just armed points to the next start time.
					if (GlanceUtils.isInTimeRangeParts(partsFrom, partsTo, 0.5f)) {
						intent = new Intent();
						intent.setAction(AppConstants.ACTION_HALT_SERVICE);
						context.sendBroadcast(intent);
					}
				} else {
					cancelAlarms(context);
				}
			} else if (AppConstants.ACTION_STOP_SERVICE.equals(intent.getAction())) {
				cancelAlarms(context);
			} else if (AppConstants.ACTION_INACTIVE_CHANGED.equals(intent.getAction())) {
				if (GlanceUtils.isServiceRunning(context, OverlayService.class)) {
					Bundle extras = intent.getExtras();
					// With empty defaults, a missing time splits to one empty part and parseInt
					// throws, and the outer catch logs it.
					String[] partsFrom = prefs.getString("inactive_hours_from", "").split(":");
					String[] partsTo = prefs.getString("inactive_hours_to", "").split(":");
					Boolean inactiveState = extras.getBoolean(AppConstants.EXTRA_INACTIVE_STATE);
					String inactiveStart = extras.getString(AppConstants.EXTRA_INACTIVE_START);
					String inactiveEnd = extras.getString(AppConstants.EXTRA_INACTIVE_END);
					// The extras only flag what changed, and the times always come from prefs. A
					// true state re-arms or cancels both alarms according to the inactive_hours
					// flag; otherwise only the side whose start or end extra is present is
					// re-armed.
					if (inactiveState) {
						if (prefs.getBoolean("inactive_hours", false)) {
							scheduleEnter(context, Integer.parseInt(partsFrom[0]), Integer.parseInt(partsFrom[1]));
							scheduleLeave(context, Integer.parseInt(partsTo[0]), Integer.parseInt(partsTo[1]));
						} else {
							cancelAlarms(context);
						}
					} else {
						if (inactiveStart != null ) {
							scheduleEnter(context, Integer.parseInt(partsFrom[0]), Integer.parseInt(partsFrom[1]));
						}
						if (inactiveEnd != null ) {
							scheduleLeave(context, Integer.parseInt(partsTo[0]), Integer.parseInt(partsTo[1]));
						}
					}
					// After any change the matching state is applied at once: halt when inactive
					// hours are on and now is inside the window, resume otherwise.
					if (inactiveState || inactiveStart != null || inactiveEnd != null) {
						intent = new Intent();
						if (prefs.getBoolean("inactive_hours", false) && GlanceUtils.isInTimeRangeParts(partsFrom, partsTo, 0.5f)) {
							intent.setAction(AppConstants.ACTION_HALT_SERVICE);
						} else {
							intent.setAction(AppConstants.ACTION_RESUME_SERVICE);
						}
						context.sendBroadcast(intent);
					}
				}
			} else if (AppConstants.ACTION_HALT_PROCESSED.equals(intent.getAction())) {
				// setExact alarms fire once, so the next entry alarm is armed on each
				// HALT_PROCESSED.
				if (prefs.getBoolean("inactive_hours", false)) {
					String[] partsFrom = prefs.getString("inactive_hours_from", "").split(":");
					scheduleEnter(context, Integer.parseInt(partsFrom[0]), Integer.parseInt(partsFrom[1]));
				}
			} else if (AppConstants.ACTION_RESUME_PROCESSED.equals(intent.getAction())) {
				if (prefs.getBoolean("inactive_hours", false)) {
					String[] partsTo = prefs.getString("inactive_hours_to", "").split(":");
					scheduleLeave(context, Integer.parseInt(partsTo[0]), Integer.parseInt(partsTo[1]));
				}
			}
		} catch (Exception e) {
			Logger.logException(e.getMessage(), e);
		}
	}

}
