/*
 * Callback reporting whether an ad load succeeded or failed.
 */
package com.ralnotor.troposphere.ads;

public interface AdLoadListener {
    void onAdLoadSuccess();
    void onAdLoadFail();
}
