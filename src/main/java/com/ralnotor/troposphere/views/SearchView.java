/*
 * Builds a horizontal row of three views in code: a search button, a single-line auto-complete
 * query field that takes the remaining width, and a clear button. When iconified, only the search
 * button shows; when open, the query field shows and updateCloseButton decides whether the clear
 * button shows. The search button opens the bar. The clear button first empties the query and,
 * when pressed on an empty query in an iconifiable bar, collapses the bar. setQuery can also
 * submit, which dismisses the dropdown and the keyboard.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.R;

/**
 * Search bar: a query field with a suggestions dropdown and a button that clears the query. When
 * iconified by default it shows only a search button until that is pressed.
 */
public class SearchView extends LinearLayout {
	private final AutoCompleteTextView queryTextView;
	private final ImageButton searchButton;
	private final ImageButton closeButton;
	/**
	 * When true, the bar may collapse to its icon, and the clear button stays visible while the
	 * bar is open.
	 */
	private boolean iconifiedByDefault = true;
	/**
	 * Kept so that a new watcher replaces the previous one instead of being added alongside it.
	 */
	private TextWatcher queryTextChangeListener;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		searchButton = new ImageButton(context);
		searchButton.setImageResource(android.R.drawable.ic_menu_search);
		searchButton.setBackgroundColor(Color.TRANSPARENT);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setIconified(false);
				queryTextView.requestFocus();
			}
		});
		addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		queryTextView = new AutoCompleteTextView(context);
		queryTextView.setId(R.id.search_query);
		queryTextView.setSingleLine(true);
		// Suggestions drop down from the first typed character.
		queryTextView.setThreshold(1);
		addView(queryTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		closeButton = new ImageButton(context);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(getQuery())) {
					setQuery("", false);
					queryTextView.requestFocus();
				} else if (iconifiedByDefault) {
					setIconified(true);
				}
			}
		});
		addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Every bar starts collapsed, even one that setIconifiedByDefault(false) opens later.
		setIconified(true);
	}

	private void setIconified(boolean iconified) {
		searchButton.setVisibility(iconified ? VISIBLE : GONE);
		queryTextView.setVisibility(iconified ? GONE : VISIBLE);
		if (iconified) {
			// When collapsed, the clear button takes no space; when open, its visibility follows
			// the query.
			closeButton.setVisibility(GONE);
		} else {
			updateCloseButton();
		}
	}

	/**
	 * The bound matches AutoCompleteTextView.setAdapter, which needs a filterable list adapter.
	 */
	public <T extends ListAdapter & Filterable> void setSuggestionsModel(T model) {
		queryTextView.setAdapter(model);
	}

	public void setIconifiedByDefault(boolean iconified) {
		iconifiedByDefault = iconified;
		// A bar that holds a query stays open even when it is made iconifiable.
		setIconified(iconified && TextUtils.isEmpty(getQuery()));
	}

	public TextView getQueryTextView() {
		return queryTextView;
	}

	public void setQueryHint(CharSequence hint) {
		queryTextView.setHint(hint);
	}

	public void setQueryHintColor(int color) {
		queryTextView.setHintTextColor(color);
	}

	public CharSequence getQuery() {
		return queryTextView.getText();
	}

	/**
	 * Submitting closes the suggestions and the keyboard.
	 */
	public void setQuery(CharSequence query, boolean submit) {
		// Opens a collapsed bar so the new query can be seen.
		if (queryTextView.getVisibility() != VISIBLE) {
			setIconified(false);
		}
		queryTextView.setText(query);
		// Puts the cursor after the last character of the new text.
		queryTextView.setSelection(queryTextView.length());
		updateCloseButton();
		if (submit) {
			queryTextView.dismissDropDown();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through this view's window token.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	public void setOnQueryTextChangeListener(TextWatcher listener) {
		if (queryTextChangeListener != null) {
			queryTextView.removeTextChangedListener(queryTextChangeListener);
		}
		queryTextChangeListener = listener;
		if (listener != null) {
			queryTextView.addTextChangedListener(listener);
		}
	}

	public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
		queryTextView.setOnFocusChangeListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		queryTextView.setOnItemClickListener(listener);
	}

	/**
	 * The clear button shows while there is a query, and always while an iconifiable bar is open.
	 */
	public void updateCloseButton() {
		boolean show = !TextUtils.isEmpty(getQuery()) || iconifiedByDefault;
		// INVISIBLE keeps the button's space in the row, so the query field's width does not
		// change when the button toggles.
		closeButton.setVisibility(show ? VISIBLE : INVISIBLE);
	}
}
