/*
 * Shows a text input with a hint line under it that reads "Text empty!" or "Text entered!"
 * depending on whether the input holds text. onCreateView inflates the layout and creates the hint
 * view, then setUpHeader finds the input, builds the watcher and calls refreshHeader.
 * refreshHeader clears the input while the watcher is detached. Each text change calls one of the
 * two mode methods, which go through showHint to replace the hint on the UI thread.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.ui.views.ExtendedEditText;

public class TestFragment extends MdvFragment {

	private TextView hintView;
	private LinearLayout rootView;
	private TextWatcher textWatcher;
	private ExtendedEditText textInput = null;

	
	public TestFragment(AppFragmentController appFragmentController) {
		super(appFragmentController);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root gets no layout params from a container.
		this.rootView = (LinearLayout)inflater.inflate(R.layout.test, null, false);
		
		// The hint view is built in code, not taken from the layout, and is added only by
		// showHint.
		this.hintView = new TextView(getActivity().getApplicationContext());
		
		this.setUpHeader();
		
		return rootView;
	}
	
	
	protected void refreshHeader() {
		// Detaching the watcher while clearing keeps setText("") from firing afterTextChanged, so
		// no hint appears until the user types.
		textInput.removeTextChangedListener(textWatcher);
		
		textInput.setText("");
		
		textInput.addTextChangedListener(textWatcher);
	}
	
	
	protected void setUpHeader() {
		this.textInput = (ExtendedEditText)this.rootView.findViewById(R.id.text_input);
		
		this.textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text selects filled mode; deleting the last character selects
				// empty mode.
				if (textInput.getText().length() > 0) {
					switchToFilledMode();
				}
				else {
					switchToEmptyMode();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};
				
		refreshHeader();
	}
	
	
	protected void showHint(final String text) {
		// Posted to the UI thread so the layout is changed only there, whatever thread calls this.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The input is re-added only when the layout holds anything besides it and the hint,
				// so the layout always holds exactly these two views in that order.
				rootView.removeView(hintView);
				if (rootView.getChildCount() != 1 || rootView.getChildAt(0) != textInput) {
					rootView.removeAllViews();
					rootView.addView(textInput);
				}
				
				hintView.setText(text);
				rootView.addView(hintView);
			}
		});
	}
	
	
	protected void switchToEmptyMode() {
		// The hint is removed here at once and again inside the runnable that showHint posts.
		rootView.removeView(hintView);
		
		showHint("Text empty!");
	}
	
	
	protected void switchToFilledMode() {
		rootView.removeView(hintView);
		
		showHint("Text entered!");
	}
	
}
