/*
 * Orders ApplicationInfo entries by their name field with String.compareTo, so ordering is
 * case-sensitive.
 */
package com.galverix.glance.utils;

import android.content.pm.ApplicationInfo;

import java.util.Comparator;

public class AppNameComparator implements Comparator<ApplicationInfo> {

	@Override
	public int compare(ApplicationInfo app1, ApplicationInfo app2) {
	return app1.name.compareTo(app2.name);
	}
}
