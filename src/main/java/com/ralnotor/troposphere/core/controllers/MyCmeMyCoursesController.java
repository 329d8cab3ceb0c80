package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class MyCmeMyCoursesController extends AsynchronousController<IndicatorContainer> {
	
	/**
	 * Each mode picks a template flag; BOOKMARKED and IN_PROGRESS also pick a storage path segment
	 * for the course list.
	 */
	enum VIEW_MODE {IN_PROGRESS, PAID, BOOKMARKED};
		
	/**
	 * Current tab, read by the renderers on both the UI thread and RenderThread; reset to
	 * IN_PROGRESS on each jump.
	 */
	private VIEW_MODE mode;
	private String location;
	/**
	 * cancelDownloadingResources releases ten permits on it when it is non-null, then drops it.
	 */
	private Semaphore sync;
	/**
	 * True after a #Edit link and false after #StopEdit or a new jump; while true, module links
	 * containing #DeleteFrom remove a course instead of switching tab.
	 */
	private boolean editMode;
		
	public MyCmeMyCoursesController(NavigationManager manager) {
		super(manager, "application/x-mycme-mycourses+json");
	}
	
	@Override
	public void init() throws Exception {
		// copyCourses is found by reflection, so it must stay public and take no parameters, or
		// getMethod throws and init fails.
		Method refreshMethod = MyCmeMyCoursesController.class.getMethod("copyCourses");
		// After login or registration, lists saved while anonymous are moved into the user's
		// storage.
		NotificationCenter.addObserver(this, refreshMethod, "haymarket.login");
		NotificationCenter.addObserver(this, refreshMethod, "haymarket.registration");
	}
	
	@Override
	protected void createView() {
		// The inflated layout must hold the html, menu and navbar HtmlViews; only the main html
		// view shows the indicator and scrolls.
		view = (IndicatorContainer) TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.courses, null);
		((HtmlView) view.findViewById(R.id.html)).setController(this).setHasIndicator(true);
		((HtmlView) view.findViewById(R.id.menu)).setController(this).setScrollEnabled(false);
		((HtmlView) view.findViewById(R.id.navbar)).setController(this).setScrollEnabled(false);
	}
	
	public void destroyResources() {
	    super.destroyResources();
	    
	    view = null;
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		boolean handled = false; 
		
		if (checkLink(response)) {			
			editMode = false;
			mode = VIEW_MODE.IN_PROGRESS;
			// Runs after forcing IN_PROGRESS, so a #Bookmarked or #Paid fragment in baseUrl
			// overrides the default tab.
			setMode(baseUrl);
				
			// Used as the base URL for every later loadData call.
			location = response.getLocation();
			
			view.showIndicator();
			
			loadTemplates();
			
			manager.getLayoutManager().setMainView(view);
			
			handled = true;
		}
		
		return handled;
	}

	private void loadTemplates() {
		
	    // Template paths are resolved against baseUrl; the friendly names navbar, menu, listing
	    // and user_data are the keys the render methods later read through getAsyncState.
	    String navbarTemplateUrl = Utils.realUrl(resources.searchString("nav_bar.template"), baseUrl);
		String courseListingTemplateUrl = Utils.realUrl(resources.searchString("course_listing.template"), baseUrl);
		String menuTemplateUrl = Utils.realUrl(resources.searchString("menu.template"), baseUrl);

		addAsynchronousRequest(navbarTemplateUrl, "navbar");
		addAsynchronousRequest(menuTemplateUrl, "menu");
		addAsynchronousRequest(courseListingTemplateUrl, "listing");
		
		String userId = Utils.getUserId(true);
		
		// Account data is requested only for a known user; without it getPaidActivities returns
		// null.
		if (userId != null) {
			String accountUpdateWs = resources.searchString("account_update_ws");
			
			accountUpdateWs = renderTemplate(accountUpdateWs, new JSONObject("user_id", userId));
			
			addAsynchronousRequest(accountUpdateWs, "user_data");
		}
		
		// Starts the queued requests, so it must follow every addAsynchronousRequest call above.
		downloadAdditionalResources();
	}
	
	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
	    super.resourceDownloaded(response);
	    
		// The listing is not rendered here because it also needs user_data; it waits for
		// resourcesDownloaded.
		if(isFriendlyNameOfUrl("navbar", response.getURL())) {
			renderNavBar();
		}
		else if(isFriendlyNameOfUrl("menu", response.getURL())) {
			renderMenu();
		}
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
	    
	    renderViewPart(mode);	
	}	
	
	@Override
	public synchronized void cancelDownloadingResources() {
	    super.cancelDownloadingResources();
	    view = null;
        view = null;
        
        // Releasing permits wakes any thread blocked in acquire on this semaphore.
        if(sync != null) {
            sync.release(10);
        }
        
        sync = null;
	}	
	
	@Override
	public void processUrl(String url) {
	    // Module links run off the UI thread because deleteFrom and renderViewPart read and write
	    // the web cache directly.
	    if(url.startsWith("http://module")) {
	        new RenderThread(url).start();
        }
        else {
    		// Only bookmarked and in-progress taps post a notification; paid taps just navigate.
    		switch (mode) {
                case BOOKMARKED:
                    NotificationCenter.postNotification(
                            "mycme_my_courses.my_queue_open", 
                            "activity_id", 
                            getCourseId(url));
                    break;
                case IN_PROGRESS:
                    NotificationCenter.postNotification(
                            "mycme_my_courses.in_progress_open", 
                            "activity_id", 
                            getCourseId(url));
                    break;
            }
            
            super.processUrl(url);
        }
	}

	private String getCourseId(String url) {
        Pattern pattern = Pattern.compile(".*?(\\d+).json");
        Matcher matcher = pattern.matcher(url);
        
        return matcher.matches() ? matcher.group(1) : null;
    }
	
	 private void renderNavBar() {		
        HashMap<String, Object> ctx = new HashMap<String, Object>();

        ctx.put("title", Config.getString(getAddress("lang.label.my_courses")));
        
        // The paid tab gets no right button; the others show Edit or Done, linking to #Edit or
        // #StopEdit.
        if (mode != VIEW_MODE.PAID) {
	        HashMap<String, Object> rightButton = new HashMap<String, Object>();
	        
	        rightButton.put("label", Config.getString(getAddress(editMode ? "lang.label.done" : "lang.label.edit")));
	        rightButton.put("url", "tropo://module/" + (editMode ? "#StopEdit" : "#Edit"));
	        
	        ctx.put("right_button", rightButton);
        }
        
        // RenderThread calls this again after a mode or edit change, reusing the template already
        // stored under navbar.
        String template = (String) getAsyncState("navbar").value;
        String html = renderTemplate(template, ctx);
                
        loadData(html, R.id.navbar);
    }
	 
	private void renderMenu() {
        HashMap<String, Object> ctx = new HashMap<String, Object>();
        
        // The single flag marks which tab the menu template shows as active.
        switch (mode) {
        case BOOKMARKED:
            ctx.put("bookmarked_listing", true);
            break;
        case IN_PROGRESS:
            ctx.put("in_progress_listing", true);
            break;
        case PAID:
            ctx.put("paid_listing", true);
            break;
        }
        
        String template = (String) getAsyncState("menu").value;
        String html = renderTemplate(template, ctx);

        loadData(html, R.id.menu);     
	}
	
	 /**
	  * Returns the list it edited, or null when the URL has no #DeleteFrom or names none of the
	  * three lists. The text after the last slash must be an integer course id, so a trailing /17
	  * removes the entry whose Id is 17; a non-integer falls into the catch and shows a generic
	  * error. When no entry matches, nothing is written.
	  */
	 private VIEW_MODE deleteFrom(String url) {
		// A local variable shadows the field, so deleting never switches the current tab.
		VIEW_MODE mode = null;
        
        if (url.contains("#DeleteFrom")) {
        	String courses_url_part = null;
            
            mode = null;
            
            if (url.contains("DeleteFromBookmarked")) {
            	mode = VIEW_MODE.BOOKMARKED;
        		courses_url_part = "bookmarked";
            }
            else if (url.contains("DeleteFromPaid")) {
            	mode = VIEW_MODE.PAID;
        		courses_url_part = "paid";	
            }
            else if (url.contains("DeleteFromInProgress")) {
            	mode = VIEW_MODE.IN_PROGRESS;
        		courses_url_part = "in_progress";            	
            }
            
            try {
    			String user_id = Utils.getUserId();
    			
    			String dataUrl = "http://localstorage/mycme/user/" + (user_id == null ? "anonymous" : user_id) + "/" + courses_url_part;
    			CacheResponse data_request = WebCache.getInstance().get(dataUrl);
				
    			if (data_request.getStatusCode() == 200) {
    			
	    			int cid = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
	    			
	    			ArrayList<Object> courses = Utils.json2list(data_request.getStringValue());
	    				
	    			for (Object course : courses) {
	    				HashMap<String, Object> course_map = (HashMap<String, Object>) course;
	    				
	    				if (((Integer) course_map.get("Id")) == cid) {
	    					courses.remove(course);
	    					
	    					// The whole shortened list is written back as JSON to the same storage
	    					// URL.
	    					byte[] data = Utils.list2json(courses).toString().getBytes();
	    					HashMap<String, String> headers = new HashMap<String, String>(1);
	    					headers.put("Content-Type", "application/json");
	    					WebCache.put(dataUrl, headers, data);
	    					
	    					// Leaving at once after remove stops iteration over the changed list,
	    					// so only the first match is removed.
	    					break;
	    				}
	    			}
	    			
    			} else {
    				showInErrorHandler(data_request);
    			} 
    			
			} catch (Exception e) {
			    // Any failure here (parse, cast or storage) is reported as the default error
			    // response for the link.
			    showInErrorHandler(new CacheResponse(url, null, WebCache.DEFAULT_RESPONSE_ERROR));
			}
        }
		
		return mode;
	}
	
	/**
	 * Checks #InProgress, then #Bookmarked, then #Paid; a URL with none of them, such as an edit
	 * toggle, leaves the tab unchanged.
	 */
	private void setMode(String url) {
	    if (url.contains("#InProgress")) {
            mode = VIEW_MODE.IN_PROGRESS;
        }
        else {
        	if (url.contains("#Bookmarked")) {
        		mode = VIEW_MODE.BOOKMARKED;
        	} else {
        		if (url.contains("#Paid")) {
        			mode = VIEW_MODE.PAID;
        		}
        	}
        }
	}	 
	
	
	/**
	 * Posted to the UI handler; view is nulled on cancel and destroy, so the runnable drops the
	 * HTML when it is gone.
	 */
	private void loadData(final String html, final int viewId) {		
		TroposphereActivity.handler.post(new Runnable() {

			@Override
			public void run() {
				if (view != null) {
					HtmlView htmlView = (HtmlView) ((IndicatorContainer) view).findViewById(viewId);
					htmlView.loadDataWithBaseURL(location, html, "text/html", "utf-8", null);
				}
			}
			
		});
				
	}
	
	private void setEditMode(String url) {
	    // "#StopEdit" does not contain "#Edit", so the two checks never match the same link.
	    if (url.contains("#Edit")) {
	        editMode = true;
	    }
	    else {
	        if (url.contains("#StopEdit")) {
	            editMode = false;
	        }
	    }
	}
		
	/**
	 * Builds the listing context from edit_mode, a tab flag and the stored course list, and posts
	 * a view notification for bookmarked and in-progress. The paid tab uses paid_activities from
	 * account data instead of storage, so it leaves courses_url_part null and gets no CMEs. Always
	 * returns true.
	 */
	private boolean renderViewPart(VIEW_MODE mode) {
		HashMap<String, Object> dct = new HashMap<String, Object>();
		
		dct.put("edit_mode", editMode);
		
		String courses_url_part = null;
		
		switch (mode) {
		case BOOKMARKED:
			dct.put("bookmarked_listing", true);
			
			courses_url_part = "bookmarked";
			
			NotificationCenter.postNotification("mycme_my_courses.my_queue_view");
			break;
		case IN_PROGRESS:
			dct.put("in_progress_listing", true);
			
			courses_url_part = "in_progress";
			
			NotificationCenter.postNotification("mycme_my_courses.in_progress_view");
			break;
		case PAID:
			dct.put("paid_listing", true);
			
			dct.put("paid_activities", getPaidActivities());
			
			break;
		}
		
		String user_id = Utils.getUserId();
		
		if (courses_url_part != null) {
			String dataUrl = "http://localstorage/mycme/user/" + (user_id == null ? "anonymous" : user_id) + "/" + courses_url_part;
			CacheResponse data_request = WebCache.getInstance().get(dataUrl);
			
			// Any other status, such as a list never stored, leaves CMEs unset and the template
			// renders without courses.
			if (data_request.getStatusCode() == 200) {
				JSONArray courses = Utils.processMyCMECoursesList(Utils.json2list(data_request.getStringValue()), true, false);
	    			
				dct.put("CMEs", courses);			
			}
		}
		
		String template = (String) getAsyncState("listing").value;
        String html = renderTemplate(template, dct);

        loadData(html, R.id.html);
        
		return true;
	}	
	 
	private JSONArray getPaidActivities() {
		AsyncState state = getAsyncState("user_data");
		JSONArray paidActivities;
		
		// Null when no user was known at jump time or when the account request has not produced a
		// value.
		if (state != null && state.value != null) {
			JSONObject userData = (JSONObject) state.value;
			
			paidActivities = Utils.getPaidActivities(userData);
		} else {
			paidActivities = null;
		}

		return paidActivities;
	}
	
	/**
	 * Called by the login and registration notifications; copies each of the three lists from
	 * anonymous storage into the current user's.
	 */
	public void copyCourses() {
		String userId = Utils.getUserId();
		
		for(String urlPart : new String[]{"paid", "bookmarked", "in_progress"}) {
			copyCourse(userId, urlPart);
		}
	}
	
	private void copyCourse(String userId, String urlPart) {	
		WebCache cache = WebCache.getInstance();
		String userDataUrl = "http://localstorage/mycme/user/" + userId + "/" + urlPart;
		String anonymousDataUrl = "http://localstorage/mycme/user/anonymous/" + urlPart;	
		try {
			CacheResponse userDataResponse = cache.get(userDataUrl);
			
			// The anonymous list is copied only when the user has none (404); any other status
			// keeps the user's data, but the finally block still deletes the anonymous copy.
			if(userDataResponse.getStatusCode() != 404) {
				return;
			}
			
			CacheResponse anonymousDataResponse = cache.get(anonymousDataUrl);
			
			if(anonymousDataResponse.getStatusCode() == 200) {
				WebCache.put(userDataUrl, new HashMap<String, String>(), anonymousDataResponse.getData());
			}
		} finally {
			cache.delete(anonymousDataUrl);
		}
	}
	
	/**
	 * The constructor runs on the calling thread, so the indicator shows before start() is called.
	 */
	private final class RenderThread extends Thread {
        private final String url;
        
        public RenderThread(String url) {
            this.url = url;
            ((IndicatorContainer)view).showIndicator(); 
        }

        @Override
        public void run() {
            try {
                VIEW_MODE deleted = null;
                
                // Short-circuit means deleteFrom runs only in edit mode; a delete re-renders just
                // the list it changed. Otherwise the edit and tab fragments are applied and both
                // listing and navbar are redrawn, since the navbar button depends on both.
                if (editMode && (deleted = deleteFrom(url)) != null) {
                    renderViewPart(deleted);
                }
                else {
                    setEditMode(url);
                    setMode(url);
                    renderViewPart(mode);
                    renderNavBar();
                }
            } catch (Exception e) {
                Logger.error("Unable to render view", e);
            }
        }
    }
}
