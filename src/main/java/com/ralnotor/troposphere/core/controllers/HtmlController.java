/*
 * Shows HTML, XHTML and plain-text responses in an HtmlView inside an IndicatorContainer. It keeps
 * the current response's state map so the page's scroll offset can be stored there on leaving and
 * restored when the view is rebuilt.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.HashMap;

public class HtmlController extends Controller {
	private HtmlView htmlView;
	private IndicatorContainer indicatorContainer;
	private HashMap<String, Object> state;

	public HtmlController(NavigationManager navManager)  {
		super(navManager);	
	}

	
	@Override
	protected void createView() {
		view = indicatorContainer = new IndicatorContainer(TroposphereActivity.context);
		htmlView = new HtmlView(this);
		indicatorContainer.setMainView(htmlView);
		
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		htmlView.setHasIndicator(true);
		// The offset is read from state's "html" → "scroll". handleJump sets state before
		// checkView, so this sees the incoming response's saved offset.
		Integer scroll = (Integer)Utils.getFromMap("html.scroll", state);
		if (scroll != null)
			htmlView.setScrollToRestore(scroll);
	}

	
	@Override
	public void destroyResources() {
		super.destroyResources();
		htmlView = null;
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		boolean result = false;
		if (!isErrorResponse(response)) {
			// The previous page's offset is stored even if this response is then rejected; state
			// is null afterwards in that case.
			savePosition();
			String contentType = response.getContentType();
            // The whole lowercased type must match, so "text/html; charset=utf-8" is rejected.
            if (contentType.toLowerCase().matches("((text/html)|(text/plain)|(application/xhtml[+]xml)|(application/xhtml))")) {
            	state = response.state;
            	checkView();
				indicatorContainer.showIndicator();
				// The bytes are decoded with the platform's default charset.
				String html = new String(response.getData());
				loadData(response.getLocation(), htmlView, html);
				manager.getLayoutManager().setMainView(view);
				result = true;
			}
		}
		return result;
	}


	@Override
	public void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		destroyView(view);
		indicatorContainer = null;
		view = null;
	}
	private void savePosition() {
		if (state != null && htmlView != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> html = (HashMap<String, Object>)state.get("html");
			if (html == null) {
				html = new HashMap<String, Object>();
				state.put("html", html);
			}
			html.put("scroll", htmlView.getScrollY());
		}
		state = null;
	}
}
