/*
 * Holds one HTTP response (URL, body bytes, status code) and derives other views of it on demand,
 * keeping each result in a field. Headers come from the WebCache helper's stored metadata for the
 * URL and feed the content type, location and single-header lookups. The body is decoded once to a
 * string, which feeds both the metadata and the resource JSON. Metadata comes from a meta tag in
 * HTML bodies or from the "meta" key of JSON bodies, and the error methods write an "error" map
 * into it.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class CacheResponse {

	private String url;
	private byte[] data;
	private int statusCode;
	private String stringValue;
	private String contentType;
	/**
	 * Filled lazily by getMetadata; optMetadata returns the field as it is, so there it may still
	 * be null.
	 */
	private JSONObject metadata; //current response metadata
	private JSONObject resources;
	private long expirationDate;
	private long requestTimestamp;
	/**
	 * Raw header block: null means it has not been looked up yet, and an empty string means it was
	 * looked up and nothing was found.
	 */
	private String mHeaders;
	private long asyncToken;
	private Object parameter;
	
	private String location;
	
	public JSONObject state;

	public CacheResponse(int statusCode) {
		this(null, null, statusCode);
	}

	public CacheResponse(String urlString, byte[] data, int statusCode) {
		super();
		this.url = urlString;
		this.statusCode = statusCode;
		this.data = data;
	}
	
	public void setHeaders(String headers) {
		this.mHeaders = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}
	
	/**
	 * Parses only while the field is null and a body exists; once set, even to the empty fallback
	 * object, later calls return it without parsing again.
	 */
	public JSONObject getMetadata() {
		if (metadata == null && data != null) {
			//generate response metadata
			String stringData = null;
			try {
				// Decoding failures are swallowed, so a bad body just leaves metadata unset.
				stringData = getStringValue();
			} catch (Exception ex) {}
			
			if (stringData != null) {
				String contentType = getContentType();
				
				// Matches html or xhtml subtypes and subtypes ending in +html or +xhtml, so both
				// "text/html" and "application/xhtml+xml" take this branch.
				if (contentType.matches("^.*/(x?html\\b.*|.*\\+x?html\\b.*)$")) {
					
					String metaTag = "<meta name='troposphere' value='";
					int startIndex = stringData.indexOf(metaTag);
					
					if (startIndex >= 0) {
						startIndex += metaTag.length();
						int endIndex = stringData.indexOf('\'', startIndex + 1);
						// The value runs from just after the opening quote to the next single
						// quote; a missing closing quote yields no metadata, since indexOf
						// returns -1.
						if (endIndex >= 0) {
							String mtdtstr = stringData.substring(startIndex, endIndex);
							try {
								metadata = new JSONObject(mtdtstr);
							} catch (JSONException ex) {}
						}
					}
					
				} else if (contentType.matches("^.*/(json\\b.*|.*\\+json\\b.*)$")) {
					
					// JSON bodies carry metadata in their top-level "meta" object; if this leaves
					// metadata null, the empty fallback below applies.
					try {
						JSONObject dataJSON = new JSONObject(stringData);
						metadata = dataJSON.optJSONObject("meta");
					} catch (JSONException ex) {}
				}
			}
		}
		
		// Guarantees a non-null result, so callers such as setErrorStatusCode can put into it
		// directly.
		if (metadata == null) {
			metadata = new JSONObject();
		}
		
		return metadata;
	}
	
	public HashMap<String, Object> optMetadata() {
		return metadata;
	}
	
	private void prepareHeaders() {
		if (mHeaders == null) {
			// Without a URL there is nothing to look up, so the headers end up empty.
			WebCacheMetadata m = url == null ? null : WebCache.getInstance().getHelper().getMetadata(url);
			if (m != null) {
				mHeaders = m.headers;
			}
			if (mHeaders == null) {
				mHeaders = "";
			}
		}
	}
	
	private void updateLocation() {
		// Cuts off the fragment, then appends a marker query parameter with '&' or '?' depending
		// on whether a query already exists. For example, "a/b?x=1#top" becomes
		// "a/b?x=1&fixForBug8085". A '#' or '?' at index 0 is not treated as a separator, because
		// the checks use > 0.
		if (location.indexOf("#") > 0) {
			location = location.substring(0, location.indexOf("#"));
		}
		if (location.indexOf("?") > 0) {
			location += "&fixForBug8085";
		} else {
			location += "?fixForBug8085"; 
		}
	}

	public String getContentType() {
		if (contentType == null) {
			prepareHeaders();
			//content-type
			setContentType(Utils.getHeader(mHeaders, "content-type"));
			// A missing header is stored as "", so the lookup is not repeated and getMetadata can
			// call matches without a null check.
			if (contentType == null) {
				contentType = "";
			}
		}
		return contentType;
	}
	
	public String getHeaders() {
		return mHeaders;
	}
	
	public String getLocation() {
		if (location == null) {
			prepareHeaders();
			// The x-location header takes priority over the request URL.
			location = Utils.getHeader(mHeaders, "x-location");
			if (location == null) {
				location = url;
			}
			
			if (location != null) {
				updateLocation();
			}
		}
		return location;
	}
	
	public String getHeader(String name) {
		prepareHeaders();
		return Utils.getHeader(mHeaders, name);
	}
	
	public void setLocation(String location) {
		this.location = location;
		
		updateLocation();
	}
	
	public void setContentType(String type) {
		if (type != null) {
			// Keeps the part before the first ';', so "text/html; charset=utf-8" becomes
			// "text/html". Null or empty input matches nothing and leaves contentType unchanged.
			Pattern p = Pattern.compile("(.+?)(;.*)?");
			Matcher m = p.matcher(type);
			if (m.matches()) {
				contentType = m.group(1);
			}
		}
	}
	
	public void setErrorStatusCode(int statusCode) {
		// getMetadata generates the map from the body first if needed, so the error entry sits
		// alongside any parsed metadata.
		HashMap<String, Object> metadata = getMetadata();
		
		HashMap<String, Object> errorMap = new HashMap<String, Object>();
		errorMap.put("http_status", statusCode);
		
		metadata.put("error", errorMap);
	}
	
	public void updateError(CacheResponse responseFromCache) {
		if (metadata == null) {
			metadata = new JSONObject();
		}
		
		if (responseFromCache != null) {
			// optMetadata does not trigger parsing, so only metadata already generated on the
			// cached response can supply the error map.
			HashMap<String, Object> cachedMetadata = responseFromCache.optMetadata();
			
			if (cachedMetadata != null && cachedMetadata.containsKey("error")) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> errorMap = (HashMap<String, Object>)cachedMetadata.get("error");
				
				metadata.put("error", errorMap);
			} else {
				int cachedStatusCode = responseFromCache.getStatusCode();
				// Statuses outside 400..599 are not errors. A cached 200 is therefore reported as
				// WebCache.DEFAULT_RESPONSE_ERROR, while a cached 503 is kept.
				if (cachedStatusCode < 400 || cachedStatusCode > 599) {
					cachedStatusCode = WebCache.DEFAULT_RESPONSE_ERROR;
				}
				setErrorStatusCode(cachedStatusCode);
			}
		}
	}
	
	public JSONObject getResources() {
		if (resources == null) {
			// Parses the whole decoded body as one JSON object and keeps it for later calls.
			resources = new JSONObject(getStringValue());
		}
		return resources;
	}

	public String getStringValue() {
		if (stringValue == null) {
			try {
				// try UTF-8
				stringValue = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// if encoding error is caused by wrong encoding name, try 
				// to load string with default encoding
				stringValue = new String(data);				
			}
		}
		return stringValue;
	}
	
	public long getExpirationDate() {
		// Zero means not computed yet. -1 is stored when there is no metadata or the freshness
		// lifetime is not positive, so the lookup is not repeated. Otherwise date plus lifetime is
		// multiplied by 1000: a date of 100 and a lifetime of 60 give 160000.
		if (expirationDate == 0) {
			WebCacheMetadata m = WebCache.getInstance().getHelper().getMetadata(url);
			expirationDate = -1;
			if (m != null) {
				if (m.freshnessLifetime <= 0) {
					expirationDate = -1;
				} else {
					expirationDate = 1000L * (m.date + m.freshnessLifetime);
				}
			}
		}
		return expirationDate;
	}
	
	public void setAsyncToken(long token) {
		asyncToken = token;
	}
	
	public long getAsyncToken() {
		return asyncToken;
	}
	
	public void setParameter(Object obj) {
		parameter = obj;
	}
	
	public Object getParameter() {
		return parameter;
	}
	
	public void setRequestTimestamp(long timestamp) {
		requestTimestamp = timestamp;
	}
	
	public long getRequestTimestamp() {
		return requestTimestamp;
	}
	
	/**
	 * True only for 200 or 304 with a non-empty body; every other code counts as invalid.
	 */
	public boolean isValid() {
		return 
			(statusCode == 200 || statusCode == 304) && //status is ok
			data != null && data.length > 0;            //data is valid
	}
}
