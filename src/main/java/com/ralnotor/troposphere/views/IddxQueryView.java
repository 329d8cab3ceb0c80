/*
 * Drives a criteria-based disease search screen: the user browses categories, optional
 * subcategories and selectable items, and each change reruns a query whose result count and result
 * list are shown. Phone builds show one pane at a time, chosen by processUrl from the URL fragment
 * and reached through the controller. Tablet builds keep every pane in one layout and slide
 * between them with two ViewFlippers. Setup runs in a set order: the constructor inflates and
 * wires the lists, setCriteriaNames builds the category model, resourcesDownloaded turns
 * downloaded states into drawables and binds the category list, and setQueryModel attaches the
 * query model and runs the first query. updateResults is the shared refresh path: it applies the
 * current sort key, queries off the UI thread and writes the count back on it, while the loading
 * indicator comes down only once both drawables and a query model are present.
 */
package com.ralnotor.troposphere.views;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.StateSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.LayoutAnimator.AnimationListenerAdapter;
import com.ralnotor.troposphere.core.controllers.IddxQueryController;
import com.ralnotor.troposphere.models.IddxQueryCategoryModel;
import com.ralnotor.troposphere.models.IddxQueryCategoryModel.IddxQueryListItem;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.models.IddxQueryModel.Result;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.NotificationCenter.AppMessage;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/*
 * View presents controller for iDigDx query response
 */
public class IddxQueryView{
    
    /**
     * Tablet pane flipper; the subcategories pane is inserted at index 1 or removed again
     * depending on the tapped category, and showNext and showPrevious move it.
     */
    private final ViewFlipper flipper;
    /**
     * Title bar flipper moved in step with flipper so each pane keeps its bar; subcategoryTitle is
     * added and removed at index 1 together with subcategories.
     */
    private final ViewFlipper titleFlipper;
    /**
     * Pane roots looked up once; on phones the constructor detaches them from the root and each is
     * cast to IndicatorContainer when it becomes current, so the layouts must use that type.
     */
    private final View subcategories;
    private final View subcategoryTitle;
    private final View categories;
    private final View items;
    private final View results;
    
    /**
     * Three-way sort control; clicks map A-Z, global and US to the sort keys 'name',
     * 'global_cases' and 'us_cases' and to the left, middle and right backgrounds.
     */
    private View globalSortView;
    private View usSortView;
    private View azSortView;
    
    /**
     * Sensitivity control; the low button sets Environment flag iddx_sensitivity3, medium sets
     * iddx_sensitivity2 and high sets iddx_sensitivity1, one at a time.
     */
    private View sensitivityLowView;
    private View sensitivityMediumView;
    private View sensitivityHightView;
    
    /**
     * Root of the inflated layout; its indicator is shown at construction and again while
     * downloaded drawables are applied.
     */
    private IndicatorContainer view;
    
    /**
     * Container returned by getView: the whole root on tablets, and on phones the pane last chosen
     * by processUrl.
     */
    private IndicatorContainer currentView;
    /**
     * Tablet-only views; they stay null on phones, so every use of them sits behind a
     * Utils.isTablet check.
     */
    private TextView resultTitle;
    private View rightPane;
    
    /**
     * Drawables keyed by async state key, filled by resourcesDownloaded; an empty map means
     * resources have not arrived yet, which setQueryModel checks before hiding the indicator.
     */
    private HashMap<String, Drawable> imageMap;
    /**
     * Phone base URL without a fragment; navigation appends '#Subcategories', '#Items' or
     * '#Results' to it.
     */
    private String baseUrl;
    private String sort = "name"; // default to sort result by A-Z
    
    /**
     * Category last opened from the category list; the match buttons change its matchAll flag, so
     * they depend on a category having been tapped first.
     */
    private IddxQueryListItem currentCategory;
    
    private IddxQueryCategoryModel categoryModel;
    private IddxQueryModel queryModel;
    private final SubcategoryModel subcategoryModel;
    private final ItemsModel itemsModel;
    
    /**
     * Set true by setQueryModel and reset by processUrl; resourcesDownloaded hides the indicator
     * only while it is true.
     */
    private boolean modelUpdated;
    /**
     * Cleared once downloaded drawables have been applied; shouldLoadResources reports it.
     */
    private boolean load = true;
    
    /**
     * Phone screen title, set by processUrl for each fragment.
     */
    private String title;
    
    private final IddxQueryController controller;
    
