/*
 * Keeps a persistent map from key to bytes in an SQLite table named content, keyed by URL, behind
 * the static put, get and remove calls. All three go through one lazily created instance, which
 * opens the writable database and compiles its upsert statement on first use. Storing a null value
 * deletes the key. Each insert or delete runs in its own transaction, so a failure is logged and
 * only that change rolls back.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Logger;

public class Localstorage extends SQLiteOpenHelper {

	private static final String DB_NAME = "localstorage.db";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS content (url TEXT PRIMARY KEY, value BLOB)";
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;

	private Localstorage() {
		super(TroposphereActivity.getActivity(), DB_NAME, null, 1);
	}

	private void init() {
		if (database==null) {
			database = getWritableDatabase();
			// INSERT OR REPLACE makes put an upsert, so a repeated key overwrites the stored
			// value.
			insertStatement = database.compileStatement("INSERT OR REPLACE INTO content values (?,?)");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	// --- static methods ---------------------------------------------------
	
	/* lazy holder helper */
	private static class InstanceHolder {
		/**
		 * Created when the holder class is first used; if construction throws, the stack trace is
		 * printed and HELPER is left null.
		 */
		public static Localstorage HELPER;
		static {
			try {
				HELPER = new Localstorage();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void put(String key, byte[] value) {
		if (value == null) {
			InstanceHolder.HELPER.delete(key);
		} else {
			InstanceHolder.HELPER.insert(key, value);
		}
	}
	
	private void insert(String key, byte[] value) {
		init();
		try {
			database.beginTransaction();

			insertStatement.bindString(1, key);
			insertStatement.bindBlob(2, value);
			insertStatement.executeInsert();

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error("Incorrect insert", e, "Localstorage");
		} finally {
			try {
				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
				// the insert rolls back.
				database.endTransaction();
			} catch (Exception ex) {}
		}
	}
	
	public static void remove(String key) {
		InstanceHolder.HELPER.delete(key);
	}

	private void delete(String key) {
		init();
		try {
			database.beginTransaction();

			database.delete("content", "url=?", new String[] { key });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error("Incorrect select", e, "Localstorage");
		} finally {
			try {
				database.endTransaction();
			} catch (Exception ex) {}
		}
		select(key);
	}
	
	public static byte[] get(String key) {
		return InstanceHolder.HELPER.select(key);
	}
	
	private byte[] select(String key) {
		init();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT value FROM content WHERE url=?", new String[]{key});

			// url is the primary key, so at most one row matches. No row yields null, and so does
			// any query error.
			if (cursor.moveToNext()) {
				return cursor.getBlob(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.error("Incorrect select", e, "Localstorage");
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception ex) {}
		}
		
		return null;
	}
}
