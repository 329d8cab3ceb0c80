/*
 * Handles "application/x-iddx-query+json" pages. It queues a database download under "db_url",
 * plus image resources when the view asks for them, and starts all downloads. When they finish, it
 * writes the database to the database directory, opens it as an IddxQueryModel and gives that to
 * the view. If the database download fails, a copy already on disk is opened instead. Query
 * results lead to disease pages through a URL template.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IddxQueryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class IddxQueryController extends AsynchronousController<View> {
    public IddxQueryController(NavigationManager manager) {
		super(manager, "application/x-iddx-query+json");
	}

	private IddxQueryView iddxQueryView;
    /**
     * Format string from resources, filled by jumpToDisease; for a template "d/%d", id 42 gives
     * "d/42", which is then resolved against baseUrl.
     */
    private String diseaseUrlTemplate;
    private IddxQueryModel model;
    private String baseUrl;

	@Override
	protected void createView() {
		iddxQueryView = new IddxQueryView(this);
		view = iddxQueryView.getView();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		boolean result;
		if (!checkLink(response))  {
			result = false;
		} else {
			resources = response.getResources();
			diseaseUrlTemplate = (String)resources.get("disease_url_template");
			iddxQueryView.processUrl(response.getURL());
			NotificationCenter.postNotification("nav_bar.set_title", "title",
					iddxQueryView.getTitle());
			baseUrl = response.getLocation();
			String databaseUrl = Utils.realUrl(
					(String) resources.get("database_url"),
					response.getLocation());
			// Posted at the front of the UI queue so the criteria names are set before other
			// pending UI work. The null check covers a view that is gone by the time the Runnable
			// runs.
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (iddxQueryView != null)
						iddxQueryView.setCriteriaNames(resources);
					
				}
			});
			manager.getLayoutManager().setMainView(iddxQueryView.getView());

			// The "db_url" key is the name requestFailed and resourcesDownloaded use to find the
			// database request.
			addAsynchronousRequest(databaseUrl, "db_url",
					Utils.mapFromArray("no_process", true));
			// When no images are loaded, the indicator is hidden at once.
			if (iddxQueryView.shouldLoadResources())
				gatherUrls(response.getLocation());
			else
				iddxQueryView.getView().hideIndicator();
			downloadAdditionalResources();
			result = true;
		}
		return result;
	}

	/**
	 * Empty and does not call super, so nothing is released here.
	 */
	@Override
	public void destroyResources() {
	}

	@SuppressWarnings("unchecked")
	private void gatherUrls(String baseUrl) {
		JSONObject bar = resources.getJSONObject("bar");
		for (String key:(Set<String>)bar.keySet()) {
			String url = Utils.getAlternativeResourceUrl(bar.getJSONArray(key), baseUrl);
			addAsynchronousRequest(url, key, bar);
		}
		
		bar.put("fill_mode", "ninepatch");
		// On tablets, the pane backgrounds and navbar images are also requested, each with fill
		// mode ninepatch.
		if (Utils.isTablet()) {
			JSONObject tabletBackground = resources.getJSONObject("tablet_pane_background");
			tabletBackground.put("fill_mode", "ninepatch");
			String url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("left"),baseUrl);
			addAsynchronousRequest(url, "tablet_pane_background.left", tabletBackground);
			url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("right"),baseUrl);
			addAsynchronousRequest(url, "tablet_pane_background.right", tabletBackground);
			JSONObject navbar = resources.getJSONObject("navbar");
			navbar.put("fill_mode", "ninepatch");
			url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("background"),baseUrl);
			addAsynchronousRequest(url, "navbar.background", navbar);
			url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("back"),baseUrl);
			addAsynchronousRequest(url, "navbar.back", navbar);
		}
		
		// Only array entries are requested, each named "search_criteria.<key>".
		// table_list_background tiles, the two icons use no fill, and all other entries use
		// ninepatch.
		String sc = "search_criteria";
		JSONObject searchCriteria = resources.getJSONObject(sc);
		for (String key:(Set<String>)searchCriteria.keySet()) {
			Object temp = searchCriteria.get(key);
			if (temp instanceof JSONArray) {
				JSONArray va = searchCriteria.getJSONArray(key);
				String url = Utils.getAlternativeResourceUrl(va, baseUrl);
				JSONObject params = new JSONObject();
				params.put(key, va);
				String fillMode = "ninepatch";
				if (key.equals("table_list_background"))
					fillMode = "tile";
				else if (key.equals("criteria_selected_icon") || key.equals("disclosure_icon")) 
						fillMode = "none";
				params.put("fill_mode", fillMode);
				addAsynchronousRequest(url, String.format("%s.%s", sc, key), params);
			}
		}
		sc = "results";
		searchCriteria = resources.getJSONObject(sc);
		for (String key:(Set<String>)searchCriteria.keySet()) {
			Object temp = searchCriteria.get(key);
			// Every non-string entry is read as an array. disclosure uses no fill, and all other
			// entries tile.
			if (!(temp instanceof String)) {
				JSONArray va = searchCriteria.getJSONArray(key);
				String url = Utils.getAlternativeResourceUrl(va, baseUrl);
				JSONObject params = new JSONObject();
				params.put(key, va);
				String fillMode = "tile";
				if (key.equals("disclosure"))
					fillMode = "none";
				params.put("fill_mode", fillMode);
				addAsynchronousRequest(url, String.format("%s.%s", sc, key), params);
			}
		}
	}

	@Override
	public void requestFailed(CacheResponse response) {
		// Responses carrying an older async token are ignored.
		if (response.getAsyncToken() != asyncToken) {
			return;
		}
		String url = response.getURL();
		// If the database download fails, the file name is taken as the last path segment
		// ("a/b/c.db" → "c.db"). An existing local copy is opened and counted as a finished task,
		// without the base failure handling.
		if (urlToFriendlyNames.get(url).get(0).equals("db_url")) {
			String dbName = url.substring(url.lastIndexOf('/')+1);
			File db = new File(Utils.getDatabaseDir() + dbName);
			if (db.exists()) {
				openDB(db.getAbsolutePath());
				finishedTasksCount++;
				return;
			}
		}
		super.requestFailed(response);
	}
	
	
	/**
	 * Acts only on status 200. If the file exists and the response's etag equals the stored one,
	 * the file is reopened unchanged. Otherwise it is replaced with the downloaded data, opened,
	 * and the etag is stored. The stored etag is empty unless the file already existed and the
	 * response had an etag header.
	 */
	private void saveDB(CacheResponse response) {
		if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			try {
				String url = response.getURL();
				String dbName = url.substring(url.lastIndexOf('/')+1);
				File db = new File(Utils.getDatabaseDir() + dbName);
				String etag = "";
				if (db.exists()) {
					String responseEtag = response.getHeader("etag");
					if (responseEtag != null) {
						etag = responseEtag;
						if (etag.equals(getEtag())) {
							openDB(db.getAbsolutePath());
							return;
						}
					}
				}
				
				if (db.exists())
					db.delete();
				db.createNewFile();
				FileOutputStream out = new FileOutputStream(db);
				try {
					out.write(response.getData());
					out.flush();
				} finally {
					try { out.close(); } catch (IOException e) {}
				}
				openDB(db.getAbsolutePath());
				saveEtag(etag);
			} catch (IOException e) {
				manager.getErrorHandler().showError(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
			}
		}
	}

	/**
	 * Preferences file holding the database's etag under "etag", with "" as the default.
	 */
	private final static String PREFERENCE_NAME = "iddx.preferences";
	
	private void saveEtag(String etag) {
		SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("etag", etag).apply();
	}

	private String getEtag() {
		SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return prefs.getString("etag", "");
	}

	/**
	 * The first call creates the model. Later calls close the old model, build a new one on the
	 * same adapter, and invalidate that adapter on the UI thread so lists re-read the new
	 * database.
	 */
	private void openDB(String path) {
		if (model == null) {
			model = new IddxQueryModel(path);
		} else {
			BaseAdapter adapter = model.getAdapter();
			model.close();
			model = new IddxQueryModel(path, adapter);
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					model.getAdapter().notifyDataSetInvalidated();
				}
			});
		}
		if (iddxQueryView != null)
			iddxQueryView.setQueryModel(model);
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();

		// The view is captured now so the posted Runnable uses this view even if the field changes
		// before it runs.
		final IddxQueryView iddxView = iddxQueryView;
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (iddxView != null && iddxView.shouldLoadResources())
					iddxView.resourcesDownloaded();
			}
		});
		// saveDB returns at once when the database request has no response.
		saveDB(getAsyncState("db_url").response);
		if (iddxView != null)
			iddxView.getView().hideIndicator();
	}

	public void jumpToDisease(int diseaseId) {
		// Requires a prior handleJump; a null template makes String.format throw
		// NullPointerException.
		String url = String.format(diseaseUrlTemplate, diseaseId);
		processUrl(Utils.realUrl(url, baseUrl));
	}
}
