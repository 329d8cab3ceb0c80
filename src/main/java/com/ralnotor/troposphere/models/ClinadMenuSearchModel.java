/*
 * Backs a search-results list as one shared adapter. Callers add rows, or lists of rows, to a
 * structure, and rebuild flattens it into the rows the list shows, then notifies observers. Rows
 * come in three kinds: section headers, result links and show-more rows. Each row builds its own
 * view from a settings map and reuses a passed-in view when it is given one. Result rows fetch
 * their icons on background threads and cache them in static maps shared by all rows. When the
 * last pending fetch ends, a data-set change is posted through TroposphereActivity.handler, so
 * rows redraw with the loaded images.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.jsonmap.JSONObject;

public class ClinadMenuSearchModel extends BaseAdapter {
	/**
	 * Holder idiom: the single model is created when this class initializes, on the first
	 * getInstance call.
	 */
	private static final class ModelHolder {
		public static final ClinadMenuSearchModel model = new ClinadMenuSearchModel();
	}

	private ClinadMenuSearchModel() {
	}

	public static ClinadMenuSearchModel getInstance() {
		return ModelHolder.model;
	}

	/**
	 * Flat rows served to the list; adapter positions index this list, and rebuild refills it from
	 * struct.
	 */
	private final ArrayList<ClinadMenuSearchItem> items = new ArrayList<ClinadMenuSearchItem>();
	/**
	 * Ordered entries, each a ClinadMenuSearchItem or an ArrayList of them; rebuild ignores any
	 * other object.
	 */
	private final ArrayList<Object> struct = new ArrayList<Object>();

	/**
	 * Section header row, view type 1, showing an icon and the section name (uppercased on
	 * request) at headerHeight.
	 */
	public static class ClinadMenuSearchHeaderItem extends
			ClinadMenuSearchItem {
		private final Drawable icon;
		private String sectionName;

		public ClinadMenuSearchHeaderItem(Drawable background,
				HashMap<String, Object> settings, Drawable icon,
				String sectionName, boolean uppercase) {
			super(background, settings);
			this.icon = icon;
			if (uppercase) {
				this.sectionName = sectionName.toUpperCase();
			} else {
				this.sectionName = sectionName;
			}
			// settings must hold headerHeight as an Integer, or unboxing fails with a
			// NullPointerException.
			params.height = (Integer) this.settings.get("headerHeight");
		}

		@Override
		public View getView(View old) {
			// Layout and styling run only when a view is inflated; the icon and name are set on
			// every call because a reused view may hold another header's.
			View view = old;
			if (view == null) {
				view = TroposphereActivity.getActivity().getLayoutInflater()
						.inflate(R.layout.clinad_search_result_item, null);
				view.setPadding(0, 0, 0, 0);
				ImageView leftIcon = (ImageView) view
						.findViewById(R.id.left_icon);
				leftIcon.setPadding(
						(Integer) settings.get("headerIconLeftMargin"), 0, 0,
						0);
				leftIcon.setVisibility(View.VISIBLE);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setGravity(Gravity.LEFT);
				text.setPadding(
						(Integer) settings.get("headerLabelLeftMargin"), 0, 0,
						0);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(Integer) settings.get("headerFontSize"));
				text.setTypeface((Typeface) settings.get("headerFontFamily"));
				text.setTextColor((Integer) settings.get("headerFontColor"));
				text.setVisibility(View.VISIBLE);
				view.findViewById(R.id.date).setVisibility(View.GONE);
				view.findViewById(R.id.right_icon_parent).setVisibility(
						View.GONE);
				Utils.setBackground(view, background);
				view.setLayoutParams(params);
			}
			ImageView leftIcon = (ImageView) view.findViewById(R.id.left_icon);
			leftIcon.setImageDrawable(icon);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(sectionName);
			return view;
		}

		@Override
		public int getType() {
			return 1;
		}
	}

	/**
	 * Show-more row, view type 2, with a fixed label; it carries a list of rows (getItems and
	 * getItemList return the same list) and a section name, and sets moreView.
	 */
	public static final class ClinadMenuSearchShowMoreItem extends
			ClinadMenuSearchItem {
		private final String label;
		private final ArrayList<ClinadMenuSearchItem> items;
		private final String sectionName;

		public ArrayList<ClinadMenuSearchItem> getItems() {
			return items;
		}

		public ArrayList<ClinadMenuSearchItem> getItemList() {
			return items;
		}

		public String getSectionName() {
			return sectionName;
		}

		public ClinadMenuSearchShowMoreItem(Drawable background,
				HashMap<String, Object> settings, String label,
				ArrayList<ClinadMenuSearchItem> items, String sectionName) {
			super(background, settings);
			moreView = true;
			params.height = (Integer) settings.get("showMoreHeight");
			this.label = label;
			this.items = items;
			this.sectionName = sectionName;
		}

		@Override
		public View getView(View old) {
			View view = old;
			// Everything, the label included, is set only when a view is inflated; a passed-in
			// view is returned unchanged.
			if (view == null) {
				view = TroposphereActivity.getActivity().getLayoutInflater()
						.inflate(R.layout.clinad_search_result_item, null);
				view.setPadding(0, 0, 0, 0);
				Utils.setBackground(view, background);
				view.findViewById(R.id.left_icon).setVisibility(View.GONE);
				view.findViewById(R.id.right_icon_parent).setVisibility(
						View.GONE);
				view.findViewById(R.id.date).setVisibility(View.GONE);
				view.setLayoutParams(params);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(label);
				text.setTextColor((Integer) settings.get("showMoreFontColor"));
				text.setTypeface((Typeface) settings.get("showMoreFontFamily"));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(Integer) settings.get("showMoreFontSize"));
				text.setGravity(Utils.getGravity((String) settings
						.get("showMoreTextAlign")));
				view.findViewById(R.id.text).setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public int getType() {
			return 2;
		}
	}

	/**
	 * Result row, view type 0: an HTML-rendered title, an optional date and an optional remote
	 * icon, with a link built from the entry id; it sets itemView.
	 */
	public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem {
		protected String label;
		private final String url;
		private final String iconUrl;
		private String dateLabel;
		/**
		 * Number of icon fetches started and not yet reported finished, counted across all rows.
		 */
		private static int loadingCount = 0;
		/**
		 * URLs whose fetch has been launched; a URL here is never fetched again until clear.
		 */
		private static final HashSet<String> started = new HashSet<String>();
		/**
		 * URLs whose fetch has ended, with or without an image.
		 */
		private static final HashSet<String> finished = new HashSet<String>();
		/**
		 * Fetch result per URL, null when the fetch produced no drawable.
		 */
		private static final HashMap<String, Drawable> dynamicImages = new HashMap<String, Drawable>();
		private final Html.ImageGetter imageGetter;

		public ClinadMenuSearchResultItem(Drawable background,
				HashMap<String, Object> settings, JSONObject dict, String url,
				Html.ImageGetter imageGetter) {
			super(background, settings);
			this.imageGetter = imageGetter;
			itemView = true;
			// dict must contain _id and fields; the link comes from Utils.realUrl with _id and the
			// base url.
			String fastId = dict.getString("_id");
			this.url = Utils.realUrl(fastId, url);
			label = (String) Utils.getFromMap("fields.title", dict);
			iconUrl = (String) Utils.getFromMap("fields.icon", dict);
			Integer date = (Integer) Utils.getFromMap("fields.date", dict);
			if (date != null) {
				// fields.date holds seconds; multiplying by 1000L as a long gives milliseconds
				// without int overflow.
				Date d = new Date(date * 1000L);
				dateLabel = Utils.formatDate(d);
			}
			JSONObject fields = dict.getJSONObject("fields");
			boolean showTitleIcon = fields.optBoolean("show_title_icon", false);
			// Prefixes an img tag for getView's Html.fromHtml call to render with imageGetter.
			if (showTitleIcon) {
				this.label = "<img src='icon'>" + label;
			}
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public View getView(View old) {
			View view = old;
			if (view == null) {
				view = TroposphereActivity.getActivity().getLayoutInflater()
						.inflate(R.layout.clinad_search_result_item, null);
				// Each settings key read below must be present with the cast's type; a missing
				// Integer fails on unboxing.
				view.setPadding(
						0,
						(Integer) settings
								.get("resultItemVerticalPadding"),
						0,
						(Integer) settings
								.get("resultItemVerticalPadding"));
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(label);
				text.setGravity(Gravity.LEFT);
				text.setVisibility(View.VISIBLE);
				text.setPadding(
						(Integer) settings
								.get("resultItemLabelLeftMargin"),
						0,
						(Integer) settings
								.get("resultItemLabelRightMargin"),
						(Integer) settings
								.get("resultItemLabelBottomMargin"));
				text.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						(Integer) settings
								.get("resultItemLabelFontSize"));
				text.setTypeface((Typeface) settings
						.get("resultItemLabelFontFamily"));
				text.setTextColor((ColorStateList) settings
						.get("resultItemLabelFontColor"));
				IndicatorContainer parent = (IndicatorContainer) view
						.findViewById(R.id.right_icon_indicator);
				view.findViewById(R.id.right_icon_parent).setPadding(
						(Integer) settings
								.get("resultItemIconLeftMargin"),
						0,
						(Integer) settings
								.get("resultItemIconRightMargin"), 0);
				ImageView imageView = (ImageView) parent
						.findViewById(R.id.right_icon);
				imageView.getLayoutParams().width = (Integer) settings
						.get("resultItemIconWidth");
				imageView.getLayoutParams().height = (Integer) settings
						.get("resultItemIconHeight");
				parent.getLayoutParams().width = (Integer) settings
						.get("resultItemIconWidth");
				parent.getLayoutParams().height = (Integer) settings
						.get("resultItemIconHeight");
				TextView dateLabelView = (TextView) view
						.findViewById(R.id.date);
				dateLabelView
						.setPadding(
								(Integer) settings
										.get("resultItemDateLabelLeftMargin"),
								0,
								(Integer) settings
										.get("resultItemDateLabelRightMargin"),
								(Integer) settings
										.get("resultItemDateLabelBottomMargin"));
				dateLabelView
						.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								(Integer) settings
										.get("resultItemDateLabelFontSize"));
				dateLabelView.setTypeface((Typeface) settings
						.get("resultItemDateLabelFontFamily"));
				dateLabelView.setTextColor((ColorStateList) settings
						.get("resultItemDateLabelFontColor"));
				view.setLayoutParams(params);
				view.findViewById(R.id.left_icon).setVisibility(View.GONE);
				// Each new view gets its own drawable from the shared background's constant state,
				// so drawable state is not shared between rows.
				Utils.setBackground(view, background.getConstantState()
						.newDrawable());
			}
			// Title, icon and date are reapplied on every call because the view may last have
			// shown another result.
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(Html.fromHtml(label, imageGetter, null));
			if (iconUrl != null) {
				getDynamicImage(iconUrl, view, settings);
			} else {
				view.findViewById(R.id.right_icon_parent).setVisibility(
						View.GONE);
			}
			TextView dateLabelView = (TextView) view.findViewById(R.id.date);
			if (dateLabel != null) {
				dateLabelView.setText(dateLabel);
				dateLabelView.setVisibility(View.VISIBLE);
			} else {
				dateLabelView.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Shows the cached icon, shows a placeholder with a spinner while the fetch is pending, or
		 * hides the icon area when a finished fetch gave nothing. The first call for a URL marks
		 * it started, counts it in loadingCount and fetches it on a new thread. Later calls for
		 * that URL only read the caches. The method is synchronized on the class, along with
		 * finishImageLoading and clear.
		 */
		private static synchronized void getDynamicImage(final String url,
				View view, final HashMap<String, Object> settings) {
			boolean didStart = started.contains(url);
			final Drawable image = dynamicImages.get(url);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.right_icon);
			final IndicatorContainer indicator = (IndicatorContainer) view
					.findViewById(R.id.right_icon_indicator);
			final LinearLayout parent = (LinearLayout) view
					.findViewById(R.id.right_icon_parent);
			imageView.setVisibility(View.VISIBLE);
			parent.setVisibility(View.VISIBLE);
			if (didStart) {
				boolean didFinish = finished.contains(url);
				if (didFinish) {
					if (image == null) {
						parent.setVisibility(View.GONE);
					} else {
						imageView.setImageDrawable(image);
						indicator.hideIndicator();
					}
				} else {
					imageView.setImageDrawable((Drawable) settings
							.get("search_item_icon"));
					indicator.showIndicator();
				}
			} else {
				imageView.setImageDrawable((Drawable) settings
						.get("search_item_icon"));
				indicator.showIndicator();
				started.add(url);
				loadingCount++;
				new Thread() {
					@Override
					public void run() {
						Drawable iconDrawable = null;
						try {
							iconDrawable = Utils.getDrawable(url);
						} finally {
							ClinadMenuSearchResultItem.finishImageLoading(
									url, iconDrawable);
						}
					}
				}.start();
			}
		}

		/**
		 * Records the result, and once no fetches remain, posts a single notifyDataSetChanged on
		 * the shared model so rows re-run getDynamicImage against the caches. With three fetches
		 * started, loadingCount is 3, and only the third finish posts.
		 */
		private static synchronized void finishImageLoading(String url,
				Drawable iconDrawable) {
			finished.add(url);
			dynamicImages.put(url, iconDrawable);
			// The guard keeps the count from going negative when clear has reset it while fetches
			// were still running.
			if (loadingCount > 0) {
				loadingCount--;
			}
			if (loadingCount == 0) {
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						getInstance().notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Forgets all icon state, so later views fetch their icons again.
		 */
		public static synchronized void clear() {
			finished.clear();
			dynamicImages.clear();
			started.clear();
			loadingCount = 0;
		}

		@Override
		public int getType() {
			return 0;
		}
	}

	/**
	 * Common base: a background drawable, the shared settings map, and full-width, content-height
	 * list layout params that subclasses may resize.
	 */
	public static abstract class ClinadMenuSearchItem {
		protected final Drawable background;
		protected HashMap<String, Object> settings;

		public ClinadMenuSearchItem(Drawable background,
				HashMap<String, Object> settings) {
			this.background = background;
			this.settings = settings;
		}

		protected AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);

		/**
		 * Rows without a link return null.
		 */
		public String getUrl() {
			return null;
		}

		public abstract View getView(View old);

		public abstract int getType();

		/**
		 * Set by subclass constructors: result rows set itemView and show-more rows set moreView.
		 */
		protected boolean itemView;
		protected boolean moreView;

		public boolean isItemView() {
			return itemView;
		}

		public boolean isMoreView() {
			return moreView;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the getType values 0, 1 and 2, so the list reuses a view only for a row of
		// the same kind.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View old, ViewGroup parent) {
		// Delegates to the row, which styles a new view only when old is null.
		return items.get(position).getView(old);
	}

	/**
	 * Changes reach the list only after rebuild.
	 */
	public void addItemToStruct(Object item) {
		struct.add(item);
	}

	/**
	 * Flattens struct in order, expanding lists in place: [header, [r1, r2], more] gives header,
	 * r1, r2, more.
	 */
	public void rebuild() {
		items.clear();
		for (Object item : struct) {
			if (item instanceof ClinadMenuSearchItem) {
				items.add((ClinadMenuSearchItem) item);
			} else {
				if (item instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<ClinadMenuSearchItem> list = (ArrayList<ClinadMenuSearchItem>) item;
					items.addAll(list);
				}
			}
		}
		notifyDataSetChanged();
	}

	public void removeItemFromStruct(Object item) {
		// Removes the first entry equal to item; call rebuild to update the rows.
		struct.remove(item);
	}

	/**
	 * Empties both lists and the static icon caches, then tells observers the data changed.
	 */
	public void clear() {
		items.clear();
		struct.clear();
		ClinadMenuSearchResultItem.clear();
		notifyDataSetChanged();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// null observers are ignored
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
