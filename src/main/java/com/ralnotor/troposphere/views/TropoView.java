/*
 * Builds a grid of rows and columns from a JSON layout, mostly web views, and sizes and positions
 * them itself. parse turns the layout into TropoRow and TropoCol objects and child views, then
 * each column asks the AsynchronousController for its html, template or data. Each column renders
 * once every response it asked for has arrived. A column with a "target" can redirect link clicks
 * into another named column, loaded off the main thread by TargetHtmlLoader. Time-based tokens let
 * late results from an older parse or an older jump be dropped. The history state (last URL and
 * scroll position per named column) must be set before parse to be restored, and saveState writes
 * it back.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

@SuppressLint("InlinedApi")
public class TropoView extends ViewGroup {
	/**
	 * One cell of the grid, holding its view, its JSON description and the friendly names under
	 * which its async requests are tracked.
	 */
	public final static class TropoCol {
		/**
		 * Stored together with UNIT.UNSPECIFIED, which makes getDimension return -1 so the row's
		 * leftover width is shared out.
		 */
		private final static Integer WIDTH_UNSPECIFIED = 0;
		private final View view;
		private final UNIT unit;
		private final int width;
		private int px;
		private final String name;
		private final AsynchronousController controller;
		private final String friendlyNameData;
		private final String friendlyNameHtml;
		public String htmlUrl;
		public String dataUrl;
		private final HashMap<String, Object> map;
		private String historyUrl;
		private String currentUrl;
		private final String baseUrl;
		private HtmlView htmlView;
		/**
		 * Stamped with the view's token at creation and replaced on each jump; results carrying
		 * another token are dropped.
		 */
		private long token;
		/**
		 * Set by the first successful render or renderError, so a column is filled only once per
		 * parse.
		 */
		private boolean rendered;

		public TropoCol(String name, View view, HashMap<String, Object> map,
				long token, String baseUrl, AsynchronousController controller,
				String friendlyName) {
			this.name = name;
			this.view = view;
			this.token = token;
			this.map = map;
			this.baseUrl = baseUrl;
			this.currentUrl = baseUrl;
			this.controller = controller;
			// Friendly names look like "tropo[0][1]_data" and "tropo[0][1]_html", since
			// createColumn passes "tropo[row][col]".
			friendlyNameData = friendlyName + "_data";
			friendlyNameHtml = friendlyName + "_html";
			// "25%" gives PERCENT 25, "120dpx" gives DPX 120, and a missing value or any other
			// suffix gives UNSPECIFIED. A non-numeric prefix such as "a%" throws
			// NumberFormatException.
			String width = (String) map.get("width");
			if (width == null) {
				this.unit = UNIT.UNSPECIFIED;
				this.width = WIDTH_UNSPECIFIED;
			} else {
				if (width.endsWith("%")) {
					this.unit = UNIT.PERCENT;
					this.width = Integer.parseInt(width.substring(0,
							width.length() - 1));
				} else if (width.endsWith("dpx")) {
					this.unit = UNIT.DPX;
					this.width = Integer.parseInt(width.substring(0,
							width.length() - 3));
				} else {
					this.unit = UNIT.UNSPECIFIED;
					this.width = WIDTH_UNSPECIFIED;
				}
			}
		}

		public void setHistoryUrl(String historyUrl) {
			this.historyUrl = historyUrl;
		}

		/**
		 * Both the URL and the friendly name are mapped to this column, so TropoView.render(name)
		 * and setError(name) can find it. getDataUrl and getHtmlUrl must run here before render,
		 * because render decides what to wait for by whether dataUrl and htmlUrl are null.
		 */
		private void requestUrls(HashMap<String, TropoCol> fnToCol) {
			this.dataUrl = getDataUrl();
			if (dataUrl != null) {
				fnToCol.put(this.dataUrl, this);
				this.controller.addAsynchronousRequest(this.dataUrl,
						this.friendlyNameData, null);
				fnToCol.put(this.friendlyNameData, this);

			}
			this.htmlUrl = getHtmlUrl();
			if (this.htmlUrl != null) {
				fnToCol.put(this.htmlUrl, this);
				this.controller.addAsynchronousRequest(this.htmlUrl,
						this.friendlyNameHtml, null);
				fnToCol.put(this.friendlyNameHtml, this);
			}
		}

		/**
		 * A template_url always wins and ignores history, with the page base left at baseUrl.
		 * Otherwise, with no history, html_url is used. With history, the saved URL is used only
		 * if the column has html or html_url. currentUrl becomes the base URL for the rendered
		 * page.
		 */
		private String getHtmlUrl() {
			String url = null;
			if (map.containsKey(TEMPLATE_URL)) {
				currentUrl = baseUrl;
				url = (String) map.get(TEMPLATE_URL);
			} else if (historyUrl == null) {
				if (map.containsKey(HTML_URL)) {
					url = (String) map.get(HTML_URL);
					currentUrl = Utils.realUrl(url, baseUrl);
				}
			} else if (map.containsKey(HTML) || map.containsKey(HTML_URL)) {
				url = historyUrl;
				currentUrl = Utils.realUrl(url, baseUrl);
			}

			if (url != null) {
				url = Utils.realUrl(url, baseUrl);
			}

			return url;
		}

		/**
		 * Only template columns have a data URL. A saved history URL replaces data_url when the
		 * column declares data or data_url.
		 */
		private String getDataUrl() {
			String url = null;
			if (map.containsKey(TEMPLATE) || map.containsKey(TEMPLATE_URL)) {
				if (historyUrl == null) {
					if (map.containsKey(DATA_URL)) {
						url = (String) map.get(DATA_URL);
					}
				} else if (map.containsKey(DATA) || map.containsKey(DATA_URL)) {
					url = historyUrl;
				}
			}

			if (url != null) {
				url = Utils.realUrl(url, baseUrl);
			}

			return url;
		}

		public void render() {
			if (!this.rendered) {
				// Waits until every URL that was requested has a response. Columns with only
				// inline html or template pass at once, so parse can render them immediately.
				if ((this.dataUrl == null || this.controller
						.getAsyncState(this.friendlyNameData).response != null)
						&& (this.htmlUrl == null || this.controller
								.getAsyncState(this.friendlyNameHtml).response != null)) {
					HashMap<String, Object> data = getData();
					String html = getHtml();
					// A column with no html, template or URL never renders and stays unrendered.
					if (html != null) {
						if (map.containsKey(TEMPLATE)
								|| map.containsKey(TEMPLATE_URL)) {
							html = this.controller.renderTemplate(html, data);
						}
						htmlView.loadDataWithBaseUrl(currentUrl, html);
						this.rendered = true;
					}
				}
			}
		}

		public void renderError(CacheResponse response) {
			if (!this.rendered) {
				// Shares the rendered flag with render, so whichever of content or error comes
				// first is what the column shows.
				String error = this.controller.getErrorString(response, false);
				htmlView.loadDataWithBaseUrl(
						this.controller.getErrorBaseUrl(), error);
				this.rendered = true;
			}

		}

		public HashMap<String, Object> getData() {
			HashMap<String, Object> data;
			if (this.dataUrl != null) {
				AsynchronousController.AsyncState as = this.controller
						.getAsyncState(this.friendlyNameData);
				// A value already stored on the async state is preferred over parsing the
				// response's resources.
				data = as.value != null ? (HashMap<String, Object>) as.value
						: as.response.getResources();
			} else {
				data = (HashMap<String, Object>) this.map.get(DATA);
			}
			return data;
		}

		public String getHtml() {
			String html;
			if (this.htmlUrl != null) {
				AsynchronousController.AsyncState as = this.controller
						.getAsyncState(this.friendlyNameHtml);
				// As in getData, a prepared value on the async state takes precedence over the raw
				// response body.
				html = (String) (as.value != null ? as.value : as.response
						.getStringValue());
			} else {
				html = this.map.containsKey(HTML) ? (String) this.map.get(HTML)
						: this.map.containsKey(TEMPLATE) ? (String) this.map
								.get(TEMPLATE) : null;
			}
			return html;
		}

		public View getView() {
			return view;
		}

		public int getWidth() {
			return width;
		}

		public UNIT getUnit() {
			return unit;
		}

		public int getPx() {
			return px;
		}

		public void setPx(int px) {
			this.px = px;
		}

		public synchronized long getToken() {
			return this.token;
		}

		public synchronized void setToken(long token) {
			this.token = token;
		}

		public synchronized boolean isTokenValid(long token) {
			return this.token == token;
		}

		public void setHtmlView(HtmlView htmlView) {
			this.htmlView = htmlView;
		}

		public HtmlView getHtmlView() {
			return this.htmlView;
		}

		public HashMap<String, Object> getMap() {
			return this.map;
		}

		public void registerEvents() {
			// Expects "app_message" with a "callback" JavaScript function name and a "names" list
			// of message names. Without a web view or either entry, nothing is registered.
			HashMap<String, Object> appMessages = (HashMap<String, Object>) this.map
					.get("app_message");
			if (appMessages != null && this.htmlView != null) {
				String callback = (String) appMessages
						.get("callback");
				ArrayList<Object> names = (ArrayList<Object>) appMessages
						.get("names");
				if (callback != null && names != null) {
					Method m;
					try {
						// onMessage is looked up by reflection with the parameter types
						// NotificationCenter accepts. If the lookup fails, the column just gets no
						// messages.
						m = getClass().getDeclaredMethod("onMessage",
								NotificationCenter.SUPPORTED_PARAM_TYPES);
						for (Object name : names) {
							NotificationCenter.addObserver(this, m,
									(String) name);
						}
					} catch (SecurityException e) {
						// ignored, the column simply receives no app messages
					} catch (NoSuchMethodException e) {

					}
				}
			}
		}

		public void onMessage(NotificationCenter.AppMessage appMessage) {
			// For callback "onMsg", name "login" and extra {a:1}, this builds
			// javascript:onMsg('login',{"a":1}). Without extra, or if the JSON conversion fails,
			// it builds javascript:onMsg('login').
			String callback = (String) Utils.getFromMap("app_message.callback", map);
			String javascriptMethod = "javascript:%s('%s'%s)";

			if (appMessage.extra == null) {
				javascriptMethod = String.format(javascriptMethod, callback,
						appMessage.name, "");
			} else {
				try {
					String jsonParams = String.format(",%s",
							Utils.map2json(appMessage.extra).toString());
					javascriptMethod = String.format(javascriptMethod, callback,
							appMessage.name, jsonParams);
				} catch (JSONException e) {
					javascriptMethod = String.format(javascriptMethod, callback,
							appMessage.name, "");
				}

			}

			// Loads straight away on the main looper thread; from any other thread the load is
			// posted to the activity handler.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				htmlView.loadUrl(javascriptMethod);
			} else {
				final String finalJS = javascriptMethod;
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						htmlView.loadUrl(finalJS);
					}
				});
			}
		}

		public void unregisterEvents() {
			// Removes every observation of this column at once, so it does not matter how many
			// names were registered.
			if (this.map.containsKey("app_message")) {
				NotificationCenter.removeObserver(this);
			}
		}
	}

	/**
	 * A horizontal band of columns. Its height uses the same "N%" / "Ndpx" / unspecified rules as
	 * a column's width.
	 */
	private static final class TropoRow {
		private final int height;
		private final ArrayList<TropoCol> columns;
		private final UNIT unit;
		private int px;

		public TropoRow(String height) {
			if (height == null) {
				this.unit = UNIT.UNSPECIFIED;
				this.height = 0;
			} else {
				if (height.endsWith("%")) {
					this.unit = UNIT.PERCENT;
					this.height = Integer.parseInt(height.substring(0,
							height.length() - 1));
				} else if (height.endsWith("dpx")) {
					this.unit = UNIT.DPX;
					this.height = Integer.parseInt(height.substring(0,
							height.length() - 3));
				} else {
					this.unit = UNIT.UNSPECIFIED;
					this.height = 0;
				}
			}
			this.columns = new ArrayList<TropoCol>();
		}

		public void addColumn(TropoCol column) {
			columns.add(column);
		}

		public ArrayList<TropoCol> getColumns() {
			return columns;
		}

		public int getHeight() {
			return height;
		}

		public UNIT getUnit() {
			return unit;
		}

		public int getPx() {
			return px;
		}

		public void setPx(int px) {
			this.px = px;
		}
	}

	/**
	 * Dotted paths searched inside the layout JSON, for example {"paddings":{"left":"5%"}}.
	 */
	private final static String PADDINGS_LEFT = "paddings.left";
	private final static String PADDINGS_TOP = "paddings.top";
	private final static String PADDINGS_RIGHT = "paddings.right";
	private final static String PADDINGS_BOTTOM = "paddings.bottom";

	private final static String HTML = "html";
	private final static String HTML_URL = "html_url";
	private final static String TEMPLATE_URL = "template_url";
	private final static String TEMPLATE = "template";
	private final static String DATA = "data";
	private final static String DATA_URL = "data_url";

	/**
	 * Filled in JSON order, which is also the top-to-bottom order in onLayout.
	 */
	private final ArrayList<TropoRow> rows = new ArrayList<TropoRow>();
	/**
	 * Maps a column's "name" to the column; jump targets look up their destination here.
	 */
	private final HashMap<String, TropoCol> targets;
	/**
	 * Maps request URLs and friendly names to columns, filled by requestUrls.
	 */
	private final HashMap<String, TropoCol> friendlyNameToCol;
	private JSONObject state;
	/**
	 * Current parse token; showError ignores columns stamped with an older value.
	 */
	private long token;
	private String paddingLeft;
	private String paddingTop;
	private String paddingRight;
	private String paddingBottom;

	private static enum UNIT {
		DPX, PERCENT, UNSPECIFIED
	}

	/**
	 * When true, unregisterEvents(false) keeps message observers, so a cached view still receives
	 * app messages.
	 */
	private boolean listenMessagesWhenCached;
	/**
	 * Makes showError report at most one error per parse.
	 */
	private boolean error;
	/**
	 * Holds the last pull-to-refresh column created; with several such columns, only the last one
	 * is kept.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	private HashMap<String, Object> adMetadata;
	private AsynchronousController controller;

	public TropoView(Context context) {
		super(context);
		this.targets = new HashMap<String, TropoCol>();
		this.friendlyNameToCol = new HashMap<String, TropoCol>();
	}

	public TropoView(Context context, AsynchronousController controller) {
		super(context);
		this.controller = controller;
		this.targets = new HashMap<String, TropoCol>();
		this.friendlyNameToCol = new HashMap<String, TropoCol>();
	}

	public void setController(AsynchronousController controller) {
		this.controller = controller;
	}

	/**
	 * Order matters: old observers are removed (forced with finishing=true), rows and child views
	 * are cleared, and a new token is taken before any column is built. Columns are created first,
	 * then all requests are sent and each column tries to render.
	 */
	public void parse(JSONObject map, String baseUrl) {
		this.listenMessagesWhenCached = map
				.optBoolean("listen_messages_when_cached");
		this.targets.clear();
		this.error = false;
		this.token = System.currentTimeMillis();
		unregisterEvents(true);
		rows.clear();
		removeAllViews();
		JSONObject subviews = map.optJSONObject("subviews");
		if (subviews != null) {
			JSONArray rowMap = subviews.optJSONArray("rows");
			if (rowMap != null) {
				this.paddingLeft = map.searchString(PADDINGS_LEFT);
				this.paddingTop = map.searchString(PADDINGS_TOP);
				this.paddingRight = map.searchString(PADDINGS_RIGHT);
				this.paddingBottom = map.searchString(PADDINGS_BOTTOM);
				TroposphereActivity context = TroposphereActivity.getActivity();
				for (int row = 0, size = rowMap.length(); row < size; row++) {
					JSONObject _rowMap = rowMap.getJSONObject(row);
					TropoRow tropoRow = new TropoRow(
							_rowMap.optString("height"));
					int col = 0;
					JSONArray _cols = _rowMap.optJSONArray("cols");
					if (_cols != null) {
						// Each entry of "cols" becomes one column, numbered 0, 1, 2… within the
						// row.
						for (int index = 0, colNumber = _cols.length(); index < colNumber; index++) {
							JSONObject _col = (JSONObject) _cols
									.getJSONObject(index);
							this.createColumn(tropoRow, row, col, _col,
									context, baseUrl);
							col = col + 1;
						}
					} else {
						// A row without "cols" is itself the single column's description, numbered
						// column 0.
						this.createColumn(tropoRow, row, col, _rowMap, context,
								baseUrl);
					}
					rows.add(tropoRow);
				}
				for (Iterator<TropoRow> iterator = rows.iterator(); iterator
						.hasNext();) {
					TropoRow row = iterator.next();
					for (Iterator<TropoCol> iterator2 = row.getColumns()
							.iterator(); iterator2.hasNext();) {
						TropoCol tropoCol = iterator2.next();
						tropoCol.requestUrls(this.friendlyNameToCol);
						tropoCol.render();
					}
				}
			}
		}
		// Observers are registered now only if already attached; otherwise onAttachedToWindow does
		// it.
		if (getWindowToken() != null) {
			registerEvents();
		}
	}

	public void setHistoryState(JSONObject map) {
		this.state = map;
	}

	/**
	 * Only a missing type or "webview" produces a view. Any other type adds no view, no column and
	 * no target.
	 */
	private void createColumn(TropoRow row, int rowNumber, int colNumber,
			JSONObject map, TroposphereActivity context, String baseUrl) {
		HtmlView htmlView = null;
		View v = null;
		String type = (String) map.get("type");
		boolean scrollable = map.optBoolean("scrollable", true);
		String name = (String) map.get("name");
		// Reads "<name>.last_url" and "<name>.scroll_position" from the history state set by
		// setHistoryState.
		String historyUrl = (String) Utils.getFromMap(name + ".last_url",
				this.state);
		Integer scrollPosition = (Integer) Utils.getFromMap(name
				+ ".scroll_position", state);
		if (type == null || type.equals("webview")) {
			JSONObject adMetadata = map.optJSONObject("ad");
			boolean pullToRefresh = map.optBoolean("pull_to_refresh");
			String template_url = map.optString("template_url", null);
			String data_url = map.optString("data_url", null);
			// Pull-to-refresh is set up only when both template_url and data_url are present; the
			// web view is wrapped in a SwipeRefreshLayout.
			if (pullToRefresh && template_url != null && data_url != null) {
				swipeRefreshLayout = new SwipeRefreshLayout(context);
				v = swipeRefreshLayout;
				htmlView = new HtmlView(context);
				swipeRefreshLayout.addView(htmlView);
			}

			if (htmlView == null) {
				htmlView = new HtmlView(context);
			}

			htmlView.setController(controller);

			// Exposes this TropoView to the page as "locationSaver"; saveState's script calls
			// saveLocation through it.
			htmlView.addJavascriptInterface(this, "locationSaver");
			if (scrollable) {
				// Ads are added only to scrollable columns. The column's "ad" object is merged
				// with the metadata given through setAdMetadata.
				if (adMetadata != null) {
					String position = (String) Utils.getFromMap("position",
							adMetadata);
					Utils.merge(adMetadata, this.adMetadata);
					AdContainer container = new AdContainer(context,
							controller.manager.getAdHandler(), adMetadata);
					htmlView.addAd(container, position);
				}
			} else {
				htmlView.setScrollEnabled(false);
			}
			// A swipe-refresh wrapper already counts as the view, so the loading indicator wrapper
			// is used only otherwise.
			if (v == null) {
				boolean activityIndicator = map.optBoolean("activity_indicator",
						true);
				if (activityIndicator) {
					IndicatorContainer indicator = new IndicatorContainer(
							context);
					indicator.showIndicator();
					v = indicator;
					indicator.addView(htmlView, new LayoutParams(-1, -1));
					htmlView.setHasIndicator(true);
				} else {
					v = htmlView;
				}
			}

			// A scroll position of 0 or less is not restored.
			if (scrollPosition != null && scrollPosition > 0) {
				htmlView.setScrollToRestore(scrollPosition);
			}
		}

		if (v != null) {
			Integer borderWidth = (Integer) map.get("border_width");
			addBorder(v, borderWidth);
			String format = "tropo[%d][%d]";
			TropoCol col = new TropoCol(name, v, map, this.token, baseUrl,
					this.controller,
					String.format(format, rowNumber, colNumber));
			// The column is attached as the swipe layout's tag so refresh handling can find it.
			if (v instanceof SwipeRefreshLayout) {
				((SwipeRefreshLayout) v).setTag(col);
			}
			if (htmlView != null) {
				col.setHtmlView(htmlView);
				final String target = (String) map.get("target");
				if (target != null) {
					htmlView.setJumpTarget(new HtmlView.JumpTarget() {
						@Override
						public boolean jumpToUrl(String url) {
							boolean result = false;
							if (!url.startsWith("http://troposphere")) {
								TropoCol col = TropoView.this.targets
										.get(target);
								if (col != null) {
									HashMap<String, Object> colState = (HashMap<String, Object>) state
											.get(target);
									if (colState == null) {
										colState = new HashMap<String, Object>();
										state.put(target, colState);
									}
									// Saving last_url lets a later parse reopen the target on this
									// page through history.
									colState.put("last_url", url);
									// The new token makes any earlier TargetHtmlLoader for that
									// column discard its result.
									long token = System.currentTimeMillis();
									col.setToken(token);
									col.getHtmlView().clearView();
									new TargetHtmlLoader(col, baseUrl, url,
											token).start();
									result = true;
								}
							}
							return result;
						}
					});
				}

				// History equal to the base URL, ignoring fragments, is not applied, so the column
				// loads as declared.
				if (historyUrl != null
						&& !Utils.removeFragment(historyUrl).equals(
								Utils.removeFragment(baseUrl))) {
					col.setHistoryUrl(historyUrl);
				}
			}

			row.addColumn(col);

			addView(v);
			if (name != null) {
				targets.put(name, col);
			}
		}
	}

	/**
	 * The border width is in dp. Padding equal to the stroke keeps content from covering it; for
	 * example, 2 dp becomes 2·density px on every side.
	 */
	private void addBorder(View v, Integer border) {
		if (border != null && border != 0) {
			Integer strokeWidth = Utils.dp2px(border);
			GradientDrawable gradient = new GradientDrawable();

			gradient.setColor(Color.TRANSPARENT);
			gradient.setStroke(strokeWidth, Color.BLACK);
			Utils.setBackground(v, gradient);
			v.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// All four paddings use the width as the percentage base, so "10%" top padding on a 1000
		// px-wide view is 100 px whatever the height.
		int paddingLeft = getPaddingPx(this.paddingLeft, width);
		int paddingRight = getPaddingPx(this.paddingRight, width);
		int paddingTop = getPaddingPx(this.paddingTop, width);
		int paddingBottom = getPaddingPx(this.paddingBottom, width);

		int availableWidth = width - (paddingLeft + paddingRight);
		int availableHeight = height - (paddingTop + paddingBottom);

		calculatePXHeight(availableHeight);
		HtmlView htmlViewOfBiggestCol = null;
		int htmlViewSize = 0;
		for (TropoRow row : this.rows) {
			calculatePXWidth(row, availableWidth);
			int heightToSet = row.getPx();
			for (TropoCol col : row.getColumns()) {
				int widthToSet = col.getPx();
				LayoutParams params = col.getView().getLayoutParams();
				// Layout params are replaced only when the size changed, which avoids needless
				// layout requests.
				if (params.height != heightToSet || params.width != widthToSet) {
					params.height = heightToSet;
					params.width = widthToSet;
					col.getView().setLayoutParams(params);
				}

				View v = col.getView();
				v.measure(MeasureSpec.makeMeasureSpec(widthToSet,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						heightToSet, MeasureSpec.EXACTLY));

				HtmlView htmlView = col.getHtmlView();
				if (htmlView != null) {
					// Every web view first gets a software layer; after the loop the largest one
					// by area goes back to no layer. On equal areas the first one found keeps the
					// slot, since the comparison is strict.
					htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					int size = heightToSet * widthToSet;
					if (size > htmlViewSize) {
						htmlViewSize = size;
						htmlViewOfBiggestCol = htmlView;
					}
				}
			}
		}

		// only the largest web view is left without a software layer
		if (htmlViewOfBiggestCol != null) {
			htmlViewOfBiggestCol.setLayerType(View.LAYER_TYPE_NONE);
			htmlViewOfBiggestCol.setInstanceDisableEnterFadeInAnimation();
		}
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Columns are placed left to right inside the padded area and rows top to bottom, using
		// the pixel sizes worked out by calculatePXHeight and calculatePXWidth.
		int width = r - l;
		int height = b - t;
		int top = 0;

		int paddingLeft = getPaddingPx(this.paddingLeft, width);
		int paddingRight = getPaddingPx(this.paddingRight, width);
		int paddingTop = getPaddingPx(this.paddingTop, width);
		int paddingBottom = getPaddingPx(this.paddingBottom, width);

		width -= paddingLeft + paddingRight;
		height -= paddingTop + paddingBottom;

		int left = paddingLeft;
		top = top + paddingTop;

		calculatePXHeight(height);
		for (TropoRow row : this.rows) {
			left = paddingLeft;
			int heightToSet = row.getPx();

			for (TropoCol col : row.getColumns()) {
				calculatePXWidth(row, width);
				View v = col.getView();
				int widthToSet = col.getPx();
				v.layout(left, top, left + widthToSet, top + heightToSet);
				left = left + widthToSet;
			}
			top = top + heightToSet;
		}
	}

	/**
	 * Empty text or a suffix other than "%" or "dpx" gives 0 padding, and "%" is taken from
	 * totalWidth.
	 */
	private int getPaddingPx(String padding, int totalWidth) {
		int paddingPx = 0;
		if (!TextUtils.isEmpty(padding)) {
			UNIT unit;
			int paddingValue;
			if (padding.endsWith("%")) {
				unit = UNIT.PERCENT;
				paddingValue = Integer.parseInt(padding.substring(0,
						padding.length() - 1));

			} else if (padding.endsWith("dpx")) {
				unit = UNIT.DPX;
				paddingValue = Integer.parseInt(padding.substring(0,
						padding.length() - 3));
			} else {
				return paddingPx;
			}

			paddingPx = getDimension(paddingValue, unit, totalWidth);

		}
		return paddingPx;
	}

	/**
	 * Fixed rows are sized first and the rest is shared among rows whose size is -1 (unspecified).
	 * With height 1000 and rows "30%", unspecified and unspecified, the first gets 300 and each
	 * other gets 350. With 701 px left, they get 350 and 351, since the last one takes the
	 * remainder.
	 */
	private void calculatePXHeight(int height) {
		int totalHeight = height;
		int undefinedCount = 0;
		for (TropoRow row : this.rows) {
			int rowHeightPx = getDimension(row.getHeight(), row.getUnit(),
					height);
			row.setPx(rowHeightPx);
			if (rowHeightPx == -1) {
				undefinedCount++;
			} else {
				totalHeight -= rowHeightPx;
			}
		}

		// If fixed rows already exceed the space, unspecified rows get 0 rather than a negative
		// height.
		if (totalHeight < 0) {
			totalHeight = 0;
		}

		if (undefinedCount > 0) {
			for (TropoRow row : this.rows) {
				if (row.getPx() < 0) {
					row.setPx(totalHeight / undefinedCount);
					totalHeight -= row.getPx();
					undefinedCount--;
				}
			}
		}

	}

	/**
	 * Same sharing as calculatePXHeight, across the columns of one row. For example, width 900
	 * with "200dpx" at density 1 plus two unspecified columns gives 200, 350 and 350.
	 */
	private void calculatePXWidth(TropoRow row, int width) {
		int totalWidth = width;
		int undefinedCount = 0;
		for (TropoCol col : row.getColumns()) {
			int colWidthPx = getDimension(col.getWidth(), col.getUnit(), width);
			col.setPx(colWidthPx);
			if (colWidthPx < 0) {
				undefinedCount++;
			} else {
				totalWidth -= colWidthPx;
			}
		}

		if (totalWidth < 0) {
			totalWidth = 0;
		}

		if (undefinedCount > 0) {
			for (TropoCol col : row.getColumns()) {
				if (col.getPx() < 0) {
					col.setPx(totalWidth / undefinedCount);
					totalWidth -= col.getPx();
					undefinedCount--;
				}
			}
		}
	}

	private int getDimension(int dimensionValue, UNIT unit, int parentDimension) {
		int resp;
		switch (unit) {
		case PERCENT:
			// Truncates toward zero: 50% of 333 is 166.
			resp = (int) ((parentDimension * dimensionValue) / 100f);
			break;
		case DPX:
			resp = Utils.dp2px(dimensionValue);
			break;
		default:
			// -1 marks a size still to be taken from the leftover space.
			resp = -1;
			break;
		}
		return resp;
	}

	/**
	 * Only the first error from a column of the current parse reaches the error handler. Errors
	 * from columns of an earlier parse are ignored because their token differs.
	 */
	public synchronized void showError(CacheResponse response, TropoCol col) {
		long token = col.getToken();
		if (!error) {
			if (token == this.token) {
				error = true;
				ErrorHandler errorHandler = controller.manager
						.getErrorHandler();
				if (errorHandler != null) {
					errorHandler.showError(response);
				}

			}
		}
	}

	public void saveState() {
		if (this.state != null) {
			final HashMap<String, Object> localState = this.state;
			// Runs on the activity handler because it reads scroll positions and injects
			// JavaScript into the web views. It writes into the state object captured at call
			// time.
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					for (TropoRow row : TropoView.this.rows) {
						for (TropoCol col : row.columns) {
							String name = col.name;
							HtmlView htmlView = col.getHtmlView();

							if (name != null && htmlView != null) {
								HashMap<String, Object> colState = (HashMap<String, Object>) localState
										.get(name);
								if (colState == null) {
									colState = new HashMap<String, Object>();
									localState.put(name, colState);
								}

								colState.put("scroll_position",
										htmlView.getScrollY());
								// The page reports its URL back through saveLocation only when it
								// has a fragment, so last_url is refreshed only for pages with a
								// hash.
								htmlView.loadUrl(String
										.format("javascript:if(window.location.hash)window.locationSaver.saveLocation(window.location.href, '%s')",
												name));
							}
						}
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void saveLocation(String location, String col) {
		// Called from page JavaScript with the column name; creates that column's entry in the
		// history state if it is missing.
		JSONObject colState = this.state.optJSONObject(col);
		if (colState == null) {
			colState = new JSONObject();
			this.state.put(col, colState);
		}
		colState.put("last_url", location);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerEvents();
	}

	private void registerEvents() {
		for (TropoRow row : rows) {
			for (TropoCol col : row.getColumns()) {
				col.registerEvents();
			}
		}
	}

	public void unregisterEvents(boolean finishing) {
		// finishing=true always unregisters; otherwise observers stay while
		// listenMessagesWhenCached is set.
		if (!listenMessagesWhenCached || finishing) {
			for (TropoRow row : rows) {
				for (TropoCol col : row.getColumns()) {
					col.unregisterEvents();
				}
			}
		}
	}

	/**
	 * Looks the column up by friendly name or URL as registered by requestUrls; unknown names are
	 * ignored.
	 */
	public void render(String name) {
		TropoCol col = this.friendlyNameToCol.get(name);
		if (col != null) {
			col.render();
		}

	}

	public void render() {
		for (TropoRow row : this.rows) {
			for (TropoCol col : row.getColumns()) {
				col.render();
			}

		}
	}

	public void setError(String name, CacheResponse errorResponse) {
		TropoCol col = this.friendlyNameToCol.get(name);
		if (col != null) {
			col.renderError(errorResponse);
		}
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}

	public void setAdMetadata(HashMap<String, Object> adMetadata) {
		this.adMetadata = adMetadata;
	}

	/**
	 * Loads a jump target's page on its own thread. Every result is posted to the activity handler
	 * only while the column's token still matches, so a newer jump wins.
	 */
	private final class TargetHtmlLoader extends Thread {

		private final TropoCol col;
		private final long token;
		private final HashMap<String, Object> map;
		private final String baseUrl;
		private final HtmlView view;
		private final String url;

		public TargetHtmlLoader(TropoCol col, String baseUrl, String url,
				long token) {
			this.view = col.getHtmlView();
			this.map = col.getMap();
			this.baseUrl = baseUrl;
			this.col = col;
			this.url = Utils.realUrl(url, this.baseUrl);
			this.token = token;
			// Runs on the thread that builds the loader, before start, so the indicator appears at
			// once.
			view.showIndicator();
		}

		@Override
		public void run() {
			try {
				String html = null;
				String template = null;

				CacheResponse response;
				// For html columns the response only confirms the page can be fetched: on HTTP 200
				// with a body, the web view loads the URL itself.
				if (map.containsKey(HTML) || map.containsKey(HTML_URL)) {
					response = WebCache.getInstance().get(url);
					if (response.getStatusCode() == 200
							&& response.getData() != null) {
						html = response.getStringValue();
						if (col.isTokenValid(token)) {
							TroposphereActivity.handler.post(new Runnable() {
								@Override
								public void run() {
									view.loadUrl(url);
								}
							});
						}
						return;
					} else {
						showTargetError(response);
						return;
					}
				} else if (map.containsKey(TEMPLATE)) {
					template = (String) map.get(TEMPLATE);
				} else if (map.containsKey(TEMPLATE_URL)) {
					String templateUrl = (String) map.get(TEMPLATE_URL);
					if (templateUrl != null) {
						templateUrl = Utils.realUrl(templateUrl, baseUrl);
					}
					response = WebCache.getInstance().get(templateUrl);
					if (response.getStatusCode() == 200
							&& response.getData() != null) {
						template = response.getStringValue();
					} else {
						showTargetError(response);
						return;
					}
				}

				if (template != null) {
					HashMap<String, Object> data;
					// With data or data_url declared, the clicked URL is fetched as the template's
					// data; otherwise the template is filled from the Environment instance.
					if (map.containsKey(DATA) || map.containsKey(DATA_URL)) {
						response = WebCache.getInstance().get(url);
						if (response.getStatusCode() == 200
								&& response.getData() != null) {
							data = response.getResources();
						} else {
							showTargetError(response);
							return;
						}
					} else {
						data = Environment.getInstance();
					}

					html = controller.renderTemplate(template, data);
				}

				// Reaching here with no html (no template source) or after an exception falls
				// through to the default error response below.
				if (html != null) {
					final String finalHtml = html;
					if (col.isTokenValid(token)) {
						TroposphereActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								view.loadDataWithBaseURL(url, finalHtml,
										"text/html", "UTF-8", null);
							}
						});

					}
					return;
				}
			} catch (Exception e) {
			}
			// nothing could be loaded for the target
			showTargetError(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
		}

		private void showTargetError(CacheResponse response) {
			// Errors for a superseded jump are dropped, and nothing is shown without an error
			// handler.
			if (col.isTokenValid(token)) {
				ErrorHandler errorHandler = controller.manager
						.getErrorHandler();
				if (errorHandler != null) {
					final String errorHtml = controller.getErrorString(response);
					final String baseUrl = controller.getErrorBaseUrl();

					TroposphereActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							view.loadDataWithBaseURL(baseUrl, errorHtml,
									"text/html", "UTF-8", null);
						}
					});
				}
			}
		}
	}
}
