/*
 * Backs a search-criteria list with a two-level tree: each top-level category item collects the
 * items selected under it as children, and the adapter flattens that tree into list rows. The
 * constructor builds one category per title and gives it its lookup table names and its index as
 * id. Selection changes go through changeSelectedState, which files the item under its root
 * category. buildModel then re-flattens the tree and redraws the list. updateQueryModel turns the
 * same tree into the key/value query map. setBackground must be called before the first getView,
 * because the row builders read the drawables it stores.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Rows come in three view types: 0 is a category header, 1 is a selected criterion under it, and 2
 * is the trailing "Clear All" button.
 */
public class IddxQueryCategoryModel extends BaseAdapter {

    /**
     * One node of the criteria tree. A category sits at the root with a null parent; a selected
     * criterion points up to it through parent and is held in the root's children list.
     */
    public static class IddxQueryListItem {
        private final String title;
        private ArrayList<IddxQueryListItem> children;
        private String subcategoryTable;
        private String itemTable;
        private IddxQueryListItem parent;
        /**
         * Picks "Match all" or "Match any" for the header label and the *_and query flags. The
         * model's clear() resets it to true.
         */
        private boolean matchAll = true;
        /**
         * Row view type: 0 by default, set to 1 by addChild, and set to 2 only for the
         * clear-button item that buildModel creates.
         */
        private int type;

        private int id;
        /**
         * Filled only by updateSelectedItemCount and reset to zero by clear(); nothing else keeps
         * it current.
         */
        private int selectedItemCount;
        private boolean selected;
        /**
         * One-shot latch read through showMatchButton; only the model's clear() sets it back to
         * false.
         */
        private boolean matchButtonVisible;

        public IddxQueryListItem(String title) {
            this.title = title;
        }
        
        public boolean isMatchAll() {
            return matchAll;
        }

        public void setMatchAll(boolean matchAll) {
            this.matchAll = matchAll;
        }

        /**
         * True only under the category with id 0, the one whose query value updateQueryModel takes
         * from the first child alone.
         */
        public boolean isSingleSelect() {
            IddxQueryListItem root = getRootItem();
            int rootItemId = root.getId();
            return rootItemId == 0;
        }
        
        public IddxQueryListItem getRootItem() {
            
            // Walks parent links upward until it reaches the node with no parent.
            return (parent != null) ? parent.getRootItem() : this;
        }
        
        /**
         * Adds or removes this item in the root's own children list, not the direct parent's. The
         * root therefore holds every selected item under it at any depth.
         */
        public void changeSelectedState(boolean checked) {
            IddxQueryListItem root = getRootItem();

            if (checked) {
                root.addChild(this);
            } else {
                root.removeChild(this);
            }

            selected = checked;
        }
        
        public int getSelectedChildCount() {
            return selectedItemCount;
        }
        
        public void select() {
            selected = true;
        }

        public void select(boolean value) {
            selected = value;
        }
        
        public boolean isSelected() {
            return selected;
        }

        public String getSubcategoryTable() {
            return subcategoryTable;
        }

        public void setParent(IddxQueryListItem p) {
            parent = p;
        }

        public IddxQueryListItem getParent() {
            return parent;
        }

        public void setSubcategoryTable(String newValue) {
            subcategoryTable = newValue;
        }

        public void setItemTable(String newValue) {
            itemTable = newValue;
        }

        public String getItemTable() {
            return itemTable;
        }

        public int getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        /**
         * Children are matched by id, so adding an id already present adds nothing. The item is
         * still retyped to 1, and the call is still forwarded to the parent.
         */
        public void addChild(IddxQueryListItem newValue) {

            if (children == null) {
                children = new ArrayList<IddxQueryListItem>();
            }
            boolean addItem = true;

            for (int i = 0; i < children.size(); i++) {
                IddxQueryListItem item = children.get(i);

                if (newValue.getId() == item.getId()) {
                    addItem = false;
                    break;
                }
            }

            // Marks the item as a criterion row, so buildModel lists it under its category and
            // isEnabled turns off row clicks for it.
            newValue.type = 1;

            if (addItem) {
                children.add(newValue);
            }

            // update root item
            if (parent != null) {
                // A root has no parent, so the call chain stops there. Calling this on a non-root
                // node therefore adds the item at every level up to the root.
                parent.addChild(newValue);
            }
        }

