/*
 * Turns the system's active notifications into a filtered, sorted list of NotificationItem
 * objects, and forwards each posted notification as a "com.galverix.glance" broadcast. The static
 * instance is set on create and on every posted notification and cleared on destroy, giving other
 * code access to the running listener. notificationCount records the size of the last list built.
 * When the reminder interval is 0 and reminders are on, dismissing a notification broadcasts a
 * request to turn always-on mode off once no notification from an enabled package is left.
 */
package com.galverix.glance.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.notification.NotificationItem;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationListener extends NotificationListenerService {
	
	public static int notificationCount = 0;
	public static NotificationListener instance;
	PrefsManager prefs;

	/**
	 * Compares group keys on API 21+ and package names before that, matching the key
	 * getNotifications passes in.
	 */
	private boolean hasMatchingGroup(List<NotificationItem> notifications, String groupKey) {
		for (NotificationItem item : notifications) {
			if (Build.VERSION.SDK_INT >= 21) {
				if (item.getNotification().getGroupKey().equals(groupKey)) {
					return true;
				}
			} else {
				if (item.getNotification().getPackageName().equals(groupKey)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean existsAlwaysOnNotification(View view) {
		List<NotificationItem> notifications = instance.getNotifications(view);
		if (notifications != null && notifications.size() > 0) {
			// Applies only with a 0 s reminder interval and reminders on. A notification counts if
			// its package name is stored as a true boolean pref.
			int seconds = prefs.getInt("remider_interval", 10);
			boolean raiseEdgeNotify = prefs.getBoolean("remider_notification", false);
			if (seconds == 0 && raiseEdgeNotify) {
				for (NotificationItem item: notifications) {
					if (prefs.getBoolean(item.getNotification().getPackageName(), false)) {
						Logger.debug("existsNotificationRaiseAlwaysOn: true");
						return true;
					}
				}
			}
		}
		return false;
	}

	public List<NotificationItem> getNotifications(View view) {
		List<NotificationItem> result = new ArrayList<NotificationItem>();
		StatusBarNotification[] sbnList = getActiveNotifications();
		if (sbnList != null) {
			Logger.debug("got: "+ sbnList.length+"---------------------");
			for (StatusBarNotification sbn : sbnList) {
				try {
					// Keeps notifications above minimum priority that are not ongoing and do not
					// come from the clock app or this app.
					if (sbn.getNotification().priority > Notification.PRIORITY_MIN &&
						    (sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0 &&
						    !sbn.getPackageName().equals("com.google.android.deskclock") &&
							!sbn.getPackageName().equals("com.galverix.glance")) {
						// Keep only one notification per group (or per package before API 21)
						if (Build.VERSION.SDK_INT >= 21) {
							if (hasMatchingGroup(result, sbn.getGroupKey())) {
								continue;
							}
						} else {
							if (hasMatchingGroup(result, sbn.getPackageName())) {
								continue;
							}
						}
						// Per-item failures, including a package lookup error, are printed and
						// that item is skipped, so one bad notification does not empty the list.
						NotificationItem notification = new NotificationItem(this, sbn,
								sbn.getPackageName(), sbn.getNotification());
						notification.setView(view);
						result.add(notification);
						Logger.debug("=================: " + sbn.getPackageName());
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Logger.debug("nothing notify");
		}
		// The count is taken after de-duplication, and sorting uses NotificationItem's own
		// ordering.
		NotificationListener.notificationCount = result.size();
		Collections.sort(result);
		return result;
	}
	
	public void dismissNotification(StatusBarNotification sbn, View view) {
		// Below API 21 a notification is cancelled by package, tag and id; from 21 on, by its key.
		if (Build.VERSION.SDK_INT < 21) {
			cancelNotification(sbn.getPackageName(),sbn.getTag(), sbn.getId());
		} else {
			cancelNotification(sbn.getKey());
		}
		int seconds = prefs.getInt("remider_interval", 10);
		boolean raiseEdgeNotify = prefs.getBoolean("remider_notification", false);
		if (raiseEdgeNotify && seconds == 0 && !existsAlwaysOnNotification(view)) {
			Intent intent = new Intent("com.galverix.glance");
			intent.putExtra("action", "off_always_on_when_notifications");
		    view.getContext().sendBroadcast(intent);
		}
	}
	
	@Override
	public void onCreate() {
		try {
			super.onCreate();
			Logger.debug("start notify listener");
			instance = this;
			this.prefs = GlanceApp.getSharedPrefWrapper(this);
			if (prefs.getBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, false)) {
				GlanceApp.startOverlay(this, null);
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		try {
			instance = this;
			Logger.debug("sbn.getPackageName(): " + sbn.getPackageName());
			if (prefs.getBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, false)) {
				GlanceApp.startOverlayService(this);
			}
			if (sbn != null) {
				// WhatsApp Web notifications are not forwarded; every other posted notification is
				// broadcast to this app's package with action notify.
				if (!(sbn.getPackageName().equals("com.whatsapp") &&
						"WhatsApp Web".equals(sbn.getNotification().extras.getString("android.title")))) {
					Intent intent = new Intent("com.galverix.glance");
					intent.putExtra("notification_event", sbn.getPackageName());
					intent.putExtra("action", "notify");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

}
