/*
 * Wraps MessageFormat placeholder substitution and builds fixed-width integer strings.
 */
package com.galverix.glance.utils;

import java.text.MessageFormat;

public class StringUtils {
    public static String getMessage(String msgFormat, Object... params)
    {
        return MessageFormat.format(msgFormat,params);
    }

    public static String formatNumber(int num, int strSize, char padChar) {
        // Builds a format string from the arguments; formatNumber(7, 3, '0') uses "%03d" and
        // returns "007".
        return String.format("%" + padChar + strSize + "d", num);
    }
}
