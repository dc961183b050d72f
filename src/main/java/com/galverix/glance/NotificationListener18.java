/*
 * Runs as the notification listener and publishes itself in the static instance field from
 * onCreate until onDestroy, so other code can call collectNotifications or dismissNotification on
 * the live service. collectNotifications turns the active notifications into NotificationItem
 * objects bound to a caller's view, keeping one per package. Each posted notification sends a
 * broadcast inside this app naming its package. On creation the overlay starts when the
 * manual-start setting is true.
 */
package com.galverix.glance;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.galverix.glance.notification.NotificationItem;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationListener18 extends NotificationListenerService {

    /**
     * Null before onCreate and after onDestroy, so callers must check it before use.
     */
    public static NotificationListener18 instance;

    /**
     * Every list element must be a NotificationItem, or the cast throws.
     */
    private boolean containsPackage(List list, String packageName) {
        boolean result = false;
        // Linear scan that stops at the first match; an empty list yields false.
        for (Object obj : list) {
            NotificationItem appNotify = (NotificationItem) obj;
            if (appNotify.getPackageName().equals(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns an empty list when there are no active notifications. containsPackage checks only
     * the items already collected, so the first notification for a package in array order is kept
     * and later ones are dropped. For example, two mail notifications followed by one chat
     * notification give two items.
     */
    public List collectNotifications(View rootView) {
        List notifications = new ArrayList();

        StatusBarNotification[] statusBarNotifications = getActiveNotifications();

        if (statusBarNotifications != null) {
            Logger.debug("got: " + statusBarNotifications.length + "---------------------");
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                // An exception drops only the current notification, and the loop goes on with the
                // rest.
                try {
                    // Skip minimum-priority, ongoing and clock notifications, and keep one per package
                    if (statusBarNotification.getNotification().priority > Notification.PRIORITY_MIN &&
                            (statusBarNotification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0 &&
                            !statusBarNotification.getPackageName().equals("com.google.android.deskclock") &&
                            !containsPackage(notifications, statusBarNotification.getPackageName())) {
                        // Each item gets this service as context and is tied to the view the
                        // caller passed in.
                        NotificationItem notification = new NotificationItem(NotificationListener18.this, statusBarNotification, statusBarNotification.getPackageName(), statusBarNotification.getNotification());
                        notification.setView(rootView);
                        notifications.add(notification);
                        Logger.debug("=================: " + statusBarNotification.getPackageName());
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Logger.debug("nothing notify");
        }

        return notifications;
    }

    public void dismissNotification(StatusBarNotification notification) {
        // Below API 21 the notification is named by package, tag and id; from 21 on, the single
        // key form is used.
        if (Build.VERSION.SDK_INT < 21) {
            cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
        } else {
            cancelNotification(notification.getKey());
        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            Logger.debug("start notify listener");

            // Set first, so the instance is published even if reading the settings or starting the
            // overlay throws.
            NotificationListener18.instance = this;

            PrefsManager prefs = new PrefsManager(NotificationListener18.this, AppConstants.SETTINGS_PREFS_NAME);
            // Defaults to false, so the overlay starts here only when the setting is stored as
            // true.
            boolean startManually = prefs.getBoolean(AppConstants.START_SERVICE_MANUALLY_KEY, false);
            if (startManually) {
                GlanceApp.startOverlay(NotificationListener18.this, null);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so the destroyed service is no longer handed out through
        // the static field.
        NotificationListener18.instance = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // This app's receivers listen for the "com.galverix.glance" action. The posting package
            // name goes in "notification_event", and "action" is always "notify".
            Intent intent = new Intent("com.galverix.glance");
            intent.putExtra("notification_event", sbn.getPackageName());
            intent.putExtra("action", "notify");
            // Limits delivery to components in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Removals send no broadcast, so receivers only ever see notify events.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
