/*
 * Shows a scrolling list of article leads, with an optional header row, an optional title row and
 * ad slots placed at configured intervals, below a configurable top bar. Callers first set
 * resources, history state and ad metadata, then call setData. setData builds the inner adapter,
 * which reads the title and x-axis positions from those fields, and then restores the saved scroll
 * position. The adapter maps each list position to a header, title, ad or article row, and on
 * tablets in landscape it puts two articles in one row. Thumbnails load through delayed tasks on a
 * scheduled pool that exists only while the view is attached; results are cached by URL and
 * applied on the UI thread. Orientation notifications rebuild the row model on tablets.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.ArticleLeadsController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Also serves as the image getter for lead titles, so an inline icon tag added to a title renders
 * the configured icon.
 */
public class ArticleLeadsView extends LinearLayout implements Html.ImageGetter {
	private ArticlesAdapter adapter;
	private final IndicatorContainer view;
	private final ListView articles;
	/**
	 * Ad position values taken from the resources; when null, getAdPos computes numeric positions
	 * instead.
	 */
	private JSONArray xaxisPositions;
	private JSONObject adMetadata;
	private boolean landscape;
	/**
	 * Set to true only at the end of setData.
	 */
	private boolean initialized;
	private final HtmlView topBar;
	private final ImageView.ScaleType scaleType;
	private Drawable icon;
	/**
	 * Map owned by the caller; saveState writes the list's scroll state under "articles", and
	 * restoreState reads it back.
	 */
	private HashMap<String, Object> historyState;
	/**
	 * Height given to the top bar at construction and again when setShowInfo(false) shrinks it
	 * back.
	 */
	private int navbarHeight;
	private final SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Stays null when the config lists no ad sizes, and getBestAdSize then returns its default.
	 */
	private ArrayList<AdViewSize> parsedAdSizes;
	
	private String resourceTitle;
	/**
	 * Created on attach, shut down and nulled on detach; icon loading checks it for null.
	 */
	private ScheduledExecutorService threadPool;
	private final ArticleLeadsController controller;

