package com.ralnotor.troposphere.interfaces;

/**
 * Something that downloads resources in the background and can be told to stop.
 */
public interface CancellableAsyncRequester {
	void cancelDownloadingResources();
}
