/*
 * A TripView whose constructors pass straight through and whose line badge uses the header text
 * color.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

public class TripDetailHeaderView extends TripView 
{
	public TripDetailHeaderView(Context context, AttributeSet attrs,int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public TripDetailHeaderView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public TripDetailHeaderView(Context context, int tripViewLayoutID)
	{
		super(context, tripViewLayoutID);
	}

	public TripDetailHeaderView(Context context) 
	{
		super(context);
	}

	/**
	 * Builds a new badge on every call from the abbreviated line name and an icon chosen by line
	 * name, the line's network and getMot; pt must have a line, since getNet is read from it.
	 */
	@Override
	public ImageWithNameView getImageWithNameView(Context context, PartialTrip pt)
	{		
		String lineName = getLineNameAbbreviated(pt);
		
		ImageWithNameView lv = new ImageWithNameView(context);
		lv.setTextColor(context.getResources().getColor(R.color.image_with_name_text_color));
		lv.setLine(ImageHelper.getLineIcon(context, pt.getLineName(),pt.getLine().getNet(), pt.getMot()),lineName);
		return lv;
	}
}
