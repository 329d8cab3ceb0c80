package com.ralnotor.troposphere.core.controllers;

import android.support.annotation.Nullable;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.FindView;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The controller implements UI for MyCME browser and search
 */
public class MyCmeFindController extends AsynchronousController<FindView> implements BackHandler {
	/**
	 *	Webview used for navigation bar 
	 */
	private HtmlView navigationHtml;
	
	/**
	 * Webview used for menu when side-by-side layout is used
	 */
	private HtmlView menuHtml;
	
	/**
	 * Webview used for main content
	 */
	private HtmlView mainHtml;
	
	/**
	 * Webview used for displaying search results
	 */
	private HtmlView searchHtml;
	
	/**
	 * Cached state for restoring scroll position. Only used in single-pane 
	 * layout.
	 */
	private HashMap<String, Object> state;
	
	/**
	 * Cached course list matching coursesEtag
	 */
	private JSONObject coursesJson;
	
	/**
	 * ETag of the cached course list
	 */
	private String coursesEtag;
	
	/**
	 * The title of the entire page, which is rendered in the nav bar
	 */
	private String title;
	
	/**
	 * The short name of the chosen category: "Topics", "Specialties", or "Professions"
	 */
	private String categoryLabel;
	
	/**
	 * The name to use in building a URL for requesting data to build the
	 * category list that will be used as UI for selecting a course category.
	 */
	private String categoryUrlSlice;
	
	/**
	 * The scroll position of the Html view for the main content to be restored
	 */
	private int phoneScrollPosition;
	
	/**
	 * The URL loading request that is passed to the controller
	 */
	private String requestUrl;
	
	/**
	 * Is the main content part of the layout used for showing top-level menu
	 */
	private boolean menuMode;
	
	/**
	 * Data for rendering the menu template
	 */
	private HashMap<String, Object> templateData;
	
	/**
	 * The number of searches from the start of the application. Used for
	 * analytics
	 */
	private int sessionSearchCount;
	
	public MyCmeFindController(NavigationManager navManager) {
		super(navManager, "application/x-troposphere-mycmefind+json");
	}

	@Override
	public void init() throws Exception {
		templateData = new HashMap<String, Object>();
		
		NotificationCenter.addObserver(this, "haymarket.logout", "refresh");
		NotificationCenter.addObserver(this, "haymarket.login", "refresh");
		NotificationCenter.addObserver(this, "haymarket.registration", "refresh");
		NotificationCenter.addObserver(this, "haymarket.user_data_change", "refresh");
		NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
		NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
	}

	@Override
	protected void createView() {
		final MyCmeFindController self = this;
		
		view = new FindView(self);
		navigationHtml = view.getNavigationHtml();
		menuHtml = view.getMenuHtml();
		mainHtml = view.getMainHtml();
		mainHtml.showIndicator();
		
		// Only a positive saved position is restored, and it is cleared so a later view does not
		// reuse it.
		if (phoneScrollPosition > 0) {
			mainHtml.setScrollToRestore(phoneScrollPosition);
			phoneScrollPosition = 0;
		}
		
		menuMode = resources.optBoolean("menu_mode");
		
		view.setMenuMode(menuMode);
		
		searchHtml = view.getSearchHtml();
	}
	
	@Override
	public void destroyResources() {
		super.destroyResources();
		
		searchHtml = null;
		mainHtml = null;
		menuHtml = null;
		navigationHtml = null;
		
		view = null;
	}

