/*
 * Stores HTTP cache metadata and named version numbers in an SQLite database, and runs its queries
 * and writes on one background thread. Each public method wraps its input in a DBParamHolder and
 * queues it with an OperationType on a static blocking queue. It then blocks on a semaphore until
 * DBThread.run has dispatched the operation, and any result is read from holder.value. The save
 * overloads flatten response headers into newline-separated text and derive the date, revalidation
 * flags and a freshness lifetime before queuing an INSERT. Between BEGIN_TRANSACTION and
 * FINISH_TRANSACTION, inserts, deletes and version updates share one outer transaction, which also
 * brackets WebCacheData, instead of each opening its own.
 */
package com.ralnotor.troposphere.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http_android.Header;
import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONArray;

/**
 * SQLiteOpenHelper with schema version 2 that keeps one writable database in the db field;
 * onUpgrade leaves existing tables as they are.
 */
@SuppressLint("DefaultLocale")
public class WebCacheSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Used both as the helper's database name and as the file name appended to
	 * Utils.getDatabaseDir().
	 */
	private static final String DATABASE_NAME = "webcache_meta.db";
	/**
	 * bindAndInsertMessage inserts by position, so it depends on this column order: url,
	 * status_code, date, flags, headers, freshness_lifetime.
	 */
	private static final String CREATE_TABLE_METADATA = "CREATE TABLE IF NOT EXISTS metadata ( url TEXT PRIMARY KEY, status_code INTEGER, date INTEGER, flags INTEGER NOT NULL DEFAULT 0, headers TEXT, freshness_lifetime INTEGER)"; 
	/**
	 * getDBVersion reads the version at column index 1 of this table.
	 */
	private static final String CREATE_TABLE_DB_VESIONS = "CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);";
	/**
	 * search drops exactly this many leading characters from its URL, so callers must pass URLs
	 * that start with this prefix.
	 */
	public static final String SEARCH_URL = "http://troposphere/debug/webcache/metadata";
	/**
	 * Cached writable database; it is set lazily by getWritableDatabase and cleared by closeDB.
	 */
	private SQLiteDatabase db;

	WebCacheSQLiteHelper() {
		// Both openOrCreateDatabase overrides ignore the name, mode, factory and error handler
		// that SQLiteOpenHelper passes, and open a fixed file under Utils.getDatabaseDir()
		// instead.
		super(new ContextWrapper(TroposphereActivity.context) {
			@Override
			public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
				String path = Utils.getDatabaseDir() + DATABASE_NAME;
				return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
				String path = Utils.getDatabaseDir() + DATABASE_NAME;
				return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			}
		}, DATABASE_NAME, null, 2);
		// The first helper starts the worker thread; any later helper replaces the worker's helper
		// reference but reuses the same thread and queue.
		DBThread.getInstance(this);
	}
	
	/** 
	 * get db instance.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Synchronized so that the worker thread and closeDB see a single instance; the same
		// object is returned until closeDB sets db back to null.
		if (this.db == null) {
			db = super.getWritableDatabase();
		}
		return db;
	}
	

	/**
	 * Selects the branch taken in DBThread.run. Expected param types are WebCacheMetadata for
	 * INSERT, String for DELETE, GET and GET_VERSION, Object[]{name, Integer} for UPDATE_VERSION,
	 * and Object[]{WebCacheData, key, bytes} for the *_DATA operations.
	 */
	public static enum OperationType {
		INIT, INSERT, DELETE, BEGIN_TRANSACTION, FINISH_TRANSACTION, UPDATE_VERSION, GET, GET_VERSION, SEARCH, GET_DB_NAMES, PUT_DATA, GET_DATA, DELETE_DATA
	};
	/**
	 * Passes input in param and output in value between the caller and the worker; the semaphore
	 * release/acquire pair makes the worker's writes visible to the caller. Only getDBNames sets
	 * e.
	 */
	public static final class DBParamHolder { 
		public Object param;
		public Object value;
		public Exception e;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_METADATA);
		db.execSQL(CREATE_TABLE_DB_VESIONS);
	}

	/**
	 * Empty upgrade, so an existing file keeps its tables; init re-runs the CREATE IF NOT EXISTS
	 * statements.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Single consumer of sharedQueue; apart from helper, which getInstance assigns, its fields are
	 * used only inside run and the methods it calls.
	 */
	public static class DBThread extends Thread {
		
		private WebCacheSQLiteHelper helper;
		private SQLiteDatabase db;
		/**
		 * Static and unbounded, so put never waits for space, and operations from all callers run
		 * strictly in queue order.
		 */
		private static final BlockingQueue<DBOperation> sharedQueue = new LinkedBlockingQueue<DBOperation>();
		/**
		 * Compiled INSERT that is reused while a transaction is open; run closes it after each
		 * operation when no transaction is open.
		 */
		private SQLiteStatement insertStatement;
		private static DBThread thread;
		/**
		 * True from BEGIN_TRANSACTION until FINISH_TRANSACTION completes; while it is true,
		 * insert, delete and setDBVersion skip their own begin and end calls.
		 */
		private boolean inTransaction;

		private DBThread() {}
		public static DBThread getInstance(WebCacheSQLiteHelper webCacheSQLiteHelper) {
			if( thread == null ) {
				thread = new DBThread();
				thread.start();
			}
			thread.helper = webCacheSQLiteHelper;
			return thread; 
		}
		
		/**
		 * Make a database operation without any param. 
		 */
		public static void make(OperationType op) {
			// Sends a null holder, so only operations that never read dbo.holder, such as INIT and
			// BEGIN_TRANSACTION, may use this overload.
			make(op, (DBParamHolder)null);
		}
		
		/**
		 * Make a database operation with an input param
		 * @param op
		 * @param inputParam
		 */
		public static void make(OperationType op, Object inputParam) {
			// The caller does not keep this holder, so any value the worker writes into it is
			// lost; use this only for fire-and-wait operations.
			DBParamHolder holder = new DBParamHolder();
			holder.param = inputParam;
			make(op, holder);
		}
		
		public static void make(OperationType op, DBParamHolder holder) {
			
			// Zero permits, so acquire blocks until run's finally releases it after the operation.
			// If the caller is interrupted, the method returns early and the holder may still be
			// unfilled.
			Semaphore s = new Semaphore(0);
			try {
				sharedQueue.put(new DBOperation(op, s, holder));
				s.acquire();
			} catch (final InterruptedException e) {}
		}
		

		public void run() {	
			while (true) {
				try {
					final DBOperation dbo = sharedQueue.take();
					// Re-fetches the database when init has set this.db to null or when kill has
					// closed it.
					if (db == null || !db.isOpen()) {
						db = helper.getWritableDatabase();
					}
					try {
						switch (dbo.type) {
							case INIT:
								init();
								break;
							case INSERT:
								insert((WebCacheMetadata)dbo.holder.param);
								break;
							case DELETE:
								delete((String)dbo.holder.param);
								break;
							case BEGIN_TRANSACTION:
								beginTransaction();
								break;
							case FINISH_TRANSACTION:
								finishTransaction((Boolean)dbo.holder.param);
								break;
							case UPDATE_VERSION:
								setDBVersion((Object[])dbo.holder.param);
								break;
							case GET:
								getMetadata(dbo.holder);
								break;
							case GET_VERSION:
								getDBVersion(dbo.holder);
								break;
							case SEARCH:
								search(dbo.holder);
								break;
							case GET_DB_NAMES:
								getDBNames(dbo.holder);
								break;
							// A null byte array is not stored; control falls into DELETE_DATA,
							// which removes the key instead.
							case PUT_DATA: {
								Object[] ret = ((Object[])dbo.holder.param);
								WebCacheData wcd = (WebCacheData)ret[0];
								String key = (String)ret[1];
								byte[] compressed = (byte[])ret[2];
								if (compressed != null) {
									wcd.insert(key, compressed);
									break;
								}
								// no data: fall through and delete the item
							}
							case DELETE_DATA: {
								Object[] ret = ((Object[])dbo.holder.param);
								WebCacheData wcd = (WebCacheData)ret[0];
								String key = (String)ret[1];
								wcd.deleteItem(key);
								break;
							}
							case GET_DATA: {
								Object[] ret = ((Object[])dbo.holder.param);
								WebCacheData wcd = (WebCacheData)ret[0];
								String key = (String)ret[1];
								dbo.holder.value = wcd.select(key);
								break;
							}
						}
						// Outside a transaction the compiled INSERT does not outlive the
						// operation; inside one it is kept for the next insert.
						if (inTransaction == false && insertStatement != null) {
							insertStatement.close();
							insertStatement = null;
						}
					} finally {
						// Released in finally, so the waiting caller wakes even when the operation
						// throws.
						dbo.s.release();
					}
				} catch (InterruptedException e) {
				} catch (final RuntimeException e) {
					// Logging the exception and looping keeps the single worker alive for later
					// operations.
					Logger.error("Unknown error", e);
				}
			}
		}

		/**
		 * Adds names into the caller's TreeSet in place, so getDatabaseNames sees them merged and
		 * sorted with its own names once make returns.
		 */
		private void getDBNames(DBParamHolder holder) {
			final TreeSet<String> ret = (TreeSet<String>)holder.param;
			holder.value = ret;
			Cursor c = null;
			try {
				c = db.rawQuery("SELECT name FROM db_versions;", null);
				while (c.moveToNext()) {
					ret.add(c.getString(0));
				}
			} catch (final Exception e) {
				holder.e = e;
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (final Exception e) {}
				}
			}
		}
		/**
		 * Recreates both tables in their own transaction on the helper's database, separate from
		 * any outer transaction flag.
		 */
		public void init() {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				db.beginTransaction();
				db.execSQL(CREATE_TABLE_METADATA);
				db.execSQL(CREATE_TABLE_DB_VESIONS);
				db.setTransactionSuccessful();
			} catch (final Exception e) {
				Logger.error("Bad tables", e);
			} finally {
				if (db != null) {
					try {
						db.endTransaction();
					} catch (final Exception e) {}
				}
				// Clearing the field makes run fetch the database from the helper again before the
				// next operation.
				this.db = null;
			}
		}
		
		public void getDBVersion(DBParamHolder holder) {
			Cursor c = null;
			try {
				String dbName = (String)holder.param;
				c = this.db.rawQuery("SELECT * FROM db_versions WHERE name=?", new String[] {dbName});
				// If no row matches, holder.value is left as the caller set it; getDBVersion
				// presets 0.
				if (c.moveToNext()) {
					holder.value = c.getInt(1);
				}
			} catch (final Exception e) {
				Logger.error("No metadata", e);
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (final Exception e) {}
				}
			}
	
		}
		
		/**
		 * Turns the query string into SQL. For example, "...metadata?url=abc&limit=5" becomes
		 * "SELECT * FROM metadata WHERE url like '%abc%' LIMIT 5". Any other key, a pair that does
		 * not split into exactly two parts, or a non-numeric limit gives status 400.
		 */
		private void search(DBParamHolder holder) {
			final String url = (String)holder.param;
			String query = url.substring(SEARCH_URL.length());
			
			if( query.startsWith("?") ) {
				query = query.substring(1);
			}
			
			// A bare SEARCH_URL yields one empty pair, which splits into a single part and so
			// gives 400.
			String[] pairs = query.split("&");
			int limit = 0;
			int responseCode = 200;
			StringBuilder sqlWhere = new StringBuilder();
			for (String pair : pairs) {
				String[] vals = pair.split("=");
				if( vals.length==2 ) {
					String key = vals[0];
					String value = vals[1];
					try {
						if( key.equals("url") ) {
							sqlWhere.append(key);
							// sqlEscapeString wraps the value in quotes and doubles inner quotes;
							// dropping the outer pair leaves text that can sit inside the LIKE
							// literal, so o'k becomes o''k.
							String sqlEscaped = DatabaseUtils.sqlEscapeString(value);
							sqlEscaped = sqlEscaped.substring(1, sqlEscaped.length()-1);
							sqlWhere.append(" like '%").append(sqlEscaped).append("%'");
						} else if( key.toLowerCase().equals("limit") ) {
							limit = Integer.parseInt(value);
						} else { 
							responseCode = 400;
							break;
						}
					} catch(Exception e) {
						Logger.error("Bad search", e);
						responseCode = 400;
						break;
					}
				} else {
					responseCode = 400;
					break;
				}
			}
			
			byte[] responseStr = null;
			if( responseCode==200 ) {
				String sql = "SELECT * FROM metadata" + (sqlWhere.length()>0 ? (" WHERE "+sqlWhere) : "");
				// A limit of zero or less adds no LIMIT clause.
				if( limit>0 ) {
					sql += " LIMIT " + limit;
				}
				
				Cursor c = null;
				try {
					c = db.rawQuery(sql, null);
					
					JSONArray responseArr = new JSONArray();
					while (c.moveToNext()) {
						WebCacheMetadata mtdt = new WebCacheMetadata(c);
						responseArr.put(mtdt.toJSON());
					}
					
					// Indent 4 pretty-prints the array; getBytes uses the platform default
					// charset.
					String responseBody = responseArr.toString(4);
					responseStr = responseBody.getBytes();
	
				} catch (final Exception e) {
					Logger.error("Bad search", e);
					responseCode = 500;
				} finally {
					if (c != null) {
						try {
							c.close();
						} catch (final Exception e) {}
					}
				}
				
				// A failed query falls through here with status 500 and an empty body.
				if( responseCode==200 ) {
					holder.value = new CacheResponse(url, responseStr, 200);
				} else {
					CacheResponse resp = new CacheResponse(url, new byte[0], responseCode);
					resp.setStatusCode(responseCode);
					holder.value = resp;
				}
			} else {
				CacheResponse resp = new CacheResponse(url, new byte[0], responseCode);
				resp.setStatusCode(responseCode);
				holder.value = resp;
			}
		}

		private void getMetadata(DBParamHolder holder) {
			
			Cursor c = null;
			try {
				// url is the primary key, so at most one row matches. holder.value stays null when
				// there is no row or the query fails, which sends the caller to BundleCache.
				c = this.db.rawQuery("SELECT * FROM metadata WHERE url = ?", new String[] { (String)holder.param });
				if (c.moveToNext()) {
					WebCacheMetadata metadata = new WebCacheMetadata(c);
					holder.value = metadata;
					return;
				}
			} catch (final Exception e) {
				Logger.error("No metadata", e);
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (final Exception e) {}
				}
			}
		}
		
		/**
		 * Opens its own transaction only when no outer one is active; otherwise the row commits or
		 * rolls back with FINISH_TRANSACTION.
		 */
		private void insert(WebCacheMetadata metadata) {
			boolean manageTransaction = !inTransaction;
			try {
				if (manageTransaction) {
					this.db.beginTransaction();
				}

				bindAndInsertMessage(metadata);

				if (manageTransaction) {
					this.db.setTransactionSuccessful();
				}
			} catch (final Exception e) {
				Logger.error("Bad metadata", e);
			} finally {
				if (manageTransaction) {
					try {
						this.db.endTransaction();
					} catch (final Exception e) {}
				}
			}
		}
		private void bindAndInsertMessage(WebCacheMetadata metadata) {
			// Deleting the existing row first gives replace-by-url behaviour, since url is the
			// primary key.
			this.db.delete("metadata", " url = ?", new String[] { metadata.url });
			if (insertStatement == null) {
				insertStatement = this.db.compileStatement("INSERT INTO metadata values (?,?,?,?,?,?)");
			}
			insertStatement.bindString(1, metadata.url);
			insertStatement.bindLong(2, metadata.statusCode);
			insertStatement.bindLong(3, metadata.date);
			insertStatement.bindLong(4, metadata.flags);
			if (metadata.headers != null) {
				insertStatement.bindString(5, metadata.headers);
			}
			insertStatement.bindLong(6, metadata.freshnessLifetime);
			insertStatement.executeInsert();
		}
		
		private void delete(String url) {
			boolean manageTransaction = !inTransaction;
			try {
				if (manageTransaction) {
					this.db.beginTransaction();
				}
				this.db.delete("metadata", " url = ?", new String[] { url });

				if (manageTransaction) {
					this.db.setTransactionSuccessful();
				}
			} catch (final Exception e) {
				Logger.error("Bad delete", e);
			} finally {
				if (manageTransaction) {
					try {
						this.db.endTransaction();
					} catch (final Exception e) {}
				}
			}
		}
		/**
		 * INSERT OR REPLACE keyed on name; values[1] must be an Integer, which
		 * setDBVersion(String,int) supplies through autoboxing.
		 */
		private void setDBVersion(Object[] values) {
			boolean manageTransaction = true;
			String dbName = (String)values[0];
			int version = (Integer)values[1];
			try {
				manageTransaction = !inTransaction;
				final SQLiteStatement stmnt = this.db.compileStatement("INSERT OR REPLACE INTO db_versions VALUES (?, ?)");
				stmnt.bindString(1, dbName);
				stmnt.bindLong(2, version);
				if (manageTransaction) {
					this.db.beginTransaction();
				}
				stmnt.execute();
				if (manageTransaction) {
					this.db.setTransactionSuccessful();
				}
			} catch (final Exception e) {
				Logger.error("Unknown error", e);
			} finally {
				if (manageTransaction) {
					try {
						this.db.endTransaction();
					} catch (final Exception e) {}
				}
			}
		}
		
		private void beginTransaction() {
			db.rawQuery("PRAGMA synchronous = NORMAL", null).close();
			db.rawQuery("PRAGMA locking_mode = EXCLUSIVE", null).close();
			db.rawQuery("PRAGMA journal_mode = TRUNCATE", null).close();
			WebCacheData.beginTransaction();
			db.setLockingEnabled(false);
			db.beginTransaction();
			inTransaction  = true;
		}
		
		private void finishTransaction(boolean success) {
			// Calling this without a preceding BEGIN_TRANSACTION makes endTransaction throw; the
			// exception escapes the switch and is logged by run(), while inTransaction stays
			// unchanged.
			if (success == true) {
				// With success false, endTransaction rolls back every write since
				// BEGIN_TRANSACTION, and WebCacheData is finished with the same flag.
				db.setTransactionSuccessful();
			}
			db.endTransaction();
			inTransaction  = false;
			WebCacheData.finishTransaction(success);
		}
	}
	
	/**
	 * Queue entry pairing an operation with the caller's semaphore and holder; the two-argument
	 * constructor leaves holder null.
	 */
	private static class DBOperation {
		public OperationType type;
		public Semaphore s;
		public DBParamHolder holder;
	
		private DBOperation(OperationType type, Semaphore s, DBParamHolder param) {
			this.type = type;
			this.holder = param;
			this.s = s;
		}
		private DBOperation(OperationType type, Semaphore s) {
			this.type = type;
			this.s = s;
		}
		
	}
	
	/**
	 * Each public helper method below queues its operation and blocks until the worker has
	 * finished it.
	 */
	public void init() {
		DBThread.make(WebCacheSQLiteHelper.OperationType.INIT);
	}
	
	public void delete(String url) {
		DBThread.make(WebCacheSQLiteHelper.OperationType.DELETE, url);
	}

	private void addMetadata(WebCacheMetadata metadata) { 
		DBThread.make(WebCacheSQLiteHelper.OperationType.INSERT, metadata);
	}
	
	public WebCacheMetadata getMetadata(String url) {
		// Stripping the fragment makes a URL ending in "#x" find the row stored for the bare URL.
		url = Utils.removeFragment(url);
		
		DBParamHolder holder = new DBParamHolder();
		holder.param = url;
		DBThread.make(OperationType.GET, holder);
		
		WebCacheMetadata ret;
		if (holder.value != null) {
			ret = (WebCacheMetadata)holder.value;
		} else {
			BundleCache.getInstance();
			// now try to find in the bundle cache
			ret = BundleCache.getInstance().getMetadata(url);
		}
		return ret;
	}
	
	/**
	 * Save a response to the HTTP header metadata.
	 * @param url the URL of the represented resource
	 * @param response the HTTP response
	 * @param binarySize the size of the body
	 */
	public void save(String url, HttpResponse response, int binarySize) {
		// Repeated headers are grouped by their exact name in arrival order; the last Location
		// header, if any, replaces the URL as the location value.
		Map<String, List<String>> stringHeaders = new HashMap<String, List<String>>();
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			String key = header.getName();
			ArrayList<String> valueList = (ArrayList<String>)stringHeaders.get(key);
			if (valueList == null) {
				valueList = new ArrayList<String>();
				stringHeaders.put(key, valueList);
			}
			valueList.add(header.getValue());
		}
		
		String locationHeaderValue = url;
		Header locationHeader = response.getLastHeader("Location");
		if (locationHeader != null) {
			locationHeaderValue = locationHeader.getValue();
		}
		save(url, locationHeaderValue, response.getStatusLine().getStatusCode(), stringHeaders, binarySize);
		
	}
	
	/**
	 * The 500*1024 threshold means any body larger than 512000 bytes is marked as data kept in a
	 * file; for example, 600000 gives true.
	 */
	public void save(String url, String locationHeader, int responseCode, Map<String, List<String>> headers, int binarySize) {
		Map<String, List<String>> allHeaders = mergeHeaders(url, locationHeader, responseCode, headers);
		
		// compute the current metadata state
		WebCacheMetadata metadata = new WebCacheMetadata();
		metadata.statusCode = responseCode;
		if( metadata.statusCode==304 ) { // a 304 is stored as 200
			metadata.statusCode = 200;
		}
		metadata.url = url;
		metadata.setDataInFile(binarySize > 500*1024);
		metadata.setStrictRevalidate(false);
		
		boolean noCache = false;
		StringBuilder allHeadersSb = new StringBuilder();
		// Lines follow HashMap key order. Multiple values are joined with ", ", so Cache-Control
		// ["no-cache", "max-age=60"] becomes "Cache-Control: no-cache, max-age=60".
		for (String anAllHeader : allHeaders.keySet()) {
			if( anAllHeader==null ) continue;
			
			// build the "all headers string"
			if( allHeadersSb.length()>0 ) {
				allHeadersSb.append('\n');
			}
			allHeadersSb.append(anAllHeader).append(": ");
		
			// at the same time, look for certain headers
			List<String> vals = allHeaders.get(anAllHeader);
			boolean first = true;
			StringBuilder valsSb = new StringBuilder();
			for (String val : vals) {
				val = val.trim();
				if( first ) {
					first=false;
				} else {
					valsSb.append(", ");
				}
				valsSb.append(val);
				// The Date header is parsed and stored in whole seconds; if it has several values
				// the last one wins, and an unparsable value stores the current time instead.
				if( anAllHeader.equalsIgnoreCase("date") ) {
					try {
						long time = WebCache.DATE_FORMAT.parse(val).getTime();
						time /= 1000;
						metadata.date = (int)time;
					} catch (ParseException e) {
						long time = System.currentTimeMillis();
						time /= 1000;
						metadata.date = (int)time;
					} 
				} else if( anAllHeader.equalsIgnoreCase("cache-control") ) {
					// no-cache sets strict revalidation and forces freshness to 0; must-revalidate
					// only sets strict revalidation.
					String[] cacheControls = val.split(",");
					for (String cacheControl : cacheControls) {
						cacheControl = cacheControl.trim();
						if (cacheControl.equalsIgnoreCase("no-cache")) {
							metadata.setStrictRevalidate(true);
							noCache = true;
						} else if (cacheControl.equalsIgnoreCase("must-revalidate")) {
							metadata.setStrictRevalidate(true);
						}
					}
				} else if( anAllHeader.toLowerCase().contains("pragma") ) {
					if (val.contains("no-cache")) {
						metadata.setStrictRevalidate(true);
						noCache = true;
					}
				}
			}
			allHeadersSb.append(valsSb);
		}
		metadata.headers = allHeadersSb.toString();
		
		metadata.freshnessLifetime = noCache ? 0 : getFreshness(allHeaders, metadata.date);
		addMetadata(metadata);
	}

	public void save(String url, Map<String, String> allHeaders, int binarySize) {
		save(url, allHeaders, 200, binarySize);
	}
	
	/**
	 * Unlike the list-based overload, a 304 status is stored unchanged here, and the default
	 * freshness is 600 rather than 0.
	 */
	public void save(String url, Map<String, String> allHeaders, int responseCode, final int binarySize) {
		// compute the current metadata state
		WebCacheMetadata metadata = new WebCacheMetadata();
		metadata.url = url;
		metadata.statusCode = responseCode;
		
		boolean noCache = false;
		StringBuilder allHeadersSb = new StringBuilder();
		for (String anAllHeader : allHeaders.keySet()) {
			if( anAllHeader==null ) continue;
			
			// build the "all headers string"
			if( allHeadersSb.length()>0 ) {
				allHeadersSb.append('\n');
			}
			allHeadersSb.append(anAllHeader).append(": ");
		
			// at the same time, look for certain headers
			String val = allHeaders.get(anAllHeader);
			allHeadersSb.append(val);
			if( anAllHeader.equalsIgnoreCase("date") ) {
				try {
					long time = WebCache.DATE_FORMAT.parse(val).getTime();
					time /= 1000;
					metadata.date = (int)time;
				} catch (ParseException e) {
					long time = System.currentTimeMillis();
					time /= 1000;
					metadata.date = (int)time;
				} 
			} else if( anAllHeader.equalsIgnoreCase("cache-control") ) {
				String[] cacheControls = val.split(",");
				for (String cacheControl : cacheControls) {
					cacheControl = cacheControl.trim();
					if (cacheControl.equalsIgnoreCase("no-cache")) {
						metadata.setStrictRevalidate(true);
						noCache = true;
					} else if (cacheControl.equalsIgnoreCase("must-revalidate")) {
						metadata.setStrictRevalidate(true);
					}
				}
			} else if( anAllHeader.toLowerCase().contains("pragma") ) {
				if (val.toLowerCase().contains("no-cache")) {
					metadata.setStrictRevalidate(true);
					noCache = true;
				}
			}
		}
		metadata.headers = allHeadersSb.toString();
		
		metadata.freshnessLifetime = noCache ? 0 : getFreshness(metadata.date, allHeaders);
		metadata.setDataInFile(binarySize > 500*1024);
		addMetadata(metadata);
	}
	
	/**
	 * Each non-blank line is split at its first colon, so "X-A: b:c" maps X-A to "b:c"; a later
	 * line with the same name overwrites an earlier one.
	 */
	public void save(String url, String headers, int responseCode, int binarySize) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (headers != null) {
			String[] pairs = headers.split("\n");
			for (String pair : pairs) {
				if (pair.trim().length() == 0) {
					continue;
				}
				String[] keyVal = pair.split(":", 2);
				map.put(keyVal[0].trim(), keyVal[1].trim());
			}
		}
		save(url, map, responseCode, binarySize);
	}
	
	/**
	 * The first Expires or Cache-Control header in key order that yields a number decides the
	 * result; otherwise it is 0. For example, date 1000 and an Expires that parses to 1600 seconds
	 * gives 600. Only the first value of each list is read.
	 */
	private static int getFreshness(Map<String, List<String>> allHeaders, int date) {
		int freshness = 0;
		for (String anAllHeader : allHeaders.keySet()) {
			if (anAllHeader == null) {
				continue;
			}
			if (anAllHeader.toLowerCase().equals("expires")) {
				final String expires = allHeaders.get(anAllHeader).get(0);
				try {
					long l = WebCache.DATE_FORMAT.parse(expires).getTime();
					l = l / 1000;
					freshness = (int) (l - date);
				} catch (final ParseException pe) {
					continue;
				}
				break;
			}
			if (anAllHeader.toLowerCase().equals("cache-control")) {
				final String cacheControl = allHeaders.get(anAllHeader).get(0).toLowerCase();
				// Takes the first max-age value, negatives included, so "public, max-age=3600"
				// gives 3600; a number too large for int throws NumberFormatException and the
				// header is skipped.
				final Pattern pp = Pattern.compile(".*?max-age=(-?\\d+).*");
				final Matcher m = pp.matcher(cacheControl);
				if (m.matches()) {
					try {
						freshness = Integer.parseInt(m.group(1));
					} catch (final NumberFormatException nfe) {
						continue;
					}
					break;
				}
			}
		}
		return freshness;
	}
	
	/**
	 * Works like the list-based overload, but returns 600 when no Expires or max-age value can be
	 * used.
	 */
	private static int getFreshness(int date, Map<String, String> allHeadersValues) {
		int freshness = 600;
		for (Iterator<String> iter = allHeadersValues.keySet().iterator(); iter.hasNext();) {
			final String anAllHeader = iter.next();
			if (anAllHeader == null) {
				continue;
			}
			if (anAllHeader.toLowerCase().equals("expires")) {
				final String expires = allHeadersValues.get(anAllHeader);
				try {
					long l = WebCache.DATE_FORMAT.parse(expires).getTime();
					l = l / 1000;
					freshness = (int) (l - date);
				} catch (final ParseException pe) {
					continue;
				}
				break;
			}
			if (anAllHeader.toLowerCase().equals("cache-control")) {
				final String cacheControl = allHeadersValues.get(anAllHeader).toLowerCase();
				final Pattern pp = Pattern.compile(".*?max-age=(-?\\d+).*");
				final Matcher m = pp.matcher(cacheControl);
				if (m.matches()) {
					try {
						freshness = Integer.parseInt(m.group(1));
					} catch (final NumberFormatException nfe) {
						continue;
					}
					break;
				}
			}
		}
		return freshness;
	}
	
	/**
	 * For a 304 response, first add the headers stored for the URL, then
	 * the headers of the new response, and finally an X-Location header.
	 * 
	 * @param requestUrl the requested URL
	 * @param locationHeader the Location header value, or null
	 * @param responseCode the response code
	 * @param headers the response headers
	 * @return map of merged headers
	 */
	private Map<String, List<String>> mergeHeaders(String requestUrl, String locationHeader, int responseCode, final Map<String, List<String>> headers) {
		final Map<String, List<String>> allHeaders = new HashMap<String, List<String>>();
		
		if (responseCode == 304) {
			// Runs a blocking GET on the caller's thread before the INSERT is queued.
			WebCacheMetadata metadata = getMetadata(requestUrl);
			if (metadata != null && metadata.headers != null) {
				BufferedReader reader = new BufferedReader(new StringReader(metadata.headers), 1000);
				String line;
				// With matches(), group 1 is the text before the first colon and group 2 is the
				// rest after the spaces, so "Cache-Control: max-age=60" gives ("Cache-Control",
				// "max-age=60"). Previously joined values return as a single entry.
				Pattern pp = Pattern.compile("(.+?):\\s*(.+?)");
				try {
					while ((line = reader.readLine()) != null) {
						// Stored Age lines are dropped, so an old age value is not carried into
						// the merged headers.
						if (line.startsWith("Age")) {
							continue;
						}
						final Matcher m = pp.matcher(line);
						if (m.matches()) {
							ArrayList<String> vals = new ArrayList<String>(1);
							vals.add(m.group(2));
							allHeaders.put(m.group(1), vals);
						}
					}
				} catch (IOException e) {
				}
			}
		}
		
		for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext();) {
			final String anAllHeader = (String) iterator.next();
			if (anAllHeader != null) {
				// Names are compared exactly, so a new header replaces a stored one only when the
				// case matches; a stored X-Location is replaced below.
				allHeaders.put(anAllHeader, headers.get(anAllHeader));
			}
		}
		if (locationHeader == null) {
			locationHeader = requestUrl;
		}
		ArrayList<String> locations = new ArrayList<String>(1);
		locations.add(locationHeader);
		allHeaders.put("X-Location", locations);
		return allHeaders;
	}
	
	public CacheResponse search(String query) {

		DBParamHolder holder = new DBParamHolder();
		holder.param = query;
		
		DBThread.make(OperationType.SEARCH, holder);
		
		// Null if the caller was interrupted before the worker set a response.
		return (CacheResponse)holder.value;
	}
	
	public int getDBVersion(String dbName) {
		
		DBParamHolder holder = new DBParamHolder();
		// Preset so that a name with no row returns 0 instead of failing to unbox null.
		holder.value = 0;
		holder.param = dbName;
		DBThread.make(OperationType.GET_VERSION, holder);
		return (Integer)holder.value;
	}
	
	public ArrayList<String> getDatabaseNames() {
		final DBParamHolder holder = new DBParamHolder();
		final TreeSet<String> names = BundleCache.getDatabasesNames();
		holder.param = names;
		DBThread.make(OperationType.GET_DB_NAMES, holder);
		// Copies the TreeSet after the worker has filled it, so the list is sorted and has no
		// duplicates.
		return new ArrayList<String>(names);
	}
	
	/**
	 * Synchronized with getWritableDatabase. The worker's own reference then reports not open, and
	 * run fetches a new database.
	 */
	private synchronized void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void setDBVersion(String name, int version) {
		DBThread.make(OperationType.UPDATE_VERSION, new Object[] {name, version});
	}
	
	public void startTransaction() {
		DBThread.make(OperationType.BEGIN_TRANSACTION);
	}
	
	public void finishTransaction(boolean success) {
		DBThread.make(OperationType.FINISH_TRANSACTION, success);
	}
	
	/**
	 * Closes the cached database and then the helper; the worker thread keeps running and reopens
	 * the database on its next operation.
	 */
	public void kill() {
		closeDB();
		close();
	}
	
	public static void delete() {
		// This checks the same path under Utils.getDatabaseDir() that the helper opens.
		File f = new File(Utils.getDatabaseDir() + WebCacheSQLiteHelper.DATABASE_NAME);
		if (f.exists()) {
			f.delete();
		}
	}
}
