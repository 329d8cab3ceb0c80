/*
 * Owns the SQLite file that stores error records; SQLiteOpenHelper calls onCreate to build the
 * error table on first open and onUpgrade when DATABASE_VERSION rises.
 */
package com.appnexus.oas.mobilesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.appnexus.oas.mobilesdk.errorhandler.XErrorHandler;

public class DBManager extends SQLiteOpenHelper implements BaseColumns {

	public static final String DATABASE_NAME = "appnexus_oas_database";
	public static final int DATABASE_VERSION = 1;

	public DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + XErrorHandler.TABLE_ERROR
				+ " (" + _ID + " INTEGER PRIMARY KEY, "
				+ XErrorHandler.COLUMN_ERROR_MESSAGE + " TEXT,"
				+ XErrorHandler.COLUMN_ERROR_CODE + " INTEGER,"
				+ XErrorHandler.COLUMN_TIME_STAMP + " TEXT);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + XErrorHandler.TABLE_ERROR);
		// Dropping then recreating discards every stored error record on a version bump; onCreate
		// is reused so the schema is defined in one place.
		onCreate(db);
	}

}