	/**
	 * Inflates the layout, sizes the top bar and parses the configured ad sizes. The current
	 * orientation is recorded so orientationChanged can detect a change later.
	 */
	public ArticleLeadsView(ArticleLeadsController controller, int navbarHeight, ImageView.ScaleType scaleType) {
		super(TroposphereActivity.getActivity());
		this.navbarHeight = navbarHeight;
		this.controller = controller;
		this.scaleType = scaleType;
		view = (IndicatorContainer) TroposphereActivity.getActivity()
			.getLayoutInflater().inflate(R.layout.article_leads, this, false);
		addView(view);
		topBar = (HtmlView) view.findViewById(R.id.navbar);
		topBar.getLayoutParams().height = navbarHeight;
		topBar.setController(controller);
		// The top bar is hidden when the controller's config has no top_bar entry.
		if(Config.opt(controller.getAddress("subviews.top_bar")) == null) {
			topBar.setVisibility(View.GONE);
		}
		view.setTag(this);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		articles = (ListView) findViewById(R.id.articles);
		articles.setDivider(null);
		articles.setDividerHeight(0);
		// The loading indicator stays visible until setData hides it.
		view.showIndicator();
		JSONArray sizes = Config.opt(controller.getAddress("subviews.article_leads.ad.sizes"), null);
		if(sizes != null && !sizes.isEmpty()) {
			int size = sizes.size();
			parsedAdSizes = new ArrayList<AdViewSize>(size);
			for(int i = 0; i < size; i++) {
				// Each size is a WIDTHxHEIGHT string, so "320x50" gives width 320 and height 50.
				// An entry without an x or with non-numeric parts throws here.
				String[] dimension = sizes.getString(i).split("x");
				int width = Integer.parseInt(dimension[0]);
				int height = Integer.parseInt(dimension[1]);
				parsedAdSizes.add(new AdViewSize(width, height));
			}
		}
		landscape = TroposphereActivity.getActivity().getResources().getConfiguration()
				.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Must run before setData, because the adapter constructor reads resourceTitle to decide
	 * whether a title row exists; xaxisPositions is read later while ad rows are bound.
	 */
	public void setResources(JSONObject dict) {
		xaxisPositions = dict.optJSONArray("xaxis_positions");
		resourceTitle = dict.optString("title", null);
	}

	public void hideTopBar() {
		topBar.setVisibility(View.GONE);
	}

	public void setAdMetadata(JSONObject metadata) {
		adMetadata = metadata;
	}

	public HtmlView getTopBar() {
		return topBar;
	}
	
	public void hideNavbar() {
		// Posted to the UI handler so it can be called from any thread, unlike hideTopBar.
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				topBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Called by name through NotificationCenter, which is why it is marked unused. Only tablets
	 * rebuild the model, because only the tablet layout pairs two articles per row.
	 */
	@SuppressWarnings("unused")
	public void orientationChanged() {
		boolean l = TroposphereActivity.getActivity().getResources().getConfiguration()
				.orientation == Configuration.ORIENTATION_LANDSCAPE;

		if(landscape != l && Utils.isTablet()) {
			// Clearing the adapter makes the list unregister the adapter's observer, which saves
			// the scroll state. Setting the adapter again registers the observer and restores that
			// state after the row count changes.
			articles.setAdapter(null);

			if(adapter != null) {
				adapter.initModel(l);
			}

			articles.setAdapter(adapter);
		}

		// Updated on phones too, so the next comparison uses the current orientation.
		landscape = l;
	}

	public IndicatorContainer getView() {
		return view;
	}

	/**
	 * The resources must contain "type", because getString requires it; the type selects the
	 * thumbnail padding keys. Any previous adapter is replaced.
	 */
	public void setData(JSONArray articles, String baseUrl, JSONObject resources) {
		final String type = resources.getString("type");
		Utils.setBackground(view, controller.getDrawable("background"));
		icon = controller.getDrawable("icon");
		if(icon != null) {
			// Bounds are required before the icon can be drawn inside title text; the icon's
			// intrinsic size is used.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
		adapter = new ArticlesAdapter(articles, baseUrl, controller, type, resources);
		this.articles.setAdapter(adapter);
		view.hideIndicator();
		// Restored only after the adapter is set, so the list has rows to scroll to.
		restoreState();
		Utils.fadeInView(view);
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * When true, the top bar fills the whole view and the list is hidden; when false, the list
	 * returns and the bar goes back to navbarHeight.
	 */
	public void setShowInfo(boolean showInfo) {
		ViewGroup.LayoutParams lp = topBar.getLayoutParams();

		if(showInfo) {
			articles.setVisibility(View.GONE);
			lp.height = ViewGroup.LayoutParams.FILL_PARENT;
		} else {
			articles.setVisibility(View.VISIBLE);
			lp.height = navbarHeight;
		}

		topBar.setLayoutParams(lp);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach creates a new pool of three threads for thumbnail tasks.
		threadPool = Executors.newScheduledThreadPool(3);

		try {
			// The observer method is found by name; the exception is ignored, so a missing method
			// only means rotations are not reported.
			NotificationCenter.addObserver(this, "app.orientation_changed", "orientationChanged");
		} catch(NoSuchMethodException e) {
		}

		// Checks once on attach, to catch a rotation that happened while the view was detached.
		orientationChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(threadPool != null) {
			// shutdownNow interrupts pending icon tasks, and the null tells getIcon to stop
			// scheduling. The observer is removed only when a pool existed, which pairs it with
			// the registration in onAttachedToWindow.
			threadPool.shutdownNow();
			threadPool = null;
			NotificationCenter.removeObserver(this, "app.orientation_changed");
		}
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}

	/**
	 * Maps list positions to rows. An optional header and title come first, then the content
	 * positions, where ads take every (adFrequency + 1)th slot from numLeadsBeforeAd on, up to
	 * maxAdCount ads.
	 */
	private final class ArticlesAdapter extends BaseAdapter {
		private final JSONArray articles;
		private final String baseUrl;
		private final String type;
		private final Drawable adBackground;
		private final Drawable imageBackground;
		private final Drawable itemBackground;
		private final Drawable border;
		private final HashMap<String, Drawable> drawables;
		private final int numLeadsBeforeAd;
		private final int adFrequency;
		private final int maxAdCount;
		private final Drawable headerDrawable;
		/**
		 * Total row count, recomputed by initModel.
		 */
		private int count;
		private boolean landscape;
		/**
		 * header and title are 0 or 1; they are added to count and subtracted from positions to
		 * get the content position.
		 */
		private int header;
		private int headerHeight;
		private View headerView;
		/**
		 * The last content position that can still hold an ad.
		 */
		private int maxAdIndex;
		private int title;

		private static final int TYPE_ARTICLE = 1;
		private static final int TYPE_AD = 0;
		private static final int TYPE_HEADER = 2;
		private static final int TYPE_TITLE = 3;
		private boolean hasBadges;
		private int badgeRadius;
		private int badgeColor;
		/**
		 * The five values are horizontal padding, vertical padding, space below the title, misc
		 * space and space above the deck, in the order of configKeys.
		 */
		private int[] layoutPaddings;
		private final ArticleLeadsController controller;

		public ArticlesAdapter(JSONArray articles, String baseUrl, ArticleLeadsController controller, String type, JSONObject resources) {
			this.articles = articles;
			this.baseUrl = baseUrl;
			this.type = type;
			adBackground = controller.getDrawable("ad_background");
			imageBackground = controller.getDrawable("image_background");
			itemBackground = controller.getDrawable("item_background");
			border = controller.getDrawable("item_border");
			this.controller = controller;
			drawables = new HashMap<String, Drawable>();
			adFrequency = Config.getInt(controller.getAddress("ad_frequency"));
			numLeadsBeforeAd = Config.getInt(controller.getAddress("num_leads_before_first_ad"));
			maxAdCount = Config.getInt(controller.getAddress("max_ad_placements"));
			headerDrawable = controller.getDrawable("header");

			// A header row exists only when a header drawable is configured; its height comes from
			// the "header.height" string in the resources.
			if(headerDrawable != null) {
				String height = (String) Utils.getFromMap("header.height", resources);
				headerHeight = Utils.dpxString2px(height);
				header = 1;
			}

			Object o = Config.opt(controller.getAddress("subviews.article_leads.title_label"));
			// A title row appears only when there is no header, the resources carry a title, and a
			// title_label config exists.
			title = header == 0 && resourceTitle != null && o != null ? 1 : 0;

			initModel(TroposphereActivity.getActivity().getResources().getConfiguration()
					.orientation == Configuration.ORIENTATION_LANDSCAPE);

			// When a badge config exists, every row gets a rounded badge background with this
			// radius and color.
			JSONObject badge = (JSONObject) Config.opt(controller.getAddress("subviews.article_leads.lead.labels.badge"));

			if(badge != null) {
				hasBadges = true;
				badgeRadius = Utils.dp2px(badge.getInt("corner_radius"));
				badgeColor = Utils.string2color(badge.getString("background_color"));
			}

			layoutPaddings = new int[5];
			int[] scForTablets = new int[] {30, 30, 5, 5, 5};
			int[] scForPhones = new int[] {10, 20, 5, 5, 5};
			String configKeys[] = new String[] {
				"subviews.article_leads.lead.layout.content_horizontal_padding",
				"subviews.article_leads.lead.layout.content_vertical_padding",
				"subviews.article_leads.lead.layout.title_bottom_space",
				"subviews.article_leads.lead.layout.misc_space",
				"subviews.article_leads.lead.layout.deck_upper_space"
			};

			for(int i = 0; i < configKeys.length; i++) {
				String path = controller.getAddress(configKeys[i]);
				// Each missing config value falls back to the device default; on a phone the
				// vertical padding defaults to 20.
				layoutPaddings[i] = Config.optSize(path, Utils.isTablet() ? scForTablets[i] : scForPhones[i]);
			}
		}

		public boolean areAllItemsEnabled() {
			// Header and title rows are not clickable, so the list has disabled items whenever
			// either exists.
			return header == 0 && title == 0;
		}

		public boolean isEnabled(int position) {
			int type = getItemViewType(position);
			return type != TYPE_HEADER && type != TYPE_TITLE;
		}

		//temporarily save scroll position
		private Parcelable state;

		/**
		 * The list unregisters this observer when its adapter is replaced, as orientationChanged
		 * does. The scroll state is captured here, before the observer is removed.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if(observer != null) {
				state = ArticleLeadsView.this.articles.onSaveInstanceState();
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			// The state is kept after restoring, so a later registration restores the same
			// position again.
			if(state != null) {
				ArticleLeadsView.this.articles.onRestoreInstanceState(state);
			}
		}

		/**
		 * Computes the row count for the given orientation. Example: 5 articles in landscape give
		 * (5 + 1) >> 1 = 3 rows, and 4 give 2.
		 */
		private void initModel(boolean landscape) {
			int size = articles.size();
			this.landscape = landscape;

			if(landscape) {
				//get two articles per one row, round up
				size = (size + size % 2) >> 1;
			}

			count = getTotalSize(size) + header + title;
			// With numLeadsBeforeAd 3, adFrequency 4 and maxAdCount 2: 3 + 1 * 5 = 8, so ads fall
			// at content positions 3 and 8.
			maxAdIndex = numLeadsBeforeAd + (maxAdCount - 1) * (adFrequency + 1);
			notifyDataSetChanged();
		}

		/*
		 * Calculate number of elements including ads
		 */
		private int getTotalSize(int size) {
			// With the same settings and 10 rows: min(2, (10 - 3 - 1) / 4 + 1) = 2 ads, for 12
			// rows in total. At most numLeadsBeforeAd rows means no ads at all.
			if(size > numLeadsBeforeAd) {
				int adsBefore = Math.min(maxAdCount, ((size - numLeadsBeforeAd - 1) / adFrequency) + 1);
				size += adsBefore;
			}

			return size;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the four TYPE constants, so the list only recycles a view into a row of the
			// same type; getAdView's cast of oldView relies on this.
			return 4;
		}

		public int getItemViewType(int position) {
			// Position 0 is the header if there is one, otherwise the title.
			if(position == 0) {
				if(header > 0) {
					return TYPE_HEADER;
				} else if(title > 0) {
					return TYPE_TITLE;
				}
			}

			if(position == 1 && header > 0 && title > 0) {
				return TYPE_TITLE;
			}

			int pos = position - header - title;

			// With the example settings, content positions 0 to 2 are articles, 3 is an ad ((3 -
			// 3) % 5 == 0), 4 to 7 are articles, 8 is an ad, and anything after 8 is an article. A
			// maxAdCount of 0 makes every content row an article.
			if(maxAdCount == 0 || pos < numLeadsBeforeAd || pos > maxAdIndex) {
				return TYPE_ARTICLE;
			} else {
				return (pos - numLeadsBeforeAd) % (adFrequency + 1) == 0 ? TYPE_AD : TYPE_ARTICLE;
			}
		}

		/**
		 * Builds or rebinds the view for a position. Article rows reuse a ViewHolder stored in the
		 * view's tag, and in landscape on tablets they bind a pair of articles.
		 */
		public View getView(int position, View oldView, ViewGroup parent) {
			int type = getItemViewType(position);
			View view;

			if(type == TYPE_HEADER) {
				view = getHeaderView();
			} else if(type == TYPE_TITLE) {
				view = getTitleView(oldView);
			} else {
				int articlePosition = position - header - title;

				if(type == TYPE_AD) {
					view = getAdView(oldView, articlePosition);
				} else {
					ViewHolder vh;

					if(oldView == null) {
						// Inflated once per recycled view; the ViewHolder built here fixes the
						// landscape or portrait wiring for that view.
						int layoutId = Utils.isTablet() ? R.layout.article_tablet : R.layout.article_phone;
						oldView = TroposphereActivity.getActivity().getLayoutInflater().inflate(layoutId, null);
						vh = new ViewHolder(oldView, landscape);
						oldView.setTag(vh);
					}

					// Turns a content position into an article index and doubles it in landscape.
					// Example: content position 4 gives index 3, which becomes article 6 in
					// landscape, paired with article 7.
					int pos = getIndex(articlePosition) << (landscape ? 1 : 0);
					JSONObject news = articles.optJSONObject(pos);
					vh = (ViewHolder) oldView.getTag();

					if(news == null) {
						// An index past the end of the array gives null; the half is made
						// invisible so the row keeps its space.
						vh.firstArticle.setVisibility(View.INVISIBLE);
					} else {
						vh.firstArticle.setVisibility(View.VISIBLE);
						vh.position = pos;
						String d = news.optString("Date");

						if(TextUtils.isEmpty(d)) {
							vh.dateParent.setVisibility(View.GONE);
						} else {
							vh.dateParent.setVisibility(View.VISIBLE);
							vh.date.setText(d);
						}

						String a = news.optString("Authors", null);

						if(a == null) {
							vh.authors.setVisibility(View.GONE);
						} else {
							vh.authors.setVisibility(View.VISIBLE);
							vh.authors.setText(a);
						}

						getIcon(vh.image, news);
						String title = news.optString("Title", "");
						String msg = String.format("%d->%d %s", articlePosition, pos, title);
						// Logs how each content position maps to an article index, with the title.
						Logger.log(msg, "articles");

						if(news.optBoolean("ShowIcon")) {
							// The prefix is rendered through getDrawable, which returns the
							// configured icon.
							title = "<img src='icon'>" + title;
						}

						vh.title.setText(Html.fromHtml(title, ArticleLeadsView.this, null));
						String cat = news.optString("Category", null);

						if(cat == null) {
							vh.category.setVisibility(View.GONE);
						} else {
							vh.category.setText(cat);
							vh.category.setVisibility(View.VISIBLE);
						}

						String badge = news.optString("badge", null);

						if(badge == null) {
							vh.badge.setVisibility(View.GONE);
						} else {
							vh.badge.setVisibility(View.VISIBLE);
							vh.badge.setText(badge);
						}
					}

					if(Utils.isTablet()) {
						// The deck text is only set on tablets.
						if(news != null) {
							vh.description.setText(news.optString("Deck"));
						}

						if(landscape) {
							// The half's tag holds its article index for the click listener.
							vh.firstArticle.setTag(pos);
							int next = pos + 1;

							// With 5 articles, the third row has index 4 as its first half, and
							// next = 5 is out of range, so the second half is hidden.
							if(next < articles.size()) {
								news = articles.getJSONObject(next);

								if(news == null) {
									vh.secondArticle.setVisibility(View.INVISIBLE);
								} else {
									vh.secondArticle.setVisibility(View.VISIBLE);
									vh.secondArticle.setTag(next);
									String d = news.optString("Date");

									if(TextUtils.isEmpty(d)) {
										vh.dateParent2.setVisibility(View.GONE);
									} else {
										vh.dateParent2.setVisibility(View.VISIBLE);
										vh.date2.setText(d);
									}

									String title = news.optString("Title", "");

									if(news.optBoolean("ShowIcon")) {
										title = "<img src='icon'>" + title;
									}

									vh.title2.setText(Html.fromHtml(title, ArticleLeadsView.this, null));
									vh.description2.setText(news.optString("Deck"));
									String a = news.optString("Authors", null);

									if(a == null) {
										vh.authors2.setVisibility(View.GONE);
									} else {
										vh.authors2.setVisibility(View.VISIBLE);
										vh.authors2.setText(a);
									}

									String cat = news.optString("Category", null);

									if(cat == null) {
										vh.category2.setVisibility(View.GONE);
									} else {
										vh.category2.setText(cat);
										vh.category2.setVisibility(View.VISIBLE);
									}

									String badge = news.optString("badge", null);

									if(badge == null) {
										vh.badge2.setVisibility(View.GONE);
									} else {
										vh.badge2.setVisibility(View.VISIBLE);
										vh.badge2.setText(badge);
									}

									getIcon(vh.image2, news);
								}
							} else {
								vh.secondArticle.setVisibility(View.INVISIBLE);
							}
						}
					}

					view = oldView;
				}
			}

			return view;
		}

		/**
		 * A single header view is created lazily and returned for the header row each time.
		 */
		private View getHeaderView() {
			if(headerView == null) {
				headerView = new View(TroposphereActivity.getActivity());
				Utils.setBackground(headerView, headerDrawable);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, headerHeight);
				headerView.setLayoutParams(lp);
			}

			return headerView;
		}

		/**
		 * The title text and style are set only when the view is created; a recycled title view is
		 * returned unchanged.
		 */
		private View getTitleView(View oldView) {
			View view = null;

			if(oldView == null) {
				TextView tv = new TextView(TroposphereActivity.getActivity());
				view = oldView = tv;
				tv.setText(Html.fromHtml(resourceTitle));
				String titleConfPath = controller.getBasePath() + "subviews.article_leads.title_label.";
				int left = Config.optSize(titleConfPath + "left_padding", 0);
				int top = Config.optSize(titleConfPath + "top_padding", 0);
				int bottom = Config.optSize(titleConfPath + "bottom_padding", 0);
				int right = Config.optSize(titleConfPath + "right_padding", 0);
				JSONObject jfont = (JSONObject) Config.opt(titleConfPath + "android_font", null);

				if(jfont != null) {
					new Font(jfont).setFont(tv);
				}

				tv.setPadding(left, top, right, bottom);
			} else {
				view = oldView;
			}

			return view;
		}

		/**
		 * Removes the ads that come before a content position. Example: position 9 with the
		 * example settings gives min(2, (9 - 3 - 1) / 5 + 1) = 2, so article index 7.
		 */
		private int getIndex(int position) {
			if(position < numLeadsBeforeAd) {
				return position;
			} else {
				int adsBefore = Math.min(maxAdCount, ((position - numLeadsBeforeAd - 1) / (adFrequency + 1)) + 1);
				return position - adsBefore;
			}
		}

		@SuppressLint("NewApi")
		private void getIcon(ImageView iconView, JSONObject news) {
			String imgUrl = news.optString("Image", null);
			String iconUrl = Utils.realUrl(imgUrl, baseUrl);
			LinearLayout container = (LinearLayout) iconView.getParent();
			IconTask thread = (IconTask) container.getTag();

			if(thread != null) {
				// Cancels the task from the row's previous binding, so an old load does not keep
				// running for a recycled row.
				thread.cancelThread();
			}

			// Clears the image, any running fade and its alpha, and the visibility a failed load
			// may have set to GONE, so the row starts blank.
			iconView.setImageDrawable(null);
			Animation animation = iconView.getAnimation();

			if(animation != null && !animation.hasEnded()) {
				animation.cancel();
				iconView.setAnimation(null);
			}

			iconView.setAlpha(1.0f);
			iconView.setVisibility(View.VISIBLE);

			if(iconUrl == null) {
				// Leads without an image hide the whole thumbnail container.
				container.setVisibility(View.GONE);
			} else {
				Drawable drawable = drawables.get(iconUrl);
				container.setVisibility(View.VISIBLE);

				if(drawable != null) {
					iconView.setImageDrawable(drawable);
				} else {
					// Listeners compare this tag with their URL before applying a result.
					iconView.setTag(iconUrl);
					thread = new IconTask(iconUrl, iconView);
					container.setTag(thread);

					if(threadPool != null) { //null while detached from window
						// The 500 ms delay lets a row that is rebound quickly cancel its task
						// before any request starts. While detached, no task is scheduled and the
						// thumbnail stays empty.
						thread.future = threadPool.schedule(thread, 500, TimeUnit.MILLISECONDS);
					}
				}
			}
		}

		private Object getAdPos(int position) {
			if(position == numLeadsBeforeAd) {
				// The first ad takes entry 0, or 301 when there are no x-axis positions.
				return xaxisPositions == null ? 301 : xaxisPositions.get(0);
			} else {
				// For later ads, position 8 with the example settings gives adsBefore = (8 - 3 -
				// 1) / 5 + 1 = 1, which selects entry 1 modulo the list size, or 1 * 100 + 301 =
				// 401.
				int adsBefore = ((position - numLeadsBeforeAd - 1) / (adFrequency + 1)) + 1;
				return xaxisPositions == null ? (adsBefore * 100 + 301)
						: xaxisPositions.get(adsBefore % xaxisPositions.size());
			}
		}

		/**
		 * A recycled ad view is reused only when its tag is null; otherwise a new container is
		 * built.
		 */
		private View getAdView(View oldView, int position) {
			View adView;
			Object pos = getAdPos(position);
			AdContainer cv = (AdContainer) oldView;

			if(cv != null && cv.getTag() == null) {
				cv.reset(pos, xaxisPositions != null);
				adView = oldView;
			} else {
				AdHandler adHandler = controller.manager.getAdHandler();

				if(adMetadata == null || adHandler == null) {
					// Without ad metadata or an ad handler, an empty container takes the slot.
					adView = new AdContainer(TroposphereActivity.getActivity());
				} else {
					// Each container gets its own deep copy of the metadata.
					JSONObject adConfig = Utils.deepCopy(adMetadata);
					cv = new AdContainer(TroposphereActivity.getActivity(), adHandler, adConfig);
					Utils.setBackground(cv, adBackground);
					cv.setPos(pos, xaxisPositions != null);
					// 300x50 is the small size used when no configured size fits.
					cv.setSmallAdSize(getBestAdSize(new AdViewSize(300, 50)));
					cv.setBigAdSize(getBestAdSize(adHandler.getBigAdSize()));
					String topPaddingKey = controller.getBasePath() + "subviews.article_leads.ad.top_padding";
					String bottomPaddingKey = controller.getBasePath() + "subviews.article_leads.ad.bottom_padding";
					int top = Utils.dpxString2px((String) Config.opt(topPaddingKey));
					int bottom = Utils.dpxString2px((String) Config.opt(bottomPaddingKey));
					cv.savePadding(0, top, 0, bottom);
					adView = cv;
				}
			}

			return adView;
		}

		/**
		 * Picks the widest configured size that fits the view's width in dp. Among equal widths it
		 * takes the taller size, and at an equal height the later one. Example: at 400 dp wide,
		 * 320x50, 300x250 and 728x90 give 320x50. When nothing fits, or before layout when the
		 * width is 0, the default is returned.
		 */
		private AdViewSize getBestAdSize(AdViewSize deafult) {
			AdViewSize adviewSize = deafult;

			if(parsedAdSizes != null) {
				AdViewSize bestAs = null;
				// The outer view's width, converted to dp to compare with the configured sizes.
				int w = Utils.px2dpx(getWidth());
				Iterator<AdViewSize> iterator = parsedAdSizes.iterator();

				while(iterator.hasNext()) {
					AdViewSize as = iterator.next();

					if(as.width <= w) {
						if(bestAs == null) {
							bestAs = as;
						} else if(bestAs.width > as.width) {
							continue;
						} else if(bestAs.width < as.width) {
							bestAs = as;
						} else if(bestAs.height > as.height) {
							continue;
						} else {
							bestAs = as;
						}
					}
				}

				if(bestAs != null) {
					adviewSize = bestAs;
				}
			}

			return adviewSize;
		}

		/**
		 * Caches the child views of one article row. The fields ending in 2 are set only for the
		 * second half of a landscape tablet row and stay null otherwise.
		 */
		private final class ViewHolder {
			public TextView title;
			public TextView description;
			public View imageContainer;
			public View imageContainer2;
			public ViewGroup dateParent;
			public ImageView image;
			public TextView date;
			public TextView authors;
			public TextView category;
			public View firstArticle;
			public View secondArticle;
			/**
			 * The article index used by the click listener for single-column rows.
			 */
			public int position;
			public TextView title2;
			public TextView description2;
			public ViewGroup dateParent2;
			public ImageView image2;
			public TextView date2;
			public TextView authors2;
			public TextView category2;
			public TextView badge;
			public TextView badge2;

			public ViewHolder(View v, boolean landscape) {
				title = (TextView) v.findViewById(R.id.title);
				description = (TextView) v.findViewById(R.id.description);
				date = (TextView) v.findViewById(R.id.date);
				dateParent = (ViewGroup) date.getParent();
				image = (ImageView) v.findViewById(R.id.image);
				image.setScaleType(scaleType);
				authors = (TextView) v.findViewById(R.id.author);
				category = (TextView) v.findViewById(R.id.category);
				Utils.setBackground(v.findViewById(R.id.border), border);
				Utils.setBackground(v.findViewById(R.id.border2), border);
				// firstArticle is the whole row unless the landscape tablet layout splits it into
				// two halves.
				firstArticle = v;
				badge = (TextView) v.findViewById(R.id.badge);
				badge2 = (TextView) v.findViewById(R.id.badge2);

				if(hasBadges) {
					Utils.setBackground(badge, Utils.getBadgeDrawable(badgeColor, badgeRadius));
					Utils.setBackground(badge2, Utils.getBadgeDrawable(badgeColor, badgeRadius));
				}

				// Each half gets its own listener; getView tags each half with its article index.
				if(Utils.isTablet() && landscape) {
					authors2 = (TextView) v.findViewById(R.id.author2);
					firstArticle = v.findViewById(R.id.first_article);
					secondArticle = v.findViewById(R.id.second_article);
					firstArticle.setOnClickListener(clickListener);
					secondArticle.setOnClickListener(clickListener);
					title2 = (TextView) secondArticle.findViewById(R.id.title2);
					category2 = (TextView) v.findViewById(R.id.category2);
					description2 = (TextView) secondArticle.findViewById(R.id.description2);
					date2 = (TextView) secondArticle.findViewById(R.id.date2);
					dateParent2 = (ViewGroup) date2.getParent();
					image2 = (ImageView) secondArticle.findViewById(R.id.image2);
					image2.setScaleType(scaleType);
				} else {
					// In a single column the row itself is clickable, and its tag is this
					// ViewHolder.
					v.setOnClickListener(clickListener);
				}

				if(itemBackground != null) {
					// newDrawable gives each row its own drawable instance, so rows do not share
					// drawable state.
					Utils.setBackground(v, itemBackground.getConstantState().newDrawable());
				}

				// styleTextView skips null views, so the second-column fields can be passed even
				// when they were never found.
				styleTextView(date, "date");
				styleTextView(date2, "date");
				styleTextView(title, "title");
				styleTextView(title2, "title");
				styleTextView(authors, "author");
				styleTextView(authors2, "author");
				styleTextView(description, "deck");
				styleTextView(description2, "deck");
				styleTextView(badge, "badge");
				styleTextView(badge2, "badge");
				styleTextView(category, "category");
				styleTextView(category2, "category");

				imageContainer = v.findViewById(R.id.image_container);
				styleImageContainer(imageContainer);
				imageContainer2 = v.findViewById(R.id.image_container2);
				styleImageContainer(imageContainer2);

				// Tablet landscape, tablet portrait and phone rows each use their own padding
				// scheme.
				if(Utils.isTablet()) {
					if(landscape) {
						applyTabletPaddingsLandscape();
					} else {
						applyTabletPaddingsPortrait(v);
					}
				} else {
					applyPhonePaddings(v);
				}
			}

			private void applyPhonePaddings(View v) {
				// The horizontal padding is applied to both sides, and the vertical padding to the
				// top and to the border's top margin.
				v.setPadding(layoutPaddings[0], layoutPaddings[1], layoutPaddings[0], 0);
				View border = v.findViewById(R.id.border);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) border.getLayoutParams();
				rlp.topMargin = layoutPaddings[1];
				title.setPadding(0, 0, 0, layoutPaddings[2]);
				category.setPadding(0, 0, 0, layoutPaddings[3]);
				authors.setPadding(0, 0, 0, layoutPaddings[3]);
			}

			private void applyTabletPaddingsPortrait(View v) {
				v.setPadding(layoutPaddings[0], layoutPaddings[1], layoutPaddings[0], 0);
				View border = v.findViewById(R.id.border);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) border.getLayoutParams();
				lp.topMargin = layoutPaddings[1];
				title.setPadding(0, 0, 0, layoutPaddings[2]);
				category.setPadding(0, 0, 0, layoutPaddings[3]);
				authors.setPadding(0, 0, 0, layoutPaddings[3]);
				description.setPadding(0, layoutPaddings[3], 0, 0);
			}

			private void applyTabletPaddingsLandscape() {
				// The edges between the two halves use a fixed 10 dp gap instead of the configured
				// horizontal padding.
				firstArticle.setPadding(layoutPaddings[0], layoutPaddings[1], Utils.dp2px(10), layoutPaddings[1]);
				secondArticle.setPadding(Utils.dp2px(10), layoutPaddings[1], layoutPaddings[0], layoutPaddings[1]);
				title.setPadding(0, 0, 0, layoutPaddings[2]);
				title2.setPadding(0, 0, 0, layoutPaddings[2]);
				category.setPadding(0, 0, 0, layoutPaddings[3]);
				category2.setPadding(0, 0, 0, layoutPaddings[3]);
				authors.setPadding(0, 0, 0, layoutPaddings[3]);
				authors2.setPadding(0, 0, 0, layoutPaddings[3]);
				description.setPadding(0, layoutPaddings[3], 0, 0);
				description2.setPadding(0, layoutPaddings[3], 0, 0);
			}
		}

		/**
		 * Opens an article's link. A tag that is an Integer comes from a landscape half, and a
		 * ViewHolder tag comes from a single-column row; a view without a tag is ignored.
		 */
		private final OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				Object tag = v.getTag();
				int position = 0;
				if(tag instanceof Integer) {
					position = (Integer) tag;
				} else if(tag instanceof ViewHolder) {
					position = ((ViewHolder) tag).position;
				}

                if (tag != null) {

                    String url = getUrl(position);

                    if(url != null) {
                        controller.processUrl(url);
                    }
                }
			}
		};

