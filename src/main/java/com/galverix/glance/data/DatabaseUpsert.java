/*
 * Inserts a row when no row matches the where clause, and otherwise updates every matching row. It
 * returns 1 for an insert, 0 for an update, and -1 when db is null or the insert fails.
 */
package com.galverix.glance.data;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpsert {
    public static int insertOrUpdate(SQLiteDatabase db, String table, String whereClause, String[] whereArgs, ContentValues values,
                                             String[] excludeKeys) {
        int status = -1; // initialize as error
        if (db != null) {
            long matchingRows = DatabaseUtils.queryNumEntries(db, table, whereClause, whereArgs);
            if (matchingRows == 0) {
                long id = db.insert(table, null, values);
                if (id != -1) {
                    status = 1; // insert
                }
            } else {
                // Removing excludeKeys changes the caller's ContentValues, so those columns are
                // written on insert but left unchanged on update.
                if(excludeKeys != null) {
                    for(String keyToExclude : excludeKeys) {
                        values.remove(keyToExclude);
                    }
                }

                db.update(table, values, whereClause, whereArgs);
                // Returns 0 even when the update changes no rows.
                status = 0; // update
            }
        }

        return status;
    }
}
