/*
 * Adapts a FastVector of JSON strings to a ListView, using an int array of vector positions as the
 * current result list. setResults posts the new array to TroposphereActivity.handler. There it
 * swaps the count and table, notifies the list and attaches this adapter if needed. getView builds
 * TextViews styled from rowData and parses each entry's "l" label and "t" type.
 */
package com.ralnotor.troposphere.models;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexViewModel extends BaseAdapter {

        private final FastVector vector;
        /**
         * Position i in the list shows vector entry table[i]; it stays null until setResults runs,
         * and count stays 0 until then too.
         */
        private int[] table;
        private int count;
        private final SparseArray<Drawable> itemTypes;
        private final int defaultType;
        /**
         * Row style values read by key: color, background, typeface, and height, which is used as
         * the text size in pixels.
         */
        private final HashMap<String, Object> rowData;

        public IndexViewModel(FastVector vector, SparseArray<Drawable> itemTypes, int defaultType, HashMap<String, Object> rowData) {
                this.vector = vector;
                count = 0;
                this.itemTypes = itemTypes;
                this.defaultType = defaultType;
                this.rowData = rowData;
        }

        @Override
        public int getCount() {
                return count;
        }

        @Override
        public Object getItem(int index) {
                return Utils.jsonString2map(vector.getString(table[index]));
        }

        @Override
        public long getItemId(int arg0) {
                return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
                TextView view = (TextView)convertView;
                if(convertView == null) {
                        view = new TextView(TroposphereActivity.getActivity());

                        view.setTextColor((Integer) rowData.get("color"));
                        Utils.setBackground(view, (Drawable)rowData.get("background"));
                        view.setTypeface((Typeface) rowData.get("typeface"));
                        view.setPadding(Utils.dp2px(10),0,0,0);
                        view.setGravity(Gravity.CENTER_VERTICAL);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer) rowData.get("height"));
                        view.setMinHeight(Utils.dp2px(44));
                }

                try {
                        JSONObject object = new JSONObject(vector.getString(table[index]));
                        view.setText(Html.fromHtml(object.getString("l")));
                        // A missing "t" falls back to defaultType; the type picks the right-hand
                        // drawable from itemTypes.
                        int type = object.optInt("t", defaultType);
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, itemTypes.get(type), null);
                } catch (JSONException e) {}

                return view;
        }

        public void setResults(final int[] result, final ListView view) {
                // count and table change together, inside the posted runnable, just before
                // notifyDataSetChanged, so the list never sees one without the other.
                TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                                count = result.length;
                                table = result;
                                notifyDataSetChanged();
                                if(view.getAdapter() != IndexViewModel.this) {
                                        view.setAdapter(IndexViewModel.this);
                                }
                        }
                });
        }
}
