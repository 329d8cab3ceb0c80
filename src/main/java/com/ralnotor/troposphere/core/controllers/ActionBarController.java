/*
 * Runs the app's top toolbar: it builds a Toolbar inside the layout manager's toolbar layout, an
 * optional search bar with a suggestions overlay, and an options menu of action items. init reads
 * config, queues downloads through gatherResources and subscribes to app notifications. When
 * downloads finish, onUi builds the view if it is missing and applies the suggestion model, icons,
 * background, action button and logo. Page jumps and URL changes pass page metadata to update,
 * which stores the action item types and invalidates the menu, so createOptionsMenu rebuilds it on
 * the main thread. Fields such as actionItems, model and the focus flags are shared by
 * notification callbacks, posted runnables and menu callbacks.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.actionbar.ActionBarSuggestionsModel;
import com.ralnotor.troposphere.actionbar.ActionBarSuggestionsView;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.SearchBarView;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The purpose of this class is to manage header bar which includes the search
 * view, title and action items. This class extends {@link AsynchronousController}
 * because it is asynchronously downloading the resources needed
 * <p>
 * This class enabled TroposphereActivity's invalidateOptionsMenu call from
 * another thread
 */
public class ActionBarController extends AsynchronousController<Toolbar>
        implements MenuHandler {
    /**
     * Both suffixes are appended to an item type with no separator, so "bookmark" becomes the key
     * "bookmarknormal_state" or "bookmarkselected_state". actionItemIcons and actionItemLabels
     * both use keys built this way.
     */
    private static final String ITEM_NORMAL_SUFFIX = "normal_state";
    private static final String ITEM_SELECTED_SUFFIX = "selected_state";

    /**
     * Map from string action id to an icon that represents this action item
     */
    private HashMap<String, Drawable> actionItemIcons;
    /**
     * Contains types of the action items that are currently present in the menu
     */
    private JSONArray actionItems;

    /**
     * Parent layout of this controller
     */
    private FrameLayout parent;

    /**
     * Action button shown in the toolbar
     */
    private ImageButton actionButton;

    /**
     * Search & autocomplete view
     */
    private SearchBarView searchBarView;
    /**
     * Logo shown in the toolbar
     */
    private ImageView logoView;

    /**
     * Data source for suggestions
     */
    private ActionBarSuggestionsModel model;
    /**
     * Suggestions view
     */
    private ActionBarSuggestionsView actionBarSuggestionsView;

    /**
     * Set when the app goes to the background. onAppLaunchFromBackground compares the elapsed time
     * against searchHideTime.
     */
    private long appExitTime;
    /**
     * A non-null value turns search on. It is also the base used to resolve the URLs of chosen
     * suggestions.
     */
    private String indexDataUrl;
    /**
     * Search field
     */
    private EditText searchView;
    /**
     * If the app has search view/data
     */
    private boolean hasSearch;
    /**
     * Focus state of the search view
     */
    private boolean focusState;
    /**
     * Snapshot of focusState taken when a modal opens, so that onModalHide can give the search
     * field its focus back.
     */
    private boolean focusStateOnModalShow;
    /**
     * If the search view should be focused
     */
    private boolean forceFocusOnSearch;
    /**
     * When present, search focus is forced at startup, and requestFocusOnSearch only acts if the
     * environment meets these criteria.
     */
    private JSONObject startupCriteria;
    /**
     * In milliseconds. A non-positive value means the background and foreground observers are
     * never registered.
     */
    private int searchHideTime;
    private boolean showTitles;
    /**
     * Map from string action id to a label that describes this action item
     */
    private HashMap<String, String> actionItemLabels;
    /**
     * Skips the next menu creation after the menu has been opened
     */
    private boolean skipMenuCreation;

    public ActionBarController(NavigationManager navManager) {
        super(navManager);
    }

    /**
     * Runs before the view exists. It reads config, starts the resource downloads and registers
     * every notification observer.
     */
    @Override
    protected void init() throws Exception {
        // Registers as the menu handler first, so the activity's menu callbacks reach
        // createOptionsMenu, menuOpened and menuItemSelected.
        TroposphereActivity.getActivity().setMenuHandler(this);
        actionItemIcons = new HashMap<String, Drawable>();

        indexDataUrl = (String) Config.opt(getAddress("search_subview.index_url"));
        // hasSearch must be set before gatherResources, which only queues the search index and
        // item icons when it is true.
        hasSearch = indexDataUrl != null;
        gatherResources();
        startupCriteria = Config.opt(getAddress("search_at_startup.criteria"), null);
        forceFocusOnSearch = startupCriteria != null;
        // The config value is in seconds. For example, 300 becomes 300000 ms, and the default -1
        // becomes -1000, which skips the background observers below.
        searchHideTime = Config.opt(getAddress("search_at_startup.hide_time"), -1) * 1000;
        showTitles = Config.opt(getAddress("android_show_titles"), true);

        // The third argument names a public method of this class as a string, so renaming
        // setTitle, bookmarkAdded and the others would break these subscriptions.
        NotificationCenter.addObserver(this, "nav_bar.set_title", "setTitle");
        NotificationCenter.addObserver(this, "bookmark.added", "bookmarkAdded");
        NotificationCenter.addObserver(this, "bookmark.deleted", "bookmarkDeleted");
        NotificationCenter.addObserver(this, "background_update.success", "onBackgroundUpdateSuccess");
        NotificationCenter.addObserver(this, "bookmark.change_url", "onChangeUrl");

        NotificationCenter.addObserver(this, "app.modal_show", "onModalShow");
        NotificationCenter.addObserver(this, "app.modal_hide", "onModalHide");
        if (searchHideTime > 0) {
            NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunchFromBackground");
            NotificationCenter.addObserver(this, "app.exit_to_background", "onAppExitToBackground");
        }
    }

    /**
     * Creates a fresh Toolbar and becomes the activity's support action bar. It is called from
     * onUi when view is still null.
     */
    @Override
    protected void createView() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        view = new Toolbar(activity);
        // An action button made for an earlier toolbar is moved across. It is detached from its
        // old parent first, because Android rejects adding a view that already has a parent.
        if (actionButton != null) {
            ViewGroup parent = (ViewGroup) actionButton.getParent();
            if (parent != null) {
                parent.removeView(actionButton);
            }
            view.addView(actionButton);
        }

        // The parent field must be set before createSearchView, which adds the search bar to the
        // same layout after the toolbar.
        parent = manager.getLayoutManager().getToolbarLayout();
        parent.addView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (hasSearch) {
            createSearchView(activity);
        }

        // Hands the toolbar to the activity so the options menu items appear in it. The title is
        // cleared because titles are applied separately through setTitle.
        activity.setSupportActionBar(view);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
            actionBar.show();
        }


        view.setBackgroundColor(
                Config.getColor(getAddress("navigation_subview.background_color")));

        // The logo view is only attached in onUi, once a logo drawable has been downloaded.
        logoView = new ImageView(activity);
    }

    /**
     * Skips modal transitions, so the toolbar keeps the state of the page beneath the modal.
     */
    @Override
    public boolean handleJump(final CacheResponse response) {
        checkView();
        if (forceFocusOnSearch) {
            requestFocusOnSearch();
        }
        if (!LayoutManager.isTransitionModal(response.state)) {
            // backPossible is computed on the calling thread before posting. postAtFrontOfQueue
            // runs the toolbar update ahead of other pending UI messages.
            final boolean backPossible = manager.getHistory().isBackPossible(response);
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    update(response.getMetadata());
                    setHomeUpIcon(backPossible);
                    if (searchBarView != null) {
                        // The search bar stays in search mode only when the metadata value
                        // action_bar.mode is exactly "search". A missing value falls back to "".
                        boolean alwaysVisible = ((String) response.getMetadata().
                                search("action_bar.mode", "")).equals("search");
                        searchBarView.setSearchMode((alwaysVisible));
                    }
                }
            });
        }
        return false;
    }

    /**
     * Builds the search bar, its suggestions list and the listeners that tie typing, focus and
     * item clicks to the suggestions model.
     */
    private void createSearchView(Context context) {
        searchBarView = new SearchBarView(context, this);
        searchBarView.setToolbar(view);
        parent.addView(searchBarView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        searchBarView.setOnBackButtonClickedListener(new SearchBarView.OnBackButtonClickedListener() {
            @Override
            public void onBackButtonClicked() {
                searchBarView.collapse(true);
            }
        });

        searchView = (EditText) searchBarView.findViewById(R.id.search_view);

        // The localized label is wrapped in a small tag and rendered through Html.fromHtml. A
        // missing label gives an empty hint.
        String hint = String.format("<small>%s</small>",
                Config.opt(getAddress("lang.label.search"), ""));
        searchBarView.setHint(Html.fromHtml(hint));

        actionBarSuggestionsView = new ActionBarSuggestionsView(context);
        // If the model was built before this view was recreated, it is reattached here. Otherwise
        // onUi attaches it later.
        if (model != null) {
            actionBarSuggestionsView.getListView().setAdapter(model);
        }

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field posts search.clear. Every change, including the empty text,
                // is passed to the model's filter.
                if (TextUtils.isEmpty(s)) {
                    NotificationCenter.postNotification("search.clear");
                }
                if (model != null) {
                    model.getFilter().filter(s);
                }
                searchBarView.updateClearButtonVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Every focus change is recorded, so onModalShow can capture the current focus
                // state.
                focusState = hasFocus;
                if (hasFocus) {
                    SearchBarView.showInputMethod(v);
                    // Shows the suggestions as an overlay below the nav bar and filters with the
                    // current text, so the list matches what is already typed.
                    manager.getLayoutManager().setOverlay(actionBarSuggestionsView,
                            LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, getOverlayPos());
                    if (model != null && searchView != null) {
                        model.getFilter().filter(searchView.getText());
                    }
                    final View overlay = manager.getLayoutManager().getOverlay();
                    // 0x99000000 is black with alpha 0x99 (153 of 255, about 60%), which dims the
                    // page. Tapping the dimmed area collapses the search.
                    overlay.setBackgroundColor(0x99000000);
                    overlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchBarView.collapse(true);
                        }
                    });
                    forceFocusOnSearch = false;
                    NotificationCenter.postNotification("navigation_bar.index");
                    NotificationCenter.postNotification("search.view");
                    // Reapplies the top margin on a later pass of the message loop, when
                    // getOverlayPos reads the bar's measured height again. It is skipped if the
                    // overlay was detached in the meantime.
                    TroposphereActivity.handler.post(new Runnable() {
                        public void run() {
                            if (overlay.getParent() != null) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                                params.topMargin = getOverlayPos();
                                overlay.setLayoutParams(params);
                            }
                        }
                    });
                } else {
                    // On focus loss it hides the keyboard, removes the overlay and collapses the
                    // bar.
                    SearchBarView.hideInputMethod(v);
                    manager.getLayoutManager().clearOverlay();

                    //restore state to avoid layout shift on Samsung devices
                    TroposphereActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }, 150);

                    searchBarView.collapse(true);
                    NotificationCenter.postNotification("search.cancel");
                    // Reads the model field once into a local. The first enabled suggestion's
                    // label is then sent as the ad keyword for both phone and tablet.
                    ActionBarSuggestionsModel model = ActionBarController.this.model;
                    if (model != null && model.getCount() > 0 && model.isEnabled(0)) {
                        String label = model.getLabel(0);
                        JSONObject extra = new JSONObject("tags", new JSONObject("kw",
                                new JSONObject("$var", "device_type", "phone", label, "tablet", label)));
                        NotificationCenter.postNotification("google_ads.load", extra);
                    }
                }
            }
        });

        // The adapter comes from the clicked list rather than the model field. Rows without a URL
        // are ignored, and relative URLs are resolved against indexDataUrl before navigating.
        actionBarSuggestionsView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView,
                                    int position, long id) {
                ActionBarSuggestionsModel model =
                        (ActionBarSuggestionsModel) parentView.getAdapter();
                String url = model.getUrl(position);
                if (url != null) {
                    searchView.setText(null);
                    url = Utils.realUrl(url, indexDataUrl);
                    processUrl(url);
                }
            }
        });
    }

    /**
     * Returns the bar height plus half the spare height of the expanded search box. For example,
     * with a 120 px box and a 37 dp bar of 111 px: (120 - 111) >> 1 = 4, so the result is 115.
     * Before layout, a 0 height gives (0 - 111) >> 1 = -56, so the result is 55.
     */
    private int getOverlayPos() {
        int searchHeight = searchBarView.findViewById(R.id.search_box_expanded).getMeasuredHeight();
        int barHeight = Utils.dp2px(37);
        int margin = (searchHeight - barHeight) >> 1;
        return barHeight + margin;
    }

    /**
     * Builds the menu on the main thread, posting the work when called from another thread. After
     * menuOpened, the next call adds nothing and clears the flag.
     */
    @Override
    public void createOptionsMenu(final Menu menu) {
        if (skipMenuCreation) {
            skipMenuCreation = false;
            return;
        }

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            createUiMenu(menu);
        } else {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    createUiMenu(menu);
                }
            });
        }
    }

    /**
     * Makes the next createOptionsMenu call return without adding items.
     */
    public void menuOpened(Menu menu) {
        skipMenuCreation = true;
    }

    /**
     * With a drawer toggle, the drawer icon shows when back is not possible and the up arrow shows
     * otherwise. Without a toggle, only the up button is turned on or off.
     */
    private void setHomeUpIcon(boolean backPossible) {
        ActionBarDrawerToggle toggle = manager.getLayoutManager().getDrawerToggle();
        if (toggle != null) {
            toggle.setDrawerIndicatorEnabled(!backPossible);
            manager.getLayoutManager().syncDrawer();
        } else {
            TroposphereActivity activity = TroposphereActivity.getActivity();
            ActionBar view = activity.getSupportActionBar();
            if (view != null) {
                view.setHomeButtonEnabled(backPossible);
                view.setDisplayHomeAsUpEnabled(backPossible);
            }
        }
    }

    /**
     * Notification handler for nav_bar.set_title. It does nothing when showTitles is false. A null
     * extra or an empty title clears the toolbar title.
     */
    public void setTitle(final NotificationCenter.AppMessage message) {
        if (showTitles) {
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    if (message.extra == null) {
                        ((Toolbar) view).setTitle("");
                    } else {
                        String title = (String) message.extra.get("title");
                        if (TextUtils.isEmpty(title)) {
                            ((Toolbar) view).setTitle("");
                        } else {
                            ((Toolbar) view).setTitle(title);
                        }
                    }
                }
            });
        }
    }

    /**
     * Prefers the nested action_bar.title, then the top-level title, then "". The chosen text is
     * rendered as HTML and applied on the caller's thread.
     */
    private void setTitle(JSONObject metadata) {
        String title = (String) Utils.getFromMap("action_bar.title", metadata);
        if (title == null) {
            title = metadata.optString("title", "");
        }
        view.setTitle(Html.fromHtml(title));
    }

    /**
     * The search item uses group 1 and id 1. Action items use group 0 and id i + 1, so
     * menuItemSelected recovers the type with itemId - 1. Items without a label or icon are
     * skipped, and the remaining items keep their ids.
     */
    private void createUiMenu(Menu menu) {
        boolean searchHasFocus = false;
        if (searchBarView != null) {
            searchHasFocus = searchBarView.hasFocus();
        }
        if (hasSearch) {
            MenuItem searchMenuItem = menu.add(1, 1, 0, "Search");
            searchMenuItem.setIcon(R.drawable.ic_ab_search);
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            // When the menu is rebuilt while search has focus, the bar is expanded again so the
            // rebuild does not close it.
            if (searchHasFocus) {
                searchBarView.expand(true, true);
            }
        }

        if (actionItems != null && !actionItems.isEmpty()) {
            int size = actionItems.size();
            for (int i = 0; i < size; i++) {
                String type = actionItems.getString(i);
                boolean selected = false;
                // Only the bookmark type has a selected state. For example, with ["share",
                // "bookmark"] and is_bookmarked true, the keys are "sharenormal_state" with id 1
                // and "bookmarkselected_state" with id 2.
                if (type.equals("bookmark")) {
                    selected = isBookmarked();
                }
                String key = createItemKey(type, selected);
                String title;
                Drawable icon;
                try {
                    title = getItemLabel(key);
                    icon = getItemIcon(key);
                } catch (IllegalArgumentException e) {
                    continue;
                }

                MenuItem item = menu.add(0, i + 1, 0, title);
                item.setIcon(icon);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    /**
     * A missing environment value counts as not bookmarked.
     */
    private static boolean isBookmarked() {
        Boolean bookmarked = (Boolean) Environment.getInstance().get("is_bookmarked");
        return bookmarked != null && bookmarked;
    }

    private static String createItemKey(String type, boolean selected) {
        return type + (selected ? ITEM_SELECTED_SUFFIX : ITEM_NORMAL_SUFFIX);
    }

    /**
     * Throws when no action items were configured (the map is null) or when the label is null or
     * empty. createUiMenu catches this and omits the item.
     */
    private String getItemLabel(String key) throws IllegalArgumentException {
        String label = actionItemLabels != null ? actionItemLabels.get(key) : null;
        if (TextUtils.isEmpty(label)) {
            throw new IllegalArgumentException(String.format("Label for %s was not found.", key));
        }
        return label;
    }

    /**
     * actionItemIcons is only filled in onUi. Until then, this throws for every key and every
     * action item is left out of the menu.
     */
    private Drawable getItemIcon(String key) throws IllegalArgumentException {
        Drawable label = actionItemIcons.get(key);
        if (label == null) {
            throw new IllegalArgumentException(String.format("Icon for %s was not found.", key));
        }
        return label;
    }

    /**
     * Group 1 is the search item. Any other item is looked up by position in the current
     * actionItems, which update may have replaced since the menu was built.
     */
    public void menuItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            searchBarView.expand(true, true);
        } else {
            int itemId = item.getItemId();
            if (actionItems != null && actionItems.size() >= itemId) {
                String type = actionItems.getString(itemId - 1);
                if (type.equals("bookmark")) {
                    Boolean bookmarked = (Boolean) Environment.getInstance().get("is_bookmarked");
                    if (bookmarked == null) {
                        bookmarked = false;
                    }
                    // Toggles the bookmark: bookmark.delete is posted when the page is currently
                    // bookmarked, otherwise bookmark.add.
                    if (bookmarked) {
                        NotificationCenter.postNotification("bookmark.delete");
                    } else {
                        NotificationCenter.postNotification("bookmark.add");
                    }
                } else {
                    NotificationCenter.postNotification("action_bar.action", "type", type);
                }
            }
        }
    }

    /**
     * Drops the action items and invalidates the menu, leaving at most the search item. It does
     * not call the base version.
     */
    public synchronized void cancelDownloadingResources() {
        actionItems = null;
        TroposphereActivity.getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Clears the suggestions: it cancels downloads through the base version, removes the stored
     * recently viewed list, clears the search text and detaches the adapter on the UI thread. It
     * then drops the model and queues every resource again.
     */
    public void onBackgroundUpdateSuccess() {
        super.cancelDownloadingResources();
        Localstorage.remove("http://localstorage/user/history/recently_viewed.json");
        if (searchBarView != null) {
            TroposphereActivity.handler.post(new Runnable() {
                public void run() {
                    searchView.setText(null);
                    actionBarSuggestionsView.getListView().setAdapter(null);
                }
            });
        }
        model = null;
        gatherResources();
    }

    /**
     * Queues downloads under friendly names: search_data, icon_<type>, <type><state>,
     * action_button, background, logo and search_icon. onUi later reads them back under the same
     * names.
     */
    private void gatherResources() {
        if (hasSearch) {
            addAsynchronousRequest(indexDataUrl, "search_data", null);
            JSONObject types = (JSONObject) Config.opt(getAddress("search_subview.index_item_types"));
            if (types != null) {
                for (String type : types.keySet()) {
                    JSONArray array = types.getJSONArray(type);
                    String url = Utils.getAlternativeResourceUrl(array, null);
                    if (url != null) {
                        addAsynchronousRequest(url, "icon_" + type, null);
                    }
                }
            }
        }

        // Each configured action item type gets a request and a label for both states.
        String[] states = new String[]{ITEM_NORMAL_SUFFIX, ITEM_SELECTED_SUFFIX};

        String address = getAddress("android_action_items");
        JSONObject actionItems = (JSONObject) Config.opt(address);
        if (actionItems != null) {
            actionItemLabels = new HashMap<String, String>();
            for (String type : actionItems.keySet()) {
                for (String state : states) {
                    createDrawableRequest(String.format("android_action_items.%s.image.%s", type, state),
                            type + state, "url");
                    // For example, type bookmark and state selected_state read
                    // lang.label.bookmark.selected_state and store it under
                    // "bookmarkselected_state".
                    String label = Config.getString(getAddress(String.format("lang.label.%s.%s", type, state)));
                    actionItemLabels.put(type + state, label);
                }
            }
        }
        Object actionButtonBackground = Config.opt(getAddress("navigation_subview.action.icon"));
        String actionButtonBackgroundUrl = Utils.getAlternativeResourceUrl(
                actionButtonBackground);
        if (actionButtonBackgroundUrl != null) {
            addAsynchronousRequest(actionButtonBackgroundUrl, "action_button");
        }

        createDrawableRequest("navigation_subview.background_image", "background", "url");
        createDrawableRequest("navigation_subview.logo", "logo", "icon");
        createDrawableRequest("search_subview", "search_icon", "search_field_icon");

        // Downloads only start when at least one request was queued.
        if (asyncStates != null && !asyncStates.isEmpty()) {
            downloadAdditionalResources();
        }
    }

    /**
     * Ignores responses from an outdated request batch. Among current failures, only a failed
     * search index is passed to the base handling.
     */
    @Override
    public void requestFailed(CacheResponse response) {
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        if (isFriendlyNameOfUrl("search_data", response.getURL())) {
            super.requestFailed(response);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        callUi();
    }

    /**
     * Applies downloaded resources to the views. It creates the toolbar first if needed, because
     * createView must run before searchBarView and actionBarSuggestionsView exist.
     */
    @Override
    protected void onUi(Object... params) {
        if (view == null) {
            createView();
        }

        if (hasSearch) {
            // hasSearch guarantees that search_data was queued in gatherResources, so its state is
            // present here.
            CacheResponse searchData = getAsyncState("search_data").response;

            int defaultItemType = Config.opt(getAddress("search_subview.default_item_type"), -1);
            JSONObject rowData = getRowData();

            SparseArray<Drawable> itemTypes = getSearchItemTypes();
            model = new ActionBarSuggestionsModel(searchData, itemTypes, defaultItemType, rowData);
            actionBarSuggestionsView.getListView().setAdapter(model);
        }

        String address = getAddress("android_action_items");
        JSONObject actionItems = (JSONObject) Utils.getFromMap(address, Config.getAsMap());
        // Copies both state drawables of each configured type into actionItemIcons, so
        // createUiMenu can find icons after the invalidation below.
        if (actionItems != null) {
            for (String type : actionItems.keySet()) {
                getItemDrawable(type);
            }
        }

        Drawable logo = getDrawable("logo");
        if (searchBarView != null) {
            searchBarView.setLogoIcon(logo);
        }

        Drawable searchIcon = getDrawable("search_icon");
        if (searchBarView != null) {
            searchBarView.setSearchIcon(searchIcon);
        }

        Drawable background = getDrawable("background");
        if (background != null) {
            if (searchBarView != null) {
                searchBarView.setBg(background);
            }
            Utils.setBackground(view, background);
        }

        // Invalidating after the model is in place rebuilds the menu with the search item and any
        // action items whose icons are now loaded.
        if (hasSearch) {
            actionBarSuggestionsView.getListView().setAdapter(model);
            TroposphereActivity.getActivity().supportInvalidateOptionsMenu();
        }

        // Replaces any earlier action button with a new one using the downloaded icon. Tapping it
        // opens the configured navigation_subview.action.url.
        AsyncState actionButtonState = getAsyncState("action_button");
        if (actionButtonState != null) {
            Drawable icon = (Drawable) actionButtonState.value;
            if (actionButton != null && view != null) {
                view.removeView(actionButton);
            }
            actionButton = new ImageButton(TroposphereActivity.getActivity());
            actionButton.setImageDrawable(icon);
            Utils.setBackground(actionButton, null);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.handleUrl(Config.getURL(getAddress("navigation_subview.action.url")));
                }
            });
            if (view != null) {
                view.addView(actionButton);
            }
        }

        // logoView exists because createView ran above. It is added only once, centered in the
        // toolbar; later calls only swap its image.
        if (logo != null) {
            logoView.setImageDrawable(logo);
            if (logoView.getParent() == null) {
                Toolbar.LayoutParams logoParams =
                        new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                view.addView(logoView, logoParams);
            }
        }

        // Calls the base version directly, so actionItems is kept.
        super.cancelDownloadingResources();
    }

    /**
     * States whose drawable is missing are not stored, so getItemIcon later throws for them and
     * the menu omits those items.
     */
    private void getItemDrawable(String type) {
        String[] stateStrings = new String[]{ITEM_SELECTED_SUFFIX, ITEM_NORMAL_SUFFIX};
        for (String stateString : stateStrings) {
            Drawable d = getDrawable(type + stateString);
            if (d != null) {
                actionItemIcons.put(type + stateString, d);
            }
        }
    }

    /**
     * The keys of index_item_types must be integer strings, because Integer.parseInt throws
     * otherwise. A type whose icon was not downloaded is stored with whatever getDrawable returns
     * for it.
     */
    private SparseArray<Drawable> getSearchItemTypes() {
        SparseArray<Drawable> itemTypes = new SparseArray<Drawable>();
        JSONObject types = (JSONObject) Config.opt(getAddress("search_subview.index_item_types"));
        if (types != null) {
            for (String type : types.keySet()) {
                Drawable icon = getDrawable("icon_" + type);
                itemTypes.put(Integer.parseInt(type), icon);
            }
        }
        return itemTypes;
    }

    /**
     * Retrieves row data that is interpreted by an adapter
     *
     * @return formatted row data
     */
    private JSONObject getRowData() {
        // Defaults are an opaque grey (0xff888888) header, white rows, a 40 dp header and 44 dp
        // rows. Each one is replaced when its config string is present.
        JSONObject rowData = new JSONObject();
        Font font = new Font(Config.getJSONObject(
                getAddress("list_subviews.header.android_font")), false);
        rowData.put("header_font", font);

        font = new Font(Config.getJSONObject(getAddress("list_subviews.row.android_font")), false);
        rowData.put("item_font", font);

        int color = 0xff888888;
        String backgroundColor = (String) Utils.getFromMap(
                getAddress("list_subviews.header.background_color"), Config.getAsMap());
        if (backgroundColor != null) {
            color = Utils.string2color(backgroundColor);
        }
        rowData.put("header_background", color);
        color = Color.WHITE;
        backgroundColor = (String) Utils.getFromMap(
                getAddress("list_subviews.background_color"), Config.getAsMap());
        if (backgroundColor != null) {
            color = Utils.string2color(backgroundColor);
        }
        rowData.put("item_background", color);

        int height = Utils.dp2px(40);
        String stringHeight = (String) Utils.getFromMap(
                getAddress("list_subviews.header.height"), Config.getAsMap());
        if (stringHeight != null) {
            height = Utils.dpxString2px(stringHeight);
        }
        rowData.put("header_height", height);
        height = Utils.dp2px(44);
        stringHeight = (String) Utils.getFromMap(
                getAddress("list_subviews.row.height"), Config.getAsMap());
        if (stringHeight != null) {
            height = Utils.dpxString2px(stringHeight);
        }
        rowData.put("item_height", height);
        return rowData;
    }

    /**
     * Posts a menu invalidation so the bookmark item is rebuilt with the label and icon for the
     * new state.
     */
    public void bookmarkAdded() {
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                TroposphereActivity.getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Same as bookmarkAdded: the rebuilt menu picks the normal state once is_bookmarked reports
     * false.
     */
    public void bookmarkDeleted() {
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                TroposphereActivity.getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * When the metadata has no action_bar.action_items, actionItems becomes null and the menu
     * shows only the search item. The invalidation leads to createOptionsMenu.
     */
    private void update(JSONObject metadata) {
        actionItems = (JSONArray) Utils.getFromMap("action_bar.action_items", metadata);
        if (showTitles) {
            setTitle(metadata);
        }
        TroposphereActivity.getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Expects the message extra to hold the page metadata under "meta".
     */
    public void onChangeUrl(NotificationCenter.AppMessage appMessage) {
        JSONObject metadata = (JSONObject) appMessage.extra.get("meta");
        update(metadata);
    }

    /**
     * Only registered when searchHideTime > 0. For example, with 300000 ms and 400 s spent away,
     * focus is forced and the search text is cleared.
     */
    public void onAppLaunchFromBackground() {
        if (hasSearch) {
            if (System.currentTimeMillis() - appExitTime > searchHideTime) {
                forceFocusOnSearch = true;
                if (searchBarView != null) {
                    requestFocusOnSearch();
                    searchView.setText("");
                }
            }
        }
    }

    public void onAppExitToBackground() {
        appExitTime = System.currentTimeMillis();
    }

    /**
     * Paired with onModalHide, which restores focus when the search field was focused as the modal
     * opened.
     */
    public void onModalShow() {
        focusStateOnModalShow = focusState;
    }

    /**
     * With no criteria, focus is always requested. The 200 ms delay and the null check inside the
     * runnable cover the case where the bar is not built yet.
     */
    private void requestFocusOnSearch() {
        if (startupCriteria == null ||
                Environment.getInstance().criteriaMet(startupCriteria)) {
            TroposphereActivity.handler.postDelayed(new Runnable() {
                public void run() {
                    if (searchBarView != null) {
                        searchBarView.expand(true, true);
                    }
                }
            }, 200);
        }
    }

    /**
     * Refocuses when a startup focus is still pending or when search had focus before the modal
     * opened.
     */
    public void onModalHide() {
        if ((forceFocusOnSearch || focusStateOnModalShow) && searchBarView != null) {
            requestFocusOnSearch();
        }
    }

    /**
     * Delegates to the layout manager. The focus-loss handler calls it 150 ms later to restore
     * adjust-resize mode.
     */
    public void setSoftInputMode(int mode) {
        this.manager.getLayoutManager().setSoftInputMode(mode);
    }
}
