/*
 * Runs one background thread that periodically fetches version descriptors for a list of content
 * databases, downloads any changeset offered for a database's current version, and replays its
 * BSON packets into the web cache. scheduleUpdate creates the singleton, subscribes it to
 * lifecycle and navigation notifications, and starts it; later calls only swap the interval, URLs
 * and controller. The run loop waits on a shared monitor until the persisted next-update time,
 * then calls checkForUpdate, but only while the app is in the foreground. Downloading and applying
 * share the extra map for progress notifications and slow themselves down through slowMode and
 * pauseTime. The cancelled flag, set by cancelTask or onExit, is checked between chunks and
 * between packets, so either step can stop early.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.BackgroundUpdateController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.jsonmap.JSONObject;

/**
 * Auxiliary thread which is responsible for app's update.
 * This thread listens to navigation events to pause itself while a jump is in progress.
 * Can be paused and resumed globally.
 */
public class BackgroundUpdateThread extends Thread {
	/**
	 * onBeforeJump adds this to the current time, so a jump at time t throttles work until t +
	 * 7000.
	 */
	public static final int PAUSE_TIME = 7000; // time in ms to pause the background update thread during navigation
	
	private static final String PREFERENCE_NAME = "update.preferences";
	/**
	 * Cleared by onExit, so the next scheduleUpdate call builds and starts a fresh thread.
	 */
	private static BackgroundUpdateThread instance = null;
	
	private long pauseTime;
	/**
	 * foreground starts true, so the first check can run before any launch notification arrives.
	 */
	private boolean cancelled, slowMode, foreground = true;
	private BackgroundUpdateController controller;
	private String versionUrls;
	private String baseUrl;
	private int interval;
	/**
	 * Monitor that the run loop waits on; onUpdateBegin and onExit notify it to wake the thread
	 * before the scheduled time.
	 */
	private final Object sync = new Object ();
	/**
	 * Progress payload reused by every download and process notification, holding keys such as
	 * size, downloaded, processed, database_index and databases_number.
	 */
	private final HashMap<String, Object> extra = new HashMap<String, Object> (2);
	
	/**
	 * Milliseconds slept per chunk or per packet while slow mode or a pause window is active.
	 */
	private static final int SLOW_SLEEP_TIME = 75;
	/**
	 * In-memory copy of the next update time, used when no activity is available to read
	 * preferences; starting at 0 makes the first wait negative, so the first check runs
	 * immediately.
	 */
	private static volatile long cachedNextUpdate = 0;
	
	private BackgroundUpdateThread () {
		setDaemon (false);
		// Java priority sits just above the minimum; run then lowers the OS thread priority
		// further.
		setPriority (MIN_PRIORITY + 1);
	}
	
	/**
	 * Creates the thread if necessary and schedules update via {@link BackgroundUpdateController}
	 * @param interval update interval
	 * @param versionUrls config address of the list of version URLs
	 * @param baseUrl URL against which the version URLs are resolved
	 * @param controller {@link BackgroundUpdateController} for the task
	 * @return thread
	 */
	public static BackgroundUpdateThread scheduleUpdate (int interval, String versionUrls, String baseUrl, BackgroundUpdateController controller) {
		// Registration and start happen once; observers are bound by method name, so the handler
		// methods must stay public with these exact names. The thread is started even if a
		// registration throws.
		if (instance == null) {
			instance = new BackgroundUpdateThread ();
			try {				
				NotificationCenter.addObserver (instance, "app.exit", "onExit", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "app.exit_to_background", "onExitToBackground", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "app.launch_from_background", "onAppLaunch", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "app.launch", "onAppLaunch", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "navigation.before_jump", "onBeforeJump", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "app.exit", "onExit", NotificationCenter.EMPTY_PARAM);
				NotificationCenter.addObserver (instance, "background_update.begin", "onUpdateBegin", NotificationCenter.EMPTY_PARAM);
			} catch (NoSuchMethodException e) {
				e.printStackTrace ();
			}
			instance.start ();			
		}
		// These are assigned after start; run sleeps 10 seconds before it first reads them.
		instance.versionUrls = versionUrls;
		instance.baseUrl = baseUrl;
		instance.interval = interval;		
		instance.controller = controller;
		return instance;
	}
	