		/**
		 * Example: "date" reads subviews.article_leads.lead.labels.date.android_font under the
		 * controller's base path; a missing font leaves the view unchanged.
		 */
		private void styleTextView(TextView tv, String sectionName) {
			if(tv != null) {
				String key = String.format("subviews.article_leads.lead.labels.%s.android_font", sectionName);
				JSONObject fontDesc = (JSONObject) Config.opt(controller.getBasePath() + key);

				if(fontDesc != null) {
					Font font = new Font(fontDesc);
					font.setFont(tv);
				}
			}
		}

		/**
		 * Applies a fresh copy of the image background and the thumbnail paddings for the resource
		 * type. All four padding keys are read with getString.
		 */
		private void styleImageContainer(View v) {
			if(v != null) {
				Utils.setBackground(v, imageBackground == null ? null : imageBackground.getConstantState().newDrawable());
				String basePath = controller.getBasePath();
				int top;
				int bottom;
				int left;
				int right;
				String key;

				key = String.format(
						"%ssubviews.article_leads.lead.thumbnail.%s.top_padding",
						basePath, type);
				top = Utils.dpxString2px(Config.getString(key));
				key = String.format("%ssubviews.article_leads.lead.thumbnail.%s.bottom_padding",
						basePath, type);
				bottom = Utils.dpxString2px(Config.getString(key));
				key = String.format("%ssubviews.article_leads.lead.thumbnail.%s.left_padding",
						basePath, type);
				left = Utils.dpxString2px(Config.getString(key));
				key = String.format("%ssubviews.article_leads.lead.thumbnail.%s.right_padding",
						basePath, type);
				right = Utils.dpxString2px(Config.getString(key));
				v.setPadding(left, top, right, bottom);
			}
		}

