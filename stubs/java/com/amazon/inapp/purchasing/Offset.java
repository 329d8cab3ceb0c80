// Stand-in for the Amazon In-App Purchasing SDK (v1): billing that answers unpaid.
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
