package com.ralnotor.troposphere.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Implements functionality for controllers that need to make multiple requests to content providers
 * This controller has the ability to control the order in which responses get processed
 * order of download depends on downloadAdditionalResources method call
 * This controller has specific support for passing drawables to the View.
 * Even though drawables are stored as raw objects in AsyncState.value field, this is not recommended.
 * You should create drawable object in onUi function to avoid potential deadlocks and issues with
 * not inflated drawable object.
 */
public abstract class AsynchronousController<T extends View> extends Controller<T> implements WebCache.AsyncRequestListener {

   /**
    * Holds data for each async request,
    * its object is passed to parseResponseCallback function.
    */
   public static final class AsyncState {
      /**
       * This object should be assigned a value
       * of a result returned by parseResponseCallback function.
       * Note this object shouldn't be used in onUi function because
       * it is being editing in UI processing!
       */
      public Object value;

      /**
       * Holds a copy of the response, may be nullified if no longer needed.
       * Keep in mind this object should be neither serialized
       * nor stored outside onUi callback.
       * In onUi this object can be used to gain access to the response headers...
       */
      public CacheResponse response;

      /**
       * Parse parameters assigned to this request.
       */
      public HashMap<String, Object> params;

      public String toString() {
         return new StringBuilder()
              .append("{ \n")
              .append("   value:").append( (value == null ? "null" : value.getClass().getSimpleName()) ).append("\n")
              .append("   params:").append(params).append("\n")
              .append("   contentType:").append( (response == null ? "null" : response.getContentType()) )
              .append("}\n")
              .toString();
      }
   }

   /**
    * Map of friendly names and async states.
    */
   protected HashMap<String, AsyncState> asyncStates = null;

   /**
    * Temporary map of additional data URL's and friendly names.
    */
   protected HashMap<String, ArrayList<String>> urlToFriendlyNames = null;

   /**
    * Responses.
    */
   protected HashMap<String, CacheResponse> responseMap = null;

   /**
    * Creates a new instance.
    * @param navManager Parent navigation manager.
    */
   public AsynchronousController(NavigationManager navManager) {
      super(navManager);
   }

   /**
    * Creates a new instance.
    * @param navManager Parent navigation manager.
    * @param supportedResponses Supported MIME types.
    */
   public AsynchronousController(NavigationManager navManager, String supportedResponses) {
      super(navManager, supportedResponses);
   }

   /**
    * Downloads URL list,
    * requests are inserted in download queue according to their order in the list
    * @param urlList List of URL's.
    */
   protected void downloadAdditionalResources(List<String> urlList) {
      downloadAdditionalResources(urlList, null);
   }

   /**
    * Downloads urlList with parameters assigned to URLs using <i>params</i>.
    * @param urlList List of URL's.
    * @param params Map of parameters assigned to URLs.
    */
   protected synchronized void downloadAdditionalResources(List<String> urlList, HashMap<String, Object> params) {
      // A non-null asyncStates means the friendly-name flow is active; the list-based flow must
      // not run alongside it.
      if(asyncStates != null) {
         throw new IllegalStateException("Unable to start download because asyncStates map is not null");
      }
      // Each download batch gets a new token; responses and UI posts carrying an older token are
      // ignored, which lets a new batch cancel the effect of an old one.
      asyncToken = System.currentTimeMillis();
      finishedTasksCount = 0;
      responseMap = new HashMap<String, CacheResponse>();

      ArrayList<AsyncRequest> requests = new ArrayList<AsyncRequest>(urlList.size());
      resourcesQueue = new ArrayList<>(urlList.size());
      totalTasksCount = urlList.size();
      WebCache cache = WebCache.getInstance();
      for(String reference : urlList) {
         AsyncRequest request = new AsyncRequest(reference, this, asyncToken);
         requests.add(request);
      }
      // Parameters are looked up by URL, so duplicate URLs in the list receive the same parameter,
      // and URLs absent from the map get null.
      if(params != null) {
         for(int i = 0; i < requests.size(); i++) {
            requests.get(i).setParameter(params.get(urlList.get(i)));
         }
      }

      // Requests are queued only after all are built and parameterized, in list order, which sets
      // the download order.
      for(AsyncRequest request : requests) {
         resourcesQueue.add(cache.get(request));
      }
   }

   /**
    * Downloads all additional resources, requires urlToFriendlyNames and asynchStates.
    */
   protected synchronized void downloadAdditionalResources() {
      // Requires addAsynchronousRequest to have been called at least once, which creates both
      // maps.
      if(asyncStates == null) {
         throw new IllegalStateException("Unable to start download because asyncStates map is null");
      }
      asyncToken = System.currentTimeMillis();
      finishedTasksCount = 0;
      responseMap = new HashMap<String, CacheResponse>();
      // Counts distinct URLs, not friendly names, because several names sharing one URL need only
      // one download.
      totalTasksCount = urlToFriendlyNames.size();
      ArrayList<AsyncRequest> requests = new ArrayList<AsyncRequest>(totalTasksCount);
      resourcesQueue = new ArrayList<>(totalTasksCount);
      WebCache cache = WebCache.getInstance();
      for(String reference : urlToFriendlyNames.keySet()) {
         AsyncRequest request = createAsynRequest(reference, this);
         requests.add(request);
      }
      for(AsyncRequest request : requests) {
         resourcesQueue.add(cache.get(request));
      }
   }

