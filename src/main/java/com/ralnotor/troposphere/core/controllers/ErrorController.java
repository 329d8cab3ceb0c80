/*
 * Shows errors as HTML in a web view. The constructor registers this controller as the navigation
 * manager's error handler. handleJump queues removal of any modal at the front of the UI queue and
 * then shows the error, always returning false. In modal mode this controller also takes the back
 * button, and a back press reloads the current history entry.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

public class ErrorController extends Controller implements ErrorHandler, BackHandler {

	private HtmlView webView;
	
	public ErrorController(NavigationManager navManager) {
		super(navManager);
		navManager.setErrorHandler(this);
	}
	
	@Override
	public void init() throws Exception {
		basePath = "error_controller";
	}
	
	@Override
	protected void createView() {
		// The indicator is on and the layer type is set to none for this web view.
		view = webView = new HtmlView(this);
		webView.setHasIndicator(true);
		webView.setLayerType(View.LAYER_TYPE_NONE);
	}
	
	@Override
	public void destroyResources() {
		super.destroyResources();
		webView = null;
	}

	@Override
	public boolean handleJump(final CacheResponse response) {
		TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				manager.getLayoutManager().removeModal();
			}
		});
		showError(response);
		return false;
	}
	
	@Override
	public void showError(String error) {
		if(Utils.isLoggingEnabled()) {
			Logger.error("Error handled by ErrorController", new Exception(), "error");
		}
		// The error text is rendered into the base class's error template and the web view becomes
		// the main view.
		loadData(errorTemplateURL, webView, error);
		manager.getLayoutManager().setMainView(webView);
	}

	@Override
	public void showError(CacheResponse response) {
		checkView();
		
		if(manager.getLayoutManager().isModalMode()) {
			// Registered only in modal mode, so backPressed is used only then.
			TroposphereActivity.getActivity().setBackHandler(this);
		}
		
		String errorHtml = getErrorString(response);
		showError(errorHtml);
	}
	
	@Override
	public void backPressed() {
		// Navigates to the current history entry, which reloads the page that was showing before
		// the error.
		manager.handleUrl("http://troposphere/history/current");
	}
	
}
