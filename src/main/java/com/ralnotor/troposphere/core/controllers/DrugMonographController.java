/*
 * Shows a drug monograph in the main view. handleJump checks the response and reuses a cached view
 * when possible. Otherwise it restores the view's history state, keeps the response resources and
 * URL, and queues two icon downloads from config. Once all downloads finish, the data is passed to
 * the view on the UI handler. Orientation notifications refresh the view's ad, and cancelling
 * saves the view state before dropping it.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.jsonmap.JSONArray;

public class DrugMonographController extends AsynchronousController {
	
	private String baseUrl;
	private DrugMonographView drugMonographView;

	public DrugMonographController(NavigationManager navManager) { 
		super(navManager, "application/x-drug-monograph+json");
	}
	
	@Override
	protected void init() throws Exception {
		
		NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChanged");
		
	}

	@Override
	protected void createView() {
		drugMonographView = new DrugMonographView(this);
		view = drugMonographView;
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if(!isResponseValid(response)) {
			// Resynchronises the typed field with view even though the jump is rejected.
			drugMonographView = (DrugMonographView) view;
			return false;
		}
		
		if(!useCachedViewForResponse(response)) {
			// Ensures the view exists before drugMonographView is used below.
			checkView(true);
			drugMonographView.setHistoryState(response.state);
			
			resources = response.getResources();
			baseUrl = response.getURL();
			gatherResources();
			
			manager.getLayoutManager().setMainView(view); 
		}
		
		return true;
	}
	
	private void gatherResources() {
		
		JSONArray urls = Config.getArray(getAddress("manufacturer.manufacturer_button.icon_url"));
		// Chooses one URL from the configured list. The tags "url_icon" and "phone_icon" name the
		// two downloads.
		String urlIcon = Utils.getAlternativeResourceUrl(urls, null);
		addAsynchronousRequest(urlIcon, "url_icon", null);
		
		urls = Config.getArray(getAddress("manufacturer.phone_button.icon_url"));
		String phoneIcon = Utils.getAlternativeResourceUrl(urls, null);
		addAsynchronousRequest(phoneIcon, "phone_icon", null);

		downloadAdditionalResources();
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				// The runnable may run after cancelDownloadingResources has nulled these fields,
				// so both are checked.
				if(resources != null && drugMonographView != null) {
					drugMonographView.setData(resources, baseUrl);
				}
			}		
		});
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if(drugMonographView != null) {
			// State is saved before the reference is dropped, so a later jump can restore it
			// through setHistoryState.
			drugMonographView.saveState();
		}
		drugMonographView = null;
		view = null;
		resources = null;
	}
	
	public void onOrientationChanged() {
		if (drugMonographView != null) {
			drugMonographView.refreshAd();
		}
	}
}
