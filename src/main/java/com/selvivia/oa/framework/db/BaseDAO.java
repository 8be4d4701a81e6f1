/*
 * Opens the app's single SQLite database through one lazily created helper. Its insert, update,
 * delete and query calls each fetch the writable or readable database on demand. onCreate creates
 * the contact table the first time the database file is opened, before any of these calls returns.
 */
package com.selvivia.oa.framework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.logic.contact.db.ContactDBHelper;

/**
 * The app's SQLite database.
 */
public class BaseDAO extends SQLiteOpenHelper {

	private static final String DB_NAME = "oa.db";
	private static final int DB_VERSION = 1;

	private static BaseDAO instance;

	/**
	 * Takes the application context, so the singleton keeps no reference to a screen.
	 */
	private BaseDAO() {
		super(AppDroid.getInstance().getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized BaseDAO getInstance() {
		if (instance == null) {
			instance = new BaseDAO();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ContactDBHelper.TABLE_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row. With no null-column hack, empty
	 * values are rejected.
	 */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/**
	 * A null whereClause affects every row. Returns the number of rows changed.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * The caller owns the returned Cursor and must close it.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}
}
