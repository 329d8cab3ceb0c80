package com.appnexus.oas.mobilesdk.communicator;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// An ad request is a GET of http://<domain>/<page>/<position>?<query>[&keywords=<keywords>].

import com.appnexus.oas.mobilesdk.listeners.IHttpTransactionListener;
import com.appnexus.oas.mobilesdk.model.AdJsonModel;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class XTransaction {
	public int responseCode;
	public Map<String, Object> response = new HashMap<String, Object>();
	public int expectedResponseType;
	public String url;
	final String method;
	final int requestType;
	final String userAgent;
	final IHttpTransactionListener listener;

	/** An ad request: the URL is built from the domain, the path parts and the query. */
	public XTransaction(int id, String method, String domainName, String url, int requestType,
			int expectedResponseType, String[] urlParams, String userAgent, IHttpTransactionListener listener,
			String queryParams, String keywordParams) {
		this(id, method, domainName, url, null, requestType, expectedResponseType, urlParams, userAgent,
				listener, (AdJsonModel) null);
		if (url == null) {
			this.url = buildUrl(domainName, urlParams, queryParams, keywordParams);
		}
	}

	/** A request of the given URL. */
	public XTransaction(int id, String method, String domainName, String url, String body, int requestType,
			int expectedResponseType, String[] urlParams, String userAgent, IHttpTransactionListener listener,
			AdJsonModel adJsonModel) {
		this.method = method;
		this.url = url;
		this.requestType = requestType;
		this.expectedResponseType = expectedResponseType;
		this.userAgent = userAgent;
		this.listener = listener;
	}

	private static String buildUrl(String domainName, String[] urlParams, String queryParams, String keywordParams) {
		StringBuilder sb = new StringBuilder("http://").append(domainName.trim());
		if (urlParams != null) {
			for (String part : urlParams) {
				if (!XUtility.isNullOrEmpty(part)) {
					sb.append('/').append(part);
				}
			}
		}
		String query = XUtility.isNullOrEmpty(queryParams) ? "" : queryParams;
		if (!XUtility.isNullOrEmpty(keywordParams)) {
			try {
				query += (query.length() > 0 ? "&" : "") + "keywords=" + URLEncoder.encode(keywordParams, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		if (query.length() > 0) {
			sb.append('?').append(query);
		}
		return sb.toString();
	}
}
