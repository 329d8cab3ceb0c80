/*
 * Builds a navigation menu whose layout, sizes, fonts, colors and images all come from a JSON
 * description plus images the controller has already loaded, and layers a search mode over it. The
 * constructor inflates the phone or tablet layout and installs the list click handlers. initView
 * must then run before the menu is used, because it fills the image cache, sizes, adapters and
 * listeners that every later method reads. Picking a section loads its sub items, which appear
 * beside the sections on tablets and are flipped in on phones. Typing drives controller
 * autocomplete and submitting drives controller search. The controller then calls back into
 * showAutoSuggest, showSearchItems, showMoreItems, showError and updateProgress, which fill the
 * shared search model and the background-update row.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.ClinadMenuController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchHeaderItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Serves as the search bar's size listener, the search field's text watcher, the click listener
 * for search results and the HTML image getter, so all of these callbacks share the menu's fields
 * directly.
 */
@SuppressLint("InlinedApi")
public class ClinadMenu extends LinearLayout implements AnimatedSearchBar.AnimatedSearchListener, TextWatcher, OnItemClickListener, Html.ImageGetter {
    
    /**
     * Adapts the top-level "menu_items" array. On phones it reports one extra row after the last
     * item, and that row shows the background-update view instead of a menu entry.
     */
    private class SectionsAdapter extends BaseAdapter {        
        /**
         * Caches a row's child views. Each row gets its own copies of the normal and highlighted
         * backgrounds through Utils.copyDrawable, so switching one row's background does not touch
         * the instance held by another row.
         */
        private class ViewHolder {
            public ImageView leftIcon;
            public ImageView rightIcon;
            public TextView text;
            public Drawable normal;
            public Drawable selected;
            
            public ViewHolder(View menuItem) {
                // The margins, font and color list are set in initView, so rows can only be built
                // after it has run.
                menuItem.setPadding(iconMargin, 0, 0, 0);
                normal = Utils.copyDrawable(getMenuDrawable("item"));
                selected = Utils.copyDrawable(getMenuDrawable("item_highlight"));
                leftIcon = (ImageView)menuItem.findViewById(R.id.left_icon);
                rightIcon = (ImageView)menuItem.findViewById(R.id.right_icon);
                rightIcon.setPadding(disclosureLeftMargin, 0, disclosureRightMargin, 0);
                text = (TextView)menuItem.findViewById(R.id.text);
                text.setPadding(textMargin, 0, 0, 0);
                
                text.setTypeface(textFamily);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                text.setTextColor(textColorStateList);
            }
        }
        
        private final JSONArray items;
        private final boolean phone;
        /**
         * Position of the highlighted row, or -1 when no row is highlighted.
         */
        private int selected = -1;
        
        private int count;
        
        public SectionsAdapter(JSONArray items) {
            this.items = items;
            // A null array gives zero rows. On phones one row is added for the update view, so
            // three menu items give a count of 4.
            count = items == null ? 0 : items.size();
            phone = !Utils.isTablet();
            if(phone)
                ++count;
        }
        
        @Override
        public int getViewTypeCount() {
            // Phones use two view types so the list never passes a recycled menu row to the update
            // row, or the update view to a menu row.
            return phone ? 2 : 1;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Only the final row on a phone is type 1. With a count of 4, position 3 is the update
            // row and positions 0 to 2 are menu items.
            return !phone || position != count - 1 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // The update row is disabled, so taps on it never reach the section click handler.
            return getItemViewType(position) == 0;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return !phone;
        }
        
        /**
         * Stores the highlight and redraws the list, so getView clears the previous row's
         * highlight.
         */
        public void setSelected(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Indexes the JSON array directly, so a position is valid only for real menu items,
            // not for the extra phone row.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves, which stay stable because the array is never
            // changed after construction.
            return position;
        }
       
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The update row always returns the same single view instance and ignores the recycled
            // view passed in.
            if(getItemViewType(position) == 1) {
            	// The background is set only while the view has no parent, that is, before the
            	// list has attached it.
            	if(backgroundUpdateView.getParent() == null) {
            	    Utils.setBackground(backgroundUpdateView, Utils.copyDrawable(getMenuDrawable("item")));
            	}
                return backgroundUpdateView;
            }
            
            // A row and its holder are built once; recycled rows reuse the holder stored in the
            // tag.
            if(view == null) {
            	view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.clinad_menu_item, parent, false);
                
            	ViewHolder holder = new ViewHolder(view);
            	
                view.setTag(holder);
            }
             
            ViewHolder holder = (ViewHolder)view.getTag();
            // Both branches set text color and background, because a recycled view may still carry
            // the other state. The selected row gets white text and the highlight drawable.
            if(position == selected) {
                holder.text.setTextColor(Color.WHITE);
                Utils.setBackground(view, holder.selected);
            } else {
                holder.text.setTextColor(textColorStateList);
                Utils.setBackground(view, holder.normal);
            }
            
            // Icons are looked up under keys such as "icons[2]" for position 2. When no icon was
            // loaded, the image is left as it was.
            Drawable icon = getMenuDrawable(String.format("icons[%d]", position));
            if(icon != null)
                holder.leftIcon.setImageDrawable(icon);
            
            JSONObject item = items.getJSONObject(position);
            // The "label" value is cast to CharSequence and shown as is.
            holder.text.setText((CharSequence)item.get("label"));
            
