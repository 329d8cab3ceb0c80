/*
 * Manages Google Mobile Ads: a prestitial interstitial and docked banner ads. init reads the
 * prestitial block, its delay and the ad unit prefix from config, subscribes to notifications and
 * registers itself as the navigation manager's ad handler. A jump may show the pending prestitial
 * and, for JSON responses with "meta.ad", schedule a banner AdContainer docked top or bottom. The
 * containers call back into getAdView, refreshAd, startLoad and destroyAdView. Tag maps from ad
 * params, Environment tags, campaign codes and orientation become AdMob extras. The activity's
 * prestitial-allowed flag is cleared once an interstitial shows and set again at the next check,
 * so one return from background is skipped after each shown ad.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;

import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class GoogleAdsController extends Controller implements AdHandler<AdViewWrapper<AdView>> {
	
	/**
	 * True until the first jump shows the prestitial, or until init rules it out.
	 */
	private boolean prestitialJump = true;
	private JSONObject prestitial;
	private JSONObject data;
	
	private int prestitialAdDelay;
	
	private String adUnitPrefix;
	
	private boolean modalMode;
	
	public GoogleAdsController(NavigationManager manager) {
		super(manager);
	}
	
	public void init() throws Exception {
		prestitial = Config.getJSONObject(getAddress("prestitial"));
		if (!TroposphereActivity.getActivity().isPrestitialAllowed()) {
			prestitialJump = false;
			TroposphereActivity.getActivity().setPrestitialAllowed(true);
		}

		if (prestitial == null || prestitial.isEmpty()) {
			prestitialJump = false;
		}
		
		// The configured delay is in seconds; for example 30 becomes 30000 ms. It must be stored
		// as an Integer for this cast.
		prestitialAdDelay = 1000 * (Integer)Config.opt(getAddress("prestitial.first_launch_prestitial_delay"), 0);
		
		adUnitPrefix = Config.getString(getAddress("ad_unit_prefix"));
		
		NotificationCenter.addObserver(this, "app.launch_from_background", "showPrestitialAfterReturn");
		NotificationCenter.addObserver(this, "google_ads.load", "load");
		NotificationCenter.addObserver(this, "google_ads.hide", "hide");
		
		Utils.refreshCountryCode();
		
		manager.setAdHandler(this);
	}
	
	public boolean handleJump(CacheResponse response) {
		// Check if pre-titial must be displayed.
		if (prestitialJump) {
			// showPrestitialAd clears prestitialJump itself, so only the first jump can trigger
			// it.
			showPrestitialAd();
		}
		
		// Load the ad described in the page metadata.
		if (!isErrorResponse(response)) {
			// Only content types containing "json" are inspected for ad data.
			HashMap<String, Object> resources = response.getContentType().contains("json") ? response.getResources() : null;
			if (resources != null) {
				// modalMode is reset on each JSON response and set only when the page has ad data
				// and a modal transition.
				modalMode = false;
				data = (JSONObject)Utils.getFromMap("meta.ad", resources);
				if (data != null) {
					modalMode = Utils.getFromMap("transition.type", response.state) == LayoutManager.TRANSITION_TYPE.MODAL;
					loadAd(data);
				}
			}
		}
		
		// Always returns false, whatever was loaded.
		return false;
	}
	
	public void load(NotificationCenter.AppMessage msg) {
		if (msg.extra == null) {
			loadAd(data);
		} else {
			// Extras are merged into a deep copy so the page's ad data stays unchanged; the copy
			// is a different object, so loadAd builds a new container for it.
			JSONObject data = Utils.deepCopy(this.data);
			Utils.merge(data, msg.extra);
			loadAd(data);
		}
	}
	
	public void hide() {
		manager.getLayoutManager().clearDockableViews();
	}
	
	private void loadAd(final JSONObject data) {
		if (data != null) {
			String positionString = (String)data.get("position");
			if (positionString != null) {
				// Any position other than "top" docks at the bottom.
				final LayoutManager.DOCKABLE_POSITION position = positionString.equals("top") ? LayoutManager.DOCKABLE_POSITION.TOP : LayoutManager.DOCKABLE_POSITION.BOTTOM;
				TroposphereActivity.handler.postDelayed(new Runnable() {
					public void run() {
						AdContainer container = null;
						// Reference equality: an existing docked container is reused only for the
						// current page's data, not for merged copies.
						if (data == GoogleAdsController.this.data) {
							container = (AdContainer)manager.getLayoutManager().getDockableView(position, modalMode);
						}
						if (container == null) {
							container = new AdContainer(TroposphereActivity.getActivity(), GoogleAdsController.this, data);
							manager.getLayoutManager().setDockableView(container, position, modalMode);
						} else {
							container.requestAd();
						}
						Integer refreshTime = (Integer)data.get("refresh_time");
						// refresh_time applies to both reused and new containers.
						if (refreshTime != null) {
							container.setRefreshInterval(refreshTime);
						}
					}
				}, 800);
				
			}
		}
	}
	
	public void showPrestitialAfterReturn() {
		Utils.refreshCountryCode();
		if (TroposphereActivity.getActivity().isPrestitialAllowed()) {
			showPrestitialAd();		
		} else {
			TroposphereActivity.getActivity().setPrestitialAllowed(true);
		}
	}
	
	private void showPrestitialAd() {
		prestitialJump = false;
		if (prestitial == null || prestitial.isEmpty()) {
			return;
		}
		Environment env = Environment.getInstance();
		// Returns early when login is required and the user is not logged in.
		if (env.optBoolean("login_required", false) && !env.optBoolean("is_logged_in", false)) { // google pre-titial ad only for login users
			return;
		}
		// require_wifi defaults to true when the key is absent.
		boolean require_wifi = prestitial.containsKey("require_wifi") ? (Boolean)prestitial.get("require_wifi") : true;
		if (!require_wifi || Utils.isWiFiConnected()) {
			final String adUnitId = prestitial.optString("ad_unit");
			if (adUnitId != null) {
				long firstLaunchTime = env.optLong("first_run", 0);
				// With no first_run stored it counts as 0, so the delay has passed; for example
				// first_run T and a 30000 ms delay allow the ad only from T+30000.
				if (System.currentTimeMillis() >= firstLaunchTime + prestitialAdDelay) {
					JSONObject params = new JSONObject();
					if(prestitial.containsKey("tags")){
						params.putAll(prestitial.getJSONObject("tags"));
					}

					JSONObject tags = (JSONObject)Environment.getInstance().search("google_ads.tags");
					// Environment tags override config tags here, and CPN, added next, overrides
					// both.
					if(tags != null)
						params.putAll(tags);
				
					Object codesFromPastYears = Environment.getInstance().search(String.format("%s.codes_from_past_year", "campaign"));
					if (codesFromPastYears != null) {
						params.put("CPN", codesFromPastYears);
					}
					
					final AdRequest adRequest = createRequest(params);
					TroposphereActivity.handler.post(new Runnable() {	
						public void run() {
							final InterstitialAd adView = new InterstitialAd(TroposphereActivity.getActivity());
							adView.setAdUnitId(adUnitId);
							adView.setAdListener(new AdListener() {
								@Override
					            public void onAdLoaded() {
									// The interstitial is shown only once loaded, and showing it
									// disables the next prestitial check.
									if (adView.isLoaded()) {
										adView.show();
										TroposphereActivity.getActivity().setPrestitialAllowed(false);
									}
					            }
							});
							adView.loadAd(adRequest);
						}
					});
				}
			}
		}
	}
	
	/**
	 * A suffix wins: prefix P with suffix S gives PS; otherwise ad_unit, and if that is absent,
	 * the bare prefix.
	 */
	private String getUnit(HashMap<String, Object> params) {
		String result;
		String suffix = (String)params.get("ad_unit_suffix");
		if (suffix != null) {
			result = adUnitPrefix + suffix;
		} else {
			result = (String)params.get("ad_unit");
			if (result == null) {
				result = adUnitPrefix;
			}
		}
		
		return result;
	}

	public AdViewWrapper<AdView> getAdView(JSONObject params, AdLoadListener adLoadListener, int width) {
		AdViewWrapper<AdView> wrapper = null;
		if (params != null) {
			// The available width is turned from pixels into dp so it can be compared with the dp
			// sizes in "sizes".
			width = Utils.px2dpx(width);
			String adUnitId = getUnit(params);
			if (adUnitId != null) {
				JSONObject allTags = new JSONObject();
				if (params.containsKey("tags")) {
					allTags.putAll(params.getJSONObject("tags"));
				}
				
				// Order sets precedence: param tags, then CPN, then Environment tags overriding
				// both, then orientation last.
				Object codesFromPastYears = Utils.getFromMap("campaign.codes_from_past_year", Environment.getInstance());
				if (codesFromPastYears != null) {
					allTags.put("CPN", codesFromPastYears);
				}
				
				JSONObject tags = (JSONObject)Utils.getFromMap("google_ads.tags", Environment.getInstance());
				if(tags != null)
					allTags.putAll(tags);
				
				allTags.put("orientation", Environment.getInstance().get("orientation"));
				
				// An explicit "size" is used as is; otherwise one is chosen from the "sizes"
				// strings, and none gives null.
				AdViewSize size = (AdViewSize)params.get("size");
				if (size == null) {
					JSONArray sizeStrings = params.optJSONArray("sizes");
					if (sizeStrings == null || sizeStrings.isEmpty()) {
						return null;
					}
					int n = sizeStrings.size();
					for (int i = 0; i < n; ++i) {
						//Split string around 'x' character
						String[] sizeArray = sizeStrings.getString(i).split("x");
						int w = Integer.parseInt(sizeArray[0]);
						 //Check if current ad can fit screen.
						if (w <= width) {
							int h = Integer.parseInt(sizeArray[1]);
							// Choose biggest possible ad.
							if (size == null || w > size.width || (size.width == w && size.height < h)) {
								size = new AdViewSize(w, h);
							}
						}
					}
				}
				
				if (size == null) {
					return null;
				}

				AdView adView = new AdView(TroposphereActivity.getActivity());
				adView.setAdSize(new AdSize(size.width, size.height));
				adView.setAdUnitId(adUnitId);
				// The new view starts hidden.
				adView.setVisibility(View.GONE);
				if (adLoadListener != null) {
					adView.setAdListener(new Listener(adLoadListener));
				}
				AdRequest adRequest = createRequest(allTags);
				adView.loadAd(adRequest);
				wrapper = new AdViewWrapper<AdView>(adView);
			}
		}
		
		return wrapper;
	}
	
	@Override
	public void refreshAd(AdViewWrapper<AdView> wrapper, JSONObject params, AdLoadListener adLoadListener) {
		if (params != null && wrapper != null) {
			HashMap<String, Object> allTags = new HashMap<String, Object>();
			if (params.containsKey("tags")) {
				// Here later puts override earlier ones; the request built from the tag map is
				// also stored on the wrapper.
				allTags.putAll((HashMap<String, Object>)params.get("tags"));
			}
			
			Object codesFromPastYears = Utils.getFromMap("campaign.codes_from_past_year", Environment.getInstance());
			if (codesFromPastYears != null) {
				allTags.put("CPN", codesFromPastYears);
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> tags = (HashMap<String, Object>)Utils.getFromMap("google_ads.tags", Environment.getInstance());
			if(tags != null)
				allTags.putAll(tags);
			
			allTags.put("orientation", Environment.getInstance().get("orientation"));
			
			// Nothing is reloaded without a listener; otherwise the request is stored on the
			// wrapper so startLoad can replay it.
			if (adLoadListener != null) {
				wrapper.getAdView().setAdListener(new Listener(adLoadListener));
				AdRequest adRequest = createRequest(allTags);
				wrapper.setParams(adRequest);
				wrapper.getAdView().loadAd(adRequest);
			}
		}
	}
	
	private AdRequest createRequest(HashMap<String, Object> tags) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (tags != null && !tags.isEmpty()) {
			Bundle bundle = new Bundle();
			for (String key : tags.keySet()) {
				Object obj = tags.get(key);
				// Null values are stored as null strings; all others are stored via toString.
				if (obj == null) {
					bundle.putString(key, (String)obj);
				} else {
					bundle.putString(key, obj.toString());
				}
			}
			AdMobExtras adMobExtras = new AdMobExtras(bundle);
			// Extras are attached only when there is at least one tag.
			builder.addNetworkExtras(adMobExtras);
		}
		return builder.build();
	}
	
	@Override
	public void destroyAdView(AdViewWrapper<AdView> adViewWrapper) {
		if (adViewWrapper != null) {
			adViewWrapper.getAdView().destroy();
		}
	}

	@Override
	public void startLoad(AdViewWrapper<AdView> wrapper) {
		// Replays the first stored parameter as the request; with no stored parameters nothing
		// loads.
		Object[] params = wrapper.getParams();
		if (params != null && params.length != 0) {
			AdRequest adRequest = (AdRequest)params[0];
			wrapper.getAdView().loadAd(adRequest);
		}
	}
	
	/**
	 * Forwards load success and failure to the AdLoadListener of the container that requested the
	 * ad.
	 */
	private class Listener extends AdListener {
		private AdLoadListener adLoadListener;
		
		public Listener(AdLoadListener adLoadListener) {
			this.adLoadListener = adLoadListener;
		}
		
		public void onAdFailedToLoad(int flag) {
			super.onAdFailedToLoad(flag);
			adLoadListener.onAdLoadFail();
		}
		
		public void onAdLoaded() {
			super.onAdLoaded();
			adLoadListener.onAdLoadSuccess();
		}
	}

	@Override
	public AdViewSize getBigAdSize() {
		return new AdViewSize(728, 90);
	}

}
