package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BasicHtmlLayout;
import com.ralnotor.troposphere.views.HtmlView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class MyCmeOverviewController extends AsynchronousController<BasicHtmlLayout> {
	
	private HtmlView navbarHtmlView;
	private HtmlView overviewHtmlView;
	private String overviewTemplateURL;
	private String navBarTemplateURL;
	private JSONObject course;
	/**
	 * Template context kept across renders; updateState refills it and cancelDownloadingResources
	 * clears it.
	 */
	private final JSONObject dct;
	private String location;
	/**
	 * Set only after a handled jump; onLogin renders only when it is non-null.
	 */
	private CacheResponse lastRequest;
	
	public MyCmeOverviewController(NavigationManager manager) {
		super(manager, "application/x-troposphere-mycmeoverview+json");
		
		dct = new JSONObject();
	}

	@Override
	public void init() throws Exception {
		navBarTemplateURL = Config.getURL(getAddress("navbar_template"));
		overviewTemplateURL = Config.getURL(getAddress("overview_template"));
		
		// onLogin is found by reflection, so it must stay public and take no parameters.
		Method invalidateMethod = MyCmeOverviewController.class.getMethod("onLogin");
		
		NotificationCenter.addObserver(this, invalidateMethod, "haymarket.login");
		NotificationCenter.addObserver(this, invalidateMethod, "haymarket.registration");
		NotificationCenter.addObserver(this, invalidateMethod, "haymarket.logout");
	}
	
	@Override
	protected void createView() {
		view = new BasicHtmlLayout(TroposphereActivity.getActivity(), this);
		navbarHtmlView = view.getNavbarView();
		overviewHtmlView = view.getHtmlView();
		view.setNavbarHeight(Config.getString(getAddress("navbar_height")));
	}
	
	@Override
	public void destroyResources() {
	    super.destroyResources();
	    
	    view = null;
	    overviewHtmlView = null;
	    navbarHtmlView = null;
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		boolean handled;
		
		if (!checkLink(response)) {
			handled = false;
		} else {
			location = response.getLocation();

			// Must run before isListed, which compares against this course's Id.
			getCourse(response);
			
			if (isListed("bookmarked")) {
				NotificationCenter.postNotification("mycme_overview.bookmarked_location_visited");
			}
			
			addAsynchronousRequest(navBarTemplateURL, "navbar");
			addAsynchronousRequest(overviewTemplateURL, "template");
			
			downloadAdditionalResources();
			
			manager.getLayoutManager().setMainView(view);

			lastRequest = response;
			
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
	    // Matches by exact URL; every other response is treated as the overview template.
	    if (response.getURL().equals(navBarTemplateURL)) {
			JSONObject navbarCtx = new JSONObject(
					"title", Config.getString(getAddress("lang.label.course_overview")),
					"left_button", new JSONObject(
							"label", Config.getString(getAddress("lang.label.back")),
							"style", "back",
							"url", "http://troposphere/history/back"));
			
			// The progress block is added only when a progress value exists for this course Id.
			Number progress = Utils.getMyCmeCourseProgress(course.getInt("Id"));
			
			if (progress != null) {
				navbarCtx.put("Progress", new JSONObject("Amount", progress));
			}
			
			String template = response.getStringValue();
			String html = renderTemplate(template, navbarCtx);
			
			navbarHtmlView.loadDataWithBaseUrl(location, html);
		} else {
			String template = renderTemplate(response.getStringValue(), dct);
	        overviewHtmlView.loadDataWithBaseUrl(location, template);
	    }
	    
	    super.resourceDownloaded(response);
	}
		
	private boolean render() {            
        updateState();
        
        // Reads the overview template kept in responseMap under its URL; updateState first
        // refreshes the login and list flags.
        String overview = renderTemplate(responseMap.get(overviewTemplateURL).getStringValue(), dct);
        
        loadData(location, overviewHtmlView, overview);

        return true;
	}
	
	private void getCourse(CacheResponse response) {
		course = response.getResources();

		HashMap<String, Object> overview = (HashMap<String, Object>) course.get("Overview");
		
		// The value is scaled by 1000 before formatting, e.g. 1500000000 becomes 1500000000000.
		// The overview map is changed in place, so the formatted dates reach dct through putAll.
		long publishDate = ((Number) overview.get("PublishDate")).longValue() * 1000L;
		
		overview.put("PublishDateFormatted", Utils.formatDate(publishDate));

		overview.put("ExpirationDateFormatted", Utils.formatDate(((Number) overview.get("ExpirationDate")).longValue() * 1000L));		
		
		updateState();
	}
	
	private void updateState() {
		Utils.processMyCMECourse(course);
		
		// Copies course keys to the top level of dct; keys from an earlier course that the new one
		// lacks stay in place.
		dct.putAll(course);
        
        dct.put("is_bookmarked", isListed("bookmarked"));
        dct.put("is_logged_in", Utils.getUserId() != null);
        dct.put("is_in_progress", isListed("in_progress"));
	}
	
	/**
	 * Toggles the course: an entry with the same Id is removed, otherwise the course is inserted
	 * at the front. A null body starts from an empty list, so the course is added.
	 */
	private void updateBookmarked() {
		String userId = Utils.getUserId();
		String url = "http://localstorage/mycme/user/" + (userId == null ? "anonymous" : userId) + "/bookmarked";
		
		resourcePut(url, new ResourceUpdater() {
			
			@Override
			public byte[] updateResource(byte[] body) {
				ArrayList<Object> lst;
				
				if(body == null) {
					lst = new ArrayList<Object>();
				}
				else {
					lst = new JSONArray(new String(body));
				}
				
				boolean add = true;
				
				for(Object item : lst) {
					if(((HashMap<String, Object>) item).get("Id").equals(course.get("Id"))) {
						lst.remove(item);
						
						add = false;
						
						break;
					}
				}
				
				if(add) {
					lst.add(0, course);
				}
				
				return Utils.list2json(lst).toString().getBytes();
				
			}
		});
	}

	private boolean isListed(String list) {
		String userId = Utils.getUserId();
		String url = "http://localstorage/mycme/user/" + (userId == null ? "anonymous" : userId) + "/" + list;
		byte[] data;
		boolean listed = false;
		
		// Missing data, an empty body or unparseable JSON all count as not listed.
		if (((data = requestData(url, null)) != null) && (data.length != 0)) {
			ArrayList<Object> bookmarked;
			
			try { 
				bookmarked = new JSONArray(new String(data));
			} catch (JSONException e) { 
				return listed;
			}

			for(Object item : bookmarked) {
				if(((HashMap<String, Object>) item).get("Id").equals(course.get("Id"))) {
					listed = true;
					break;
				}
			}
		}
		
		return listed;

	}
	
	public void processUrl(String url) {
		if (url.contains("#ToggleBookmark")) {
			updateBookmarked();
			
			// Re-reads storage after the write; the notification is posted only when the course
			// was added.
			boolean isBookmarked = isListed("bookmarked");
			
			dct.put("is_bookmarked", isBookmarked);
			
			if (isBookmarked) {
				NotificationCenter.postNotification("mycme_overview.bookmark_added");
			}
			
			render();
		} else {
			super.processUrl(url);
		}
	}
	
	public void onLogin() {
		// Re-renders only when a page was shown and its views are still alive.
		if(lastRequest != null && course != null && overviewHtmlView != null) {
			render();
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
	    super.cancelDownloadingResources();
	    
	    view = null;
		navbarHtmlView = null;
		overviewHtmlView = null;
		dct.clear();
		course = null;
	}
}
