package com.ralnotor.troposphere.interfaces;

/**
 * Told of a hardware key it was registered for.
 */
public interface HardwareKeyListener {
	void onHardwareKey(int keyCode);
}
