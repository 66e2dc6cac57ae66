/*
 * A preference category that carries one extra string, set and read through plain accessors and
 * not used by the category itself.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class MDVPreferenceCategory extends PreferenceCategory {

	/**
	 * Package-private and null until set, so classes in this package can also read it directly.
	 */
	String mdvExtra;
	
	public MDVPreferenceCategory(Context context) {
		super(context);
	}
	
	public MDVPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MDVPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public String getMdvExtra() {
		return mdvExtra;
	}
	
	public void setMdvExtra(String mdvExtra) {
		this.mdvExtra = mdvExtra;
	}

}
