/*
 * Lists launcher apps as package names, optionally leaving out system apps and filtering by label.
 * It also looks up a package's icon or label through the PackageManager.
 */
package com.galverix.glance.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLister {
    private Context context;

    public AppLister(Context context)
    {
        this.context = context;
    }

    /**
     * A package that is not found gets the platform default app icon instead of null.
     */
    public Drawable getAppIcon(String packageName)
    {
        Drawable appIcon = null;
        try
        {
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }

        return appIcon;
    }

    /**
     * A null or blank filter accepts every app. Otherwise the filter is trimmed, lower-cased and
     * tested as a substring of the label, so " Cam " becomes "cam" and matches "camera". Each
     * launcher activity yields its own entry, so a package with two launcher activities appears
     * twice.
     */
    public List<String> searchPackages(boolean includeSysApp, String filter)
    {
        List<String> packageNames = new ArrayList<>();
        List<AppEntry> appList = new ArrayList<>();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        List<ResolveInfo> avilableActivities = context.getPackageManager().queryIntentActivities(i, 0);
        PackageManager pm = context.getPackageManager();

        boolean accept = (filter == null) || filter.trim().isEmpty();
        if(!accept) filter = filter.trim().toLowerCase();

        for(ResolveInfo ri : avilableActivities)
        {
            if(!includeSysApp && isSystemApp(ri)) continue;

            AppEntry appEntry = new AppEntry(pm, ri);

            if(accept || appEntry.getLabel().contains(filter)) {
                appList.add(appEntry);
            }
        }

        // The entries are sorted before mapping to package names, so the result is ordered by
        // label rather than by package name.
        Collections.sort(appList, new LabelComparator());

        for (AppEntry appEntry : appList) {
            packageNames.add(appEntry.getResolveInfo().activityInfo.applicationInfo.packageName);
        }

        return packageNames;
    }

    public boolean isSystemApp(ResolveInfo ri)
    {
        // True when the FLAG_SYSTEM bit is set in the app's flags.
        return ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Returns an empty string when the package is not found; the exception is only printed.
     */
    public String getAppLabel(String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : "";
    }
}
