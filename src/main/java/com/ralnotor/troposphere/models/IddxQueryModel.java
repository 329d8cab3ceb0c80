/*
 * Runs disease lookups against a SQLite file whose path is given to the constructor, and turns the
 * results into rows for a list adapter. getDiseases reads a criteria map and narrows a set of
 * disease ids one filter at a time through filterData and readValues. It then runs one final query
 * on the diseases table and builds a list of Result rows. When jobs are selected, it also appends
 * task headers, each followed by that task's diseases. The list is shown only after updateAdapter
 * hands it to the shared ResultModel. fillCategoryItems and fillSubcategoryItems fill the pick
 * lists used to build the criteria.
 */
package com.ralnotor.troposphere.models;

import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class IddxQueryModel extends SQLiteOpenHelper {

    /**
     * One list row: type 0 is a selectable disease with its id, and type 1 is a header that has
     * only a label. ResultModel uses the type both as its view type and to decide whether a row is
     * enabled.
     */
    public static final class Result {
        public int type;
        public int id;
        public String label;

        public Result(int id, String label) {
            this.id = id;
            this.label = label;
            this.type = 0;
        }

        public Result(String label) {
            this.label = label;
            this.type = 1;
        }
    }

    /**
     * Rebuilt on every getDiseases call, but only visible to the adapter after updateAdapter.
     */
    private ArrayList<Result> results;
    /**
     * Counts only the disease rows from the main query, not headers or the rows repeated under
     * task headers.
     */
    private int resultCount;

    private ResultModel model;

    public IddxQueryModel(String dbName) {
        this(dbName, null);
    }

    /**
     * A non-null adapter must be the ResultModel from another instance's getAdapter(), or the cast
     * throws; this lets several instances feed one list.
     */
    public IddxQueryModel(String dbName, BaseAdapter adapter) {
        // Both openOrCreateDatabase overloads ignore the name, mode and factory the helper passes,
        // and open dbName directly as a file path, creating the file if needed.
        super(new ContextWrapper(TroposphereActivity.context) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                return SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }

            @TargetApi(11)
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                                       DatabaseErrorHandler errorHandler) {
                return SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }, dbName, null, 2);
        if(adapter == null) {
            model = new ResultModel();
        } else {
            model = (ResultModel)adapter;
        }
    }

    /**
     * onCreate and onUpgrade do nothing, so the helper only records version 2; the tables queried
     * below must already be in the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * A pseudo category id that fillCategoryItems gives to its extra "Exclude Localized
     * Infections" item; getDiseases turns it into a category_id exclusion.
     */
    private static final int EXCLUDE_LOCALIZED_ID = -1000;

    /**
     * Replaces filter_ids with the filter_field ids found in the "<criteria_field>_details" table
     * for the given criteria ids, keeping only those already in filter_ids unless the set is still
     * the {0} sentinel.
     */
    private void filterData(String filter_field, HashSet<Integer> filter_ids, String criteria_field,
                            HashSet<Integer> criteria_ids, boolean and_, String sas_filter) {
        // An empty set means an earlier filter matched nothing, so there is nothing left to
        // narrow.
        if(filter_ids == null || filter_ids.isEmpty()) {
            return;
        }

        // create comma separated string list of filter_ids
        StringBuilder filter_ids_str = new StringBuilder();
        for(Integer id : filter_ids) {
            if (filter_ids_str.length() > 0) {
                filter_ids_str.append(", ");
            }
            filter_ids_str.append(id);
        }

        // create comma separated string list of criteria_ids
        StringBuilder criteria_ids_str = new StringBuilder();
        for(Integer id : criteria_ids) {
            if(criteria_ids_str.length() > 0) {
                criteria_ids_str.append(", ");
            }
            criteria_ids_str.append(id);
        }

        String subq = String.format("%s_id IN (%s)", criteria_field, criteria_ids_str);
        if(isSetValid(filter_ids)) {
            subq += String.format(" AND %s_id IN (%s)", filter_field, filter_ids_str);
        }
        if(!TextUtils.isEmpty(sas_filter)) {
            subq += " AND " + sas_filter;
        }

        String query;
        // AND mode keeps ids matched by every criterion by counting matches per id. Example: epi
        // {4, 7} gives "... WHERE epi_id IN (4, 7) GROUP BY disease_id HAVING c = 2".
        if (and_ && criteria_ids.size() > 1) {
            query = String.format("SELECT %s_id, count(1) AS c FROM %s_details WHERE %s GROUP BY %s_id HAVING c = %s",
                    filter_field, criteria_field, subq, filter_field, criteria_ids.size());
        } else {
            query = String.format("SELECT DISTINCT %s_id FROM %s_details WHERE %s ",
                    filter_field, criteria_field, subq);
        }
        // The set is cleared only after the query string has captured its old contents.
        filter_ids.clear();
        readValues(filter_ids, query);
    }

    /**
     * Builds results from criteria keys such as category_id, <flt>_ids/<flt>_and, sas_ids,
     * sas_ref_num, job_ids, acuity and order_by. Each filter step narrows filter_ids, and
     * readValues opens and closes the database for each step.
     */
    public synchronized void getDiseases(HashMap<String, Object> criteria) {

        results = new ArrayList<Result>();
        resultCount = 0;

        // On a phone, index 0 is a header row whose label is rewritten below with the count; with
        // no criteria at all, the query is not run.
        if(!Utils.isTablet()) {
            results.add(new Result("No Results"));
            if(criteria.isEmpty()) {
                return;
            }
        }
        
        int localized_id = 3;

        String query = "SELECT id, name FROM diseases %s ORDER BY %s";

        ArrayList<String> inject = new ArrayList<String>();
        HashSet<Integer> filter_ids = new HashSet<Integer>();
        // {0} marks "no id filter applied yet" (see isSetValid); an empty set instead means
        // filters matched nothing.
        filter_ids.add(0);

        if(criteria.containsKey("category_id")) {
            int categoryId = (Integer) criteria.get("category_id");
            if(categoryId == EXCLUDE_LOCALIZED_ID) {
                // The exclude pseudo item keeps every disease not in category_id 3.
                inject.add(String.format("category_id != %d", localized_id));
            } else {
                inject.add(String.format("category_id = %d", categoryId));
            }
        }

        // filter diseases by epi, latency, endemic
        for(String flt : new String[] { "epi", "endemic", "latency" }) {
            // Each of epi, endemic and latency narrows the same filter_ids in turn, so their
            // results intersect; the "_and" flag defaults to true.
            String criteria_name = String.format("%s_ids", flt);
            String criteria_and = String.format("%s_and", flt);
            if(criteria.containsKey(criteria_name)) {
                filterData("disease", filter_ids, flt,
                           (HashSet<Integer>)criteria.get(criteria_name),
                           getAndCriteria(criteria, criteria_and, true),
                           null);
            }
        }

        // filter disease by sas
        if(criteria.containsKey("sas_ids")) {
            // sas_ref_num must be present whenever sas_ids is, since it is unboxed without a
            // check.
            int ref_num = (Integer)criteria.get("sas_ref_num");
            String sas_filter = null;

            // A ref_num of 1 or less adds no restriction; 3 gives "ref_num >= 3".
            if(ref_num > 1) {
                sas_filter = "ref_num >= " + ref_num;
            }

            filterData("disease", filter_ids, "sas",
                       (HashSet<Integer>)criteria.get("sas_ids"),
                       getAndCriteria(criteria, "sas_and", true),
                       sas_filter);
        }

        // filter diseases by job tasks
        HashSet<Integer> job_task_ids = new HashSet<Integer>();
        job_task_ids.add(0);

        if(criteria.containsKey("job_ids")) {
            // In AND mode, a disease is kept only if its tasks cover every selected job:
            // count(DISTINCT job_id) must equal the number of job ids.
            if(getAndCriteria(criteria, "job_and", true)) {
                String filter_ids_str = join(filter_ids, ", ");
                Collection<?> job_ids = (Collection<?>)criteria.get("job_ids");
                String job_ids_str = join(job_ids, ", ");
                String subq = "";

                if(isSetValid(filter_ids)) {
                    subq += String.format(" AND disease_id IN (%s)", filter_ids_str);
                }

                String query2 =
                        String.format("SELECT disease_id, count(DISTINCT job_id) AS c FROM job_task_details AS jtd " +
                                "INNER JOIN job_details AS jd ON jd.job_task_id = jtd.job_task_id " +
                                "WHERE jd.job_id IN (%s) %s GROUP BY disease_id HAVING c = %d ",
                                job_ids_str, subq, job_ids.size());

                filter_ids.clear();
                readValues(filter_ids, query2);

                filter_ids_str = join(filter_ids, ", ");

                // Collects the tasks that link the surviving diseases to the selected jobs, for
                // the grouped breakdown built after the main query.
                query2 = String.format(
                        "SELECT DISTINCT jtd.job_task_id FROM job_task_details AS jtd " +
                                "INNER JOIN job_details AS jd ON jd.job_task_id = jtd.job_task_id " +
                                "WHERE disease_id IN(%s) AND job_id IN (%s)",
                        filter_ids_str, job_ids_str);

                readValues(job_task_ids, query2);
            } else {
                // In OR mode this first finds tasks for any selected job, then narrows diseases to
                // those linked to any of those tasks.
                filterData("job_task", job_task_ids, "job",
                        (HashSet<Integer>) criteria.get("job_ids"),
                        false,
                        null);

                filterData("disease", filter_ids, "job_task", job_task_ids, false, null);
            }
        }



        if(criteria.containsKey("acuity")) {
            Collection<?> acuity = (Collection<?>)criteria.get("acuity");
            if(!acuity.isEmpty()) {
                inject.add(String.format("acuity in (%s)", join(acuity, ", ")));
            }
        }

        // Only the presence of these keys counts; their values are never read.
        if(criteria.containsKey("bioterrorism")) {
            inject.add("bioterrorism != 0");
        }

        if(criteria.containsKey("immunocompromised")) {
            inject.add("immunocompromised != 0");
        }

        // Once any filter has run, an empty set ends the search with no disease rows. Otherwise
        // the ids become an IN clause.
        if(isSetValid(filter_ids)) {
            if(filter_ids.size() <= 0) {
                return;
            }
            inject.add(String.format("id in (%s)", join(filter_ids, ", ")));
        }

        String orderBy = (String)criteria.get("order_by");
        // Any column other than name sorts descending, with name as a tie-breaker, e.g. "acuity
        // DESC, name".
        if (!"name".equals(orderBy)) {
            orderBy = String.format("%s DESC, name", orderBy);
        }
        
        if(inject.size() > 0) {
            // Joins the clauses so that ["a = 1", "b != 0"] becomes "WHERE (a = 1) AND (b != 0)".
            String inj = String.format("WHERE (%s)", join(inject, ") AND ("));
            query = String.format(query, inj, orderBy);
        } else {
            query = String.format(query, "", orderBy);
        }

        HashSet<Integer> effective_disease_ids = new HashSet<Integer>();

        // The database is taken only after every readValues call, because readValues closes it and
        // the helper would reopen it.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Cursor cursor2 = null;

        try {
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                int disease_id = cursor.getInt(0);
                String disease = cursor.getString(1);
                effective_disease_ids.add(disease_id);
                results.add(new Result(disease_id, disease));
                resultCount++;
            }

            // On a phone, size 1 means only the header row exists, so its "No Results" label stays
            // and the task breakdown is skipped.
            if(results.size() != 1) {

                if(!Utils.isTablet()) {
                        // The label is rendered through Html.fromHtml, so <br> breaks the line.
                        results.get(0).label = criteria.isEmpty() ?
                                String.format("%d Total Results<br>Please add a criteria to begin your query.", resultCount) :
                                String.format("%d Results", resultCount);
                }

                if (criteria.containsKey("job_ids") &&
                        job_task_ids.size() > 0) {

                    String job_task_ids_str = join(job_task_ids, ", ");
                    String effective_disease_ids_str = join(effective_disease_ids, ", ");
                    // The minus sign makes the per-task order descending, to match the main
                    // query's DESC ordering.
                    String job_order_by = String.format("-di.%s, di.name",
                            criteria.get("order_by"));

                    String query2 = String.format("SELECT jtd.job_task_id, jtd.disease_id, jt.name, di.name "
                                    + "FROM job_task_details AS jtd INNER JOIN job_tasks AS jt ON jt.id = jtd.job_task_id "
                                    + "INNER JOIN diseases AS di ON di.id = jtd.disease_id "
                                    + "WHERE jtd.job_task_id in (%s) AND jtd.disease_id IN (%s) "
                                    + "ORDER BY jt.name, %s",
                            job_task_ids_str, effective_disease_ids_str, job_order_by);

                    String current_task = "";
                    int taskCount = 0;

                    Result taskResult = null;

                    cursor2 = db.rawQuery(query2, null);

                    while (cursor2.moveToNext()) {
                        int disease_id = cursor2.getInt(1);
                        String task = cursor2.getString(2);
                        String disease = cursor2.getString(3);

                        // Rows come sorted by task name, so a name change starts a new group. The
                        // previous header gets its final count, e.g. TaskA with d1 and d2 reads "2
                        // Results for the Occupational Hazard: TaskA".
                        if (!task.equals(current_task)) {

                            if (taskResult != null) {
                                String label = String.format("%d Result%s for the Occupational Hazard: %s",
                                        taskCount, taskCount == 1 ? "" : "s", current_task);
                                taskResult.label = label;
                            }

                            current_task = task;
                            taskResult = new Result(task);
                            results.add(taskResult);
                            taskCount = 0;
                        }

                        taskCount++;
                        results.add(new Result(disease_id, disease));
                    }

                    // The last group has no following name change, so its header is labelled after
                    // the loop.
                    if (taskResult != null) {
                        String label = String.format("%d Result%s for the Occupational Hazard: %s",
                                taskCount, taskCount == 1 ? "" : "s", current_task);
                        taskResult.label = label;
                    }
                }
            }
        } finally {
            // Cursors and database are closed even if a query throws; results may then hold a
            // partial list.
            if (cursor != null) {
                cursor.close();
            }
            if(cursor2 != null) {
                cursor2.close();
            }
            db.close();
        }
    }

    /**
     * Returns the Boolean stored under key, or defValue when the key is absent; a non-Boolean
     * value throws on the cast.
     */
    private boolean getAndCriteria(HashMap<String, Object> criteria, String key, boolean defValue) {
        Boolean value = (Boolean)criteria.get(key);
        return value != null ? value : defValue;
    }

    /**
     * Concatenates items with toString, placing the separator only between items; an empty
     * collection gives "".
     */
    private String join(Collection<?> collection, String separator) {
        StringBuilder value = new StringBuilder();
        for(Object item : collection) {
            if(value.length() > 0) {
                value.append(separator);
            }
            value.append(item);
        }
        return value.toString();
    }
    
    /**
     * False only for the untouched {0} sentinel; any other set, even an empty one, counts as an
     * applied filter.
     */
    private boolean isSetValid(HashSet<Integer> set) {
        return !(set.size() == 1 && set.contains(0));
    }

    /**
     * Adds the first column of each row to set without clearing it, and closes the database
     * afterwards.
     */
    private void readValues(HashSet<Integer> set, String query) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            
            while(cursor.moveToNext()) {
                set.add(cursor.getInt(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Lists the category's subcategories, or its items if it has none. Each child inherits the
     * category's item table so fillSubcategoryItems can query it later.
     */
    public synchronized void fillCategoryItems(IddxQueryCategoryModel.IddxQueryListItem category,
                                  ArrayList<IddxQueryCategoryModel.IddxQueryListItem> items) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        items.clear();

        try {
            String table;
            if(category.getSubcategoryTable() == null) {
                table = category.getItemTable();
            } else {
                table = category.getSubcategoryTable();
            }

            // Only disease_categories is sorted by name; other tables keep the order the database
            // returns.
            String order = table.equals("disease_categories") ? " order by name" : "";

            cursor = db.rawQuery(String.format("SELECT id, name FROM %s" + order, table), null);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);

                IddxQueryCategoryModel.IddxQueryListItem c
                        = new IddxQueryCategoryModel.IddxQueryListItem(name);
                c.setParent(category);
                c.setId(id);
                c.setItemTable(category.getItemTable());
                items.add(c);
            }

            // Appends the pseudo item whose id getDiseases maps to excluding localized infections.
            if(table.equals("disease_categories")) {
                IddxQueryCategoryModel.IddxQueryListItem c
                                = new IddxQueryCategoryModel.IddxQueryListItem("Exclude Localized Infections");
                c.setParent(category);
                c.setId(EXCLUDE_LOCALIZED_ID);
                c.setItemTable(category.getItemTable());
                items.add(c);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Lists rows of the subcategory's item table whose category_id equals the subcategory id,
     * sorted by name.
     */
    public synchronized void fillSubcategoryItems(IddxQueryCategoryModel.IddxQueryListItem subcategory,
                                     ArrayList<IddxQueryCategoryModel.IddxQueryListItem> items) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        items.clear();

        try {
            cursor = db.rawQuery(String.format("SELECT id, name FROM %s " +
                            "WHERE category_id = %d ORDER BY name",
                    subcategory.getItemTable(), subcategory.getId()),
                    null);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);

                IddxQueryCategoryModel.IddxQueryListItem c
                        = new IddxQueryCategoryModel.IddxQueryListItem(name);
                c.setParent(subcategory);
                c.setId(id);
                items.add(c);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    public synchronized BaseAdapter getAdapter() {
        return model;
    }

    /**
     * Runs only while no background is stored. If "results.row_selected" is missing, background
     * stays null and a later call tries again.
     */
    public synchronized void setBackground(HashMap<String, Drawable> imageMap) {
        if (model.background == null) {
            model.background = imageMap.get("results.row_selected");
            if (model.background != null) {
                // The pressed state shows the supplied image; any other state falls back to white
                // through the wildcard entry.
                StateListDrawable stateListDrawable  = new StateListDrawable();
                stateListDrawable.addState(new int[]{ android.R.attr.state_pressed }, model.background);
                stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0xffffffff));
                model.background = stateListDrawable;
            }
            model.icon = imageMap.get("results.disclosure");
        }
    }

    /**
     * Shows Result rows as two view types: inflated disease rows and plain text headers.
     */
    private static final class ResultModel extends BaseAdapter {

        private ArrayList<Result> results;
        public Drawable background;
        public Drawable icon;

        @Override
        public int getCount() {
            // Before the first updateAdapter the list is null, so the adapter reports no rows.
            return results == null ? 0 : results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return results.get(position).type;
        }

        public void setItems(ArrayList<Result> items) {
            results = items;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers cannot be clicked; only disease rows are enabled.
            return results.get(position).type == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Result row = results.get(position);
            // A recycled view of the other row type is dropped, so a new view of the right type is
            // built.
            if(convertView != null) {
                ViewHolder holder = (ViewHolder)convertView.getTag();
                if(holder.type != row.type) {
                    convertView = null;
                }
            }
            if(row.type == 0) {
                if(convertView == null) {
                    convertView = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.iddx_query_category_item, null);
                    if (background != null) {
                        // newDrawable gives each row its own drawable, so pressed state on one row
                        // does not show on others.
                        Utils.setBackground(convertView, background.getConstantState().newDrawable());
                    }
                    if (icon != null) {
                        ((ImageView) convertView.findViewById(R.id.right_icon)).setImageDrawable(icon.getConstantState().newDrawable());
                    }
                    TextView text = (TextView) convertView.findViewById(R.id.title);
                    text.setTypeface(Utils.DROID_SANS_BOLD);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                    // Text turns white while pressed and is blue otherwise, matching the pressed
                    // background.
                    ColorStateList colors = new ColorStateList(
                            new int[][]{
                                    new int[]{ android.R.attr.state_pressed },
                                    StateSet.WILD_CARD
                            },
                            new int[] {
                                    0xffffffff,
                                    0xff467591
                            }
                    );

                    text.setTextColor(colors);
                    convertView.setPadding(Utils.dp2px(10),0,0,0);
                    ViewHolder holder = new ViewHolder(text, row.type);
                    convertView.setTag(holder);
                }
                
            } else {
                TextView view = (TextView)convertView;
                if(convertView == null) {
                    view = new TextView(TroposphereActivity.context);
                    view.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    convertView = view;
                    view.setTextColor(0xff777777);
                    view.setTypeface(Utils.DROID_SANS_BOLD);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    view.setPadding(0, Utils.dp2px(20), 0, Utils.dp2px(5));
                    ViewHolder holder = new ViewHolder(view, row.type);
                    convertView.setTag(holder);
                }
            }
            // Both branches tag the view with a ViewHolder, so the label can be set the same way
            // for either type.
            ViewHolder holder = (ViewHolder)convertView.getTag();
            holder.title.setText(Html.fromHtml(row.label));
            return convertView;
        }

        private class ViewHolder {
            public TextView title;
            public int type;
            public ViewHolder(TextView title, int type) {
                this.title = title;
                this.type = type;
            }
        }
    }

    /**
     * Hands the list built by getDiseases to the adapter and notifies it; without this call the
     * list keeps its old rows.
     */
    public synchronized void updateAdapter() {
        model.setItems(results);
        model.notifyDataSetChanged();
    }

    public synchronized int getResultCount() {
        return resultCount;
    }
}
