// Stand-in for the in-app billing v3 helper (IabHelper and its classes): lists the products asked
// for and answers unpaid, unless a test called IabHelper.setPaidForTests.
package com.ralnotor.troposphere.utils.iab;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * The message is kept as given; the real IabResult appends the response description to it.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
