package com.galverix.glance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galverix.glance.data.DatabaseUpsert;
import com.galverix.glance.util.Logger;

import java.util.HashMap;

public class GlanceProvider extends ContentProvider {

	public static final Uri contentUri = Uri
			.parse("content://com.galverix.glance.GlanceProvider/cte");

	private SQLiteDatabase database;
	private static HashMap<String, String> projectionMap;

	static final int ALL_SETTINGS = 1;

	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.galverix.glance.GlanceProvider", "cte",
				ALL_SETTINGS);
		uriMatcher.addURI("com.galverix.glance.GlanceProvider", "cte/*",
				ALL_SETTINGS);

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ALL_SETTINGS:
			count = database
					.delete("glance", selection, selectionArgs);
			// Observers are notified even when no row matched and count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;

	}

	@Override
	public String getType(Uri uri) {

		switch (uriMatcher.match(uri)) {
		case ALL_SETTINGS:
			return "vnd.android.cursor.dir/cte";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// The inserted MODULE and KEY values also form the match condition passed to
		// DatabaseUpsert.insertOrUpdate.
		String whereClause = "MODULE = ? AND KEY = ?";

		String[] whereArgs = new String[] {
				values.getAsString("MODULE"),
				values.getAsString("KEY") };

		int insertStatus = DatabaseUpsert.insertOrUpdate(database,
				"glance", whereClause, whereArgs, values, null);

		// Any non-negative status counts as success and returns the caller's URI unchanged, not a
		// row URI. Negative statuses return null without notifying.
		if (insertStatus >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		} else if (insertStatus == -1) {
			Logger.warn("Couldn't update or insert data. Uri: " + uri);
			return null;
		} else if (insertStatus == -2) {
			Logger.warn("Data is already inserted, no need to insert here");
			return null;
		} else {
			Logger.warn("unknown SQLite error");
			return null;
		}
	}

	@Override
	public boolean onCreate() {

		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		// Returning false reports a failed start to the framework; getWritableDatabase creates the
		// table on first use through DatabaseHelper.onCreate.
		return (database == null) ? false : true;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("glance");

		switch (uriMatcher.match(uri)) {
		case ALL_SETTINGS:
			qb.setProjectionMap(projectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Without an explicit order, rows come back sorted by KEY.
		if (sortOrder == null || sortOrder.isEmpty()) {
			sortOrder = "KEY";
		}

		Cursor c = qb.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ALL_SETTINGS:
			count = database.update("glance", values, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {

			// Database file glancedb at schema version 1; raising the version triggers onUpgrade.
			super(context, "glancedb", null, 1);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			String sqlQuery = " CREATE TABLE glance (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT NOT NULL, VALUE TEXT,MODULE TEXT);";
			db.execSQL(sqlQuery);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// An upgrade drops the table and recreates it empty, so every stored setting is lost.
			String sqlQuery = "DROP TABLE IF EXISTS glance";
			db.execSQL(sqlQuery);
			onCreate(db);

		}

	}

}
