/*
 * Keeps one album art file path per album id in a local SQLite table. openDb must run before
 * insert, delete or query, since mDb is null until then, and closeDb releases it. A version change
 * drops and recreates the table, which discards every stored row.
 */
package com.prinoro.mplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper {

	private final Context mContext;

	private static final String DB_NAME = "albumart_backup.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_NAME = "albumart_table";
	private static final String KEY_ALBUMID = "album_id";
	private static final String KEY_ALBUMART = "albumart";

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE constraint on album_id makes a second insert for the same album fail
			// rather than add a row.
			db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ALBUMID
					+ " INTEGER NOT NULL, " + KEY_ALBUMART + " TEXT NOT NULL, "
					+ "UNIQUE (" + KEY_ALBUMID + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	private SQLiteDatabase mDb;

	public DbHelper(Context context) {
		mContext = context;
	}

	public void openDb() {
		OpenHelper dbHelper = new OpenHelper(mContext);
		mDb = dbHelper.getWritableDatabase();
	}

	public void closeDb() {
		mDb.close();
	}

	/**
	 * Returns 0 for a null path without touching the database. Otherwise it returns the new row
	 * id, or -1 when the insert fails, for example on a duplicate album id, so delete first to
	 * replace an entry.
	 */
	public long insert(long albumId, String filepath) {
		if (filepath == null)
			return 0;

		ContentValues values = new ContentValues();
		values.put(KEY_ALBUMID, albumId);
		values.put(KEY_ALBUMART, filepath);

		return mDb.insert(TABLE_NAME, null, values);
	}

	public void delete(long albumId) {
		String whereClause = KEY_ALBUMID + " == " + albumId;
		mDb.delete(TABLE_NAME, whereClause, null);
	}

	/**
	 * Returns the stored path, or null when the album has no row.
	 */
	public String query(long albumId) {
		String filepath = null;
		String projection[] = { KEY_ALBUMART };
		String selection = KEY_ALBUMID + " == " + albumId;

		Cursor cursor = mDb.query(TABLE_NAME, projection, selection, null,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				filepath = cursor.getString(0);
			}
			cursor.close();
		}
		return filepath;
	}
}
