/*
 * Wakes the device by posting a maximum-priority ongoing notification and then scheduling an
 * RTC_WAKEUP broadcast with action com.galverix.glance and a "wake" extra. wakePhone runs the two
 * steps in that order. Every failure is logged and swallowed, so callers get no signal that a step
 * failed.
 */
package com.galverix.glance.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galverix.glance.R;

public class PhoneWaker {
	
	/**
	 * Posts the wake notification and schedules a "wake" broadcast about 100 ms later.
	 */
    public static void wakePhone(Context context) {
    	try {
    		Logger.debug("wakePhone()...");

    		sendWakeNotification(context);
    		
    		Intent startIntent = new Intent();
    		
    		startIntent.setAction("com.galverix.glance");
    		// add "wake" at schedule time
	        startIntent.putExtra("action", "wake");
	        // create a pending intent
	        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, AppConstants.WAKE_REQUEST_CODE, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls update one
	        // pending broadcast rather than queue several.
	        scheduleAlarm(context, alarmIntent);
	        
    		Logger.error("wakePhone() finish");
    	}
    	catch (Exception e) {
			Logger.error(e.getMessage());
		}
    	finally {
    	}
    }
    
    @SuppressLint("NewApi")
    private static void scheduleAlarm(Context context, PendingIntent alarmIntent) {
    	try {
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		// set next alarm after 100 ms
    		long time = ((System.currentTimeMillis() + 100) / 1000) * 1000;

    		// The time is cut to a whole second after adding 100 ms, so it can lie before now:
    		// 12,345,678 ms becomes 12,345,000, and an alarm set in the past is delivered at once.
    		// Releases before KitKat only have set. setExact avoids batching up to M, and from M
    		// setExactAndAllowWhileIdle also lets the alarm fire in Doze.
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    	        am.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
    		}
    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    	        am.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
    		}
    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
    		}
    	}
    	catch (Exception e) {
			Logger.error(e.getMessage());
		}
    }
    
    private static void sendWakeNotification(Context context) {
    	try {
        	Logger.debug("begin sendNotification");
        	// Ongoing, so the user can't swipe the notification away.
        	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
    		.setContentTitle("Glance Plus")
    		.setPriority(NotificationCompat.PRIORITY_MAX)
    		.setSmallIcon(R.drawable.not_transparent)
    		.setContentText("Glance")
    		.setOngoing(true);
    		NotificationManager mNotificationManager =
    		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		// From Android O a notification without a channel is not shown, so the channel is
    		// created with the same id on every call and attached to the builder.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    		CharSequence name = "Notify to wake the phone";
	        	String description = context.getString(R.string.notification_channel_desc);
	        	int importance = NotificationManager.IMPORTANCE_LOW;
	        	NotificationChannel mChannel = new NotificationChannel("glance_channel_wake_phone", name, importance);
	        	// Configure the notification channel.
	        	mChannel.setDescription(description);
	        	mChannel.enableLights(true);
	        	// Sets the notification light color for notifications posted to this
	        	// channel, if the device supports this feature.
	        	mChannel.setLightColor(context.getResources().getColor(R.color.colorAccent));
	        	mChannel.enableVibration(true);
	        	// The pattern alternates off and on durations in milliseconds, starting with a 100
	        	// ms delay.
	        	mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
	        	mNotificationManager.createNotificationChannel(mChannel);
	        	
	        	notificationBuilder.setChannelId(mChannel.getId());
    		}
    		
    		// The fixed id makes each call replace the previous wake notification instead of
    		// adding another.
    		mNotificationManager.notify(AppConstants.WAKE_NOTIFICATION_ID, notificationBuilder.build());

        	Logger.debug("end sendNotification");
    	}
    	catch (Exception e) {
	    	Logger.error("sendNotification exception: " + e.getMessage());
		}
    }

}
