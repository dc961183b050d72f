/*
 * Keeps settings as rows with KEY, MODULE and VALUE columns behind GlanceProvider's content URI.
 * Reads filter by module and key, and writes go through the provider's insert.
 */
package com.galverix.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.galverix.glance.GlanceProvider;
import com.galverix.glance.util.Logger;

import java.util.HashMap;

/**
 * Reads and writes key/value settings through GlanceProvider, limited to rows whose MODULE equals
 * moduleName. Both setSetting and getSetting broadcast "com.galverix.glance.update.cache" with the
 * key and value.
 */
public class SettingsStore {
    /**
     * Public and not final, so changing it switches which module every later read and write uses.
     */
    public static String moduleName = "GLANCE";

    /**
     * Returns null, not an empty map, when the query gives no cursor or no rows. Rows keyed
     * KEY_LOG are left out.
     */
    public static HashMap<String,String> getAllSettings(Context context) {
        Cursor cursor = null;
        HashMap<String, String> settings = new HashMap<String, String>();

        try {
            String selection = "MODULE = ?";
            String[] selectionArgs = {moduleName};
            String[] projection = { "ID", "KEY", "VALUE" };

            cursor = context.getContentResolver().query(GlanceProvider.contentUri, projection, selection, selectionArgs, null, null);

            if (cursor == null || cursor.getCount() < 1) {
                return null;
            }

            while (cursor.moveToNext()) {
                try {
                    String value = cursor.getString(cursor.getColumnIndex("VALUE"));
                    String key = cursor.getString(cursor.getColumnIndex("KEY"));
                    if(!key.equals("KEY_LOG")) {
                        settings.put(key, value);
                    }
                }
                catch (Exception ex) {
                    // A row that fails to read stops the scan and returns the entries collected so
                    // far.
                    Logger.error("Error when fetch setting: " + ex.getMessage());
                    return settings;
                }
            }

            return settings;
        }
        catch (Exception ex) {
            Logger.error("Error when get all setting: " + ex.getMessage());
            return settings;
        }
        finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void setSetting(Context context, String key, String value)
    {
        ContentValues values = new ContentValues();

        values.put("KEY", key);
        values.put("MODULE", moduleName);
        values.put("VALUE", value);

        // Every key except KEY_LOG is logged together with its value.
        if(!key.equals("KEY_LOG")) Logger.error("Set key: " + key + " = " + value);

        // Whether a repeated key replaces the old row depends on the provider's insert.
        context.getContentResolver().insert(GlanceProvider.contentUri, values);

        // The broadcast carries the value just written, so receivers can refresh their cached
        // copy.
        Intent intent = new Intent();
        intent.setAction("com.galverix.glance.update.cache");
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first non-empty VALUE among rows matching the module and key, broadcasting it
     * first. With no matching rows, it broadcasts defaultValue and returns it. Any exception
     * returns defaultValue without a broadcast.
     */
    public static String getSetting(Context context, String key, String defaultValue)
    {
        Cursor cursor = null;

        try {
            String selection = "MODULE = ? AND KEY = ?";
            String[] selectionArgs = {moduleName, key};
            String[] projection = {"ID", "KEY", "VALUE"};

            cursor = context.getContentResolver().query(GlanceProvider.contentUri, projection, selection, selectionArgs, null, null);

            String result = defaultValue;
            if (cursor != null && cursor.getCount() >= 1) {
                while (!cursor.isAfterLast()) {
                    cursor.moveToNext();

                    result = cursor.getString(cursor.getColumnIndex("VALUE"));

                    if(!key.equals("KEY_LOG")) {
                        Logger.error(cursor.getString(cursor.getColumnIndex("KEY")) + "-" + cursor.getString(cursor.getColumnIndex("VALUE")));
                    }

                    if(result != null && !result.equals(""))
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.galverix.glance.update.cache");
                        intent.putExtra("key", key);
                        intent.putExtra("value", result);
                        context.sendBroadcast(intent);

                        return result;
                    }
                }
            }

            // Reached when no matching row was found. The broadcast still goes out, carrying the
            // value that is returned.
            Intent intent = new Intent();
            intent.setAction("com.galverix.glance.update.cache");
            intent.putExtra("key", key);
            intent.putExtra("value", result);
            context.sendBroadcast(intent);

            return result;
        }
        catch (Exception ex) {
            Logger.error("Error when get setting: " + key + "= " + ex.getMessage());
            return defaultValue;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
