/*
 * Shows a gating modal and redirects away when gating criteria fail. On a valid jump it keeps the
 * response metadata, unless the transition is modal. It then checks the gaters named under
 * "gating" against Environment criteria and navigates to the first failing gater's fail_url. If
 * the link is accepted, it downloads the template, registers as the modal back handler and puts
 * its view up as a modal. The "gater.check" notification reruns the same criteria check.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.LayoutInflater;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class GatingController extends AsynchronousController implements BackHandler {
	private HtmlView htmlView;
	/**
	 * Metadata of the last non-modal jump; getFailUrl reads this, so a modal jump is checked
	 * against the gaters of the page beneath it.
	 */
	private JSONObject metadata;
	private String baseUrl;
	
	public GatingController(NavigationManager manager) {
		super(manager, "application/x-gating-modal+json");
	}
	
	@Override
	protected void init() throws Exception {
		NotificationCenter.addObserver(this, "gater.check", "onGaterCheck", NotificationCenter.EMPTY_PARAM);
	}
	
	@Override
	protected void createView() {
		LayoutInflater li = TroposphereActivity.getActivity().getLayoutInflater();
		view = li.inflate(R.layout.gating, null);
		ModalLayout layout = (ModalLayout) view;
		// The modal takes 90 percent of the screen height and width.
		layout.setPercentageHeight(90);
		layout.setPercentageWidth(90);
		
		htmlView = (HtmlView)view.findViewById(R.id.html);
		htmlView.setHasIndicator(true);
		htmlView.setController(this);
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// Stays false for invalid responses or when checkLink rejects, yet a failing gater still
		// triggers its redirect in those cases.
		boolean result = false;
		if (response.isValid()) {
			if (!LayoutManager.isTransitionModal(response.state)) {
				metadata = response.getMetadata();
			}
			
			if (response.getMetadata().get("gating") != null) {
				final String url = getFailUrl();
				if (url != null) {
					manager.handleUrl(url, true);
				}
			}
			
			if (checkLink(response)) {
				result = true;
				baseUrl = response.getLocation();
				getResources();
				TroposphereActivity.getActivity().setModalBackHandler(this);
				// Posted at the front of the handler queue so the modal is shown ahead of other
				// pending work.
				TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						manager.getLayoutManager().setModal(view, GatingController.this);
					}
				});
			}
		}
		
		return result;
	}
	
	private void getResources() {
		String templateUrl = resources.optString("template_url");
		if (templateUrl != null) {
			// Calls the base cancel directly rather than this class's override, so view and
			// htmlView survive the reset.
			super.cancelDownloadingResources();
			
			templateUrl = Utils.realUrl(templateUrl, baseUrl);
			// The "main" tag is the key resourcesDownloaded uses to fetch the template text.
			addAsynchronousRequest(templateUrl, "main", null);
			
			downloadAdditionalResources();
		}
	}
	
	private String getFailUrl() {
		String failUrl = null;
		// Stops at the first configured gater whose criteria fail; names missing from the config
		// are skipped. Example: gating ["a","b"] where a passes and b fails gives b's fail_url.
		JSONArray gaterNames = (JSONArray)Utils.getFromMap("gating", metadata);
		if (gaterNames != null) {
			Environment env = Environment.getInstance();
			for (int i = 0; i < gaterNames.size(); ++i) {
				String gaterName = gaterNames.getString(i);
				JSONObject gater = Config.getJSONObject(getAddress(String.format("gaters.%s", gaterName)));
				if (gater != null) {
					JSONObject criteria = gater.getJSONObject("criteria");
					if (!env.criteriaMet(criteria)) {
						failUrl = gater.getString("fail_url");
						break;
					}
				}
			}
		}
		
		return failUrl;
	}
	
	@Override
	public void resourcesDownloaded() {
		String template = (String)getAsyncState("main").value;
		String html = renderTemplate(template, null);
		htmlView.loadDataWithBaseUrl(baseUrl, html);
	}
	
	@Override
	public void processUrl(String url) {
		boolean result = false;
		String fragment = Utils.getFragment(url);
		if (fragment != null) {
			// "Cancel..." closes the modal and "Back..." goes back in history; any other or
			// missing fragment goes to the base class.
			if (fragment.startsWith("Cancel")) {
				manager.getLayoutManager().removeModal();
				result = true;
			} else if (fragment.startsWith("Back")) {
				manager.handleUrl("http://troposphere/history/back");
				result = true;
			}
		}
		
		if (!result) {
			super.processUrl(url);
		}
	}
	
	public void onGaterCheck() {
		final String url = getFailUrl();
		if (url != null) {
			// The redirect is posted through the activity handler rather than run inside the
			// notification callback.
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					manager.handleUrl(url, true);
				}
			});
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Drops the view references so a later jump needs a new view.
		view = null;
		htmlView = null;
	}
	
	public void backPressed() {
		manager.handleUrl("http://troposphere/history/back", true);
	}
}
