/*
 * Keeps the user's region in shared preferences and shows a region-selection page. On first start,
 * init saves "US" and flags that the first handleJump should open the modal region URL. Each
 * accepted jump sizes the navbar, places the view as a 90% modal or as the main view, and queues
 * two templates. resourcesDownloaded renders those templates into the two HtmlViews. processUrl
 * intercepts "#RegionSelect?" links: it saves a changed region, invalidates view caches and, when
 * the choice came from the modal, restarts at first_jump_url.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONObject;

public class RegionSelectController extends AsynchronousController {
	/**
	 * Name of the preferences file; the region itself is stored under key "region".
	 */
	private final static String REGION_PREFERENCES = "select_region.region";
	private String baseUrl;
	/**
	 * True only after a first-start default was saved; checkRegion clears it, so the prompt opens
	 * once per process.
	 */
	private boolean checkRegionAtStart;
	
	private HtmlView navbar;
	private HtmlView html;
	
	public RegionSelectController(NavigationManager navManager) {
		super(navManager, "application/x-regionselect-settings+json");
	}

	@Override
	protected void init() throws Exception {
		super.init();
		String region = getRegion();
		// Null means no region was ever saved; saveRegion also calls Utils.setRegion, so both
		// branches set the active region.
		if (region == null) {
			checkRegionAtStart = true;
			saveRegion("US");
		} else {
			// Init region
			Utils.setRegion(region);
		}
		
	}
	
	@Override
	protected void createView() {
		// A fresh layout is inflated on each call: the navbar cannot scroll and has no indicator,
		// while the html view shows its indicator.
		view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.region_select, null);
		this.navbar = (HtmlView)view.findViewById(R.id.navbar);
		this.navbar.setController(this);
		this.navbar.setScrollEnabled(false);
		this.navbar.setHasIndicator(false);
		this.html = (HtmlView)view.findViewById(R.id.html);
		this.html.setController(this);
		this.html.setHasIndicator(true);
		this.html.showIndicator();
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// This runs before checkLink, so the startup prompt is queued even when this response is
		// rejected.
		if (this.checkRegionAtStart) {
			checkRegion();
		}

		if (!checkLink(response)) {
			return false;
		}
		
		this.baseUrl = response.getURL();
		JSONObject resources = response.getResources();
		setNavbarHeight(resources);
		
		// Modal jumps size the ModalLayout to 90% in both directions. They are posted to the front
		// of the handler queue so the modal is set before other pending tasks run.
		if (LayoutManager.TRANSITION_TYPE.MODAL == Utils.getTransitionType(response)) {
			ModalLayout modalView = (ModalLayout) view;
			modalView.setPercentageHeight(90);
			modalView.setPercentageWidth(90);
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					manager.getLayoutManager().setModal(view, RegionSelectController.this);
				}
			});
			
		} else {
			 manager.getLayoutManager().setMainView(this.view);
		}
		
		gatherResources(resources);
		
		return true;
	}
	
	private void checkRegion() {
		// The modal URL is handled on the UI thread, and the flag is cleared at once so that later
		// jumps do not repeat it.
		final String modalUrl = Config.getURL(getAddress("modal_resource_url"));
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				manager.handleUrl(modalUrl, true);
			}
		});
		this.checkRegionAtStart = false;
	}
	
	private void setNavbarHeight(final JSONObject resources) {
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				// Converts the dp string at subviews.nav_bar.height to pixels and applies it on
				// the UI thread.
				int height = Utils.dpxString2px(
					(String) Utils.getFromMap("subviews.nav_bar.height", resources));
				ViewGroup.LayoutParams params =	navbar.getLayoutParams();
				params.height = height;
				navbar.setLayoutParams(params);
				navbar.requestLayout();
			}
		});
	}
	
	private void gatherResources(JSONObject resources) {
		JSONObject navbarData =
			(JSONObject) Utils.getFromMap("subviews.nav_bar.data", resources);
		
		String navbarTemplateUrl = (String) 
				Utils.getFromMap("subviews.nav_bar.template_url", resources);
		// Template URLs are resolved against baseUrl, and each data object rides along as the
		// request params for rendering later.
		navbarTemplateUrl = Utils.realUrl(navbarTemplateUrl, baseUrl);
		addAsynchronousRequest(navbarTemplateUrl, "navbar", navbarData);
		
		
		String htmlDataPath = "subviews.settings.data";
		JSONObject htmlData = (JSONObject)Utils.getFromMap(htmlDataPath, resources);
		String htmlTemplateUrl = (String)Utils.getFromMap(
				"subviews.settings.template_url", resources);
		htmlTemplateUrl = Utils.realUrl(htmlTemplateUrl, baseUrl);
		
		addAsynchronousRequest(htmlTemplateUrl, "html", htmlData);
		downloadAdditionalResources();
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		
		// Each template is rendered with its own data and loaded with baseUrl so that relative
		// links in it resolve.
		AsyncState navbarState = getAsyncState("navbar");
		String navbarTemplate = renderTemplate((String)navbarState.value, 
				(JSONObject)navbarState.params);
		this.navbar.loadDataWithBaseUrl(this.baseUrl, navbarTemplate);
		
		AsyncState htmlState = getAsyncState("html");
		String htmlTemplate = renderTemplate((String)htmlState.value, (JSONObject)htmlState.params);
		this.html.loadDataWithBaseUrl(this.baseUrl, htmlTemplate);
	}
	
	private static String getRegion() {
		return TroposphereActivity.getActivity()
			.getSharedPreferences(REGION_PREFERENCES, Context.MODE_PRIVATE)
			.getString("region", null);
	}
	
	private static void saveRegion(String region) {
		TroposphereActivity.getActivity()
			.getSharedPreferences(REGION_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putString("region", region)
			.commit();
		
		Utils.setRegion(region);
	}
	
	@Override
	public void processUrl(String url) {
		if (url.contains("#RegionSelect?")) {
			boolean modal = manager.getLayoutManager().isModalMode();
			if (modal) {
				/*
				 * Remove the select region modal window.
				 */
				manager.getLayoutManager().removeModal();
			}
			// For example, a link whose parameters parse to region "DE" selects DE. A missing or
			// empty region, or one equal to the stored region, changes nothing.
			String selectedRegion = (String)(Utils.parseParameters(url).get("region")); 
			if (!TextUtils.isEmpty(selectedRegion)) {
				String currentRegion = getRegion();
				if (TextUtils.isEmpty(currentRegion) || 
						!selectedRegion.equals(currentRegion)) {
					saveRegion(selectedRegion);
					// Views cached under the old region are invalidated only after the new region
					// has been saved.
					NotificationCenter.postNotification("app.invalidate_view_caches");

					if (modal) {
						/*
						 * Region was chosen in the modal window,
						 * so start again from the first screen.
						 */
						super.processUrl(Config.getURL("first_jump_url"));
					}
				}
			}
			
			
		} else {
			super.processUrl(url);
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// The view is dropped so the next createView inflates a new one.
		this.view = null;
	}
}
