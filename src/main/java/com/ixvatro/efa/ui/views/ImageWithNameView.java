/*
 * A FrameLayout that inflates image_with_name_view and shows a bitmap beside a text label, both
 * filled in through setLine. The text colour is kept in the view and applied when the line is set;
 * a colour of 0 keeps the layout's own colour.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;

public class ImageWithNameView extends FrameLayout {

	private ImageView icon;
	private TextView name;
	private int textColor;
	
	public ImageWithNameView(Context context) {
		super(context);
		textColor = 0;
		init();
	}
		
	public ImageWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = 0;
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textColor = 0;
		init();
	}
	
	protected void init() {
		// Clearing the children first lets init run again without stacking a second inflated
		// layout.
		removeAllViews();
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.image_with_name_view, null);
		addView(v);
		icon = (ImageView) v.findViewById(R.id.image_with_name_view_icon);
		name = (TextView) v.findViewById(R.id.image_with_name_view_name);
		// At construction textColor is 0, so the layout's own colour is kept.
		if (textColor != 0)
			name.setTextColor(textColor);
	}

	public int getTextColor() {
		return textColor;
	}

	/**
	 * Only stores the colour; it shows on the next setLine call.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setLine(Bitmap icon, String name) {		
		// Both null checks cover a layout that lacks either id, so setLine then sets only what
		// exists.
		if (this.icon != null)
			this.icon.setImageBitmap(icon);
		if (this.name != null) {
			this.name.setText(name);
			if (textColor != 0)
				this.name.setTextColor(textColor);
		}
		requestLayout();
	}
}
