/*
 * Shows a font-settings page and saves the font the user picks. A jump response is parsed into the
 * resource map, and its navbar template, main template and optional data URLs are resolved against
 * the response location and queued for download. As each download arrives, the navbar template is
 * rendered into the navbar. Once all downloads are in, the main template is rendered into the HTML
 * view. A "#SetFont" URL saves its parameters in the web cache under a fixed key, merges them into
 * the shared Environment "settings" object and posts a notification; init reuses the same merge
 * step.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.FontSettingsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class FontSettingsController extends AsynchronousController<View> {
	/**
	 * Subview key under "subviews" that locates the main template and data URLs, for example
	 * "subviews.settings.template_url".
	 */
	private final String dataLocation = "settings";
	
	protected String baseUrl;
	private String mainTemplateUrl;
	private String navbarTemplateUrl;
	private String dataUrl;
	protected FontSettingsView mainView;
	
	public FontSettingsController(NavigationManager manager) {
		super(manager, "application/x-font-settings+json");
	}
	
	@Override
	protected void createView() {
		mainView = new FontSettingsView(this);
		view = mainView.getView();
		mainView.getView().showIndicator();
	}
	
	@Override
	public void destroyResources() {
		mainView = null;
		super.destroyResources();
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// Returns false only when checkLink rejects the response; when a cached view is reused it
		// still returns true and downloads nothing.
		boolean result = true;
		if (!checkLink(response)) {
			result = false;
		} else if (!useCachedViewForResponse(response)) {
			resources = Utils.jsonString2map(new String(response.getData()));
			// baseUrl must be set before getResourceList, because every relative template or data
			// URL is resolved against it.
			baseUrl = response.getLocation();
			ArrayList<String> resources = getResourceList();
			downloadAdditionalResources(resources);
			// The view becomes the main view at once, before any download finishes; the rendering
			// callbacks fill it in later.
			manager.getLayoutManager().setMainView(view);
		}

		return result;
	}
	
	private ArrayList<String> getResourceList() {
		ArrayList<String> resourceList = new ArrayList<String>(3);

		navbarTemplateUrl = (String)Utils.getFromMap("subviews.nav_bar.template_url", resources);
		// Without a navbar template the navbar is hidden and only its height is applied, taken
		// from "subviews.nav_bar.height" and converted from its dpx string to pixels.
		if (navbarTemplateUrl == null) {
			mainView.hideNavbar();
			String navbarHeight = (String)Utils.getFromMap("subviews.nav_bar.height", resources);
			final int height = Utils.dpxString2px(navbarHeight);
			// The runnable captures this local copy, so it still reaches the view if
			// cancelDownloadingResources clears the field before the post runs.
			final FontSettingsView navView = mainView;
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					navView.getNavbar().getLayoutParams().height = height;
				}
				
			});
		} else {
			navbarTemplateUrl = Utils.realUrl(navbarTemplateUrl, baseUrl);
			resourceList.add(navbarTemplateUrl);
		}
		
		// The main template URL is always queued, so the list holds the navbar template (if any),
		// then the main template, then the data URL (if any).
		mainTemplateUrl = (String)Utils.getFromMap(String.format("subviews.%s.template_url", dataLocation), resources);
		mainTemplateUrl = Utils.realUrl(mainTemplateUrl, baseUrl);
		resourceList.add(mainTemplateUrl);
		
		dataUrl = (String)Utils.getFromMap(String.format("subviews.%s.data_url", dataLocation), resources);
		if (dataUrl != null) {
			dataUrl =  Utils.realUrl(dataUrl, baseUrl);
			resourceList.add(dataUrl);
		}
		
		return resourceList;
	}
	
	protected void renderNavigationBar(CacheResponse request) {
		String navbar_template = request.getStringValue();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>)Utils.getFromMap(String.format("subviews.nav_bar.%s.data", Utils.getDeviceType()), resources);
		String html = renderTemplate(navbar_template, data);
		loadData(navbarTemplateUrl, mainView.getNavbar(), html);
	}
	
	/**
	 * Synchronized with resourcesDownloaded and cancelDownloadingResources, so the URL fields are
	 * not cleared while a download is being matched.
	 */
	protected synchronized void resourceDownloaded(CacheResponse request) {
		super.resourceDownloaded(request);
		// When there is no navbar template, navbarTemplateUrl is null and this comparison is
		// false, so nothing is rendered into the hidden navbar.
		if (request.getURL().equals(navbarTemplateUrl)) {
			renderNavigationBar(request);
		}
	}
	
	protected synchronized void resourcesDownloaded() {
		super.resourcesDownloaded();
		// The main template is looked up by the same resolved URL that was queued in
		// getResourceList.
		CacheResponse mainTemplate = responseMap.get(mainTemplateUrl);
		renderMainView(mainTemplate);
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		mainView = null;
		view = null;
		resources = null;
		navbarTemplateUrl = null;
		mainTemplateUrl = null;
		dataUrl = null;
	}
	
	@Override
	public void init() throws Exception {
		updateEnvironment();
	}
	
	protected void renderMainView(CacheResponse request) {
		// The template URL is read from the resource map again and resolved, rather than taken
		// from mainTemplateUrl; nothing is loaded when the response is an error.
		String template = (String)Utils.getFromMap(String.format("subviews.%s.template_url", dataLocation), resources);
		byte[] data = requestData(Utils.realUrl(template, baseUrl), request);
		if (!isErrorResponse(request)) {
			String html = renderTemplate(new String(data), null);
			loadData(baseUrl, mainView.getHtml(), html);
		}
	}
	
	private void updateEnvironment() {
		JSONObject fontSettings = null;
		//Get font settings from cache
		String key = "http://localstorage/clinad/settings/font";
		CacheResponse response = WebCache.getInstance().get(key);
		// Any status other than 200 is treated as no saved settings and falls through to the
		// configured defaults.
		if (response.getStatusCode() == 200)
		{
			fontSettings = response.getResources();
		}
		//load default settings
		if (fontSettings == null)
		{
			JSONObject default_settings = (JSONObject)Utils.getFromMap(getAddress("default_settings"), Config.getAsMap());
			fontSettings = new JSONObject();
			// The defaults are wrapped under "font", so both paths yield the same shape, such as
			// {"font": {...}}.
			fontSettings.put("font", default_settings);
		}
		//put font settings into environment
		JSONObject settings = (JSONObject)Environment.getInstance().get("settings");
		if (settings == null)
			settings = new JSONObject();
		// Merging into the existing settings object keeps its other keys and replaces only "font".
		settings.putAll(fontSettings);
		Environment.getInstance().put("settings", settings);
	}
	
	public void processUrl(String url) {
		boolean is_serif;
		if (url.contains("#SetFont")) {
			HashMap<String, String> properties = Utils.parseParameters(url.substring(url.lastIndexOf('#')));

			if (!properties.isEmpty()) {
				// Only the exact string "true" gives true; a missing is_serif or any other value
				// gives false. The remaining parameters stay as strings.
				if (properties.containsKey("is_serif") && properties.get("is_serif").equals("true")) {
					is_serif = true;
				} else {
					is_serif = false;
				}
				
				JSONObject font_settings = new JSONObject(properties);
				font_settings.put("is_serif", is_serif);
				
				JSONObject settings = new JSONObject();
				settings.put("font", font_settings);
				byte[] fontData = settings.toString().getBytes();
				HashMap<String,String> headers = new HashMap<String,String>(1);
				headers.put("Content-Type", "application/json; charset=utf-8");
				//Put newly selected font to cache
				String key = "http://localstorage/clinad/settings/font";
				WebCache.put(key, headers, fontData);
				// Called after the cache write so the Environment picks up the new font from the
				// cache entry.
				updateEnvironment();
				// The notification carries the {"font": ...} object that was just saved.
				NotificationCenter.postNotification("app.invalidate_view_caches", settings);
			}
		} else {
			super.processUrl(url);
		}
	}
	
}
