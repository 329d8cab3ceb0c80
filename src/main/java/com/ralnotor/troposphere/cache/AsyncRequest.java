/*
 * Delivers the result of one HTTP fetch to a WebCache.AsyncRequestListener on a single shared
 * background thread. completed() and failed() are the HTTP client callbacks: they follow
 * redirects, read and cache the body, fall back to earlier cached data, or pick an error code.
 * Every outcome goes through put() or putError() into a static queue, and the Processor thread
 * delivers events from it in the order they were queued. cancel() only sets a flag, and the steps
 * after it check that flag before doing more work or delivering anything.
 */
package com.ralnotor.troposphere.cache;

import android.annotation.SuppressLint;

import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.http_android.Header;
import org.apache.http_android.HttpResponse;
import org.apache.http_android.client.methods.HttpGet;
import org.apache.http_android.concurrent.FutureCallback;

public class AsyncRequest implements FutureCallback<HttpResponse> {

	private final String url;
	private final WebCache.AsyncRequestListener asyncRequestListener;
	/**
	 * Counts redirect hops; the copy constructor carries it into each follow-up request.
	 */
	private int redirectCount;
	private String referer;
	/**
	 * URL of the current hop, which moves away from url after redirects, while every response is
	 * still built with the original url.
	 */
	private String currentUrl;
	private long asyncToken;
	private Object param;
	private WebCacheMetadata metadata;
	/**
	 * Body stored earlier for this URL, returned for a 304 or when a fresh fetch fails and the
	 * metadata allows stale data.
	 */
	private byte[] cachedData;
	private boolean cancelled;
	private final long creationTime;

	private HttpGet httpGet;

	/**
	 * Shared by all instances, so every listener callback from every request runs on the one
	 * Processor thread.
	 */
	private static final BlockingQueue<AsyncEvent> sharedQueue;

	static {
		sharedQueue = new LinkedBlockingQueue<AsyncEvent>();
		// Runs once when the class loads, so the consumer thread exists before any request can
		// queue an event.
		new Processor().start();
	}

	public AsyncRequest(String url, WebCache.AsyncRequestListener listener) {
		this.url = url;
		currentUrl = url;
		asyncRequestListener = listener;
		creationTime = System.currentTimeMillis();
	}

	/**
	 * Used for redirect hops: it keeps the hop state, token, parameter and creation time, but
	 * starts with no cached data, metadata, HttpGet or cancel flag; requestHeaders is the same map
	 * object, not a copy.
	 */
	public AsyncRequest(AsyncRequest p) {
		this.url = p.url;
		this.currentUrl = p.currentUrl;
		this.asyncRequestListener = p.asyncRequestListener;
		this.redirectCount = p.redirectCount;
		this.referer = p.referer;
		this.asyncToken = p.asyncToken;
		this.param = p.param;
		this.requestHeaders = p.requestHeaders;
		this.creationTime = p.creationTime;
	}

	public void cancel() {
		cancelled = true;
	}

	public AsyncRequest(String url, WebCache.AsyncRequestListener asyncRequestListener,
			long asyncToken) {
		super();
		this.asyncRequestListener = asyncRequestListener;
		this.url = url;
		currentUrl = url;
		this.asyncToken = asyncToken;
		creationTime = System.currentTimeMillis();
	}

	public void setCachedData(byte[] cachedData) {
		this.cachedData = cachedData;
	}

	public String getUrl() {
		return url;
	}

	public void setHttpGet(HttpGet httpGet) {
		this.httpGet = httpGet;
	}

	/**
	 * The parameter is attached even when cancelled, but the event is queued only for a live
	 * request; passing the request headers lets the Processor compare ETags.
	 */
	public void put(CacheResponse response) {
		response.setParameter(param);
		if (!cancelled) {
			response.setAsyncToken(asyncToken);
			sharedQueue.add(new AsyncEvent(asyncRequestListener, response,
					requestHeaders, creationTime));
		}
	}

