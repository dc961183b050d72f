package com.galverix.glance.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DeviceUtils {

	/**
	 * Runs getprop and returns the first output line, or null if the command fails. An unset
	 * property prints an empty line, so the result is "".
	 */
	public static String getSystemProperty(String key) {
		String value = null;
		BufferedReader reader = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop " + key);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()),1024);
			value = reader.readLine();
			reader.close();
		}
		catch(Exception e){
			return null;
		}
		finally {
			try {
				// If exec threw, reader and p are still null here; the resulting exception is swallowed.
				reader.close();
				p.destroy();
			}catch(Exception e){}
		}
		return value;
	}

	public static boolean isMeizu() {
		// Manufacturer checks are case-insensitive substring matches.
		return Build.MANUFACTURER.toUpperCase().contains("MEIZU");
	}

	/**
	 * check is Samsung
	 *
	 * @return the is Samsung
	 */
	public static boolean isSamsung(Context context) {
		return Build.MANUFACTURER.toUpperCase().contains("SAMSUNG");
	}

	/**
	 * check is Huawei
	 *
	 * @return the is Huawei
	 */
	public static boolean isHuawei() {
		return Build.MANUFACTURER.toUpperCase().contains("HUAWEI");
	}



	/**
	 * check is MIUI
	 *
	 * @return the is MIUI
	 */
	public static boolean isMiui() {
		// Both null and "" count as absent.
		String property = getSystemProperty("ro.miui.ui.version.name");
		return !TextUtils.isEmpty(property);
	}

	/**
	 * check is Oppo
	 *
	 * @return the is Oppo
	 */
	public static boolean isOppoFamily() {
		try {
			// Three manufacturer spellings count as one family.
			return  (Build.MANUFACTURER.toUpperCase().contains("OPPO") || Build.MANUFACTURER.toUpperCase().contains("ONEPLUS") || Build.MANUFACTURER.toUpperCase().contains("ONE PLUS") ) ;
		} catch (Exception e){
            return false;
        }
	}
}
