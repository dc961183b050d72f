/*
 * Sends all app logging through one synchronized method. While isLogging is true, that method
 * appends a timestamped line to an in-memory buffer capped at 20000 characters and forwards the
 * message to android.util.Log at the chosen level. Every v, d, i, w and e overload drops its tag,
 * format arguments and exception and passes only the message, so nothing is formatted and no stack
 * trace is logged. With isLogging false, its default, every call returns with no effect.
 */
package com.galverix.glance.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

    public static final String LOGTAG = "Glance Plus";
    public static final boolean DEBUG = ("eng".equals(Build.TYPE)) || "userdebug".equals(Build.TYPE);
    /**
     * Rolling text buffer of timestamped lines, with the newest at the end; it is public, so other
     * code reads it directly.
     */
    public static String logDebug = "";
    public static boolean isLogging = false;

    @SuppressLint("SimpleDateFormat")
    public static synchronized void logDebug(String message, String level) {
        if (LogUtils.isLogging) {
            final Date date = new Date();
            final DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
            final String dateFormatted = formatter.format(date);
            // Substituting "null" keeps a null message out of Log, which rejects a null message.
            if (message == null)
                message = "null";
            LogUtils.logDebug += dateFormatted + ": " + message + "\n";
            // Past 20000 characters, only the last 20000 are kept. For example, 20050 characters
            // drops the first 50.
            if (LogUtils.logDebug.length() > 20000)
                LogUtils.logDebug = LogUtils.logDebug.substring(LogUtils.logDebug.length() - 20000);

            // Any level other than e, d, i, w or v is still buffered but is not sent to logcat.
            // Every overload passes one of these five letters.
            if (level.equals("e"))
                Log.e(LogUtils.LOGTAG + "/GLANCEPLUS", message);
            else if (level.equals("d"))
                Log.d(LogUtils.LOGTAG + "/GLANCEPLUS", message);
            else if (level.equals("i"))
                Log.i(LogUtils.LOGTAG + "/GLANCEPLUS", message);
            else if (level.equals("w"))
                Log.w(LogUtils.LOGTAG + "/GLANCEPLUS", message);
            else if (level.equals("v"))
                Log.v(LogUtils.LOGTAG + "/GLANCEPLUS", message);
        }
    }

    public static void v(String message, Object... args) {
        LogUtils.logDebug(message, "v");
    }

    public static void v(String tag, String message, Object... args) {
        LogUtils.logDebug(message, "v");
    }

    public static void d(String message, Object... args) {
        LogUtils.logDebug(message, "d");
    }

    public static void d(String tag, String message, Object... args) {
        LogUtils.logDebug(message, "d");
    }

    public static void i(String message, Object... args) {
        LogUtils.logDebug(message, "i");
    }

    public static void i(String tag, String message, Object... args) {
        LogUtils.logDebug(message, "i");
    }

    public static void w(String message, Object... args) {
        LogUtils.logDebug(message, "w");
    }

    public static void w(String tag, String message, Object... args) {
        LogUtils.logDebug(message, "w");
    }

    public static void e(String message, Object... args) {
        LogUtils.logDebug(message, "e");
    }

    public static void e(String tag, String message, Object... args) {
        LogUtils.logDebug(message, "e");
    }

    public static void e(String message, Exception e) {
        LogUtils.logDebug(message, "e");
    }

    public static void e(String tag, String message, Exception e) {
        LogUtils.logDebug(message, "e");
    }

}