	@Override
	protected void checkView() {
		//no op
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		saveScroll();
		
		boolean result = false;
		
		if (checkLink(response)) {
			result = true;
			
			final TroposphereActivity activity = TroposphereActivity.getActivity();
			activity.setBackHandler(this);
			
			if (useCachedViewForResponse(response)) {
				
				// A reused view not in search mode has its overlay cancelled ahead of other queued
				// UI work.
				if (!view.isSearch()) {
					TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							((FindView) view).cancelOverlay();
						}
					});
				}
			} else {
				// The view is dropped before checkView so the superclass builds a new one, which
				// is then kept as the cached view.
				view = null;
				super.checkView();
				cachedView = view;

				getScroll(response);
				mainHtml.showIndicator();
				gatherLinks(response.getURL());
				
				state = response.state;
	
				manager.getLayoutManager().setMainView(view);
			}
		}
		
		return result;
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		
		// Menu mode shows only the top menu, so course and category lists are not rendered.
		if (!menuMode) {
			renderCourses();
			renderCategories();
		}
		
		AsyncState menuState = getAsyncState("menu");
		if (menuState != null) {
			String html = renderTemplate((String) menuState.value, templateData);
			menuHtml.loadDataWithBaseUrl(menuState.response.getLocation(), html);
		}
		
		renderNavbar();
		
		view.showContent();
	}
	
	public void renderNavbar() {
		AsyncState navbarState = getAsyncState("navbar");
		
		// The navbar is rendered once per view; later jumps keep the existing bar and its title.
		if (navbarState != null && !view.isNavbarRendered()) {
			view.setNavbarRendered(true);
			
			if (title == null) {
				title = Config.getString(getAddress("lang.label.browse"));
			}
			
			JSONObject leftButton = new JSONObject(
					"url", "http://troposphere/history/back",
					"label", Config.getString(getAddress("lang.label.back")),
					"style", "back"
			);
			
			JSONObject context = new JSONObject(
					"title", title,
					"left_button", leftButton
			);
			
			String html = renderTemplate((String) navbarState.value, context);
			navigationHtml.loadDataWithBaseUrl(navbarState.response.getLocation(), html);
		}
	}
	
	/**
	 * Phone only: the scroll position is written into the state of the page being left so
	 * getScroll can restore it on returning; state is cleared so it is written only once.
	 */
	private void saveScroll() {
		if (!Utils.isTablet() && mainHtml != null && state != null) {
			HashMap<String, Object> controller = (HashMap<String, Object>) state.get("find_controller");
			if (controller == null) {
				controller = new HashMap<String, Object>(1);
				state.put("find_controller", controller);
			}
			
			controller.put("scroll_position", mainHtml.getScrollY());
			state = null;
		}
	}
	
	/**
	 * Restore previous scroll position if the current request is going "Back".
	 * 
	 * @param response The current request.
	 */
	private void getScroll(CacheResponse response) {
		if (!Utils.isTablet() && response.state != null) {
			final Map<String, Object> controllersState = 
					(Map<String, Object>) response.state;
			final Map<String, Integer> controllerState = 
					(Map<String, Integer>) controllersState.get("find_controller");
			
			if (controllerState == null) {
				// -1 marks that no position was saved; createView restores only positive values.
				phoneScrollPosition = -1;
			} else {
				phoneScrollPosition = controllerState.get("scroll_position");
			}
		}
	}
	
	/**
	 * Gets the list of CMEs to fill the main content.
	 * @return a map representing the JSON from the course listing; the list
	 * of courses may be empty, but the map will be null if the retrieval
	 * from the server has encountered an error.
	 */
	private JSONObject getElements() {
		JSONObject elements = null;
		AsyncState data = getAsyncState("courses");
		if (data != null) {
			CacheResponse data_request = (CacheResponse) data.response;
			if (!data_request.isValid()) {
				showInErrorHandler(data_request);
			}
			else {
				String etag = coursesEtag;
				String dataEtag = data_request.getHeader("etag");
				if (etag != null && etag.equals(dataEtag)) {
					// A matching ETag means the server list is unchanged, so the processed list
					// from the last download is reused; the deep copy keeps later filtering and
					// "hidden" flags from altering the cached master.
					elements = (JSONObject) Utils.deepCopy(this.coursesJson);
				}
				if (elements == null) {
					elements = data_request.getResources();
					JSONArray cmes = elements.getJSONArray("CMEs");
					
					// process course list
					cmes = Utils.processMyCMECoursesList(cmes, true);
			
					elements.put("CMEs", cmes);
					
					// Without an ETag there is no way to tell later whether the list changed, so
					// nothing is cached and the freshly parsed map is returned directly.
					if (dataEtag != null) {
						this.coursesEtag = dataEtag;
						this.coursesJson = elements;
						// The cache keeps the processed original and callers get a copy, because
						// getCourses and renderCourses write into the returned map and its course
						// entries.
						elements = (JSONObject) Utils.deepCopy(elements);
					}
				}
			}
		}
		return elements;
	}

	/**
	 * Filters the list of elements depending on whether the category that
	 * was selected is "Specialty", "Topic", or "Profession"; only CMEs that
	 * have an entry with the selected id in the corresponding category of
	 * the CME's Overview are kept. If no category was selected, all courses
	 * are passed through.
	 * @param elements A map containing an array of JSON elements that
	 * represent all courses.
	 * @param filtered_data The receiver of the list of filtered courses.
	 */
	private void filterData(JSONObject elements, JSONArray filtered_data) {
		String jpath = null;
		String categoryLabel = null;
		int filter = 0;
		
		// The id is everything after the last slash, e.g. "...#Specialty/42" filters on 42; a
		// non-numeric tail throws NumberFormatException.
		if (requestUrl.contains("#Specialty/")){
			jpath = "Overview.Specialties";
			categoryLabel = "Specialties";
			filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
		} else if (requestUrl.contains("#Topic/")){
			jpath = "Overview.Topics";
			categoryLabel = "Topics";
			filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
		} else if (requestUrl.contains("#Profession/")){
			jpath = "Overview.Professions";
			categoryLabel = "Professions";
			filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
		}

		JSONArray cmes = elements.getJSONArray("CMEs");
		for (Object cme : cmes) {
			JSONObject element = (JSONObject) cme;
			if (jpath != null) {
				// if a filter was selected, add only the list elements that
				// match the filter.
				boolean add = false;
				
				// search returns null if nothing matches the path
				JSONArray categories = (JSONArray)
						element.search(jpath);
				if (categories != null) {
					int categoriesSize = categories.size();
					for (int j = 0; j < categoriesSize; j++) {
						JSONObject category = categories.getJSONObject(j);
						int cid = category.optInt("Id", -1);
						
						// add is reset for each category, so after the loop it is true only when
						// the break was reached on a matching id.
						if (filter == cid)
							add = true;
						else
							add = false;
						
						if (add) {
							// On phones the matching category is stored so the page can show its
							// name and a link back to the category list.
							if (!Utils.isTablet()) {
								String title = (String) category.get("Name");
								
								JSONObject currentCategory = new JSONObject(
										"name", categoryLabel,
										"back_url", "tropo://module/#" + categoryLabel,
										"category_name", title
								);
								
								elements.put("category", currentCategory);
							}
							break;
						}
					}
				}
				if (add)
					filtered_data.add(element);
			} else {
				// if no filter was selected, simply pass the object as-is.
				filtered_data.add(element);
			}
		}		
	}
	
	/**
	 * Returns a map of required elements for rendering the main content,
	 * i.e., the filtered list of courses under "CMEs" and the count of how
	 * many records were in the filtered list under "courses_count". Courses
	 * at or beyond the given limit are marked as hidden.
	 * @return The elements used for rendering the data, or null if the
	 * course list could not be retrieved.
	 */
	@Nullable
	private JSONObject getCourses(int limit) {
		
		JSONObject elements = getElements();
		if (elements == null) {
			return null;
		}

		JSONArray filtered_data = new JSONArray();
		filterData(elements, filtered_data);
		String courses_count = Integer.toString(filtered_data.size());
		
		elements.put("CMEs", filtered_data);
		elements.put("courses_count", courses_count);
		
		int size = filtered_data.size();
		for (int i = 0; i < size; i++) {
			JSONObject dict = filtered_data.getJSONObject(i);
			// Courses at index limit or beyond are flagged hidden; renderCategories passes 0,
			// which flags every course and only the counts are used.
			dict.put("hidden", i >= limit);
		}
		elements.put("CMEs", filtered_data);

		return elements;
	}
	
	/**
	 * Renders the list of courses: Appropriate data is retrieved, formatted,
	 * and rendered into the main content.
	 */
	private void renderCourses() {
		AsyncState courses = getAsyncState("courses_template");
		
		if (courses != null) {
			final int limit = resources.getInt("courses_limit");
			
			JSONObject elements = getCourses(limit);
			if (elements != null) {
				JSONArray cmes = elements.optJSONArray("CMEs");
				if (cmes != null) {
					for (JSONObject course : cmes.toJSONList()) {
						if (course.containsKey("PublishDate")) {
							// Dates are in seconds and are multiplied by 1000 to give milliseconds
							// for formatting.
							course.put("PublishDateFormatted", Utils.formatDate(((Number)course.get("PublishDate")).longValue()*1000));
						}
						if (course.containsKey("ExpirationDate")) {
							course.put("ExpirationDateFormatted", Utils.formatDate(((Number)course.get("ExpirationDate")).longValue()*1000));
						}
					}
				}
				String template = (String) courses.value;
				
				String html = renderTemplate(template, elements);
				mainHtml.loadDataWithBaseUrl(baseUrl, html);
			}
		}
	}	
	
	/**
	 * Renders the list of categories available for filtering the list of CMEs.
	 * Depending on whether the top level menu had "Specialties", "Topics", or
	 * "Professions" selected, the appropriate list is rendered, with the
	 * number of courses found in each category.
	 */
	private void renderCategories() {
		AsyncState categoriesTemplate = getAsyncState("category_template");
		AsyncState categories = getAsyncState("category");
		if (categoriesTemplate != null && categories != null) {
			JSONObject data = null;
			String linkUrl;
			
			// All courses are needed to count each category, so the limit is irrelevant here.
			JSONObject elements = getCourses(0);
			
			if (elements == null) {
				return;
			}
			
			if (Utils.isTablet()) {
				linkUrl = "tropo://module";
			}
			else {
				linkUrl = Utils.removeFragment(baseUrl);
			}
			
			HashMap<String, Object> d_data = new HashMap<String, Object>();
			
			ArrayList<HashMap<String, Object>> cmes = (ArrayList<HashMap<String, Object>>) elements.get("CMEs");
			if (cmes != null) {
				for (HashMap<String, Object> course : cmes) {
					HashMap<String, Object> overView = (HashMap<String, Object>) course.get("Overview");
					if (overView != null) {
						ArrayList<HashMap<String, Object>> course_topics = (ArrayList<HashMap<String, Object>>) overView.get(categoryLabel);
						if (course_topics != null) {
							for (HashMap<String, Object> c_topic : course_topics) {
								String name = (String) c_topic.get("Name");
								if (name != null) {
									HashMap<String, Object> c_data = (HashMap<String, Object>) d_data.get(name);
									if (c_data == null) {
										int cid = (Integer) c_topic.get("Id");
														
										String url = String.format("%s#%s/%d", linkUrl,
												categoryUrlSlice, cid);
										c_data = new HashMap<String, Object>();
										c_data.put("name", name);
										c_data.put("courses_count", 1);
										c_data.put("url", url);
										
										d_data.put(name, c_data);
									} else {
										c_data.put("courses_count", (Integer)c_data.get("courses_count")+1);
									}
								}
							}
						}
					}
				}
			}
			
			data = (JSONObject) categories.value;
			
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(d_data.size());
			ArrayList<HashMap<String, Object>> topics = (ArrayList<HashMap<String, Object>>) data.get(categoryLabel);
			// Output follows the order of the server category list, and categories with no courses
			// are still listed with a count of 0.
			for (HashMap<String, Object> topic : topics) {
				String name = (String) topic.get("Name");
				if (name != null) {
					HashMap<String, Object> categoryData = (HashMap<String, Object>) d_data.get(name);
					if (categoryData == null) {
						categoryData = new HashMap<String, Object>();
						categoryData.put("name", name);
						categoryData.put("courses_count", 0);
						categoryData.put("count", 0);
						categoryData.put("count_label", "Courses");
					} else {
						int c_count = (Integer) categoryData.get("courses_count");
						// Singular label only for exactly one course.
						categoryData.put("count_label", c_count == 1 ? "Course" : "Courses");
						categoryData.put("count", c_count);
					}
					
					list.add(categoryData);
				}
			}
			
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("categories", list);
			
			String template = (String) categoriesTemplate.value;
			String html = renderTemplate(template, context);
			mainHtml.loadDataWithBaseUrl(categories.response.getLocation(), html);
		}		
	}
	
	/**
	 * Queues the templates and data needed to render the given URL.
	 */
	private void gatherLinks(String url) {
		// Pending requests from the previous URL are cancelled first so their results cannot be
		// mixed into the page being built now.
		super.cancelDownloadingResources();
		
		// The category label is "Specialties", "Topics", or "Professions"
		categoryLabel = null;
		// The short name of the category is for building a URL using it.
		categoryUrlSlice = null;
		
		requestUrl = url;
		
		// Navbar and menu templates are fetched only once per view, because both stay on screen
		// across category changes.
		if (!view.isNavbarRendered()) {
			String navbarTemplateUrl = Utils.realUrl(resources.getString("navbar_template"), baseUrl);
			addAsynchronousRequest(navbarTemplateUrl, "navbar");
			
			if (view.hasMenu()) {
				String menuTemplateUrl = Utils.realUrl(resources.getString("menu_template"), baseUrl);
				addAsynchronousRequest(menuTemplateUrl, "menu");
			}
		}
		
		// Search results appear only in menu mode or on tablets, so the search template is fetched
		// only then.
		if (menuMode || Utils.isTablet()) {
			String searchTemplate = Utils.realUrl(resources.optString("search_results_template"), baseUrl);
			addAsynchronousRequest(searchTemplate, "search_template");
		}
		
		title = null;
		/*
		 * Only download whatever is needed for building the main pane that
		 * has the category list. For the top-level MyCME menu, none of this
		 * is needed.
		 */
		if (!menuMode) {
			if (url.contains("#Specialties")) {
				categoryLabel = "Specialties";
				categoryUrlSlice = "Specialty";
				if (!Utils.isTablet()) {
					title = Config.getString(getAddress("lang.label.specialties"));
				}
			} else if (url.contains("#Topics")) {
				categoryLabel = "Topics";
				categoryUrlSlice = "Topic";
				if (!Utils.isTablet()) {
					title = Config.getString(getAddress("lang.label.topics"));
				}
			} else if (url.contains("#Professions")) {
				categoryLabel = "Professions";
				categoryUrlSlice = "Profession";
				if (!Utils.isTablet()) {
					title = "Professions";
				}
			}
			
			String coursesURL = Utils.realUrl(resources.getString("courses_url"), baseUrl);
			addAsynchronousRequest(coursesURL, "courses");
			
			// A chosen category shows the category list with counts; with none, the plain course
			// list is rendered instead.
			if (categoryLabel != null) {
				// The category data key is built from the label, e.g. "Specialties" gives
				// "specialties_url".
				String categoryURL = Utils.realUrl(resources.getString(String.format("%s_url",categoryLabel.toLowerCase())), baseUrl);
				String categoriesTemplate = Utils.realUrl(resources.getString("categories_template"), baseUrl);
				
				addAsynchronousRequest(categoryURL, "category");
				addAsynchronousRequest(categoriesTemplate, "category_template");
			} else {
				String coursesTemplate = Utils.realUrl(resources.getString("courses_template"), baseUrl);
				addAsynchronousRequest(coursesTemplate, "courses_template");
			}
		}
		
		downloadAdditionalResources();
	}
	
	/**
	 * Left empty so outside calls do not cancel this controller's downloads; gatherLinks calls the
	 * superclass version itself before queueing new requests.
	 */
	@Override
	public synchronized void cancelDownloadingResources() {
		// Does nothing; gatherLinks cancels through the superclass directly
	}
	
	public boolean renderSearchResult(CacheResponse request) {
		JSONObject courses = request.getResources();
		
		JSONArray cmes = courses.optJSONArray("CMEs");
		
		// process course list
		cmes = Utils.processMyCMECoursesList(cmes, true);

		final int limit = resources.getInt("courses_limit");

		for (JSONObject elem : cmes.toJSONList()) {
			if (elem.containsKey("PublishDate")) {
				elem.put("PublishDateFormatted", Utils.formatDate(((Number)elem.get("PublishDate")).longValue()*1000));
			}
			if (elem.containsKey("ExpirationDate")) {
				elem.put("ExpirationDateFormatted", Utils.formatDate(((Number)elem.get("ExpirationDate")).longValue()*1000));
			}
		}
		
		// The hidden limit counts only entries without a "Heading", so heading rows never use up
		// the limit; with a limit of 3, the fourth real course is the first hidden one however
		// many headings come before it.
		int i = 0;
		for (JSONObject dict : cmes.toJSONList()) {
			dict.put("hidden", i >= limit);
			if (dict.get("Heading") == null)
				i++;
		}
		
		// The count covers every entry, headings included, so it can be larger than the number of
		// courses shown.
		final int searchCount = cmes.size();
		if (searchCount == 0) {
			courses.put("no_results", true);		
		}
		courses.put("courses_count", searchCount);
		courses.put("CMEs", cmes);
		
		String template = (String) getAsyncState("search_template").value;
		String html = renderTemplate(template, courses);
		searchHtml.loadDataWithBaseUrl(baseUrl, html);
		
		return true;
	}
	
	public void search(final String text) {		
		// The count is posted before it is incremented; onAppLaunch resets it to 1.
		NotificationCenter.postNotification("mycme.find", "search_query",
				text, "session_search_count", sessionSearchCount++);
		clearData(searchHtml);
		searchHtml.showIndicator();
		Thread searchThread = new Thread() {
			@Override
			public void run() {
				String searchURL = Utils.realUrl(resources.getString("search_url"), baseUrl);
				String url = searchURL.replace("{{country_code}}", Utils.getUserCountryCode());
				url = url.replace("{{search_term}}", Utils.encode(text));
				CacheResponse response = WebCache.getInstance().get(url);
				// This runs on the background search thread, so renderSearchResult is called off
				// the UI thread.
				if (!Controller.isErrorResponse(response) && response.getData() != null) {
					renderSearchResult(response);
				} else {
					TroposphereActivity.handler.post(new Runnable() {
						
						@Override
						public void run() {
							// releases the jump block set below
							if (view != null) {
								((FindView) view).cancelOverlay();
								((FindView) view).cancelSearchMode();
								releaseJump();
							}
						}
					});
					
					// The jump is blocked before the error is shown; the posted runnable releases
					// it on the UI thread, and only while a view still exists.
					blockJump();
					
					response.setURL(baseUrl);
					showInErrorHandler(response);
					searchHtml.hideIndicator();
				}
				
			}
		};
		searchThread.start();
	}
	
	@Override
	public void processUrl(String url) {
		Logger.log(menuMode+"]processing: "+url);
		
		// Back during a search leaves search mode and does not navigate.
		if (url.equals("http://troposphere/history/back") && view.isSearch()) {
			view.cancelSearchMode();
			return;
		}
		
		if (url.startsWith("http://module/#CancelSearch")) {
			view.cancelSearchMode();
			return;
		}
		
		if (url.startsWith("http://module")) {
			if (menuMode || !Utils.isTablet()) {
				// On phones, and in menu mode, module links are rebuilt on this page's base URL
				// and handed to navigation so they become new history entries; on tablets the main
				// pane reloads in place.
				url = Utils.removeParams(Utils.removeFragment(baseUrl)) + url.substring(url.indexOf('#'));
			} else {
				mainHtml.clearView();
				mainHtml.showIndicator();
				gatherLinks(url);
				return;
			}
		}
		manager.handleUrl(url);
	}
	
	@Override
	public void backPressed() {
		if (view.isSearch()) {
			view.cancelSearchMode();
		} else {
			manager.handleUrl("http://troposphere/history/back");
		}
	}
	
	public void refresh() {
		invalidateViewCaches();
		
		// invalidate etag cache
		this.coursesEtag = null;
		this.coursesJson = null;
	}

	public void onAppLaunch() {
		sessionSearchCount = 1;
	}
}
