/*
 * Runs a searchable index screen: a search field above a list that shows recently viewed entries,
 * search hits, or an HTML view. The HTML view is used only when the query is empty and HTML is
 * enabled. The controller feeds it in stages. resourcesDownloaded styles the bar, list and header
 * on the UI thread and returns the row style map. setData passes that stored map to the model it
 * builds from a CacheResponse, and only then attaches the text listener, so typing before setData
 * starts no search. After cancel(), later data, styling and search calls do nothing.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.IndexController;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.models.IndexViewModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Registers itself with its container so focus and the keyboard are handled when the screen is
 * attached to or detached from a window.
 */
public class IndexView implements IndicatorContainer.AttachStateListener {
  private final IndicatorContainer view;
  public final ListView items;
  private final IndexController controller;
  /**
   * Second vector read from the same response; searched off the UI thread on every non-empty edit.
   */
  private FastVector words;
  private SearchView searchView;
  private HtmlView htmlView;
  /**
   * Built in setData; takes each search result array and fills the list with it.
   */
  private IndexViewModel model;
  /**
   * When true and the query is empty, the HTML view replaces both the list and the header.
   */
  private boolean hasHtml;
  private TextView header;
  /**
   * True lets the next empty result notify the controller; it is cleared after notifying so that
   * narrowing a query that already failed stays quiet.
   */
  private boolean postNoResultNotification = true;
  /**
   * Adapter restored when the query is cleared; its count also decides whether the header shows.
   */
  private ListAdapter lastViewed;
  /**
   * Set only by cancel() and never reset; checked before each data, search or styling update.
   */
  private boolean cancelled;
  /**
   * Row style map built by resourcesDownloaded and handed to the model in setData.
   */
  private HashMap<String, Object> rowData;
  private boolean showKeyboardOnAttach;

  public IndexView(final IndexController controller) {
    this.controller = controller;
    // The indicator is requested right away and blocks touches on the whole screen until the
    // container hides it.
    view = (IndicatorContainer) TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.index, null);
    view.showIndicator();
    view.addAttachStateListener(this);
    items = (ListView) view.findViewById(R.id.items);

