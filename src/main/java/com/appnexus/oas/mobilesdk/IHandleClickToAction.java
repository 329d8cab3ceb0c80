package com.appnexus.oas.mobilesdk;

import android.content.Intent;

import com.appnexus.oas.mobilesdk.utilities.XConstant;

/**
 * 
 * This is an advanced click-to-action listener. Returning true overrides the
 * SDK and input the developer into the loop of handling the link.
 * 
 * 
 */
public interface IHandleClickToAction {
    /**
     * 
     * @param action Type of Action such as download app, google assistant
     *            handler etc.,
     * @param intent This is the intent that will be used to start a new
     *            activity.
     * @return Returning true will overwrite the SDK default action of launching
     *         the intent using startActivity. Returning false will cause the
     *         SDK to continue its default behavior i.e. start an activity with
     *         the given intent.
     */
    public boolean shouldHandleClickToAction(XConstant.ACTION_TYPE action, Intent intent);
}
