/*
 * Keeps one external subscription record with SubscriptionManager, which gets this controller as
 * one of its stores during init. It asks a configured web service whether the user has an active
 * subscription, first in init and then whenever the app returns from the background or an
 * `ags.login` or `ags.logout` notification is posted. If the reply has an entry for the configured
 * product, an active external subscription with start and end times is reported. Two specific
 * error codes, or an exception while reading the reply, report it as inactive. Any other outcome
 * leaves the last reported state unchanged.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SubscriptionManager;
import com.ralnotor.troposphere.utils.Utils;

import java.text.SimpleDateFormat;

import org.jsonmap.JSONObject;

/**
 * Controller responsible for checking for a valid subscription based on 
 * a real-time call to an AGS web service using the user's authenticated
 * session and whether they are a paying AGS subscriber.
 * 
 */
public class AGSStoreController extends Controller {
	
	/**
	 * Constructs controller
	 * 
	 * @param manager
	 *            navigation manager
	 */
	public AGSStoreController(NavigationManager manager) {
		super(manager);		
	}

	@Override
	protected void init() throws NoSuchMethodException {
		// The store must be registered before the first check, because `updateSubscription` is
		// called with this controller as the store.
		SubscriptionManager.getInstance().addStore(this);
		
		NotificationCenter.addObserver(this, "app.launch_from_background", "checkSubs");
		NotificationCenter.addObserver(this, "ags.login", "checkSubs");
		NotificationCenter.addObserver(this, "ags.logout", "checkSubs");
		this.checkSubs();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		// This controller never takes part in navigation, so every jump is declined.
		return false;
	}
	
	public void checkSubs() {
		// The service address is resolved in three steps: the config address, then the URL from
		// config, then the template rendered with no extra data.
		String subs_ws = this.getAddress("subscriptions_ws");
        subs_ws = Config.getURL(subs_ws);
        subs_ws = this.renderTemplate(subs_ws, null);
        
		AsyncRequest request = new AsyncRequest(subs_ws,
		new WebCache.AsyncRequestListener() {
			@Override
			public void requestFinished(CacheResponse response) {
				if(response.getStatusCode() == 200) {
					try {
						JSONObject resp = response.getResources();
						String product_id =  Config.getURL(AGSStoreController.this.getAddress("ags_product_id"));
						// The lookup path is built from the product id; for product id `p1` it
						// reads `response.subscriptions.p1` from the reply.
						JSONObject subscription = (JSONObject)Utils.getFromMap(
								String.format("response.subscriptions.%s", product_id), 
								resp);
						if(subscription != null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							// A value of -1 stays in place when the date is missing or empty.
							long start_date = -1;
							long end_date = -1;
							String temp = subscription.optString("start_date", null);
							if(!TextUtils.isEmpty(temp))
								start_date = sdf.parse(temp).getTime();
							temp = subscription.optString("end_date", null);
							if(!TextUtils.isEmpty(temp))
								end_date = sdf.parse(temp).getTime();
							JSONObject sub = Utils.mapFromArray(
								"is_active", true, 
								"is_external", true,
								"start_date", start_date,
								"end_date", end_date);
							SubscriptionManager.getInstance().updateSubscription(
									AGSStoreController.this, sub);
							NotificationCenter.postNotification("subscription.had_active");
							// Returning here skips the inactive update at the end of the method.
							return;
						}
						//If the error is a no active subscription found
						else if(resp.containsKey("error")) {
							int error_code = resp.getJSONObject("error").optInt("code");
							// Only these two codes count as no active subscription; any other
							// error code returns without changing the recorded state.
							if(!(error_code == 40320 ||error_code == 40321))
							{
								//sometimes we'll get some kind of random error
								//do not treat as if it is a no active subscription
								return;
							}
						}
					} catch(Exception e) {
						// After an exception, control falls through to the update below, so the
						// subscription is recorded as inactive.
						Logger.error("Unable to get subscription",e, "ags_store");
					}
					//no active subscription found
					SubscriptionManager.getInstance().updateSubscription(
							AGSStoreController.this,
							Utils.mapFromArray("is_active", false));
				}
			}
			
			@Override
			public void requestFailed(CacheResponse response) {
				
			}
			
			@Override
			public void requestCancelled() {
				
			}
		});
		WebCache.getInstance().get(request);
	}

}
