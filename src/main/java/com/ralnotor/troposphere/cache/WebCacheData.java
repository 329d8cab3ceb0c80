package com.ralnotor.troposphere.cache;

import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.iab.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebCacheData extends SQLiteOpenHelper {

	/**
	 * 500*1024 = 512000 bytes. A value of exactly 512000 bytes still goes to SQLite, while 512001
	 * bytes goes to a file.
	 */
	public final static int MAX_SQLITE_DATA_SIZE = 500*1024;

	private static final String DB_NAME = "webcache_data.db";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS content (url TEXT PRIMARY KEY, value BLOB)";
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;
	/**
	 * True between beginTransaction and finishTransaction; while it is set, insert and deleteItem
	 * run inside that outer transaction instead of opening their own.
	 */
	private boolean inTransaction;

	private WebCacheData() {
		// the database lives in the application's own database directory
		super(new ContextWrapper(TroposphereActivity.context) {
	        @Override
	        public SQLiteDatabase openOrCreateDatabase(	String file, final int mode, SQLiteDatabase.CursorFactory factory) {
	                return SQLiteDatabase.openDatabase(Utils.getDatabaseDir() + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	        }
	        
	        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
	        public SQLiteDatabase openOrCreateDatabase(	String file, final int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
	                return SQLiteDatabase.openDatabase(Utils.getDatabaseDir() + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	        }
	    }, DB_NAME, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private void init() {
		if (database==null) {
			database = getWritableDatabase();
			// NORMAL syncs less often than FULL, EXCLUSIVE keeps the file lock after the first
			// access, and TRUNCATE empties the journal instead of deleting it.
			database.rawQuery("PRAGMA synchronous = NORMAL", null).close();
			database.rawQuery("PRAGMA locking_mode = EXCLUSIVE",  null).close();
			database.rawQuery("PRAGMA journal_mode = TRUNCATE",  null).close();

			database.setLockingEnabled(false);
			
			insertStatement = database.compileStatement("INSERT OR REPLACE INTO content values (?,?)");
		}
	}
	
	// --- public methods ---------------------------------------------------
	
	/* lazy holder helper */
	private static class InstanceHolder {
		public static WebCacheData HELPER = new WebCacheData();
	}

	
	public static void put(final String key, final byte[] value) {
		// The size check runs on the caller's thread; only the SQLite writes are handed to
		// DBThread.
		final boolean isFile = value.length>MAX_SQLITE_DATA_SIZE;
		if (isFile) {
			saveFile(key, value);
		} else {
			WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.PUT_DATA, new Object[]{InstanceHolder.HELPER, key, value});
		}
	}
	
	void insert(String key, byte[] value) {
		init();
		// noTransaction is true only when this call opened the transaction, so only then does it
		// commit and end it. Inside a batch, the outer finishTransaction decides.
		boolean noTransaction = false;
		try {
			if (!inTransaction) {
				database.beginTransaction();
				noTransaction = true;
			}

			insertStatement.bindString(1, key);
			insertStatement.bindBlob(2, value);
			insertStatement.executeInsert();

			if (noTransaction) {
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.error("Incorrect insert", e, "Localstorage");
		} finally {
			if (noTransaction) {
				try {
					database.endTransaction();
				} catch (Exception ex) {}
			}
		}
	}
	
	public static byte[] get(String key, boolean isFile) {
		byte[] value;
		if (isFile) {
			value = readFile(key);
		} else {
			// Keys with this prefix are read from Localstorage rather than this table.
			if (key.startsWith("http://localstorage")) {
				value = Localstorage.get(key);
			} else {
				WebCacheSQLiteHelper.DBParamHolder param = new WebCacheSQLiteHelper.DBParamHolder();			
				param.param = new Object[] {InstanceHolder.HELPER, key};
				// The result is read from param.value as soon as make returns.
				WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.GET_DATA, param);
				value = (byte[])param.value;
			}
		}
		return value;
	}

	byte[] select(String key) {
		init();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT value FROM content WHERE url=?", new String[]{key});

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
	
	public static void delete(String key) {
		WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.DELETE_DATA, new Object[]{InstanceHolder.HELPER, key});
	}

	void deleteItem(String key) {
		init();
		boolean noTransaction = false;
		try {
			if (!inTransaction) {
				database.beginTransaction();
				noTransaction = true;
			}

			database.delete("content", "url=?", new String[]{key});

			if (noTransaction) {
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.error("Incorrect select", e, "Localstorage");
		} finally {
			if (noTransaction) {
				database.endTransaction();
			}
		}
	}

	/**
	 * Synchronized on the class. The database is closed before the file is removed, and the new
	 * instance opens a fresh database on its next init.
	 */
	public static synchronized void delete() {
		// This checks the same path under Utils.getDatabaseDir() that is used for opening.
		File f = new File(Utils.getDatabaseDir() + DB_NAME);
		if (f.exists()) {
			try {
				InstanceHolder.HELPER.database.close();
				InstanceHolder.HELPER.close();
			} catch (Exception e) { }
			f.delete();		
			// init opens only while database is null, so the replacement instance reopens the file
			// and recompiles its statement.
			InstanceHolder.HELPER = new WebCacheData();
		}
	}
	
	public static void beginTransaction() {
		// init runs first so that database exists before the transaction begins.
		InstanceHolder.HELPER.init();
		InstanceHolder.HELPER.database.beginTransaction();
		InstanceHolder.HELPER.inTransaction = true;
	}

	public static void finishTransaction(boolean success) {
		InstanceHolder.HELPER.init();
		if (success) {
			InstanceHolder.HELPER.database.setTransactionSuccessful();
		}
		InstanceHolder.HELPER.database.endTransaction();
		InstanceHolder.HELPER.inTransaction = false;		
	}

	private static File getDataFile(String key) {
		// Base64 output can contain '/', which would act as a path separator, so it becomes '_'
		// and each key maps to one file directly in the database directory.
		String fileName = Base64.encode(key.getBytes()).replace('/', '_');
		String path = Utils.getDatabaseDir()+fileName;
		return new File(path);
	}

	private static byte[] readFile(String key) {
		byte[] res = null;
		try {
			FileInputStream in = new FileInputStream(getDataFile(key));
			// A missing or unreadable file yields null, just as an absent SQLite row does.
			res = Utils.readDataFromStream(in);
		} catch (IOException e) { }
		return res;
	}

	private static void saveFile(final String key, final byte[] value) {
		try {
			FileOutputStream out = new FileOutputStream(getDataFile(key));
			out.write(value);
			out.close();
		} catch (IOException e) { }
	}
}
