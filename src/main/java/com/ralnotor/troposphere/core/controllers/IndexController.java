/*
 * Displays an index list built from a downloaded data document, fetched together with an optional
 * HTML header, per-type item icons and background images. handleJump accepts a response through
 * checkLink and records its URL, resources and base location. gatherResources then queues the
 * downloads and the view is shown. When they finish, resourcesDownloaded hands the data, the icons
 * keyed by integer type and the default type to IndexView. It then posts work to the UI handler
 * that installs a recently-viewed list and re-applies a saved search text that has not expired.
 * Search texts and their expiry times live per index URL in two maps filled by saveSearchText, and
 * cancelDownloadingResources nulls the view, which later callbacks check.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndexView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Index controller module.
 */
public class IndexController extends AsynchronousController<View> implements AdapterView.OnItemClickListener {

    private IndexView indexView;
    private String url;
    private String baseUrl;
    private long maxLifeTime;
    /**
     * Expiry time in epoch milliseconds of the saved search text for each index URL; written
     * together with urlToSearch.
     */
    private HashMap<String,Long> urlToLifetime;
    /**
     * Last search text typed on each index URL; created once in init, so it outlives single jumps.
     */
    private HashMap<String,String> urlToSearch;
    /**
     * Icon type for items that name none; 0 when resources lack "default_item_type".
     */
    private int defaultType;
    private String dataUrl;
    private String indexTitle;
    /**
     * Item icons keyed by the integer parsed from each "item_types.<n>" request key.
     */
    private SparseArray<Drawable> itemTypes;

    /**
     * Initializes the object.
     *
     * @param manager The NavigationManager
     */
    public IndexController(NavigationManager manager) {
        super(manager, "application/x-index+json");
    }

    @Override
    protected void init() throws Exception {
        super.init();
        urlToLifetime = new HashMap<>();
        urlToSearch = new HashMap<>();
        int inputLifeTime = Config.getInt(getAddress("user_input_lifetime"));
        // The 1000L literal makes the product a long, so large second values cannot overflow int;
        // e.g. 300 becomes 300000.
        maxLifeTime = inputLifeTime * 1000L; // Convert input lifetime from sec to ms
    }

    @Override
    protected void createView() {
        indexView = new IndexView(this);
        this.view = indexView.getView();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result = false;

        if (checkLink(response)) {
            // The keyboard opens on attach unless the URL carries the "#NoKeyboard" marker.
            indexView.setShowKeyboardOnAttach(!response.getURL().contains("#NoKeyboard"));
            url = response.getURL();
            resources = response.getResources();
            // The cast requires the stored value to be an Integer.
            defaultType = resources.containsKey("default_item_type") ? (Integer)resources.get("default_item_type"): 0;
            baseUrl = response.getLocation();
            indexTitle = response.getMetadata().optString("title", null);

            // Requests are queued first, then downloadAdditionalResources is called; their results
            // are handled later in resourcesDownloaded.
            gatherResources();
            downloadAdditionalResources();

            manager.getLayoutManager().setMainView(view);
            Utils.fadeInView(view);

            result = true;
        }
        return result;
    }

