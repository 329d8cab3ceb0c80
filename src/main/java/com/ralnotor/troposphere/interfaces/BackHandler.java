package com.ralnotor.troposphere.interfaces;

/**
 * Takes the BACK key while it is the activity's current back handler.
 */
public interface BackHandler {
	void backPressed();
}
