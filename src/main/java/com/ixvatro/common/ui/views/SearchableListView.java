/*
 * Builds a vertical view with a text box above a list of strings, where typing in the box filters
 * the list and tapping a row reports it to a listener. setData supplies the rows by wrapping the
 * given list in an ArrayAdapter. The text watcher filters through whatever adapter the list holds
 * at that moment. Clicks pass the row's text and position to the listener, and are ignored while
 * no listener is set.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableListView extends LinearLayout {

	ListView listView;
	EditText searchBox;
	private List<String> data = new ArrayList();
	private SearchableListViewListener listener;
			
	public SearchableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchableListView(Context context) {
		super(context);
		init();
	}

	public SearchableListViewListener getListener() {
		return listener;
	}

	public void hideSearchBox()
	{
		if (searchBox != null)
		{
			searchBox.setVisibility(GONE);
		}
	}
	
	protected void init() {

		setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);

		searchBox = new EditText(getContext());
		addView(searchBox);
		searchBox.setHint(R.string.search);

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// Before setData has run the list has no adapter, so there is nothing to filter.
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The list gets weight 1, so in this vertical layout it takes whatever height the search
		// box leaves.
		listView = new ListView(getContext());
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		listView.setLayoutParams(listParams);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (getListener() != null)
				{
					// The cast holds because setData uses simple_list_item_1, whose rows are
					// TextViews. The position counts rows of the currently filtered list, so the
					// label is what identifies the item.
					TextView tv = (TextView) view;
					getListener().onListItemClicked(tv.getText().toString(), position);
				}
			}

		});

		addView(listView);
	}

	/**
	 * Each call replaces the adapter, so text already in the search box is not applied to the new
	 * rows until it is next edited.
	 */
	public void setData(List<String> data) {
		this.data = data;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.data);
		listView.setAdapter(adapter);
	}

	public void setEmptyView(View emptyView) {

		if (emptyView != null && listView != null) {

			listView.setEmptyView(emptyView);
		}
	}

	public void setListener(SearchableListViewListener listener) {
		this.listener = listener;
	}

	public interface SearchableListViewListener {

	      void onListItemClicked(String label, int position);
	}
}
