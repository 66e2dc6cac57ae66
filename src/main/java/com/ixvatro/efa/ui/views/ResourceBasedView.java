/*
 * Abstract FrameLayout base for views built from one layout resource. A subclass calls init with a
 * layout id to replace its children with that inflated layout, looks up child views through
 * findView, and implements refreshView to update them.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ResourceBasedView extends FrameLayout {

	public ResourceBasedView(Context context) {
		super(context);		
	}
	
	public ResourceBasedView(Context context, AttributeSet attrs) {		
		super(context, attrs);
	}

	public ResourceBasedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract void refreshView();
	
	protected void init(int layoutID) {
		removeAllViews();
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);
	}
	
	/**
	 * Any exception from the lookup is swallowed, so the caller gets null instead of a throw.
	 */
	protected View findView(int viewID) {
		View view = null;
		try {
			view = findViewById(viewID);
		} catch (Exception e) {}
		return view;
	}
}