    /**
     * Constructor
     * @param controller IddxQueryController that owns this view
     */
    public IddxQueryView(IddxQueryController controller){
        this.controller = controller;
        // The tablet and phone layouts differ, but both roots must be IndicatorContainer; the
        // spinner shown here stays up until both resources and a query model have arrived.
        view = (IndicatorContainer)TroposphereActivity.getActivity().getLayoutInflater().inflate(Utils.isTablet() ? R.layout.iddx_query_tablet : R.layout.iddx_query, null);
        view.showIndicator();
        
        flipper = (ViewFlipper)view.findViewById(R.id.flipper);
        titleFlipper = (ViewFlipper)view.findViewById(R.id.title_flipper);
        subcategories = view.findViewById(R.id.subcategories);
        subcategoryTitle = view.findViewById(R.id.subcategories_bar);
        categories = view.findViewById(R.id.categories);
        items = view.findViewById(R.id.items);
        results = view.findViewById(R.id.results);
        
        globalSortView = view.findViewById(R.id.global_sort);
        usSortView = view.findViewById(R.id.us_sort);
        azSortView = view.findViewById(R.id.a_to_z_sort);
        
        sensitivityLowView = view.findViewById(R.id.sensitivity_low);
        sensitivityMediumView = view.findViewById(R.id.sensitivity_medium);
        sensitivityHightView = view.findViewById(R.id.sensitivity_high);
        
        currentView = view;
        
        if (Utils.isTablet()){
            resultTitle = (TextView)view.findViewById(R.id.result_title);
            rightPane = view.findViewById(R.id.right_pane);
        }
        else{
            view.removeAllViews(); // Initially show category list only
            // On phones the categories pane is current until processUrl picks another pane.
            currentView = (IndicatorContainer)categories;
        }
        
        imageMap = new HashMap<String, Drawable>();
        
        // The adapters exist before any resources download; their drawables are supplied later by
        // setDrawables in resourcesDownloaded.
        subcategoryModel = new SubcategoryModel();
        itemsModel = new ItemsModel();
        
        ListView listView = (ListView)subcategories.findViewById(R.id.subcategory_list);
        listView.setAdapter(subcategoryModel);
        listView.setOnItemClickListener(new SubcategoryItemListener());
        
        listView = (ListView)items.findViewById(R.id.item_list);
        listView.setAdapter(itemsModel);
        listView.setOnItemClickListener(new ItemClickListener());        
        
        if (Utils.isTablet()){
            // Shared back action for both tablet back buttons: it calls categoryModel.buildModel,
            // then slides back one pane; TabletAnimationListener turns the button on again when
            // the slide ends.
            View.OnClickListener listener = new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    categoryModel.buildModel();
                    v.setEnabled(false); // temporarily disable that button so animations can not break flipper
                    showPrevious();
                }
            };
            Button button = (Button)subcategoryTitle.findViewById(R.id.subcategories_back);
            button.setOnClickListener(listener);
            button.setTextColor(Color.WHITE);
            button = (Button)titleFlipper.findViewById(R.id.items_back);
            button.setOnClickListener(listener);
            button.setTextColor(Color.WHITE);
        }
        
        // Match all and match any act as a two-segment toggle on currentCategory; a tap on the
        // segment that is already active does nothing, and a change reruns the query and redraws
        // the category list.
        final Button matchAll = (Button)items.findViewById(R.id.match_all);
        final Button matchAny = (Button)items.findViewById(R.id.match_any);
        matchAll.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
               if (!currentCategory.isMatchAll()){
                   currentCategory.setMatchAll(true);
                   Utils.setBackground(matchAll, imageMap.get("left_selected"));
                   Utils.setBackground(matchAny, imageMap.get("right_unselected"));
                   updateResults();
                   categoryModel.notifyDataSetChanged(); // check all category that has matchAny = true
               }                
            }
        });
        
        matchAny.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (currentCategory.isMatchAll()){
                    currentCategory.showMatchButton();
                    currentCategory.setMatchAll(false);
                    Utils.setBackground(matchAll, imageMap.get("left_unselected"));
                    Utils.setBackground(matchAny, imageMap.get("right_selected"));
                    updateResults();
                    categoryModel.notifyDataSetChanged();
                }
            }
        });
        
        // handle orientation change on tablet
        if (Utils.isTablet()){
            // Applies the weights for the starting orientation once, then follows later changes
            // through the observer, which calls onOrientationChange by name.
            updateOrientation(TroposphereActivity.getActivity().getResources().getConfiguration().orientation);
            try {
                // Registration looks the method up by name, hence the checked exception; if it
                // fails, the weights stay as set for the starting orientation.
                NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChange");
            } catch (NoSuchMethodException e) {
                // do nothing
            }
        }        
    }
    
    /**
     * Show default sort selected (A-Z)
     */
    private void setupSortButtons(){
        // Starts with A-Z highlighted, which matches the initial sort value 'name'.
        updateSortButtonBackground(new String[] {"left_selected", "middle_unselected", "right_unselected"});
        
        View.OnClickListener listener = new View.OnClickListener() {				
            @Override
            public void onClick(View v) {
                // Every segment starts unselected and only the clicked one gets its selected key,
                // so exactly one is highlighted; e.g. tapping the global button yields
                // left_unselected, middle_selected, right_unselected and sort 'global_cases'.
                String[] bitmapKeys = new String[] {"left_unselected", "middle_unselected", "right_unselected"};
                if (v == azSortView) {
                    sort = "name";
                    bitmapKeys[0] = "left_selected";
                }
                else if (v == globalSortView) {
                    sort = "global_cases";
                    bitmapKeys[1] = "middle_selected";
                }
                else if (v == usSortView) {
                    sort = "us_cases";
                    bitmapKeys[2] = "right_selected";
                }
                
                updateSortButtonBackground(bitmapKeys);
                updateResults();						
            }
        };
        
        globalSortView.setOnClickListener(listener);
        usSortView.setOnClickListener(listener);
        azSortView.setOnClickListener(listener);
        
        View localContainer = (View)globalSortView.getParent();
        // need to show all three items after all localization is done
        localContainer.setVisibility(View.VISIBLE);
    }
    
    /**
     * Show default sensitivity selected (Low Sensitivity)
     */
    private void setupSensitivityButtons(){
        View.OnClickListener listener = new View.OnClickListener() {				
            @Override
            public void onClick(View v) {
                // A tap on one of the three buttons sets exactly one flag; the flag numbers run
                // opposite to the layout, so low maps to flag 3 and high to flag 1.
                boolean sens_1 = false;
                boolean sens_2 = false;
                boolean sens_3 = false;                
                if (v == sensitivityLowView) {
                    sens_3 = true;
                }
                else if (v == sensitivityMediumView) {
                    sens_2 = true;
                }
                else if (v == sensitivityHightView) {
                    sens_1 = true;
                }
                
                // The flags are written to the shared Environment rather than kept here, and
                // updateSensitivityButtonBackground reads them back to pick backgrounds.
                Environment env = Environment.getInstance();
                env.put("iddx_sensitivity1", sens_1);
                env.put("iddx_sensitivity2", sens_2);
                env.put("iddx_sensitivity3", sens_3);
                
                updateSensitivityButtonBackground();
                updateResults();
            }            
        };
        
        // default to low sensitivity
        sensitivityHightView.setOnClickListener(listener);
        sensitivityMediumView.setOnClickListener(listener);
        sensitivityLowView.setOnClickListener(listener);
        // Calling the listener directly stores the default flags and draws the backgrounds; its
        // updateResults call does nothing while no query model is set.
        listener.onClick(sensitivityLowView);
        
        View localContainer = (View)sensitivityHightView.getParent();
        // need to show all three items after all localization is done
        localContainer.setVisibility(View.VISIBLE);
    }
    
    /**
     * updates result sort button background color
     * @param bitmapKeys : background Keys in order of left, middle, right corresponding to sort according to 'A-Z', 'Global Cases', 'US Cases'
     */
    private void updateSortButtonBackground(String[] bitmapKeys){
        // Expects three imageMap keys ordered A-Z, global, US, matching the left-to-right order of
        // the buttons.
        Utils.setBackground(azSortView, imageMap.get(bitmapKeys[0]));
        Utils.setBackground(globalSortView, imageMap.get(bitmapKeys[1]));
        Utils.setBackground(usSortView, imageMap.get(bitmapKeys[2]));
    }
    
    /**
     * updates sensitivity button background color, based on which sensitivity criteria is ON
     */
    private void updateSensitivityButtonBackground(){
        Environment env = Environment.getInstance();
        String sensLowBg = "left_unselected";
        String sensMedBg = "middle_unselected";
        String sensHighBg = "right_unselected";
        
        // Flag 1 is checked before flag 2, so if several were set the high button wins; with none
        // set, low is shown, matching the default.
        if(env.optBoolean("iddx_sensitivity1")){
            sensHighBg = "right_selected";
        }else if(env.optBoolean("iddx_sensitivity2")){
            sensMedBg = "middle_selected";
        }else {
            sensLowBg = "left_selected"; // default
        }
        
        Utils.setBackground(sensitivityLowView, imageMap.get(sensLowBg));
        Utils.setBackground(sensitivityMediumView, imageMap.get(sensMedBg));
        Utils.setBackground(sensitivityHightView, imageMap.get(sensHighBg));        
    }
    
    /**
     * Load?
     * @return boolean true if resources should be loaded
     */
    public boolean shouldLoadResources(){
        // True until resourcesDownloaded has finished applying drawables.
        return load;
    }
    
    /**
     * Gets current view
     * @return current view
     */
    public IndicatorContainer getView(){
        // On phones this is the pane from the last processUrl; on tablets it is always the whole
        // root.
        return currentView;
    }
    
    /**
     * Gets title
     * @return title
     */
    public String getTitle(){
        // Null until processUrl runs; on tablets it stays null because processUrl returns before
        // setting it.
        return title;
    }

    /**
     * Set query builder data
     * @param resources File containing query builder data
     */
    public void setCriteriaNames(JSONObject resources){
        // criteria_names is read on every call, but only the first call builds the model and the
        // separators; later calls leave the existing model as it is.
        JSONArray criteriaNames = resources.getJSONArray("criteria_names");
        
        if (categoryModel == null){
            // The second argument handles clear all; the third removes one selected criterion,
            // taking the item from the clicked view's tag, then rebuilds and requeries.
            categoryModel = new IddxQueryCategoryModel(criteriaNames, 
                                                       new View.OnClickListener() {    // clear all
                                                            public void onClick(View v) {                                                                
                                                                categoryModel.clear();
                                                                updateResults();
                                                            }
                                                        }, 
                                                       new OnClickListener() {
                                                            public void onClick(View v) {
                                                                IddxQueryListItem item = (IddxQueryListItem)v.getTag();
                                                                item.changeSelectedState(false);
                                                                categoryModel.buildModel();
                                                                updateResults();
                                                            }
                                                        });        
            // The criteria lists share one separator colour from search_criteria.separator_color,
            // the results list uses results.separator_color, and every divider is 1 pixel high.
            int color = Utils.string2color((String)Utils.getFromMap("search_criteria.separator_color", resources));        
            ColorDrawable separator = new ColorDrawable(color);
            ListView listView = (ListView)categories.findViewById(R.id.category_list);        
            listView.setDivider(separator);
            listView.setDividerHeight(1);        
            listView = (ListView)subcategories.findViewById(R.id.subcategory_list);
            listView.setDivider(separator);
            listView.setDividerHeight(1);        
            listView = (ListView)items.findViewById(R.id.item_list);
            listView.setDivider(separator);
            listView.setDividerHeight(1);
            
            color = Utils.string2color((String)Utils.getFromMap("results.separator_color", resources));        
            separator = new ColorDrawable(color);
            listView = (ListView)results.findViewById(R.id.results_pane);        
            listView.setDivider(separator);
            listView.setDividerHeight(1);
        }
    }
    
    /**
     * Update iddx query response based on currently selected criteria
     */
    public void updateResults(){        
        // Each call posts a new refresh to the UI handler and starts its own AsyncTask, so callers
        // on any thread can request one.
        TroposphereActivity.handler.post(new Runnable() {    		
            @Override
            public void run() {
                // Sort and subcategory counts are applied on the UI thread before the background
                // query starts.
                // Until setQueryModel has run there is no model to query; it runs the query itself.
                if (queryModel == null) return;
                categoryModel.setSort(sort);
        		subcategoryModel.updateSelectedItemCount();
                // The query runs off the UI thread and only the result count is handed back to
                // onPostExecute.
                new AsyncTask<Void, Void, Integer>(){
            
                    @Override
                    protected Integer doInBackground(Void... arg0) {
                        // refresh query model based on category model
                        categoryModel.updateQueryModel();
                        // getDiseases takes the query map built from the current selections; the
                        // count is read after it.
                        queryModel.getDiseases(categoryModel.getQueryMap());
                        return queryModel.getResultCount();
                    }
                    
                    @Override
                    protected void onPostExecute(Integer result){                        
                        queryModel.updateAdapter(); // make sure update diseases resule in UI thread
                                                
                        // The count title is left alone while the results pane itself is current.
                        if (currentView != results){
                            if (Utils.isTablet()){
                                // Tablet header example: an empty query map shows 'All Diseases'
                                // whatever the count; with criteria and 12 matches it shows '12
                                // Diseases'.
                                resultTitle.setText(categoryModel.getQueryMap().isEmpty() ? "All Diseases" : result + " Diseases");
                            }else {
                                String title;
                                
                                // Phone example: 0 results with no criteria gives 'No Criteria', 0
                                // with criteria gives 'No Results', and 7 gives '7 Results'; in
                                // both zero cases the right button is disabled, and its URL points
                                // at the Results fragment.
                                if (result==0){                                    
                                    if (categoryModel.getQueryMap().isEmpty()) title = "No Criteria";
                                    else title = "No Results";
                                }else {                                
                                    title = result + " Results";
                                }
                                NotificationCenter.postNotification("nav_bar.set_right_button",
                                                                    "title", "  " + title + "  ",
                                                                    "url", baseUrl + "#Results",
                                                                    "disabled", result==0);
                            }
                        }
                    }
        		}.execute();            
            }
        });
    }
    
    /**
     * Sets query model to go with selected criteria
     */
    public void setQueryModel(final IddxQueryModel model){
        // setBackground runs now with whatever drawables are present; resourcesDownloaded repeats
        // it once drawables arrive, so either order of the two calls works.
        this.queryModel = model;        
        queryModel.setBackground(imageMap);
        // The adapter and click handler are set on the UI thread; a tapped row passes its disease
        // id to the controller.
        TroposphereActivity.handler.post(new Runnable() {
			
			@Override
			public void run() {
				ListView listView = (ListView)results.findViewById(R.id.results_pane);
		        listView.setAdapter(model.getAdapter());
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		            @Override
		            public void onItemClick(AdapterView<?> adapter, View view,
		                    int position, long arg3) {
		                Result disease = (Result)adapter.getItemAtPosition(position);
		                controller.jumpToDisease(disease.id);
		            }
		           
		        });
			}
		});
        
        
        // First query for this model; it only posts work, so it finishes after this method
        // returns.
        updateResults();
        
        // If drawables are already loaded the indicator comes down here; otherwise
        // resourcesDownloaded hides it once it sees modelUpdated.
        modelUpdated = true;
        if (!imageMap.isEmpty()){
            currentView.hideIndicator();
        }
    }
    
    /**
     * Process iddx query url request (the view actually handle navigation)
     * @param url Url to process
     */
    public void processUrl(String url){
        // Reset on every navigation, so the indicator check in resourcesDownloaded needs a new
        // setQueryModel after this call.
        modelUpdated = false;
	    
	    // Tablets navigate by flipping panes, so a URL changes nothing here.
	    if (Utils.isTablet()){
            return;
        }
	    
	    // Points the URL at the subview resource; e.g. 'a/search.json#Items' becomes
	    // 'a/search_subview.json#Items', while a URL already containing '_subview.json' is kept as
	    // it is.
	    if (!url.contains("_subview.json"))
            url = url.replace(".json", "_subview.json");
	    
	    // With no fragment this is the top category screen, and the URL becomes the base that
	    // later fragments are appended to.
	    String fragment = Utils.getFragment(url);	    
	    if (fragment == null){
	        baseUrl = url;
	        currentView = (IndicatorContainer)categories;
	        if (categoryModel!=null)
	            categoryModel.buildModel();
	        title = "Search";
	    }
	    else{
	        // Continuing the example, if the fragment is 'Items', baseUrl becomes
	        // 'a/search_subview.json' and the items pane becomes current with itemsModel's title.
	        baseUrl = url.substring(0, url.indexOf('#')); // remove anchor part
	        // A fragment not listed leaves currentView and title as the previous call set them.
	        switch (fragment){
	            case "Subcategories":
	                title = subcategoryModel.getTitle();
	                currentView = (IndicatorContainer)subcategories;
	                break;
	            case "Items":
	                title = itemsModel.getTitle();
	                currentView = (IndicatorContainer)items;
	                break;
	            case "Results":
	                title = "Results";
	                currentView = (IndicatorContainer)results;
	                // The results case reads queryModel, so setQueryModel must have run before
	                // navigating here.
	                NotificationCenter.postNotification("iddx.view_search_results", "results_count", queryModel.getResultCount());
	                break;
	        }	        
	        // The new pane shows its indicator; setQueryModel or resourcesDownloaded hide it
	        // later, since both act on currentView.
	        currentView.showIndicator();
	        currentView.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Slides both flippers forward together with 200 ms translations; the in-animation listener on
	 * each turns the back buttons on again when it ends.
	 */
	private void showNext(){	    
	    Animation inAnim = LayoutAnimator.getTranslateAnimation(1, 0, 0, 0);
	    inAnim.setAnimationListener(new TabletAnimationListener());
	    inAnim.setDuration(200);
	    flipper.setInAnimation(inAnim);
	    
	    Animation outAnim = LayoutAnimator.getTranslateAnimation(0, -1, 0, 0);
	    outAnim.setDuration(200);
	    flipper.setOutAnimation(outAnim);
	            
	    flipper.showNext();
	    
	    inAnim = LayoutAnimator.getTranslateAnimation(1, 0, 0, 0);
	    inAnim.setAnimationListener(new TabletAnimationListener());
	    inAnim.setDuration(200);
	    titleFlipper.setInAnimation(inAnim);
	    
	    outAnim = LayoutAnimator.getTranslateAnimation(0, -1, 0, 0);
	    outAnim.setDuration(200);
	    titleFlipper.setOutAnimation(outAnim);
	    
	    titleFlipper.showNext();
	}
	
	/**
	 * Works like showNext with the signs of the translation arguments flipped, so the panes move
	 * the other way; both flippers step back together.
	 */
	private void showPrevious(){
	    Animation inAnim = LayoutAnimator.getTranslateAnimation(-1, 0, 0, 0);
	    inAnim.setAnimationListener(new TabletAnimationListener());
	    inAnim.setDuration(200);
	    flipper.setInAnimation(inAnim);
	    
	    Animation outAnim = LayoutAnimator.getTranslateAnimation(0, 1, 0, 0);
	    outAnim.setDuration(200);
	    flipper.setOutAnimation(outAnim);
	    
	    flipper.showPrevious();
	    
	    inAnim = LayoutAnimator.getTranslateAnimation(-1, 0, 0, 0);
	    inAnim.setAnimationListener(new TabletAnimationListener());
	    inAnim.setDuration(200);
	    titleFlipper.setInAnimation(inAnim);
	    
	    outAnim = LayoutAnimator.getTranslateAnimation(0, 1, 0, 0);
	    outAnim.setDuration(200);
	    titleFlipper.setOutAnimation(outAnim);
	    
	    titleFlipper.showPrevious();
	}
	
	/**
	 * Callback after iddx query resources were downloaded
	 */
	public void resourcesDownloaded(){
	    // convert state values into Drawable objects once files are downloaded
        HashMap<String, AsynchronousController.AsyncState> states = controller.getAsyncStates();
        // With null states there is nothing to convert, and all of the setup below, including list
        // binding and the button rows, is skipped.
        if (states != null){
            for (String key : states.keySet()){
                AsynchronousController.AsyncState state = states.get(key);
                // Only Drawable values are kept, under the same key as their state; any other
                // value is ignored.
                if (state.value != null){
                    if (state.value instanceof Drawable){
                        imageMap.put(key, (Drawable)state.value);
                    }              
                }
            }
            
            view.showIndicator(); // show spinner
            
            // Tablet panes and title bars get their backgrounds; the nav bar drawable goes to each
            // view through its ConstantState so the views do not share one drawable's state, while
            // the items back button receives the fetched drawable itself.
            if (Utils.isTablet()){                
                Utils.setBackground(this.flipper, imageMap.get("tablet_pane_background.left"));
                Utils.setBackground(view.findViewById(R.id.results), imageMap.get("tablet_pane_background.right"));
                Utils.setBackground(view.findViewById(R.id.result_buttons), imageMap.get("tablet_pane_background.right"));
                
                // set background for navigation bar
                Drawable background = imageMap.get("navbar.background");
                Utils.setBackground(titleFlipper, background.getConstantState().newDrawable());
                Utils.setBackground(resultTitle, background.getConstantState().newDrawable());
                
                // set background for navigation bar back button
                background = imageMap.get("navbar.back");
                Utils.setBackground(view.findViewById(R.id.subcategories_back), background.getConstantState().newDrawable());
                Utils.setBackground(view.findViewById(R.id.items_back), background);
            }
            
            // Needs setCriteriaNames to have run first, since categoryModel is created there.
            categoryModel.setBackground(imageMap);
            view.hideIndicator();
            
            // The category list is bound only now, after its backgrounds are set.
            ListView listView = (ListView)categories.findViewById(R.id.category_list);
            listView.setOnItemClickListener(new CategoryItemListener());
            listView.setAdapter(categoryModel);            
            
            itemsModel.setDrawables(imageMap);
            subcategoryModel.setDrawables(imageMap);
            
            if (queryModel!=null){
                queryModel.setBackground(imageMap);
            }
            
           load = false;
           // Hides the indicator only if setQueryModel has run since the last processUrl; in the
           // other order setQueryModel hides it itself.
           if (modelUpdated) currentView.hideIndicator();
           
           // Both button rows need imageMap, so they are set up here; setupSensitivityButtons also
           // requeries through its default click.
           setupSortButtons();
           setupSensitivityButtons();
        }
	}
	
	/**
     * Callback for orientation change
     * @param appMessage Application message containing device orientation
     */
    public void onOrientationChange(AppMessage appMessage){
        // Expects an Integer under 'orientation' in the message extras.
        int newOrientation = (Integer)appMessage.extra.get("orientation"); // screen orientation
        
        updateOrientation(newOrientation);
    }
    
    /**
     * Landscape gives the left column weight 1 and the right 2; any other orientation gives 1.5 to
     * each, an even split.
     */
    private void updateOrientation(int orientation){
        if (orientation==Configuration.ORIENTATION_LANDSCAPE){
            setScreenProportions(1, 2);
        }
        else
            setScreenProportions(1.5f, 1.5f);
    }
    
    /**
     * ratio1 goes to the title flipper and pane flipper, ratio2 to the result title and right
     * pane; e.g. landscape weights 1 and 2 give the left a third of the space the pair shares.
     * Tablet only, because resultTitle and rightPane are null on phones.
     */
    private void setScreenProportions(float ratio1, float ratio2){
        LayoutParams params = (LayoutParams)titleFlipper.getLayoutParams();
        params.weight = ratio1;
        titleFlipper.setLayoutParams(params);
        params = (LayoutParams)resultTitle.getLayoutParams();
        params.weight = ratio2;
        resultTitle.setLayoutParams(params);
        
        params = (LayoutParams)flipper.getLayoutParams();
        params.weight = ratio1;
        flipper.setLayoutParams(params);
        params = (LayoutParams)rightPane.getLayoutParams();
        params.weight = ratio2;
        rightPane.setLayoutParams(params);
    }
    
    /**
     * Handles taps on the category list: spacer rows are ignored, the clear-all row clears and
     * requeries, and any other row opens its items, going through a subcategory list when it has a
     * subcategory table.
     */
    private class CategoryItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> list, View view, int position,
                long id) {            
            IddxQueryListItem item = (IddxQueryListItem)categoryModel.getItem(position);
            
            if (item.getType() == 1) {
                // spacer, ignore click
            }
            else if (item.getType() == 2){ // clear all            
                categoryModel.clear();
                updateResults();
            }
            else{
                // Records the browsed criterion and stores the row as currentCategory for the
                // match buttons.
                NotificationCenter.postNotification("iddx.browse_criteria", "criteria_view_name", item.getTitle());
                currentCategory = item;
                // Match buttons show only for rows that support them and take their highlight from
                // the row's stored matchAll state.
                if (item.isMatchButtonsSupported()){
                    View buttonContainer = items.findViewById(R.id.buttons);
                    Button matchAll = (Button)buttonContainer.findViewById(R.id.match_all);
                    Button matchAny = (Button)buttonContainer.findViewById(R.id.match_any);
                    Utils.setBackground(matchAll, null); // clear background
                    
                    if (item.isMatchAll()){
                        Utils.setBackground(matchAll, imageMap.get("left_selected"));
                        Utils.setBackground(matchAny, imageMap.get("right_unselected"));
                    }
                    else {
                        Utils.setBackground(matchAll, imageMap.get("left_unselected"));
                        Utils.setBackground(matchAny, imageMap.get("right_selected"));
                    }
                    buttonContainer.setVisibility(View.VISIBLE);
                    matchAll.invalidate();
                    buttonContainer.requestLayout();
                }
                else{
                    View buttonContainer = items.findViewById(R.id.buttons);
                    buttonContainer.setVisibility(View.GONE);
                }
                if (Utils.isTablet()){            
                    if (item.getSubcategoryTable() != null){
                        // The subcategories pane and its bar go back in at index 1 only if an
                        // earlier tap removed them, so showNext lands on them.
                        if (subcategories.getParent() == null){
                            flipper.addView(subcategories, 1);
                            titleFlipper.addView(subcategoryTitle, 1);
                        }
                        TextView textView = (TextView)IddxQueryView.this.view.findViewById(R.id.subcategories_title);
                        textView.setText(item.getTitle());
                        subcategoryModel.refresh(item);
                    }
                    else {
                        // Without subcategories both are removed, so showNext goes straight to the
                        // items pane.
                        flipper.removeView(subcategories);
                        titleFlipper.removeView(subcategoryTitle);
                        TextView textView = (TextView)IddxQueryView.this.view.findViewById(R.id.items_title);
                        textView.setText(item.getTitle());
                        itemsModel.refresh(item);
                    }
                    showNext();
                }
                else{
                    // Phone navigation goes through the controller with a fragment URL built on
                    // baseUrl; the target adapter then refreshes in the background.
                    if (item.getSubcategoryTable() != null){
                        controller.processUrl(baseUrl + "#Subcategories");
                        subcategoryModel.refresh(item);
                    }
                    else {
                        controller.processUrl(baseUrl + "#Items");
                        itemsModel.refresh(item);
                    }
                }
            }            
        }
        
    }
    
    /**
     * Adapter for the subcategories of the chosen category; refresh loads rows in the background,
     * and getView switches between a plain row and one showing how many children are selected.
     */
    private class SubcategoryModel extends BaseAdapter{
        
        private String title;
        
        private Drawable background;
        private Drawable arrow;
        
        /**
         * count changes together with items in onPostExecute, so getCount stays 0 until the first
         * refresh finishes.
         */
        private int count;
        private ArrayList<IddxQueryListItem> items;
        
        @Override
        public int getCount() {
            return count;
        }
        
        /**
         * Fills rows through queryModel.fillCategoryItems off the UI thread, so a query model must
         * be set; items and count are swapped in on the UI thread and the selection counts are
         * then refreshed.
         */
        public void refresh(final IddxQueryListItem category){
            AsyncTask<Void, Void, ArrayList<IddxQueryListItem>> refreshTask = new AsyncTask<Void, Void, ArrayList<IddxQueryListItem>>(){
                @Override
                protected ArrayList<IddxQueryListItem> doInBackground(
                        Void... params) {
                    ArrayList<IddxQueryListItem> results = new ArrayList<IddxQueryListItem>();
                    queryModel.fillCategoryItems(category, results);
                    title = category.getTitle();
                    
                    return results;
                }
                
                @Override
                protected void onPostExecute(ArrayList<IddxQueryListItem> result){
                    items = result;
                    count = items.size();
                    updateSelectedItemCount();
                }
            };
            refreshTask.execute();            
        }
        
        /**
         * Does nothing before the first refresh; otherwise each row recomputes its selected child
         * count and the list redraws.
         */
        public void updateSelectedItemCount(){
			if (items != null){
				for(IddxQueryListItem item : items){
					item.updateSelectedItemCount();
				}	
				notifyDataSetChanged();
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
         * Type 1 marks rows with at least one selected child, matching the two layouts getView
         * builds.
         */
        public int getItemViewType(int position){        	
        	return position < items.size() && items.get(position).getSelectedChildCount() > 0 ? 1 : 0; // zero is default type            		
        }
        
        public int getViewTypeCount(){
        	return 2; // default and a subcategory with items selected
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {        	
            View view = convertView;
            
            IddxQueryListItem item = (IddxQueryListItem)items.get(position);
            int selectedCount = item.getSelectedChildCount();
            
            // refresh view on type change
            if (convertView!=null){
            	ViewHolder holder = (ViewHolder)convertView.getTag();
            	if ((selectedCount > 0) == (holder.selectedTitle == null))
            		view = null;
            }            
            
            if (selectedCount > 0){
                if (view == null){
                    view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.iddx_query_subcategory_selected_item, parent, false);
                    
                    // Each row gets its own copy of the state-list background.
                    Utils.setBackground(view, background.getConstantState().newDrawable());                
                    ImageView imageView = (ImageView)view.findViewById(R.id.right_icon);
                    imageView.setImageDrawable(arrow);
                    TextView textView = (TextView)view.findViewById(R.id.title);
                    textView.setTypeface(Utils.DROID_SANS_BOLD);
                    textView = (TextView)view.findViewById(R.id.selected_count);
                    textView.setTypeface(Utils.DROID_SANS);           
                    
                    ViewHolder holder = new ViewHolder();
                    holder.title = (TextView)view.findViewById(R.id.title);
                    holder.selectedTitle = (TextView)view.findViewById(R.id.selected_count);
                    view.setTag(holder);
                }
                
                ViewHolder holder = (ViewHolder)view.getTag();
                // E.g. 3 selected children show '3 Selected'.
                holder.selectedTitle.setText(selectedCount + " Selected");
            }
            else{
                if (view == null){
                    view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.iddx_query_category_item, parent, false);
                    Utils.setBackground(view, background.getConstantState().newDrawable());
                    ImageView imageView = (ImageView)view.findViewById(R.id.right_icon);
                    imageView.setImageDrawable(arrow);
                    view.findViewById(R.id.match_label).setVisibility(View.GONE); // hide match_label for subcategory
                    
                    TextView textView = (TextView)view.findViewById(R.id.title);
                    // override default color to be gray
                    ColorStateList colors = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
                                                                             StateSet.WILD_CARD },
                                                               new int[] { 0xFF2C5B78, 0xFF6A6966 });                    
                    textView.setTextColor(colors);
                    textView.setTypeface(Utils.DROID_SANS_BOLD);
                    
                    ViewHolder holder = new ViewHolder();
                    holder.title = (TextView)view.findViewById(R.id.title);
                    view.setTag(holder);
                }
            }		
            
            // Both layouts store a holder in the tag, so the title can be set here for either kind
            // of row.
            ViewHolder holder = (ViewHolder)view.getTag(); // cached holder            	
            holder.title.setText(item.getTitle());        
            
            return view;
        }  
        
        private class ViewHolder{                
            public TextView title;
            public TextView selectedTitle;
        }
        
        /**
         * Wraps the list background in a state list where pressed shows white and every other
         * state shows the downloaded background; the wild-card entry comes last because a
         * StateListDrawable uses the first entry that matches.
         */
        public void setDrawables(HashMap<String, Drawable> imageMap){
            this.background = imageMap.get("search_criteria.table_list_background");
            
            // set selected state for background
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFFFFFFF)); // white
            drawable.addState(StateSet.WILD_CARD, background);
            background = drawable;
            
            this.arrow = imageMap.get("search_criteria.disclosure_icon");
        }
        
        public String getTitle(){
            return title;
        }
    }
	
	/**
	 * Opening a subcategory always leads to items: tablets slide to the items pane, phones
	 * navigate to '#Items', and itemsModel loads the subcategory's items in both cases.
	 */
	private class SubcategoryItemListener implements AdapterView.OnItemClickListener {	    
	    @Override
	    public void onItemClick(AdapterView<?> list, View view, int position,
	            long id) {	        
	        IddxQueryListItem item = (IddxQueryListItem)subcategoryModel.getItem(position);
	        NotificationCenter.postNotification("iddx.browse_criteria", "criteria_view_name", item.getTitle());
	        if (Utils.isTablet()){
	            TextView textView = (TextView)IddxQueryView.this.view.findViewById(R.id.items_title);
	            textView.setText(item.getTitle());
	            showNext();
	        }
            else
                controller.processUrl(baseUrl + "#Items");
            itemsModel.refresh(item);
	    }
	}
	
	/**
	 * Adapter for the selectable items of a category or subcategory; selected rows show a check
	 * icon, and updateSelection toggles rows and requeries.
	 */
	private class ItemsModel extends BaseAdapter{
	    
	    private Drawable icon;
	    private Drawable background;

	    private IddxQueryListItem bioterrorism, immuno; // fixed items of the "other" category, reused across refreshes
	    private ArrayList<IddxQueryListItem> items;
	    /**
	     * Set from the category during refresh; when true, selecting one item clears the others.
	     */
	    private boolean singleSelect;
	    private String title;
	    private int count;
	    
	    @Override
	    public int getCount() {
	        return count;
	    }
	    
	    public int getViewTypeCount(){
	    	return 2; // default and a selected item
	    }
	    
	    /**
	     * The view type follows selection, matching the two looks getView builds.
	     */
	    public int getItemViewType(int position){
	    	IddxQueryListItem item = items.get(position);
	    	return item.isSelected() ? 1 : 0; // zero is default type
	    }
	    
	    public void setDrawables(HashMap<String, Drawable> imageMap){
	        this.icon = imageMap.get("search_criteria.criteria_selected_icon");
	        this.background = imageMap.get("search_criteria.table_list_background");
	        
	        // set selected state for background
	        StateListDrawable drawable = new StateListDrawable();
	        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFFFFFFF)); // white color for selected state
	        drawable.addState(StateSet.WILD_CARD, background);
	        background = drawable;
	    }
	    
	    /**
	     * Picks the source in the background: no item table uses the two fixed rows, a top-level
	     * category uses fillCategoryItems and a subcategory uses fillSubcategoryItems; merge then
	     * marks rows already chosen under the category's root item.
	     */
	    public void refresh(final IddxQueryListItem category){	        
	        AsyncTask<Void, Void, ArrayList<IddxQueryListItem>> refreshTask = new AsyncTask<Void, Void, ArrayList<IddxQueryListItem>>(){
                @Override
                protected ArrayList<IddxQueryListItem> doInBackground(
                        Void... params) {
                    title = category.getTitle();
                    ArrayList<IddxQueryListItem> results = new ArrayList<IddxQueryListItem>();
                    if (category.getItemTable() == null){
                        // no item table, use the fixed "other" items
                        fillOther(category, results);                     
                    }
                    else if (category.getParent() == null){
        	            queryModel.fillCategoryItems(category, results);
        	        }
        	        else {
        	            queryModel.fillSubcategoryItems(category, results);
        	        }
        	        merge(results, category.getRootItem());
        	        singleSelect = category.isSingleSelect();
                    return results;
                }
                
                @Override
                protected void onPostExecute(ArrayList<IddxQueryListItem> result){
                    // Items and count are swapped in on the UI thread before the list redraws.
                    items = result;
            	    count = items.size();
                    notifyDataSetChanged();
                }
            };
            refreshTask.execute();
	    }
	    
	    /**
	     * Toggles the row at index; if it became selected in a single-select list, every other
	     * selected row with a different id is cleared. E.g. with id 3 selected, tapping id 5
	     * leaves only id 5 selected.
	     */
	    public void updateSelection(final int index){	        
	        IddxQueryListItem item = items.get(index);
	        item.changeSelectedState(!item.isSelected());
	        if (item.isSelected() && singleSelect){
                for (IddxQueryListItem obj : items){
	                if (obj.isSelected() && obj.getId()!=item.getId()){
	                    obj.changeSelectedState(false);
	                }
	            }
            }
	        notifyDataSetChanged(); // change visible view
	        updateResults();
	    }
	    
	    /**
	     * Creates the two fixed rows once, with ids 0 and 1 and the first category passed as
	     * parent, and reuses them on later refreshes.
	     */
	    private void fillOther(final IddxQueryListItem category, ArrayList<IddxQueryListItem> results){
	        if (bioterrorism == null){
	            bioterrorism = new IddxQueryListItem("Bioterrorism");
	            bioterrorism.setId(0);
	            bioterrorism.setParent(category);
	            immuno = new IddxQueryListItem("Immunocompromised at Risk");
                immuno.setId(1);
                immuno.setParent(category);
	        }
	        // Both rows are cleared on each refresh so that merge alone decides which of them are
	        // selected.
	        bioterrorism.select(false); // unselect first
	        immuno.select(false);
	        
	        results.add(immuno);	        
            results.add(bioterrorism);

        }
	    
        /**
         * Marks each result whose id equals the id of any child of root, leaving unmatched rows as
         * they were; the cost is results times children, and a null child list leaves results
         * unchanged.
         */
        private void merge(ArrayList<IddxQueryListItem> results, IddxQueryListItem root){
        	ArrayList<IddxQueryListItem> items = root.getChildren();        	
        	if (items!=null){
				// set selected items
	        	for(IddxQueryListItem result : results){
					for(IddxQueryListItem item : items){
						if (result.getId() == item.getId()){
							result.select();
							break;
						}
					}
				}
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
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            IddxQueryListItem item = (IddxQueryListItem)items.get(position);
            
            // refresh view on type change
            if (convertView!=null){
            	ViewHolder holder = (ViewHolder)convertView.getTag();
            	if (holder.icon.getVisibility() == View.VISIBLE != item.isSelected())
            		view = null;
            }            
            
            // Colours and background are set only when a row is inflated, which is why a
            // mismatched recycled row is dropped above.
            if (view == null){                
                view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.iddx_query_category_item, parent, false);
                
                ImageView imageView = (ImageView)view.findViewById(R.id.right_icon);
                imageView.setImageDrawable(icon); // set checkbox icon
                imageView.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                TextView textView = (TextView)view.findViewById(R.id.title);
                textView.setTypeface(Utils.DROID_SANS_BOLD);
                
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.right_icon);
                holder.title = (TextView)view.findViewById(R.id.title);
                view.setTag(holder);
                
                // Selected rows use fixed colours with no pressed state; unselected rows get the
                // pressed-state text colours and a copy of the state-list background.
                if (item.isSelected()){
                    textView.setTextColor(0xFF2C5B78);
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                else{
                	// override default color to be gray
			        ColorStateList colors = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
			                                                                 StateSet.WILD_CARD }, 
			                                                   new int[] { 0xFF2C5B78, 0xFF6A6966 });
					textView.setTextColor(colors);
		            Utils.setBackground(view, background.getConstantState().newDrawable());
                }
            }
            
            ViewHolder holder = (ViewHolder)view.getTag(); // cached holder            	
            // set new category name
            holder.title.setText(item.getTitle());        
	        
            return view;
        }  
        
        private class ViewHolder{
            public ImageView icon;
            public TextView title;
        }
        
        /**
         * Get category or subcategory name (title)
         * @return category or subcategory name
         */
        public String getTitle(){
            return title;
        }
	}
	
	/**
	 * Posts add or delete according to the row's state before the toggle and uses its parent's
	 * title, so every item must have a parent; updateSelection then toggles the row and requeries.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {        
        @Override
        public void onItemClick(AdapterView<?> list, View view, int position,
                long id) {            
            IddxQueryListItem item = (IddxQueryListItem)list.getItemAtPosition(position);
            
            NotificationCenter.postNotification(item.isSelected() ? "iddx.delete_search_criteria" : "iddx.add_search_criteria",
                                                "criteria_group_name", item.getParent().getTitle(),
                                                "criteria_name", item.getTitle());            
            ((ItemsModel)list.getAdapter()).updateSelection(position);
        }
    }
     
	/**
	 * Turns both back buttons on again when an in-animation ends, undoing the disable in the back
	 * handler so a second tap cannot start a flip partway through a slide.
	 */
	private class TabletAnimationListener extends AnimationListenerAdapter {
        @Override
        public void onAnimationEnd(Animation animation) {
            subcategoryTitle.findViewById(R.id.subcategories_back).setEnabled(true);
            titleFlipper.findViewById(R.id.items_back).setEnabled(true);
        }
    }
}
