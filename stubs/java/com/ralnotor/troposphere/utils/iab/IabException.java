// Stand-in for the in-app billing v3 helper (IabHelper and its classes): lists the products asked
// for and answers unpaid, unless a test called IabHelper.setPaidForTests.
package com.ralnotor.troposphere.utils.iab;

public class IabException extends Exception {
	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
