// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): extras of an ad request.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
