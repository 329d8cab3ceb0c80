package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/**
 * Receives the result of an activity started for the request code it was registered with.
 */
public interface ActivityResultHandler {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
