// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request; its extras
// reach no ad server.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * Drops the extras; the SDK's builder keeps them for the request.
		 */
		public Builder addNetworkExtras(NetworkExtras extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