	public void setPauseTime (long time) {
		pauseTime = time;
	}
	
	public void cancelTask () {
		cancelled = true;
	}
	
	public void run () {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		try {
			// Initial 10-second delay before the first check.
			sleep (1000 * 10);
		} catch (InterruptedException e) {
			return;
		}

		while (!cancelled) {
		    // For example, a stored time 60 000 ms ahead gives a wait of up to 60 s; a past or
		    // zero time skips the wait.
		    long nextUpdate = getNextUpdate();
			long sleepTime = nextUpdate - System.currentTimeMillis();

			if (sleepTime > 0) {
				try {
					synchronized (sync) {
						// The wait can end early on a notify from onUpdateBegin or onExit. The
						// time is not re-checked afterwards, so a wake-up always moves on to the
						// check below.
						sync.wait (sleepTime);
					}
				} catch (InterruptedException e) {
					break;
				}
			}			

			// onExit sets cancelled before it notifies, so a wake-up caused by exit skips the
			// check.
			if (!cancelled) {
				if (foreground) {
				    // Send out a notification that background update is starting
				    NotificationCenter.postNotification("background_update.check");
				    NotificationCenter.postNotification("content_update.check");
				    cancelled = false;

				    Environment env = Environment.getInstance();
				    // Environment flag that is true only while checkForUpdate is running.
				    env.put("background_update_in_progress", true);
					boolean update_available = checkForUpdate();
					env.put("background_update_in_progress", false);

					// Use the NotificationCenter to let the rest of the
					// application know that background update is complete
					NotificationCenter.postNotification ("background_update.check_end", "update_available", Boolean.valueOf(update_available));
					if (Utils.isLoggingEnabled()) {
					    Logger.logf("bgupdate", "persist = %s",
							env.search("persist.background_update")
					    );
					}
				}
				// Rescheduled even while in the background, so a backgrounded app skips one check
				// but the interval still restarts; for example, an interval of 3 600 000 puts the
				// next check an hour later.
				saveNextUpdate (System.currentTimeMillis() + this.interval);
			}
		}
	}

	public void onBeforeJump() {
		setPauseTime (System.currentTimeMillis () + PAUSE_TIME);
	}
	
	/**
	 * Wakes the waiting loop so a check runs now; if the thread is not waiting at that moment, the
	 * notify has no effect.
	 */
	public void onUpdateBegin() {
		synchronized (sync) {
			sync.notify ();
		}
	}
	
	public void onExit() {
		foreground = false;
		cancelled = true;
		synchronized (sync) {
			sync.notify ();
		}
		instance = null;
	}
	
	public void onExitToBackground() {
		foreground = false;
	}

	public void onAppLaunch() {
		// Marks the app as foreground so the next wake-up performs a check.
		foreground = true;
		ArrayList<Object> urlsArray = Config.getArray(versionUrls);
		if (urlsArray != null) {
			for (Object jsonOrUrl : urlsArray) {
				getUpdateUrl(jsonOrUrl);
			}
		}
	}
	
	public void setSlowMode (boolean value) {
		slowMode = value;
	}

