/*
 * Drives the shared navigation bar from config and navigation responses. init reads fonts and
 * colours from config and registers reflection-based observers for title, right-button and
 * bookmark notifications. Each non-modal, non-error jump stores its response. The first such jump
 * downloads the bar images and builds per-button state drawables in resourcesDownloaded; later
 * jumps only redraw. createView, always posted to the UI handler, applies the background, button
 * drawables, visibility and fonts to the bar held by the layout manager.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.NavigationBarItem;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class NavBarController extends AsynchronousController {
	/**
	 * Either a glossy colour background or the downloaded "background" image; createView applies
	 * it once and then nulls it.
	 */
	private Drawable background;
	
	/**
	 * Keyed by button type: "back" plus each key under the right_button config. It stays null
	 * until the first download completes, and handleJump uses that null to decide whether to
	 * download.
	 */
	private HashMap<String, StateListDrawable> buttonDrawables;
	/**
	 * Holds "color", "size" and "typeface" entries built in init and handed to
	 * NavigationBarItem.updateVisibility.
	 */
	private HashMap<String, Object> fontMap;
	
	private Font buttonFont;
	private Font titleFont;
	
	/**
	 * Latest non-modal, non-error response; createView passes it to updateVisibility.
	 */
	private CacheResponse currentResponse;
	
	/**
	 * Set by the nav_bar.set_right_button notification and cleared on each non-modal jump, so a
	 * URL never outlives the screen that set it.
	 */
	private String rightButtonUrl;
	
	public NavBarController(NavigationManager navManager) {
		super(navManager);
	}

	@Override
	protected void init() throws Exception {
		manager.getLayoutManager().setUsesNavbar(true);
		JSONObject config = Config.getAsMap();
		
		// Each Font is built only when its config map exists; otherwise createView leaves that
		// widget's font unchanged.
		JSONObject fontMap = (JSONObject) Config.opt(getAddress("button.android_font"));
		if (fontMap != null) {
			buttonFont = new Font(fontMap, false);
		}
		
		fontMap = (JSONObject) Config.opt(getAddress("android_font"));
		if (fontMap != null) {
			titleFont = new Font(fontMap, false);
		}
		
		this.fontMap = new HashMap<String, Object>(3);
		
		this.fontMap.put("color", 
				Utils.string2color((String)Utils.getFromMap(getAddress("android_font.color"), config)));
		this.fontMap.put("size", 
				Utils.dpxString2px((String)Utils.getFromMap(getAddress("android_font.size"), config)));
		this.fontMap.put("typeface", 
				Typeface.create((String)Utils.getFromMap(getAddress("android_font.color"), config), Typeface.NORMAL));
		
		
		// Observers are looked up by name through reflection, so these methods must stay public
		// with these exact names and parameters; a rename makes getMethod throw out of init.
		Method method = this.getClass().getMethod("setTitle", NotificationCenter.SUPPORTED_PARAM_TYPES);
		NotificationCenter.addObserver(this, method, "nav_bar.set_title");
		
		method = this.getClass().getMethod("setRightButton", NotificationCenter.SUPPORTED_PARAM_TYPES);
		NotificationCenter.addObserver(this, method, "nav_bar.set_right_button");

		method = this.getClass().getMethod("bookmarkAdded", NotificationCenter.EMPTY_PARAM);
		NotificationCenter.addObserver(this, method, "bookmark.added");

		method = this.getClass().getMethod("bookmarkDeleted", NotificationCenter.EMPTY_PARAM);
		NotificationCenter.addObserver(this, method, "bookmark.deleted");
	}
	
	@Override
	protected void createView() {
		if (background != null) {
			Utils.setBackground(manager.getLayoutManager().getNavigationBar(), background);
			background = null;
		}
		
		NavigationBarItem navigationBarItem = manager.getLayoutManager().getNavigationBarItem();
		// Visibility and button images depend on the stored response and on the drawables built
		// after download.
		navigationBarItem.updateVisibility(this, currentResponse, this.buttonDrawables, fontMap);

		if (titleFont != null) {
			titleFont.setFont(navigationBarItem.getTitle());
		}
		if (buttonFont != null) {
			buttonFont.setFont(navigationBarItem.getRightButton());
			buttonFont.setFont(navigationBarItem.getLeftButton());
		}
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// Error responses leave the bar untouched, and the method returns false on every path.
		if (!isErrorResponse(response)) {
			if (LayoutManager.TRANSITION_TYPE.MODAL != 
					(LayoutManager.TRANSITION_TYPE) Utils.getFromMap("transition.type", response.state)) {
				/*
				 * Modal states do not affect navigation bar.
				 */
				rightButtonUrl = null;
				currentResponse = response;
				// Only the first qualifying jump downloads images; later jumps just post a redraw
				// with the cached drawables.
				if (buttonDrawables == null) {
					downloadImages();
				} else {
					TroposphereActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							createView();
						}
					});
				}
			}
		}
		
		return false;
	}

	private void downloadImages() {
		JSONObject config = Config.getAsMap();
		
		// When no background image request can be created, the background falls back to a glossy
		// fill from background.color, 44dp high.
		if (!createDrawableRequest("background.image", "background", "url")) {
			String path = this.getAddress("background.color");
			background = Utils.getGlossyBackground(
					Utils.string2color((String)Utils.getFromMap(path, config)), 
					Utils.dp2px(44)
			);
		}
		
		// Request names are type plus "_" plus state, for example "back_normal_state" or, for a
		// right_button key "bookmark", "bookmark_highlighted_state"; createStatefulDrawable reads
		// the same names back.
		final String[] stateMap = {"highlighted_state", "selected_state", "normal_state", "disabled_state"};
		for (String state : stateMap) {
			createDrawableRequest("left_button.back.image." + state, "back_" + state, "url");
		}
		String path = getAddress("right_button");
		JSONObject rightButtons = (JSONObject) Utils.getFromMap(path, config);
		if (rightButtons != null) {
			for (String type : rightButtons.keySet()) {
				for (String state : stateMap) {
					createDrawableRequest(
						String.format("right_button.%s.image.%s", type, state), 
						type + "_" + state, 
						"url"
					);
				}
			}
		}
		
		// Fetches the requests queued above; resourcesDownloaded then assembles the results.
		downloadAdditionalResources();
	}
	
	@Override
	protected void resourcesDownloaded() {		
		super.resourcesDownloaded();
		
		createStatefulDrawable("back");
	
		// A glossy background set in downloadImages is kept; only an unset background takes the
		// downloaded image.
		if (background == null) {
			background = getDrawable("background");
		}

		String address = getAddress("right_button");

		// Walks the same config keys as downloadImages, so every requested type gets a drawable.
		JSONObject rightButtons = (JSONObject) Utils.getFromMap(address, Config.getAsMap());
		if (rightButtons != null) {
			for (String type : rightButtons.keySet()) {
				createStatefulDrawable(type);
			}
		}
		
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				createView();
			}
		});
	}

	/**
	 * Creates stateful drawable and fill {@link #buttonDrawables}.
	 */
	private void createStatefulDrawable(String type) {
		final String[] stateMap = {"highlighted_state", "selected_state", "normal_state", "disabled_state"};

		// StateListDrawable uses the first matching entry, so the order matters. A pressed enabled
		// button gets the highlighted image, a selected enabled one gets the selected image, any
		// other enabled one gets the normal image, and a disabled one matches only the final
		// wildcard and gets the disabled image.
		final int[][] statesData = new int[][]{
				new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},  
				new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},  
				new int[]{android.R.attr.state_enabled},
				StateSet.WILD_CARD
		};
		
		StateListDrawable drawable = new StateListDrawable();
		
		String stateString;
		int[] states;
		Drawable image;
		for (int i = 0; i < 4; i++) {
			stateString = stateMap[i];
			states = statesData[i];
			image = (Drawable) this.getAsyncState(type + "_" + stateString).value;
			drawable.addState(states, image);
		}
		// Once this map exists, handleJump stops requesting downloads.
		if (buttonDrawables == null) {
			buttonDrawables = new HashMap<String, StateListDrawable>();
		}
		buttonDrawables.put(type, drawable);
	}
	
	public void setTitle(final NotificationCenter.AppMessage message) {
		final NavigationBarItem navigationBarItem = manager.getLayoutManager().getNavigationBarItem();
		if (navigationBarItem != null) {
			final TextView title = navigationBarItem.getTitle();
			CharSequence text = title.getText();
			// The title is replaced only when empty, and the change is posted 50 ms later on the
			// UI handler.
			if (text == null || text.length() == 0) {
				/*
				 * Only set the title when none is shown yet.
				 */
				TroposphereActivity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						navigationBarItem.setTitleText((String) message.extra.get("title"));
					}
				}, 50);
			}
		}
	}
	
	public void setRightButton(final NotificationCenter.AppMessage message) {
		final NavigationBarItem navigationBarItem = manager.getLayoutManager().getNavigationBarItem();
		if (navigationBarItem != null) {
			final Button rightButton = navigationBarItem.getRightButton();
			// Acts only when the button is already visible or enabled.
			if (rightButton.getVisibility() == View.VISIBLE || rightButton.isEnabled()) {
				TroposphereActivity.handler.post(new Runnable() {
					public void run() {
						Boolean disabled;
						// Runs on the UI thread and stores the URL for rightButtonClicked. It
						// shows the button, which stays enabled unless extra "disabled" is Boolean
						// true; a missing key means enabled.
						rightButtonUrl = (String) message.extra.get("url");
						rightButton.setText((String) message.extra.get("title"));
						rightButton.setVisibility(View.VISIBLE);
						if ((disabled = (Boolean)message.extra.get("disabled")) != null && disabled) {
							rightButton.setEnabled(false);
						} else {
							rightButton.setEnabled(true);
						}
					};
				});
			}
		}
	}
	
	public void bookmarkAdded() {
		NavigationBarItem navigationBarItem = manager.getLayoutManager().getNavigationBarItem();
		if (navigationBarItem != null) {
			final Button rightButton = navigationBarItem.getRightButton();
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					// The selected state mirrors the Environment "is_bookmarked" flag.
					rightButton.setSelected((Boolean) Environment.getInstance().get("is_bookmarked"));
				};
			});
		}
	}
	
	public void bookmarkDeleted() {
		// Addition and deletion both just resync the button from the same flag.
		bookmarkAdded();
	}
	
	public void rightButtonClicked(String buttonType) {
		// The bookmark type toggles: a missing flag counts as not bookmarked, so it posts
		// bookmark.add. Other types open rightButtonUrl only if one was set.
		if (buttonType.equals("bookmark")) {
			Boolean bookmarked = (Boolean) Environment.getInstance().get("is_bookmarked");
			if (bookmarked == null) {
				bookmarked = false;
			}
			if (bookmarked) {
				NotificationCenter.postNotification("bookmark.delete");
			} else {
				NotificationCenter.postNotification("bookmark.add");
			}
		} else {
			if (rightButtonUrl != null) {
				processUrl(rightButtonUrl);
			}
		}
	}
}