   /**
    * Overridable so subclasses can change request construction; the current asyncToken must be
    * attached or responses will be discarded.
    */
   protected AsyncRequest createAsynRequest(String url, WebCache.AsyncRequestListener listener) {
      return new AsyncRequest(url, listener, asyncToken);
   }

   /**
    * Adds an asynchronous request.
    * @param url Resource location.
    * @param friendlyName Resource name.
    * @throws IllegalArgumentException
    */
   public void addAsynchronousRequest(String url, String friendlyName) throws IllegalArgumentException {
      addAsynchronousRequest(url, friendlyName, null);
   }

   /**
    * Adds an asynchronous request.
    * @param url Resource location.
    * @param friendlyName Resource name.
    * @param params Request parameters.
    * @throws IllegalArgumentException
    */
   public void addAsynchronousRequest(String url, String friendlyName, HashMap<String, Object> params) throws IllegalArgumentException {
      if(url == null || friendlyName == null) {
         throw new IllegalArgumentException("Url and friendlyName cannot be null");
      }
      // Both maps are created together; the LinkedHashMap keeps insertion order so downloads start
      // in the order requests were added.
      if(urlToFriendlyNames == null || asyncStates == null) {
         urlToFriendlyNames = new LinkedHashMap<String, ArrayList<String>>();
         asyncStates = new HashMap<String, AsyncState>();
      }
      AsyncState responseDetails = new AsyncState();
      responseDetails.params = params;
      // Reusing a friendly name replaces its earlier state, though the name is still appended to
      // the URL's list.
      asyncStates.put(friendlyName, responseDetails);
      ArrayList<String> friendlyNames = urlToFriendlyNames.get(url);
      if(friendlyNames == null) {
         friendlyNames = new ArrayList<String>();
         urlToFriendlyNames.put(url, friendlyNames);
      }
      friendlyNames.add(friendlyName);
   }
   
   /**
    * {@inheritDoc}
    */
   public void requestCancelled() {
   }

   /**
    * {@inheritDoc}
    */
   public synchronized void requestFinished(CacheResponse response) {
      // Drops responses from a cancelled or superseded batch; cancelDownloadingResources sets the
      // token to -1 so nothing matches afterwards.
      if( response.getAsyncToken() != asyncToken ) {
         return;
      }
      // Parsing happens before counting so that resourcesDownloaded sees every response already
      // processed.
      processResponse(response);

      finishedTasksCount++;
      resourceDownloaded(response);
      // Completion fires only when the count reaches the total exactly; duplicate callbacks for
      // one request would make it fire early or be skipped.
      if(finishedTasksCount == totalTasksCount) {
         resourcesDownloaded();
      }
   }

   /**
    * Stores a response in the map and zeroes at the end of downloading.
    * @param response Response object.
    */
   protected synchronized void resourceDownloaded(CacheResponse response) {
      responseMap.put(response.getURL(), response);
   }

   /**
    * Calles after downloading of all additional resources, do some cleanUp here...
    */
   protected void resourcesDownloaded() {
      resourcesQueue = null;
   }

   /**
    * {@inheritDoc}.
    */
   public void requestFailed(CacheResponse response) {
      if( response.getAsyncToken() != asyncToken ) {
         return;
      }
      if(Utils.isLoggingEnabled()) {
         String url = response.getURL();
         int code = response.getStatusCode();
         // urlToFriendlyNames may already be null here, so the lookup is guarded and logs "null".
         String friendlyName = String.format("%s", urlToFriendlyNames == null ? null : urlToFriendlyNames.get(url));
         Logger.log(
               String.format("Subrequest Failed [statusCode: %d, friendlyName(s): %s, url: %s]", code, friendlyName, url)
               , "jump");
      }
      // One failed subrequest cancels the whole batch, and the error is reported under the
      // controller's base URL instead of the subrequest's.
      cancelDownloadingResources();
      response.setURL(baseUrl);
      showInErrorHandler(response);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public synchronized void cancelDownloadingResources() {
      super.cancelDownloadingResources();
      responseMap = null;
      urlToFriendlyNames = null;
      asyncStates = null;
      // -1 never equals a token taken from System.currentTimeMillis, so late responses and pending
      // UI posts are ignored.
      asyncToken = -1;
   }

   /**
    * Copies response entity and parses it using the callback method
    * a result returned by the callback is stored in AsyncState for this request
    * @param response
    */
   public void processResponse(CacheResponse response) {
      // asyncStates is null in the list-based flow, so responses there are only counted and
      // stored, not parsed.
      if( asyncStates != null ) {
         ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());
         if( friendlyNames != null ) { // in case it should be installed but another response was triggered by caching
            for (String friendlyName : friendlyNames) {
               AsyncState responseDetails = asyncStates.get(friendlyName);
               if( responseDetails != null ) {
                  responseDetails.response = response;
                  Utils.processResponse(responseDetails);
               }
            }
         }
      }
   }

