/*
 * Contract for views that can be told to block or allow touch events.
 */
package com.ralnotor.troposphere.interfaces;

public interface BlockableView {
	void setBlockTouchEvent(boolean block);
}
