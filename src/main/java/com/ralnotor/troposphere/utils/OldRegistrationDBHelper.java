/*
 * Reads login credentials left in older per-account SQLite registration databases, which sit in
 * the app's database directory and are named ending in "-Registration". A "migrated" flag in
 * private preferences stops further imports. Nothing in this class sets the flag to true; that
 * happens only through a call to setMigrated.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.ralnotor.troposphere.TroposphereActivity;

import java.io.File;
import java.io.FilenameFilter;

public class OldRegistrationDBHelper extends SQLiteOpenHelper {

	private static final String PREFERENCES = "reader_helper";
	
	private OldRegistrationDBHelper(Context context, String dbName) {
		// The version is fixed at 1 and onCreate and onUpgrade do nothing, so the helper only
		// opens the existing files and never creates or changes their tables.
		super(context, dbName, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public static boolean isFromReader() {
		return TroposphereActivity.getActivity().getDatabasePath("CDS_DATABASE").exists();
	}
	
	public static void setMigrated(boolean migrated) {
		TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
			.putBoolean("migrated", migrated).commit();
	}
	
	private static boolean isMigrated() {
		return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean("migrated", false);
	}
	
	public static Pair<String, String> importOldRegistrationData() {
		if (isMigrated()) return null;
		
		Context context = TroposphereActivity.getActivity();
		
		Pair<String, String> credentials = null;
		// Finds the database directory from the path of a database named "X", which is never
		// opened, by removing its last character. For example, ".../databases/X" becomes
		// ".../databases/".
		String dataPath = context.getDatabasePath("X").getAbsolutePath();
		dataPath = dataPath.substring(0, dataPath.length() - 1);
		// the result of the last registration database found is kept
		for (File child : new File(dataPath).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The regex must match the whole file name, so "a-Registration" is read, while
				// "a-Registration-journal" is skipped.
				return filename.matches(".*?-Registration");
		}})) {
			OldRegistrationDBHelper registrationHelper = new OldRegistrationDBHelper(context, child.getName());
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = registrationHelper.getReadableDatabase();
				cursor = db.rawQuery("SELECT email, password FROM registration", null);
				// A missing or empty result ends the whole import with null, dropping credentials
				// found in earlier files. The finally block still closes the cursor and the
				// database.
				if (cursor == null || !cursor.moveToFirst())
					return null;
				credentials = new Pair<>(cursor.getString(0), cursor.getString(1));
				// A blank email or password sets this file's result to null, and that replaces
				// anything kept from an earlier file.
				if (TextUtils.isEmpty(credentials.first) || TextUtils.isEmpty(credentials.second))
					credentials = null;
			} finally {
				if (cursor != null) try { cursor.close(); } catch (Exception e) { }
				if (db != null) try { db.close(); } catch (Exception e) { }
			}
			registrationHelper.close();
		}
		
		// Returns the first row of the last file processed, in listFiles order, or null.
		return credentials;
	}
}
