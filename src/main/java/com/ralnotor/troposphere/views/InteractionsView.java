/*
 * Builds and runs the drug interaction screen: a search field whose suggestions come from this
 * object, a list of chosen drugs followed by a result row, and an HTML view for the other view
 * types. setResponse must run before setData, search and saveState, since they read baseResponse
 * and baseUrl. setData splits the response into three FastVector sections, builds the InxSearch
 * and restores saved drug ids. Adding a drug, or removing one while others remain, starts a
 * background count task, and a timestamp lets only the newest task update the result row. Tapping
 * that row turns the chosen names into a URL fragment for the controller, and saveState writes the
 * selection or scroll position back into the response state.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.InteractionsController;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.Drug;
import com.ralnotor.troposphere.utils.proto.InxSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jsonmap.JSONObject;

public class InteractionsView implements InteractionsTextView.DrugProvider {
    private final InteractionsController controller;
    private final IndicatorContainer view;
    private final InxAdapter mAdapter;
    private final InteractionsTextView textView;
    private final HtmlView htmlView;
    private final ListView mListView;
    private final Button clearAllButton;
    private final View focusFixer;
    /**
     * Cache of parsed Drug objects keyed by entry index in the drugs section, filled lazily by
     * getDrug so each entry is parsed at most once.
     */
    private final SparseArray<Drug> drugArray = new SparseArray<Drug>();
    private CacheResponse baseResponse;
    /**
     * The drugs, groups and interactions sections of the response, stored back to back and split
     * by setData.
     */
    private FastVector drugs;
    private FastVector groups;
    private FastVector interactions;
    private InxSearch inxSearch;
    private InteractionsController.InteractionViewType viewType;
    /**
     * Response URL as returned by Utils.removeFragment; search appends its own
     * "#SearchInteractions?names=" fragment to it.
     */
    private String baseUrl;

    public InteractionsView(InteractionsController controller) {
        this.controller = controller;
        // The loading indicator stays visible until setData hides it.
        view = (IndicatorContainer) TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.interactions, null);
        view.showIndicator();
        htmlView = (HtmlView) view.findViewById(R.id.html);
        htmlView.setController(controller);

        mListView = (ListView) view.findViewById(R.id.drugs);
        mAdapter = new InxAdapter();
        mListView.setAdapter(mAdapter);

        clearAllButton = (Button) view.findViewById(R.id.result_button);
        clearAllButton.setGravity(Gravity.CENTER);
        focusFixer = view.findViewById(R.id.focusFixer);

        // Clearing posts a notification and empties the adapter, which brings the instructions
        // back and hides this button.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenter.postNotification("interactions.clear");
                mAdapter.clear();
            }
        });

        TextView instructionTitle = (TextView) view.findViewById(R.id.title);
        instructionTitle.setText(Config.getString(controller.getAddress("lang.label.instructions")));

        Font font = new Font(Config.opt(controller.getAddress("find_interactions_view.instructions_label.android_font"), (JSONObject)null), false);
        font.setFont(instructionTitle);

        Font f = new Font(Config.opt(controller.getAddress("find_interactions_view.clear_all_label.android_font"), (JSONObject)null), false);

        f.setFont(clearAllButton);
        clearAllButton.setBackgroundColor(Config.getColor(this.controller.getAddress("find_interactions_view.item_background_color")));

        clearAllButton.setText(Config.getString(this.controller.getAddress("lang.label.clear_all")));

        view.setBackgroundColor(Config.getColor(controller.getAddress("find_interactions_view.background_color")));
        int separatorColor = Config.getColor(controller.getAddress("find_interactions_view.separator_color"));
        mListView.setDivider(new ColorDrawable(separatorColor));
        mListView.setDividerHeight(Utils.dp2px(1));

        TextView instructionDescription = ((TextView) view.findViewById(R.id.description));
        instructionDescription.setText(Config.getString(controller.getAddress("lang.text.instructions")));

        Font descFont = new Font(Config.opt(controller.getAddress("find_interactions_view.instructions_content.android_font"), (JSONObject)null), false);
        descFont.setFont(instructionDescription);

        view.findViewById(R.id.search_parent).setBackgroundColor( Config.getColor(controller.getAddress("search_bar_background_color")));

        textView = (InteractionsTextView) view.findViewById(R.id.searchView);
        Font f1 = new Font(Config.opt(controller.getAddress("search_drugs_view.drug_name_label.android_font"), (JSONObject)null), false);
        textView.setFont(f1);
        textView.setItemBackgroundColor(Config.getColor(controller.getAddress("search_drugs_view.item_background_color")));

        textView.setHint(Config.getString(controller.getAddress("lang.label.add_drugs")));

        // The adapter starts empty, so the instructions are shown until the first drug is added.
        showInstructions();

        // Picking a suggestion hands it to addDrug, which rejects duplicates and anything past 100
        // drugs; the notification is posted either way. The field is then emptied with completion
        // blocked, focus moves to focusFixer and the soft keyboard is hidden.
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Drug drug = (Drug) parent.getItemAtPosition(position);
                mAdapter.addDrug(drug);
                NotificationCenter.postNotification("interactions.add_drug", "interaction_drug", drug.getName());
                textView.setBlockCompletion(true);
                textView.setText("");
                focusFixer.requestFocus();
                InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the row after the drugs is the result row
                if (position == mAdapter.drugs.size())
                    search();
            }

        });
    }

    /**
     * Must be called before setData, search and saveState, which read baseResponse and baseUrl.
     */
    public void setResponse(CacheResponse response) {
        baseResponse = response;
        baseUrl = Utils.removeFragment(response.getURL());
    }

    @Override
    public int getDrugCount() {
        // Counts entries in the drugs section of the response, not the chosen drugs; the drugs
        // vector is only assigned by setData.
        return drugs.getCount();
    }

    /**
     * Does nothing with no chosen drugs. Names are taken in adapter order, which is sorted by
     * name. Example: chosen "A+B" and "C" give the jump list "A+B|C" and the stat string "A_B +
     * C", so in the stat string a '+' only appears as the separator.
     */
    private void search() {
        int count = mAdapter.getDrugCount();
        if (count == 0)
            return;
        final StringBuilder fragment = new StringBuilder("#");
        fragment.append("SearchInteractions").append("?names=");

        StringBuilder statDrugNames = new StringBuilder();
        StringBuilder jumpDrugNames = new StringBuilder();

        boolean separator = false;
        for (int i = 0; i < count; ++i) {
            if (separator) {
                jumpDrugNames.append('|');
                statDrugNames.append(" + ");
            } else
                separator = true;

            String name = mAdapter.getDrugName(i);
            jumpDrugNames.append(name);
            name = name.replace('+', '_');
            statDrugNames.append(name);
        }

        // Only the jump list goes into the URL, passed through Utils.encode; the stat string goes
        // to the notification alone.
        fragment.append(Utils.encode(jumpDrugNames.toString()));
        NotificationCenter.postNotification("interactions.find_interactions", "interaction_drug_list", statDrugNames.toString());

        controller.processUrl(baseUrl + fragment.toString());
    }

    /**
     * Runs only once: after inxSearch is built, later calls are ignored. Example: a drugs section
     * of length 120 and a groups section of length 40 put groups at offset 120 and interactions at
     * offset 160.
     */
    public void setData(CacheResponse response){
        if (inxSearch == null) {
            drugs = new FastVector(response, 0);
            groups = new FastVector(response, drugs.getLength());
            interactions = new FastVector(response, drugs.getLength() + groups.getLength());
    
            // Changes to the text field, the adapter and the list parent are posted to the view's
            // queue instead of being run here.
            view.post(new Runnable() {
                @Override
                public void run() {
                    textView.setDrugProvider(InteractionsView.this);
                }
            });
    
            view.hideIndicator();
            inxSearch = new InxSearch(drugs, groups, interactions, this);
            // Ids written by saveState are entry indexes into the drugs section, so each is turned
            // back into a Drug through getDrug.
            final int[] savedDrugs = (int[]) baseResponse.state.get("drugs");
            if (savedDrugs != null)
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int drug : savedDrugs)
                            mAdapter.addDrug(getDrug(drug));
                    }
                });
    
            // viewType must be set before setData for the list parent to be shown for the DRUGS
            // type.
            if (viewType == InteractionsController.InteractionViewType.DRUGS)
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.list_parent).setVisibility(View.VISIBLE);
                    }
                });
        }
    }

    public InxSearch getInxSearch() {
        return inxSearch;
    }

    /**
     * Rows are the chosen drugs sorted case-insensitively by name, followed by one result row;
     * count controls whether that row is shown. addDrug sets count to the drug count, hiding the
     * row until setInxCount adds it back.
     */
    private class InxAdapter extends BaseAdapter implements Comparator<Drug> {
        private final ArrayList<Drug> drugs = new ArrayList<Drug>();
        private final Font tradeFont = new Font(Config.opt(controller.getAddress("find_interactions_view.trade_name_label.android_font"), (JSONObject)null), false);
        private final int backgroundColor = Config.getColor(controller.getAddress("find_interactions_view.item_background_color"));
        /**
         * Whether the result row can be tapped; true only when the last count was above zero.
         */
        private boolean inxEnabled;
        private String inxCount;
        private int count;
        private InxCountTask inxCountTask;
        /**
         * Time of the newest refresh; setInxCount drops any result stamped with a different value.
         */
        private long timestamp;

        @Override
        public int getCount() {
            return count;
        }

        public int getDrugCount() {
            return drugs == null ? 0 : drugs.size();
        }

        /**
         * The first drug hides the instructions and resets the button text and state. Returns
         * false, leaving the list untouched, for a duplicate (by equals) or once 100 drugs are
         * chosen; otherwise sorts, hides the result row and starts a recount.
         */
        public boolean addDrug(Drug drug) {
            if (drugs.size() == 0) {
                hideInstructions();
                clearAllButton.setText(Config.getString(controller.getAddress("lang.label.clear_all")));
                clearAllButton.setEnabled(true);
            }

            if (drugs.size() >= 100 || drugs.contains(drug))
                return false;

            drugs.add(drug);
            Collections.sort(drugs, this);
            notifyDataSetChanged();

            count = drugs.size();
            refreshCount();
            return true;
        }

        public String getDrugName(int index) {
            return drugs.get(index).getName();
        }

        /**
         * Empties the list and hides the result row by setting count to zero; no recount is
         * started.
         */
        public void clear() {
            drugs.clear();
            count = 0;
            notifyDataSetChanged();
            showInstructions();
        }

        /**
         * The tag is the Drug set on the delete button in getView. While drugs remain, the result
         * row stays visible with its old text until the recount replaces it; with none left, the
         * button shows the no-results label and is disabled.
         */
        public void remove(Object tag) {
            drugs.remove(tag);
            if (drugs.size() == 0)
                showInstructions();
            count = drugs.size();
            if (count > 0) {
                ++count;
                refreshCount();
            } else {
                clearAllButton.setText(Config.getString(controller.getAddress("lang.label.no_results")));
                clearAllButton.setEnabled(false);
            }
            notifyDataSetChanged();
        }

        /**
         * Cancels any running count task, stamps the new one with the current time and gives it an
         * array copy of the list, so the background thread does not read the live list.
         */
        private void refreshCount() {
            timestamp = System.currentTimeMillis();
            if (inxCountTask != null)
                inxCountTask.cancel(true);
            inxCountTask = new InxCountTask();
            inxCountTask.setTimestamp(timestamp);
            Drug[] drugArray = new Drug[drugs.size()];
            drugs.toArray(drugArray);
            inxCountTask.execute(drugArray);
        }

        @Override
        public Object getItem(int position) {
            return drugs.get(position);
        }

        public int getDrugId(int i) {
            return drugs.get(i).getId();
        }

        /**
         * The result row gets Integer.MAX_VALUE; drug rows use their entry index, which stays
         * fixed for a drug and backs hasStableIds.
         */
        @Override
        public long getItemId(int position) {
            if (position < drugs.size())
                return drugs.get(position).getId();
            else
                return Integer.MAX_VALUE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 is a drug row; type 1 is the result row, which sits at position drugs.size().
         */
        @Override
        public int getItemViewType(int position) {
            return position < drugs.size() ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Drug rows are always enabled; the result row only when inxEnabled is set.
         */
        @Override
        public boolean isEnabled(int position) {
            return position < drugs.size() ? true : inxEnabled;
        }

        /**
         * The result row is a TextView built in code once, with 10dp padding, its font, background
         * and the result icon on the left; its enabled state and text are refreshed on each bind.
         * Drug rows reuse a ViewHolder, and the delete button's tag carries the row's Drug for
         * deleteClickListener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    final int padding = Utils.dp2px(10);
                    final TextView text = new TextView(TroposphereActivity.getActivity());
                    text.setPadding(padding, padding, padding, padding);
                    Font font = new Font(Config.opt(controller.getAddress("find_interactions_view.result_info.android_font"), (JSONObject)null), false);
                    convertView = text;
                    font.setFont(text);
                    convertView.setBackgroundColor(Config.getColor(controller.getAddress("find_interactions_view.result_info.background_color")));
                    text.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("resultIcon"), null, null, null);
                }
                convertView.setEnabled(inxEnabled);
                ((TextView) convertView).setText(inxCount);
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.interactions_item, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    convertView.setBackgroundColor(backgroundColor);
                } else
                    holder = (ViewHolder) convertView.getTag();

                final Drug drug = drugs.get(position);
                final String tradeName = drug.getName();

                holder.delete.setTag(drug);
                holder.tradeName.setText(tradeName);

            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Case-insensitive name order; names that differ only in case compare equal.
         */
        @Override
        public int compare(Drug lhs, Drug rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }

        /**
         * Results from older tasks are ignored. Example: adding A at t=100 and B at t=105 makes a
         * late result stamped 100 a no-op. Zero shows the no-results label and disables the row;
         * otherwise the format gets the count and "" for 1 or "s" for more, e.g. 3 and "s".
         */
        public void setInxCount(Integer result, long timestamp) {
            if (timestamp == this.timestamp) {
                inxCountTask = null;
                if (result == 0) {
                    inxCount = Config.getString(controller.getAddress("lang.label.no_results"));
                    inxEnabled = false;
                } else {
                    String format = Config.getString(controller.getAddress("lang.label.view_interactions"));
                    inxCount = String.format(format, result, result == 1 ? "" : "s");
                    inxEnabled = true;
                }
                // The drugs list is always non-null here, so count becomes the drug count plus the
                // result row.
                count = drugs == null ? 0 : drugs.size() + 1;
                notifyDataSetChanged();
            }
        }

        /**
         * Looks up the row's views once per inflated row; all delete buttons share one listener.
         */
        private class ViewHolder {
            public TextView tradeName;
            public ImageButton delete;

            public ViewHolder(View view) {
                tradeName = (TextView) view.findViewById(R.id.trade_name);
                tradeFont.setFont(tradeName);
                delete = (ImageButton) view.findViewById(R.id.delete);
                delete.setImageDrawable(controller.getDrawable("deleteIcon"));
                delete.setOnClickListener(deleteClickListener);
            }
        }
    }

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAdapter.remove(v.getTag());
        }
    };

    /**
     * Counts interactions for the given drugs off the UI thread through inxSearch, which setData
     * must have built first. An IOException is logged and reported as 0, which shows the
     * no-results label.
     */
    private class InxCountTask extends AsyncTask<Drug, Void, Integer> {
        private long timestamp;

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        protected Integer doInBackground(Drug... params) {
            final int count;
            try {
                count = inxSearch.getInteractionCount(params);
            } catch (IOException e) {
                Logger.error("Bad inx", e);
                return 0;
            }

            return count;
        }

        /**
         * Runs on the UI thread; a cancelled task goes to onCancelled instead, so it never reaches
         * setInxCount.
         */
        @Override
        protected void onPostExecute(Integer result) {
            mAdapter.setInxCount(result, timestamp);
        }
    }

    private void showInstructions() {
        view.findViewById(R.id.instructions).setVisibility(View.VISIBLE);
        view.findViewById(R.id.drugs).setVisibility(View.GONE);
        clearAllButton.setVisibility(View.GONE);
    }

    private void hideInstructions() {
        view.findViewById(R.id.instructions).setVisibility(View.GONE);
        view.findViewById(R.id.drugs).setVisibility(View.VISIBLE);
        clearAllButton.setVisibility(View.VISIBLE);
    }

    /**
     * position is an entry index in the drugs section; the parsed Drug gets it as its id and is
     * cached. On an IOException nothing is cached and d, still null, is returned.
     */
    @Override
    public Drug getDrug(int position) {
        Drug d = drugArray.get(position);
        if (d == null)
            try {
                d = Drug.parseFrom(drugs.getEntry(position));
                d.setId(position);
                drugArray.put(position, d);
            } catch (IOException e) {
                return d;
            }
        return d;
    }

    public View getView() {
        return view;
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }

    /**
     * Any type other than DRUGS makes the HTML view visible through the activity's handler.
     */
    public void setViewType(InteractionsController.InteractionViewType viewType) {
        this.viewType = viewType;
        if (viewType != InteractionsController.InteractionViewType.DRUGS)
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    htmlView.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Does nothing until both a response and a view type are set. Drug ids are saved in the
     * adapter's sorted order.
     */
    public void saveState() {
        if (baseResponse == null || viewType == null)
            return;

        switch (viewType) {
            case DRUGS:
                if (mAdapter != null) {
                    int count = mAdapter.getDrugCount();
                    // An empty selection is written as an empty list, replacing a value saved
                    // earlier in the state.
                    if (count > 0) {
                        int[] drugs = new int[count];
                        for (int i = 0; i < count; ++i)
                            drugs[i] = mAdapter.getDrugId(i);
                        baseResponse.state.put("drugs", drugs);
                    } else {
                        baseResponse.state.put("drugs", new int[0]);
                    }
                }
                break;
            default:
                // Only a scroll above zero is written, so a zero position leaves any earlier saved
                // value in place.
                int scrollPosition = htmlView.getScrollY();
                if (scrollPosition > 0)
                    baseResponse.state.put("html_scroll", scrollPosition);
                break;
        }
    }

    /**
     * All callbacks are empty, so a subclass overrides only the ones it needs.
     */
    static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(android.view.animation.Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(android.view.animation.Animation animation) {
        }
    }

}