            JSONArray subSectionItems = item.optJSONArray("sub_items");
            // The disclosure image, keyed like "disclosure_images[2]", is shown only when the item
            // has a non-empty "sub_items" array. Otherwise the icon is removed from the layout.
            if(subSectionItems != null && subSectionItems.size() > 0) {
                holder.rightIcon.setVisibility(View.VISIBLE);          
                
                icon = getMenuDrawable(String.format("disclosure_images[%d]", position));
                holder.rightIcon.setImageDrawable(icon);
            } else {
                holder.rightIcon.setVisibility(View.GONE);
            }
            
            return view;
        }
    }
    
    /**
     * Adapts the sub items of the most recently chosen section. The same adapter instance is
     * refilled through setData instead of being replaced.
     */
    private class SubSectionsAdapter extends BaseAdapter {        
        private class ViewHolder {
            public ImageView rightIcon;
            public TextView text;
            public Drawable normal;
            public Drawable selected;
            
            public ViewHolder(View menuItem) {
                menuItem.setPadding(iconMargin, 0, 0, 0);
                normal = Utils.copyDrawable(getMenuDrawable("item"));
                selected = Utils.copyDrawable(getMenuDrawable("item_highlight"));
                rightIcon = (ImageView)menuItem.findViewById(R.id.right_icon);
                text = (TextView)menuItem.findViewById(R.id.text);
                menuItem.setPadding(0, 0, disclosureRightMargin, 0);
                rightIcon.setPadding(disclosureLeftMargin, 0, 0, 0);
                text.setPadding(textMargin, 0, 0, 0);
                
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                text.setTextColor(textColorStateList);
                text.setTypeface(textFamily);
            }
        }
        
        private JSONArray items;
        private int selected = -1;
        
        /**
         * Position of the owning section, used to build image keys such as
         * "disclosure_images[1][0]" for its first sub item.
         */
        private int parentId;
        private int count;
        
        public SubSectionsAdapter() {
        }
        
        public void setSelected(int position) {
            selected = position;
            notifyDataSetChanged();
        }
        
        /**
         * Clears the selection because positions in the new array have no relation to the old
         * ones. A null array gives an empty list.
         */
        public void setData(JSONArray items, int parentId) {
            this.items = items;
            this.parentId = parentId;
            selected = -1;
            this.count = items == null ? 0 : items.size();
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
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if(view == null) {
            	view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.clinad_menu_item, parent, false);
            	
                ViewHolder holder = new ViewHolder(view);
            	
                view.setTag(holder);
            }
             
            ViewHolder holder = (ViewHolder)view.getTag();
            if(position == selected) {
                holder.text.setTextColor(Color.WHITE);
                Utils.setBackground(view, holder.selected);
            } else {
                holder.text.setTextColor(textColorStateList);
                Utils.setBackground(view, holder.normal);
            }
            
            // The per-row disclosure image is applied as the icon view's background, looked up by
            // both the parent section and the row position.
            Drawable icon = getMenuDrawable(String.format("disclosure_images[%d][%d]", parentId, position));
            Utils.setBackground(holder.rightIcon, icon);
           
            JSONObject item = items.getJSONObject(position);
            holder.text.setText((CharSequence)item.get("label"));
            
            return view;
        }
    }

    /**
     * Short date and short time in the default locale, used for the "last updated" text.
     */
    private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    
    /**
     * Drawables keyed by name, filled in requestsCompleted from the controller's finished async
     * states. getMenuDrawable returns null for any name that was not loaded.
     */
    private final HashMap<String, Drawable> images;
    
    private final IndicatorContainer view;
    /**
     * The row that shows background download and processing progress. On tablets it stays in the
     * inflated layout; on phones it is the sections list's last row.
     */
    private final View backgroundUpdateView;
    private final ListView sections;
    private final ListView subsections;
    private ViewFlipper flipper;
    private boolean capitalize;
    private final ClinadMenuController controller;

    private EditText searchView;
    private TextView errorView;

    private SubSectionsAdapter subsectionsAdapter;
   
    private AnimatedSearchBar animatedSearchBar;
    private ClinadMenuSearchModel searchModel;

    private SectionsAdapter sectionsAdapter;
    
    /**
     * Sizes, typefaces and colors read in initView. This map is handed to every search header,
     * result and show-more item.
     */
    private HashMap<String, Object> searchSettings;
    
    /**
     * True while the search bar's cancel button is hidden, so the first focus of the search field
     * shows that button and then clears the flag.
     */
    private boolean animateSearch = true;
    /**
     * Cleared after search mode has been closed while the field had no focus. The next
     * cancelSearchMode call then only sets it back to true instead of closing again.
     */
    private boolean cancelable = true;
    
    private int autosuggestLabelLeftMargin;
    private int autosuggestLabelRightMargin;

    private int autosuggestFontColor;
    private int autosuggestFontSize;
    private String autosuggestFontFamily;
    
    private final String showMoreLabel;
    private final String searchLabel;
    private final String noSearchResultsLabel;
    
    private int textSize;
    private int textMargin;
    
    private int iconMargin;
    
    private int disclosureLeftMargin;
    private int disclosureRightMargin;
    /**
     * Set just before an autosuggest pick replaces the field's text. The resulting onTextChanged
     * call consumes the flag instead of starting another autocomplete.
     */
    private boolean ignoreTextChange;
    private ColorStateList textColorStateList;
    private Typeface textFamily;
    private ImageButton back;
    private JSONObject data; 
    private String baseUrl;
    /**
     * Stays false until initView finishes, and updateProgress drops any message while it is false.
     */
    private boolean initialized;

    /**
     * Asks for the search field to be focused at the next attach; onAttachedToWindow consumes it
     * and resets it.
     */
    private boolean searchAutoFocus;

    /**
     * Title image fetched on first use and given bounds, then returned for every HTML image
     * request.
     */
    private Drawable titleIcon;
    
    /**
     * Only inflates the layout, finds the lists and installs click handlers. The adapters, image
     * cache and sizes those handlers use are created later by initView.
     */
    public ClinadMenu(ClinadMenuController controller, String showMoreLabel, String searchLabel, String noSearchResultsLabel) {
        super(TroposphereActivity.getActivity());
        
        this.showMoreLabel = showMoreLabel;
        this.searchLabel = searchLabel;
        this.noSearchResultsLabel = noSearchResultsLabel;
        
        this.controller = controller;
        // Chooses the tablet or phone layout, and the constructor casts its root to
        // IndicatorContainer.
        view = (IndicatorContainer)TroposphereActivity.getActivity().getLayoutInflater().inflate(Utils.isTablet() ? R.layout.clinad_menu_tablet : R.layout.clinad_menu_phone, this, false);
        addView(view);
        
        backgroundUpdateView = view.findViewById(R.id.background_update);
        if(!Utils.isTablet()) {
        	// On phones the update view becomes the last row of the sections list,
        	// so it has to be detached from the inflated layout first.
        	view.removeView(backgroundUpdateView);
            // Gives the view list-row layout params, the kind a ListView expects on its children,
            // at full width with wrapped height.
            backgroundUpdateView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        
        sections = (ListView)view.findViewById(R.id.sections);
        sections.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped view's background is switched at once as well, so the highlight shows
                // before the list redraws after notifyDataSetChanged.
                sectionsAdapter.setSelected(position);
                SectionsAdapter.ViewHolder holder = (SectionsAdapter.ViewHolder)v.getTag();
                if(holder != null) {
                    Utils.setBackground(v, holder.selected);
                }
                
                final JSONObject item = (JSONObject)sectionsAdapter.getItem(position);
                JSONArray subSectionItems = item.optJSONArray("sub_items");
                // A section without "sub_items" empties the sub list. Otherwise its sub items load
                // with this position as parent, which on phones also flips to the sub list.
                if(subSectionItems == null)
                    subsectionsAdapter.setData(null, 0);
                else
                    showSubsections(subSectionItems, position);

                // "jump_url" is resolved against baseUrl. When the result is null, the tap only
                // changes the selection and the sub list.
                final String url = Utils.getAlternativeResourceUrl(item.opt("jump_url"), baseUrl);
                if(url != null)
                    controller.processUrl(url);
            }
            
        });
        
        subsections = (ListView)view.findViewById(R.id.subsections);
        subsections.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A sub item tap only highlights the row and, when a URL resolves from its
                // "jump_url", passes it to the controller.
                subsectionsAdapter.setSelected(position);
                
                JSONObject subItem = (JSONObject) subsectionsAdapter.getItem(position);
                String url = Utils.getAlternativeResourceUrl(subItem.opt("jump_url"), baseUrl);
                if(url != null)
                    controller.processUrl(url);
            }
            
        });
        images = new HashMap<String, Drawable>();
    }
    
    public void showIndicator() {
    	view.showIndicator();
    }
    
    @SuppressWarnings("unchecked")
    public void initView(NotificationCenter.AppMessage message, JSONObject mapper, String baseUrl) {
        this.data = mapper;
        this.baseUrl = baseUrl;
        // Some keys below are read relative to "subviews", others by their full path from the
        // root, through getSize or the mapper.
        JSONObject subviews = mapper.getJSONObject("subviews");
        
        // Each size must look like "12dpx" to count; getSize turns anything else into 0 and logs
        // it.
        iconMargin = getSize("subviews.sections.menu_item.icon.left_margin");
        
        textMargin = getSize("subviews.sections.menu_item.label.left_margin");
        
        disclosureLeftMargin = getSize("subviews.sections.menu_item.disclosure.left_margin");
        disclosureRightMargin = getSize("subviews.sections.menu_item.disclosure.right_margin");
        
        textSize = getSize("subviews.sections.menu_item.label.android_font.size");
        
        int textColor = Utils.string2color(mapper.searchString("subviews.sections.menu_item.label.android_font.color"));
        // Text is white when the row is selected or pressed, and the configured color otherwise.
        // ColorStateList uses the first state set that matches, so the wildcard has to come last.
        textColorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[] { Color.WHITE, Color.WHITE, textColor});
        
        textFamily = Typeface.create(mapper.searchString("subviews.sections.menu_item.label.android_font.family"), Typeface.NORMAL);
        
        capitalize = subviews.searchBoolean("search_result.header_item.capitalize");
        
        searchSettings = new HashMap<String, Object>();
        searchSettings.put("headerHeight", getSize("subviews.search_result.header_item.height"));
        searchSettings.put("headerIconLeftMargin", getSize("subviews.search_result.header_item.icon.left_margin"));
        searchSettings.put("headerLabelLeftMargin", getSize("subviews.search_result.header_item.label.left_margin"));
        searchSettings.put("headerFontSize", getSize("subviews.search_result.header_item.label.android_font.size"));
        searchSettings.put("headerFontFamily", Typeface.create(subviews.searchString("search_result.header_item.label.android_font.family"), Typeface.NORMAL));
        searchSettings.put("headerFontColor", Utils.string2color(subviews.searchString("search_result.header_item.label.android_font.color")));
        
        searchSettings.put("resultItemVerticalPadding", getSize("subviews.search_result.result_item.vertical_padding"));
        searchSettings.put("resultItemIconWidth", getSize("subviews.search_result.result_item.icon.width"));
        searchSettings.put("resultItemIconHeight", getSize("subviews.search_result.result_item.icon.height"));
        searchSettings.put("resultItemIconLeftMargin", getSize("subviews.search_result.result_item.icon.left_margin"));
        searchSettings.put("resultItemIconRightMargin", getSize("subviews.search_result.result_item.icon.right_margin"));
        searchSettings.put("resultItemLabelLeftMargin", getSize("subviews.search_result.result_item.label.left_margin"));
        searchSettings.put("resultItemLabelRightMargin", getSize("subviews.search_result.result_item.label.right_margin"));
        searchSettings.put("resultItemLabelBottomMargin", getSize("subviews.search_result.result_item.label.bottom_margin"));
        searchSettings.put("resultItemLabelFontSize", getSize("subviews.search_result.result_item.label.android_font.size"));
        searchSettings.put("resultItemLabelFontFamily", Typeface.create(subviews.searchString("search_result.result_item.label.android_font.family"), Typeface.NORMAL));
        textColor = Utils.string2color(subviews.searchString("search_result.result_item.label.android_font.color"));
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[] { Color.WHITE, Color.WHITE, textColor});
        searchSettings.put("resultItemLabelFontColor", csl);

        searchSettings.put("resultItemDateLabelLeftMargin", getSize("subviews.search_result.result_item.date_label.left_margin"));
        searchSettings.put("resultItemDateLabelRightMargin", getSize("subviews.search_result.result_item.date_label.right_margin"));
        searchSettings.put("resultItemDateLabelBottomMargin", getSize("subviews.search_result.result_item.date_label.bottom_margin"));
        searchSettings.put("resultItemDateLabelFontSize", getSize("subviews.search_result.result_item.date_label.android_font.size"));
        searchSettings.put("resultItemDateLabelFontFamily", Typeface.create(subviews.searchString("search_result.result_item.date_label.android_font.family"), Typeface.NORMAL));
        textColor = Utils.string2color(subviews.searchString("search_result.result_item.date_label.android_font.color"));
        csl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[] { Color.WHITE, Color.WHITE, textColor});
        searchSettings.put("resultItemDateLabelFontColor", csl);
        
        searchSettings.put("showMoreFontColor", Utils.string2color(subviews.searchString("show_more.label.android_font.color")));
        searchSettings.put("showMoreFontSize", getSize("subviews.show_more.label.android_font.size"));
        searchSettings.put("showMoreFontFamily", Typeface.create(subviews.searchString("show_more.label.android_font.family"), Typeface.NORMAL));
        
        searchSettings.put("showMoreHeight", getSize("subviews.show_more.height"));
        
        // The alignment is stored as the raw JSON value and left to the show-more item to
        // interpret.
        searchSettings.put("showMoreTextAlign", subviews.search("show_more.label.text_align"));
        
        autosuggestLabelLeftMargin = getSize("subviews.auto_suggest.item.label.left_margin");
        autosuggestLabelRightMargin = getSize("subviews.auto_suggest.item.label.right_margin");
        
        autosuggestFontColor = Utils.string2color(subviews.searchString("auto_suggest.item.label.android_font.color"));
        autosuggestFontSize = getSize("subviews.auto_suggest.item.label.android_font.size");
        autosuggestFontFamily = subviews.searchString("auto_suggest.item.label.android_font.family");
        
        // The search bar height goes through Utils.dpxString2px, with "44dpx" passed to search as
        // the second argument.
        final int searchViewHeight = Utils.dpxString2px(mapper.search("subviews.search_bar.height", "44dpx"));
        
        // Must come before any getMenuDrawable call below. It fills the image cache and replaces
        // "item" and "search_bg_list" with their pressed-state versions.
        requestsCompleted();
        
        cancelable = true;
        animateSearch = true;
        
        // The model is obtained through getInstance and cleared, so results from an earlier search
        // are not shown in this menu.
        searchModel = ClinadMenuSearchModel.getInstance();
        searchModel.clear();
        
        flipper = (ViewFlipper)view.findViewById(R.id.flipper);
        
        View titleBar = view.findViewById(R.id.title);
        
        ImageView titleLabel = (ImageView)titleBar.findViewById(R.id.label);
        titleLabel.setImageDrawable(getMenuDrawable("title"));
        Utils.setBackground(titleBar, getMenuDrawable("title_background"));

        ImageButton cancel = (ImageButton)titleBar.findViewById(R.id.cancel);
        Utils.setBackground(cancel, null);
        // The modal closes on touch-down instead of on click. Returning false lets the button's
        // normal touch handling continue.
        cancel.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    controller.manager.getLayoutManager().removeModal();
                return false;
            }
        });
        
        titleBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't let click events pass to the lower layer
            }
        });
        
        // The title bar is padded by the back button's left margin and the close button's right
        // margin.
        int paddingLeft = getSize("subviews.title_bar.back_button.left_margin");
        int paddingRight = getSize("subviews.title_bar.close_menu.right_margin");
        
        titleBar.setPadding(paddingLeft, 0, paddingRight, 0);
        
        cancel.setImageDrawable(getMenuDrawable("title_cancel"));
        
        // The back button exists only on phones, where sub items replace the sections in the
        // flipper.
        if(!Utils.isTablet()) {
            back = (ImageButton)titleBar.findViewById(R.id.back);
            Utils.setBackground(back, getMenuDrawable("title_back"));
            back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideSubsections();
                }
                
            });
        }
        
        searchView = (EditText)view.findViewById(R.id.search);
        // Gaining focus enters search mode. It shows the keyboard, sends back presses to the
        // controller, reveals the cancel button on the first focus, and swaps the menu for the
        // result list. It then replays the current text through onTextChanged so suggestions match
        // it. Losing focus only hides the keyboard.
        searchView.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchView, 0);
                    TroposphereActivity.getActivity().setBackHandler(controller);
                    if(animateSearch) {
                        view.findViewById(R.id.cancel).setEnabled(true);
                        animatedSearchBar.showButton();
                        animateSearch = false;
                        cancelable = true;
                    } 
                    view.findViewById(R.id.searchList).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.items).setVisibility(View.GONE);
                    onTextChanged(searchView.getText().toString(), 0, 0, 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
        
        searchView.setHint(searchLabel);
        
        searchView.addTextChangedListener(this);
        searchView.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                // Accepts the search, done and unspecified IME actions, and a hardware Enter key.
                // The event is null when the keyboard sends an action, hence the null check before
                // reading its key code.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The list scrolls to the top and the model is cleared before the search, so
                    // the new response does not land after old results.
                    ListView lv = (ListView) view.findViewById(R.id.searchList);
                    lv.setSelection(0);
                    searchModel.clear();
                    controller.search(searchView.getText().toString());
                    view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        }); 
        
        animatedSearchBar = (AnimatedSearchBar)view.findViewById(R.id.searchBar);
        Utils.setBackground(animatedSearchBar, getMenuDrawable("search_field_background"));
        
        // Lets searchSizeChanged resize the suggestion list whenever the bar changes size.
        animatedSearchBar.setSearchSizeListener(this);
        
        Button cancelButton = (Button) animatedSearchBar.findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearchMode();
            }
        });
        
        // Tints the button's existing background by multiplying it with a fixed color.
        cancelButton.getBackground().setColorFilter(0xFF2F5F85, PorterDuff.Mode.MULTIPLY);
        cancelButton.setTextColor(Color.WHITE);
        
        // Reads "menu_items" from the data stored above and builds both adapters.
        fillSections();
        
        setupErrorView();
        
        Utils.setBackground(view.findViewById(R.id.searchList), getMenuDrawable("search_background"));
        
        //Prepare background update view
        TextView update_label = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
        long last_updated = Utils.getLastUpdateTime();
        // The label shows the localized "last updated" text followed by the last update time in
        // the short date format.
        update_label.setText(Config.getString(controller.getBasePath() + "lang.label.last_updated") + " " + format.format(new Date(last_updated)));
        int fontSize = getSize("subviews.background_update.label.android_font.size");
        String fontFamily = mapper.searchString("subviews.background_update.label.android_font.family");
        textColor = Utils.string2color(mapper.searchString("subviews.background_update.label.android_font.color"));
        
        update_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        update_label.setTextColor(textColor);
        update_label.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
        
        View youngest_child = backgroundUpdateView.findViewById(R.id.background_update);
        paddingLeft = getSize("subviews.background_update.left_margin");
        int paddingTop = getSize("subviews.background_update.top_margin");
        // Left and top padding come from the JSON; right and bottom are fixed at 1 pixel.
        youngest_child.setPadding(paddingLeft, paddingTop, 1, 1);
        
        ProgressBar bar = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);
        
        // Eight values give each of the four corners an x and a y radius of 5 pixels.
        float [] radii = new float [] {5,5,5,5,5,5,5,5};

        int progressColor = Utils.string2color(mapper.searchString("subviews.background_update.progress_bar.progress_color"));
        int trackColor = Utils.string2color(mapper.searchString("subviews.background_update.progress_bar.track_color"));
        
        ShapeDrawable shape2 = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape2.getPaint().setColor(progressColor);
        
        // A ClipDrawable shows only the part of its shape given by its level, which ProgressBar
        // sets from the progress. Clipping from the start edge makes the fill grow from left to
        // right.
        ClipDrawable clip2 = new ClipDrawable(shape2, Gravity.START, ClipDrawable.HORIZONTAL);
        
        ShapeDrawable shape3 = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape3.getPaint().setColor(trackColor);
        
        // The track shape is the bottom layer. The same clip drawable is used for both the
        // secondary and the primary progress layers, and the ids below are assigned by layer
        // index.
        LayerDrawable progress = new LayerDrawable(new Drawable[] { shape3, clip2, clip2 } );
        
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.secondaryProgress);
        progress.setId(2, android.R.id.progress);
        
        bar.setProgressDrawable(progress);
        
        updateProgress(message);
        
        ListView lv = (ListView) view.findViewById(R.id.searchList);
        // Results use the shared search model as adapter, and taps on them go to this class's
        // onItemClick.
        lv.setAdapter(searchModel);
        
        lv.setDivider(getMenuDrawable("divider"));
        
        lv.setOnItemClickListener(this);
        
        // The text field and the search bar get the same height.
        ViewGroup.LayoutParams params = searchView.getLayoutParams();
        params.height = searchViewHeight;
        searchView.setLayoutParams(params);
        
        View searchBarView = view.findViewById(R.id.searchBar);
        
        params = searchBarView.getLayoutParams();
        params.height = searchViewHeight;
        searchBarView.setLayoutParams(params);
        
        
        
        initialized = true;

    }
    
    /**
     * Styles the error text from the JSON. It reads through data, so it runs only after initView
     * has stored it.
     */
    private void setupErrorView() {
        errorView = (TextView)view.findViewById(R.id.error);
        
        int paddingLeft = getSize("subviews.search_result.error_message.title.left_margin");
        int paddingRight = getSize("subviews.search_result.error_message.title.right_margin");
        int paddingTop = getSize("subviews.search_result.error_message.title.top_margin");
        errorView.setPadding(paddingLeft, paddingTop, paddingRight, 0);
        
        String align = data.searchString("subviews.search_result.error_message.title.text_align");
        int gravity = Utils.getGravity(align);
        errorView.setGravity(gravity);
        
        int textColor = Utils.string2color(data.searchString("subviews.search_result.error_message.title.android_font.color"));
        int textSize = getSize("subviews.search_result.error_message.title.android_font.size");
        String textFamily = data.searchString("subviews.search_result.error_message.title.android_font.family");
        
        errorView.setTextColor(textColor);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        errorView.setTypeface(Typeface.create(textFamily, Typeface.NORMAL));
    }
    
    /**
     * Runs through TroposphereActivity.handler, so the view changes happen on that handler's
     * thread after work already queued. It also clears the model so old results are not shown
     * under the message.
     */
    public void showError(final String error) {
        TroposphereActivity.handler.post(new Runnable() {
            
            @Override
            public void run() {
                view.hideIndicator();
                
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
                
                searchModel.clear();
            }
        });
    }

    /**
     * Closes search mode by hiding suggestions, the error and the result list, bringing back the
     * menu items and hiding the cancel button. If cancelable is false, the call only re-arms it.
     */
    public void cancelSearchMode() {
        if(!cancelable) {
            cancelable = true;
        } else {
            view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            view.findViewById(R.id.searchList).setVisibility(View.GONE);
            view.findViewById(R.id.items).setVisibility(View.VISIBLE);
            animatedSearchBar.hideButton(false);
            animateSearch = true;
            // When the field has focus, moving focus to the focusFixer view fires the focus
            // listener, which hides the keyboard. Otherwise the keyboard is hidden here and back
            // presses go back to controller.manager.
            if(view.findFocus() == searchView)
                view.findViewById(R.id.focusFixer).requestFocus();
            else {
                animateSearch = true;
                InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                
                cancelable = false;
                TroposphereActivity.getActivity().setBackHandler(controller.manager);
            }
        }
    }

    /**
     * Builds both adapters from "menu_items". On tablets the sub list starts with the first
     * section's sub items, so that section must exist there.
     */
    private void fillSections() {
        sectionsAdapter = new SectionsAdapter(data.getJSONArray("menu_items"));
        sections.setAdapter(sectionsAdapter);
        
        subsectionsAdapter = new SubSectionsAdapter();
        subsections.setAdapter(subsectionsAdapter);
                
        if(Utils.isTablet()) {
            JSONObject item = (JSONObject)sectionsAdapter.getItem(0);
            JSONArray subSectionItems = item.optJSONArray("sub_items");
            subsectionsAdapter.setData(subSectionItems, 0);
        }
        
        // A copy of the menu background goes to each tablet pane, so each view draws its own
        // instance.
        Drawable background = getMenuDrawable("background");
        
        if(background != null) {
            Utils.setBackground(view, background);
            
            if(Utils.isTablet()) {
                Utils.setBackground(view.findViewById(R.id.sections_parent), Utils.copyDrawable(background));
                Utils.setBackground(view.findViewById(R.id.subsections), Utils.copyDrawable(background));
            }
        }
    }
    
    /**
     * On tablets only the data changes. On phones the back button appears and the flipper changes
     * view, with the new view entering from one side and the old one leaving by the other.
     */
    private synchronized void showSubsections(JSONArray subItems, int parentId) {
        subsectionsAdapter.setData(subItems, parentId);
        if(!Utils.isTablet()) {
            if(back != null)
                back.setVisibility(View.VISIBLE);
            
            if(flipper != null) {
                flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1, 0, 0, 0));
                flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0, -1, 0, 0));
                flipper.showPrevious();
            }
        }
    }
    
    /**
     * Reverses the animation directions of showSubsections before flipping back. It is reached
     * only from the phone back button, where the flipper has been set up.
     */
    private void hideSubsections() {
        if(back != null)
            back.setVisibility(View.GONE);
        flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(-1, 0, 0, 0));
        flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0, 1, 0, 0));
        flipper.showPrevious();
    }

    /**
     * Copies every finished async state whose value is a Drawable into the cache under its key.
     * Async states holding other types are skipped.
     */
    private void requestsCompleted() {
        for(Map.Entry<String, AsynchronousController.AsyncState> entry : controller.getAsyncStates().entrySet()) {
            if(entry.getValue().value instanceof Drawable)
                images.put(entry.getKey(), (Drawable)entry.getValue().value);
        }
        
        // The plain "item" drawable is read before replaceDrawable overwrites that key with the
        // state list that wraps it.
        final Drawable df = getMenuDrawable("item");
        final Drawable highlighted = getMenuDrawable("item_highlight");

        // While pressed the list shows the highlight, otherwise the normal item. Rows copy this
        // list, so they react to presses.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, highlighted);
        states.addState(StateSet.WILD_CARD, df);
        replaceDrawable("item", states);
        
        sections.setDivider(getMenuDrawable("divider"));
        subsections.setDivider(getMenuDrawable("divider"));
        
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, getMenuDrawable("search_bg_list_highlight"));
        // An empty state set matches any state, so the plain list background is the fallback after
        // the pressed entry.
        background.addState(new int[] {}, getMenuDrawable("search_bg_list"));
        background.setDither(true);
        replaceDrawable("search_bg_list", background);
    }
    
    /**
     * Only values ending in "dpx" are accepted. "12dpx" is trimmed to "12" and passed to
     * Utils.dp2px. A missing key, "12px" or "abcdpx" is logged and gives 0.
     */
    private int getSize(String key) {
        int i = 0;
        String size = data.searchString(key);
        if(size != null) {
            if(size.endsWith("dpx")) {
                size = size.substring(0, size.length() - 3).trim();
                try {
                    return Utils.dp2px(Integer.parseInt(size));
                } catch (NumberFormatException e) {
                }
            }
        }
        Logger.log("BAD Size: " + size + " (" +  key + ")");
        return i;
    }
    
    /**
     * Shows the terms found at "facets.title.terms" as tappable rows. When there are no terms, the
     * suggestion area is hidden.
     */
    public void showAutoSuggest(JSONObject json) {
        JSONArray terms = json.searchJSONArray("facets.title.terms");
        
        final Drawable cell_background = getMenuDrawable("autosuggest_background");
        final Drawable cell_background_selected = getMenuDrawable("autosuggest_background_selected");
        // The state list is built once and copied for each cell, so every cell tracks its own
        // pressed state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, cell_background_selected);
        states.addState(StateSet.WILD_CARD, cell_background);
        
        if(terms == null || terms.isEmpty()) {
            view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
        } else {
            TroposphereActivity context = TroposphereActivity.getActivity();
            
            LinearLayout autosuggest = (LinearLayout)view.findViewById(R.id.autosuggest);
            // Previous suggestions are removed before the new terms are added.
            autosuggest.removeAllViews();
            int count = 0;
            for(Object obj : terms) {
                final View cell = context.getLayoutInflater().inflate(R.layout.clinad_menu_item, autosuggest, false);
                ++count;
                autosuggest.addView(cell);
                @SuppressWarnings("unchecked")
                HashMap<String,Object> dict = (HashMap<String,Object>)obj;
                TextView label = (TextView)cell.findViewById(R.id.text);
                final String l = (String)dict.get("term");
                label.setText(l);
                
                final OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag makes the onTextChanged fired by setText skip autocomplete. The
                        // picked term is then searched at once, as if it had been submitted.
                        ignoreTextChange = true;
                        searchView.setText(l);
                        view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
                        ListView lv = (ListView) view.findViewById(R.id.searchList);
                        lv.setSelection(0);
                        searchModel.clear();
                        controller.search(l);
                        InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                };
                
                Utils.setBackground(cell, Utils.copyDrawable(states));
                label.setPadding(autosuggestLabelLeftMargin, 0, autosuggestLabelRightMargin, 0);
                
                label.setTextColor(autosuggestFontColor);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, autosuggestFontSize);
                // count is incremented before this check, so the first, third and every odd cell
                // are bold, and even cells are normal.
                label.setTypeface(Typeface.create(autosuggestFontFamily, 0 == count % 2 ? Typeface.NORMAL : Typeface.BOLD));
                
                cell.setOnClickListener(listener);
            }
            
            view.findViewById(R.id.autosuggestScroll).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds, for each response with hits, a header, then the group of result items, then a
     * show-more item when the total exceeds the hits returned. For example, a total of 25 with 10
     * hits gets a show-more item that holds those 10 items so they can be extended later.
     */
    public void showSearchItems(JSONObject mapper, JSONArray entity_names) {
        JSONArray responses = mapper.getJSONArray("responses");
        int count = 0;
        boolean no_results = true;
        // Responses and entity_names are paired by order, and the index advances for every
        // response, including those without a "hits.hits" array.
        for(JSONObject sdict : responses.toJSONList()) {
            JSONArray hits = sdict.searchJSONArray("hits.hits");
            if(hits == null) {
                ++count;
                continue;
            }
            
            int cellCount = 0;
            boolean header_added = false;
            // The name is read only for responses that have hits, but count has already moved past
            // skipped ones, so names stay aligned.
            String section_name = (String)entity_names.get(count++);
            ArrayList<ClinadMenuSearchItem> temp_items = new ArrayList<ClinadMenuSearchItem>();
            for(Object obj: hits) {
                // The header is added only once, and only when the section has at least one hit.
                if(!header_added) {
                    header_added = true;
                    searchModel.addItemToStruct(createSearchHeader(section_name));
                }
                
                temp_items.add(createSearchItem((JSONObject)obj));
                cellCount++;
                no_results = false;
            }
            if(cellCount > 0) {
                // Adds the section's items as one group. The show-more item keeps the same list
                // object so showMoreItems can append to it.
                searchModel.addItemToStruct(temp_items);                    
                int total = sdict.searchInt("hits.total");
                
                if(total > cellCount) 
                    searchModel.addItemToStruct(new ClinadMenuSearchShowMoreItem(getMenuDrawable("show_more_background"), searchSettings, showMoreLabel, temp_items, section_name));
            }
        }
        
        // Rebuilds the model once, after every section has been added.
        searchModel.rebuild();
        
        // True when no response had any hits, including when every response lacked "hits.hits".
        if(no_results) 
            showError(noSearchResultsLabel);
        
        view.hideIndicator();
        
    }

    private ClinadMenuSearchItem createSearchHeader(String title) {
        // The section icon is looked up as "icon_" plus the section title.
        return new ClinadMenuSearchHeaderItem(getMenuDrawable("header_background"), searchSettings, getMenuDrawable("icon_" + title), title, capitalize);
    }

    private ClinadMenuSearchItem createSearchItem(JSONObject hit) {
        // Each result gets its own copy of the pressed-state background and receives this menu as
        // its HTML image getter.
        return new ClinadMenuSearchResultItem(Utils.copyDrawable(getMenuDrawable("search_bg_list")), searchSettings, hit, baseUrl, this);
    }

    /**
     * Appends the new hits to the list held by the show-more item, so the existing group in the
     * model grows in place. The button is removed once the list size equals "hits.total", as with
     * 10 items plus 15 more against a total of 25.
     */
    public void showMoreItems(JSONObject mapper, ArrayList<ClinadMenuSearchItem> items, ClinadMenuSearchShowMoreItem button) {
        JSONArray hits = mapper.searchJSONArray("hits.hits");
        for(JSONObject dict : hits.toJSONList()) {
            items.add(createSearchItem(dict));
        }
        
        int total = mapper.searchInt("hits.total");
        if(total == items.size()) 
            searchModel.removeItemFromStruct(button);
        
        searchModel.rebuild();
        
        view.hideIndicator();
    }
    
    /**
     * Sets the suggestion list's width to the search bar's measured width minus the cancel
     * button's width; 320 minus 80 gives 240. The change is posted so it runs after work already
     * queued on the handler.
     */
    @Override
    public void searchSizeChanged() {
        ViewGroup.LayoutParams params = view.findViewById(R.id.autosuggestScroll).getLayoutParams();
        if(params != null) {
            TroposphereActivity.handler.post(new Runnable() {
                
                @Override
                public void run() {
                    params.width = animatedSearchBar.getMeasuredWidth() - animatedSearchBar.findViewById(R.id.cancel).getMeasuredWidth();
                    view.requestLayout();
                }
            });
        }
    }
    
    /**
     * Hides suggestions so they are not still showing when the menu is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
    }
    
    /**
     * Focus moves through both lists and ends on focusFixer, so the search field is not focused on
     * attach and search mode does not start. Search mode is entered only when searchAutoFocus
     * asked for it, and the flag is then cleared.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        sections.requestFocus();
        subsections.requestFocus();
        view.findViewById(R.id.focusFixer).requestFocus();
        if(searchAutoFocus)
            showSearch();
        
        searchAutoFocus = false;
    }
    
    /**
     * Focuses the field and shows the keyboard after a 50 ms delay. Focusing fires the listener
     * that enters search mode.
     */
    public void showSearch() {
        TroposphereActivity.handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                searchView.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); 
                inputMgr.showSoftInput(searchView, 0);
            }
        }, 50L);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    /**
     * Every real change is sent to controller autocomplete. Text shorter than two characters, such
     * as "a", also hides the suggestions, while a reply may show them again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(ignoreTextChange) {
            ignoreTextChange = false;
        } else {
            errorView.setVisibility(View.GONE);
            controller.autoComplete(s.toString());
            if(s.length() < 2)
                view.findViewById(R.id.autosuggestScroll).setVisibility(View.GONE);
        }
    }


    /**
     * Handles download and processing progress. A processing message whose "processed" equals
     * "size", or is -1, marks the end: the bar is hidden and the last-updated time is shown. With
     * a size of 200, a value of 120 keeps the bar, while 200 hides it.
     */
    public void updateProgress(NotificationCenter.AppMessage message) {
        if(!initialized || message == null)
            return;

        if(message.name.equals("background_update.download")) {
            ProgressBar progress = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);
            progress.setVisibility(View.VISIBLE);
            // The "size" and "downloaded" extras are unboxed from Integer, so both must be present
            // with that type.
            int max = (Integer)message.extra.get("size");
            progress.setMax(max);
            int value = (Integer)message.extra.get("downloaded");
            progress.setProgress(value);
            TextView text = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
            text.setText(Config.getString(controller.getBasePath() + "lang.label.downloading"));
        } else if(message.name.equals("background_update.process")) {
            ProgressBar progress = (ProgressBar)backgroundUpdateView.findViewById(R.id.background_update_progress);
            int max = (Integer)message.extra.get("size");
            progress.setMax(max);
            int value = (Integer)message.extra.get("processed");
            progress.setProgress(value);
            TextView text = (TextView)backgroundUpdateView.findViewById(R.id.background_update_label);
            if(max != value && value != -1) {
                text.setText(Config.getString(controller.getBasePath() + "lang.label.processing"));
                progress.setVisibility(View.VISIBLE);
            } else {
                long last_updated = Utils.getLastUpdateTime();
                text.setText(Config.getString(controller.getBasePath() + "lang.label.last_updated") + " " + format.format(new Date(last_updated)));
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A result row opens its URL through the controller. A show-more row asks the controller for
     * more hits, passing the list to extend and the button to remove. Headers do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClinadMenuSearchItem item = (ClinadMenuSearchItem)searchModel.getItem(position);
        if(item.isItemView()) { 
            controller.processUrl(item.getUrl());
        } else if(item.isMoreView()) {
            ClinadMenuSearchShowMoreItem button = (ClinadMenuSearchShowMoreItem)item;
            controller.showMore(button.getItemList(), button.getSectionName(), button);
        }
    }

    /**
     * Before initView the field does not exist yet, so only the flag is stored and
     * onAttachedToWindow acts on it.
     */
    public void setSearchAutoFocus(boolean autoFocus) {
    	searchAutoFocus = autoFocus;
    	if(searchAutoFocus && searchView != null)
    		searchView.requestFocus();
    }
    
    /**
     * Returns the shared cached instance; callers that change a drawable per view copy it first.
     */
    private Drawable getMenuDrawable(String name) {
        return images.get(name);
    }
    
    /**
     * Ignores the source and returns the same title icon for every image. Its bounds are set once
     * to its intrinsic size, since a drawable draws inside its bounds.
     */
    @Override
    public Drawable getDrawable(String source) {
        if(titleIcon == null) {
            titleIcon = images.get("title_icon");
            if(titleIcon != null)
                titleIcon.setBounds(0, 0, titleIcon.getIntrinsicWidth(), titleIcon.getIntrinsicHeight());
        }
        
        return titleIcon;
    }
    
    /**
     * Overwrites any drawable already cached under the key.
     */
    private void replaceDrawable(String key, Drawable drawable) {
        images.put(key, drawable);
    }
}
