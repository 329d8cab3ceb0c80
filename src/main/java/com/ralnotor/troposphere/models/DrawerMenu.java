/*
 * Adapter for a navigation drawer list built from the JSON menu's "items" array, where each row
 * shows a label, an icon and an optional badge, and tablets get one extra trailing row holding a
 * background update view. The constructor reads the fonts, builds the badge drawable, starts async
 * downloads of the unique icon URLs and registers for badge notifications. Each finished or failed
 * download counts down iconCount, and at zero createIcons is posted to the handler to build
 * per-item icons and refresh the list. A click marks the row selected, closes the drawer,
 * navigates to its jump_url and posts a selection notification.
 */
package com.ralnotor.troposphere.models;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The adapter for the android drawer menu used by Troposphere.
 */
public class DrawerMenu extends BaseAdapter implements WebCache.AsyncRequestListener, AdapterView.OnItemClickListener {
    /**
     * Rows below items.size() are menu items; the tablet-only row at items.size() is the
     * background update row.
     */
    private final static int VIEW_TYPE_ITEM = 0;
    private final static int VIEW_TYPE_BACKGROUND_UPDATE = 1;
    private final JSONArray items;
    private final Font font;
    private final Font badgeFont;
    /**
     * Number of icon downloads still awaited; createIcons is posted when it reaches zero.
     */
    private int iconCount;
    /**
     * Downloaded drawables keyed by URL, filled by requestFinished and set to null once
     * createIcons has used them.
     */
    private HashMap<String, Drawable> responses;
    /**
     * Both lists are indexed by item position and stay null until createIcons has run.
     */
    private ArrayList<Drawable> statefulIcons;
    private ArrayList<Drawable> selectedIcons;
    /**
     * Row count reported to the list: items.size(), plus one on tablets for the background update
     * row.
     */
    private int count;
    private BackgroundUpdateView backgroundUpdateView;
    private final Handler handler;
    private final NavigationManager navigationManager;
    private final DrawerLayout drawerLayout;
    private final Drawable badgeDrawable;
    /**
     * -1 means no row is selected.
     */
    private int selectedItemId = -1;

    public DrawerMenu(JSONObject menu, NavigationManager navigationManager, DrawerLayout drawerLayout) {
        this.items = menu.getJSONArray("items");
        font = new Font(menu.getJSONObject("android_font"), false);
        badgeFont = new Font(Config.opt("basement_menu.badge.android_font", (JSONObject) null), false);
        count = items.size();
        // On tablets the extra row at index items.size() holds the background update view.
        if (Utils.isTablet()) {
            ++count;
        }
        // Handler bound to the constructing thread's looper; createIcons is posted through it once
        // all icon callbacks have arrived.
        handler = new Handler();
        this.navigationManager = navigationManager;
        this.drawerLayout = drawerLayout;
        this.badgeDrawable = Utils.getBadgeDrawable(Config.getColor("basement_menu.badge.background_color"), Utils.dp2px(8.0F));
        getImages();

        try {
            // Badge notifications call setBadge by name; if that method lookup throws, the
            // exception is ignored and the menu works without badge updates.
            NotificationCenter.addObserver(this, "basement_menu.set_badge", "setBadge", NotificationCenter.SUPPORTED_PARAM_TYPES);
        } catch (NoSuchMethodException e) {
        }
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
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // This class never adds, removes or reorders items, so positions serve as the stable ids
        // promised by hasStableIds.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Background update placeholder is disabled, all others enabled
        return (position < items.size());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // Last element is a placeholder for background update indicator
        return i < items.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_BACKGROUND_UPDATE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;

        // The background update row ignores convertView and always returns the single shared
        // instance.
        if (getItemViewType(position) == VIEW_TYPE_BACKGROUND_UPDATE) {
            result = getBackgroundUpdateView();
        } else {
            // New rows get a ViewHolder in their tag so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.drawer_menu_item, null);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            JSONObject item = items.getJSONObject(position);
            holder.title.setText(item.getString("label"));
            boolean selected = position == selectedItemId;
            // Before createIcons has run the icon view is left untouched; afterwards the selected
            // row uses its selected icon and every other row its state-list icon.
            if (statefulIcons != null) {
                if (selected) {
                    holder.icon.setImageDrawable(selectedIcons.get(position));
                } else {
                    holder.icon.setImageDrawable(statefulIcons.get(position));
                }
            }
            // An absent or empty badge hides the badge view; any other text is shown.
            final String badge = item.optString("badge", null);
            if (TextUtils.isEmpty(badge)) {
                holder.badge.setVisibility(View.GONE);
            } else {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(badge);
            }
            font.setFontColor(holder.title, selected);
            result = convertView;
        }

        return result;
    }

    private View getBackgroundUpdateView() {
        if (backgroundUpdateView == null) {
            backgroundUpdateView = new BackgroundUpdateView(TroposphereActivity.getActivity());
            backgroundUpdateView.setDrawer(drawerLayout);
            backgroundUpdateView.setManager(navigationManager);
        }
        return backgroundUpdateView;
    }

