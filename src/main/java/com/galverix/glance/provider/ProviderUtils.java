/*
 * Stores and reads string key/value settings through the app's content provider, with each row
 * tagged by the MODULE value so that only this module's rows are read. setPreference inserts a
 * row, getPreference returns one key's value with a fallback, and getAllPreferences collects every
 * key into a map. The KEY_LOG entry is never logged and is left out of the map.
 */
package com.galverix.glance.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galverix.glance.GlanceProvider;
import com.galverix.glance.utils.LogUtils;

import java.util.HashMap;

public class ProviderUtils {
    /**
     * Not final, so changing it switches which rows all three methods write and read.
     */
    public static String MODULE = "GLANCE";
    public static void setPreference(Context ctx,String key, String value){
        ContentValues values = new ContentValues();
        values.put("KEY", key);
        values.put("MODULE", MODULE);
        values.put("VALUE", value);
        if(!key.equals("KEY_LOG"))
            LogUtils.e("Set key: "+key+" = "+value);
        // Inserts rather than updates; how repeated keys are stored is up to the provider.
        ctx.getContentResolver().insert(GlanceProvider.contentUri, values);
    }
    public static HashMap<String, String> getAllPreferences(Context ctx){
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor mCursor = null;
        try {
            String selectionClause =  "MODULE = ?";
            String[] selectionArgs = {MODULE};
            String[] mProjection =
                    {
                            "ID",
                            "KEY",
                            "VALUE"
                    };
            mCursor  = ctx.getContentResolver().query(GlanceProvider.contentUri, mProjection, selectionClause, selectionArgs, null, null);
            // A null cursor or zero matching rows give null, not an empty map, so callers must
            // check for null.
            if (mCursor == null) {
                result = null;
            } else if (mCursor.getCount() >= 1) {
                while (mCursor.moveToNext()){
                    try{
                        String value = mCursor.getString(mCursor.getColumnIndex("VALUE"));
                        String key =  mCursor.getString(mCursor.getColumnIndex("KEY"));
                        // If several rows share a key, the later row's value overwrites the
                        // earlier one.
                        if(!key.equals("KEY_LOG"))
                            result.put(key, value);
                    }catch (Exception ex){
                        LogUtils.e("Error when fetch setting: "+ex.getMessage());
                        // A bad row ends the scan and returns the entries gathered so far; the
                        // finally block still closes the cursor.
                        return result;
                    }
                }
            }else{
                result = null;
            }
        }
        catch (Exception ex) {
            LogUtils.e("Error when get all setting: "+ex.getMessage());
            // On a query failure the returned map may be empty or partly filled.
            return result;
        }
        finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return result;
    }
    public static String getPreference(Context ctx,String key,String defaultValue ){
        Cursor mCursor = null;
        String result = defaultValue;
        try {
            String selectionClause =  "MODULE = ? AND KEY = ?";
            String[] selectionArgs = {MODULE,key};
            String[] mProjection =
                    {
                            "ID",
                            "KEY",
                            "VALUE"
                    };
            mCursor  = ctx.getContentResolver().query(GlanceProvider.contentUri, mProjection, selectionClause, selectionArgs, null, null);
            if (mCursor == null) {
                result = defaultValue;
            } else if (mCursor.getCount() >= 1) {
                // The cursor starts before the first row, so each pass moves forward and then
                // reads; the loop stops at the first non-null, non-empty value.
                while (!mCursor.isAfterLast()){
                    mCursor.moveToNext();
                    result = mCursor.getString(mCursor.getColumnIndex("VALUE"));
                    if(!key.equals("KEY_LOG"))
                        LogUtils.e(mCursor.getString(mCursor.getColumnIndex("KEY"))+"-"+mCursor.getString(mCursor.getColumnIndex("VALUE")));
                    if(result!=null&&!result.equals(""))
                        break;
                }
            }else{
                result = defaultValue;
            }
        }
        catch (Exception ex) {
            LogUtils.e("Error when get setting: "+key+"= "+ex.getMessage());
            // Any exception, including a query failure, returns defaultValue.
            return defaultValue;
        }
        finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return result;
    }

}