	/**
	 * Walks each entry of the version URL list, fetches its descriptor through WebCache, looks up
	 * the changeset for the database's current version, gates it, and applies it. It then persists
	 * dates and flags and posts success or failure. It returns true only when there was no error,
	 * the first update process was already recorded as complete, and a JSONObject entry offered a
	 * changeset.
	 */
	private boolean checkForUpdate () {

		ArrayList<Object> urlsArray = Config.getArray(versionUrls);
		if (urlsArray == null) {
			return false;
		}

		boolean isUpdateFound = false;
		String error = null;
		boolean isUpdateCompleted = false;
		boolean isUpdateBlocked = false;
		boolean isAuthHappen = false;
		boolean update_available = false;

		boolean updated = false;
		Environment env = Environment.getInstance();
		// Starts at -1 and is incremented first, so it matches the entry's position in urlsArray
		// even when entries are skipped.
		int dbIndex = -1;
		// Error type 1 marks a connection problem; 0 covers everything else. It is passed to
		// postError.
		int type_error = 0;

		for (Object jsonOrUrl : urlsArray) {
			dbIndex += 1;
			// Entries that resolve to no URL are skipped but still advance dbIndex.
			String url = Utils.realUrl(getUpdateUrl(jsonOrUrl), baseUrl);
			if (url == null) {
				continue;
			}

			CacheResponse resp = WebCache.getInstance().get(url);

			if (resp.getStatusCode() == 200) {
				HashMap<String, Object> map = Utils.jsonString2map(new String (resp.getData()));
				String db_name = (String) map.get("name");

				int current_version = WebCache.getInstance().getVersionOfDatabase(db_name);
				
				// The key is the installed version; for example, a database at version 5 looks up
				// changesets.5, and that entry's version field gives the target.
				HashMap<String, Object> changeset_info = (HashMap<String, Object>) Utils.getFromMap (String.format ("changesets.%d", current_version), map);
				if (changeset_info != null) {					
					String changeset_url = (String) changeset_info.get ("url");
					if (!TextUtils.isEmpty (changeset_url)) {						
						// The changeset URL is resolved against the descriptor's response URL, not
						// baseUrl.
						changeset_url = Utils.realUrl (changeset_url, resp.getURL ());
						isUpdateFound = true;
						// Set before gating, so a blocked JSONObject entry still counts toward
						// update_available.
						isAuthHappen |= jsonOrUrl instanceof JSONObject;
						if (!checkCriteria(jsonOrUrl)) {
							error = "Blocked by gating";
							isUpdateBlocked = true;
							if (Utils.isLoggingEnabled()) {
								Logger.logf("bgupdate", "blocking criteria %s", jsonOrUrl);
							}
							// A blocked entry shows the rendered template in the basement menu and
							// skips to the next entry. Because error is set, the run ends with
							// fail notifications and then jumpToPostFailUrl.
							String template = Config.getString (controller.getAddress ("blocked_update_template"));
							template = controller.renderTemplate (template, null);
							NotificationCenter.postNotification ("basement_menu.display_message", "rich_text", template);
							continue;
						}

						int target_version = (Integer) Utils.getFromMap ("version", changeset_info);

						// Posted before each attempt until one attempt succeeds.
						if (!updated) {
							NotificationCenter.postNotification ("content_update.start");
						}
						try {
							// Lets progress listeners place this database among all the entries.
							extra.put("database_index", dbIndex);
							extra.put("databases_number", urlsArray.size());
							applyUpdate (changeset_url, target_version, db_name);
							// A cancel during applyUpdate returns at once, skipping the persisted
							// dates and all end-of-check notifications.
							if (cancelled) {
								return false;
							}
							deleteChangesets ();
							updated = true;
							isUpdateCompleted |= jsonOrUrl instanceof JSONObject;
						} catch (OutOfMemoryError e) {
							Logger.log ("Out of memory, update failed.");
							System.gc ();
							error = "Out of memory";
						} catch (Throwable e) {
							Logger.error ("Update failed", e);
							error = "Unknown error";
							// Type 1 is used only when the failure coincides with no internet
							// connection.
							if (!Utils.isInternetAvailable()) {
								type_error = 1;
							}
						}
					}
				}
			} else if (resp.getStatusCode () == 304) {
				// not modified, nothing to do
			} else {
				// Status 450 counts as a connection error of type 1; any other status besides 200
				// and 304 is a server error of type 0.
				if (resp.getStatusCode () == 450) {
					error = "Connection Error";
					type_error = 1;
				} else {
					error = "Server Error";
				}
			}
		}

		// Seconds since the epoch.
		long now = System.currentTimeMillis() / 1000;

		// last_check_date is persisted on every completed check, whether or not there was an
		// error.
		JSONObject datesDict = Utils.createDictFromPath("background_update.last_check_date", now);
		env.persist(datesDict.toString());

		if (Utils.isLoggingEnabled ()) {
			Logger.logf ("bgupdate", "flags: error: %s, blocked: %b, found %b, gatedComplete: %b, updated: %b", error, isUpdateBlocked, isUpdateFound, isUpdateCompleted, updated);
		}
		if (error == null) {
			// This reads the flag before the block below may set it, so the run that first
			// completes an update does not itself report update_available.
			if (env.search("persist.background_update.first_update_process_complete", false) && isAuthHappen) {
				update_available = true;
				JSONObject completeFlag = new JSONObject("background_update",
						new JSONObject("update_available", true));
				env.persist(completeFlag.toString());
			}
			// The first update process counts as complete when nothing was found or a JSONObject
			// entry was applied.
			if (!isUpdateFound || isUpdateCompleted) {
				JSONObject completeFlag = new JSONObject("background_update",
						new JSONObject("first_update_process_complete", true));
				env.persist(completeFlag.toString());
			}
			if (updated) {
				datesDict = Utils.createDictFromPath("background_update.last_update_date", now);
				env.persist(datesDict.toString());
				NotificationCenter.postNotification ("content_update.success");
				NotificationCenter.postNotification ("background_update.success");
			}


		} else {
			NotificationCenter.postNotification ("content_update.fail", "reason", error);
			postError (type_error);
		}
		// Blocking always sets error, so this jump follows the fail notifications above.
		if (isUpdateBlocked && controller != null) {
			controller.jumpToPostFailUrl ();
		}
		return update_available;
	}

