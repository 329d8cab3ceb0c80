/*
 * Decides when to show a subscription-expiry reminder as a modal HTML page. It also renders that
 * page from a downloaded template. The subscription end time, the saved subscription JSON, the
 * last threshold day and the last show time persist in private SharedPreferences. Those values are
 * updated by the "subscription.changed" notification and by each reminder display. Every
 * navigation that this controller does not handle, and that is not a modal transition, picks the
 * matching threshold from thresholds. That threshold's mode ("once", "once_a_day" or
 * "on_every_launch") decides whether its reminder_url is opened.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * <p>Checks the user subscription and shows a reminder about subscription expiration.</p>
 * 
 * <p>The <code>thresholds</code> section describes how often the reminder will be spawned (mode) on a 
 * certain days(days).</p> 
 */
public class SubscriptionReminderController extends AsynchronousController {
    
    
    private static final String PREFERENCES = "subscription_reminder";
    private static final String ENDS_AT_KEY = "ends_at";
    
    /**
     * Saves the latest subscription as JSON.
     */
    private static final String LAST_SUB_KEY = "last_subscription";
    private static final String LAST_THRESHOLD_DAYS = "last_threshold_days";
    private static final String LAST_SHOW_DATE = "last_show_date";
    
    private HtmlView htmlView;
    /**
     * Subscription end as epoch millis; -1 when unknown or inactive, which turns off threshold
     * checks.
     */
    private long endsAt = -1;
    private JSONArray thresholds;
    private JSONObject lastSubscription;
    /**
     * Set by launch notifications and cleared when a reminder is shown, so "on_every_launch" fires
     * at most once per launch.
     */
    private boolean appLaunched;
    
    public SubscriptionReminderController(NavigationManager manager) {
        super(manager, "application/x-subscription-remind+json");
    }

    @Override
    protected void init() throws Exception {
        // Restores persisted state so reminders keep working after a restart, before any
        // "subscription.changed" arrives.
        this.thresholds = Config.getArray(getAddress("thresholds"));
        
        NotificationCenter.addObserver(this, "subscription.changed", "onSubscriptionChanged");
        this.endsAt = prefs().getLong(ENDS_AT_KEY, -1);
        this.lastSubscription = getSavedtSubscription();
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
    }

    
    @Override
    protected void createView() {
        // The modal takes 60% of width and height on tablets and 80% otherwise, with the navbar
        // hidden.
        view = TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login, null);
        ((ModalLayout)view).setPercentageHeight(Utils.isTablet() ? 60 : 80);
        ((ModalLayout)view).setPercentageWidth(Utils.isTablet() ? 60 : 80);
        
