/*
 * Pairs a launcher ResolveInfo with its application label. The label is lower-cased once at
 * construction so AppLister's filter and LabelComparator's sort can compare labels directly.
 */
package com.galverix.glance.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppEntry
{
    private ResolveInfo resolveInfo;
    private String label;

    public AppEntry(PackageManager pm, ResolveInfo resolveInfo)
    {
        this.resolveInfo = resolveInfo;
        label = loadLabel(pm, resolveInfo.activityInfo.applicationInfo).toLowerCase();
    }

    private String loadLabel(PackageManager packageManager, ApplicationInfo applicationInfo)
    {
        // A null ApplicationInfo gives an empty label, which sorts before any non-empty one.
        return applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : "";
    }

    public ResolveInfo getResolveInfo() { return resolveInfo; }
    public String getLabel() { return label; }
}