    items.setOnItemClickListener(controller);
    searchView = (SearchView) view.findViewById(R.id.search);
    // An always-empty filterable adapter, so the search view has a suggestions model that never
    // offers anything.
    searchView.setSuggestionsModel(new DummyModel());
    searchView.setIconifiedByDefault(false);
    htmlView = (HtmlView) view.findViewById(R.id.html);
    htmlView.setVisibility(View.GONE);
    searchView.getQueryTextView().setTextColor(0xffffffff);
    searchView.setQueryHintColor(0x99ffffff);
    header = (TextView) view.findViewById(R.id.last_entries);
    header.setPadding(Utils.dp2px(10), 0, 0, 0);
    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          final InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
          imm.showSoftInput(searchView.getQueryTextView(), InputMethodManager.SHOW_IMPLICIT);
        } else {
          cancelSearchMode();
          final InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
      }
    });

    searchView.setQueryHint(Config.getString(controller.getBasePath() + "lang.label.search_input"));
    searchView.getQueryTextView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  }

  /**
   * With an empty query and no HTML, the header shows the count formatted into the label, and the
   * adapter is stored and set on the list. With 3 entries the label gets 3; with 0 the header is
   * hidden. With a non-empty query the adapter is neither stored nor set, so current search hits
   * stay on the list.
   */
  public void setLastViewed(BaseAdapter adapter) {
    if (cancelled) return;

    if (TextUtils.isEmpty(searchView.getQuery())) {
      if (hasHtml) {
        htmlView.setVisibility(View.VISIBLE);
        items.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
      } else {
        if (adapter.getCount() > 0) {
          String unformatted = Config.getString(controller.getBasePath() + "lang.label.last_viewed");
          header.setText(String.format(unformatted, adapter.getCount()));
          header.setPadding(Utils.dp2px(10), 0, 0, 0);
          header.setVisibility(View.VISIBLE);
        } else {
          header.setVisibility(View.GONE);
        }
        lastViewed = adapter;
        items.setAdapter(adapter);
      }
    } else {
      header.setVisibility(View.GONE);
      items.setVisibility(View.VISIBLE);
      htmlView.setVisibility(View.GONE);
    }
    updateVisibility();
  }

  /**
   * Three states: an empty query with HTML shows only the HTML view. An empty query without HTML
   * shows the list, plus the header if lastViewed has rows. Any query shows only the list.
   */
  private void updateVisibility() {
    if (TextUtils.isEmpty(searchView.getQuery())) {
      if (hasHtml) {
        htmlView.setVisibility(View.VISIBLE);
        items.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
      } else {
        htmlView.setVisibility(View.GONE);
        if (lastViewed != null && lastViewed.getCount() > 0) {
          header.setVisibility(View.VISIBLE);
        } else {
          header.setVisibility(View.GONE);
        }
        items.setVisibility(View.VISIBLE);
      }
    } else {
      header.setVisibility(View.GONE);
      items.setVisibility(View.VISIBLE);
      htmlView.setVisibility(View.GONE);
    }
  }

  public void setData(CacheResponse response, SparseArray<Drawable> images, int defaultImageId) {
    if (cancelled) return;

    // The first vector starts at offset 0 and the second at the first one's length, so the
    // response holds the two back to back.
    FastVector v = new FastVector(response, 0);
    words = new FastVector(response, v.getLength());
    model = new IndexViewModel(v, images, defaultImageId, rowData);
    // The search vector is given the entry count of the first vector before any search can run.
    words.calculateIntSize(v.getCount());

    // Attached only here, so searches always have words and model set.
    searchView.setOnQueryTextChangeListener(textListener);
  }

  public String getSearchText() {
    return searchView.getQuery().toString();
  }

  TextWatcher textListener = new TextWatcher() {
    String lastSearch = "";
    // Incremented on every edit; a posted result is used only if its captured number still
    // matches.
    int generation = 0;

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
      // Runs on every edit. Only a non-empty trimmed query starts a background search, and each
      // edit starts a new thread; results from an older query are dropped on the UI thread.
      items.scrollTo(0, 0);
      controller.saveSearchText(s.toString());
      final String search = s.toString().trim();
      // For example, if edit 4's search finishes after edit 5 has been typed, gen is 4 and
      // generation is 5, and the result is dropped.
      final int gen = ++generation;
      if (TextUtils.isEmpty(search)) {
        lastSearch = "";
        // Clearing the query still bumps the generation, so a search still running from before is
        // discarded rather than replacing the restored list.
        items.setAdapter(lastViewed);
      } else {
        final Thread th = new Thread() {
          @Override
          public void run() {
            final int[] result = words.find_in_index(search);

            TroposphereActivity.handler.post(new Runnable() {
              @Override
              public void run() {
                if (gen != generation) return;

                if (result.length == 0) {
                  if (search.length() == 0) {
                    postNoResultNotification = true;
                  } else if (postNoResultNotification || (!lastSearch.contains(search) && !search.contains(lastSearch))) {
                    controller.noResults();
                    postNoResultNotification = false;
                  }
                } else {
                  postNoResultNotification = true;
                }
                lastSearch = search;
                // Runs on the UI thread, and only for the latest edit.
                model.setResults(result, items);
              }
            });
          }
        };
        th.start();
      }
      updateVisibility();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      // Lets the search view show or hide its close button for the new text.
      searchView.updateCloseButton();
    }
  };

  public IndicatorContainer getView() {
    return view;
  }

  /**
   * When the search view holds focus, moving focus to focusFixer fires the focus-loss listener,
   * which hides the keyboard. Otherwise the keyboard is hidden directly.
   */
  private void cancelSearchMode() {
    if (view.findFocus() == searchView) {
      view.findViewById(R.id.focusFixer).requestFocus();
    } else {
      final InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
  }

  @Override
  public void detachedFromWindow() {
    // Moves focus off the search field so it does not keep focus while the screen is detached.
    view.findViewById(R.id.focusFixer).requestFocus();
  }

  @Override
  public void attachedToWindow() {
    if (showKeyboardOnAttach) {
      showKeyboard();
    }
  }

  /**
   * Focus is first parked on focusFixer, so the delayed request on the query field is a real focus
   * change. The soft input is then shown 50 ms later.
   */
  private void showKeyboard() {
    view.findViewById(R.id.focusFixer).requestFocus();
    TroposphereActivity.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        searchView.getQueryTextView().requestFocus();
        final InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
      }
    }, 50);
  }

  /**
   * Styling of the bar, dividers, list background and header is posted to the UI thread. The row
   * map is built on the calling thread and returned before that styling runs. Row defaults are
   * black text, DROID_SANS and a 40 dp height, each replaced by values from the "row" object when
   * present.
   */
  public HashMap<String, Object> resourcesDownloaded(final JSONObject resources, final AsynchronousController controller) {
    TroposphereActivity.handler.post(new Runnable() {
      @Override
      public void run() {
        if (cancelled) return;

        // Missing colours default to opaque black.
        int barColor = Utils.string2color(resources.optString("search_bar_color", "#ff000000"));
        Utils.setBackground((View) searchView.getParent(), Utils.getGlossyBackground(barColor, Utils.dp2px(44)));
        searchView.setVisibility(View.VISIBLE);

        int separatorColor = Utils.string2color(resources.optString("separator_color", "#ff000000"));
        items.setDivider(new ColorDrawable(separatorColor));
        items.setDividerHeight(1);

        // A downloaded background image takes precedence over the background colour from the
        // resources.
        AsynchronousController.AsyncState bg = controller.getAsyncState("background.image");
        if (bg == null) {
          JSONObject bgColor = resources.optJSONObject("background");
          if (bgColor != null) {
            String strColor = bgColor.optString("color");
            if (!(strColor == null)) {
              int color = Utils.string2color(strColor);
              Utils.setBackground(items, new ColorDrawable(color));
            }
          }
        } else {
          Utils.setBackground(items, (Drawable) bg.value);
        }

        JSONObject header = resources.optJSONObject("header");
        if (header != null) {
          JSONObject font = header.optJSONObject("android_font");
          if (font != null) {
            String family = font.optString("family");
            if (family != null) {
              IndexView.this.header.setTypeface(Typeface.create(family, Typeface.NORMAL));
            } else {
              IndexView.this.header.setTypeface(Typeface.DEFAULT);
            }
            // Font sizes use the "dpx" string form, converted to pixels; "40dpx" is the default.
            String size = font.optString("size", "40dpx");
            IndexView.this.header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpxString2px(size));

            String color = font.optString("color", "#ff000000");
            IndexView.this.header.setTextColor(Utils.string2color(color));
          }

          bg = controller.getAsyncState("header.background.image");
          if (bg == null) {
            JSONObject bgColor = header.optJSONObject("background");
            if (bgColor != null) {
              String strColor = bgColor.optString("color");
              if (strColor != null) {
                int color = Utils.string2color(strColor);
                Utils.setBackground(IndexView.this.header, new ColorDrawable(color));
              }
            }
          } else {
            Utils.setBackground(IndexView.this.header, (Drawable) bg.value);
          }
        }
      }
    });

    rowData = new HashMap<String, Object>();
    rowData.put("color", Color.BLACK);
    rowData.put("typeface", Utils.DROID_SANS);
    rowData.put("height", Utils.dp2px(40));
    JSONObject row = resources.optJSONObject("row");
    if (row != null) {
      JSONObject font = row.optJSONObject("android_font");
      if (font != null) {
        String family = font.getString("family");
        if (family != null) {
          rowData.put("typeface", Typeface.create(family, Typeface.NORMAL));
        } else {
          rowData.put("typeface", Typeface.DEFAULT);
        }
        String size = font.optString("size", "40dpx");
        // For rows, the font size value is stored as the row "height".
        rowData.put("height", Utils.dpxString2px(size));

        String color = font.optString("color", "#ff000000");
        rowData.put("color", Utils.string2color(color));
      }

      AsynchronousController.AsyncState bg = controller.getAsyncState("row.background.image");
      if (bg == null) {
        JSONObject bgColor = row.getJSONObject("background");
        if (bgColor != null) {
          String strColor = bgColor.getString("color");
          if (strColor != null) {
            int color = Utils.string2color(strColor);
            rowData.put("background", new ColorDrawable(color));
          }
        }
      } else {
        // The downloaded image takes precedence over a row background colour.
        rowData.put("background", bg.value);
      }
    }

    return rowData;
  }

  /**
   * Null or empty text is ignored. Setting the query without submitting fires the text listener,
   * which starts a search once setData has attached it.
   */
  public void search(String search) {
    if (cancelled) return;

    if (search == null || search.length() <= 0) return;
    searchView.setQuery(search, false);
  }

  public void setShowKeyboardOnAttach(boolean showKeyboardOnAttach) {
    this.showKeyboardOnAttach = showKeyboardOnAttach;
  }

  public boolean hasHtml() {
    return hasHtml;
  }

  public void setHasHtml(boolean hasHtml) {
    this.hasHtml = hasHtml;
  }

  public HtmlView getHtmlView() {
    return htmlView;
  }

  /**
   * Reports no items; its filter returns the same empty result every time and publishes nothing.
   */
  private class DummyModel extends BaseAdapter implements Filterable {
    public DummyModel() {
    }

    @Override
    public int getCount() {
      return 0;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return convertView;
    }

    Filter filter = new Filter() {
      FilterResults filterResults = new FilterResults();

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
      }
    };

    @Override
    public Filter getFilter() {
      return filter;
    }
  }

  /**
   * One-way: nothing clears the flag.
   */
  public void cancel() {
    cancelled = true;
  }
}
