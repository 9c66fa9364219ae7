/*
 * Keeps string ids in a one-table SQLite database whose key_id column is assigned automatically.
 * open() must be called before get() or insert(), because both use the db field and only open()
 * sets it.
 */
package com.sollavo.crazyad.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter{
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "crazyad.db", null, 1);

		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table personal_tailor (key_id INTEGER PRIMARY KEY, pt_id TEXT );");	
		}

		/**
		 * Any version change drops the table and recreates it empty, so all stored ids are lost.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + "personal_tailor");

			onCreate(db);
		}

	}

	private final Context context;

	private DatabaseHelper DBHelper;

	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		this.context = context;
		DBHelper = new DatabaseHelper(this.context);
	}

	public Cursor get(String pt_id) throws SQLException {
		// Returns every column of the rows whose pt_id equals the argument, using a bound
		// parameter.
		Cursor mCursor = db.query("personal_tailor", null, "pt_id=?", new String[] { pt_id }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
			mCursor.moveToNext();
		}
		return mCursor;
	}
	
	public long insert(String pt_id) {
		ContentValues cv = new ContentValues();
		cv.put("pt_id", pt_id);
		// Stays -1 when the insert throws; SQLiteDatabase.insert also returns -1 on failure, so
		// callers test for a single value.
		long i = -1;
		try {
			i = db.insert("personal_tailor", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public SQLiteDatabase open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return db;
	}
}
