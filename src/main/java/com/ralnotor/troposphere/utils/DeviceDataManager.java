/*
 * Queues device data as key/value pairs and uploads it with an HTTP PUT to a configured server,
 * remembering what the server accepted so unchanged values are not sent again. The two maps,
 * to_send and sent, are persisted in shared preferences. send merges new data, saves it and
 * schedules a SendThread after a delay. Each scheduling stamps a fresh token, and a thread uploads
 * only if its token is still the latest, so a burst of send calls collapses into one upload. On
 * success the values move into sent; on failure the upload is rescheduled later.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class DeviceDataManager {

	private final static String
		PREF_NAME = "device_data_manager",
		SENT_PREF = PREF_NAME + ".sent",
		TO_SEND_PREF = PREF_NAME + ".to_send",
		DEVICE_DATA_ID_PREF = PREF_NAME + ".device_data_id";
	/**
	 * 3000 ms before a normal upload; after a failure 3*60*1000 = 180000 ms, three minutes.
	 */
	private static final int 
		SEND_DELAY = 3000,
		ERROR_SEND_DELAY = 3 * 60 * 1000;
	private static DeviceDataManager instance;

	/**
	 * Sleeps, then uploads; an interrupt during the sleep cancels quietly, and any exception goes
	 * to the failure path, which reschedules.
	 */
	private class SendThread extends Thread {
		private final int delay;
		private final long token;

		public SendThread(int delay, long token) {
			this.delay = delay;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				sleep(delay);
			}
			catch (InterruptedException e) {
				return;
			}

			try {
				_send_data(token);
			}
			catch (Exception e) {
				Logger.error("dev", e, "devdm");
				_on_send_failure();
			}
		}
	}

	private static SharedPreferences prefs() {
		return TroposphereActivity.getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static JSONObject load_preferences(String keyName) {
		// A missing key yields "{}", an empty map.
		String data = prefs().getString(keyName, "{}");
		return new JSONObject(data);
	}

	/**
	 * Field initialisers run before the constructor body, so both maps are loaded before the
	 * device id check below.
	 */
	private final JSONObject to_send = load_preferences(TO_SEND_PREF);
	private final JSONObject sent = load_preferences(SENT_PREF);
	private final String serverUrl;
	private String deviceDataId;
	private long token;

	private DeviceDataManager() {
		// When no server_url is configured, defer_send never starts a thread and data only
		// accumulates.
		this.serverUrl = (String) Config.opt("device_data_manager.server_url");
		deviceDataId = prefs().getString(DEVICE_DATA_ID_PREF, null);

		if (deviceDataId == null) {
			deviceDataId = Utils.getVendorId();
			prefs().edit().putString(DEVICE_DATA_ID_PREF, deviceDataId).apply();
			/* New device id: everything already sent is queued again */
			to_send.putAll(sent);
			sent.clear();
			save();
		}

		// The database list is queued only when it differs from the last list sent.
		ArrayList<String> dbNames = WebCache.getInstance().getHelper().getDatabaseNames();
		if (!dbNames.equals(sent.get("db_names")))
			to_send.put("db_names", dbNames);

		defer_send();
	}

	private void save() {
		save_preferences(TO_SEND_PREF, this.to_send);
		save_preferences(SENT_PREF, this.sent);
	}

	private static void save_preferences(String key, JSONObject data) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(key, data.toString());
		editor.apply();
	}

	private void defer_send() {
		defer_send(SEND_DELAY);
	}

	private synchronized void defer_send(int delay) {
		if (serverUrl != null) {
			// A new token is taken even when nothing is queued, which invalidates any thread still
			// sleeping.
			this.token = System.nanoTime();
			if (!this.to_send.isEmpty()) {
				new SendThread(delay, this.token).start();
			}
		}
	}

	/**
	 * A null value is always queued, and a value equal to the one already sent is dropped from the
	 * queue. For example, with sent {a:1}, calling send({a:1,b:2}) removes a and queues b.
	 */
	public synchronized void send(JSONObject data) {
		for (String k : data.keySet()) {
			Object v = data.get(k);
			if (v == null || !sent.containsKey(k))
				to_send.put(k, v);
			else {
				if (v.equals(sent.get(k)))
					to_send.remove(k);
				else
					to_send.put(k, v);
			}
		}
		save();
		defer_send();
	}

	private static final byte[] SECRET = "YOUR_SECRET_HERE".getBytes();
	
	private synchronized void _send_data(long token) throws JSONException, NoSuchAlgorithmException, IOException, InterruptedException, ExecutionException {

		// A later scheduling has superseded this thread.
		if (this.to_send.isEmpty() || token != this.token)
			return;

		// A snapshot, so the values marked as sent are exactly those uploaded.
		JSONObject data = Utils.deepCopy(to_send);

		// platform_id is added unless 14 was already accepted.
		if (sent.optInt("platform_id", 0) != 14) {
			data.put("platform_id", 14);
		}

		String bodyString = data.toString();
		byte[] body = bodyString.getBytes("utf-8");
		// The password is the hex SHA-256 of SECRET, the body bytes, the device id and the
		// shortname, in that order, and the shortname is also the user name.
		MessageDigest hash = MessageDigest.getInstance("SHA-256");
		hash.update(SECRET);
		hash.update(body);
		hash.update(this.deviceDataId.getBytes());
		hash.update(Config.getString("shortname").getBytes("utf-8"));
		
        
	    byte[] digest = hash.digest();
		
		String user = Config.getString("shortname"), passwd = bin2hex(digest);

		// Fills the {{device_id}} and {{shortname}} placeholders in the configured URL.
		String deviceUrl = this.serverUrl.replace("{{device_id}}", Utils.getVendorId()).replace("{{shortname}}", user);
		Logger.log("device url: " + deviceUrl + "\n" + bodyString, "devdm");
        URL url = new URL(deviceUrl);
        HttpPut httpPut = new HttpPut(url.toString());

		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, passwd);
		httpPut.addHeader(BasicScheme.authenticate(creds, "US-ASCII", false));

		StringEntity entity = new StringEntity(bodyString, "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
		httpPut.setEntity(entity);
		
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParameters = client.getParams();

		// 10 s limits for both connecting and reading.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpResponse response = client.execute(httpPut);
		// Only a response with an entity and status 200 or 201 counts as success; everything else
		// reschedules.
		if (response.getEntity() != null) {
			int sc = response.getStatusLine().getStatusCode();
			Logger.log("response code: " + sc, "devdm");

			if (sc == HttpStatus.SC_OK || sc == HttpStatus.SC_CREATED) {
				_on_send_success(data);
				return;
			}
		}
		_on_send_failure();
	}
	
	private static String bin2hex(byte[] data) {
	    // BigInteger(1, …) reads the bytes as positive, and the width keeps leading zeros, so
	    // {0x00,0x0f} gives "000f" and the 32-byte digest gives 64 characters.
	    return String.format("%0" + (data.length*2) + "x", new BigInteger(1,data));
	} 
	
	/**
	 * A key leaves the queue only if the queue still holds the uploaded value, so a value changed
	 * by send during the upload stays queued. Nothing is rescheduled here.
	 */
	private void _on_send_success(JSONObject data) {
		for (String k : data.keySet()) {
			Object v = data.get(k);
			sent.put(k, v);

			if ((v == null && to_send.get(k) == null) || (v != null && v.equals(to_send.get(k)))) {
				to_send.remove(k);
			}
		}
		save();
	}

	private void _on_send_failure() {
		Logger.log("send failure", "devdm");
		defer_send(ERROR_SEND_DELAY);
	}

	public static DeviceDataManager getInstance() {
		// Returns null while no activity exists.
		if (instance == null && TroposphereActivity.getActivity() != null)
			instance = new DeviceDataManager();
		return instance;
	}
}
