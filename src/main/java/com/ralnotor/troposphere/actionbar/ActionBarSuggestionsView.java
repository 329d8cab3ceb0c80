/*
 * Inflates the search_suggestions layout into this LinearLayout and looks up the ListView with id
 * suggestions once, in the constructor, so getListView can hand it to callers.
 */
package com.ralnotor.troposphere.actionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

@SuppressLint("ViewConstructor")
public class ActionBarSuggestionsView extends LinearLayout
{
	
	private ListView listView;

	public ActionBarSuggestionsView(Context context)
	{
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.search_suggestions, this);
		
		listView = (ListView) findViewById(R.id.suggestions);
	}
	
	public ListView getListView()
	{
		return listView;
	}
}