		/**
		 * The position is an article index, and the link is resolved against baseUrl.
		 */
		String getUrl(int position) {
			JSONObject m = articles.getJSONObject(position);
			String link = m.optString("Link", null);
			return Utils.realUrl(link, baseUrl);
		}

		/**
		 * Clears the badge entry of every article, then refreshes the list so the rows rebind.
		 */
		public void clearBadges() {
			int size = articles == null ? 0 : articles.size();

			for(int i = 0; i < size; i++) {
				JSONObject obj = articles.getJSONObject(i);
				obj.put("badge", null);
			}

			notifyDataSetChanged();
		}

		/**
		 * A delayed thumbnail load for one image view. future is the scheduled run, and request is
		 * the web request started by that run.
		 */
		private final class IconTask implements Runnable {
			public final String url;
			public final ImageView imageView;
			public ScheduledFuture<?> future;
			Future<HttpResponse> request;

			public IconTask(String url, ImageView imageView) {
				this.url = url;
				this.imageView = imageView;
			}

			/**
			 * Cancels both the scheduled run and any request it started, and interrupts them if
			 * they are running.
			 */
			void cancelThread() {
				if(request != null) {
					request.cancel(true);
				}

				if(future != null) {
					future.cancel(true);
				}
			}

			public void run() {
				// Runs on a pool thread; the stored future lets cancelThread stop the request.
				AsyncRequest request = new AsyncRequest(url, new ImageRequestListener(url, imageView));
				this.request = WebCache.getInstance().get(request);
			}
		}

