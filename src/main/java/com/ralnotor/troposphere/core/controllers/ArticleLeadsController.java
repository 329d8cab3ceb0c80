/*
 * Drives an article-leads screen with relative-time badges for new articles. handleJump parses the
 * JSON response, marks each article with a badge if it is newer than the stored last visit, and
 * queues image, icon, navbar and drawable requests. When resourcesDownloaded fires, renderContent
 * renders the navbar and onUi filters articles by the selected topic groups before passing them to
 * the view. Etags and per-URL visit timestamps live in one JSON object read in init and written
 * back to local storage on every change. Feeds configured under "news" are polled on launch and
 * background updates to post fresh-article counts as menu badges, and a delayed BadgesClearTask
 * clears the on-screen badges.
 */
package com.ralnotor.troposphere.core.controllers;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.ArticleLeadsView;

import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ArticleLeadsController extends PullToRefreshController<ArticleLeadsView> implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds {"etags": {url: etag}, "timestamps": {url: millis}}, as created in getNewsData when
	 * nothing is stored yet.
	 */
	private static final String DATA_LOCATION = "http://localstorage/article_leads/news.json";

	private JSONObject newsData;
	private JSONArray news;
	private JSONArray data;

	/**
	 * Acts as a token for the pending BadgesClearTask: zero means no task may clear badges.
	 */
	private long badgesExpirationTime;
	/**
	 * Milliseconds left before badges clear, captured in onPause and consumed by onResume.
	 */
	private long clearTimeout;

	private String itemToBadge;
	/**
	 * Milliseconds (configured seconds times 1000); articles older than this get no badge.
	 */
	private long newsFreshness;
	private String justNow;
	private String minutesAgo;
	private String hoursAgo;
	private String daysAgo;
	private long clearBadgesTimeout;

	private String navbarTemplateUrl;
	private int navbarHeight;

	private ImageView.ScaleType scaleType;

	private boolean personalize;
	private boolean displayTopBar;
	private boolean hasNavbar;

	/**
	 * Set by onReload and the reload action; makes onUi re-apply data even on a 304, and makes
	 * getResources request the navbar template even with a header image; cleared once data is
	 * applied.
	 */
	private boolean forceReload;

	public ArticleLeadsController(NavigationManager navManager) {
		super(navManager, "application/x-article-leads+json");
	}

	@Override
	protected void init() throws Exception {
		// Without a subviews.top_bar entry, navbarTemplateUrl stays null and navbarHeight stays 0.
		hasNavbar = Config.opt(getAddress("subviews.top_bar")) != null;

		if (hasNavbar) {
			navbarTemplateUrl = Config.getURL(getAddress("subviews.top_bar.template_url"));
			navbarHeight = Utils.dpxString2px(Config.getString(getAddress("subviews.top_bar.height")));
		}

		newsFreshness = Config.opt(getAddress("news_freshness"), 0) * 1000;
		minutesAgo = Config.opt(getAddress("lang.label.minutes_ago"), null);
		hoursAgo = Config.opt(getAddress("lang.label.hours_ago"), null);
		daysAgo = Config.opt(getAddress("lang.label.days_ago"), null);
		justNow = Config.opt(getAddress("lang.label.just_now"), null);
		// A timeout of 0 leaves clearTimeout at 0, so onResume schedules no clearing task.
		clearBadgesTimeout = Config.opt(getAddress("clear_badges_timeout"), 0) * 1000L;

		news = (JSONArray) Config.opt(getAddress("news"));

		NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
		NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
		NotificationCenter.addObserver(this, "background_update.success", "onBackgroundUpdateSuccess");
		// Backgrounding and showing a modal both pause the badge-clear countdown, and hiding a
		// modal resumes it.
		NotificationCenter.addObserver(this, "app.exit_to_background", "onPause");
		NotificationCenter.addObserver(this, "app.modal_show", "onPause");
		NotificationCenter.addObserver(this, "app.modal_hide", "onResume");

		NotificationCenter.addObserver(this, "article_leads.reload", "onReload");

		String scaleTypeString = (String) Config.opt(getAddress("subviews.article_leads.lead.thumbnail.scale_mode"));
		scaleType = Utils.getScaleType(scaleTypeString);

		// Must run before any updateNews or getTimeStamp call, since both read newsData without a
		// null check.
		newsData = getNewsData();

		JSONObject dict;
		Environment env = Environment.getInstance();
		// Seeds the persisted flag only when absent, so a value the user stored earlier is never
		// overwritten by the configured default.
		if (env.search("persist.article_leads.disable_personalizing") == null) {
			dict = Utils.createDictFromPath("article_leads.disable_personalizing", Config.opt(getAddress("default_disable_personalizing_value"), false));

			env.persist(dict.toString());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void createView() {
		view = new ArticleLeadsView(this, navbarHeight, scaleType);
		cachedView = view;

		view.getView().showIndicator();
		view.getSwipeRefreshLayout().setOnRefreshListener(this);

		// displayTopBar is computed in handleJump before the view is rebuilt there.
		if (!displayTopBar) {
			view.hideTopBar();
		}

		embededPullToRefreshView(view.getSwipeRefreshLayout());
	}

	@Override
	public void destroyResources() {
		view = null;
		view = null;
		data = null;
		super.destroyResources();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if (!isResponseValid(response)) {
			return false;
		}

		// The news badge matching this screen's URL is cleared because the user is now viewing
		// that feed.
		clearBadges(baseUrl);

		displayTopBar = hasNavbar && resources.optBoolean("display_top_bar");

		// A reusable cached view skips all parsing and still reports the jump as handled.
		if (!useCachedViewForResponse(response)) {
			// Dropping the view makes checkView(true) build a fresh one.
			view = null;
			super.checkView(true);

			((ArticleLeadsView) view).setHistoryState(response.state);

			byte[] bytes = response.getData();
			String data = new String(bytes);
			resources = Utils.jsonString2map(data);

			personalize = resources.optBoolean("personalize", false);

			mainUrl = response.getURL();
			getResources();

			urlToEtag.put(mainUrl, response.getHeader("etag"));

			// A response without an "articles" array fails here.
			this.data = resources.getJSONArray("articles");

			// prepareBadges also saves the newest article time as the new visit time, so a second
			// call on the same data would find no badges.
			prepareBadges(this.data, response.getURL(), personalize);

			view.setAdMetadata((JSONObject) Utils.getFromMap("meta.ad", resources));

			view.setResources(resources);
			manager.getLayoutManager().setMainView(view);

			saveEtag(response);
		}
		return true;
	}

	@Override
	protected void getResources() {
		boolean hasHeaderImage = false;

		// A header image replaces the navbar; its request is stored under the key "header".
		JSONObject header = resources.optJSONObject("header");

		if (header != null) {
			String imageURL = Utils.getAlternativeResourceUrl(header.opt("image"), baseUrl);
			if (imageURL != null) {
				addAsynchronousRequest(imageURL, "header", header);
				hasHeaderImage = true;

				// the navbar is hidden while a header image is shown
				view.hideNavbar();
			}
		}

		// check if there is an icon
		String iconURL = Utils.getAlternativeResourceUrl(Config.opt(getAddress("subviews.article_leads.lead.labels.icon")));

		if (iconURL != null) {
			addAsynchronousRequest(iconURL, "icon", null);
		}

		// Example: with a header image and no forced reload, "navbar" is never requested, so
		// renderContent finds no navbar state and renders no top bar.
		if ((forceReload || !hasHeaderImage) && displayTopBar) {
			addAsynchronousRequest(navbarTemplateUrl, "navbar", null);
		}

		createDrawableRequest("subviews.article_leads.background", "background");
		createDrawableRequest("subviews.article_leads.ad", "ad_background");
		// The thumbnail background path depends on the response's "type" value, which must be
		// present.
		createDrawableRequest(String.format("subviews.article_leads.lead.thumbnail.%s.background",
				resources.getString("type")), "image_background");
		createDrawableRequest("subviews.article_leads.lead.border", "item_border");
		createDrawableRequest("subviews.article_leads.lead.background", "item_background");

		downloadAdditionalResources();
	}

	@Override
	protected void checkView() {
		// all logic in this function performed in handleJump
	}

	protected void renderNavigationBar(String navbarTemplate, boolean showPersonalizationInfo) {
		JSONObject ctx = new JSONObject(resources);

		ctx.put("display_personalization_info", showPersonalizationInfo);

		String html = renderTemplate(navbarTemplate, ctx);

		loadData(baseLocation, view.getTopBar(), html);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		badgesExpirationTime = 0;
		clearTimeout = 0;
		if (view != null) {
			view.saveState();
		}
	}

	@Override
	protected synchronized void resourcesDownloaded() {
		super.resourcesDownloaded();
		renderContent();
	}

	private void renderContent() {
		// Personalization info shows only when the response personalizes, the config enables it,
		// the user has not disabled personalizing and no topics are selected. Example: all true
		// but two topics selected gives false.
		AsynchronousController.AsyncState navbar = getAsyncState("navbar");

		// processing personalization

		boolean showPersonalizationInfo = false;

		Environment env = Environment.getInstance();

		if (personalize) {
			showPersonalizationInfo = Config.opt(getAddress("display_personalization_info"), false);
		}

		showPersonalizationInfo &= !env.search("persist.article_leads.disable_personalizing", false);

		List<?> selectedTopics = (List<?>) env.search("topic_groups.selection_list", null);

		boolean topicSelectionListEmpty = selectedTopics == null || selectedTopics.size() == 0;

		showPersonalizationInfo &= topicSelectionListEmpty;

		if (navbar != null) {
			String navbarTemplate = (String) navbar.value;

			renderNavigationBar(navbarTemplate, showPersonalizationInfo);
		}

		// The flag is handed to onUi, where the view is touched.
		callUi(showPersonalizationInfo);
	}

	@Override
	protected void onUi(Object... params) {
		boolean showPersonalizationInfo = (Boolean) params[0];
		view.setShowInfo(showPersonalizationInfo);

		AsynchronousController.AsyncState asyncState = getAsyncState("main");
		boolean reload = true;

		if (asyncState != null && asyncState.response != null) {
			clearBadges(asyncState.response.getURL());
			completeRefresh(view.getSwipeRefreshLayout());

			CacheResponse response = asyncState.response;
			// A 304 leaves the data as is, so setData runs only if the view is uninitialized or a
			// reload is forced; other status codes keep reload true.
			if (response.getStatusCode() == 304) {
				reload = false;
			} else if (response.getStatusCode() == 200) {
				if (response.getResources().containsKey("articles")) {
					resources = response.getResources();
					data = resources.getJSONArray("articles");

					personalize = resources.optBoolean("personalize", false);
					prepareBadges(this.data, response.getURL(), personalize);
				} else {
					// A 200 body without articles is dropped from the cache so it is fetched
					// again.
					WebCache.getInstance().delete(response.getURL());
				}
			}
		}

		if ((!view.isInitialized() || forceReload || reload) && this.data != null) {
			Logger.logf(TAG, "reloading");

			forceReload = false;

			// Articles are filtered by the topic selection on every apply; the stored data stays
			// unfiltered.
			view.setData(personalize(data, personalize), baseUrl, resources);
		}
	}
	
	public void onReload() {
		forceReload = true;
		
		// A detached view cannot refresh, so its cached views are invalidated and rebuilt on the
		// next display.
		if (view != null && view.getParent() != null) {
			onRefresh(view.getSwipeRefreshLayout(), true);
		} else {
			invalidateViewCaches();
		}
	}

	/**
	 * Only the first news entry whose resolved URL equals url is cleared; its badge becomes the
	 * empty string.
	 */
	private void clearBadges(String url) {
		if (news != null) {
			for (int i = 0; i < news.size(); i++) {
				JSONObject item = news.getJSONObject(i);
				String newsURL = Utils.getAlternativeResourceUrl(item.get("url"));

				if (newsURL != null && newsURL.equals(url)) {
					itemToBadge = item.optString("item_to_badge");
					setBadgeInfo(itemToBadge, "");
					return;
				}
			}
		}
	}

	/**
	 * Keeps an article only if one of its TopicGroups is in the selection list. Example: selection
	 * ["sport"] keeps ["news","sport"] and drops [] or ["news"]. An empty selection yields an
	 * empty array; when disabled, the input is returned unchanged.
	 */
	private JSONArray personalize(JSONArray articles, boolean personalize) {
		if (personalize && !Environment.getInstance().search("persist.article_leads.disable_personalizing", false)) {
			JSONArray selectedList = (JSONArray) Utils.getFromMap("topic_groups.selection_list", Environment.getInstance());

			boolean topicListIsEmpty = selectedList == null || selectedList.isEmpty();

			JSONArray result = new JSONArray();

			if (!topicListIsEmpty && articles != null) {
				for (int i = 0, n = articles.size(); i < n; i++) {
					JSONObject article = articles.getJSONObject(i);

					JSONArray topics = article.optJSONArray("TopicGroups");
					if (topics == null || topics.isEmpty()) {
						continue;
					}

					boolean selected = false;

					for (int j = 0, k = topics.size(); j < k; j++) {
						String topic = topics.getString(j);

						if (selectedList.contains(topic)) {
							selected = true;

							break;
						}
					}

					if (selected) {
						result.add(article);
					}
				}
			}

			return result;
		}

		return articles;
	}

	private void prepareBadges(JSONArray items, String url, boolean personalize) {
		// If any label is missing, no badges are set and no visit time is saved.
		if (justNow == null || minutesAgo == null || hoursAgo == null || daysAgo == null) {
			return;
		}

		items = personalize(items, personalize);

		// The visit time is in milliseconds, while article timestamps are in seconds.
		long visitTimestamp = getTimeStamp(url);

		// used for writing new time stamp to maintain freshness
		long maxTimestamp = 0;

		int badgeCount = 0;
		for (int i = 0, n = items.size(); i < n; i++) {
			JSONObject item = items.getJSONObject(i);

			int timeStamp = item.optInt("timestamp", 0);
			String badge = getBadge(timeStamp, visitTimestamp);
			item.put("badge", badge);

			if (badge != null) {
				badgeCount++;
			}

			// If filtering leaves no items, 0 is saved, so on the next pass every article with a
			// positive timestamp counts as newer.
			maxTimestamp = Math.max(maxTimestamp, timeStamp);
		}

		if (badgeCount > 0) {
			startClearBadgesTask();
		}

		saveLastVisitTime(url, maxTimestamp);
	}

	private void setBadgeInfo(String itemToBadge, String badge) {
		// The badge is both broadcast to the menu and persisted under
		// article_leads.items_to_badge.<name>.
		NotificationCenter.postNotification("basement_menu.set_badge", "item_name", itemToBadge, "text", badge);

		String path = String.format("article_leads.items_to_badge.%s", itemToBadge);
		JSONObject persistDict = Utils.createDictFromPath(path, badge);
		Environment.getInstance().persist(persistDict.toString());
	}

	/**
	 * Only articles newer than the visit and within freshness get a label. Under 15 min gives
	 * justNow; under 46 min rounds down to 15-minute steps (40 min → 30); under a day gives hours,
	 * at least 1 (50 min → 1); otherwise whole days. The labels receive the count, then "s" or "".
	 */
	private String getBadge(long articleTimestamp, long visitTimestamp) {
		String result = null;

		articleTimestamp *= 1000;

		if (articleTimestamp > visitTimestamp) {
			long delta = System.currentTimeMillis() - articleTimestamp;

			if (delta <= newsFreshness) {
				if (delta < 15 * 60000L) {
					result = justNow; // Just now
				} else if (delta < 46 * 60000L) {
					int minutes = (int) (delta / 60000L / 15) * 15;
					result = String.format(minutesAgo, minutes, "s"); // minutes ago
				} else if (delta < 86400000L) {
					int hours = (int) Math.max(1, (delta / 3600000L));
					result = String.format(hoursAgo, hours, hours == 1 ? "" : "s"); // hours ago
				} else {
					int days = (int) (delta / 86400000L);
					result = String.format(daysAgo, days, days == 1 ? "" : "s"); // days ago
				}
			}
		}

		return result;
	}

	public void onPause() {
		// With no task scheduled the expiration is 0, so clearTimeout goes negative and onResume
		// schedules nothing.
		clearTimeout = badgesExpirationTime - System.currentTimeMillis();
		badgesExpirationTime = 0;
	}

	public void onResume() {
		if (clearTimeout > 0) {
			// Each resume issues a new token, so tasks posted earlier no longer match.
			badgesExpirationTime = System.currentTimeMillis() + clearTimeout;
			// the delayed task only clears the badges if the expiration time is still the current one
			TroposphereActivity.handler.postDelayed(new BadgesClearTask(badgesExpirationTime), clearTimeout);
		}
	}

	public void onAppLaunch() {
		// Feeds are polled first, then the countdown resumes, and an attached view is refreshed.
		refreshBadges();
		onResume();

		if (view != null && view.getView().getParent() != null) {
			onRefresh(view.getSwipeRefreshLayout());
		}
	}

	public void onBackgroundUpdateSuccess() {
		refreshBadges();
	}

	private void refreshBadges() {
		if (news != null) {
			for (int i = 0, n = news.size(); i < n; i++) {
				JSONObject item = news.getJSONObject(i);

				updateNews(item);
			}
		}
	}

	/**
	 * Polls one news feed with a conditional GET, then posts the number of fresh articles as that
	 * entry's menu badge; the count is null when it is zero.
	 */
	private void updateNews(final JSONObject item) {
		String url = Utils.getAlternativeResourceUrl(item.get("url"));

		AsyncRequest asyncRequest = new AsyncRequest(url, new WebCache.AsyncRequestAdapter() {

			@Override
			public void requestFinished(CacheResponse response) {
				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "Received response [url:%s, statusCode:%d]", response.getURL(), response.getStatusCode());
				}

				long visitTimestamp = getTimeStamp(response.getURL());

				JSONObject resources = response.getResources();

				JSONArray items = resources.optJSONArray("articles");

				if (items == null) {
					WebCache.getInstance().delete(response.getURL());
				} else {
					saveEtag(response);

					if (response.getStatusCode() != 304) {
						invalidateViewCaches();

						boolean personalize = resources.optBoolean("personalize", false);
						items = personalize(items, personalize);

						int freshItemCount = 0;
						for (int i = 0, n = items.size(); i < n; i++) {
							JSONObject article = items.getJSONObject(i);

							long timeStamp = article.optLong("timestamp", 0);
							timeStamp *= 1000;

							// Freshness here uses a strict bound, while getBadge accepts a delta
							// equal to newsFreshness.
							if (timeStamp > visitTimestamp && System.currentTimeMillis() - timeStamp < newsFreshness) {
								freshItemCount++;
							}
						}

						String count = null;
						if (freshItemCount != 0) {
							count = Integer.toString(freshItemCount);
						}

						setBadgeInfo(item.getString("item_to_badge"), count);
					}
				}
			}

			@Override
			public void requestFailed(CacheResponse response) {
				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "Request failed [url:%s, etag:%s]", response.getURL(), response.getStatusCode());
				}
			}
		});

		// Etags are looked up by the resolved feed URL, which is the same key saveEtag writes.
		String etag = newsData.getJSONObject("etags").optString(url, null);

		if (etag != null) {
			asyncRequest.addRequestHeader("If-None-Match", etag);
		}

		asyncRequest.addRequestHeader("Cache-Control", "max-age=30");

		if (Utils.isLoggingEnabled()) {
			Logger.logf(TAG, "Started request [url:%s, etag:%s]", url, etag);
		}

		WebCache.getInstance().get(asyncRequest);
	}

	private JSONObject getNewsData() {
		// With nothing stored, empty etag and timestamp maps are created, so every feed starts
		// with visit time 0.
		byte[] data = Localstorage.get(DATA_LOCATION);

		if (data == null) {
			newsData = Utils.mapFromArray("etags", new JSONObject(), "timestamps", new JSONObject());
		} else {
			newsData = new JSONObject(new String(data));
		}

		return newsData;
	}

	private long getTimeStamp(String url) {
		return newsData.getJSONObject("timestamps").optLong(url, 0);
	}

	private void saveNewsMetadata() {
		byte[] newsData = this.newsData.toString().getBytes();
		Localstorage.put(DATA_LOCATION, newsData);
	}

	private void saveEtag(CacheResponse response) {
		String url = response.getURL();
		String etag = response.getHeader("etag");

		if (url != null && etag != null) {
			newsData.getJSONObject("etags").put(url, etag);
			saveNewsMetadata();
		}
	}

	private void saveLastVisitTime(String url, long timeStamp) {
		// Timestamps arrive in seconds and are stored in milliseconds, matching getTimeStamp's use
		// in getBadge.
		newsData.getJSONObject("timestamps").put(url, 1000L * timeStamp);
		saveNewsMetadata();
	}

	private void startClearBadgesTask() {
		// Restarts the full configured countdown, and onResume schedules the clearing task.
		clearTimeout = clearBadgesTimeout;
		onResume();
	}

	@Override
	public boolean handleAction(String actionName, JSONObject param) {
		// Re-renders from the async states already downloaded; no new request is made.
		if ("reload".equals(actionName)) {
			forceReload = true;
			renderContent();

			return true;
		}

		return false;
	}

	/**
	 * Called by the swipe refresh layout when the user pulls to refresh
	 */
	@Override
	public void onRefresh() {
		// Requires view to be non-null when the layout calls back.
		super.onRefresh(view.getSwipeRefreshLayout());
	}

	/**
	 * Clears badges only if its token still equals badgesExpirationTime and the view is attached.
	 * Example: scheduled with token T, then paused and resumed with token T'; the old task sees
	 * T≠T' and does nothing.
	 */
	private class BadgesClearTask implements Runnable {
		private final long expirationTime;

		public BadgesClearTask(long expirationTime) {
			this.expirationTime = expirationTime;
		}

		@Override
		public void run() {
			if (expirationTime == badgesExpirationTime && view != null && view.getView().getParent() != null) {
				view.clearBadges();
			}
		}
	}
}
