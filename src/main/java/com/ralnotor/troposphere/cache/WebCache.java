package com.ralnotor.troposphere.cache;

import android.annotation.SuppressLint;
import android.os.Looper;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http_android.Header;
import org.apache.http_android.HttpResponse;
import org.apache.http_android.client.config.RequestConfig;
import org.apache.http_android.client.methods.HttpGet;
import org.apache.http_android.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http_android.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http_android.nio.client.HttpAsyncClient;
import org.bson.BSONObject;

/**
 * The class calls toLowerCase() without a Locale when it matches URL prefixes and Cache-Control
 * values, and this annotation silences the lint check for that.
 */
@SuppressLint("DefaultLocale")
public class WebCache {

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the
     * constructor (database init, client start) runs once and only when the cache is first used.
     */
    private static final class InstanceHolder {
        public static final WebCache instance = new WebCache();
    }

    /**
     * A listener with empty callbacks, so a caller overrides only the outcomes it cares about.
     */
    public static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public void requestFinished(CacheResponse cacheResponse) {
        }

        @Override
        public void requestFailed(CacheResponse cacheResponse) {
        }

        @Override
        public void requestCancelled() {
        }
    }

    /**
     * Milliseconds, used as both the connect and the read timeout for HttpURLConnection requests;
     * the async client uses its own 30000 ms limits set in the constructor.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Returned when a request fails without a more specific mapping, and also the starting value
     * in validate, fetch and getErrorCode before a real code is known.
     */
    public static final int DEFAULT_RESPONSE_ERROR = 599;
    /**
     * Sent as User-Agent on both synchronous and asynchronous requests; it is not final so
     * setUserAgent can replace it.
     */
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
    // Shared by the request threads, and SimpleDateFormat is not thread-safe: parse and format
    // take turns.
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "E, dd MMM yyyy HH:mm:ss z", java.util.Locale.ENGLISH) {
        @Override
        public synchronized Date parse(String source) throws java.text.ParseException {
            return super.parse(source);
        }

        // DateFormat.format(Date) routes through this three-argument overload, so the
        // single-argument call in put is serialized as well.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, java.text.FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    /**
     * The outcomes an asynchronous request can report: a finished response, a failed response, or
     * cancellation.
     */
    public interface AsyncRequestListener {

        public void requestFinished(CacheResponse cacheResponse);

        public void requestFailed(CacheResponse cacheResponse);

        public void requestCancelled();

    }

    /**
     * One client shared by every get(AsyncRequest) call; it is built and started in the
     * constructor and never rebuilt.
     */
    private final CloseableHttpAsyncClient httpclient;
    /**
     * The metadata store; init() runs in the constructor before any lookup can reach it.
     */
    private final WebCacheSQLiteHelper helper = new WebCacheSQLiteHelper();

    /**
     * A Future handed back at once on the main looper thread, while the real execute call runs on
     * a new thread. Until that thread assigns wrapped, get returns null, isDone returns false, and
     * cancel returns false but records the request so the worker can apply it.
     */
    private class FutureWrapper implements Future<HttpResponse> {

        private Future<HttpResponse> wrapped;
        /**
         * Set by cancel() so a cancellation that arrives before wrapped exists is not lost.
         */
        private boolean cancelled;
        private boolean mayInterruptIfRunning;

        public FutureWrapper(final HttpGet httpGet, final AsyncRequest request) {
            new Thread() {
                @Override
                public void run() {
                    // The request object is passed as the client's callback argument, so results
                    // reach it directly and not through this wrapper.
                    wrapped = httpclient.execute(httpGet, request);
                    // Replays a cancel() that ran before execute returned, using the same
                    // interrupt flag the caller gave.
                    if (cancelled) {
                        wrapped.cancel(mayInterruptIfRunning);
                    }
                }
            }.start();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            this.mayInterruptIfRunning = mayInterruptIfRunning;

            // Cancelling before the worker has started reports false, yet the stored flag still
            // cancels the request once it is submitted.
            if (wrapped == null)
                return false;

            return wrapped.cancel(mayInterruptIfRunning);
        }

        @Override
        public HttpResponse get() throws InterruptedException,
                ExecutionException {
            // A null result means the request has not been submitted yet; this does not block
            // until it is.
            if (wrapped == null)
                return null;

            return wrapped.get();
        }

        @Override
        public HttpResponse get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            if (wrapped == null)
                return null;

            return wrapped.get(timeout, unit);
        }

        @Override
        public boolean isCancelled() {
            // Reports the local flag, so it is true as soon as cancel was called, even when cancel
            // returned false.
            return cancelled;
        }

        @Override
        public boolean isDone() {
            if (wrapped == null)
                return false;

            return wrapped.isDone();
        }
    }

    /**
     * The order matters: the helper is initialized before lookups, fixSSL runs before build() so
     * the SSL context goes into the client, and start() must run before execute accepts requests.
     */
    private WebCache() {
        helper.init();
        // This well-known system property turns off persistent HttpURLConnection connections for
        // the whole process, not just for this class.
        System.setProperty("http.keepAlive", "false");
        // Automatic redirects are off because the cache follows them itself, storing 3xx metadata
        // and counting hops on the request.
        RequestConfig requestConfig = RequestConfig.custom()
            .setSocketTimeout(30000)
            .setConnectionRequestTimeout(30000)
            .setRedirectsEnabled(false)
            .build();
        // The per-route limit equals the total, so one host can use the whole pool of 150
        // connections.
        HttpAsyncClientBuilder httpAsyncClientBuilder = HttpAsyncClientBuilder.create()
            .setMaxConnTotal(150)
            .setMaxConnPerRoute(150)
            .setDefaultRequestConfig(requestConfig);
        fixSSL(httpAsyncClientBuilder);
        httpclient = httpAsyncClientBuilder.build();
        httpclient.start();
    }

    /**
     * Installs the context on the async builder and also as the process-wide default
     * HttpsURLConnection socket factory; on any failure both keep their defaults and the only
     * trace is a log line.
     */
    private void fixSSL(HttpAsyncClientBuilder builder) {
        try {
            SSLContext sc = getSSLContext();
            if (sc != null) {
                builder.setSSLContext(sc);
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
        } catch (Exception e) {
            Logger.log("Unable to fix SSL","webcache");
        }
    }

    /**
     * Builds a TLS context whose single trust manager delegates to the platform's default X509
     * trust manager. It returns null when no X509 manager exists or when any step throws.
     * openConnection(URL) calls it for every HTTPS connection, so each call builds a new context.
     */
    private static SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            // The first X509TrustManager found is the one used; any others are ignored.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                return null;
            }
            final X509TrustManager platformTrustManager = defaultTrustManager;

            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platformTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType)
                        throws CertificateException {
                    platformTrustManager.checkClientTrusted(certs, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType)
                        throws CertificateException {
                    // Before delegating, the listed OID string is removed from the set each
                    // certificate returns from getCriticalExtensionOIDs.
                    for (X509Certificate cert : certs) {
                        cert.getCriticalExtensionOIDs().remove("2.5.29.15");
                    }
                    // Certificates are still verified against the platform trust store
                    platformTrustManager.checkServerTrusted(certs, authType);
                }
            }};

            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            sslContext.init(null, trustManagers, null);

        } catch (Exception e) {
            Logger.log("Unable to fix SSL","webcache");
            sslContext = null;
        }
        return sslContext;
    }

    /**
     * Synchronous lookup. cacheUrl, from Utils.removeFragment, is the key for every lookup, while
     * the unchanged url labels the returned response. When online, a fresh entry is served from
     * storage (or its stored redirect followed), a stale entry is revalidated, and a missing entry
     * is fetched. When offline, stored data is served unless there is no entry or the entry
     * demands strict revalidation.
     */
    public CacheResponse get(String url) {
        String cacheUrl = Utils.removeFragment(url);

        // Only this debug prefix is compared case-insensitively; the localstorage check below is
        // case-sensitive.
        if (cacheUrl.toLowerCase().startsWith("http://troposphere/debug/webcache/metadata")) {
            return helper.search(cacheUrl);
        }

        // URLs with a doubled scheme are ignored
        if (cacheUrl.startsWith("http://http://")) {
            return null;
        }

        if (cacheUrl.startsWith("http://localstorage")) {
            return getFromLocalstorage(cacheUrl);
        }

        WebCacheMetadata metadata = helper.getMetadata(cacheUrl);

        if (Environment.getInstance().isInternetAvailable()) {
            HttpURLConnection urlConnection = null;
            try {
                if (metadata != null) {
                    if (isStale(metadata)) {
                        // Opens a conditional request, adding If-Modified-Since and If-None-Match
                        // from the stored headers.
                        urlConnection = openConnection(cacheUrl, metadata, null);
                        // For entries without strict revalidation, validate reports 304 even after
                        // errors, so the stored body is served in place of a failure.
                        int validationStatusCode = validate(urlConnection, metadata);
                        if (validationStatusCode == 304) {
                            // On 304 the stored body is returned as 200, and the metadata is
                            // rewritten with the new response headers and the existing body
                            // length.
                            byte[] data = getData(metadata);
                            if (isCacheable(cacheUrl, urlConnection)) {
                                helper.save(cacheUrl, urlConnection.getURL().toString(),
                                        validationStatusCode, urlConnection.getHeaderFields(),
                                        data.length);
                            }
                            return createCacheResponse(url, data, HttpURLConnection.HTTP_OK, metadata);
                        } else if (validationStatusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                                validationStatusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                validationStatusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                validationStatusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                                validationStatusCode == HttpURLConnection.HTTP_GONE) {
                            // A redirect starts the hop count at 1, and url serves both as the
                            // reported URL and as the base for resolving a relative location. 410
                            // is treated as a redirect here, but not in the fresh-entry check
                            // below.
                            return getRedirectedResponse(urlConnection.getHeaderField("location"), 1, url, url);
                        } else {
                            // The open connection is passed on, so fetch reads the reply to this
                            // conditional request and does not open a second one.
                            return fetch(cacheUrl, urlConnection, metadata, url, null, 0);
                        }
                    }
                    // Reached only for a fresh entry: stored redirects are followed, and anything
                    // else is served with the status code that was stored.
                    if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                            metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        return getRedirectedResponse(metadata.getHeader("location"), 1, url, url);
                    }
                    else {
                        return createCacheResponse(url, getData(metadata), metadata.statusCode, metadata);
                    }

                }
                else {
                    // urlConnection and metadata are both null here, so fetch opens a plain
                    // request without conditional headers.
                    return fetch(cacheUrl, urlConnection, metadata, url, null, 0);
                }

            } catch (Exception e) {
                // Any exception on this path, including failures reading stored data, becomes the
                // default 599 error.
                return new CacheResponse(url, null, DEFAULT_RESPONSE_ERROR);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } else {
            // Offline, and nothing usable is stored: an entry that must be revalidated is treated
            // the same as no entry.
            if (metadata == null || metadata.isStrictRevalidate()) {
                return createCacheResponse(url, null, 450, metadata);
            } else {
                if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                        metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    return getRedirectedResponse(metadata.getHeader("location"), 1, url, url);
                }
                else {
                    // Offline serving always reports 200, whereas online serving of a fresh entry
                    // reports the stored status code.
                    return createCacheResponse(url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
                }
            }
        }
    }

    /**
     * Follows one redirect hop. The location is resolved against origUrl, the URL that answered
     * with the redirect; url stays the caller's original URL for the response. The hop count
     * starts at 1 in get and rises by one per hop, so targets at indexes 1 through 5 are looked up
     * and index 6 returns 500. The null-location check runs first, so a missing Location header
     * yields 404 even at the hop limit.
     */
    private CacheResponse getRedirectedResponse(String redirectTo, int index, String url, String origUrl) {
        redirectTo = resolveLocation(origUrl, redirectTo);
        if (redirectTo == null) {
            return new CacheResponse(url, null, HttpURLConnection.HTTP_NOT_FOUND);
        }
        if (index == 6 ) {
            return new CacheResponse(url, null, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        WebCacheMetadata metadata = helper.getMetadata(redirectTo);
        if (Environment.getInstance().isInternetAvailable()) {
            HttpURLConnection urlConnection = null;
            try {
                if (metadata != null) {
                    if (isStale(metadata)) {
                        urlConnection = openConnection(redirectTo, metadata, null);
                        int validationStatusCode = validate(urlConnection, metadata);
                        if (validationStatusCode == 304) {
                            byte[] data = getData(metadata);
                            if (isCacheable(redirectTo, urlConnection)) {
                                helper.save(redirectTo, urlConnection.getURL().toString(),
                                        validationStatusCode, urlConnection.getHeaderFields(),
                                        data.length);
                            }
                            return createCacheResponse(url, data, HttpURLConnection.HTTP_OK, metadata);
                        } else if (validationStatusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                                validationStatusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                validationStatusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                validationStatusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            return getRedirectedResponse(urlConnection.getHeaderField("location"), index + 1, url, redirectTo);
                        } else {
                            // fetch receives url as the label of the response and origUrl, the
                            // previous hop, as its Referer.
                            return fetch(redirectTo, urlConnection, metadata, url, origUrl, index);
                        }
                    }
                    if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                            metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        return getRedirectedResponse(metadata.getHeader("location"), index + 1, url, redirectTo);
                    }
                    else {
                        return createCacheResponse(url, getData(metadata), metadata.statusCode, metadata);
                    }
                }
                else {
                    return fetch(redirectTo, urlConnection, metadata, url, origUrl, index);
                }
            } catch (Exception e) {
                return new CacheResponse(url, null, DEFAULT_RESPONSE_ERROR);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } else {
            if (metadata == null || metadata.isStrictRevalidate()) {
                // Metadata is passed as null here, so this error response carries empty headers.
                return createCacheResponse(url, null, 450, null);
            } else {
                if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                        metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    return getRedirectedResponse(metadata.getHeader("location"), index + 1, url, redirectTo);
                }
                else {
                    return createCacheResponse(url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
                }
            }
        }
    }

    /**
     * Asynchronous lookup driven by the request's current URL. It returns null when the answer was
     * already handed to the request through put or putError, and otherwise returns a Future for a
     * network request. HTTPS URLs skip the cache entirely and are downloaded by the request
     * itself. Redirects recurse into this method after updating the request's count, referer and
     * current URL.
     */
    public Future<HttpResponse> get(AsyncRequest request) {
        if (request.getUrl().startsWith("https://")) {
            return request.downloadSynchronized();
        }
        // The count was raised by earlier recursive calls; with six redirects already followed, 6
        // > 5 ends the chain with 500.
        if (request.getRedirectCount() > 5) {
            request.putError(new CacheResponse(request.getUrl(), null, HttpURLConnection.HTTP_INTERNAL_ERROR));
            return null;
        }

        String url = request.getCurrentUrl();
        String requestUrl = Utils.removeFragment(url);

        if (url.toLowerCase().startsWith("http://troposphere/debug/webcache/metadata")) {
            request.put(helper.search(url));
        }

        // The prefix check uses the URL with its fragment, while the lookup uses requestUrl
        // without it.
        if (url.startsWith("http://localstorage")) {
            request.put(getFromLocalstorage(requestUrl));

            return null;
        }

        WebCacheMetadata metadata = helper.getMetadata(requestUrl);
        // The metadata is attached to the request before any branch, so it is present whichever
        // way the request is answered.
        request.setMetadata(metadata);

        if (!Environment.getInstance().isInternetAvailable()) {
            if (metadata == null || metadata.isStrictRevalidate()) {
                request.putError(createCacheResponse(url, null, 450, metadata));

                return null;
            }

            if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                    metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // A relative Location header is resolved against the current URL, not the first
                // one.
                String redirectTo = resolveLocation(url, metadata.getHeader("location"));

                if (redirectTo == null) {
                    request.put(new CacheResponse(request.getUrl(), null, HttpURLConnection.HTTP_NOT_FOUND));

                    return null;
                }

                // Order matters: the count is raised first, then the current URL becomes the
                // referer, and only then does the target replace it, before the recursive call
                // checks the limit again.
                request.increaseRedirectCount();
                request.setReferer(url);
                request.setCurrentUrl(redirectTo);

                return get(request);
            }

            request.put(createCacheResponse(url, getData(metadata), 200, metadata));

            return null;
        }

        HttpGet httpGet = null;

        if (metadata != null) {
            // If a stored redirect is stale, the code falls through and requests the current URL
            // again instead of following the target.
            if (metadata.statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                    metadata.statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    metadata.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    metadata.statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    metadata.statusCode == HttpURLConnection.HTTP_GONE) {
                String redirectTo = resolveLocation(url, metadata.getHeader("location"));

                if (redirectTo == null) {
                    request.put(new CacheResponse(request.getUrl(), null, HttpURLConnection.HTTP_NOT_FOUND));

                    return null;
                }

                // This overload honors the caller's Cache-Control max-stale and max-age request
                // directives.
                if (!isStale(metadata, request.getRequestHeaders())) {
                    request.increaseRedirectCount();
                    request.setReferer(url);
                    request.setCurrentUrl(redirectTo);

                    return get(request);
                }
            } else if (!isStale(metadata, request.getRequestHeaders())) {
                // This branch labels the response with the original request URL, while the other
                // branches use the current URL.
                request.put(createCacheResponse(request.getUrl(), getData(metadata), HttpURLConnection.HTTP_OK, metadata));
                return null;
            }

            try {
                httpGet = new HttpGet(requestUrl);
            } catch (IllegalArgumentException e) {
                // HttpGet rejects a URI it cannot parse with IllegalArgumentException, which is
                // reported as 400.
                request.put(createCacheResponse(url, null, 400, null));
                return null;
            }

            // Conditional headers and the cached body are attached only for entries stored with
            // 200, so redirect or error entries are always requested in full.
            if (metadata.statusCode == HttpURLConnection.HTTP_OK) {
                request.setCachedData(getData(metadata));

                String lastModified = metadata.getHeader("last-modified");
                if (lastModified != null) {
                    httpGet.setHeader("If-Modified-Since", lastModified);
                }

                String etag = metadata
                        .getHeader("etag");
                if (etag != null) {
                    httpGet.setHeader("If-None-Match", etag);
                }
            }
        }

        // Reached when there is no stored entry; the fresh-entry branches above have already
        // returned.
        if (httpGet == null) {
            try {
                httpGet = new HttpGet(requestUrl);
            } catch (IllegalArgumentException e) {
                request.put(createCacheResponse(url, null, 400, null));

                return null;
            }
        }

        // These headers are added on every async request, whether or not it is conditional.
        httpGet.addHeader("Accept-Encoding", "gzip");
        httpGet.addHeader("User-Agent", USER_AGENT);

        if (request.getReferer() != null) {
            httpGet.addHeader("Referer", request.getReferer());
        }

        request.setHttpGet(httpGet);

        // On the main looper thread, execute() is moved to a new thread through FutureWrapper; on
        // any other thread the client's own Future is returned.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return new FutureWrapper(httpGet, request);
        } else {
            return httpclient.execute(httpGet, request);
        }
    }

    /**
     * Shared setup for synchronous requests: 10-second timeouts, no platform HTTP cache, gzip
     * accepted, and redirects left for the caller to follow. Conditional headers are added for any
     * stored entry, whatever its status, unlike the async path, which adds them only for 200
     * entries.
     */
    private static HttpURLConnection openConnection(String url,
            WebCacheMetadata metadata, String referrer) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) openConnection(new URL(
                url));
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
        urlConnection.setUseCaches(false);
        urlConnection.addRequestProperty("User-Agent", USER_AGENT);
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
        urlConnection.setInstanceFollowRedirects(false);

        if (metadata != null) {
            String lastModified = metadata.getHeader("last-modified");
            if (lastModified != null) {
                urlConnection.addRequestProperty("If-Modified-Since",
                        lastModified);
            }
            String etag = metadata.getHeader("etag");
            if (etag != null) {
                urlConnection.addRequestProperty("If-None-Match", etag);
            }
        }

        if (referrer != null) {
            urlConnection.addRequestProperty("Referer", referrer);
        }

        return urlConnection;
    }

    /**
     * Returns the real status for 304, 200 and the 3xx redirect codes. Other outcomes are mapped:
     * 500 for an invalid response, 400 or 450 for an unknown host, 450 for socket errors while
     * offline, and 408 or 450 for timeouts. If the entry is not strictly revalidated, every mapped
     * outcome becomes 304, so a 503 from the server still serves the stored body; a strict entry
     * gets the real code and goes on to fetch.
     */
    private static int validate(HttpURLConnection urlConnection,
            WebCacheMetadata metadata) {
        int validationStatusCode = DEFAULT_RESPONSE_ERROR;

        try {
            validationStatusCode = urlConnection.getResponseCode();
            if (validationStatusCode == 304 // not modified
                    || validationStatusCode == 200
                    || validationStatusCode == HttpURLConnection.HTTP_MULT_CHOICE
                    || validationStatusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || validationStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || validationStatusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                return validationStatusCode;
            }
        } catch (ProtocolException e) {
            // HttpURLConnection.getResponseCode() -- The response is invalid
            validationStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (UnknownHostException e) {
            validationStatusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST
                    : 450;
        } catch (SocketException e) {
            // A socket error while the network is up keeps the previous value, which is the 599
            // default if getResponseCode threw.
            if (!Utils.isInternetAvailable()) {
                validationStatusCode = 450;
            }
        } catch (SocketTimeoutException e) {
            validationStatusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    : 450;
        } catch (IOException ioe) {
        }

        return metadata.isStrictRevalidate() ? validationStatusCode
                : HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Times are in seconds. For example, a date of 1000 seconds, a current time of 1100 and a
     * lifetime of 60 give an age of 100, and 100 >= 60 is stale. A lifetime of zero or less is
     * always stale.
     */
    private static boolean isStale(WebCacheMetadata metadata) {
        if (metadata.freshnessLifetime <= 0) {
            return true;
        }

        long seconds = System.currentTimeMillis() / 1000;
        long currentAge = seconds - metadata.date;

        if (currentAge >= metadata.freshnessLifetime)
            return true;

        return false;
    }

    /**
     * This overload uses the same age and lifetime as the other one but applies the request's
     * Cache-Control directives. The lifetime check runs first, so no request header can make a
     * zero-lifetime entry fresh.
     */
    private static boolean isStale(WebCacheMetadata metadata, HashMap<String, String> requestHeaders) {
        if (metadata.freshnessLifetime <= 0) {
            return true;
        }

        long seconds = System.currentTimeMillis() / 1000;
        long currentAge = seconds - metadata.date;
        int freshnessLifetime = metadata.freshnessLifetime;
        String cacheControl = requestHeaders == null ? null : requestHeaders.get("cache-control");

        if (cacheControl != null) {
            // With "max-stale=50", an age of 100 drops to 50 and is compared with a 60-second
            // lifetime, which makes the entry fresh. A bare "max-stale", or "max-stale=" with no
            // digits, leaves group 2 null and means the entry is never stale. The match is
            // case-sensitive.
            Matcher matcher = Pattern.compile(".*?max-stale(=)?(\\d+)?.*?").matcher(cacheControl);
            if (matcher.matches()) {
                if (matcher.group(1) != null && matcher.group(2) != null) {
                    currentAge -= Integer.parseInt(matcher.group(2));
                }
                else {
                    return false;
                }
            }

            // max-age replaces the stored lifetime and is compared with the age after any
            // max-stale reduction; for example, with "max-age=200" an age of 100 is fresh.
            matcher = Pattern.compile(".*?max-age=(\\d+).*?").matcher(cacheControl);
            if (matcher.matches()) {
                freshnessLifetime = Integer.parseInt(matcher.group(1));
            }
        }

        return (currentAge >= freshnessLifetime);
    }

    /**
     * Every branch returns true, so callers always save. The one branch with a different effect is
     * a response Cache-Control containing no-store, which deletes the stored entry before the
     * caller's save. A non-HTTP connection or a failed getResponseCode also returns true early.
     */
    private boolean isCacheable(String url, URLConnection urlConnection) {

        if (!(urlConnection instanceof HttpURLConnection)) {
            return true;
        }

        HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
        String cacheControl = httpUrlConnection.getHeaderField("cache-control");

        if (cacheControl != null && cacheControl.toLowerCase().contains("no-store")) {
            delete(url);
            return true;
        }

        int statusCode = -1;
        try {
            statusCode = ((HttpURLConnection) urlConnection).getResponseCode();
        } catch (IOException e) {
            return true;
        }

        boolean defaultCacheability = statusCode == HttpURLConnection.HTTP_OK
                || statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE
                || statusCode == HttpURLConnection.HTTP_MULT_CHOICE
                || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_GONE;

        if (!defaultCacheability)
            return true;

        if (cacheControl != null && cacheControl.contains("max-age"))
            return true;

        if (httpUrlConnection.getHeaderField("Expires") != null)
            return true;

        if (httpUrlConnection.getHeaderField("Last-Modified") != null)
            return true;

        if (httpUrlConnection.getHeaderField("Etag") != null)
            return true;

        return true;
    }

    /**
     * The same checks applied to an Apache HttpResponse. getLastHeader picks the last occurrence
     * when a header is repeated, and every branch likewise returns true.
     */
    protected boolean isCacheable(String url, HttpResponse response) {
        Header cacheControllHeader = response.getLastHeader("cache-control");
        String cacheControl =  cacheControllHeader == null ? null : cacheControllHeader.getValue();

        if (cacheControl != null
                && cacheControl.toLowerCase().contains("no-store")) {
            delete(url);
            return true;
        }

        int statusCode = response.getStatusLine().getStatusCode();

        boolean defaultCacheability = statusCode == HttpURLConnection.HTTP_OK
                || statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE
                || statusCode == HttpURLConnection.HTTP_MULT_CHOICE
                || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_GONE;

        if (!defaultCacheability)
            return true;

        if (cacheControl != null && cacheControl.contains("max-age")) {
            return true;
        }

        if (response.getLastHeader("Expires") != null) {
            return true;
        }

        if (response.getLastHeader("Last-Modified") != null) {
            return true;
        }

        if (response.getLastHeader("Etag") != null) {
            return true;
        }

        return true;
    }

    /**
     * Reads the stored body, asking WebCacheData for it from a file or not according to the
     * metadata flag. A missing or empty result falls back to BundleCache for the same URL. Null
     * metadata gives null.
     */
    private static byte[] getData(WebCacheMetadata metadata) {
        if (metadata == null)
            return null;

        // try in WebCacheData
        byte[] data = WebCacheData.get(metadata.url, metadata.isDataInFile());

        if ((data == null || data.length == 0))
            // try in BundleCache
            data = BundleCache.getInstance().getData(metadata.url);

        return data;
    }

    /**
     * Downloads url, opening a connection only when none was passed in. orig labels the response,
     * referer is sent only on a new connection, and index is the current hop count. Redirects are
     * saved with body length 0 and followed. Bodies for 200, 203 and 500 are read in full,
     * un-gzipped, saved and returned. validationAttempted decides whether a failure is returned as
     * an error or answered with the stored body as 200.
     */
    private CacheResponse fetch(String url, HttpURLConnection urlConnection,
            WebCacheMetadata metadata, String orig, String referer, int index) {
        if (Utils.isLoggingEnabled()) {
            Logger.log("Fetching: " + url);
        }

        // True when there is no entry or the entry must be strictly revalidated; in both cases a
        // failure can't fall back to stored data.
        boolean validationAttempted = metadata == null
                || metadata.isStrictRevalidate();
        int statusCode = DEFAULT_RESPONSE_ERROR; // network connect timeout error

        try {
            if (urlConnection == null) {
                urlConnection = openConnection(url, metadata, referer);
            }

            statusCode = urlConnection.getResponseCode();

            // If redirect, set cache manually and fetch the redirect
            if (statusCode == HttpURLConnection.HTTP_MULT_CHOICE
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                    || statusCode == HttpURLConnection.HTTP_GONE) {
                // A redirect's body is not kept, so its metadata records length 0.
                if (isCacheable(url, urlConnection)) {
                    helper.save(url, urlConnection.getURL().toString(),
                            statusCode, urlConnection.getHeaderFields(), 0);
                }
                // The current url becomes the base for the Location header, and orig remains the
                // label of the final response.
                return getRedirectedResponse(urlConnection.getHeaderField("location"), index + 1, orig, url);
            }

            else if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE
                    || statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                InputStream inputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;

                try {
                    inputStream = urlConnection.getInputStream();
                    String contentEncoding = urlConnection
                            .getContentEncoding();
                    if (contentEncoding != null
                            && contentEncoding.equals("gzip")) {
                        inputStream = new GZIPInputStream(inputStream);
                    }

                    byteArrayOutputStream = new ByteArrayOutputStream();

                    // Copies in 4096-byte chunks until read returns -1, so the whole body is held
                    // in memory.
                    byte[] buffer = new byte[4096];
                    int n = -1;
                    while ((n = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, n);
                    }
                    byte[] data = byteArrayOutputStream.toByteArray();

                    // The metadata and the body are saved together, and the response reports the
                    // connection's final URL as its location.
                    if (isCacheable(url, urlConnection)) {
                        helper.save(url, urlConnection.getURL().toString(),
                                statusCode, urlConnection.getHeaderFields(),
                                data.length);
                        WebCacheData.put(url, data);
                    }
                    CacheResponse cacheResponse = new CacheResponse(orig,
                            data, statusCode);
                    cacheResponse.setLocation(urlConnection.getURL()
                            .toString());
                    cacheResponse.setContentType(urlConnection.getContentType());
                    return cacheResponse;
                } finally {
                    if (inputStream != null)
                        inputStream.close();
                    if (byteArrayOutputStream != null)
                        byteArrayOutputStream.close();
                }
            } else {
                // 500 was handled above, so this covers 501 to 599, and only when a usable stored
                // entry exists; other statuses such as 404 fall through to the end.
                if (!validationAttempted && statusCode >= 500 && statusCode < 600) {
                    CacheResponse response = new CacheResponse(orig, getData(metadata), 200);
                    response.setLocation(urlConnection.getURL()
                            .toString());
                    response.setContentType(urlConnection.getContentType());
                    return response;
                }
            }
        } catch (MalformedURLException e) {
            statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        } catch (ProtocolException e) {
            // HttpURLConnection.getResponseCode() -- The response is invalid
            statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (java.net.UnknownHostException uhe) {
            statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST : 450;
        } catch (java.net.ConnectException e) {
            statusCode = 450;
        } catch (java.net.SocketException e) {
            if (!Utils.isInternetAvailable()) {
                statusCode = 450;
            }
        } catch (java.net.SocketTimeoutException ste) {
            statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    : 450;
        } catch (IOException ioe) {
            Logger.error("FETCH", ioe);
            statusCode = DEFAULT_RESPONSE_ERROR; // network connect timeout error
        } finally {
            // This also closes a connection passed in by get, whose own finally block disconnects
            // it again.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Check if we have a cached response from the server
        CacheResponse cr = null;

        // Reached after exceptions and unhandled statuses. Without a usable entry the mapped
        // status is returned with no body; otherwise the stored body is served as 200.
        if (validationAttempted) {
                cr = createCacheResponse(orig, null, statusCode, metadata);
        }
        else {
            cr = createCacheResponse(orig, getData(metadata),
                200, metadata);
        }

        return cr;
    }

    static String resolveLocation(String base, String location) {
        try {
            return location == null ? null : new URL(new URL(base), location).toString();
        } catch (MalformedURLException e) {
            return location;
        }
    }

    private static CacheResponse createCacheResponse(String url, byte[] data, int statusCode, WebCacheMetadata metadata) {
        CacheResponse cacheResponse = new CacheResponse(url, data, statusCode);
        // Headers are kept on the metadata as one string; with no metadata or no headers the
        // response gets an empty string.
        cacheResponse.setHeaders(metadata == null ? "" : (metadata.headers == null ? "" : metadata.headers));
        return cacheResponse;
    }

    public static WebCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Maps an exception to a status in a way close to fetch, with two differences: a malformed URL
     * gives 450 here, and a timeout always gives 408 whatever the connectivity. A ConnectException
     * is a SocketException, so it gives 450 offline and 599 online.
     */
    public int getErrorCode(Exception e) {
        int statusCode = DEFAULT_RESPONSE_ERROR;

        if (e instanceof MalformedURLException) {
            statusCode = 450;
        } else if (e instanceof ProtocolException) {
            // HttpURLConnection.getResponseCode() -- The response is invalid
            statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        } else if (e instanceof java.net.UnknownHostException) {
            statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST : 450;
        } else if (e instanceof java.net.SocketException) {
            if (!Utils.isInternetAvailable()) {
                statusCode = 450;
            }
        } else if (e instanceof java.net.SocketTimeoutException) {
            statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
        }

        return statusCode;
    }

    /**
     * The cast requires an http or https URL. Each HTTPS connection gets a newly built context; if
     * that fails, the connection keeps the default factory, which fixSSL may already have
     * replaced.
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        if (httpURLConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
            SSLContext sslContext = getSSLContext();

            if (sslContext != null) {
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }

        return httpURLConnection;
    }

    /**
     * Stores a body as if a server had sent it, and returns 200 for a new entry, 201 when
     * non-empty data was already stored, or 412 when a precondition fails. Header lookups use the
     * exact keys shown. The caller's map is modified and must be mutable, and data must be
     * non-null because its length is saved.
     */
    public static int put(String url, Map<String, String> headers, byte[] data) {
        int status = HttpURLConnection.HTTP_OK;

        if (url.startsWith("http://localstorage")) {
            Localstorage.put(url, data);
        } else {
            WebCacheMetadata metaData = WebCache.getInstance().helper.getMetadata(url);
            byte[] oldData = getData(metaData);
            String ifMatch = headers.get("If-Match");

            // If-Match must equal the stored ETag exactly after trimming; a missing entry or a
            // missing stored ETag also fails.
            if (ifMatch != null) {
                ifMatch = ifMatch.trim();
                // no cache entry for this url
                if (metaData == null) {
                    return HttpURLConnection.HTTP_PRECON_FAILED;
                }

                String eTag = metaData.getHeader("etag");

                if (eTag == null) {
                    return HttpURLConnection.HTTP_PRECON_FAILED;
                }
                if (!ifMatch.equals(eTag)) {
                    return HttpURLConnection.HTTP_PRECON_FAILED;
                }
            }

            String ifNoneMatch = headers.get("If-None-Match");
            // "*" fails whenever metadata exists, even if its stored body is empty, and nothing is
            // written in that case.
            if (ifNoneMatch != null && ifNoneMatch.trim().equals("*") && metaData != null) {
                status = HttpURLConnection.HTTP_PRECON_FAILED;
            } else {
                if (oldData != null && oldData.length > 0) {
                    status = HttpURLConnection.HTTP_CREATED;
                }
                headers.put("Date", DATE_FORMAT.format(new Date()));
                // The ETag comes from Utils.md5 of the new body, so a later If-Match must carry
                // that value.
                headers.put("ETag", Utils.md5(data));

                String cacheControl = headers.get("Cache-Control");
                if (cacheControl == null) {
                    // The directive is appended without a number; for example, "max-age=60"
                    // becomes "max-age=60, max-stale=".
                    cacheControl = "max-stale=";
                } else {
                    cacheControl += ", max-stale=";
                }
                headers.put("Cache-Control", cacheControl);
                headers.put("Content-Type", "application/x-troposphere-debug-json+mustache");
                WebCacheData.put(url, data);
                WebCache.getInstance().helper.save(url, headers, data.length);
            }
        }

        return status;
    }

    private static CacheResponse getFromLocalstorage(String url) {
        byte[] data = Localstorage.get(url);

        // A missing or zero-length value is reported as 404.
        if (data == null || data.length == 0) {
            return new CacheResponse(url, null, HttpURLConnection.HTTP_NOT_FOUND);
        } else {
            return new CacheResponse(url, data, HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * Converts a connection's headers and delegates to the map-based put. Each multi-valued header
     * is joined with ", ", so Vary values "Accept" and "Cookie" become "Accept, Cookie". The null
     * key, which HttpURLConnection uses for the status line, is skipped. Localstorage URLs never
     * read the connection.
     */
    public static int put(String url, HttpURLConnection connection, byte[] data) {
        if (url.startsWith("http://localstorage")) {
            Localstorage.put(url, data);

            return 200;
        } else {
            Map<String, List<String>> headers = connection.getHeaderFields();

            HashMap<String, String> objectMap = new HashMap<String, String>(
                    headers.size());
            for (String key : headers.keySet()) {
                if (key != null) {
                    List<String> list = headers.get(key);

                    boolean firstValue = true;
                    StringBuilder sb = new StringBuilder();
                    for (String value : list) {
                        if (firstValue) {
                            firstValue = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(value);
                    }
                    objectMap.put(key, sb.toString());
                }
            }

            return put(url, objectMap, data);
        }
    }

    public WebCacheSQLiteHelper getHelper() {
        return helper;
    }

    /**
     * Synchronized on the singleton, as setVersion is; it removes both the metadata row and the
     * stored body, or the Localstorage entry.
     */
    public synchronized void delete(String url) {
        if (url.startsWith("http://localstorage")) {
            Localstorage.remove(url);
        } else {
            helper.delete(url);
            WebCacheData.delete(url);
        }
    }

    public static void setUserAgent(String userAgent) {
        // A null value is ignored, and the new value applies only to requests built after this
        // call.
        if (userAgent != null) {
            USER_AGENT = userAgent;
        }
    }

    public synchronized void setVersion(String dbName, int version) {
        helper.setDBVersion(dbName, version);
    }

    public int getVersionOfDatabase(String dbName) {
        int version = helper.getDBVersion(dbName);

        // A zero from the helper is taken to mean no version was recorded, so the bundled version
        // is used instead.
        if (version == 0) {
            version = BundleCache.getVersionOfDatabase(dbName);
        }

        return version;
    }

    /**
     * Applies a pushed entry. k is the URL key, v the body, h the header string and s the status,
     * which defaults to 200. A missing h deletes the entry. Without v the stored body is left
     * untouched but the metadata records length 0.
     */
    public void updateWithBSON(BSONObject pushObject) {
        String key = (String) pushObject.get("k");
        byte[] value = (byte[]) pushObject.get("v");
        String headers = (String) pushObject.get("h");
        // When present, s must be an Integer or the cast throws.
        int status = pushObject.containsField("s") ? ((Integer)pushObject.get("s")).intValue() : HttpURLConnection.HTTP_OK;

        if (headers == null) {
            delete(key);
        } else {
            if (value != null) {
                WebCacheData.put(key, value);
            }
            helper.save(key, headers, status, value == null ? 0 : value.length);
        }
    }

    /**
     * Exposes the shared, already-started client; it is the same instance that get(AsyncRequest)
     * uses.
     */
    public HttpAsyncClient getHttpClient() {
        return httpclient;
    }
}