		/**
		 * Receives a thumbnail result. It caches the drawable and applies it only if the image
		 * view still wants the same URL.
		 */
		private class ImageRequestListener implements WebCache.AsyncRequestListener {
			public final String url;
			public ImageView imageView;

			public ImageRequestListener(String url, ImageView imageView) {
				this.url = url;
				this.imageView = imageView;
			}

			@Override
			public void requestFinished(final CacheResponse response) {
				// The drawable is decoded on the callback thread; if it is null, nothing is posted
				// and the thumbnail stays empty.
				final Drawable icon = Utils.getDrawable(response);
				if(icon != null) {
					// View changes are posted to the UI handler, because the callback can arrive
					// on another thread.
					TroposphereActivity.handler.post(new Runnable() {
						public void run() {
							updateDrawable(icon);
						}
					});
				}
			}

			public void updateDrawable(final Drawable icon) {
				// Cached even if the row has moved on, so later binds of this URL get the image at
				// once.
				drawables.put(url, icon);
				String imgUrl = (String) imageView.getTag();

				if(imgUrl != null && imgUrl.equals(url)) {
					imageView.setImageDrawable(icon);
					Animation a = LayoutAnimator.getFadeAnimation(0.2f, 1.0f);
					// A short fade from 0.2 to full opacity.
					a.setDuration(150);
					imageView.startAnimation(a);
				}
			}

