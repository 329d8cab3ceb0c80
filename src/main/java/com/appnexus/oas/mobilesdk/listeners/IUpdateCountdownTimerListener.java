/*
 * Callbacks passing countdown text and signalling when to show the close button.
 */
package com.appnexus.oas.mobilesdk.listeners;

public interface IUpdateCountdownTimerListener {
	
	 public void onUpdateCountdownTimer(String timer);
	 
	 public void onDisplayCloseButton();
	 


}