	/**
	 * Clearing the data makes the Processor route this to requestFailed; with null headers no ETag
	 * check runs.
	 */
	public void putError(CacheResponse errorResponse) {
		if (!cancelled) {
			errorResponse.setData(null);
			errorResponse.setAsyncToken(asyncToken);
			sharedQueue.add(new AsyncEvent(asyncRequestListener, errorResponse,
					null, creationTime));
		}
	}

	/**
	 * A Holder class for Listener and CacheResponse that can be queued for
	 * processing by a single thread.
	 */
	private static class AsyncEvent {

		private final WebCache.AsyncRequestListener listener;
		private final CacheResponse response;
		private final HashMap<String, String> requestHeaders;
		private final long requestTimestamp;

		public AsyncEvent(WebCache.AsyncRequestListener listener,
				CacheResponse response,
				HashMap<String, String> requestHeaders, long requestTimestamp) {
			this.listener = listener;
			this.response = response;
			this.requestHeaders = requestHeaders;
			this.requestTimestamp = requestTimestamp;
		}
	}

	/**
	 * A Thread that processes async responses retrieved from the WebCache.
	 */
	private static class Processor extends Thread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Never exits; an interrupt during take() is swallowed and the loop waits again.
			while (true) {
				try {
					AsyncEvent event = sharedQueue.take();
					CacheResponse response = event.response;
					response.setRequestTimestamp(event.requestTimestamp);
					// A null body means failure, so a put() whose response has no data, such as
					// the 404 for a missing location, also ends in requestFailed.
					if (response.getData() == null) {
						event.listener.requestFailed(response);
					} else {

						String etag = null;
						if (event.requestHeaders != null) {
							etag = event.requestHeaders.get("if-none-match");
						}
						// When the caller sent If-None-Match and the response ETag is equal, the
						// status becomes 304 but the body is still delivered.
						if (etag != null) {
							String rEtag = response.getHeader("etag");
							if (rEtag != null && rEtag.equals(etag)) {
								response.setStatusCode(304);
							}
						}
						event.listener.requestFinished(response);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public void increaseRedirectCount() {
		redirectCount++;
	}

	public int getRedirectCount() {
		return redirectCount;
	}

	public void setAsyncToken(long token) {
		asyncToken = token;
	}

	/**
	 * Sorts the response by status: redirects start a new request, 304 and 200 deliver data, and
	 * any other status falls back to cached data or reaches the putError at the end.
	 */
	public void completed(HttpResponse result) {
		if (cancelled) {
			return;
		}
		InputStream in = null;
		int statusCode = WebCache.DEFAULT_RESPONSE_ERROR;
		try {
			statusCode = result.getStatusLine().getStatusCode();
			// 410 is handled with the redirect codes, so it is followed only if it carries a
			// Location header.
			if (statusCode == 300
					|| statusCode == 301
					|| statusCode == 302
					|| statusCode == 303
					|| statusCode == 410) {
				increaseRedirectCount();
				if (WebCache.getInstance().isCacheable(currentUrl, result)) {
					String cleanUrl = Utils.removeFragment(currentUrl);
					WebCache.getInstance().getHelper()
							.save(cleanUrl, result, 0);
				}
				Header location = result.getLastHeader("location");
				if (location == null) {
					put(new CacheResponse(url, null,
							404));
				} else {
					referer = currentUrl;
					currentUrl = WebCache.resolveLocation(referer, location.getValue());
					// The follow-up request runs as a new copy; this instance delivers nothing
					// more for this hop.
					WebCache.getInstance().get(new AsyncRequest(this));
				}
				return;
			} else {
				String cleanUrl = Utils.removeFragment(currentUrl);
				// Not modified: the stored metadata is refreshed using the cached body's length,
				// and the cached bytes are delivered as a 200.
				if (statusCode == 304) {
					WebCache.getInstance()
							.getHelper()
							.save(cleanUrl, result,
									cachedData.length);
					put(new CacheResponse(url, cachedData, 200));
					return;
				} else {
					if (cancelled) {
						return;
					}
					if (statusCode == 200) {
						in = result.getEntity().getContent();
						Header contentEncoding = result
								.getLastHeader("Content-Encoding");
						if (contentEncoding != null
								&& contentEncoding.getValue() != null
								&& contentEncoding.getValue().equals("gzip")) {
							in = new GZIPInputStream(in);
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte data[] = new byte[65536];
						// Reads 64 KiB at a time and stops as soon as cancel() is seen, so a
						// cancelled download delivers nothing.
						while (!cancelled) {
							int size = in.read(data);
							if (size == -1) {
								break;
							}
							out.write(data, 0, size);
						}
						if (cancelled) {
							return;
						}
						data = out.toByteArray();
						CacheResponse response = new CacheResponse(url, data, 200);

						if (WebCache.getInstance().isCacheable(cleanUrl, result)) {
							WebCache.getInstance()
									.getHelper()
									.save(cleanUrl, result,
											data.length);
							WebCacheData.put(cleanUrl, data);
						}
						put(response);
						return;
					} else {
						// Any other status serves stale data only if data exists, metadata is set
						// and strict revalidation is off; otherwise the code falls through to
						// putError.
						if (cachedData != null && cachedData.length > 0
								&& metadata != null
								&& !metadata.isStrictRevalidate()) {
							put(new CacheResponse(url, cachedData, 200));
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			failed(e);
			return;
		} finally {
			// Runs on every exit path, including the early returns, so the stream and pooled
			// connection are released.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
		// Reached only when the status was neither a redirect, 304 nor 200 and no cached data
		// could be served.
		putError(new CacheResponse(url, null, statusCode));
	}

	/**
	 * Tries the same stale-data fallback as completed() before choosing an error code.
	 */
	public void failed(Exception exception) {
		if (cachedData != null && cachedData.length > 0 && metadata != null
				&& !metadata.isStrictRevalidate()) {
			put(new CacheResponse(url, cachedData, 200));
		} else {
			int statusCode = WebCache.DEFAULT_RESPONSE_ERROR;
			// Connectivity is checked first, so being offline gives 450 whatever the exception;
			// otherwise protocol, unknown-host and timeout errors map to 500, 400 and 408, and
			// anything else to WebCache.DEFAULT_RESPONSE_ERROR.
			if (!Utils.isInternetAvailable()) {
				statusCode = 450;
			} else if (exception instanceof ProtocolException) {
				statusCode = 500;
			} else if (exception instanceof UnknownHostException) {
				statusCode = 400;
			} else if (exception instanceof SocketTimeoutException) {
				statusCode = 408;
			}
			putError(new CacheResponse(url, null, statusCode));
		}
	}

	/**
	 * Calls the listener directly on the calling thread instead of going through the queue.
	 */
	public void cancelled() {
		asyncRequestListener.requestCancelled();
	}

	public void setMetadata(WebCacheMetadata metadata) {
		this.metadata = metadata;
	}

	public WebCacheMetadata getMetadata() {
		return metadata;
	}

	public Object getParameter() {
		return param;
	}

	public void setParameter(Object param) {
		this.param = param;
	}

	/**
	 * Fetches with WebCache.get on a new thread and sends the result through the same queue; a 200
	 * counts as success, anything else as an error, and no Future is returned.
	 */
	public Future<HttpResponse> downloadSynchronized() {
		new Thread() {
			public void run() {

				CacheResponse response = WebCache.getInstance().get(url);
				if (response.getStatusCode() == 200) {
					put(response);
				} else {
					putError(response);
				}
			}
		}.start();
		return null;
	}

	@SuppressLint("DefaultLocale")
	public void addRequestHeader(String name, String value) {
		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}
		// Names are stored lowercase so the Processor's "if-none-match" lookup matches whatever
		// case the caller used.
		requestHeaders.put(name.toLowerCase(), value);
	}

	@SuppressLint("DefaultLocale")
	public HashMap<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	private HashMap<String, String> requestHeaders;
}
