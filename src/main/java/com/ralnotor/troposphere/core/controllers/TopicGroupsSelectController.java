/*
 * Lets the user pick topic groups on a screen made of two HtmlViews, a nav bar and a list. The
 * picks are stored as a JSON array in private SharedPreferences and mirrored into Environment
 * under topic_groups.selection_list. handleJump shows the screen as a modal or as the main view,
 * queues both templates, and resourcesDownloaded renders them. Taps come back through processUrl
 * as #TopicGroupSelect?, #Apply and #Cancel links, which toggle, save or roll back the list and
 * post "article_leads.reload". Each save also stores an "unsent" statistics record, which is read,
 * removed and sent to DeviceDataManager on app launch or when the view is torn down.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.net.URLDecoder;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class TopicGroupsSelectController extends AsynchronousController {
    /**
     * Name of the preferences file that holds the "selected" list and the "unsent" statistics.
     */
    private static final String TOPIC_GROUPS_PREFERENCES = "topic_groups.selection_list";

    private HtmlView navbar;
    private HtmlView html;

    private String baseUrl;
    /**
     * The in-memory selection. In modal mode it can be ahead of the stored list until Apply or
     * Cancel.
     */
    private JSONArray selectionList;

    /**
     * Set once in init and cleared by requestModal, so the first-launch prompt is requested on at
     * most one jump.
     */
    private boolean requestModalOnFirstJump;

    public TopicGroupsSelectController(NavigationManager navManager) {
        super(navManager, "application/x-topicgroupselect-settings+json");
    }

    protected void init() throws Exception {
        super.init();

        selectionList = new JSONArray();
        // Checked before readGroupsSelect and based on whether "selected" was ever saved, not on
        // whether the list is empty. A saved "[]" therefore suppresses the prompt. The config flag
        // defaults to true.
        requestModalOnFirstJump = isSelectionEmpty() && Config.opt(getAddress("prompt_on_first_launch"), true);
        readGroupsSelect();
        // EMPTY_PARAM matches onAppLaunch, which takes no arguments. Both a launch and a return
        // from background flush pending statistics.
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch", NotificationCenter.EMPTY_PARAM);
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch", NotificationCenter.EMPTY_PARAM);
    }

    @Override
    protected void createView() {
        view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.region_select, null);
        navbar = (HtmlView)view.findViewById(R.id.navbar);
        navbar.setController(this);
        // The nav bar has a fixed height with no scrolling or indicator. The list shows its
        // indicator until content loads.
        navbar.setScrollEnabled(false);
        navbar.setHasIndicator(false);
        html = (HtmlView)view.findViewById(R.id.html);
        html.setController(this);
        html.setHasIndicator(true);
        html.showIndicator();
    }

    public boolean handleJump(CacheResponse response) {
        if (requestModalOnFirstJump) {
            // The modal URL is requested before this jump is checked, whatever checkLink decides.
            requestModal();
        }

        // When checkLink returns false, nothing is changed and false is returned.
        boolean handled = checkLink(response);

        if (handled) {
            // baseUrl must be set before gatherResources, which resolves both template URLs
            // against it.
            this.baseUrl = response.getURL();
            JSONObject resources = response.getResources();
            setNavbarHeight(resources);

            if (Utils.getTransitionType(response) == LayoutManager.TRANSITION_TYPE.MODAL) {
                // In a modal transition the inflated view is treated as a ModalLayout and sized to
                // 70% on tablets or 90% on phones, in both width and height.
                ModalLayout modalView = (ModalLayout)this.view;
                int percentage = Utils.isTablet() ? 70 : 90;
                modalView.setPercentageHeight(percentage);
                modalView.setPercentageWidth(percentage);
                TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                    public void run() {
                        manager.getLayoutManager().setModal(view, TopicGroupsSelectController.this);
                    }
                });
            }
            else
                manager.getLayoutManager().setMainView(this.view);

            gatherResources(resources);
        }

        return handled;
    }

    private void requestModal() {
        // The URL is read now and handled later on the handler thread with the flag set to true.
        final String modalUrl = Config.getURL(getAddress("modal_resource_url"));
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                manager.handleUrl(modalUrl, true);
            }
        });
        this.requestModalOnFirstJump = false;
    }

    private void setNavbarHeight(final JSONObject resources) {
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                // The nav bar height comes from subviews.nav_bar.height as a dp string and is
                // converted to pixels before the layout is re-applied.
                int height = Utils.dpxString2px((String)Utils.getFromMap("subviews.nav_bar.height", resources));
                ViewGroup.LayoutParams params = navbar.getLayoutParams();
                params.height = height;
                navbar.setLayoutParams(params);
                navbar.requestLayout();
            }
        });
    }

    private void gatherResources(JSONObject resources) {
        // Each template is queued with its data under a friendly name, "navbar" or "html".
        // resourcesDownloaded reads them back under the same names.
        JSONObject data = (JSONObject)Utils.getFromMap("subviews.nav_bar.data", resources);
        String templateURL = (String)Utils.getFromMap("subviews.nav_bar.template_url", resources);
        templateURL = Utils.realUrl(templateURL, this.baseUrl);
        addAsynchronousRequest(templateURL, "navbar", data);

        String path = "subviews.topic_groups";
        data = (JSONObject)Utils.getFromMap(path, resources);
        templateURL = (String)Utils.getFromMap(path+".template_url", resources);
        templateURL = Utils.realUrl(templateURL, this.baseUrl);
        addAsynchronousRequest(templateURL, "html", data);

        downloadAdditionalResources();
    }

    public void onAppLaunch() {
        JSONObject statistics = getUnsentStatistics();
        if (statistics != null) {
            DeviceDataManager.getInstance().send(statistics);
        }
    }

    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // getAsyncState returns the downloaded template as value and the data that was queued with
        // it as params.
        AsyncState state = getAsyncState("navbar");
        String template = renderTemplate((String)state.value, state.params);
        navbar.loadDataWithBaseUrl(this.baseUrl, template);

        state = getAsyncState("html");
        template = renderTemplate((String)state.value, state.params);
        html.loadDataWithBaseUrl(this.baseUrl, template);
    }

    private void readGroupsSelect() {
        SharedPreferences prefs = prefs();
        // The default "[]" gives an empty list when nothing was ever saved.
        String list = prefs.getString("selected", "[]");
        selectionList = new JSONArray(list);
        updateEnvironment();
    }

    private void saveGroupsSelect() {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        // The list is written indented and asynchronously with apply. The statistics record is
        // then written with commit.
        editor.putString("selected", selectionList.toString(2)).apply();
        // Each save overwrites any earlier unsent record, so only the latest selection waits to be
        // sent.
        JSONObject statistics = Utils.mapFromArray("topic_groups", selectionList);
        storeStatistics(statistics);
        updateEnvironment();
    }

    private void updateEnvironment() {
        Environment environment = Environment.getInstance();
        // Creates the topic_groups section on first use. This method runs after every read and
        // save, so the environment follows the current list.
        JSONObject environmentSection = environment.optJSONObject("topic_groups");
        if (environmentSection == null) {
            environmentSection = new JSONObject();
            environment.put("topic_groups", environmentSection);
        }
        environmentSection.put("selection_list", selectionList);
    }

    @Override
    public void processUrl(String url) {
        // Read before any modal is removed, so it reflects the mode the tap came from.
        boolean modal = manager.getLayoutManager().isModalMode();
        if (url.contains("#Cancel")) {
            // Captured before saving, because saveGroupsSelect writes "selected" and so makes
            // isSelectionEmpty false. Cancel rereads the stored list to discard unsaved toggles
            // and then saves it. Article leads are reloaded only when nothing had been saved
            // before.
            boolean reloadArticleLeads = this.isSelectionEmpty();
            readGroupsSelect();
            saveGroupsSelect();
            manager.getLayoutManager().removeModal();
            if (reloadArticleLeads) {
                reloadArticleLeads();
            }
        }
        else if (url.contains("#Apply")) {
            // Apply keeps the in-memory toggles, saves them and reloads the leads.
            saveGroupsSelect();
            manager.getLayoutManager().removeModal();
            reloadArticleLeads();
        }
        else if (url.contains("#TopicGroupSelect?")) {
            // The decoded topic_id toggles membership. For example, "topic_id=world%20news"
            // becomes "world news", which is removed if it is present and added otherwise.
            String topicId = (String)Utils.parseParameters(url).get("topic_id");
            if (!TextUtils.isEmpty(topicId)) {
                topicId = URLDecoder.decode(topicId);
                if (selectionList.contains(topicId))
                    selectionList.remove(topicId);
                else
                    selectionList.add(topicId);
                // In modal mode the change waits for Apply or Cancel. Otherwise each tap is saved
                // and the leads are reloaded right away.
                if (!modal) {
                    saveGroupsSelect();
                    reloadArticleLeads();
                }
            }
        }
        else
            super.processUrl(url);
    }

    private void reloadArticleLeads() {
        NotificationCenter.postNotification("article_leads.reload", "selected_topics", selectionList);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Pending statistics are sent only when a view existed and init has filled the list.
        if (view != null && selectionList != null) {
            JSONObject statistics = getUnsentStatistics();
            if (statistics != null) {
                DeviceDataManager.getInstance().send(statistics);
            }
        }
        // Dropping the views here means any later rendering needs a newly created view.
        this.view = null;
        navbar = null;
        html = null;
    }

    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(TOPIC_GROUPS_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isSelectionEmpty() {
        SharedPreferences prefs = prefs();
        String list = prefs.getString("selected", null);
        // Null only when "selected" has never been saved. A stored "[]" counts as not empty.
        return list == null;
    }

    private static void storeStatistics(JSONObject statistics) {
        prefs().edit().putString("unsent", statistics.toString()).commit();
    }

    private static void clearStatistics() {
        prefs().edit().remove("unsent").commit();
    }

    private static JSONObject getUnsentStatistics() {
        JSONObject statistics = null;
        String value = prefs().getString("unsent", null);
        if (value != null) {
            // The record is removed before it is returned, so each stored record is handed out at
            // most once.
            clearStatistics();
            statistics = new JSONObject(value);
        }
        return statistics;
    }
}
