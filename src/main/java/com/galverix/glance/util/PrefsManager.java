/*
 * Reads and writes settings through a process-wide cache. Reads check valueCache first and
 * otherwise ask SettingsStore, then cache the answer as text; they never read the
 * SharedPreferences file. Writes go to that file, then to SettingsStore (always, or only when
 * flush is true), and always into the cache. The cache is static and keyed only by key, so every
 * instance shares it whatever prefsName it was built with.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.data.SettingsStore;

import java.util.HashMap;
import java.util.HashSet;

public class PrefsManager {
    private Context context;
    public SharedPreferences preferences;
    /**
     * Values are kept as text: ints and booleans via String.valueOf, doubles as their raw long
     * bits, and string sets in their toString form.
     */
    public static HashMap<String, Object> valueCache = new HashMap<String, Object>();

    /**
     * If getSharedPreferences throws, the error is logged and preferences stays null, so every
     * later put fails with NullPointerException.
     */
    public PrefsManager(Context context, String prefsName) {
        try {
            this.context = context;
            this.preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }
    }

    /**
     * Keys in GlanceApp.localOnlyKeys skip the cache and are read from SettingsStore every time,
     * but the result is still cached. For example, defaultVal 1.0 is passed on as
     * 4607182418800017408, its raw bits, and a stored value with that text decodes back to 1.0.
     */
    public double getDouble(String key, double defaultVal)
    {
        double value;

        if (!GlanceApp.localOnlyKeys.contains(key) && valueCache != null && valueCache.containsKey(key) && valueCache.get(key) != null) {
            value = Double.longBitsToDouble(Long.valueOf(valueCache.get(key).toString()));
        } else {
            // The stored value, like the cache, holds the raw long bits of a double.
            value = Double.longBitsToDouble( Long.valueOf(SettingsStore.getSetting(context, key, String.valueOf(Double.doubleToRawLongBits(defaultVal)))));
            valueCache.put(key, String.valueOf(Double.doubleToRawLongBits(value)));
        }

        return value;
    }
    
    public int getInt(String key, int defaultVal) {
        int value;
        if (!GlanceApp.localOnlyKeys.contains(key) && valueCache != null && valueCache.containsKey(key) && valueCache.get(key) != null) {
            // Text that is not an integer throws NumberFormatException, which reaches the caller;
            // getBoolean instead logs the error and returns defaultVal.
            value = Integer.parseInt(valueCache.get(key).toString());
        } else {
            value = Integer.parseInt(SettingsStore.getSetting(context, key, String.valueOf(defaultVal)));
            valueCache.put(key, String.valueOf(value));
        }
        return value;
    }
    
    public Boolean getBoolean(String key, boolean defaultVal) {
        try {
            boolean value;
            if (!GlanceApp.localOnlyKeys.contains(key) && valueCache != null && valueCache.containsKey(key) && valueCache.get(key) != null) {
                Logger.debug("get cached: " + key + "=" + valueCache.get(key));
                value = Boolean.parseBoolean(valueCache.get(key).toString());
            } else {
                // Only the exact text true gives true; True, 1 or any other text gives false.
                value = SettingsStore.getSetting(context, key, String.valueOf(defaultVal)).equals("true");
                valueCache.put(key, String.valueOf(value));
                Logger.debug("set cached: " + key + "=" + value);
            }
            return value;
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        return defaultVal;
    }
    
    public String getString(String key, String defaultVal) {
        String value;
        if (!GlanceApp.localOnlyKeys.contains(key) && valueCache != null && valueCache.containsKey(key) && valueCache.get(key) != null) {
            // Cache hits for sensor_type are not logged, but its cache misses still are.
            if (!key.equals("sensor_type"))
                Logger.debug("get cached: " + key + "=" + valueCache.get(key));
            value = valueCache.get(key).toString();
        } else {
            value = SettingsStore.getSetting(context, key, defaultVal);
            Logger.debug("set cached: " + key + "=" + value);
            valueCache.put(key, value);
        }
        return value;
    }
    
    /**
     * With flush false, only the preferences file and the cache change. After the process
     * restarts, reads go back to SettingsStore and do not see this value, and reads of a
     * localOnlyKeys key never see it.
     */
    public void putInt(String key, int value, boolean flush) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        editor.commit();
        if (flush) {
            SettingsStore.setSetting(context, key, String.valueOf(value));
        }

        valueCache.put(key, String.valueOf(value));
    }

    public void putString(String key, String value, boolean flush) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        editor.commit();
        if (flush) {
            SettingsStore.setSetting(context, key, value);
        }
        valueCache.put(key, value);
    }

    public void putStringSet(String key, HashSet<String> value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
        // SettingsStore and the cache get the set's toString text, such as "[a, b]", so a later
        // getString on this key returns that text, not a set; the element order follows the
        // HashSet.
        SettingsStore.setSetting(context, key, value.toString());
        valueCache.put(key, value.toString());
    }

    public void putStringSet(String key, HashSet<String> value, boolean flush) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
        if (flush) {
            SettingsStore.setSetting(context, key, value.toString());
        }
        valueCache.put(key, value.toString());
    }

    public void putBoolean(String key, boolean value, boolean flush) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        if (flush) {
            SettingsStore.setSetting(context, key, String.valueOf(value));
        }
        valueCache.put(key, String.valueOf(value));
    }

    public void putDouble(String key, double doubleValue) {
        // Preferences, SettingsStore and the cache all get the raw long bits.
        long value = Double.doubleToRawLongBits(doubleValue);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong(key, value);
        editor.commit();
        SettingsStore.setSetting(context, key, String.valueOf(value));
        valueCache.put(key, String.valueOf(value));
    }

    /**
     * Unlike the three-argument forms, these overloads always write to SettingsStore.
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        editor.commit();
        SettingsStore.setSetting(context, key, String.valueOf(value));
        valueCache.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        editor.commit();
        SettingsStore.setSetting(context, key, value);
        valueCache.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        SettingsStore.setSetting(context, key, String.valueOf(value));
        valueCache.put(key, String.valueOf(value));
    }

    /**
     * Stores a preference's new value, as a change listener receives it, through the writer of its
     * type: Boolean and Integer as such, anything else as its text.
     */
    public void putValue(String key, Object value) {
        // A null value throws NullPointerException at toString; a Double is stored as its decimal
        // text, not as the raw bits that putDouble uses.
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else {
            putString(key, value.toString());
        }
    }
}
