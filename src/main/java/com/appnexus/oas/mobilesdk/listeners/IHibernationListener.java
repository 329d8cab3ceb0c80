package com.appnexus.oas.mobilesdk.listeners;

/** Passes the screen display state to the caller via this interface.
 */
public interface IHibernationListener {
    
    /**
     * Notify when the screen display turns off.
     */
    public void onScreenDisplayOff();
    
    /**
     * Notify when the screen display turns on.
     */
    public void onScreenDisplayOn();


}
