/*
 * Keeps one process-wide subscription chosen from what several store controllers report, and
 * publishes it in Environment under "subscription". Stores register with addStore and report
 * through updateSubscription; the first active subscription in registration order wins, and if
 * none is active the last store's is used. setEnvSubscription copies the value and adds formatted
 * dates. When asked, and only if the value changed, it also saves it to private preferences and
 * posts change notifications. getInstance resets stores and reports whenever the current activity
 * differs from the one seen last.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

public class SubscriptionManager {
    
    private static final String HAD_ACTIVE = "had_active";
    private static final String PREFERENCES_KEY = "subscription_manager";
    
    private final ArrayList<Controller> stores = new ArrayList<Controller>();
    private final JSONObject info = new JSONObject();
    private TroposphereActivity activity;

    /**
     * Registers onHadActiveSubscription by name for "subscription.had_active", then restores the
     * saved subscription into Environment without saving or notifying again.
     */
    private SubscriptionManager() {
        activity = TroposphereActivity.getActivity();
        
        try {
            NotificationCenter.addObserver(this, "subscription.had_active", "onHadActiveSubscription");
        } catch (NoSuchMethodException nsme) {}
        
        String tmp = prefs().getString("subscription", null);
        JSONObject sub = tmp == null 
                ? Utils.mapFromArray("is_active", false)
                : new JSONObject(tmp);
        setEnvSubscription(sub, false);
    }
    
    /**
     * The instance is built on the first getInstance call, under the JVM's class initialization
     * locking.
     */
    private static final class InstanceHolder {
        public static final SubscriptionManager manager = new SubscriptionManager();
    }
    
    private void clear() {
        stores.clear();
        info.clear();
        activity = TroposphereActivity.getActivity();
    }
    
    private void setEnvSubscription(JSONObject sub, boolean set) {
        sub = Utils.deepCopy(sub == null 
               ? Utils.mapFromArray("is_active", false)
               : sub);
        
        if (sub.containsKey("start_date")) {
            long date = sub.getLong("start_date");
            sub.put("start_date_formatted", Utils.formatDate(date));
        }
        if (sub.containsKey("end_date")) {
            sub.put("end_date_formatted", Utils.formatDate(sub.getLong("end_date")));
        }
        
        Environment env = Environment.getInstance();
        JSONObject old_sub = env.optJSONObject("subscription");
        
        env.put("subscription", sub);
        
        if (set && isNewSubDifferent(sub, old_sub)) {
            prefs().edit().putString("subscription", sub.toString()).commit();
            NotificationCenter.postNotification("subscription.changed", "subscription", sub);
            NotificationCenter.postNotification("background_update.begin"); // making sure that display will be reloaded
        }
        
        // had_active is added after the comparison and the save, so it is never written into the
        // saved "subscription" string.
        sub.put(HAD_ACTIVE, prefs().getBoolean(HAD_ACTIVE, false));
    }
    
    /**
     * Only the keys of newSub are checked, so a key present only in oldSub does not count as a
     * change; a null oldSub always does.
     */
    private boolean isNewSubDifferent(JSONObject newSub, JSONObject oldSub) {
        if (oldSub == null) {
            return true;
        }
        for (String key : newSub.keySet()) {
            Object value1 = newSub.get(key);
            Object value2 = oldSub.get(key);
            if (value1 == null && value2 == null)
                continue;
            if (value1 == null || value2 == null)
                return true;
            if (!value1.equals(value2)) {
                return true;
            }
        }
        return false;
    }
    
    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }
    
    public void addStore(Controller store) {
        if (!stores.contains(store)) {
            stores.add(store);
        }
    }
    
    /**
     * Reports are keyed by class simple name. If a store ahead of the first active one has not
     * reported yet, the method returns without any change, so the result waits for earlier stores.
     * Reaching the fallback means every registered store has reported, which needs at least one
     * store to have been added.
     */
    public void updateSubscription(Controller store, JSONObject sub) {
        info.put(store.getClass().getSimpleName(), sub);
        
        for (Controller ctlr: stores) {
            
            String name = ctlr.getClass().getSimpleName();
            
            JSONObject subscr = info.optJSONObject(name);
            
            if (subscr == null) {
                return;
            }
            
            if (subscr.optBoolean("is_active", false)) {
                setEnvSubscription(subscr, true);
                return;
            }
        }
        
        // no subscription is active, so the last store's one is used
        
        Controller ctlr = stores.get(stores.size()-1);
        
        String name = ctlr.getClass().getSimpleName();
        
        JSONObject done = info.getJSONObject(name); 
        
        setEnvSubscription(done, true);
    }
    
    /**
     * Compares the activity by identity. On a new activity the store list and reports are dropped,
     * while Environment and preferences keep the last subscription.
     */
    public static SubscriptionManager getInstance() {
        SubscriptionManager manager = InstanceHolder.manager;
        
        if (manager.activity != TroposphereActivity.getActivity()) {
            manager.clear();
        }
        
        return manager;
    }
    
    /**
     * Stored separately from the subscription; setEnvSubscription merges it in on each later call.
     */
    public void onHadActiveSubscription() {
        prefs().edit().putBoolean(HAD_ACTIVE, true).commit();
    }
}
