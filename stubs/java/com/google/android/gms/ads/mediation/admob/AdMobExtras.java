// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): AdMob extras, a Bundle of tags.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdMobExtras implements NetworkExtras {
	/**
	 * The bundle is dropped here; the SDK's AdMobExtras keeps it for getExtras.
	 */
	public AdMobExtras(Bundle extras) {
	}
}