    /**
     * Gathers resource URLs to download
     */
    private void gatherResources() {
        // This local shadows the url field, which keeps holding the index address.
        String url = resources.optString("html_url",null);
        if (url != null) {
            url = Utils.realUrl(url, baseUrl);
            addAsynchronousRequest(url, "html");
            indexView.setHasHtml(true);
            indexView.getHtmlView().setController(this);
        }
        // dataUrl is kept so resourcesDownloaded can find its response in responseMap.
        dataUrl = Utils.realUrl((String) resources.get("data_url"), baseUrl);
        addAsynchronousRequest(dataUrl, "data_url", null);
        HashMap<String,Object> types = (HashMap<String,Object>) resources.get("item_types");
        if (types != null) {
            for (String key : types.keySet()) {
                // Each type gets a request named "item_types.<key>", parsed back to an integer in
                // resourcesDownloaded, so keys must be decimal integers or parseInt throws there.
                url = Utils.getAlternativeResourceUrl((ArrayList<?>) types.get(key), baseUrl);
                addAsynchronousRequest(url, "item_types."+key, null);
            }
        }
        // The three background images follow one pattern: the JSON object supplies the url and
        // travels with the request, and the request is skipped when no URL resolves.
        JSONObject obj = (JSONObject) Utils.getFromMap("row.background.image", resources);
        if (obj != null) {
            url = Utils.getAlternativeResourceUrl(obj, "url", baseUrl);
            if (url != null)
                addAsynchronousRequest(url, "row.background.image", obj);
        }
        obj = (JSONObject) Utils.getFromMap("background.image", resources);
        if (obj != null) {
            url = Utils.getAlternativeResourceUrl(obj, "url", baseUrl);
            if (url != null)
                addAsynchronousRequest(url, "background.image", obj);
        }
        obj = (JSONObject) Utils.getFromMap("header.background.image", resources);
        if (obj != null) {
            url = Utils.getAlternativeResourceUrl(obj, "url", baseUrl);
            if (url != null)
                addAsynchronousRequest(url, "header.background.image", obj);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        // Copied to a final local so the posted runnables keep the view even if cancellation nulls
        // the field.
        final IndexView indexView = this.indexView;
        // Check if the controller is cancelled
        if (indexView != null) {
            if (indexView.hasHtml()) {
                // The HTML text is loaded with its own response URL as base, so relative links in
                // it resolve.
                AsyncState state = getAsyncState("html");
                String stringHtml = (String)state.value;
                indexView.getHtmlView().loadDataWithBaseUrl(state.response.getURL(), stringHtml);
            }
            final HashMap<String,Object> rowData = indexView.resourcesDownloaded(resources, this);

            final CacheResponse response = responseMap.get(dataUrl);
            // Collect the downloaded item type icons
            itemTypes = new SparseArray<>(responseMap.size() - 1);
            for (String key : asyncStates.keySet()) {
                if (key.startsWith("item_types.")) {
                    AsyncState state = asyncStates.get(key);
                    // E.g. key "item_types.3" yields substring "3" and type 3.
                    Integer type = Integer.parseInt(key.substring("item_types.".length()));
                    itemTypes.put(type, (Drawable)state.value);
                }
            }

            indexView.setData(response, itemTypes, defaultType);
            // On the UI thread: a saved search is re-run only while now is before its expiry, e.g.
            // saved at t with a 300 s lifetime it applies until t+300000 ms. The expiry is never
            // null here because saveSearchText writes both maps together.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    indexView.setLastViewed(new LastViewedModel(rowData));
					String searchText = urlToSearch.get(url);
                    Long searchExpirationTime = urlToLifetime.get(url);
                    Logger.log(String.format("%s - %s [%s]", searchText, url, urlToSearch));
                    // Search only if text is not expired
                   if (searchText != null && System.currentTimeMillis() < searchExpirationTime)
                       indexView.search(searchText);
                }
            });
            indexView.getView().hideIndicator();
            // The fade-in is skipped if cancellation nulled the view before the runnable ran.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    if(view != null)
                        Utils.fadeInView(indexView.items);
                }
            });
            // The superclass is told last, after the view has its data.
            super.resourcesDownloaded();
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        if (indexView != null) {
            indexView.cancel();
        }
        // Clearing these references marks the controller as cancelled for resourcesDownloaded and
        // onItemClick, which check them for null.
        indexView = null;
        view = null;
        resources = null;
        super.cancelDownloadingResources();
    }

    /**
     * Called when no results is returned after filtering
     */
    public void noResults() {
        NotificationCenter.postNotification("index.no_result",
                "index_url", url,
                "index_title", indexTitle,
                "search_field_value", indexView.getSearchText());
    }

    // ListView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks after cancellation are ignored.
        if (this.view != null) {
            JSONObject object = (JSONObject) adapterView.getItemAtPosition(position);

            // Items may carry their link under "url" or, failing that, the short key "u".
            String url = object.optString("url", null);
            if (url == null) {
                url = object.optString("u", null);
            }
            // The tap notification is posted even when the item has no link.
            NotificationCenter.postNotification("index.item_tap",
                    "index_url", this.url,
                    "index_title", indexTitle,
                    "search_field_value", indexView.getSearchText());
            if (url != null) {
                url = Utils.realUrl(url, baseUrl);
                processUrl(url);
            }
        }
    }

    /**
     * Saves the text for the current index URL; the expiry is renewed only when the text changes,
     * so retyping the same text keeps the old deadline; text must not be null.
     */
    public void saveSearchText(String text) {
        String saveText = urlToSearch.get(url);
        if (saveText == null || !text.equals(saveText)) {
            urlToSearch.put(url, text);
            urlToLifetime.put(url, System.currentTimeMillis() + maxLifeTime);
        }
    }

    /**
     * Adapter over the recently viewed history held in local storage, styling each row from the
     * rowData map returned by IndexView.
     */
    private class LastViewedModel extends BaseAdapter {
        private JSONArray items;
        private final HashMap<String, Object> rowData;
        private int count;

        public LastViewedModel(HashMap<String, Object> rowData) {
            this.rowData = rowData;
            reload();
        }
        
        public void reload() {
            CacheResponse urlResponse = WebCache.getInstance().get("http://localstorage/user/history/recently_viewed.json");
            count = 0;
            // On any status other than 200, count stays 0, so items is never read.
            if (urlResponse.getStatusCode() == 200) {
                items = Utils.json2list(urlResponse.getStringValue());
                count = items.size();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView tv = (TextView)view;
            // Styling is applied only to new views; recycled ones keep theirs and just get new
            // text.
            if (tv == null) {
                tv = new TextView(TroposphereActivity.getActivity());
                tv.setPadding(Utils.dp2px(10), 0, 0, 0);
                tv.setTextColor((Integer)rowData.get("color"));
                Utils.setBackground(tv, (Drawable)rowData.get("background"));
                tv.setTypeface((Typeface)rowData.get("typeface"));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                // The "height" entry is used as the text size in pixels.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer)rowData.get("height"));
                tv.setMinHeight(Utils.dp2px(44));
            }

            // Titles are rendered as HTML; a missing title gives an empty row.
            String value = items.getJSONObject(position).optString("title", "");
            tv.setText(Html.fromHtml(value));

            return tv;
        }
    }
}
