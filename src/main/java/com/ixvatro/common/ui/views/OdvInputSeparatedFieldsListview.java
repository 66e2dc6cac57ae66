/*
 * A composite view of two text fields, a search button and a list, built in code with relative
 * layout rules. The button is enabled only while both fields hold text. Pressing it passes the two
 * entries to the listener as a map keyed place and stop, then hides the soft keyboard. setData
 * fills the list through a new adapter, and tapping a row reports its text and position to the
 * listener. Both events are dropped while no listener is set.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdvInputSeparatedFieldsListview extends RelativeLayout {
	
	public interface OdvInputListViewListener {
		public void onOdvInputSearchButtonClicked(View view, Map<String, String> data);
		public void onOdvInputListItemClicked(View view, String item, int position);
	}

	EditText placeInput;
	EditText stopInput;
	
	Button searchButton;
	
	ListView listView;
	
	private List<String> data;
	
	OdvInputListViewListener listener;
	
	public OdvInputSeparatedFieldsListview(Context context) {
		super(context);
		init();
	}

	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OdvInputListViewListener getListener() {
		return listener;
	}
	
	protected void init() {
		placeInput = new EditText(getContext());
		stopInput  = new EditText(getContext());
		
		searchButton = new Button(getContext());
		listView = new ListView(getContext());
		
		addView(placeInput);
		addView(stopInput);
		addView(searchButton);
		addView(listView);
		
		// Each child gets an id from UIHelper after being added, since the relative rules below
		// refer to siblings by id.
		placeInput.setId(UIHelper.findUnusedId(this));
		stopInput.setId(UIHelper.findUnusedId(this));
		searchButton.setId(UIHelper.findUnusedId(this));
		listView.setId(UIHelper.findUnusedId(this));
		
		RelativeLayout.LayoutParams params = UIHelper.generateRLParamsWrapContentWarpContent();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The place field spans from the left edge to the button, and the stop field copies its
		// left and right edges directly beneath it.
		params.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		placeInput.setLayoutParams(params);
		
		params = UIHelper.generateRLParamsWrapContentWarpContent();
		params.addRule(RelativeLayout.ALIGN_LEFT, placeInput.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, placeInput.getId());
		params.addRule(RelativeLayout.BELOW, placeInput.getId());
		stopInput.setLayoutParams(params);
		
		params = UIHelper.generateRLParamsWrapContentWarpContent();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The button is anchored top-right and stretched down to the bottom of the stop field, so
		// it stands beside both inputs.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, stopInput.getId());
		searchButton.setLayoutParams(params);
		
		// The list fills the space left under the stop field.
		params = UIHelper.generateRLParamsMatchParentMatchParent();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.BELOW, stopInput.getId());
		listView.setLayoutParams(params);
		
		TextWatcher validInputWatcher= new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				updateSearchButtonState();
			}
		};
		
		placeInput.setHint("Ort");
		placeInput.addTextChangedListener(validInputWatcher);
		
		stopInput.setHint("Haltestelle");
		stopInput.addTextChangedListener(validInputWatcher);
		
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// A new map is built for each click from the fields' current text, under the
					// keys place and stop.
					Map<String, String> searchTerms = new HashMap<String, String>();
					searchTerms.put("place", placeInput.getText().toString());
					searchTerms.put("stop", stopInput.getText().toString());
					listener.onOdvInputSearchButtonClicked(v, searchTerms);
				}
				
				// hide keyboard
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden even when no listener is set.
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
				}
			}
		});
		
		// Runs once at setup so the button starts disabled, because both fields are still empty.
		updateSearchButtonState();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listener != null) {
					// The cast relies on each row being a TextView, as simple_list_item_1 rows
					// are.
					TextView tv = (TextView) view;
					listener.onOdvInputListItemClicked(view, tv.getText().toString(), position);
				}
			}
		});
	}
	
	public void setData(List<String> data) {
		this.data = data;
		// Each call wraps the given list in a fresh ArrayAdapter, so later changes to that list
		// are not shown until setData is called again.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.data);
		listView.setAdapter(adapter);
	}
	
	public void setListener(OdvInputListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The second check resets enabled to false unless place was non-empty and stop is non-empty,
	 * so the result is true only when both fields have text.
	 */
	protected void updateSearchButtonState() {
		boolean enabled = false;
		if (placeInput.getText() != null && placeInput.getText().length() > 0) {
			enabled = true;
		}
		if (enabled && (stopInput.getText() != null && stopInput.getText().length() > 0)) {
			enabled = true;
		} else {
			enabled = false;
		}
		searchButton.setEnabled(enabled);
	}
	
	
}
