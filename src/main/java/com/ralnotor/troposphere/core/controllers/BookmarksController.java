/*
 * Keeps the user's bookmarks as a JSON array stored at a local-storage cache URL and shows them by
 * rendering an HTML template into a BookmarksView. When checkLink accepts a response, handleJump
 * queues the template and, for modal transitions, the nav bar images; once resourcesDownloaded
 * fires, the list is rendered. Any other non-modal page is recorded through update as the page a
 * later add would save. Notifications drive adding, deleting, URL changes and, on launch or return
 * from background, a version-based rewrite of stored URLs. Every write goes through resourcePut
 * with a ResourceUpdater that rewrites the stored bytes, and adds and deletes recompute the
 * "is_bookmarked" environment flag.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BookmarksView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class BookmarksController extends AsynchronousController<View> {

    private BookmarksView bookmarksView;

    /**
     * Holds the page URL with bookmarksBaseUrl stripped by update; add, delete and isBookmarked
     * all compare against it.
     */
    private String currentUrl;
    private String templateUrl;
    /**
     * Set on each accepted jump from the transition type; it picks modal presentation with a nav
     * bar or plain main view, and whether nav bar resources are applied.
     */
    private boolean modalJump;

    /**
     * Both icons are assigned from asynchronous callbacks in init, so they stay null until those
     * requests finish.
     */
    private Drawable addBookmark;
    private Drawable deleteBookmark;

    /**
     * Chosen in update from the page metadata, falling back to defaultTitle.
     */
    private String title;
    private String defaultTitle;

    /**
     * Base that realUrl resolves stored relative URLs against and that update strips from page
     * URLs.
     */
    private String bookmarksBaseUrl;

    /**
     * Private preferences file and key holding the project version the stored bookmarks were last
     * converted to.
     */
    private static final String PREFERENCES_NAME = "bookmarks";
    private static final String PREFERENCES_KEY = "bookmarks_version";

    public BookmarksController(NavigationManager navManager) {
        super(navManager, "application/x-bookmarks-list+json");
    }

    @Override
    protected void init() throws Exception {
        // The superclass init runs first, before this controller reads its own configuration
        // addresses.
        super.init();

        final JSONObject addBookmarkImageData = Config.getJSONObject(getAddress("add_image"));
        String imageUrl = Utils.getAlternativeResourceUrl(addBookmarkImageData.get("url"), null);

        // The request is asynchronous; the callback only stores the drawable and nothing waits for
        // it.
        WebCache.getInstance().get(new AsyncRequest(imageUrl,
                new WebCache.AsyncRequestAdapter() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        addBookmark = Utils.getDrawable(response, addBookmarkImageData);
                    }
                }
        ));

        final JSONObject deleteBookmarkImageData = Config.getJSONObject(getAddress("delete_image"));
        imageUrl = Utils.getAlternativeResourceUrl(deleteBookmarkImageData.get("url"), null);

        WebCache.getInstance().get(new AsyncRequest(imageUrl,
                new WebCache.AsyncRequestAdapter() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        deleteBookmark = Utils.getDrawable(response, deleteBookmarkImageData);
                    }
                }
        ));

        defaultTitle = Config.getString(getAddress("lang.unnamed_bookmark_title"));

        NotificationCenter.addObserver(this, "bookmark.add", "addBookmark");
        NotificationCenter.addObserver(this, "bookmark.delete", "deleteBookmark", NotificationCenter.EMPTY_PARAM);
        // Launch and return from background both call convertBookmarks, so the version check runs
        // each time the app comes up.
        NotificationCenter.addObserver(this, "app.launch", "convertBookmarks");
        NotificationCenter.addObserver(this, "app.launch_from_background", "convertBookmarks");
        NotificationCenter.addObserver(this, "bookmark.change_url", "onChangeUrl");

        bookmarksBaseUrl = Config.getURL(getAddress("base_url"));
    }

    @Override
    protected void createView() {
        bookmarksView = new BookmarksView(this);
        view = bookmarksView.getView();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleJump(CacheResponse response) {
        // Accepted responses become the bookmarks screen and return true; other responses return
        // false and only update state when the transition is not modal.
        if (checkLink(response)) {
            final String baseUrl = response.getLocation();
            resources = response.getResources();

            modalJump = Utils.getFromMap("transition.type", response.state)
                    == LayoutManager.TRANSITION_TYPE.MODAL;

            // The template URL is resolved against the response location and queued, because
            // renderHtml later reads it from responseMap.
            templateUrl = (String)Utils.getFromMap("subviews.list_view.template_url", resources);
            templateUrl = Utils.realUrl(templateUrl, baseUrl);

            addAsynchronousRequest(templateUrl, "template_url", null);

            // Nav bar images are needed only in modal mode. Each one is queued only when its URL
            // resolves to non-null, so a missing image is skipped rather than requested.
            if (modalJump) {
                final JSONObject backgroundImageData =
                        (JSONObject)Utils.getFromMap("subviews.nav_bar.background_image", resources);
                String backgroundImageUrl = Utils.getAlternativeResourceUrl(backgroundImageData, "url", baseUrl);

                if (backgroundImageUrl != null) {
                    addAsynchronousRequest(backgroundImageUrl,
                            "subviews.nav_bar.background_image", backgroundImageData);
                }

                final JSONObject doneButtonImageNormalData =
                        (JSONObject)Utils.getFromMap("subviews.nav_bar.done_button_image_normal", resources);
                String doneButtonImageNormalUrl = Utils.getAlternativeResourceUrl(doneButtonImageNormalData, "url", baseUrl);

                if (doneButtonImageNormalUrl != null) {
                    addAsynchronousRequest(doneButtonImageNormalUrl,
                            "subviews.nav_bar.done_button_image_normal",
                            doneButtonImageNormalData);
                }

                final JSONObject doneButtonImagePressedData =
                        (JSONObject)Utils.getFromMap("subviews.nav_bar.done_button_image_pressed", resources);
                String doneButtonImagePressedUrl = Utils.getAlternativeResourceUrl(doneButtonImagePressedData, "url", baseUrl);

                if (doneButtonImagePressedUrl != null) {
                    addAsynchronousRequest(doneButtonImagePressedUrl,
                            "subviews.nav_bar.done_button_image_pressed",
                            doneButtonImagePressedData);
                }
            }

            // Starts the queued downloads; rendering waits for resourcesDownloaded.
            downloadAdditionalResources();

            //setting some ui properties
            TroposphereActivity.handler.post(new Runnable() {
                // Runs on the activity handler because it changes view visibility and layout.
                public void run() {
                    View view = bookmarksView.getView();
                    // Modal mode shows the nav bar and presents the view as a modal owned by this
                    // controller; otherwise the view becomes the main view with the nav bar
                    // hidden.
                    if (modalJump) {
                        view.findViewById(R.id.navbar).setVisibility(View.VISIBLE);
                        manager.getLayoutManager().setModal(view, BookmarksController.this, true);
                    } else {
                        manager.getLayoutManager().setMainView(bookmarksView.getView());
                        view.findViewById(R.id.navbar).setVisibility(View.GONE);
                    }
                }
            });
            return true;
        } else if (!LayoutManager.isTransitionModal(response.state)) {
            // A normal page: remember its URL and title so a later bookmark.add saves this page.
            JSONObject meta = response.getMetadata();
            String url = response.getURL();
            update(url, meta);
            return false;
        } else {
            // Modal non-bookmark responses leave the current URL and title as they were.
            return false;
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // Nav bar resources are applied only in modal mode, matching the images handleJump
        // requested only in that mode.
        if (modalJump) {
            bookmarksView.setResources(resources, this);
        }

        renderHtml();
    }

    private void renderHtml() {
        // bookmarksView is nulled by cancelDownloadingResources, and deleteBookmark calls this
        // method even when no list is shown, so the check turns those calls into no-ops.
        if (bookmarksView != null) {
            String data = responseMap.get(templateUrl).getStringValue();

            // template context
            HashMap<String, Object> context = new HashMap<String, Object>();
            // Bookmarks reach the template with URLs already resolved against bookmarksBaseUrl by
            // getBookmarks.
            context.put("bookmarks", getBookmarks());

            // applying template
            data = renderTemplate(data, context);
            // Loading with templateUrl as base lets relative links in the template resolve against
            // the template's location.
            bookmarksView.getHtmlView().loadDataWithBaseUrl(templateUrl, data);
        }
    }

    @SuppressWarnings("unchecked")
    public void addBookmark() {
        // The updater receives the stored bytes, null when nothing is stored yet, and returns the
        // bytes to store.
        ResourceUpdater updater = new ResourceUpdater() {

            public byte[] updateResource(byte[] data) {
                ArrayList list = null;
                if (data == null) {
                    list = new ArrayList();
                } else {
                    list = (ArrayList)Utils.json2list(new String(data));
                }

                // Stored URLs are compared unresolved with currentUrl, so adding the same page
                // twice keeps one entry.
                boolean exists = false;
                for (Object bk : list) {
                    String url = (String)((HashMap)bk).get("url");
                    if (url != null && url.equals(currentUrl)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // New entries go to index 0, so the newest bookmark is listed first. The
                    // project version tag lets convertBookmarks later choose a URL conversion map
                    // for the entry.
                    list.add(0, Utils.mapFromArray("url", currentUrl,
                                                   "title", title,
                                                   "version", Utils.getProjectVersion()));
                }

                Object json = Utils.list2json(list);
                return json.toString().getBytes();
            }
        };

        resourcePut("http://localstorage/user/bookmarks", updater);
        // Recomputed after the write so the flag reflects the list that now includes this page.
        Environment.getInstance().put("is_bookmarked", isBookmarked());

        HashMap<String, Object> extra = new HashMap<String, Object>(2);
        extra.put("bookmark_url", currentUrl);
        extra.put("bookmark_title", title);
        NotificationCenter.postNotification("bookmark.added", extra);

        // Uses the icon loaded in init, which is null if that download has not finished.
        manager.getLayoutManager().showHudMessage(
                addBookmark, Config.getString(getAddress("lang.label.bookmark_added_message")));
    }

    public void deleteBookmark() {
        // Removes the page recorded by the last update.
        deleteBookmark(currentUrl);
    }

    @SuppressWarnings("unchecked")
    public void deleteBookmark(final String bookmark) {
        // A StringBuilder is used so the anonymous updater can hand back the removed bookmark's
        // title without reassigning a local.
        StringBuilder title = new StringBuilder();
        ResourceUpdater updater = new ResourceUpdater() {
            public byte[] updateResource(byte[] data) {
                if (data != null) {
                    JSONArray list = Utils.json2list(new String(data));

                    // Both the argument and each stored URL go through realUrl with the same base,
                    // so a relative stored entry can match an absolute argument.
                    String compareUrl = Utils.realUrl(bookmark, bookmarksBaseUrl);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject b = list.getJSONObject(i);
                        String url = b.getString("url");
                        url = Utils.realUrl(url,  bookmarksBaseUrl);

                        if (url != null && url.equals(compareUrl)) {
                            title.append(b.optString("title"));
                            // Removal stops at the first match; any later duplicates stay.
                            list.remove(b);
                            break;
                        }
                    }

                    Object json = Utils.list2json(list);
                    return json.toString().getBytes();
                }

                // With nothing stored there is nothing to delete.
                return null;
            }
        };

        resourcePut("http://localstorage/user/bookmarks", updater);
        Environment.getInstance().put("is_bookmarked", isBookmarked());

        HashMap<String, Object> extra = new HashMap<String, Object>(1);
        extra.put("bookmark_url", bookmark);
        extra.put("bookmark_title", title.toString());
        NotificationCenter.postNotification("bookmark.deleted", extra);

        // Re-renders the list so the removed entry disappears from the page.
        renderHtml();

        manager.getLayoutManager().showHudMessage(
                deleteBookmark, Config.getString(getAddress("lang.label.bookmark_deleted_message")));
    }

    @SuppressWarnings("unchecked")
    private boolean isBookmarked() {
        ArrayList<Object> bookmarks = getBookmarks();
        if (bookmarks != null) {
            boolean found = false;
            // currentUrl is stripped of the base, while getBookmarks returns resolved URLs, so it
            // is resolved the same way before comparing.
            String url = Utils.realUrl(currentUrl, bookmarksBaseUrl);
            for (Object bk : bookmarks) {
                String m = (String)((HashMap)bk).get("url");
                if (m != null && m.equals(url)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        return false;
    }

    public void convertBookmarks() {
        // Runs only when the stored conversion version differs from the project version. Without a
        // configured map URL nothing happens and the version is not saved, so the check repeats on
        // the next launch.
        if (!getCurrentVersion().equals(Utils.getProjectVersion())) {
            String url = (String)Config.opt(getAddress("conversion_map_url"));
            if (url != null) {
                AsyncRequest request =
                        new AsyncRequest(url,
                            new WebCache.AsyncRequestAdapter() {

                                @Override
                                public void requestFinished(CacheResponse response) {
                                    convertBookmarks(response);
                                }
                        });
                WebCache.getInstance().get(request);
            }
        }
    }

    private void convertBookmarks(final CacheResponse conversionResponse) {
        // On a failed fetch the stored version stays old, so conversion is retried next time.
        if (conversionResponse.getStatusCode() != 200) {
            return;
        }
        ResourceUpdater updater = new ResourceUpdater() {
            public byte[] updateResource(byte[] data) {
                if (data == null) {
                    return null;
                }

                String currentVersion = Utils.getProjectVersion();
                JSONArray list = Utils.json2list(new String(data));
                // The map is keyed by "major.minor" version strings. Each value is an object that
                // maps old URLs to new ones.
                JSONObject map = conversionResponse.getResources();

                JSONObject conversionMap;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject bookmark = list.getJSONObject(i);

                    String url = bookmark.optString("url");
                    if (url == null) {
                        continue;
                    }

                    // Entries without a version are treated as "0.0", so they match the lowest
                    // applicable map.
                    String version = bookmark.optString("version", "0.0");
                    conversionMap = getConversionMap(version, map);

                    // The version is raised even when no map or mapping exists, so the entry is
                    // not converted again.
                    bookmark.put("version", currentVersion);
                    if (conversionMap != null) {
                        url = conversionMap.optString(url);
                        if (url != null) {
                            bookmark.put("url", url);
                        }
                    }
                }

                // The new version is saved only while rewriting data that exists; with no stored
                // bookmarks the updater returns early and the check repeats.
                saveCurrentVersion(currentVersion);

                return list.toString().getBytes();
            }

            // An exact version key wins; otherwise the smallest key above the version is used. For
            // a bookmark at 1.2 with keys 1.1, 2.0 and 1.5, the key 1.1 is ignored and 1.5 is
            // chosen. A key that is not "major.minor" throws from MajorMinor.
            private JSONObject getConversionMap(String version, JSONObject resources) {
                MajorMinor ver = new MajorMinor(version);

                MajorMinor fitVersion = null;
                String fitKey = null;

                for (String key : resources.keySet()) {
                    MajorMinor mk = new MajorMinor(key);

                    if (mk.isEqual(ver)) {
                        fitKey = key;
                        break;
                    }

                    if (mk.isGreater(ver)) {
                        if (fitVersion == null || fitVersion.isGreater(mk)) {
                            fitVersion = mk;
                            fitKey = key;
                        }
                    }
                }

                if (fitKey != null) {
                    return resources.getJSONObject(fitKey);
                }

                return null;
            }

            // Parses "major.minor" into two ints and rejects anything else with
            // IllegalStateException, for example "1", "1.2.3" or "a.b".
            class MajorMinor {
                private int major;
                private int minor;

                public MajorMinor(String v) {
                    String[] parts = v.split("\\.");
                    if (parts.length != 2) {
                        throw new IllegalStateException("Incorrect version: " + v);
                    }

                    try {
                        major = Integer.parseInt(parts[0]);
                        minor =  Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        throw new IllegalStateException("Incorrect version: " + v);
                    }
                }

                /**
                 * Ordering compares major first, then minor: 2.0 is greater than 1.9, and 1.10 is
                 * greater than 1.9.
                 */
                public boolean isGreater(MajorMinor ver) {
                    return major > ver.major || (major == ver.major && minor > ver.minor);
                }

                public boolean isEqual(MajorMinor ver) {
                    return major == ver.major && minor == ver.minor;
                }
            }
        };

        resourcePut("http://localstorage/user/bookmarks", updater);
    }

    private String getCurrentVersion() {
        // Defaults to "0.0" when nothing was saved, so the first launch triggers conversion for
        // any other project version.
        return prefs().getString(PREFERENCES_KEY, "0.0");
    }

    private static void saveCurrentVersion(final String version) {
        // apply writes asynchronously; the in-memory value is visible to getCurrentVersion at
        // once.
        prefs().edit().putString(PREFERENCES_KEY, version).apply();
    }

    private static SharedPreferences prefs() {
        Activity activity = TroposphereActivity.getActivity();
        // Needs the current activity; the file is private to the app.
        return activity.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Object> getBookmarks() {
        ArrayList list;

        // Synchronous cache read of the same key that all writers update.
        CacheResponse response = WebCache.getInstance().get("http://localstorage/user/bookmarks");
        // Anything but status 200, including nothing stored, yields an empty list.
        if (response.getStatusCode() == 200) {
            JSONArray jsonArray = Utils.json2list(response.getStringValue());
            // The parsed JSONArray is returned directly as the list, so callers iterate its
            // JSONObject entries as maps.
            list = jsonArray;

            // URLs are resolved in place on this parsed copy only; a missing URL becomes "" before
            // resolving, and nothing is written back.
            for (int i = 0, l = jsonArray.length(); i < l; i++) {
                JSONObject b = jsonArray.getJSONObject(i);
                String url = b.optString("url", "");
                url = Utils.realUrl(url, bookmarksBaseUrl);
                b.put("url", url);
            }

        } else {
            list = new ArrayList();
        }

        return list;
    }

    @Override
    public void processUrl(String url) {
        // Template links carrying "#RemoveBookmark" and a decodable "url" parameter delete that
        // bookmark; every other URL goes to the superclass.
        if (url.contains("#RemoveBookmark")) {
            String deletableUrl = Utils.decodeParamFromUrl(url, "url");
            if (deletableUrl != null) {
                deleteBookmark(deletableUrl);
                return;
            }
        }

        super.processUrl(url);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Clearing the views makes later renderHtml calls do nothing until createView runs again.
        view = null;
        bookmarksView = null;
    }

    private void update(String url, JSONObject meta) {
        currentUrl = url.replace(bookmarksBaseUrl, "");

        Environment.getInstance().put("is_bookmarked", isBookmarked());

        // Title priority is "bookmark_name", then "title", then the configured default.
        title = null;
        title = meta.optString("bookmark_name", null);
        if (title == null) {
            title = meta.optString("title", null);
        }
        if (title == null) {
            title = defaultTitle;
        }
    }

    public void onChangeUrl(NotificationCenter.AppMessage appMessage) {
        // The notification extra must carry both the URL and the page metadata that update reads
        // the title from.
        String url = (String)appMessage.extra.get("bookmark_url");
        JSONObject meta = (JSONObject)appMessage.extra.get("meta");

        update(url, meta);
    }
}
