/*
 * Sends analytics events to Flurry. init ties session start and end to app launch and exit
 * notifications, and subscribes onMessage to each configured app message whose "track" flag is
 * true. handleJump also tracks the "flurry" metadata of each response. Each trackEvent starts an
 * AsyncTrack thread that waits 400 ms, renders "vars" templates against the environment plus
 * message extras, and logs each event whose condition holds. lastTimedEvent is shared by these
 * threads, so each timed event ends the previous one.
 */
package com.ralnotor.troposphere.core.controllers;

import com.flurry.android.FlurryAgent;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class FlurryAnalyticsController extends Controller {

	private class AsyncTrack extends Thread {
		
		private final JSONObject event_dict;
		private final HashMap<String, Object> params;
		
		public AsyncTrack(JSONObject event, HashMap<String, Object> params) {
			event_dict = event;
			this.params = params;
		}
		
		@Override
		public void run() {
			// Tracking is on unless the event dictionary sets "track" to false.
			if(event_dict.optBoolean("track", true)) {
				try {
					// wait a little before tracking
					Thread.sleep(400);
				} catch (InterruptedException e1) { }
				
				JSONObject vars = event_dict.optJSONObject("vars");
				JSONObject result_dictionary = null;
				
				// Message extras are copied over the environment values, so an extra wins on a
				// shared key.
				HashMap<String, Object> env = new HashMap<String, Object>();
				Environment.getInstance().copyTo(env);
				if(params != null) {
					env.putAll(params);
				}
				
				if(vars != null) {
					// Escaped slashes in the JSON text are turned back into plain slashes before
					// rendering, and the rendered text is parsed back into JSON.
					String temp = vars.toString().replace("\\/","/");
					temp = renderTemplate(temp, env);
					result_dictionary = new JSONObject(temp);
				}
				
				if(result_dictionary == null) {
					result_dictionary = new JSONObject();
				}
				
				JSONArray events = event_dict.getJSONArray("events");
				
				for(int i = 0; i < events.length(); ++i) {
					JSONObject event = events.getJSONObject(i);
					
					Object condition = event.opt("condition");
					boolean send = false;
					// No condition sends the event, and a Boolean true sends it. A string names an
					// environment variable that must hold Boolean true; for example, "logged_in"
					// sends only if env maps "logged_in" to true. Any other value skips the event.
					if(condition == null) {
						send = true;
					}
					else if(condition instanceof Boolean && ((Boolean)condition)) {
						send = true;
					}
					else if(condition instanceof String) {
						// look the variable up in the environment
						condition = env.get(condition);
						if(condition instanceof Boolean && ((Boolean)condition)) {
							send = true;
						}
					}
					if(send) {
						// End previously logged timed event
						boolean isTimed = event.optBoolean("is_timed", true);
						if(isTimed) {
							if(lastTimedEvent != null) {
								FlurryAgent.endTimedEvent(lastTimedEvent);
							}
							lastTimedEvent = event.optString("name");
						}
						
						// log pageview
						if(event.optBoolean("is_pageview", true)) {
							FlurryAgent.onPageView();
						}
						
						// render event vars
						JSONObject additional_vars = event.optJSONObject("vars");
						if(additional_vars != null) {
							String temp = additional_vars.toString().replace("\\/","/");
							temp = renderTemplate(temp, env);
							// These vars are merged into result_dictionary, which is kept across
							// loop iterations, so later events in the list also carry earlier
							// events' vars.
							result_dictionary.putAll(new JSONObject(temp));
						}
						
						// log the event
						HashMap<String, String> out = new HashMap<String, String>(result_dictionary.size());
						// Each value is converted to a string, because the event parameters are a
						// String-to-String map.
						for(String key : result_dictionary.keySet()) {
							out.put(key, result_dictionary.getString(key));
						}
						FlurryAgent.logEvent(event.getString("name"), out, isTimed);
					}
				}
			}
		}
		
	}
	
	/**
	 * Name of the most recent timed event, ended when the next timed event is logged.
	 */
	private String lastTimedEvent;
	
	public FlurryAnalyticsController(NavigationManager manager) {
		super(manager);
	}

	public class FlurryManager {
		
		public void startFlurry() {
			String key = Config.getString(getAddress("android.api_key"));
			FlurryAgent.onStartSession(TroposphereActivity.getActivity(), key);
			FlurryAgent.setLogEnabled(Utils.isLoggingEnabled());
			FlurryAgent.setLogEvents(Utils.isLoggingEnabled());
		}
		
		public void endFlurry() {
			FlurryAgent.onEndSession(TroposphereActivity.getActivity());
		}
		
	}
	
	@Override
	protected void init() throws Exception {
	    
	    FlurryManager flurryManager = new FlurryManager();
		
		// No-argument methods are looked up by reflection so NotificationCenter can call them on
		// flurryManager.
		Method start = FlurryManager.class.getMethod("startFlurry", NotificationCenter.EMPTY_PARAM);
		Method end = FlurryManager.class.getMethod("endFlurry", NotificationCenter.EMPTY_PARAM);
		
		// start
		NotificationCenter.addObserver(flurryManager, start, "app.launch");
		NotificationCenter.addObserver(flurryManager, start, "app.launch_from_background");
		
		JSONObject messages = Config.getJSONObject(getAddress("app_messages"));
		
		Method method = FlurryAnalyticsController.class.getMethod("onMessage", NotificationCenter.SUPPORTED_PARAM_TYPES);
		
		// Only messages with "track" true are subscribed. onMessage then reads the same config
		// entry again by message name.
		for(String key : messages.keySet()) {
			if(messages.getJSONObject(key).optBoolean("track")) {
				NotificationCenter.addObserver(this, method, key);
			}
		}
		
		// end
		NotificationCenter.addObserver(flurryManager, end, "app.exit");
		NotificationCenter.addObserver(flurryManager, end, "app.exit_to_background");
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		JSONObject events = response.getMetadata().optJSONObject("flurry");
		if(events != null) {
			trackEvent(events, null);
		}
		// Tracking starts in the background, and the jump is never claimed.
		return false;
	}

	public void onMessage(NotificationCenter.AppMessage msg) {
		JSONObject app_messages = Config.getJSONObject(getAddress("app_messages"));	
		JSONObject dict = app_messages.getJSONObject(msg.name);
		trackEvent(dict, msg.extra);
	}
	
	private void trackEvent(JSONObject event_dict, HashMap<String, Object> params) {
		// each tracking request runs on its own thread
		new AsyncTrack(event_dict, params).start();
	}
}