			@Override
			public void requestFailed(CacheResponse response) {
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						String imgUrl = (String) imageView.getTag();

						if(imgUrl != null && imgUrl.equals(url)) {
							// A failed load hides only the image view; its container stays
							// visible.
							imageView.setVisibility(View.GONE);
						}
					}
				});
			}

			@Override
			public void requestCancelled() {
			}
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		return icon;
	}

	public void saveState() {
		// Does nothing without a history map. An existing "articles" object is reused, so other
		// keys stored in it are kept.
		if(historyState != null) {
			JSONObject o = (JSONObject) historyState.get("articles");

			if(o == null) {
				o = new JSONObject();
			}

			Parcelable state = articles.onSaveInstanceState();
			o.put("state", state);
			historyState.put("articles", o);
		}
	}

	private void restoreState() {
		// The "articles.state" path matches the layout that saveState writes.
		Parcelable o = (Parcelable) Utils.getFromMap("articles.state", historyState);

		if(o != null) {
			articles.onRestoreInstanceState(o);
		}
	}

	public void setHistoryState(HashMap<String, Object> historyState) {
		this.historyState = historyState;
	}

	public void clearBadges() {
		// Does nothing before setData has created the adapter.
		if(adapter != null) {
			adapter.clearBadges();
		}
	}
}