    /**
     * notifyDataSetChanged redraws the rows so the selected icon and title colour move to the new
     * row.
     */
    public void setSelectedItemId(int selectedItemId) {
        this.selectedItemId = selectedItemId;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView badge;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.left_icon);
            title = (TextView) view.findViewById(R.id.title);
            badge = (TextView) view.findViewById(R.id.badge);
            // Each row gets its own copy of the badge background, so rows do not share one
            // drawable instance.
            Utils.setBackground(badge, Utils.copyDrawable(badgeDrawable));
            font.setFont(title);
            badgeFont.setFont(badge);
        }
    }

    /**
     * The TreeSet removes duplicates, so an icon shared by several items, or used as both normal
     * and selected, is downloaded once.
     */
    private void getImages() {
        // Make a list of all unique icons, both normal and selected
        final TreeSet<String> urls = new TreeSet<String>();
        final int count = items.size();
        for (int i = 0; i < count; ++i) {
            final JSONObject item = items.getJSONObject(i);
            String icon = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (icon != null)
                urls.add(icon);
            final String iconSelected = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (iconSelected != null)
                urls.add(iconSelected);
        }
        // With no icons, no downloads start and createIcons never runs, so rows keep whatever icon
        // their layout gives them.
        if (urls.isEmpty())
            return;
        // One callback is expected per unique URL; e.g. three items sharing two distinct URLs give
        // iconCount 2.
        iconCount = urls.size();
        responses = new HashMap<String, Drawable>(iconCount);
        // Trigger downloads of unique icons
        final WebCache cache = WebCache.getInstance();
        for (final String url : urls) {
            cache.get(new AsyncRequest(url, this));
        }
    }

    @Override
    public void requestFinished(CacheResponse response) {
        // Stored under the response URL, which createIcons later looks up using the item's icon
        // URL.
        responses.put(response.getURL(), Utils.getDrawable(response));
        // E.g. with iconCount 2, one finish and one failure bring it to 0 and trigger createIcons.
        --iconCount;
        if (iconCount <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createIcons();
                }
            });
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Failures also count down, so one missing icon does not stop the others; its URL is
        // absent from responses and gets a fallback in createIcons.
        --iconCount;
        if (iconCount <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createIcons();
                }
            });
        }
    }

    @Override
    public void requestCancelled() {
    }

    private void createIcons() {
        // Prepare transparent drawable
        final Drawable empty = new ColorDrawable(Color.TRANSPARENT);
        // Create one stateful drawable per item
        final int nItems = items.size();
        // Both lists get exactly one entry per item, in item order, matching the positions getView
        // reads.
        statefulIcons = new ArrayList<Drawable>(nItems);
        selectedIcons = new ArrayList<Drawable>(nItems);
        Drawable iconNormal, iconSelected;
        for (int i = 0; i < nItems; ++i) {
            final JSONObject item = items.getJSONObject(i);
            final StateListDrawable icon = new StateListDrawable();
            icon.setDither(true);
            statefulIcons.add(icon);
            // Use normal icon for normal drawable
            iconNormal = null;
            final String url = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (url != null) {
                iconNormal = responses.get(url);
            }
            // A missing normal icon becomes a new transparent drawable.
            if (iconNormal == null) {
                // Missing icon becomes transparent
                iconNormal = empty.getConstantState().newDrawable();
            } else {
                // Separate instance for each drawable
                iconNormal = iconNormal.getConstantState().newDrawable();
            }
            // Use selected icon for selected drawable
            iconSelected = null;
            final String urlSelected = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (urlSelected != null)
                iconSelected = responses.get(urlSelected);
            // A missing selected icon falls back to a copy of this item's normal icon.
            if (iconSelected == null) {
                // Missing icon uses normal one
                iconSelected = iconNormal.getConstantState().newDrawable();
            } else {
                // Separate instance for each drawable
                iconSelected = iconSelected.getConstantState().newDrawable();
            }
            // Assign icon matching the state
            icon.addState(new int[] {android.R.attr.state_pressed}, iconSelected);
            // The empty state set matches every state, so it must be added after the pressed
            // entry; a StateListDrawable uses the first entry that matches.
            icon.addState(new int[] {}, iconNormal);
            // Add selected icon to list
            selectedIcons.add(iconSelected);
        }
        // Show new icons
        notifyDataSetChanged();
        // Free references to icon images
        responses.clear();
        // The source drawables are released once every item holds its own copies.
        responses = null;
    }

    @Override
    public void onItemClick(AdapterView<?> list_view, View item, int position, long id) {
        // Selection is updated before navigating, so the list redraws with the clicked row
        // highlighted.
        setSelectedItemId(position);

        drawerLayout.closeDrawers();

        final JSONObject json_item = items.getJSONObject(position);
        // The item's jump_url is passed through the alternative resource lookup before it goes to
        // the navigation manager.
        navigationManager.handleUrl(Utils.getAlternativeResourceUrl(json_item.get("jump_url")));
        NotificationCenter.postNotification("basement_menu.select_item",
                "item_label", json_item.getString("label"));
    }

    /**
     * Sets the badge text on the first item whose "name" equals item_name; if no item matches,
     * nothing changes but the list is still refreshed.
     */
    public void setBadge(NotificationCenter.AppMessage message) {
        final String itemName = (String) message.extra.get("item_name");
        final String badge = (String) message.extra.get("text");
        final int c = items.size();
        for (int i = 0; i < c; ++i) {
            final JSONObject json_item = items.getJSONObject(i);
            if (!json_item.getString("name").equals(itemName))
                continue;
            json_item.put("badge", badge);
            break;
        }
        // The refresh is posted to the activity's handler rather than run on the calling thread.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
