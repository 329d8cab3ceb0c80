/*
 * Drives a modal menu with search. On each jump it reuses the cached ClinadMenu or queues
 * downloads for every image named in the JSON resources, then builds the view on the UI thread
 * once all requests have finished or failed. Search, autocomplete and paging each run on their own
 * thread: they fetch a query template through WebCache, fill it in, POST it to the search server
 * and post the parsed JSON back through TroposphereActivity.handler. A menu-button overlay, touch
 * events and the MENU and SEARCH keys all open the menu through overlayLink. Background updates
 * are slowed while menu resources download and sped up afterwards, and their progress messages are
 * kept and forwarded to the view.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.HardwareKeyListener;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.ClinadMenu;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ClinadMenuController extends AsynchronousController<ClinadMenu>
implements BackHandler, View.OnTouchListener, HardwareKeyListener {
	
	private static final String TAG = "c_menu";
	/**
	 * Time of the latest search or autocomplete call; autoComplete compares its captured copy
	 * against this to drop results that a newer call has made stale.
	 */
	private long token;
	private ImageButton overlay;
	/**
	 * URL passed to processUrl to open the menu; reloaded in invalidateViewCaches.
	 */
	private String overlayLink;
	/**
	 * JSON-encoded query of the last search, reused by showMore so paging keeps the same search
	 * string.
	 */
	private String lastSearch;
	/**
	 * Kept so that a view created after a progress notification still starts with the latest
	 * progress.
	 */
	private NotificationCenter.AppMessage lastAppMessage;
	/**
	 * True when the menu is opened by the SEARCH key; handed to the view through
	 * setSearchAutoFocus.
	 */
	private boolean focusSearch;
	
	public ClinadMenuController(NavigationManager navManager) {
		super(navManager, "application/x-clinad-menu+json");
		// Both keys are delivered to onHardwareKey.
		TroposphereActivity.getActivity().registerHardwareKeyListener(KeyEvent.KEYCODE_MENU, this);
		TroposphereActivity.getActivity().registerHardwareKeyListener(KeyEvent.KEYCODE_SEARCH, this);
	}
	
	@Override
	public void init() throws Exception {
		overlayLink = Config.getURL(getAddress("menu_button.url"));
		// getMethod needs updateProgress to stay public with parameter types matching
		// SUPPORTED_PARAM_TYPES, otherwise init throws NoSuchMethodException.
		Method onUpdate = ClinadMenuController.class.getMethod("updateProgress", NotificationCenter.SUPPORTED_PARAM_TYPES);
		NotificationCenter.addObserver(this, onUpdate, "background_update.download");
		NotificationCenter.addObserver(this, onUpdate, "background_update.process");
	}

	@Override
	protected void createView() {
		String showMoreTitle = Config.getString(getAddress("lang.label.show_more"));
		String inputTitle = Config.getString(getAddress("lang.label.search_input"));
		String noTitle = Config.getString(getAddress("lang.label.no_search_results"));
		view = new ClinadMenu(this, showMoreTitle, inputTitle, noTitle);
		// Kept so later jumps can reuse this view instead of downloading resources again.
		cachedView = view;
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// the menu button overlay is loaded on the first jump
		if (overlay == null)
			downloadButton();
		if (checkLink(response) == false)
			return false;
		// blockJump holds the jump open until the posted runnable has shown the cached view and
		// called releaseJump. The other branch drops the view and starts fresh downloads; the view
		// is then built in onUi once resourcesDownloaded runs.
		if (useCachedViewForResponse(response)) {
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					manager.getLayoutManager().setModal((View)view, ClinadMenuController.this, !Utils.isTablet(), false);
					manager.getLayoutManager().startModalTransition(false);
					((ClinadMenu)view).setSearchAutoFocus(focusSearch);
					releaseJump();
				}
			});
			blockJump();
		} else {
			view = null;
			cancelDownloadingResources();
			NotificationCenter.postNotification("background_update.slow_down");
	 		getResourcesList();
	 		Logger.logf(TAG, "jump %d", asyncToken);
		}
		return true;
	}
	
	/**
	 * Queues one asynchronous request per image URL in the resources, keyed by its role. For
	 * example, sub item 0 of menu item 2 gets the key "disclosure_images[2][0]". Without
	 * "menu_items" the count is 0 and only the fixed subview images are queued.
	 */
	private void getResourcesList() {
		JSONObject res = resources;
		JSONArray menuItems = res.getJSONArray("menu_items");
		int menusCount = menuItems == null ? 0 : menuItems.size();
		for (int i = 0; i < menusCount; i ++ ) {
			JSONObject item = menuItems.getJSONObject(i);
			put(String.format("icons[%d]", i), item, "icon_image");
			put(String.format("disclosure_images[%d]", i), item, "disclosure_image");
			JSONArray subItems = item.optJSONArray("sub_items");
			if (subItems != null) {
				int subItemsCount = subItems.size();
				for (int j = 0; j < subItemsCount; j ++) {
					JSONObject subItem = subItems.getJSONObject(j);
					put(String.format("disclosure_images[%d][%d]", i, j), subItem, "disclosure_image");
				}
			}
		}
		put("title_icon", res, "subviews.search_result.result_item.title_icon");
		JSONObject subviews = res.getJSONObject("subviews");
		// search bar
		put("search_field_background", subviews, "search_bar.background_image");
		// auto suggest
		put("autosuggest_background", subviews, "auto_suggest.item.background.image");
		put("autosuggest_background_selected", subviews, "auto_suggest.item.background.highlight_image");
		// background title
		JSONObject title = subviews.getJSONObject("title_bar");
		put("title", title, "title_image");
		put("title_background", title, "background_image");
		put("title_cancel", title, "close_menu.image");
		if (!Utils.isTablet())
			put("title_back", title, "back_button.image");
		// search results
		put("search_item_background", subviews, "search_result.result_item.background.image");
		put("search_background", subviews, "search_result.background_image");
		put("search_item_selected", subviews, "search_result.result_item.background.highlight_image");
		put("header_background", subviews, "search_result.header_item.background.image");
		put("search_item_icon", subviews, "search_result.result_item.icon.loading_image");
		JSONArray sections = res.optJSONArray("search_sections");
		if (sections != null) {
			// A section named "news" queues key "icon_news" from path
			// "search_result.header_item.icon.images.news".
			for (Object obj : sections) {
				put("icon_" + obj, subviews, "search_result.header_item.icon.images." + obj);
			}
		}
		// background menu
		JSONObject background = subviews.optJSONObject("sections");
		put("background", background, "background_image");
		put("divider", background, "divider.image");
		put("last_divider", background, "divider.last_image");
		// menu items
		JSONObject menuSection = background.optJSONObject("menu_item");
		put("item", menuSection, "background.image");
		put("item_highlight", menuSection, "background.highlight_image");

		// cells background search results
		put("search_bg_list_highlight", res, "subviews.search_result.result_item.background.highlight_image");
		put("search_bg_list", res, "subviews.search_result.result_item.background.image");

		// show more background
		put("show_more_background", subviews, "show_more.background.image");

		// Starts the downloads only after every request has been queued.
		downloadAdditionalResources();
	}
	
	/**
	 * A null key or a path that resolves to no URL against baseUrl queues nothing, so that image
	 * is simply not downloaded.
	 */
	private void put(String key, JSONObject json, String path) {
		if (key != null) {
			String url = Utils.getAlternativeResourceUrl(json, path, baseUrl);
			if (url != null)
				addAsynchronousRequest(url, key);
		}
	}
	
	@Override
	public void backPressed() {
		view.cancelSearchMode();
	}
	
	/**
	 * The body sent to the multi-search endpoint is newline-delimited: each section adds an empty
	 * "{}" line followed by the rendered template on one line. Two sections therefore give four
	 * lines. Template newlines are stripped so that each query stays on a single line. Resetting
	 * token also makes any autocomplete still in flight drop its result.
	 */
	public synchronized void search(final String searchString) {
		token = System.currentTimeMillis();
		view.showIndicator();
		new Thread() {
			@Override
			public void run() {
				int statusCode = WebCache.DEFAULT_RESPONSE_ERROR;
				String urlString = (String)resources.get("search_query_template_url");
				urlString = Utils.realUrl(urlString, baseUrl);
				CacheResponse response = WebCache.getInstance().get(urlString);
				if (response.getStatusCode() != 200) {
					((ClinadMenu)view).showError(getErrorTitle(response.getStatusCode()));
					return;
				}
				lastSearch = Utils.encodeString2JSON(searchString);
				StringBuilder queryBuilder = new StringBuilder();
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("search_string", lastSearch);
				final String quoteJSON = response.getStringValue().replace("\n", "");
				m.put("from", 0);
				ArrayList<Object> sections = (ArrayList<Object>)resources.get("search_sections");
				for (String section : (ArrayList<String>)(ArrayList)sections) {
					// Only section_name changes per iteration; search_string and from stay fixed
					// at the query and 0.
					m.put("section_name", Utils.encodeString2JSON(section));
					queryBuilder.append("{}\n"); // index
					queryBuilder.append(renderTemplate(quoteJSON, m)).append('\n');
				}
				String fullURL = resources.get("search_url") + "_msearch";
				try {
					URL url = new URL(fullURL);
					HttpURLConnection con = WebCache.openConnection(url);
					con.setUseCaches(false);
					con.setDoOutput(true);
					byte[] byteData = queryBuilder.toString().getBytes();
					OutputStream cout = con.getOutputStream();
					cout.write(byteData);
					cout.flush();
					statusCode = con.getResponseCode();
					// On 200 the result is shown on the UI thread and the method returns; any
					// other code falls through to showError with that code.
					if (statusCode == 200) {
						byte[] data = Utils.readDataFromStream(con.getInputStream());
						final JSONObject map = new JSONObject(data);
						TroposphereActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								((ClinadMenu)view).showSearchItems(map, resources.searchJSONArray("search_sections"));
							}
						});
						return;
					}
				} catch (ProtocolException e) {
					statusCode = 500;
				} catch (UnknownHostException e) {
					if (Utils.isInternetAvailable()) {
						statusCode = 400;
					} else {
						statusCode = 450;
					}
				} catch (SocketException e) {
					if (!Utils.isInternetAvailable()) {
						statusCode = 450;
					}
				} catch (SocketTimeoutException e) {
					if (Utils.isInternetAvailable()) {
						statusCode = 408;
					} else {
						statusCode = 450;
					}
				} catch (Exception e) {
				}
				((ClinadMenu)view).showError(getErrorTitle(statusCode));
			}
		}.start();
	}
	
	/**
	 * token is updated before the length check. Input shorter than two characters therefore still
	 * invalidates a pending suggestion: typing "ab" and then deleting back to "a" drops the result
	 * for "ab".
	 */
	public synchronized void autoComplete(final String text) {
		final long requestToken = token = System.currentTimeMillis();
		if (text.length() < 2)
			return;
		new Thread() {
			@Override
			public void run() {
				String urlString = (String)resources.get("autosuggest_query_template_url");
				urlString = Utils.realUrl(urlString, baseUrl);
				CacheResponse response = WebCache.getInstance().get(urlString);
				if (response.getStatusCode() != 200)
					return; // unable to download query template
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("search_string", Utils.encodeString2JSON(text));
				String query = renderTemplate(response.getStringValue(), m);
				String fullURL = resources.get("search_url") + "/_search";
				try {
					URL url = new URL(fullURL);
					HttpURLConnection con = WebCache.openConnection(url);
					con.setUseCaches(false);
					con.setDoOutput(true);
					byte[] byteData = query.getBytes();
					OutputStream cout = con.getOutputStream();
					cout.write(byteData);
					cout.flush();
					int statusCode = con.getResponseCode();
					if (statusCode != 200)
						return; // no search results
					byte[] data = Utils.readDataFromStream(con.getInputStream());
					String jsonString = new String(data);
					final JSONObject map = Utils.jsonString2map(jsonString);
					// Checked after the network round trip, since a newer keystroke may have
					// arrived during it.
					if (requestToken != token)
						return; // a new request has been made
					TroposphereActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							((ClinadMenu)view).showAutoSuggest(map);
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
	/**
	 * Requests the next page of one section. from is the number of items already shown, so 10
	 * items give from 10. It relies on lastSearch set by an earlier search. Any failure after the
	 * template download shows the generic search_error label.
	 */
	public void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> items, final String section, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem moreItems) {
		view.showIndicator();
		new Thread() {
			@Override
			public void run() {
				final int from = items.size();
				String urlString = (String)resources.get("search_query_template_url");
				urlString = Utils.realUrl(urlString, baseUrl);
				CacheResponse response = WebCache.getInstance().get(urlString);
				if (response.getStatusCode() != 200) {
					((ClinadMenu)view).showError(getErrorTitle(response.getStatusCode()));
					return;
				}
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("search_string", lastSearch);
				m.put("from", from);
				m.put("section_name", Utils.encodeString2JSON(section));
				final String quoteJSON = response.getStringValue().replace("\n", "");
				String query = renderTemplate(quoteJSON, m);
				String fullURL = resources.get("search_url") + "/_search";
				try {
					URL url = new URL(fullURL);
					HttpURLConnection con = WebCache.openConnection(url);
					con.setUseCaches(false);
					con.setDoOutput(true);
					byte[] byteData = query.getBytes();
					OutputStream cout = con.getOutputStream();
					cout.write(byteData);
					cout.flush();
					int statusCode = con.getResponseCode();
					if (statusCode == 200) {
						byte[] data = Utils.readDataFromStream(con.getInputStream());
						String jsonString = new String(data);
						final JSONObject map = Utils.jsonString2map(jsonString);
						TroposphereActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								((ClinadMenu)view).showMoreItems(map, items, moreItems);
							}
						});
						return;
					}
				} catch (Exception e) {
				}
				((ClinadMenu)view).showError(Config.getString(getAddress("lang.label.search_error")));
			}
		}.start();
	}
	
	/**
	 * Can be called on any thread by NotificationCenter. The message is stored first so a view
	 * built later still gets it. view is read again inside the runnable because handleJump may
	 * null it before the runnable runs.
	 */
	public void updateProgress(final NotificationCenter.AppMessage message) {
		lastAppMessage = message;
		if (view != null) {
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					ClinadMenu menu = (ClinadMenu)view;
					if (menu != null)
						menu.updateProgress(message);
				};
			});
		}
	}
	
	@Override
	public void destroyResources() {}

	@Override
	public void onHardwareKey(int code) {
		// Acts only when no modal is shown or when the modal shown is this menu. SEARCH shows the
		// search in an open menu, or opens the menu with search focus. MENU toggles: it closes an
		// open menu, or opens it without focus.
		if (manager.getLayoutManager().isModalMode() == false 
				|| (view != null && view.getParent() != null)) {
			if (code == KeyEvent.KEYCODE_SEARCH) {
				focusSearch = true;
				if (view != null && view.getParent() != null)
					view.showSearch();
				else
					processUrl(overlayLink);
			} else if (code == KeyEvent.KEYCODE_MENU) {
				if (view != null && view.getParent() != null)
					manager.getLayoutManager().removeModal();
				else {
					focusSearch = false;
					processUrl(overlayLink);
				}
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Opens the menu only on ACTION_DOWN while no modal is shown or being removed. Returning
		// true consumes every touch on the overlay.
		if (manager.getLayoutManager().isModalMode() == false && manager.getLayoutManager().isRemovingModal() == false && event.getAction() == MotionEvent.ACTION_DOWN) {
			focusSearch = false;
			processUrl(overlayLink);
		}
		return true;
	}
	
	@Override
	public void requestFailed(CacheResponse response) {
		// Failures from an older jump are ignored. Current ones count as finished, so a missing
		// image does not stop the view from being built.
		if (response.getAsyncToken() != asyncToken) {
			return;
		}
		finishedTasksCount ++;
		if (finishedTasksCount == totalTasksCount)
			resourcesDownloaded();
	}

	@Override
	protected void resourcesDownloaded() {
		// Undoes the slow_down posted in handleJump.
		NotificationCenter.postNotification("background_update.speed_up");
		callUi();
	}
	
	@Override
	protected void onUi(Object... params) {
		Logger.logf(TAG, "init %d", asyncToken);
		createView();
		// The view is set as modal before initView fills it, and startModalTransition(true) runs
		// only after initialisation.
		manager.getLayoutManager().setModal((View)view, this, !Utils.isTablet(), false);
		manager.getLayoutManager().startModalTransition(false);
		view.setSearchAutoFocus(focusSearch);
		view.initView(lastAppMessage, resources, baseUrl);
		cachedView = view;
		view.setSearchAutoFocus(focusSearch);
		manager.getLayoutManager().startModalTransition(true);
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		Logger.logf(TAG, "cancel");
		super.cancelDownloadingResources();
		// Keeps background updates from staying slowed when a download is abandoned.
		NotificationCenter.postNotification("background_update.speed_up");
	}
	
	@Override
	public void invalidateViewCaches() {
		super.invalidateViewCaches();
		// Re-read here because the configuration behind the address may have changed.
		overlayLink = Config.getURL(getAddress("menu_button.url"));
	}
	
	/**
	 * Posting to the handler makes the AsyncTask be created and executed on the UI thread, as
	 * AsyncTask requires.
	 */
	private void downloadButton() {
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				new MenuButtonTask().execute();
			}
		});
	}
	
	/**
	 * Loads the button image in the background, then builds a transparent, unpadded ImageButton on
	 * the UI thread and places it at the top right. overlay is assigned only in onPostExecute, so
	 * handleJump posts another download on every jump until one has completed.
	 */
	private class MenuButtonTask extends AsyncTask<Void, Void, Drawable> {
		@Override
		protected Drawable doInBackground(Void... params) {
			String imgUrl = Config.getURL(getAddress("menu_button.image"));
			return Utils.getDrawable(imgUrl);
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			overlay = new ImageButton(TroposphereActivity.getActivity());
			overlay.setOnTouchListener(ClinadMenuController.this);
			overlay.setImageDrawable(result);
			overlay.setBackgroundColor(Color.TRANSPARENT);
			overlay.setPadding(0, 0, 0, 0);
			manager.getLayoutManager().setOverlay(overlay, LayoutManager.OVERLAY_POSITION.TOP_RIGHT, true);
		}
	}
	
	/**
	 * This override and destroyResources do nothing for this controller.
	 */
	@Override
	protected void checkView() {}
}
