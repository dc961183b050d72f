/*
 * Holds one installed app's name, package, version, icon and selection flag; sorting orders by
 * appname, case-sensitively.
 */
package com.galverix.glance.installedapps;

import android.graphics.drawable.Drawable;

public class PInfo implements Comparable<PInfo>{
    public String appname;
    public String pname;
    public String versionName;
    public int versionCode;
    public Drawable icon;
    public boolean isSelected = false;
	@Override
	public int compareTo(PInfo another) {
		return appname.compareTo(another.appname);
	}
}
