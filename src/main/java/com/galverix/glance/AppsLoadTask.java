/*
 * doInBackground lists package names off the main thread. onPostExecute then builds a fresh
 * PreferenceScreen on the main thread and installs it in activity.appsFragment. Each switch uses
 * the package name as its preference key, so toggling it stores that app's choice under its
 * package name.
 */
package com.galverix.glance;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.galverix.glance.apps.AppLister;
import com.galverix.glance.util.PrefsManager;

import java.util.List;

/**
 * Fills the list of the root NotificationAppsActivity with a switch per installed app, keyed by its
 * package name. The argument of execute tells whether system apps are listed.
 */
class AppsLoadTask extends AsyncTask<Boolean, Void, List<String>> {
    private final Context context;
    private final NotificationAppsActivity activity;
    private final AppLister lister;

    AppsLoadTask(Context context, NotificationAppsActivity activity) {
        this.context = context;
        this.activity = activity;
        // The same AppLister serves the background search and, on the main thread, the labels and
        // icons.
        this.lister = new AppLister(context);
    }

    @Override
    protected List<String> doInBackground(Boolean... showSystemApps) {
        // execute must be given exactly one non-null Boolean. An empty argument list throws
        // ArrayIndexOutOfBoundsException, and null fails on unboxing.
        return lister.searchPackages(showSystemApps[0], "");
    }

    @Override
    protected void onPostExecute(List<String> packages) {
        PrefsManager prefs = GlanceApp.getSharedPrefWrapper(context);
        // A new screen replaces the whole list, so running the task again does not add duplicate
        // rows.
        PreferenceScreen screen = activity.appsFragment.getPreferenceManager().createPreferenceScreen(context);
        for (String packageName : packages) {
            SwitchPreference preference = new SwitchPreference(context);
            preference.setTitle(lister.getAppLabel(packageName));
            preference.setKey(packageName);
            preference.setIcon(lister.getAppIcon(packageName));
            preference.setDefaultValue(false);
            // The checked state comes from the app's stored value, so apps never chosen show as
            // off.
            preference.setChecked(prefs.getBoolean(packageName, false));
            screen.addPreference(preference);
        }
        activity.appsFragment.setPreferenceScreen(screen);
    }
}
