/*
 * Declares callbacks for an ad view's web content: page finished, loaded, expand, resize, close
 * and orientation change, and requests to open a URL, play video, store a picture or open a
 * calendar. Most parameters arrive as name-value pair lists or a Bundle.
 */
package com.appnexus.oas.mobilesdk.listeners;

import android.os.Bundle;

import com.appnexus.oas.mobilesdk.XAdView;

import java.util.List;

import org.apache.http.NameValuePair;

public interface IMRAIDStateListener {
    
    public void onHTMLPageFinished(String host);
    
    public void onExpandPropertiesSet(List<NameValuePair> nameValueMap);

    public void onExpand(List<NameValuePair> nameValueMap);

    public void onClose();

    public void onOpen(String url);

    public void onResize(List<NameValuePair> nameValueMap);

    public void onOrientationChange(List<NameValuePair> nameValueMap);

    public void onPlayVideo(String url);

    public void onStorePicture(String url);
    
    public void onCalendarOpen(Bundle calendarData);
    
    public void onLoaded();
    
    /**
     * Methods return boxed Boolean, so unboxing a null result throws.
     */
    public interface FeatureSupportHandler {

        public Boolean shouldSupportPhone();

        public Boolean shouldSupportSMS();

        public Boolean shouldSupportCalendar();

        public Boolean shouldAddCalendarEntry(XAdView adview, String url);

        public Boolean shouldShouldPlayVideo();

        public Boolean shouldSupportStorePicture();

        public Boolean shouldStorePicture(XAdView adview, String url);
    }
 

}
