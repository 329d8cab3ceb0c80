/*
 * Fires tracking requests for creative URLs. Each URL becomes a GET XTransaction that carries the
 * device user agent, and it is sent through a new XHttpConnectionManager together with the slot
 * configuration stored at construction.
 */
package com.appnexus.oas.mobilesdk.tracker;

import android.content.Context;

import com.appnexus.oas.mobilesdk.communicator.XHttpConnectionManager;
import com.appnexus.oas.mobilesdk.communicator.XTransaction;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.util.List;

/**
 * Tracks URLs from the delivered banner creative
 */
public class XAdTracker {
    private String TAG = getClass().getSimpleName();
    XAdSlotConfiguration xAdSlotConfiguration;

    public XAdTracker(XAdSlotConfiguration xAdSlotConfiguration) {
        this.xAdSlotConfiguration = xAdSlotConfiguration;
    }

    /**
     * Sends a GET request to the given URL
     *
     */
    public void trackURL(String url, Context context) {
        // A fresh transaction and connection manager are built on every call, so nothing is reused
        // between pings here. The user agent comes from the passed context.
        XTransaction trans = new XTransaction(
                0,
                "GET",
                null,
                url,
                null,
                3,
                -1,
                null,
                XUtility.getUserAgent(context),
                null,
                null
        );
        final XHttpConnectionManager httpManager = new XHttpConnectionManager(context);
        httpManager.sendRequest(trans, xAdSlotConfiguration);
    }

    /**
     * Tracks every non-blank URL in the list
     *
     */
    public void pingOnBackgroundThread(List<String> urls, final Context context) {

        // A null list is ignored, and null or whitespace-only entries are skipped. Every other
        // entry goes straight to trackURL, one by one in list order.
        if (urls != null) {
            for (final String url : urls) {
                if (url != null && url.trim().length() > 0) {
                    XLogUtil.d(TAG, "pingOnBackgroundThread URL" + url);
                    trackURL(url, context);
                }
            }
        }
    }
}
