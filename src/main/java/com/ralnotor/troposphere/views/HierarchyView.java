/*
 * Shows JSON item lists in one or two columns, each column backed by its own Model adapter that
 * feeds a PinnedHeaderListView with section headers. Data reaches the columns through
 * setColumnData, which posts the work to a Handler bound to the constructing thread. Tapping a
 * left item in two-level mode asks the controller to load the right column. Tapping a right item,
 * or any item in single-level mode, hands its URL to controller.processUrl. The right column can
 * instead show HTML through loadHtml. Scroll positions, selections and HTML scroll go into a
 * shared history object through saveState, and each column's saved list state is applied once by
 * restoreState.
 */
package com.ralnotor.troposphere.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.HierarchyController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.lang.reflect.Method;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class HierarchyView extends IndicatorContainer {

    /**
     * Activity taken from TroposphereActivity.getActivity() rather than the constructor's Context;
     * it inflates the main layout and the pinned header views.
     */
    private final Activity context;
    private final ViewGroup leftView;
    private final IndicatorContainer rightView;
    private final PinnedHeaderListView leftList;
    private final PinnedHeaderListView rightList;
    /**
     * Created lazily by loadHtml and destroyed and set back to null by clearRightView, so it is
     * null whenever the right column shows only a list.
     */
    private HtmlView htmlView;
    private final HierarchyController controller;
    private final Model leftModel;
    private final Model rightModel;
    /**
     * Inverse of the flag given to setIsTwoLevel. When true, taps go straight to processUrl,
     * Model.setSelectedId ignores calls, and loadHtml hides the left column.
     */
    private boolean singleLevel;
    private final TextView titleView;
    /**
     * External object whose "hierarchy" entry holds saved state; while it is null, saveState,
     * restoreState and the HTML scroll restore do nothing.
     */
    private JSONObject historyState;
    private final View verticalDivider;
    /**
     * Created in the constructor, so posted runnables run on the thread that built this view.
     */
    private final Handler handler;
    /**
     * Vertical padding from "section_header.vertical_padding" with a default of 5, applied to
     * section header rows and to the left list's pinned header.
     */
    private final int headerPadding;

    public enum ColumnType {
        LEFT, RIGHT
    }

    /**
     * Caches a row's TextView and styling. Header rows get the header font and a fixed background;
     * item rows get the label font and a press-sensitive background.
     */
    private class ViewHolder {
        private final boolean isHeader;
        private Font labelFont;
        private StateListDrawable background;
        private int selectedColor;
        private final View view;
        public TextView title, headerTitle;
        public ViewHolder(View v, Font labelFont, int backgroundColor, int selectedColor, Font headerFont, int headerBackgroundColor, boolean isHeader) {
            this.isHeader = isHeader;
            view = v;
            if (isHeader) {
                headerTitle = (TextView)v.findViewById(R.id.header_title);
                headerTitle.setPadding(headerTitle.getPaddingLeft(), headerPadding, headerTitle.getPaddingRight(), headerPadding);
                v.setBackgroundColor(headerBackgroundColor);
                headerFont.setFont(headerTitle);
                title = null;
            } else {
                title = (TextView)v.findViewById(R.id.title);
                labelFont.setFont(title);
                headerTitle = null;
                this.labelFont = labelFont;
                this.selectedColor = selectedColor;
                background = new StateListDrawable();
                // StateListDrawable uses the first entry whose state matches, so the pressed entry
                // must come before WILD_CARD, which matches every state.
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
                background.addState(StateSet.WILD_CARD, new ColorDrawable(backgroundColor));
            }
        }
        /**
         * Selected rows get a solid selection colour; unselected rows get the state list back so
         * press feedback keeps working. Header rows ignore the call.
         */
        public void setSelected(boolean selected) {
            if (!isHeader) {
                labelFont.setFontColor(title, selected);
                if (selected) {
                    view.setBackgroundColor(selectedColor);
                } else {
                    Utils.setBackground(view, background);
                }
            }
        }
    }

    /**
     * Adapter over a JSONArray in which items with "is_section" true are header rows. It also acts
     * as the section indexer and as the scroll listener that drives the pinned header.
     */
    private class Model extends BaseAdapter implements SectionIndexer,
            AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

        /**
         * Position of the highlighted row, or -1 for none; getView compares it with each position.
         */
        private int selectedId = -1;
        private JSONArray items;
        /**
         * Section items in list order, each tagged with its own index under "position"; null when
         * the list has no sections.
         */
        private JSONObject[] headers;
        private int count;
        /**
         * Section whose label the pinned header currently shows, so the header text is reset only
         * when the section changes.
         */
        private int currentSection = -1;
        private final Font labelFont;
        private final int selectionColor;
        private final Font headerFont;
        private final int headerBackgroundColor;
        /**
         * Whether taps are remembered as a selection. The left model keeps selection only on
         * tablets; the right model never does.
         */
        private final boolean saveState;
        private final LayoutInflater inflater;
        private final int backgroundColor;

        public Model(Font labelFont, int selectionColor, Font headerFont, int headerBackgroundColor, boolean saveState) {
            this.labelFont = labelFont;
            this.selectionColor = selectionColor;
            this.headerFont = headerFont;
            this.headerBackgroundColor = headerBackgroundColor;
            this.saveState = saveState;
            inflater = TroposphereActivity.getActivity().getLayoutInflater();
            backgroundColor = Config.getColor(controller.getAddress("item.background_color"));
        }

        /**
         * Stores the selection only when state is kept and the view is two-level. Otherwise the
         * call has no effect, so on a phone a tap leaves no highlight.
         */
        public void setSelectedId(int id) {
            if (saveState && !singleLevel) {
                selectedId = id;
                notifyDataSetChanged();
            }
        }

        public void clear() {

            items = null;
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * Scans the list once, writing each section item's index into that item under "position"
         * (this changes the passed JSON). For example, [S, a, b, S, c] gives headers at positions
         * 0 and 3. A null list empties the column and leaves headers null.
         */
        public void setItems(JSONArray items) {
            this.items = items;
            headers = null;
            count = 0;
            if (items != null) {

                count = items.size();
                JSONArray hdrs = new JSONArray();
                for (int i = 0; i < count; ++i) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.optBoolean("is_section", false)) {
                        item.put("position", i);
                        hdrs.add(item);
                    }
                }
                if (!hdrs.isEmpty()) {
                    headers = new JSONObject[hdrs.size()];
                    for (int i = 0; i < headers.length; ++i) {
                        headers[i] = hdrs.getJSONObject(i);
                    }
                }

                count = items.size();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Null observers are dropped here, because the base observable rejects null.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types make the list recycle header rows and item rows separately. getView
         * relies on this when it reuses convertView's holder without checking the row kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position)? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isHeader = isHeader(position);
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(isHeader? R.layout.hierarchy_item_header : R.layout.hierarchy_item, parent, false);
                holder = new ViewHolder(view, labelFont, backgroundColor, selectionColor, headerFont, headerBackgroundColor, isHeader);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }
            // Selection is applied on every bind, because a recycled row still carries the state
            // of the row it last showed.
            holder.setSelected(position == selectedId);
            String label = items.getJSONObject(position).optString("label", "");
                // Header labels are upper-cased before HTML parsing; item labels are parsed as
                // given, and a missing label shows as empty.
                if (isHeader) {
                holder.headerTitle.setText(Html.fromHtml(label.toUpperCase()));
            } else {
                holder.title.setText(Html.fromHtml(label));
            }
            return view;
        }

        /**
         * Returning false makes the list consult isEnabled, which keeps section headers from being
         * tapped.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < getCount() && !isHeader(position);
        }

        private boolean isHeader(int position) {
            return items.getJSONObject(position).optBoolean("is_section", false);
        }

        /**
         * Hidden when there are no sections or the position is invalid. It is PUSHED_UP on the row
         * just before the next header, otherwise VISIBLE. With headers at 0 and 3, position 2 is
         * in section 0 and the next header is at 3, so it is pushed up. Position 4 is in section 1
         * with no section 2 (-1), so it is visible.
         */
        @Override
        public PinnedHeaderState getPinnedHeaderState(int position) {
            PinnedHeaderState state;
            if (headers == null) {
                state = PinnedHeaderState.PINNED_HEADER_GONE;
            } else if (position < 0) {
                state = PinnedHeaderState.PINNED_HEADER_GONE;
            } else {
                int section = getSectionForPosition(position);
                int nextSectionPosition = getPositionForSection(section + 1);
                state = section < 0? PinnedHeaderState.PINNED_HEADER_GONE : (nextSectionPosition != -1 && position == nextSectionPosition - 1)? PinnedHeaderState.PINNED_HEADER_PUSHED_UP : PinnedHeaderState.PINNED_HEADER_VISIBLE;
            }
            return state;
        }

        /**
         * Header text changes only when the section changes. After changing it, a layout of the
         * left list is posted, so it runs after the current callback rather than during it.
         */
        @Override
        public boolean configurePinnedHeader(TextView header, int position) {
            boolean result = false;
            int section = getSectionForPosition(position);
            if (currentSection != section) {
                currentSection = section;
                header.setText(Html.fromHtml(((JSONObject)getSections()[section]).getString("label").toUpperCase()));
                leftList.post(new Runnable() {
                    public void run() {
                        leftList.requestLayout();
                    }
                });
                if (currentSection > section) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Forwards the first visible position so the list can place its pinned header. The
         * constructor sets each model as its own list's scroll listener.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        /**
         * Returns -1 past the last section; getPinnedHeaderState uses this to tell that the last
         * section has no following header.
         */
        @Override
        public int getPositionForSection(int section) {
            return section < headers.length? headers[section].getInt("position") : -1;
        }

        /**
         * Walks the headers from last to first and returns the first one at or before the
         * position. With headers at 0 and 3, position 5 gives 1 and position 2 gives 0. A position
         * before every header gives -1.
         */
        @Override
        public int getSectionForPosition(int position) {
            for (int i = headers.length - 1; i >= 0; --i) {
                int headerPos = headers[i].getInt("position");
                if (position >= headerPos) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return headers;
        }

        /**
         * Resolves each item's target_url against the base URL stored as the left list's tag, and
         * selects the first item that matches. The rules of setSelectedId still decide whether
         * anything is highlighted.
         */
        public void setSelectedTargetUrl(String url) {
            int count = items == null? 0 : items.size();
            String baseUrl = (String)leftList.getTag();
            for (int i = 0; i < count; i++) {
                JSONObject item = items.getJSONObject(i);
                String targetUrl = Utils.realUrl(item.optString("target_url"), baseUrl);
                if (url.equals(targetUrl)) {
                    setSelectedId(i);
                    break;
                }
            }
        }
    }

    /**
     * Click handler for one column; the column type decides whether a tap navigates away or fills
     * the right column.
     */
    private final class HierarchyItemClickListener implements
            AdapterView.OnItemClickListener {

        private final ColumnType columnType;

        public HierarchyItemClickListener(ColumnType columnType) {
            this.columnType = columnType;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Selection is recorded before navigating, so the tapped row is highlighted while the
            // controller works.
            Model model = (Model)parent.getAdapter();
            model.setSelectedId(position);
            JSONObject item = (JSONObject)model.getItem(position);
            // An item without target_url is only selected and triggers no navigation.
            Object o = item.opt("target_url");
            if (o != null) {
                String baseUrl = (String)parent.getTag();
                String url = Utils.getAlternativeResourceUrl(o, baseUrl);
                // A right-column item, or any item in single-level mode, is a final destination. A
                // left item in two-level mode loads the right column instead, and the old right
                // content is cleared at once.
                if (singleLevel || columnType == ColumnType.RIGHT) {
                    controller.processUrl(url);
                } else {
                    controller.getResource(url, ColumnType.RIGHT, true, true);
                    clearRightView();
                }
            }
        }
    }

    /**
     * Inflates the layout into this container, finds both columns, and applies configured colours
     * and fonts. It then builds the two models with their pinned headers, click listeners and
     * title styling.
     */
    public HierarchyView(Context c, final HierarchyController controller) {
        super(c);
        this.controller = controller;
        handler = new Handler();
        context = TroposphereActivity.getActivity();
        context.getLayoutInflater().inflate(R.layout.hierarchy, this);
        leftList = (PinnedHeaderListView)findViewById(R.id.left_list);
        rightList = (PinnedHeaderListView)findViewById(R.id.right_list);
        leftView = (ViewGroup)findViewById(R.id.left);
        rightView = (IndicatorContainer)findViewById(R.id.right);

        // Background and vertical separator fall back to fixed colours when configuration has no
        // value; the other colours come from Config.getColor.
        int backgroundColor = Utils.string2color(Config.opt(controller.getAddress("background_color"), "#e6e6e6"));
        setBackgroundColor(backgroundColor);

        int separatorColor = Config.getColor(controller.getAddress("item.separator_color"));
        leftList.setDivider(new ColorDrawable(separatorColor));
        leftList.setDividerHeight(Utils.dp2px(1));
        rightList.setDivider(new ColorDrawable(separatorColor));
        rightList.setDividerHeight(Utils.dp2px(1));

        int verticalSeparatorColor = Utils.string2color(Config.opt(controller.getAddress("separator_color"), "#d1d1d1"));
        verticalDivider = findViewById(R.id.vertical_divider);
        verticalDivider.setBackgroundColor(verticalSeparatorColor);

        JSONObject fontSpec = Config.opt(controller.getAddress("item.label.android_font"), null);
        Font labelFont = new Font(fontSpec, false);

        JSONObject headerFontSpec = Config.opt(controller.getAddress("section_header.android_font"), null);
        Font headerFont = new Font(headerFontSpec, false);

        int selectionColor = Config.getColor(controller.getAddress("item.selection_color"));
        int headerBackgroundColor = Config.getColor(controller.getAddress("section_header.background_color"));

        headerPadding = Config.optSize(controller.getAddress("section_header.vertical_padding"), 5);

        // Both models share fonts and colours and differ only in whether they keep a selection.
        leftModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, Utils.isTablet());
        rightModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, false);

        leftList.setAdapter(leftModel);
        rightList.setAdapter(rightModel);
        // Inflated with the list as parent only to get layout params (attach is false); the list
        // receives it as its pinned header.
        View headerView = LayoutInflater.from(context).inflate(R.layout.hierarchy_item_header, leftList, false);
        headerView.setBackgroundColor(headerBackgroundColor);
        TextView headerTitle = (TextView)headerView.findViewById(R.id.header_title);
        headerTitle.setPadding(headerTitle.getPaddingLeft(), headerPadding, headerTitle.getPaddingRight(), headerPadding);
        headerFont.setFont(headerTitle);
        leftList.setPinnedHeaderView(headerView, R.id.header_title);
        leftList.setOnScrollListener(leftModel);

        headerView = LayoutInflater.from(context).inflate(R.layout.hierarchy_item_header, rightList, false);
        headerView.setBackgroundColor(headerBackgroundColor);
        headerFont.setFont((TextView)headerView.findViewById(R.id.header_title));
        rightList.setPinnedHeaderView(headerView, R.id.header_title);
        rightList.setOnScrollListener(rightModel);

        leftList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.LEFT));
        rightList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.RIGHT));

        titleView = (TextView)findViewById(R.id.left_title);
        int titleBG = Config.getColor(controller.getAddress("content_title.background_color"));
        titleView.setBackgroundColor(titleBG);
        JSONObject titleFontSpec = Config.opt(controller.getAddress("content_title.android_font"), null);
        Font titleFont = new Font(titleFontSpec, false);
        titleFont.setFont(titleView);
    }

    /**
     * Posted to the activity's handler. In two-level mode the right list asks for focus after the
     * left one, so it ends up holding it.
     */
    public void requestListFocus() {
        TroposphereActivity.handler.post(new Runnable() {

            @Override
            public void run() {
                leftList.requestFocus();
                if (!singleLevel) {
                    rightList.requestFocus();
                }
            }
        });
    }

    /**
     * The flag changes at once, but visibility is posted to the handler. Only the two-level case
     * recomputes column weights here.
     */
    public void setIsTwoLevel(final boolean isTwoLevel) {
        singleLevel = !isTwoLevel;
        handler.post(new Runnable() {
            public void run() {
                int vis = isTwoLevel? View.VISIBLE : View.GONE;
                rightView.setVisibility(vis);
                verticalDivider.setVisibility(vis);
                if (isTwoLevel) {
                    orientationChanged();
                }
            }
        });
    }

    public void setColumnData(JSONArray list, ColumnType columnType, String baseUrl) {
        setColumnData(list, columnType, baseUrl, null);
    }

    /**
     * All work is posted to the handler. restoreState runs last, so saved scroll state applies to
     * a list that already has its items.
     */
    public void setColumnData(final JSONArray list, final ColumnType columnType, final String baseUrl, final String sel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (columnType) {
                case LEFT:
                    if (!singleLevel) {
                        // Preselects the first row by writing the field directly, which bypasses
                        // the saveState check in setSelectedId; setItems leaves selectedId
                        // unchanged.
                        leftModel.selectedId = 0;
                    }
                    leftModel.setItems(list);
                    // The tag is set before setSelectedTargetUrl, which reads it as the base URL.
                    leftList.setTag(baseUrl);
                    if (sel != null) {
                        leftModel.setSelectedTargetUrl(sel);
                    }
                    Utils.fadeInView(leftList);
                    break;
                case RIGHT:
                    // Showing a list hides any HTML view without destroying it, so loadHtml can
                    // reuse it later.
                    rightList.setVisibility(View.VISIBLE);
                    if (htmlView != null) {
                        htmlView.setVisibility(View.GONE);
                    }
                    rightList.setTag(baseUrl);
                    rightModel.setItems(list);
                    Utils.fadeInView(rightList);
                default:
                    break;
                }
                restoreState(columnType);
            }
        });
    }

    /**
     * On tablets, orientationChanged is registered by reflection for "app.orientation_changed",
     * and the weights are applied once straight away. A missing method is ignored, so only the
     * notification is lost.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Utils.isTablet()) {
            try {
                // orientationChanged is invoked reflectively by NotificationCenter
                Method m = getClass().getDeclaredMethod("orientationChanged", NotificationCenter.EMPTY_PARAM);
                NotificationCenter.addObserver(this, m, "app.orientation_changed");
            } catch (NoSuchMethodException e) {
            }
            orientationChanged();
        }
    }

    /**
     * Sets the column weights: 10/0 in single-level mode (which also removes all of this view's
     * observers), 4/6 in landscape and 5/5 in portrait. Re-setting the params makes the new
     * weights take effect.
     */
    public void orientationChanged() {
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)leftView.getLayoutParams();
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)rightView.getLayoutParams();
        if (singleLevel) {
            lp1.weight = 10;
            lp2.weight = 0;
            NotificationCenter.removeObserver(this);
        } else {
            boolean isLandscape = TroposphereActivity.getActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape)
            {
                lp1.weight = 4;
                lp2.weight = 6;
            }
            else
            {
                lp1.weight = 5;
                lp2.weight = 5;
            }
        }
        leftView.setLayoutParams(lp1);
        rightView.setLayoutParams(lp2);
    }

    /**
     * Pairs with the tablet registration in onAttachedToWindow.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Utils.isTablet()) {
            NotificationCenter.removeObserver(this, "app.orientation_changed");
        }
    }

    /**
     * Destroys and detaches the HTML view so the next loadHtml builds a fresh one, then empties
     * the right list.
     */
    private void clearRightView() {
        if (htmlView != null) {
            htmlView.destroy();
            rightView.removeView(htmlView);
            htmlView = null;
        }
        rightModel.clear();
    }

    /**
     * A null or empty title hides the title bar instead of showing an empty strip.
     */
    public void setTitle(final String title) {
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(Html.fromHtml(title));
                titleView.setVisibility(View.VISIBLE);
            }
        }

        });
    }

    public void setHistoryState(JSONObject state) {
        historyState = state;
    }

    /**
     * Writes both lists' instance states, both selections and the HTML scroll into the "hierarchy"
     * entry, reusing it if present. HTML scroll is stored as 0 when no HTML view exists.
     */
    public void saveState() {
        if (historyState != null) {
            JSONObject state = (JSONObject)historyState.get("hierarchy");
            if (state == null) {
                state = new JSONObject();
            }
            Parcelable left = leftList.onSaveInstanceState();
            Parcelable right = rightList.onSaveInstanceState();
            state.put("left", left);
            state.put("right", right);
            state.put("left_selected_id", leftModel.selectedId);
            state.put("right_selected_id", rightModel.selectedId);
            if (htmlView != null) {
                state.put("html_scroll", htmlView.getScrollY());
            } else {
                state.put("html_scroll", 0);
            }
            historyState.put("hierarchy", state);
        }
    }

    /**
     * Each column's saved list state is applied once and then removed, so later data for that
     * column starts fresh. The saved selection is restored only together with that list state.
     */
    private void restoreState(ColumnType columnType) {
        if (historyState != null) {
            JSONObject state = (JSONObject)historyState.get("hierarchy");
            if (state != null) {
                Parcelable s = null;
                switch (columnType) {
                case LEFT:
                    s = (Parcelable)state.get("left");
                    if (s != null) {
                        leftList.onRestoreInstanceState(s);
                        leftModel.selectedId = state.optInt("left_selected_id", -1);
                        state.remove("left");
                        leftModel.notifyDataSetChanged();
                    }
                    break;
                case RIGHT:
                    s = (Parcelable)state.get("right");
                    if (s != null) {
                        rightList.onRestoreInstanceState(s);
                        rightModel.selectedId = state.optInt("right_selected_id", -1);
                        state.remove("right");
                        rightModel.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Reads the saved left selection, giving 0 when there is no history or no saved value.
     */
    public int getSelectedId() {
        Integer i = (Integer)Utils.getFromMap("hierarchy.left_selected_id", historyState);
        return i == null? 0 : i;
    }

    /**
     * Reuses or creates an HTML view that fills the right container and restores a saved scroll
     * offset once. In single-level mode it hides the left column and gives the right column all
     * the width.
     */
    public void loadHtml(String baseUrl, String content) {
        if (htmlView == null) {
            htmlView = new HtmlView(getContext());
            htmlView.setController(controller);
            htmlView.setInstanceDisableEnterFadeInAnimation();
            htmlView.setLayerType(View.LAYER_TYPE_NONE);
            rightView.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        Integer s = (Integer)Utils.getFromMap("hierarchy.html_scroll", historyState);
        if (s != null) {
            htmlView.setScrollToRestore(s);
            // A saved scroll implies history exists; it is removed so later loads do not jump back
            // to it.
            historyState.getJSONObject("hierarchy").remove("html_scroll");
        }
        htmlView.loadDataWithBaseUrl(baseUrl, content);
        rightList.setVisibility(View.GONE);
        if (singleLevel) {
            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)leftView.getLayoutParams();
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)rightView.getLayoutParams();
            lp1.weight = 0;
            lp2.weight = 10;
            leftView.setLayoutParams(lp1);
            rightView.setLayoutParams(lp2);
        }
    }

    public IndicatorContainer getRightView() {
        return rightView;
    }

    /**
     * The right container has its own indicator, so it is hidden as well.
     */
    @Override
    public void hideIndicator() {
        super.hideIndicator();
        rightView.hideIndicator();
    }

    /**
     * Selection by URL always applies to the left column only.
     */
    public void setSelected(String targetUrl) {
        leftModel.setSelectedTargetUrl(targetUrl);
    }
}
