/*
 * Shows drug interaction information in one of three modes chosen from the URL fragment: a drug
 * finder (the default), a search result for the drugs in the "names" parameter, or the detail of a
 * single interaction. handleJump queues the data download plus mode-specific templates or icons
 * and shows the view. resourcesDownloaded renders the result into the HTML view, picking the
 * single or cross template by drug count in search mode and merging URL parameters into the
 * interaction JSON in detail mode. processUrl rewrites interaction links against the current page,
 * and cancellation saves view state before dropping the view.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.InxSearch;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.InteractionsView;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Interactions controller module. It provides medication interactions information. Medication interactions
 * are displayed in several view types.
 */
public class InteractionsController extends AsynchronousController {
	
    private InteractionsView interactionsView;
	/**
	 * Drug names from the "names" parameter, set only in SEARCH mode.
	 */
	private String[] drugs;
	/**
	 * Chosen anew on each jump; decides which requests are queued and how results are rendered.
	 */
	private InteractionViewType viewType;
	/**
	 * The full jump URL, fragment and parameters included.
	 */
	private String baseUrl;
	/**
	 * Base for resolving the template and data links from resources.
	 */
	private String location;

	public enum InteractionViewType{
		DRUGS,
		SEARCH,
		RESULTS
	}

	/**
	 * Initializes the object.
	 * 
	 * @param manager The NavigationManager
	 */
	public InteractionsController(NavigationManager manager) {
        super(manager, "application/x-interactions+json");
	}

	@Override
	protected void createView() {
		interactionsView = new InteractionsView(this);
        this.view = interactionsView.getView();
	}

    @Override
	public boolean handleJump(CacheResponse response) {
        boolean result = false;

        if (checkLink(response)) {
			// Resources are needed only while queuing requests and are cleared further down.
			resources = response.getResources();

			location = response.getLocation();
			baseUrl = response.getURL();
			// Restore the saved scroll position.
			restoreState(response);

			setViewType(response);

			// Download the interactions data
			String dataUrl = Utils.realUrl(resources.getString("data_link"), location);
			addAsynchronousRequest(dataUrl, "data_url", null);
			String addr;

			if (viewType == InteractionViewType.SEARCH) {
				// E.g. names "A|B" gives two drugs, which later selects the cross template.
				drugs = getDrugsFromUrl(baseUrl);
				addr = Utils.realUrl(resources.getString("search_result_single_template"), location);
				addAsynchronousRequest(addr, "single", null);
				addr = Utils.realUrl(resources.getString("search_result_cross_template"), location);
				addAsynchronousRequest(addr, "cross", null);
			} else if (viewType == InteractionViewType.RESULTS) {
				addr = Utils.realUrl(resources.getString("interaction_template"), location);
				addAsynchronousRequest(addr, "interaction", null);

				HashMap<String,String> params = Utils.parseParameters(baseUrl);
				// The id parameter names a data file beside the data document, e.g. id=42 resolves
				// "42.data.json" against dataUrl without its fragment.
				addr = Utils.realUrl(params.get("id") + ".data.json", Utils.removeFragment(dataUrl));
				addAsynchronousRequest(addr, "interaction_json", null);
			} else {
				//find drugs
				String config_addr = getAddress("find_interactions_view.delete_icon");
				Object delete_icon = Utils.getFromMap(config_addr, Config.getAsMap());
				// The finder mode fetches its delete and result icons from config entries under
				// this controller's address.
				addr = Utils.getAlternativeResourceUrl(delete_icon, null);
				addAsynchronousRequest(addr, "deleteIcon", null);

				config_addr = getAddress("find_interactions_view.result_icon");
				Object icon_result = Utils.getFromMap(config_addr, Config.getAsMap());
				addr = Utils.getAlternativeResourceUrl(icon_result, null);
				addAsynchronousRequest(addr, "resultIcon", null);
			}

			downloadAdditionalResources();
			this.manager.getLayoutManager().setMainView(this.view);
            
			resources = null;

            result = true;
		}
        return result;
	}

