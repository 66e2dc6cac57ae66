/*
 * Runs a sequence of TutorPopup pages, each holding a tappable white text and tied to an anchor
 * view, and shows them one at a time. Tapping a page dismisses it and shows the next. After the
 * last page, stop clears the pages, resets the index and drops the context.
 */
package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.ui.views.tutor.TutorPopup;

import java.util.ArrayList;
import java.util.List;

public class TutorController
{
	List<TutorPopup> pages;
	/**
	 * -1 means no page is shown yet, so the first showNextPage shows index 0.
	 */
	private int shownPageIndex = -1;
	private Context context;
	
	public TutorController(Context context)
	{
		this.pages = new ArrayList<TutorPopup>();
		this.context = context;
	}
	
	public void addPage(View anchor, String msg)
	{
		if(anchor == null)
			throw new IllegalArgumentException("Don't give me null");
		
		final TutorPopup popup = new TutorPopup(anchor);
		
		TextView v = new TextView(this.context);
		v.setTextColor(Color.WHITE);
		v.setTextSize(16.0f);
		v.setText(msg);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				showNextPage();
			}
		});
		
		popup.addView(v);
		
		pages.add(popup);
	}
	
	public void showNextPage()
	{
		// With three pages, indexes 0, 1 and 2 are shown in turn; at index 2 the check 2 < 2 fails
		// and stop runs.
		if(shownPageIndex < pages.size()-1)
		{
			shownPageIndex++;
			TutorPopup next = pages.get(shownPageIndex);
			next.show();
		}
		else
		{
			stop();
		}
	}
	
	protected void stop()
	{
		this.context = null;
		this.pages.clear();
		shownPageIndex = -1;
	}
}