        this.htmlView = (HtmlView) view.findViewById(R.id.html);
        this.htmlView.setController(this);
        this.htmlView.setHasIndicator(true);
        this.htmlView.showIndicator();
        this.htmlView.setBackgroundColor(Color.WHITE);
        view.findViewById(R.id.navbar).setVisibility(View.GONE);
        manager.getLayoutManager().setModal(view, this);
        
    }

    /**
     * Showing the reminder requests the template, then records the show time. Any non-modal
     * navigation that is not a reminder triggers a threshold check instead.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        boolean retVal = false;
        if (checkLink(response)) {
            retVal = true;
            this.resources = response.getResources();
            String templateUrl = Utils.realUrl(resources.getString("template_url"), response.getURL());
            this.addAsynchronousRequest(templateUrl, "template", null);
            this.downloadAdditionalResources();
            
            saveLastShowDate();
            
        }else if (!LayoutManager.isTransitionModal(response.state)){
            checkThresholds();
        }
        return retVal;
    }
    
    /**
     * Called on every non-modal navigation this controller does not handle.
     * It determines whether the reminder should be spawned. Or not.
     */
    private void checkThresholds(){
        if (endsAt > 0){
            
            // Whole days left, truncated, plus one. For example, 36 hours gives 1 + 1 = 2, and 12
            // hours gives 0 + 1 = 1.
            int days = (int) ((endsAt - System.currentTimeMillis()) / (24 * 3600 * 1000L)) + 1;
            Logger.log("Days remaining: " + days, "auto_sub");
            JSONObject threshold = null;
            
            // Walks the thresholds in array order and keeps the last one before the first entry
            // whose days is below the remaining days. With days 30, 7 and 1 and 5 days left, 30
            // and 7 are kept in turn, then 1 stops the loop, so 7 is chosen. If the first entry is
            // already below, nothing is chosen.
            for (int i=0;i<thresholds.size();i++){
                JSONObject thr = thresholds.getJSONObject(i);
                if ( days > thr.getInt("days"))
                    break;
                
                threshold = thr;
            }
            
            if (threshold == null)
                return;
            
            syncThreshold(threshold);
            
            String mode = threshold.getString("mode");
            boolean reminderCanBeShown = false;
            
            // An unknown mode leaves reminderCanBeShown false.
            switch(mode){
            case "once": reminderCanBeShown = canShowOnce();break;
            case "once_a_day": reminderCanBeShown = canShowToday();break;
            case "on_every_launch": reminderCanBeShown = appLaunched;break;
           
            }
            
            if (reminderCanBeShown)
                this.manager.handleUrl(threshold.getString("reminder_url"), true);
            
            
        }
        
    }
    
    /**
     * Checks if threshold is the same. If we came to another threshold (or new period) since the last reminder spawn,
     * we need to reset the 'reminder was shown' indicator. This is needed only for 'once' and 'once_a_day'
     */
    private void syncThreshold(JSONObject threshold){
        int reminderDay = threshold.getInt("days");
        int prevDay = prefs().getInt(LAST_THRESHOLD_DAYS, -1);
        
        // Moving to a different threshold removes the last show date, so "once" and "once_a_day"
        // can fire again for it.
        if (reminderDay != prevDay){
            prefs().edit().remove(LAST_SHOW_DATE).apply();
            prefs().edit().putInt(LAST_THRESHOLD_DAYS, reminderDay).apply();
            
        }
        
    }
    
    /**
     * Should be called if reminder is already spawned.
     */
    private void saveLastShowDate(){
        // Also clears appLaunched, so "on_every_launch" waits for the next launch notification.
        prefs().edit().putLong(LAST_SHOW_DATE, System.currentTimeMillis()).apply();
        this.appLaunched = false;
    }
    
    
    private boolean canShowOnce(){
        long lastShow = prefs().getLong(LAST_SHOW_DATE, -1);
        return lastShow < 0;
    }
    
    
    /**
     * Compares only day-of-month and month of the last show time and now. A missing or
     * non-positive saved time allows showing.
     */
    private boolean canShowToday(){
        long lastShow = prefs().getLong(LAST_SHOW_DATE, -1);
        if (lastShow > 0){
            Calendar lastShowDate = GregorianCalendar.getInstance();
            lastShowDate.setTimeInMillis(lastShow);
            int lastDay = lastShowDate.get(Calendar.DAY_OF_MONTH);
            int lastMonth = lastShowDate.get(Calendar.MONTH);
            lastShowDate.setTimeInMillis(System.currentTimeMillis());
            int currDay = lastShowDate.get(Calendar.DAY_OF_MONTH);
            int currMonth = lastShowDate.get(Calendar.MONTH);
            
            return lastDay !=currDay || lastMonth != currMonth;
        }
        
            
        return true;
    }
    
    private JSONObject getSavedtSubscription(){
        String last = prefs().getString(LAST_SUB_KEY, null);
        return last!=null ? new JSONObject(last) : null;
    }
    
    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        HtmlView view = this.htmlView;
        AsyncState templateState = getAsyncState("template");
        if (view != null && templateState != null){
            String template = (String)templateState.value;
            long remainingDays = 0;
            // remainingDays stays 0 unless the saved subscription is active. Otherwise it uses the
            // same truncate-plus-one day count as checkThresholds.
            if (lastSubscription.optBoolean("is_active")){
                long endDate = lastSubscription.getLong("end_date");
                remainingDays = (endDate - System.currentTimeMillis()) / (24 * 3600 * 1000L) + 1;
            }
            
            // The template sees the saved subscription, the day count, and whether the count is
            // above one.
            JSONObject data = new JSONObject("releated_subscription", this.lastSubscription , 
                    "remaining_days", remainingDays, "is_plural", remainingDays>1);
            String html = this.renderTemplate(template, data);
            view.loadDataWithBaseUrl(templateState.response.getURL(), html);
            
        }
        
    }
    
    public void onSubscriptionChanged(NotificationCenter.AppMessage message){
        // Clearing every preference resets the threshold and show-date tracking along with the old
        // subscription. commit writes the new values synchronously.
        prefs().edit().clear().apply();
        JSONObject subscription = (JSONObject)message.extra.get("subscription");
        this.lastSubscription = subscription;
        boolean isActive = subscription.optBoolean("is_active");
        this.endsAt = -1;
        if (isActive){
            // Only an active subscription gets an end date; otherwise endsAt stays -1 and no
            // reminder is checked.
            this.endsAt = subscription.optLong("end_date", -1);
        }
        
        prefs().edit().putLong(ENDS_AT_KEY, this.endsAt)
               .putString(LAST_SUB_KEY, subscription.toString()).commit();
    }
    
    
    private static SharedPreferences prefs(){
        return TroposphereActivity.getActivity().getSharedPreferences(SubscriptionReminderController.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        this.htmlView = null;
        this.view = null;
        this.resources = null;
        
    }
    
    @Override
    public void processUrl(String url){
        String fragment = Utils.getFragment(url);
        // A fragment starting with "Cancel" closes the reminder modal; all other URLs go to the
        // base handling.
        if (fragment != null && fragment.startsWith("Cancel")){
            this.manager.getLayoutManager().removeModal();
            return;
        }else {
            super.processUrl(url);
        }
    }
    
    public void onAppLaunch(){
        this.appLaunched = true;
    }
}
