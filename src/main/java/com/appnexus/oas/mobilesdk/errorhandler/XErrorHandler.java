/*
 * Stores ad errors as rows in the error table: each onAdError opens a writable database through a
 * new DBManager and hands it to addRecord, which inserts message, code and current time, then
 * closes it. getRecords queries every row of a database the caller supplies.
 */
package com.appnexus.oas.mobilesdk.errorhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appnexus.oas.mobilesdk.db.DBManager;

import java.util.Calendar;

public class XErrorHandler implements IAdErrorListener {

	
	public static final String TABLE_ERROR = "table_error_log";
	public static String COLUMN_ERROR_MESSAGE = "error_message";
	public static final String COLUMN_TIME_STAMP = "time_stamp";
	public static final String COLUMN_ERROR_CODE = "error_code";

	@Override
	public void onAdError(Context context, String errorMessage, int errorCode) {

		DBManager dbManager = new DBManager(context);
			addRecord(dbManager.getWritableDatabase(), errorMessage, errorCode);
	}


	@Override
	public void onAdError(Context context, String errorMessage) {
		
		DBManager dbManager = new DBManager(context);
			// Message-only errors are stored with code 0.
			addRecord(dbManager.getWritableDatabase(), errorMessage, 0);
	}

	@Override
	public void onAdError(Context context, Throwable throwable) {
		
		DBManager dbManager = new DBManager(context);
			addRecord(dbManager.getWritableDatabase(),
					throwable.getLocalizedMessage(), 0);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails or throws; closing in finally means the
	 * passed database cannot be used afterwards.
	 */
	public long addRecord(SQLiteDatabase sqLiteDatabase, String errorMessage,
			int errorCode) {
		long i = -1;
		try {
			ContentValues cValues = new ContentValues();
			cValues.put(COLUMN_ERROR_MESSAGE, errorMessage);
			cValues.put(COLUMN_TIME_STAMP, Calendar.getInstance().getTime()
					.toString());
			cValues.put(COLUMN_ERROR_CODE, errorCode);
			i = sqLiteDatabase.insert(XErrorHandler.TABLE_ERROR, null, cValues);
		} catch (Exception e) {
			// failed insert is reported as -1
		}finally {
			if(sqLiteDatabase!=null&&sqLiteDatabase.isOpen()){
				sqLiteDatabase.close();
			}
		}
		return i;
	}


	/**
	 * The database is left open because the returned cursor reads from it; null comes back if the
	 * query throws, and the caller closes both.
	 */
	public Cursor getRecords(SQLiteDatabase sqLiteDatabase) {
		Cursor cursor = null;
		try {
			String[] columns = { DBManager._ID, COLUMN_ERROR_MESSAGE,
					COLUMN_TIME_STAMP, COLUMN_ERROR_CODE };
			cursor = sqLiteDatabase.query(TABLE_ERROR, columns, null,
					null, null, null, null, null);
		} catch (Exception e) {
			// query failed, null is returned
		}
		return cursor;
	}


}
