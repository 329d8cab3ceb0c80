package com.appnexus.oas.mobilesdk.errorhandler;

import android.content.Context;

/**
 * Three entry points for recording an error; the version without a code has no code of its own.
 */
public interface IAdErrorListener {

	
	/** Use this to get errors as an Integer and an error message will be written to the records.
	 *
	 * 
	 * @param errorCode The integer error code
	 */
	public void onAdError(Context context, String errorMessage, int errorCode);
	
	
	/** Use this whenever error are needed to be logged in the 
	 * Database
	 * @param errorMessage The String error message
	 * 
	 */
	public void onAdError(Context context, String errorMessage);
	
	/** Use this to send errors as a Throwable whenever required to log
	 *  in the database
	 */
	public void onAdError(Context context, Throwable exception);
	
}