        /**
         * Removes the first child with the same id from this node's list only; unlike addChild,
         * the removal does not travel up to the parent.
         */
        public void removeChild(IddxQueryListItem item) {

            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    IddxQueryListItem child = children.get(i);

                    if (item.getId() == child.getId()) {
                        children.remove(i);
                        break;
                    }
                }
            }
        }

        /**
         * Empties the list but keeps the list object, and leaves matchAll and parent untouched.
         */
        public void clear() {

            if (children != null) {
                children.clear();
            }

            selectedItemCount = 0;
        }

        public ArrayList<IddxQueryListItem> getChildren() {
            return children;
        }

        public void setId(int newValue) {
            id = newValue;
        }

        public String getTitle() {
            return title;
        }

        /**
         * True when the root category id is between 1 and 5, the same range isMatchButtonVisible
         * checks on the item's own id.
         */
        public boolean isMatchButtonsSupported() {
            IddxQueryListItem root = getRootItem();
            int rootItemId = root.getId();
            return rootItemId > 0 && rootItemId < 6;
        }

        public boolean isMatchButtonVisible() {
            // A category with an empty or null children list shows no match label, even when its
            // id is in range.
            return id > 0 && id < 6 && children != null && !children.isEmpty();
        }

        /**
         * Counts the root's children whose parent has this item's id and then re-points each one
         * to this instance. Every child of the root must already have a parent set.
         */
        public void updateSelectedItemCount() {
            selectedItemCount = 0;
            IddxQueryListItem root = getRootItem();
            ArrayList<IddxQueryListItem> children = root.getChildren();
            if (children != null) {
                for (IddxQueryListItem item : children) {
                    // Matching is by id, not by reference, so a child made under another instance
                    // with the same id is claimed by this one.
                    if (item.getParent().getId() == id) {
                        selectedItemCount++;
                        item.setParent(this);
                    }
                }
            }
        }

        /**
         * Returns true on the first call and false on every later call, until the model's clear()
         * resets the flag.
         */
        public boolean showMatchButton() {
            boolean value;
            if (!matchButtonVisible) {
                matchButtonVisible = true;
                value = true;
            } else {
                value = false;
            }
            return value;
        }
    }

    /**
     * The flat row list the adapter shows: each category followed by its children, plus an
     * optional clear row. It is rebuilt by buildModel.
     */
    private final ArrayList<IddxQueryListItem> items;
    /**
     * Fixed top-level categories in constructor order; a category's position here is also its id
     * and selects its case in updateQueryModel.
     */
    private final ArrayList<IddxQueryListItem> categories;
    private final View.OnClickListener clearClickListener;
    private final View.OnClickListener deleteClickListener;
    private final HashMap<String, Object> queryMap;
    private Drawable listBackground;
    private Drawable sublistBackground;
    private Drawable listIcon;
    private Drawable clearBackground;
    private Drawable deleteIcon;
    /**
     * Passed as order_by the next time updateQueryModel adds the ordering keys.
     */
    private String sort = "name";

    /**
     * Cached on each row view so getView can find its subviews without searching again. The type
     * field lets a recycled view be dropped when it was built for a different row type.
     */
    private class ViewHolder {
        public TextView title;
        public TextView match;
        public ImageButton delete;
        public int type;

        public ViewHolder(TextView t, TextView s, ImageButton b, int newType) {
            title = t;
            match = s;
            delete = b;
            type = newType;
        }
    }

    public IddxQueryCategoryModel(ArrayList<?> categoryItems, View.OnClickListener clearListener, View.OnClickListener deleteListener) {
        items = new ArrayList<IddxQueryListItem>(categoryItems.size());
        categories = new ArrayList<IddxQueryListItem>(categoryItems.size());

        // Row i gives category i its subcategory table and item table. categoryItems may therefore
        // hold at most eight titles, and every entry must be a String because of the cast below.
        final String[][] tables = {{null, "disease_categories"}, {"sas_categories", "sas"}, {"epi_categories", "epi"}, {null, "endemic"}, {null, "latency"}, {"job_categories", "jobs"}, {null, "acuity"}, {null, null}};

        for (int i = 0; i < categoryItems.size(); i++) {
            Object title = categoryItems.get(i);
            IddxQueryListItem item = new IddxQueryListItem((String) title);

            // Because the id is the list index, the third title gets id 2 and is read as the epi
            // category by updateQueryModel's switch.
            item.setSubcategoryTable(tables[i][0]);
            item.setItemTable(tables[i][1]);
            item.setId(i);
            categories.add(item);
            items.add(item);
        }

        clearClickListener = clearListener;
        deleteClickListener = deleteListener;
        queryMap = new HashMap<String, Object>();
    }

    public HashMap<String, Object> getQueryMap() {
        return queryMap;
    }

    /**
     * Example: category A with no children and category B with two children give the rows A, B,
     * b1, b2 and "Clear All", so getCount returns 5.
     */
    public void buildModel() {
        items.clear();

        boolean hasClearButton = false;

        for (IddxQueryListItem item : categories) {
            items.add(item);

            // A category set to "Match any" alone is enough to show the clear button, even with no
            // children.
            hasClearButton |= !item.matchAll;

            ArrayList<IddxQueryListItem> children = item.getChildren();

            if (children != null) {
                for (IddxQueryListItem child : children) {
                    // Set only inside the loop, so a children list that exists but is empty does
                    // not add the clear row.
                    hasClearButton = true;
                    items.add(child);
                }
            }
        }

        // The clear item is new on each rebuild and has no parent or id; only its title and type 2
        // are used.
        if (hasClearButton) {
            IddxQueryListItem clearItem = new IddxQueryListItem("Clear All");
            clearItem.type = 2;
            items.add(clearItem);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getType can return (0, 1 and 2), or the list's view recycling
        // would receive an out-of-range type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Criterion rows ignore row clicks; they are handled only through their delete button.
        return items.get(position).type != 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        IddxQueryListItem item = items.get(position);

        // A recycled view built for another row type is thrown away so that a fresh view of the
        // right layout is inflated.
        if (view != null) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder.type != item.getType()) {
                view = null;
            }
        }

        if (item.getType() == 0) {
            if (view == null) {
                view = TroposphereActivity.getActivity().getLayoutInflater()
                        .inflate(R.layout.iddx_query_category_item, parent, false);

                // Each header gets its own copy of the shared state-list drawable, so a pressed
                // state on one row does not show on others. This needs listBackground from
                // setBackground.
                Utils.setBackground(view, listBackground.getConstantState().newDrawable());

                ImageView imageView = (ImageView) view.findViewById(R.id.right_icon);
                imageView.setImageDrawable(listIcon);

                TextView textView = (TextView) view.findViewById(R.id.title);
                // The pressed entry must come first: WILD_CARD matches every state and would hide
                // the pressed color if it were listed earlier.
                ColorStateList textColor = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[] {0xFF2C5B78, 0xFF6A6966});
                textView.setTextColor(textColor);
                textView.setTypeface(Utils.DROID_SANS_BOLD);

                textView = (TextView) view.findViewById(R.id.match_label);
                textView.setTypeface(Utils.DROID_SANS_BOLD);

                ViewHolder holder = new ViewHolder((TextView) view.findViewById(R.id.title), (TextView) view.findViewById(R.id.match_label), null, item.getType());
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)view.getTag();

            if (item.isMatchButtonVisible()) {
                holder.match.setVisibility(View.VISIBLE);

                if (item.isMatchAll()) {
                    holder.match.setText("Match all");
                } else {
                    holder.match.setText("Match any");
                }
            } else {
                holder.match.setVisibility(View.GONE);
            }

            holder.title.setText(item.getTitle());
        } else if (item.getType() == 1) {
            if (view == null) {
                view = TroposphereActivity.getActivity().getLayoutInflater()
                        .inflate(R.layout.iddx_query_item, parent, false);

                // Unlike the header rows, all criterion rows share this one drawable instance.
                Utils.setBackground(view, sublistBackground);

                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                textView.setTextColor(0xFF467391);
                textView.setTypeface(Utils.DROID_SANS_BOLD);

                ImageButton button = (ImageButton) view.findViewById(R.id.delete_criteria);
                button.setImageDrawable(deleteIcon);
                button.setOnClickListener(deleteClickListener);

                ViewHolder holder = new ViewHolder(textView, null, button, item.getType());
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)view.getTag();
            holder.title.setText(item.getTitle());
            // The delete listener is shared by all rows, so the button carries its item as the
            // tag; the listener can then read which criterion to drop.
            holder.delete.setTag(item);
        } else if (item.getType() == 2) {
            if (view == null) {
                LinearLayout layout = new LinearLayout(TroposphereActivity.getActivity());

                Button button = new Button(TroposphereActivity.getActivity());
                layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(45)));
                button.setOnClickListener(clearClickListener);
                // Keeps the button from taking focus inside the list. Recycled clear rows are not
                // rebound, since the title is fixed.
                button.setFocusable(false);
                button.setFocusableInTouchMode(false);
                Utils.setBackground(button, clearBackground);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                button.setTextColor(0xFF898883);
                button.setTypeface(Utils.DROID_SANS_BOLD);

                layout.setGravity(Gravity.CENTER);
                int padding = Utils.dp2px(15);
                layout.setPadding(padding, padding, padding, padding);

                view = layout;
                ViewHolder holder = new ViewHolder(null, null, null, item.getType());
                view.setTag(holder);
            }
        }

        return view;
    }

    /**
     * Rebuilds the shared map in place, so a map reference held earlier from getQueryMap sees the
     * new contents. Categories with no children add no keys.
     */
    public void updateQueryModel() {
        queryMap.clear();
        
        boolean onlyCategoryListContainsItems = true;

        for (int i = 0; i < categories.size(); i++) {
            IddxQueryListItem category = categories.get(i);

            ArrayList<IddxQueryListItem> items = category.getChildren();

            if (items != null && !items.isEmpty()) {
                
                onlyCategoryListContainsItems = false;
                
                HashSet<Integer> ids = null;
                int size = items.size();

                // Collected as a set, so ids repeated among the children appear once.
                ids = new HashSet<Integer>(size);

                for (int j = 0; j < size; j++) {
                    IddxQueryListItem item = items.get(j);

                    ids.add(item.getId());
                }

                switch (i) {
                case 0:
                    // disease
                    queryMap.put("category_id", items.get(0).getId());
                    break;
                case 1:
                    // sas
                    queryMap.put("sas_ids", ids);
                    queryMap.put("sas_and", category.isMatchAll());
                    break;
                case 2:
                    // epi
                    queryMap.put("epi_ids", ids);
                    queryMap.put("epi_and", category.isMatchAll());
                    break;
                case 3:
                    // endemic
                    queryMap.put("endemic_ids", ids);
                    queryMap.put("endemic_and", category.isMatchAll());
                    break;
                case 4:
                    // latency
                    queryMap.put("latency_ids", ids);
                    queryMap.put("latency_and", category.isMatchAll());
                    break;
                case 5:
                    // job
                    queryMap.put("job_ids", ids);
                    queryMap.put("job_and", category.isMatchAll());
                    break;
                case 6:
                    // acuity
                    queryMap.put("acuity", ids);
                    // Acuity ids are always combined with false, whatever the category's matchAll
                    // holds.
                    queryMap.put("acuity_and", false);
                    break;
                case 7:
                    // bioterrorism
                    if (ids.contains(0)) { // 0 is bioterrorism
                        queryMap.put("bioterrorism", true);
                    }
                    if (ids.contains(1)) { // 1 is immunocompromised
                        queryMap.put("immunocompromised", true);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        
        // Ordering and sensitivity keys are added when any category has children, or on a tablet
        // even when none do.
        if (!onlyCategoryListContainsItems || Utils.isTablet()) {
            // sort order
            queryMap.put("order_by", sort);
    
            Environment env = Environment.getInstance();
            
            // The level-3 flag wins over level 2; with neither flag set, the level is 1.
            if (env.optBoolean("iddx_sensitivity3")) {
                queryMap.put("sas_ref_num", 3);
            } else if (env.optBoolean("iddx_sensitivity2")) {
                queryMap.put("sas_ref_num", 2);
            } else {
                queryMap.put("sas_ref_num", 1);
            }
        }
    }

    public void setBackground(HashMap<String, Drawable> bgMap) {
        listBackground = bgMap.get("search_criteria.table_list_background");
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed rows show a solid color drawable. Any other state falls through to the original
        // list background, which is why the WILD_CARD entry is added last.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFFFFFFFF));
        stateListDrawable.addState(StateSet.WILD_CARD, listBackground);
        listBackground = stateListDrawable;

        sublistBackground = bgMap.get("search_criteria.criteria_sublist_background");
        listIcon = bgMap.get("search_criteria.disclosure_icon");
        clearBackground = bgMap.get("search_criteria.clear_button");
        deleteIcon = bgMap.get("search_criteria.criteria_delete_icon");
    }

    /**
     * Resets every category, then rebuilds with all categories childless and set to match all, so
     * no "Clear All" row comes back. After that it posts the clear notification.
     */
    public void clear() {
        for (IddxQueryListItem item : categories) {
            item.children = null;
            item.matchAll = true;
            item.matchButtonVisible = false;
        }

        buildModel();
        NotificationCenter.postNotification("iddx.clear_all_search_criteria");
    }

    /**
     * Has no effect on the current map until updateQueryModel runs again.
     */
    public void setSort(String newSort) {
        sort = newSort;
    }
}
