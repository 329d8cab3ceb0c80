/*
 * Builds a screen whose ViewFlipper holds a form page and can also show a provider page with a
 * searchable suggestion list or a credit-type page, each backed by HtmlViews that share one
 * controller. The provider and credit-type pages are detached in the constructor and attached one
 * at a time by showProviderView or showCreditTypeView, so at most one of them sits in the flipper
 * beside the form. Forward moves use showNext with one pair of slide animations, and goBack uses
 * showPrevious with mirrored values. Typing runs ProviderModel's filter over the provider list
 * held in Environment, and a picked suggestion goes to the controller either as a new provider or
 * as a chosen one.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.MyCmeBankController;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.util.ArrayList;

import org.jsonmap.JSONArray;

public class MyCmeBankView extends LinearLayout
{

  private HtmlView formHtml;
  private HtmlView providerNavbar;
  private HtmlView providerHtml;
  private ViewFlipper flipper;
  private View creditType;
  private HtmlView creditTypeHtml;
  private SearchView providerSearch;
  /**
   * Kept as a field because the page is removed from and re-added to the flipper, so findViewById
   * cannot reach it while it is detached.
   */
  private View provider;

  public MyCmeBankView(Context context, final MyCmeBankController controller)
  {
    super(context);

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.mycme_bank, this, true);

    flipper = (ViewFlipper) findViewById(R.id.flipper);

    View form = findViewById(R.id.form_view);
    formHtml = (HtmlView) form.findViewById(R.id.form_html);
    formHtml.setController(controller);

    provider = findViewById(R.id.provider_view);
    providerNavbar = (HtmlView) provider.findViewById(R.id.provider_navbar);
    providerNavbar.setScrollEnabled(false);
    providerNavbar.setController(controller);
    providerHtml = (HtmlView) provider.findViewById(R.id.provider_html);
    providerHtml.setController(controller);
    providerSearch = (SearchView) provider.findViewById(R.id.provider_search);
    providerSearch.setIconifiedByDefault(false);
    // Final so the click listener reads the same adapter the search box displays; its positions
    // match the rows shown.
    final ProviderModel model = new ProviderModel(context);
    providerSearch.setSuggestionsModel(model);
    providerSearch.setOnQueryTextChangeListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Only afterTextChanged acts, so the close button is updated once each edit has been
        // applied; the other two callbacks are required by TextWatcher and left empty.
        providerSearch.updateCloseButton();
      }
    });
    providerSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Row 0 is always the typed text, because performFiltering puts the query first, so
        // choosing it creates a provider while any later row selects an existing one.
        String provider = model.getItem(position).toString();
        // the first suggestion is the typed text itself
        if (position == 0)
          controller.addProvider(provider);
        else
          controller.setProvider(provider);
      }
    });

    creditType = findViewById(R.id.credit_type_view);
    creditTypeHtml = (HtmlView) creditType.findViewById(R.id.credit_type_html);
    creditTypeHtml.setController(controller);

    // Both optional pages start detached, so the flipper opens on the form; the show methods check
    // getParent() before re-adding, since adding a view that already has a parent throws.
    flipper.removeView(creditType);
    flipper.removeView(provider);
  }

  public HtmlView getFormHtml()
  {
    return formHtml;
  }

  public HtmlView getProviderNavbar()
  {
    return providerNavbar;
  }

  public HtmlView getProviderHtml()
  {
    return providerHtml;
  }

  public HtmlView getCreditTypeHtml()
  {
    return creditTypeHtml;
  }

  public void showProviderView()
  {
    // Added only when detached, so a repeated call does not add the page twice; the credit-type
    // page is then removed so only one optional page follows the form.
    if (provider.getParent() == null)
      flipper.addView(provider);
    flipper.removeView(creditType);

    flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1.0f, 0.0f, 0.0f, 0.0f));
    flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.0f, -1.0f, 0.0f, 0.0f));

    flipper.showNext();
  }

  /**
   * The provider page is removed before the credit-type page is added, which keeps at most one
   * optional page in the flipper.
   */
  public void showCreditTypeView()
  {
    flipper.removeView(provider);
    if (creditType.getParent() == null)
      flipper.addView(creditType);

    flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1.0f, 0.0f, 0.0f, 0.0f));
    flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.0f, -1.0f, 0.0f, 0.0f));

    flipper.showNext();
  }

  public void goBack()
  {
    // Does nothing on the first child; the animation values are the mirror of the forward ones, so
    // pages slide the opposite way.
    if (canGoBack())
    {
      flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(-1.0f, 0.0f, 0.0f, 0.0f));
      flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.0f, 1.0f, 0.0f, 0.0f));

      flipper.showPrevious();
    }
  }

  public boolean canGoBack()
  {
    // True whenever any child after index 0 is displayed.
    return flipper.getDisplayedChild() > 0;
  }

  /**
   * Holds the title TextView in the row's tag, so recycled rows skip findViewById.
   */
  private static class ViewHolder
  {

    public TextView title;

    public ViewHolder(View view)
    {
      this.title = (TextView) view.findViewById(R.id.title);
    }
  }

  /**
   * Acts as both the adapter and its filter; items stays null until the first results are
   * published, and getCount reports 0 until then.
   */
  private class ProviderModel extends BaseAdapter implements Filterable
  {

    private Context context;

    private ArrayList<String> items;

    public ProviderModel(Context context)
    {
      this.context = context;
    }

    @Override
    public int getCount()
    {
      return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
      return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // The row id is simply its position.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      TextView titleView = null;
      // A new row is inflated and styled only when there is no recycled view; recycled rows keep
      // that styling and get their holder back from the tag.
      if (convertView == null)
      {
        convertView = LayoutInflater.from(context).inflate(R.layout.index_suggestion_item, parent,
            false);
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        titleView = holder.title;
        // Sizes are given in dp and converted to pixels: 5 dp of padding on every side and a 44 dp
        // minimum height.
        int padding = Utils.dp2px(5);
        titleView.setCompoundDrawablePadding(Utils.dp2px(5));
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(false);
        titleView.setMinHeight(Utils.dp2px(44));
        convertView.setBackgroundColor(Color.WHITE);
      }
      else
      {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        titleView = holder.title;
      }

      String item = items.get(position);
      // The first row wraps the query, so typing abc shows Create: "abc" above the matches.
      if (position == 0)
        item = String.format("Create: \"%s\"", item);
      // Entries are kept with their markup and parsed as HTML here, so stored names show
      // formatted.
      titleView.setText(android.text.Html.fromHtml(item));

      return convertView;
    }

    @Override
    public Filter getFilter()
    {
      return filter;
    }

    Filter filter = new Filter()
    {

      @Override
      protected FilterResults performFiltering(CharSequence constraint)
      {
        // The list is read from Environment on every filtering pass, so later changes to it show
        // up on the next keystroke.
        JSONArray providersList = (JSONArray) Environment.getInstance().search(
            "persist.mycme_bank_providers");
        ArrayList<String> list = new ArrayList<String>();
        // The query is always the first entry, even with no matches, so the results hold at least
        // one row.
        list.add(constraint.toString());
        FilterResults results = new FilterResults();

        if (providersList != null && !TextUtils.isEmpty(constraint))
        {
          int count = providersList.size();
          for (int i = 0; i < count; i++)
          {
            // Matching is a case-insensitive substring test on the plain text of each entry, while
            // the raw entry is stored; for example "City Hospital" matches the query "ty h".
            String provider = Html.fromHtml(providersList.getString(i)).toString().toLowerCase();
            if (provider.contains(constraint.toString().toLowerCase()))
              list.add(providersList.getString(i));
          }
        }

        results.values = list;
        results.count = list.size();

        return results;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint, FilterResults results)
      {
        // The published list replaces items wholesale and the list view is told to redraw.
        refresh((ArrayList<String>) results.values);
      }
    };

    private void refresh(ArrayList<String> list)
    {
      items = list;
      notifyDataSetChanged();
    }
  }
}
