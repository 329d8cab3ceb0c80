/*
 * Requests an ad for one slot, decides how to show it from the first parsed ad, and reports the
 * outcome to an IReceiveAd listener. sendAdRequest starts an HTTP transaction whose reply comes
 * back through gotResponse. Depending on the ad type, that reply becomes an MRAID or video view,
 * starts a second request for redirect markup, or starts a bitmap download that ends in
 * onDownloadSucceeded or onDownloadFailed. The first ad is kept in adJsonModel, and the download
 * and tracking paths read it later, so they rely on an earlier list response. Responses and
 * successful downloads are posted to a Handler, so their listener calls run on the thread that
 * built the manager.
 */
package com.appnexus.oas.mobilesdk.admanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.appnexus.oas.mobilesdk.IAdClickListener;
import com.appnexus.oas.mobilesdk.IBannerAd;
import com.appnexus.oas.mobilesdk.IHandleClickToAction;
import com.appnexus.oas.mobilesdk.IReceiveAd;
import com.appnexus.oas.mobilesdk.XAdView;
import com.appnexus.oas.mobilesdk.adcontroller.adgenerator.XMraidConfiguration.PLACEMENT_TYPES;
import com.appnexus.oas.mobilesdk.communicator.XHttpConnectionManager;
import com.appnexus.oas.mobilesdk.communicator.XTransaction;
import com.appnexus.oas.mobilesdk.configuration.XAdSlotConfiguration;
import com.appnexus.oas.mobilesdk.errorhandler.XAdException;
import com.appnexus.oas.mobilesdk.listeners.IFileDownloadListener;
import com.appnexus.oas.mobilesdk.listeners.IHttpTransactionListener;
import com.appnexus.oas.mobilesdk.model.AdJsonModel;
import com.appnexus.oas.mobilesdk.tracker.XAdTracker;
import com.appnexus.oas.mobilesdk.ui.adview.XBannerImageView;
import com.appnexus.oas.mobilesdk.ui.adview.XBannerMraidView;
import com.appnexus.oas.mobilesdk.ui.adview.XVideoView;
import com.appnexus.oas.mobilesdk.utilities.XLogUtil;
import com.appnexus.oas.mobilesdk.utilities.XUtility;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XAdManager implements IHttpTransactionListener,
        IFileDownloadListener {
    
    /**
     * Matches markup that has "href" followed by a /default/empty.gif reference, then "img"
     * followed by a second one, in that order. Example: <a href="/default/empty.gif"><img
     * src="/default/empty.gif"></a> matches, but the same tags with only the img reference do not,
     * because the single reference falls after "img".
     */
    private static final String EMPTY_GIF_REGEX = "^.*?href(.*?\\/default\\/empty\\.gif.*?).*?img(.*?\\/default\\/empty\\.gif.*?).*?$";
    
    private Context context;
    private IReceiveAd adListener;
    private XAdView containerView;
    
    /**
     * Decides whether a text/xml ad produces a video view (only for INTERSTITIAL), and is passed
     * on to every MRAID view.
     */
    PLACEMENT_TYPES placementType;
    private XAdSlotConfiguration xAdSlotConfiguration;
    private IAdClickListener adClickListener;
    private IBannerAd bannerAdEventsListener;
    private IHandleClickToAction adClickToActionListener;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper; constructing
     * on a thread without a Looper throws.
     */
    Handler handler;
    /**
     * First ad of the latest parsed list reply; it is null until gotResponse handles one, and
     * onDownloadSucceeded and handleTrackingRequest both read it.
     */
    private AdJsonModel adJsonModel;
    
    public XAdManager(Context context, IReceiveAd listener,
            XAdView containerView, PLACEMENT_TYPES placementType,
            XAdSlotConfiguration xAdSlotConfiguration) {
        this.context = context;
        this.adListener = listener;
        this.containerView = containerView;
        this.placementType = placementType;
        this.xAdSlotConfiguration = xAdSlotConfiguration;
        this.handler = new Handler();
    }
    
    public void setAdClickListener(IAdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }
    
    public void setBannerAdEventsListener(IBannerAd bannerAdEventsListener) {
        this.bannerAdEventsListener = bannerAdEventsListener;
    }
    
    public void setAdClickToActionListener(
            IHandleClickToAction adClickToActionListener) {
        this.adClickToActionListener = adClickToActionListener;
    }
    
    public void setAdListener(IReceiveAd listener) {
        this.adListener = listener;
    }
    
    /**
     * Starts the initial ad request; a null or blank domain fails through the listener at once,
     * and no network call is made.
     */
    public void sendAdRequest(String domainName, String appID, String zoneID,
            String customParams, String keywordParams) {
        if (domainName == null || domainName.trim().length() == 0) {
            handleErrorCallbacks("Domain name is not set.");
            return;
        }
        
        // appID and zoneID are handed to the transaction in this order as its URL parameters.
        String[] urlParams = { appID, zoneID };
        
        // isCOPPAEnabled
        XLogUtil.i(getClass().getName(), "sendAdRequest xAdSlotConfiguration.getCOPPA() "
         + xAdSlotConfiguration.getCOPPA());
         
        XLogUtil.i(getClass().getName(), "sendAdRequest queryParams "
         + customParams);
        // With COPPA on, any geo override pair is stripped from the custom parameters before they
        // reach the request.
        if (xAdSlotConfiguration.getCOPPA())
            customParams = removeGeoOverrideFromQueryParams(customParams);
        
        // The reply arrives in gotResponse, which reads a list of AdJsonModel from its "response"
        // entry when expectedResponseType is 0.
        XTransaction trans = new XTransaction(
                0,
                "GET", domainName, null,
                3,
                0, urlParams,
                XUtility.getUserAgent(this.context), this, customParams,
                keywordParams);
        XHttpConnectionManager httpManager = new XHttpConnectionManager(
                this.context);
        httpManager.sendRequest(trans, this.xAdSlotConfiguration);
    }
    
    /**
     * Returns the ad stored by the last list reply, or null before one has arrived.
     */
    public AdJsonModel getAdJsonModel() {
        return adJsonModel;
    }
    
    /**
     * Removes the first "&"-separated pair containing _OAS_GEO_OVERRIDE_, or the whole string when
     * there is only one pair, then drops a leading '&'. For example "a=1&_OAS_GEO_OVERRIDE_=x&b=2"
     * becomes "a=1&&b=2". When no override is present the key stays empty and replacing ""
     * leaves the text unchanged apart from trim. The removed pair is matched as plain text.
     */
    private String removeGeoOverrideFromQueryParams(String customParams) {
        String strOverrideKeyValue="";
   
        if (customParams != null) {
            if (customParams.contains("_OAS_GEO_OVERRIDE_")) {
                String[] arr = customParams.split("&");
                XLogUtil.d("removeGeoOverrideFromQueryParams","removeGeoOverrideFromQueryParams queryParams arr.length "+arr.length);
                if (arr.length > 1)
                {
                    for (int i = 0; i < arr.length; i++) {
                        
                        if (arr[i].contains("_OAS_GEO_OVERRIDE_")) {
                 
                            strOverrideKeyValue = arr[i];
                            break;
                        }
                    }
                }
                else{
                strOverrideKeyValue = customParams.substring(0,customParams.length());
                }
            }
            customParams=customParams.replace(strOverrideKeyValue,"").trim();
            // The isNullOrEmpty check guards charAt, because removing the only pair leaves an
            // empty string. For example, "_OAS_GEO_OVERRIDE_=x&b=2" leaves "&b=2", which then
            // becomes "b=2".
            if (!XUtility.isNullOrEmpty(customParams) && customParams.charAt(0) == '&')
                customParams=customParams.substring(1,customParams.length());
        }
        
        return customParams;
    }
    
    /**
     * Used for redirect ads with the ad's FileUrl and model; a blank URL fails through the
     * listener without any request.
     */
    public void sendAdRequest(String url, AdJsonModel adJsonModel) {
        if (url == null || url.trim().length() == 0) {
            handleErrorCallbacks("URL is null or blank.");
            return;
        }
        XTransaction trans = new XTransaction(
                0, "GET", null, url, null,
                3,
                1, null,
                XUtility.getUserAgent(this.context), this, adJsonModel);
        XHttpConnectionManager httpManager = new XHttpConnectionManager(
                this.context);
        httpManager.sendRequest(trans, this.xAdSlotConfiguration);
    }
    
    /**
     * Downloads the banner image; with this manager as listener, the result comes back through
     * onDownloadSucceeded or onDownloadFailed.
     */
    private void sendStandardBannerRequest(String url) {
        if (url == null || url.trim().length() == 0) {
            handleErrorCallbacks("URL is null or blank.");
            return;
        }
        XHttpConnectionManager httpManager = new XHttpConnectionManager(
                this.context);
        httpManager.getBitmapFromURL(url, this);
    }
    
    @Override
    public void gotResponse(final XTransaction transaction) {
        // Posted to the handler so that every listener call and every view creation happens on its
        // thread, not on whatever thread delivered the response.
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                XLogUtil.d("XAdManager", "Response Code: "
                        + transaction.responseCode);
                // With no listener the response is dropped entirely, so no redirect or download
                // starts either.
                if (adListener == null) {
                    return;
                }
               
                // A "server_error_msg" entry takes precedence over any ad content and is reported
                // as the failure message.
                if (transaction.response.get("server_error_msg") != null) {
                    String errorMsg = transaction.response.get(
                            "server_error_msg").toString();
                    handleErrorCallbacks(errorMsg);
                } else {
                    XLogUtil.i("XAdManager",
                            "Response " + transaction.response.get("response"));
                    // A missing "response" entry counts as no ads.
                    if(transaction.response.get("response")!=null){
                    if (transaction.expectedResponseType == 0) {
                        ArrayList<AdJsonModel> adModels = (ArrayList<AdJsonModel>) transaction.response
                                .get("response");
                        if (adModels != null && adModels.size() > 0) {
                                // Only the first ad is used; any further ads in the list are
                                // ignored here.
                                adJsonModel = adModels.get(0);
                        
                            String adType = adJsonModel.getAdType();
                            XLogUtil.i("XAdManager", "AD Type: " + adType);
                            // Dispatch by AdType. text/xml goes to the video path, text/html goes
                            // to MRAID with Text and FileUrl, and redirect fetches FileUrl when it
                            // is present. Any other type downloads FileUrl as an image. When
                            // FileUrl is null, the redirect and image paths fall back to rendering
                            // Text as MRAID.
                            if (adType != null && adType.equals("text/xml")) {
                                handleVastResponse();
                            } else if ("text/html".equals(adType)) {
                                handleMRAIDResponse(adModels.get(0).getText(),
                                        adJsonModel.getFileUrl());
                            } else if ("redirect".equals(adType)) {
                                if (adJsonModel.getFileUrl() != null)
                                    sendAdRequest(adJsonModel.getFileUrl(),
                                            adJsonModel);
                                else {
                                    handleMRAIDResponse(adModels.get(0)
                                            .getText(), null);
                                    
                                }
                            } else {
                            
                                if (adJsonModel.getFileUrl() != null) {
                               
                                    String fileUrl = adJsonModel.getFileUrl();
                                    sendStandardBannerRequest(fileUrl);
                                } else {
                                    handleMRAIDResponse(adModels.get(0)
                                            .getText(), null);
                                    
                                }
                            }
                        } else {
                            handleErrorCallbacks("No Ads Available");
                        }
                    } else if (transaction.expectedResponseType == 1) {
                        // A raw markup reply: the response text and the transaction URL are handed
                        // to handleMRAIDResponse.
                        XLogUtil.e("XAdManager",
                                "XAdManager transaction.url: "
                                        + transaction.url);
                        handleMRAIDResponse(transaction.response.get(
                                "response").toString(),
                                transaction.url);
                    }
                    
                } else {
                    handleErrorCallbacks("No Ads Available");
                }
                }
            }
        });
    }
    
    /**
     * Wraps the message in an XAdException and passes null as the view argument; without a
     * listener the failure goes nowhere.
     */
    private void handleErrorCallbacks(String errorMsg) {
        XAdException adException = new XAdException(errorMsg);
        if (adListener != null)
            adListener.xAdFailed(null, adException);
    }
    
    @Override
    public void onDownloadSucceeded(final Bitmap bitMap) {
        // Builds the image banner on the handler thread using the click URL of the stored ad, so
        // adJsonModel must already be set. The listener is told that the ad loaded and then that
        // it should display.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    XBannerImageView bannerView = new XBannerImageView(context,
                            bitMap, adJsonModel.getClkUrl(),
                            xAdSlotConfiguration, containerView,
                            adClickListener, bannerAdEventsListener,
                            adClickToActionListener);
                    adListener.xAdLoaded(bannerView);
                    adListener.xAdShouldDisplay(bannerView, null, null);
                }
            }
        });
    }
    
    @Override
    public void onDownloadFailed(XAdException exception) {
        // This callback is not posted to the handler, so the listener runs on whatever thread
        // reports the failure.
        handleErrorCallbacks(exception.getLocalizedMessage());
    }
    
    /**
     * Only interstitial placements get a video view; other placements receive no callback at all.
     * adListener is used without a null check, but gotResponse only reaches here with a listener
     * set.
     */
    private void handleVastResponse() {
        if (placementType == PLACEMENT_TYPES.INTERSTITIAL) {
            adListener.xAdLoaded(new XVideoView(context));
        }
    }
    
    /**
     * Fires the impression URL of the stored ad and does nothing when ImpUrl is null; it needs
     * adJsonModel from an earlier list response.
     */
    public void handleTrackingRequest() {
        // Tracking
        if (adJsonModel.getImpUrl() != null) {
            XAdTracker adTracker = new XAdTracker(xAdSlotConfiguration);
            adTracker.trackURL(adJsonModel.getImpUrl(), context);
            XLogUtil.i("XAdManager", "adModels.get(0).getImpUrl()" + adJsonModel.getImpUrl());
        }
    }
    
    /**
     * Empty-gif markup is treated as no ad and reported as a failure. Otherwise the markup and the
     * URL go to a new MRAID view, which also receives the listener.
     */
    private void handleMRAIDResponse(String headData, String url) {
        if (isEmptyGifImagePresent(headData)) {
            handleErrorCallbacks(" empty.gif file response received.");
        } else if (adListener != null) {
            adListener.xAdLoaded(new XBannerMraidView(context, containerView,
                    headData, placementType, bannerAdEventsListener,
                    adClickListener, xAdSlotConfiguration, adListener,
                    adClickToActionListener, url));
            
        }
        
    }
    
    /**
     * The pattern must match the entire string; DOTALL lets '.' cross line breaks, so an href and
     * img split across lines are detected too.
     */
    private boolean isEmptyGifImagePresent(String headData) {
        Pattern p = Pattern.compile(EMPTY_GIF_REGEX, Pattern.CASE_INSENSITIVE
                | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(headData);
        return m.matches();
    }
    
    /**
     * Counts are case-insensitive through Locale.US lowercasing. Each needle is compiled as a
     * regex, so the '.' in "/default/empty.gif" matches any character. Example: <a href="/x"><img
     * src="/default/empty.gif"> gives counts 1, 1 and 1, and returns true.
     */
    public Boolean isEmptyGifString(String headData) {
        // Exactly one link and one image, with at least one empty.gif reference
            int countHref = substringCountThroughRegex(headData.toLowerCase(Locale.US), "<a href");
            int countIMG = substringCountThroughRegex(headData.toLowerCase(Locale.US), "<img");
            int countEmptyGif = substringCountThroughRegex(headData.toLowerCase(Locale.US), "/default/empty.gif");
            if(countEmptyGif >= 1 && countHref == 1 && countIMG == 1)
                return true;
        return false;
    }
    
    /**
     * Counts non-overlapping regex matches, with each find resuming after the previous match;
     * substing is read as a pattern, not as literal text.
     */
    public int substringCountThroughRegex(String headString, String substing) {
        int numberOfOccurence = 0;
        Pattern p = Pattern.compile(substing);
        Matcher m = p.matcher(headString);
        while (m.find()) { 
            numberOfOccurence++;
        }
        return numberOfOccurence;
    }
    
    /**
     * Plain-text counterpart: it counts non-overlapping occurrences by jumping past each hit, so
     * "aaaa" with "aa" gives 2 and "aaa" with "aa" gives 1.
     */
    public int stingOccurenceCount(String headData, String substing) {
        int fromIndex = 0;
        int counter = 0;
        while (fromIndex != -1) {
            fromIndex = headData.indexOf(substing, fromIndex);
            if (fromIndex != -1) {
                counter++;
                fromIndex += substing.length();
            }
        }
        return counter;
    }
    
}
