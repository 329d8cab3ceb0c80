package com.appnexus.oas.mobilesdk.communicator;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// Requests run on a thread of their own; an ad list is parsed by XJSONResponseParser, and the VAST document of
// a video ad by XVASTResponseParser before the listener hears of the ad.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.appnexus.oas.mobilesdk.adcontroller.responseparser.XJSONResponseParser;
import com.appnexus.oas.mobilesdk.adcontroller.responseparser.XVASTResponseParser;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.appnexus.oas.mobilesdk.listeners.IFileDownloadListener;
import com.appnexus.oas.mobilesdk.model.AdJsonModel;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class XHttpConnectionManager {
	private static final String TAG = "XHttpConnectionManager";
	private static final int TIMEOUT_MS = 15000;

	public XHttpConnectionManager(Context context) {
	}

	/**
	 * Fills the transaction's responseCode and response ("response", or "server_error_msg" when the
	 * request fails), then hands it to its listener on the request thread. Response type 0 is an ad
	 * list, 1 is markup, any other is read and dropped.
	 */
	public void sendRequest(final XTransaction transaction, XAdSlotConfiguration xAdSlotConfiguration) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					XLogUtil.d(TAG, transaction.method + " " + transaction.url);
					connection = open(transaction.url, transaction.userAgent);
					connection.setRequestMethod(transaction.method);
					transaction.responseCode = connection.getResponseCode();
					if (transaction.responseCode / 100 != 2) {
						transaction.response.put("server_error_msg", "HTTP " + transaction.responseCode
								+ " for " + transaction.url);
					} else {
						byte[] body = readAll(connection.getInputStream());
						if (body.length > 0 && transaction.expectedResponseType == 0) {
							transaction.response.putAll(XJSONResponseParser.getInstance().parse(
									new ByteArrayInputStream(body), transaction.requestType));
							readVast(transaction.response.get("response"), transaction.userAgent);
						} else if (body.length > 0 && transaction.expectedResponseType == 1) {
							transaction.response.put("response", new String(body, "UTF-8"));
						}
					}
				} catch (Exception e) {
					XLogUtil.e(TAG, "Request failed: " + e);
					transaction.response.put("server_error_msg", e.toString());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				if (transaction.listener != null) {
					transaction.listener.gotResponse(transaction);
				}
			}
		}).start();
	}

	/** Downloads and decodes an image; the listener is called on the main thread. */
	public void getBitmapFromURL(final String url, final IFileDownloadListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				String error = null;
				HttpURLConnection connection = null;
				try {
					connection = open(url, null);
					if (connection.getResponseCode() / 100 != 2) {
						error = "HTTP " + connection.getResponseCode() + " for " + url;
					} else {
						byte[] body = readAll(connection.getInputStream());
						bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
						if (bitmap == null) {
							error = "Not an image: " + url;
						}
					}
				} catch (Exception e) {
					error = e.toString();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				final Bitmap result = bitmap;
				final String message = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onDownloadSucceeded(result);
						} else {
							listener.onDownloadFailed(new XAdException(message));
						}
					}
				});
			}
		}).start();
	}

	/** A video ad (AdType text/xml): its VAST document, its Text or fetched from its FileUrl, into XCaching. */
	private static void readVast(Object ads, String userAgent) throws Exception {
		if (!(ads instanceof List) || ((List<?>) ads).isEmpty()) {
			return;
		}
		AdJsonModel ad = (AdJsonModel) ((List<?>) ads).get(0);
		if ("text/xml".equals(ad.getAdType())) {
			String vast = ad.getText();
			if (vast == null) {
				HttpURLConnection connection = open(ad.getFileUrl(), userAgent);
				try {
					vast = new String(readAll(connection.getInputStream()), "UTF-8");
				} finally {
					connection.disconnect();
				}
			}
			XVASTResponseParser.parse(vast);
		}
	}

	private static HttpURLConnection open(String url, String userAgent) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
