/*
 * Backs a list of search suggestions in one of two modes, chosen by the last filter result. An
 * empty query loads a recently viewed JSON list from the web cache and shows it below a header
 * row. A non-empty query gets index positions matched in the words vector, and each position picks
 * a JSON string in the jsons vector with label "l", URL "u" and optional type "t". The Filter
 * computes results in performFiltering and hands them to setResults through publishResults, which
 * swaps the mode and count and notifies the list. getItemViewType, getLabel, getUrl and getView
 * all branch on whether recentlyViewed is set, shifting positions by one for the header.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ActionBarSuggestionsModel extends BaseAdapter implements Filterable
{
	private final FastVector words;
	private final FastVector jsons;
	/**
	 * Row count for the current mode, including the header row when recentlyViewed is set.
	 */
	private int count;
	private SuggestionFilter filter;
	/**
	 * Positions returned by find_in_index on the words vector; each entry is an index into jsons,
	 * so table[position] maps a list row to its JSON string.
	 */
	private int[] table;
	/**
	 * Only ever set to false, by invalidate, after which getCount reports zero rows whatever the
	 * filter returns.
	 */
	private boolean valid = true;
	private JSONArray recentlyViewed;
	private final TroposphereActivity context;
	private final SparseArray<Drawable> itemTypes;
	private final int defaultType;
	private final JSONObject rowData;
	
	private static class ViewHolder
	{
		public TextView title;
		
		public ViewHolder(View view)
		{
			this.title = (TextView) view.findViewById(R.id.title);
		}
	}
	
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	
	/**
	 * jsons is read from offset 0 and words from the offset where jsons ends, so data must hold
	 * the two vectors back to back in that order.
	 */
	public ActionBarSuggestionsModel(CacheResponse data, SparseArray<Drawable> itemTypes, int defaultType, JSONObject rowData)
	{
		jsons = new FastVector(data, 0);
		words = new FastVector(data, jsons.getLength());
		words.calculateIntSize(jsons.getCount());
		count = 0;
		
		this.itemTypes = itemTypes;
		this.defaultType = defaultType;
		this.rowData = rowData;
		
		this.context = TroposphereActivity.getActivity();
	}
	
	public int getCount()
	{
		return valid ? count : 0;
	}
	
	public Object getItem(int position)
	{
		// The header row has no item and yields null; item rows yield the label parsed as HTML.
		if (getItemViewType(position) == VIEW_TYPE_ITEM) return Html.fromHtml(getLabel(position));
		return null;
	}
	
	public String getUrl(int position)
	{
		// The header row has no URL. In both modes a notification carrying the plain-text label is
		// posted before the URL is returned.
		if (getItemViewType(position) != VIEW_TYPE_ITEM) return null;
		if (recentlyViewed == null)
		{
			JSONObject item = Utils.jsonString2map(jsons.getString(table[position]));
			NotificationCenter.postNotification("search.select_item", "item_name", Html.fromHtml(item.getString("l")).toString());
			return item.getString("u");
		}
		else
		{
			// position 0 is the "recently viewed" header
			JSONObject item = recentlyViewed.getJSONObject(position - 1);
			NotificationCenter.postNotification("search.recently_viewed.select_item", "item_name", item.getString("title"));
			return item.getString("url");
		}
	}
	
	public String getLabel(int position)
	{
		// Maps the row to a label with the same rules as getUrl: through table into jsons, or one
		// entry back in recentlyViewed.
		return (recentlyViewed == null) ? 
				Utils.jsonString2map(jsons.getString(table[position])).getString("l") :
				recentlyViewed.getJSONObject(position - 1).getString("title");
	}
	
	public boolean areAllItemsEnabled()
	{
		// The header row is disabled through isEnabled, so not every row is enabled whenever the
		// recently viewed list is shown.
		return recentlyViewed == null;
	}
	
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) == VIEW_TYPE_ITEM;
	}
	
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Only row 0, and only in recently viewed mode, is a header; every other row is an item.
		return (recentlyViewed != null && position <= 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		TextView textView;
		if (convertView == null)
		{
			view = context.getLayoutInflater().inflate(R.layout.index_suggestion_item, parent, false);
			// Any touch on a row hides the soft keyboard; returning false leaves the touch to the
			// row's normal click handling.
			view.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
					return false;
				}
			});
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			textView = holder.title;
			int padding = Utils.dp2px(5);
			textView.setCompoundDrawablePadding(Utils.dp2px(5));
			textView.setPadding(padding, padding, padding, padding);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setSingleLine(false);

			// Height, font and background are applied only when a row is inflated, picked by the
			// view type of the position being built at that moment.
			Font font;
			int backgroundColor;
			if (getItemViewType(position) == VIEW_TYPE_HEADER)
			{
				textView.getLayoutParams().height = (Integer)rowData.get("header_height");
				
				font = (Font)rowData.get("header_font");
				backgroundColor = rowData.getInt("header_background");
			}
			else
			{
				int height = (Integer)rowData.get("header_height");
				textView.setMinHeight(height);
				
				font = (Font)rowData.get("item_font");
				backgroundColor = rowData.getInt("item_background");
			}
			font.setFont(textView);
			view.setBackgroundColor(backgroundColor);
		}
		else
		{
			view = convertView;
			ViewHolder holder = (ViewHolder) view.getTag();
			textView = holder.title;
		}
		
		if (recentlyViewed == null)
		{
			JSONObject text = new JSONObject(jsons.getString(table[position]));
			textView.setText(Html.fromHtml(text.getString("l")));
			
			// Rows without "t" use defaultType. If itemTypes has no drawable for the type, get
			// returns null and the row shows no icon.
			int type = text.optInt("t", defaultType);
			textView.setCompoundDrawablesWithIntrinsicBounds(itemTypes.get(type), null, null, null);
		}
		else
		{
			if (position == 0)
			{
				textView.setText("RECENTLY VIEWED");
			}
			else
			{
				textView.setText(Html.fromHtml(recentlyViewed.getJSONObject(position - 1).getString("title")));
			}
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		return view;
	}

	// results are either the recently viewed list (shown below a header row) or the matching index positions
	private void setResults(Object results)
	{
		// Both modes are cleared first, so null or unknown results leave an empty list. A recently
		// viewed array of 4 gives count 5 because of the header row.
		count = 0;
		table = null;
		recentlyViewed = null;
		if (results != null)
		{
			if (results instanceof JSONArray)
			{
				recentlyViewed = (JSONArray) results;
				count = recentlyViewed.length() + 1;
			}
			else if (results instanceof int[])
			{
				table = (int[]) results;
				count = table.length;
			}
		}
		notifyDataSetChanged();
	}

	private class SuggestionFilter extends Filter
	{
		private final FastVector wordsVector;
		
		public SuggestionFilter(FastVector wordsVector)
		{
			this.wordsVector = wordsVector;
		}

		protected Filter.FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();
			
			// A null or empty prefix switches to recently viewed mode instead of searching the
			// index.
			if (prefix == null || prefix.toString().length() == 0)
			{
				String url = "http://localstorage/user/history/recently_viewed.json";
				WebCache cache = WebCache.getInstance();
				
				CacheResponse response = cache.get(url);
				// Any other status leaves values null, which setResults turns into an empty list.
				if (response.getStatusCode() == 200)
				{
					JSONArray list = Utils.json2list(response.getStringValue());
					results.values = list;
					results.count = list.length();
				}
			}
			else
			{
				int[] positions = wordsVector.find_in_index(prefix.toString());
				results.values = positions;
				results.count = positions.length;
			}
			
			return results;
		}

		protected void publishResults(CharSequence constraint, Filter.FilterResults results)
		{
			setResults(results.values);
		}
	};
	
	public Filter getFilter()
	{
		// Created lazily once and reused, so every query runs through the same filter bound to the
		// words vector.
		if (filter == null) filter = new SuggestionFilter(words);
		return filter;
	}

	/**
	 * The flag makes getCount report zero at once; the invalidation notice is posted through the
	 * activity's handler rather than sent from the calling thread.
	 */
	public void invalidate()
	{
		valid = false;
		TroposphereActivity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetInvalidated();
			}
		});
	}
}
