/*
 * Declares one callback that receives an XTransaction as the response.
 */
package com.appnexus.oas.mobilesdk.listeners;

import com.appnexus.oas.mobilesdk.communicator.XTransaction;

public interface IHttpTransactionListener {
	public void gotResponse(XTransaction xTransaction);

}
