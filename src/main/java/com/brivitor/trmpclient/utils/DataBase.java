/*
 * Opens the app's SQLite file through SQLiteOpenHelper, building every table from Const statements
 * on first creation and applying versioned schema changes on upgrade. The other methods are thin
 * wrappers that run raw SQL, reads, deletes and batched inserts against the public db field, which
 * must hold an open database before any of them is called. Read failures in getTable are reported
 * silently to ACRA rather than thrown.
 */
package com.brivitor.trmpclient.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.acra.ACRA;

public class DataBase extends SQLiteOpenHelper {

	public static final String Lock = "dblock";
	private static final String DATABASE_NAME = "db.db";//если изменить название файла, бд уничтожится для пользователя!
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open; each new step in
	 * onUpgrade needs its own "oldVersion < N" guard.
	 */
	private static final int DATABASE_VERSION = 22;
	static final String TABLE_GENRES = "genres";
	static final String TABLE_SCHEDULE = "shedule";
	static final String TABLE_FILTERS = "filter_statuses";
	static final String TABLE_NEW_SERIALS = "new_serial";
	static final String TABLE_NEW_SEASONS = "new_season";
	static final String TABLE_NEW_SERIES = "new_series";
	public static final String TABLE_SERIAL_INFO = "serial_info";
	static final String TABLE_TOP = "top50_cache";
	static final String TABLE_WATCHING_SERIALS = "my_serials";
	static final String TABLE_SERIAL_SERIES = "serial_series";
	static final String TABLE_NEWS = "news";
	static final String TABLE_MY_LISTS = "my_lists";
	static final String TABLE_DELAYS = "delays_list";
	static final String TABLE_LAST_NOTIFICATION = "last_notification";
	public SQLiteDatabase db;

	public DataBase(Context context, boolean toclear) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);


	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Const.DB_CREATE_TABLE_GENRES);
		db.execSQL(Const.DB_CREATE_TABLE_FILTER_STATUSES);
		db.execSQL(Const.DB_CREATE_TABLE_SHEDULE);
		db.execSQL(Const.DB_CREATE_TABLE_WATCHING_SERIES);
		db.execSQL(Const.DB_CREATE_TABLE_NEW_SERIAL);
		db.execSQL(Const.DB_CREATE_TABLE_NEW_SEASONS);
		db.execSQL(Const.DB_CREATE_TABLE_NEW_SERIES);
		db.execSQL(Const.DB_CREATE_TABLE_TOP_50);
		db.execSQL(Const.DB_CREATE_TABLE_MY_LISTS);
		db.execSQL(Const.DB_CREATE_TABLE_SERIAL_INFO);
		db.execSQL(Const.DB_CREATE_TABLE_SERIAL_SERIES);
		db.execSQL(Const.DB_CREATE_TABLE_DELAYS);
		db.execSQL(Const.DB_CREATE_TABLE_NEWS);
		db.execSQL(Const.DB_CREATE_TABLE_LAST_NOTIF);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		android.util.Log.d("toramp", "old:"+oldVersion+" new"+newVersion);
		// Steps are cumulative: a database at version 13 opened as 22 runs the v14, v15, v21 and
		// v22 blocks in that order. An exception ends the remaining steps, is reported to ACRA and
		// is swallowed, so the open still completes.
		if (oldVersion < newVersion)

			try {

				if (oldVersion<12){
					db.execSQL("ALTER TABLE "+  TABLE_SERIAL_SERIES + " ADD COLUMN is_released INTEGER;");
					android.util.Log.d("toramp", "upgrade to v12 success");
				}

				if (oldVersion<14){
					db.execSQL(Const.DB_CREATE_TABLE_NEWS);
					Cursor cursor = db.rawQuery("PRAGMA table_info(serial_series)", null);
					if (cursor.moveToFirst()) {
						String primary_key_col_name = cursor.getString(1);
						if (primary_key_col_name.equals("_id") && cursor.getInt(5)==1) {
							cursor.close();
							// When the first column is "_id" marked as primary key, the table and
							// all its rows are dropped and recreated from the current definition.
							db.execSQL("DROP TABLE IF EXISTS serial_series");
							db.execSQL(Const.DB_CREATE_TABLE_SERIAL_SERIES);
						} else {
							cursor.close();
						}
					}
					android.util.Log.d("toramp", "upgrade to v14 success");
				}

				if (oldVersion<15){
					db.execSQL(Const.DB_CREATE_TABLE_LAST_NOTIF);
					android.util.Log.d("toramp", "upgrade to v15 success");
				}
				if (oldVersion<21) {
					db.execSQL("ALTER TABLE "+  TABLE_SERIAL_INFO + " ADD COLUMN user_note TEXT;");
					MyLog.log("upgrade to v21 success");
				}
				if (oldVersion<22) {
					db.execSQL("ALTER TABLE "+  TABLE_TOP + " ADD COLUMN votes_count TEXT DEFAULT '';");
					MyLog.log("upgrade to v22 success");
				}
			} catch (Exception e) {
				android.util.Log.d("toramp", "upgrade error: "+e.getMessage());
				ACRA.getErrorReporter().putCustomData("fail_action", "upgrade db "
				                                                 + oldVersion
				                                                 + "=>" + newVersion);
				ACRA.getErrorReporter().handleSilentException(e);
			}

	}

	public SQLiteDatabase getDB() {
		return db;
	}

	public void query(String sql, String[] args) {
		db.execSQL(sql, args);
	}

	public Cursor getTable(String sql) {
		return getTable(sql, null);
	}


	/**
	 * Returns a cursor already positioned on its first row, or null when the query returns no rows
	 * or throws; callers must close a non-null cursor.
	 */
	public Cursor getTable(String sql, String[] selectionArgs) {
		try {
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			if (cursor.moveToFirst())
				return cursor;
			else
				cursor.close();
			return null;
		}
		catch (Exception e){
			ACRA.getErrorReporter().handleSilentException(e);
			return null;
		}
	}

	public boolean isRowExists(String table,String key, String value){
			boolean result;
			// Table and column names are formatted into the SQL text, so they must be valid
			// identifiers; only the value is bound as a parameter.
			Cursor cursor = db.rawQuery( String.format("SELECT COUNT(1) FROM %s WHERE %s=?",table, key),
					new String[]{value});
			result = cursor.moveToFirst() && cursor.getInt(0)>0;
			cursor.close();
			return result;
	}

	public void clearTable(String name) {
		db.delete(name, null, null);
	}

	public void delete(String id, String tableName) {
		db.delete(tableName, "_id = ?", new String[]{id});
	}


	public void insertBatch(String table, ArrayList<ContentValues> values) {
		try {
			db.beginTransaction();
			boolean err = false;
			// The loop stops at the first insert that returns -1; without
			// setTransactionSuccessful, endTransaction rolls back every row inserted so far, so
			// the batch is all or nothing.
			for (ContentValues val : values) {
				if (db.insert(table, null, val) == -1)
					err = true;
				if (err) break;
			}

			if (!err)
				db.setTransactionSuccessful();
			else
				android.util.Log.d("toramp", table + " batch insert error");
			db.endTransaction();
		}catch (Exception e){
			android.util.Log.d("toramp", table + " batchinsert error: "+e.getMessage());
		}
	}

}
