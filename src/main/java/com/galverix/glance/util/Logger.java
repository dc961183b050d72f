/*
 * Sends app log messages to Android's Log under one fixed tag, and every public method ends in
 * logWithLevel(msg, level). The level is a one-letter code (e, d, i, w or v); any other letter
 * writes nothing, and nothing at all is written while LOGGING_ENABLED is false.
 */
package com.galverix.glance.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * True only when the system build type is eng or userdebug; it is read once, when the class
     * loads.
     */
    public static final boolean IS_DEBUG_BUILD = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    /**
     * Checked on every call, so setting it to false silences all output from this class.
     */
    public static boolean LOGGING_ENABLED = true;

    public static void logException(String msg, Exception ex) {
        logWithLevel(msg, "e");
    }

    public static void logWithLevel(String msg) {
        logWithLevel(msg, "d");
    }

    @SuppressLint("SimpleDateFormat")
    public static void logWithLevel(String msg, String level) {
        if (LOGGING_ENABLED) {
            Date d = new Date();
            CharSequence s = new SimpleDateFormat("HH:mm:ss:SSS").format(d);
            // A null message is written as the text null instead of being passed to Log.
            String msgToLog = (msg == null ? "null" : msg);

            if (level.equals("e")) {
                Log.e("Glance Plus/GLANCEPLUS", msgToLog);
            }
            else if (level.equals("d")) {
                Log.d("Glance Plus/GLANCEPLUS", msgToLog);
            }
            else if (level.equals("i")) {
                Log.i("Glance Plus/GLANCEPLUS", msgToLog);
            }
            else if (level.equals("w")) {
                Log.w("Glance Plus/GLANCEPLUS", msgToLog);
            }
            else if (level.equals("v")) {
                Log.v("Glance Plus/GLANCEPLUS", msgToLog);
            }
        }
    }
    
    public static void logExceptionWithTag(String tag, String msg, Exception ex) {
        logWithLevel(msg, "e");
    }

    /**
     * Writes format as given, at debug level, under the shared tag.
     */
    public static void debugWithTag(String tag, String format, Object... args) {
        logWithLevel(format, "d");
    }

    public static void debug(String format, Object... args) {
        logWithLevel(format, "d");
    }

    public static void warn(String format, Object... args) {
        logWithLevel(format, "w");
    }

    public static void infoWithTag(String tag, String format, Object... args) {
        logWithLevel(format, "i");
    }

    public static void error(String format, Object... args) {
        logWithLevel(format, "e");
    }

    public static void warnWithTag(String tag, String format, Object... args) {
        logWithLevel(format, "w");
    }

    public static void errorWithTag(String tag, String format, Object... args) {
        logWithLevel(format, "e");
    }
}