	/**
	 * Entries are either plain URL strings or JSONObjects carrying a url field; any other type
	 * yields null.
	 */
	private static String getUpdateUrl (Object jsonOrUrl) {
		if (jsonOrUrl instanceof String) {
			return (String) jsonOrUrl;
		}
		if (jsonOrUrl instanceof JSONObject) {
			return ((JSONObject) jsonOrUrl).getString("url");
		}
		return null;
	}

	/**
	 * Plain string entries are never gated; JSONObject entries defer to their criteria object; any
	 * other type fails.
	 */
	private static boolean checkCriteria (Object jsonOrUrl) {
		if (jsonOrUrl instanceof String) {
			return true;
		}
		if (jsonOrUrl instanceof JSONObject) {
			JSONObject json = (JSONObject) jsonOrUrl;
			JSONObject auth = json.getJSONObject ("criteria");

			Environment env = Environment.getInstance ();
			return env.criteriaMet (auth);
			
		}
		return false;
	}
	
	/**
	 * Removes the files but keeps the directory itself.
	 */
	private static void deleteChangesets () {
		File changesetsDir = new File (Utils.getChangesetsDir ());
		if (changesetsDir.exists ()) {
			File[] files = changesetsDir.listFiles ();
			for (File file: files) {
				file.delete ();
			}
		}
	}
	
