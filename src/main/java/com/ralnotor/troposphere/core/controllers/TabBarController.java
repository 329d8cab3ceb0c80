/*
 * Manages a tab bar that is shown either as an options menu or as an on-screen bar, driven by the
 * "tab_bar" metadata of each page jump. The first jump downloads the tab images, and
 * resourcesDownloaded then builds the TabBar and posts a selection update to the UI handler. Later
 * jumps only update the active tab and the bar's visibility. The "tabbar.hide_tab" and
 * "tabbar.show_tab" notifications record a tab name in hiddenTabs and then redraw the menu or fade
 * the matching buttons on the handler thread.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.TabBar;
import com.ralnotor.troposphere.views.TabBar.TabItem;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class TabBarController extends AsynchronousController implements MenuHandler {
    /**
     * Maps a tab name to true when the tab is hidden. Names that are absent read as false through
     * optBoolean, so every tab starts out visible. The same object is passed to the TabBar
     * constructor.
     */
    private JSONObject hiddenTabs = new JSONObject();
    /**
     * Stays null until resourcesDownloaded runs. handleJump relies on that null to choose between
     * the first-time download and a plain selection update.
     */
    private TabBar tabBar;
    /**
     * Holds the last Menu passed to createOptionsMenu, so that invalidate and updateSelectionUI
     * can refill or clear it outside the menu callbacks.
     */
    private Menu menu;
    /**
     * The "tab_bar" section of the latest jump. A null value means the bar is visible and no tab
     * is made active.
     */
    private JSONObject metadata;

    public TabBarController(NavigationManager navManager) {
        super(navManager);
    }

    protected void init() throws Exception {
        // The handler methods are named here as strings, so renaming onHideTab or onShowTab also
        // requires changing these registrations.
        NotificationCenter.addObserver(this, "tabbar.hide_tab", "onHideTab");
        NotificationCenter.addObserver(this, "tabbar.show_tab", "onShowTab");
    }

    public boolean handleJump(CacheResponse response) {
        // opt yields null when the page has no "tab_bar" entry, and the code further on treats
        // that as visible with no active tab.
        metadata = (JSONObject)response.getMetadata().opt("tab_bar");
        if (tabBar == null)
            downloadImages();
        else
            updateSelection();

        return false;
    }

    private void updateSelection() {
        // UI changes must run on the handler thread. Posting at the front of the queue makes the
        // selection update run before other pending messages.
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                updateSelectionUI();
            }
        });
    }

    private void updateSelectionUI() {
        // Visible by default. For example, no metadata gives true, {"tab":"x"} gives true, and
        // {"visible":false} gives false.
        boolean visible = metadata == null || metadata.optBoolean("visible", true);
        String activeTab = null;
        if (metadata != null)
            activeTab = metadata.optString("tab");

        // In menu mode, visibility is expressed by clearing or refilling the menu instead of by
        // showing or hiding the layout container.
        if (tabBar.isMenu()) {
            if (menu != null) {
                if (visible) {
                    // Only refills an empty menu, after a hidden page cleared it, the same way
                    // createOptionsMenu fills it, so tabs marked in hiddenTabs stay out.
                    if (menu.size() == 0) {
                        createOptionsMenu(menu);
                    }
                }
                else {
                    menu.clear();
                }
            }
        }
        else {
            // The container is re-attached on every update before the active tab and visibility
            // are applied.
            tabBar.initContainer(manager.getLayoutManager().getTabBar());
            if (activeTab != null)
                tabBar.setActiveTab(activeTab);
            if (visible) {
                manager.getLayoutManager().showTabBar();
            }
            else {
                manager.getLayoutManager().hideTabBar();
            }
        }
    }

    public void createOptionsMenu(Menu menu) {
        // Does nothing until the TabBar exists and is in menu mode. Only then is the menu
        // remembered for later refills.
        if (menu != null && tabBar != null && tabBar.isMenu()) {
            this.menu = menu;
            menu.clear();
            ArrayList<TabItem> items = tabBar.getItems();
            for(int i = 0; i < items.size(); ++i) {
                TabItem item = items.get(i);
                // Each fill refreshes item.hidden from hiddenTabs, which keeps the per-item flag
                // in line with what invalidate compares against later.
                item.hidden = hiddenTabs.optBoolean(item.name);
                if (!item.hidden && (metadata == null || metadata.optBoolean("visible", true))) {
                    // The menu item id is the list index i, and menuItemSelected uses it to find
                    // the tab again. For example, the third item gets id 2.
                    MenuItem menuItem = menu.add(Menu.NONE, i, Menu.NONE, item.label);
                    menuItem.setIcon(item.unselectedIcon);
                }
            }
        }
    }

    public void menuOpened(Menu menu) {
    }

    public void menuItemSelected(MenuItem item) {
        // The id is the index assigned in createOptionsMenu.
        TabItem tabItem = tabBar.getItems().get(item.getItemId());
        // Routes the tab's URL through this controller's normal URL processing.
        processUrl(tabItem.url);
    }

    public void requestFailed(CacheResponse response) {
    }

    private void downloadImages() {
        // Drops any requests still pending from an earlier start before queuing a new set.
        super.cancelDownloadingResources();

        // Phones always take the horizontal path. Tablets take it only when the configured
        // "position" is "bottom".
        boolean horizontalBar = true;
        if (Utils.isTablet()) {
            horizontalBar = Config.getString(getAddress("position")).equals("bottom");
        }
        if (horizontalBar) {
            // The horizontal layout needs one icon per tab, keyed by index. For example, three
            // tabs give icon_0, icon_1 and icon_2.
            JSONArray tabs = Config.getArray(getAddress("tabs"));
            int count = tabs == null ? 0 : tabs.length();
            for (int i = 0; i < count; ++i) {
                String path = getAddress("tabs[" + i + "].icon");
                Logger.log("path: " + path, "tabbar");

                String iconUrl = Config.getURL(path);

                if (iconUrl != null) {
                    addAsynchronousRequest(iconUrl, "icon_" + i, null);
                }
            }
        }
        else {
            // The vertical layout fetches an optional background image, plus a selected and an
            // unselected image for each tab. Empty URLs are skipped.
            String backgroundImageURL = Utils.getAlternativeResourceUrl(Config.opt(getAddress("background_image")));
            if (backgroundImageURL != null) {
                backgroundImageURL = Utils.realUrl(backgroundImageURL);
                addAsynchronousRequest(backgroundImageURL, "background", null);
            }

            JSONArray tabs = Config.getArray(getAddress("tabs"));
            int count = tabs == null ? 0 : tabs.length();
            for(int i = 0; i < count; ++i) {
                JSONObject jsonTab = tabs.getJSONObject(i);

                String selectedIconUrl = Utils.getAlternativeResourceUrl(jsonTab.opt("selected_image"));
                if (!TextUtils.isEmpty(selectedIconUrl)) {
                    addAsynchronousRequest(selectedIconUrl, "icon_selected_" + i, null);
                }
                String unSelectedIconUrl = Utils.getAlternativeResourceUrl(jsonTab.opt("unselected_image"));
                if (!TextUtils.isEmpty(unSelectedIconUrl)) {
                    addAsynchronousRequest(unSelectedIconUrl, "icon_unselected_" + i, null);
                }
            }
        }
        // Starts the queued requests. resourcesDownloaded builds the bar from their results.
        downloadAdditionalResources();
    }

    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // The TabBar is built from the downloaded resources under basePath, with the current
        // hidden flags.
        tabBar = new TabBar(this, basePath, hiddenTabs);
        if (tabBar.isMenu()) {
            // Registering as menu handler on the handler thread lets the activity route its menu
            // callbacks to this controller.
            TroposphereActivity.handler.post(new Runnable() {
                public void run() {
                    TroposphereActivity.getActivity().setMenuHandler(TabBarController.this);
                }
            });
        }

        updateSelection();
    }

    public void onHideTab(NotificationCenter.AppMessage appMessage) {
        // Putting the name again overwrites the old flag, so repeated hide or show messages are
        // harmless.
        hiddenTabs.put(appMessage.extra.getString("name"), true);
        invalidate();
    }

    public void onShowTab(NotificationCenter.AppMessage appMessage) {
        hiddenTabs.put(appMessage.extra.getString("name"), false);
        invalidate();
    }

    /**
     * Before the TabBar exists, nothing is redrawn. The flags stay in hiddenTabs and are used when
     * the bar or menu is built.
     */
    private synchronized void invalidate() {
        if (tabBar != null) {
            TroposphereActivity.handler.post(new Runnable() {
                public void run() {
                    if (tabBar.isMenu()) {
                        createOptionsMenu(menu);
                    }
                    else {
                        ArrayList<TabItem> items = tabBar.getItems();
                        for (TabItem item : items) {
                            boolean hidden = hiddenTabs.optBoolean(item.name);
                            // Only tabs whose flag changed are animated, so repeated notifications
                            // do not replay fades.
                            if (item.hidden != hidden) {
                                // item.hidden still holds the old state. If it was true, the tab
                                // was hidden and is now shown, so it fades in and is made visible.
                                if (item.hidden) {
                                    View view = tabBar.getButton(item.name);
                                    Utils.fadeInView(view);
                                    view.setVisibility(View.VISIBLE);
                                }
                                else
                                    Utils.fadeOutView(tabBar.getButton(item.name));
                                // Updated after the animation so that the next invalidate compares
                                // against the new state.
                                item.hidden = hidden;
                            }
                        }
                    }
                }
            });
        }
    }
}