   /**
    * Retrieves response associated with pair url and friendlyName.
    * @param friendlyName Value decoded from response.
    * @return Object that holds value associated with friendly name.
    */
   public AsyncState getAsyncState(String friendlyName) {
      // Throws NullPointerException if no friendly-name request was ever added or after
      // cancellation.
      return asyncStates.get(friendlyName);
   }

   /**
    * Checks if friendly names correspond to urls.
    * @param friendlyName Pair of friendly name and url.
    * @param url Pair of friendly name and url.
    * @return True if pair friendly name and url found, otherwise False.
    */
   public boolean isFriendlyNameOfUrl(String friendlyName, String url) {
      ArrayList<String> friendlyNames = urlToFriendlyNames.get(url);
      return friendlyNames != null && friendlyNames.contains(friendlyName);
   }

   /**
    * Returns the internal asyncStates object instance.
    * @return internal asyncStates object instance.
    */
   public HashMap<String, AsyncState>getAsyncStates() {
      return asyncStates;
   }

   /**
    * Assigns <i>drawableUrl</i> to <i>friendlyName</i>, this request can be retrieved by calling
    * getDrawable(friendlyName) function.
    * <i>key</i> describes image url location in troposphere config json file.
    * <i>key2</i> describes image name in json object at address.
    * Note: Keep in mind that this function doesn't call downloadAdditionalResources(),
    * but the url is added to async request list.
    *
    * @param key Key address.
    * @param friendlyName Friendly name.
    * @param key2 Key2 address.
    */
   protected boolean createDrawableRequest(String key,String friendlyName, String key2) {
      boolean r = false;
      // Returns false when the config address or the image entry is missing; the whole config
      // object is passed as request parameters.
      JSONObject object = (JSONObject)Config.opt(getAddress(key));
      if(object != null) {
         Object drawableUrl = object.opt(key2);
         String url = Utils.getAlternativeResourceUrl(drawableUrl,null);
         if(url != null) {
            addAsynchronousRequest(url,friendlyName, object);
            r = true;
         }
      }
      return r;
   }

   /**
    * createDrawableRequest with default key2 value
    * @param key
    * @param friendlyName
    * @see #createDrawableRequest(String, String, String) 
    */
   protected boolean createDrawableRequest(String key,String friendlyName) {
      return createDrawableRequest(key, friendlyName, "image");
   }

   /**
    * Assigns <i>drawableUrl</i> parsed from alternative resource array collected from json params
    * to <i>friendlyName</i>, this request can be retrieved by calling getDrawable(friendlyName)
    * function.
    * <i>key</i> describes image url location in troposphere config json file.
    *
    * @param key Key address.
    * @param friendlyName Friendly name that will be assigned to resource url.
    * @param fileMode File caching mode
    * @see AsynchronousController#createDrawableRequest(String, String)
    */
   protected void createDrawableRequestFromArray(String key,String friendlyName, String fileMode) {
      JSONArray object = (JSONArray)Config.opt(getAddress(key));
      if(object != null) {
         String url = Utils.getAlternativeResourceUrl(object,null);
         if(url != null)
            addAsynchronousRequest(url, friendlyName, Utils.mapFromArray("file_mode",fileMode));
      }
   }

   /**
    * Tries to get drawable associated with <i>friendlyName</i>. You should be aware of {@link
    * #getDrawable(String)} specific behavior: if found object associated with key is not a
    * drawable or is null delete cached response corresponding to <i>friendlyName</i> from cache
    * @param friendlyName Name of drawable resource.
    * @return Object associated with key or null if not found
    */
   public Drawable getDrawable(String friendlyName) {
      // A non-drawable value for a known name also removes that URL from the cache, so the next
      // request downloads it again.
      AsyncState responseDetails = getAsyncState(friendlyName);
      if( responseDetails == null ) {
         return null;
      } else {
         Object o = responseDetails.value;
         if( o instanceof Drawable ) {
            return (Drawable) o;
         } else {
            CacheResponse response =  responseDetails.response;
            if( response != null ) { // it is generated by a response at the moment, delete it from cache
               WebCache.getInstance().delete(response.getURL());
            }
            return null;
         }
      }
   }

   /**
    * Posts onUi to the UI thread; it runs only if no new download was started meanwhile.
    */
   protected void callUi(Object... res) {
      // The token is captured when posting; if a new download started or the batch was cancelled
      // before the runnable runs, onUi is skipped.
      final long token = asyncToken;
      TroposphereActivity.handler.post( new Runnable(){
         public void run() {
            testUiToken(token, res);
         }
      });
   }

   /**
    * Synchronized so the token check and onUi cannot interleave with a batch starting or being
    * cancelled on another thread.
    */
   private synchronized void testUiToken(long token, Object...res) {
      if( token == asyncToken )  {
         onUi(res);
      }
   }

   /**
    * Runs on the UI thread; empty by default.
    */
   protected void onUi(Object...res) {
   }
}
