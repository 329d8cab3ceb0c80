/*
 * Contract for reporting an error given either as text or as a cache response.
 */
package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

public interface ErrorHandler {
	void showError(String error);

	void showError(CacheResponse response);
}