	/**
	 * Saves the changeset under its last path segment in the changesets directory. When that file
	 * exists and the saved URL matches, it sends the stored ETag, and a 304 reply keeps the
	 * existing file.
	 */
	private void downloadFile (String url) throws IOException {	
		// The substring keeps the slash; for example, ".../cs/7.bson" gives "/7.bson", which is
		// appended to the directory path.
		String urlFilename = url.substring (url.lastIndexOf ('/'));
		final File file = new File (Utils.getChangesetsDir () + urlFilename);
		String urlFile = null; 
		TroposphereActivity activity = TroposphereActivity.getActivity ();		
		if (file.exists () && activity != null) {
			SharedPreferences p = activity.getSharedPreferences ("changesets", Context.MODE_PRIVATE);
			String savedUrl = p.getString ("url", null);
			if (savedUrl != null && savedUrl.equals (url)) {
				urlFile = p.getString ("etag", null);
			}			
		}
		final HttpURLConnection conn = WebCache.openConnection (new URL (url));
		conn.setReadTimeout (5000);
		conn.setUseCaches (false);
		conn.addRequestProperty ("Accept-Encoding", "gzip");
		
		if (urlFile != null) {
			conn.addRequestProperty ("if-none-match", urlFile);
			if (conn.getResponseCode () == 304) {
				conn.disconnect ();
				return;
			}
		}
		// A new download wipes earlier changesets before writing.
		deleteChangesets ();
		new File (Utils.getChangesetsDir ()).mkdirs ();
		InputStream is = conn.getInputStream ();
		// The counting wrapper sits below gzip, so progress counts raw bytes, matching
		// Content-Length.
		UpdateInputStream pis = new UpdateInputStream (is);
		is = pis;
		String encoding = conn.getContentEncoding ();
		if (encoding != null && encoding.equals ("gzip")) {
			is = new GZIPInputStream (is);
		}
		File saveTo = new File (Utils.getChangesetsDir () + urlFilename + ".temp");		
		OutputStream os = new FileOutputStream (saveTo);		
		
		// Clamped to 1 so the percent division never divides by zero, as it would for an unknown
		// length of -1.
		int size = conn.getContentLength ();
		if (size <= 0) {
			size = 1;
		}
		// Removing processed marks the payload as belonging to the download phase.
		extra.remove ("processed");
		extra.put ("size", size);
		extra.put ("downloaded", 0);
		NotificationCenter.postNotification ("background_update.download", extra);
		
		try {
			byte buffer[] = new byte [65536];
			int percent = 0;	
			while (true) {
				// Returning here skips the rename and the ETag save, so only the .temp file is
				// left.
				if (cancelled) {
					return;
				}
				// When throttled, sleeps 75 ms per 64 KiB chunk; interrupts are ignored here.
				if (slowMode) {
					try {
						sleep (SLOW_SLEEP_TIME);
					} catch (InterruptedException e) {
					}
				} else if (System.currentTimeMillis () < pauseTime) {
					try {
						sleep (SLOW_SLEEP_TIME);
					} catch (InterruptedException e) {
					}
				}
				int read = is.read (buffer, 0, buffer.length);
				if (read < 0) {
					extra.put ("downloaded", size);
					NotificationCenter.postNotification ("background_update.download", extra);
					break;
				}
				os.write (buffer, 0, read);
				yield ();
				// progress is measured on the raw (possibly compressed) stream
				int rawBytesRead = pis.getBytesRead ();
				// For example, 3 276 800 of 6 553 600 bytes gives 50; a notification is sent only
				// when the percentage changes.
				int newPercent = rawBytesRead * 100 / size;
				if (newPercent != percent) {
					percent = newPercent;		
					extra.put ("downloaded", rawBytesRead);
					NotificationCenter.postNotification ("background_update.download", extra);
				}			
			}								
		} finally {
			os.close ();
			try {
				pis.close ();
			} catch (Exception e) {				
			}
		}
		
		extra.remove ("downloaded");
		
		// The rename happens only after a full read, so the final name holds only complete
		// downloads.
		saveTo.renameTo (file);
		// Stores the URL and ETag pair for the conditional request on the next download.
		urlFile = conn.getHeaderField ("etag");
		if (urlFile != null && activity != null) {
			SharedPreferences p = activity.getSharedPreferences ("changesets", Context.MODE_PRIVATE);
			p.edit ().putString ("url", url).putString ("etag", urlFile).apply ();
		}
		conn.disconnect ();
	}
	
	/**
	 * A processed value of -1 with size 1 signals failure on the progress channel, followed by the
	 * error code.
	 */
	private void postError (int error_type) {
		extra.put ("size", 1);
		extra.put ("processed", -1);
		NotificationCenter.postNotification ("background_update.process", extra);
		NotificationCenter.postNotification ("background_update.error", "code", Integer.valueOf (error_type));
	}	
	