	/**
	 * The "[|]" class is needed because a bare "|" is regex alternation; returns null when the
	 * parameter is missing.
	 */
	private static String[] getDrugsFromUrl(String url) {
		String drugs = Utils.decodeParamFromUrl(url, "names");
		return drugs != null ? drugs.split("[|]") : null;
	}

	/**
	 * Determines view type from the passed URL.
	 * 
	 * @param urlResponse The {@link CacheResponse} URL fragment determines which view type will be used
	 */
	private void setViewType(CacheResponse urlResponse) {
		String url = urlResponse.getURL();
		String fragment = Utils.getFragment(url);
		// Any fragment not starting with one of the two prefixes, or no fragment, keeps the finder
		// mode.
		viewType = InteractionViewType.DRUGS;
		if (fragment != null) {
			if (fragment.startsWith("SearchInteractions"))
				viewType = InteractionViewType.SEARCH;
			else if (fragment.startsWith("ViewInteraction"))
				viewType = InteractionViewType.RESULTS;
		}
		interactionsView.setViewType(viewType);
		interactionsView.setResponse(urlResponse);
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		
		if(interactionsView != null){

			// The main data goes to the view before any mode-specific rendering.
			CacheResponse mainResponse = getAsyncState("data_url").response;
			interactionsView.setData(mainResponse);
		
			switch (viewType) {
			case SEARCH:
				InxSearch search = interactionsView.getInxSearch();
				try{
					// Any failure in lookup or rendering, including a null drugs array from a
					// missing "names" parameter, shows a generic error for location.
					HashMap<String, Object> data = search.getInteractions(drugs);
					String tplName = "single";
					if (drugs.length > 1){
						tplName = "cross";
					}

					String template = (String) getAsyncState(tplName).value;
					String rendered = renderTemplate(template, data);

					rendered = rendered.replace("\"#View", "\"tropo://#View");
					interactionsView.getHtmlView().loadDataWithBaseUrl(location, rendered);
				} catch (Exception e){
					ErrorHandler errorHandler = manager.getErrorHandler();
					if (errorHandler != null) {
						errorHandler.showError(new CacheResponse(location, null, WebCache.DEFAULT_RESPONSE_ERROR));
					}
				}
				break;
			case DRUGS:
				break;
			case RESULTS:
				JSONObject interaction = (JSONObject)getAsyncState("interaction_json").value;
				interaction.putAll(Utils.parseParameters(baseUrl));
				// The value of "class" becomes a true flag, e.g. class "major" adds major=true, so
				// the template can branch on it.
				interaction.put(interaction.getString("class"), true);
				String interactionMustache = (String) getAsyncState("interaction").value;
				String result = renderTemplate(interactionMustache, interaction);
				// The rendered HTML uses the template's location as its base URL.
				String url = getAsyncState("interaction").response.getLocation();
				interactionsView.getHtmlView().loadDataWithBaseUrl(url, result);
				break;
			}
		}
	}

	@Override
	public void processUrl(String url) {
		// Prefix ViewInteraction links with the base URL
		url = url.contains("#ViewInteraction") ? 
				Utils.removeFragment(baseUrl) + url.substring(url.indexOf('#')) : 
				url;
		super.processUrl(url);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if (interactionsView != null) {
			// State is saved before the view is dropped; the null view then makes
			// resourcesDownloaded do nothing.
			interactionsView.saveState();
			interactionsView = null;
			view = null;
		}
	}

    /**
     * Restores the saved HTML scroll position.
     * @param urlResponse The {@link CacheResponse} whose state will be restored
     */
    private void restoreState(CacheResponse urlResponse) {
        final Integer scrollPosition = (Integer) urlResponse.state.get("html_scroll");
        if (scrollPosition != null) {
            final HtmlView htmlView = interactionsView.getHtmlView();
            // The scroll position is handed to the HtmlView on the UI thread, to be applied later.
            TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
                    htmlView.setScrollToRestore(scrollPosition);
				}
			});
        }
    }

	/**
	 * Same prefixes that setViewType matches as literals.
	 */
	public static final String FRAGMENT_VIEW_INTERACTIONS = "ViewInteraction";
	public static final String FRAGMENT_SEARCH_INTERACTIONS = "SearchInteractions";
}
