/*
 * Autocomplete field that lists drugs from a DrugProvider. setDrugProvider must be called first,
 * since it creates and attaches the adapter, and setFont before rows are drawn. An empty text
 * lists every drug. Otherwise a binary search finds the first name not below the text, and
 * consecutive names starting with it are collected. That finds the full run only when the
 * provider's names are in case-insensitive order. Results go to the adapter, and the dropdown
 * opens unless a one-shot block is set.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.proto.Drug;

import java.util.ArrayList;

public class InteractionsTextView extends AutoCompleteTextView {
  private Font font;
  private int itemBackgroundColor;
  private DrugProvider drugProvider;
  private boolean blockCompletion;
  private AutoCompleteInteractionsAdapter adapter;

  public InteractionsTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public InteractionsTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public InteractionsTextView(Context context) {
    super(context);
    init();
  }

  private void init() {
    setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A tap with the popup closed runs the filter on the current text, so the list appears
        // even when empty; returning false keeps normal touch handling.
        if(event.getAction()==MotionEvent.ACTION_DOWN){
          if(!isPopupShowing()) {
            performFiltering(getText(), 0);
          }
        }
        return false;
      }
    });
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public void setItemBackgroundColor(int itemBackgroundColor) {
    this.itemBackgroundColor = itemBackgroundColor;
  }

  @Override
  protected CharSequence convertSelectionToString(Object selectedItem) {
    // Choosing a suggestion leaves the typed text unchanged.
    return getText();
  }

  @Override
  public boolean enoughToFilter() {
    // Filtering runs at any length, including zero characters.
    return true;
  }

  public void setDrugProvider(DrugProvider drugProvider) {
    this.drugProvider = drugProvider;
    adapter = new AutoCompleteInteractionsAdapter();
    setAdapter(adapter);
  }

  /**
   * One-shot: the next published result skips the dropdown and clears the flag.
   */
  public void setBlockCompletion(boolean blockCompletion) {
    this.blockCompletion = blockCompletion;
  }

  private class AutoCompleteInteractionsAdapter extends BaseAdapter implements Filterable {
    private int count;
    private ArrayList<Drug> data;
    private InteractionsFilter filter;

    public void setData(ArrayList<Drug> data) {
      this.data = data;
      // Null data counts as zero rows.
      count = data == null ? 0 : data.size();
      notifyDataSetChanged();
      if (count > 0) {
        setListSelection(0);
      }
    }

    @Override
    public Filter getFilter() {
      if (filter == null) {
        filter = new InteractionsFilter();
      }

      return filter;
    }

    @Override
    public int getCount() {
      return count;
    }

    @Override
    public Object getItem(int index) {
      return data.get(index);
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // Background colour and font are applied only when a row is first inflated; recycled rows
        // keep them.
        convertView = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.inx_autosugestion_item, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.title);
        convertView.setTag(holder);
        convertView.setBackgroundColor(itemBackgroundColor);
        font.setFont(holder.title);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      holder.title.setText(data.get(position).getName().toUpperCase());

      return convertView;
    }
  }

  private class ViewHolder {
    public TextView title;
  }

  private class InteractionsFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      int count = drugProvider.getDrugCount();

      ArrayList<Drug> data = new ArrayList<>();

      // Both sides are lowercased, so the prefix match ignores case.
      if (!TextUtils.isEmpty(constraint)) {
        String c = constraint.toString().toLowerCase();
        // For example, with names Abacavir, Aspirin, Atenolol and text "as", the search starts at
        // 1, adds Aspirin, and stops at Atenolol.
        for (int i = binarySearch(c); i < count; i++) {
          Drug drug = drugProvider.getDrug(i);
          if (drug.getName().toLowerCase().startsWith(c)) {
            data.add(drug);
          } else {
            break;
          }
        }
      } else {
        for (int i = 0; i < count; i++) {
          Drug drug = drugProvider.getDrug(i);
          data.add(drug);
        }
      }

      results.count = data.size();
      results.values = data;
      return results;
    }

    /**
     * Lower bound: the first index whose name is not below c ignoring case, or the drug count when
     * every name is below it.
     */
    public int binarySearch(String c) {
      int lo = 0;
      int hi = drugProvider.getDrugCount();

      while (lo < hi) {
        int mid = (lo + hi) / 2;
        String drug1 = drugProvider.getDrug(mid).getName();
        if (drug1.compareToIgnoreCase(c) < 0) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }

      return lo;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Runs on the UI thread after filtering; the new list replaces the adapter's data before the
      // dropdown is shown.
      adapter.setData((ArrayList<Drug>) results.values);
      if (blockCompletion) {
        blockCompletion = false;
      } else {
        showDropDown();
      }
    }
  }

  public interface DrugProvider {
    int getDrugCount();

    Drug getDrug(int i);
  }

}