	/**
	 * Reads the downloaded file as a sequence of BSON documents inside one cache transaction. The
	 * transaction's outcome depends on whether the end of the file was reached.
	 */
	private void applyUpdate (String url, int target_version, String db_name) throws IOException {
		downloadFile (url);
		if (cancelled) {
			return;
		}
		String urlFilename = url.substring (url.lastIndexOf ('/'));
		final File file = new File (Utils.getChangesetsDir () + urlFilename);
		UpdateInputStream is = new UpdateInputStream (new FileInputStream (file));
		try {
			int size = (int) file.length ();
			if (size <= 0) {
				size = 1;
			}
			extra.remove ("downloaded");
			extra.put ("size", size);
			extra.put ("processed", 0);
			NotificationCenter.postNotification ("background_update.process", extra);
			int percent = 0;
			BasicBSONDecoder bson = new BasicBSONDecoder ();
			WebCache webCache = WebCache.getInstance ();
			// Resolves ".." against the changeset URL; each packet's relative resource path is
			// resolved against this base.
			String base = Utils.realUrl ("..", url);
			// set only when the whole changeset has been read
			boolean finished = false;
			try {
				webCache.getHelper ().startTransaction ();
				processing:
				while (true) {
					if (cancelled) {
						break;
					}
					if (slowMode) {
						try {
							sleep (SLOW_SLEEP_TIME);
						} catch (InterruptedException e) {
							break;
						}
					} else {
						long now = System.currentTimeMillis ();
						// Waits in 75 ms steps until the pause window ends or slow mode turns on;
						// an interrupt abandons processing.
						while (now < pauseTime && !slowMode) {								
							try {
								sleep (SLOW_SLEEP_TIME);
							} catch (InterruptedException e) {
								break processing;
							}
							now = System.currentTimeMillis ();
						}
					}
					yield ();
					// Peeks one byte to detect a clean end; reset hands that byte back to the
					// decoder.
					is.mark (1);
					int first = is.read ();				
					if (first < 0) {
						finished = true;
						break;
					}
					is.reset ();
					BSONObject packet = bson.readObject (is);
					if (packet == null) {
						finished = true;
						break;
					}
					String resource = (String) packet.get("r");
					resource = Utils.realUrl (resource, base);
					// Stores the absolute URL under "k" for updateWithBSON.
					packet.put ("k", resource);
					webCache.updateWithBSON (packet);
					int rawBytesRead = is.getBytesRead ();				
					int newPercent = rawBytesRead * 100 / size;
					if (newPercent != percent) {						
						percent = newPercent;		
						extra.put ("processed", rawBytesRead);							
						NotificationCenter.postNotification ("background_update.process", extra);
					}
				}
			} finally {
				// Receives whether every packet was read.
				webCache.getHelper ().finishTransaction (finished);
			}
			// The version is set and the file deleted only on completion; a cancelled or
			// interrupted run keeps the file and the old version.
			if (finished) {
				System.gc ();
				webCache.setVersion (db_name, target_version);
				file.delete ();
				extra.put ("processed", size);		
				NotificationCenter.postNotification ("background_update.process", extra);	
			}
		} finally {
			try {
				is.close ();
			} catch (Exception e) {				
			}
		}		
	}
	
	/**
	 * Always updates the memory copy; preferences are written only when an activity exists.
	 */
	private static void saveNextUpdate (long next_update) {
		cachedNextUpdate = next_update;
		TroposphereActivity activity = TroposphereActivity.getActivity ();
		if (activity == null) {
			return;
		}
		SharedPreferences p = activity.getSharedPreferences (PREFERENCE_NAME, Context.MODE_PRIVATE);
		p.edit ().putLong ("next_update", next_update).apply ();
	}
	
	/**
	 * A stored preference wins over the memory copy, which serves as the default.
	 */
	private static long getNextUpdate () {
		TroposphereActivity activity = TroposphereActivity.getActivity ();
		if (activity == null) {
			return cachedNextUpdate;
		}
		SharedPreferences p = activity.getSharedPreferences (PREFERENCE_NAME, Context.MODE_PRIVATE);
		return p.getLong ("next_update", cachedNextUpdate);
	}
	
	/**
	 * Counts the bytes actually delivered to callers so progress can be measured against a known
	 * size.
	 */
	private class UpdateInputStream extends BufferedInputStream {
		private int bytesRead = 0;

		public UpdateInputStream(InputStream in) {
			super(in);
		}
		
		@Override
	    synchronized public int read() throws IOException {
	        int tmp = super.read();
	        if (tmp != -1) {
	        	bytesRead++;
	        }
	        return tmp;
	    }
		
		@Override
		public int read(@NonNull byte[] buffer) throws IOException {
			// Routes through the three-argument override so the bytes are counted there.
			return read (buffer, 0, buffer.length);
		}
		
	    @Override
		synchronized public int read(@NonNull byte[] buffer, int offset, int byteCount) throws IOException {
	        int tmp = super.read(buffer, offset, byteCount);
	        if (tmp != -1) {
	        	bytesRead += tmp;
	        }	        
	        return tmp;
	    }
	    
	    public int getBytesRead () {
	    	return bytesRead;
	    }
	}
}
