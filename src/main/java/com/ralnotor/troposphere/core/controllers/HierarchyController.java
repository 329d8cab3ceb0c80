/*
 * Shows hierarchy responses, either plain hierarchy JSON or its HTML variant, as one or two
 * columns in a HierarchyView. handleJump checks the response, rebuilds the view, fills one column
 * from the response's items and queues a download for the other column or for an HTML template.
 * Each download is registered under its column's name. resourcesDownloaded renders any template
 * for the right column and hands the template and its URL through callUi to onUi, which applies
 * every finished download to its column. The isHtml and baseUrl values set in handleJump are read
 * by these later callbacks.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HierarchyView;
import com.ralnotor.troposphere.views.HierarchyView.ColumnType;

import java.net.HttpURLConnection;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class HierarchyController extends AsynchronousController<HierarchyView> {
	/**
	 * URL of the response last handled by handleJump; passed with left-column data and used as the
	 * page URL when the right column's template came from content whose type contains "mustache".
	 */
	private String baseUrl;
	/**
	 * True for the HTML variant; changeBookmarkUrl posts nothing while it is set.
	 */
	private boolean isHtml;

	public HierarchyController(NavigationManager navManager) {
		super(navManager);
	}

	@Override
	protected void createView() {
		view = new HierarchyView(TroposphereActivity.getActivity(), this);
	}

	
	@Override
	public boolean handleJump(CacheResponse response) {
		boolean result = true;
		if (!isResponseValid(response)) {
			result = false;
		} else {

			if (useCachedViewForResponse(response)) {
				view.requestListFocus();
			} else {
	
				
				// The old reference is dropped before checkView(true), so the calls below work on
				// the view that checkView provides.
				view = null;
				checkView(true);
				view.setHistoryState(response.state);
					
				isHtml = response.getContentType().equals("application/x-hierarchy-html+json");
				baseUrl = response.getURL();
	
				resources = response.getResources();
				boolean isTwoLevel;
				// Two levels need both the resource flag and a tablet, so a phone gets a single
				// level even when is_two_level is true.
				if (resources.optBoolean("is_two_level", false) && Utils.isTablet()) 
					isTwoLevel = true; else isTwoLevel = false;
				view.setIsTwoLevel(isTwoLevel);
	
				JSONArray items = resources.optJSONArray("items");
	
				String parentUrl = resources.optString("parent_url", null);
	
				// isTwoLevel already implies a tablet, so the last branch with isTwoLevel true is
				// reached only when parent_url is missing: the items fill the left column and the
				// selected item's target is fetched for the right column.
				if (isHtml) {
					String url = Utils.realUrl(resources.optString("template_url"), response.getURL());
					// startDownload is false here because the queued requests start together
					// below.
					getResource(url, HierarchyView.ColumnType.RIGHT, true, false);
				} else if (Utils.isTablet() && isTwoLevel && parentUrl != null) {
					view.setColumnData(items, HierarchyView.ColumnType.RIGHT, response.getURL());
					parentUrl = Utils.realUrl(parentUrl, response.getURL());
					getResource(parentUrl, HierarchyView.ColumnType.LEFT, false, false);
				} else {
					if (isTwoLevel) {
						int n = view.getSelectedId();
						// The view's selected id is used as the index into items, and that item's
						// target_url is resolved against the response URL.
						String url = Utils.getAlternativeResourceUrl(items.getJSONObject(n).get("target_url"), response.getURL());
						getResource(url, HierarchyView.ColumnType.RIGHT, true, false);
					}
					view.setColumnData(items, HierarchyView.ColumnType.LEFT, response.getURL());
				}
	
				if (asyncStates != null && !asyncStates.isEmpty())
					downloadAdditionalResources();
				
				String title = null;
				// Without show_content_title, a null title is passed, so no content title is set.
				if (resources.optBoolean("show_content_title"))
					title = response.getMetadata().optString("title", null);
				view.setTitle(title);
					
				manager.getLayoutManager().setMainView(view);
			}
		}
		return result;
	}

	/**
	 * Does nothing for a null URL. A right-column load clears the main indicator, shows the right
	 * column's indicator and cancels the pending downloads. The request is keyed by the column
	 * name, and its params map carries targetColumn for onUi. Loads are only queued unless
	 * startDownload is true.
	 */
	public void getResource(String url, HierarchyView.ColumnType targetColumn, boolean fromLeftList,
			boolean startDownload) {
		if (url != null) {
			if (fromLeftList) {
				view.hideIndicator();
				view.getRightView().showIndicator();
				super.cancelDownloadingResources();
			} else {
				view.showIndicator();
			}
	
			addAsynchronousRequest(url, targetColumn.name(),
					Utils.mapFromArray("targetColumn", targetColumn));
	
			if (startDownload)
				downloadAdditionalResources();
		}
	}
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		String template = null;
		String url = null;
		AsyncState right = getAsyncState(HierarchyView.ColumnType.RIGHT.name());
		if (right != null && right.response != null) {
			String contentType = right.response.getContentType();
			// For the HTML variant, the right response's JSON gives template_url and data. The
			// template is read from WebCache and rendered only if the cached status is 200.
			if (contentType.equals("application/x-hierarchy-html+json")) {
				JSONObject data = (JSONObject)right.value;
				url = right.response.getURL();
				String templateUrl = Utils.realUrl(data.optString("template_url"), right.response.getURL());
				if (templateUrl != null) {
					CacheResponse response = WebCache.getInstance().get(templateUrl);
					if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK)
						template = renderTemplate(response.getStringValue(), data.getJSONObject("data"));
				} 
			} else if (contentType.contains("mustache")){
				template = renderTemplate((String)right.value, resources.optJSONObject("data"));
				url = baseUrl;
			}
		}

		// A null template makes onUi treat the right column's result as JSON rather than HTML.
		callUi(template, url);
	}

	
	@Override
	protected void onUi(Object ... params) {
		String template = (String)params[0];
		String url = (String)params[1];
		view.hideIndicator();
		// Iteration ends at the first state that has no response, so states after it in key order
		// are not applied.
		for (String key : asyncStates.keySet()) {
			AsyncState s = getAsyncState(key);
			if (s.response == null) {
				break;
			}
	
			ColumnType target = (ColumnType) s.params.get("targetColumn");
			if (target == ColumnType.RIGHT && template != null) {
					view.loadHtml(url, template);
					changeBookmarkUrl(s.response);
	
				
			} else {
				JSONObject data = (JSONObject) s.value;
	
				if (target != ColumnType.RIGHT) {
					JSONArray items = data.optJSONArray("items");
					view.setColumnData(items, target, s.response.getURL(), baseUrl);
				} else if (!s.response.getContentType().equals("application/x-hierarchy+json")) {
					processUrl(s.response.getURL());
					break;
				} else {
					// For plain hierarchy JSON, the value at meta.ad is posted as a notification
					// before the items are shown.
					JSONObject meta = (JSONObject) Utils.getFromMap("meta.ad", data);
					NotificationCenter.postNotification("google_ads.load", meta);
					
					view.setColumnData(data.optJSONArray("items"),
							target, s.response.getURL());
					changeBookmarkUrl(s.response);
				}
			}
		}
	}
	
	private void changeBookmarkUrl(CacheResponse response) {
		if (!isHtml) {
			JSONObject meta = response.getMetadata();
			NotificationCenter.postNotification("bookmark.change_url", "bookmark_url", response.getURL(), "meta", meta);
		}
	}
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
	
		// The view's state is saved first. The view is then destroyed only if it is not the cached
		// view, which remains available for reuse.
		if (view != null) {
			view.saveState();
			if (cachedView != view) {
				destroyView(view);
				view = null;
				view = null;
			}
		}
	}


	@Override
	public boolean isResponseValid(CacheResponse response) {
		boolean valid = false;
		// Accepts only the two exact hierarchy content types. The comparison is case-sensitive and
		// allows no parameters such as a charset.
		if (!isErrorResponse(response)) {
			String contentType = response.getContentType();
			if (contentType.equals("application/x-hierarchy+json") || 
					contentType.equals("application/x-hierarchy-html+json"))
				valid = true;
		} 
		return valid;
	}


}
