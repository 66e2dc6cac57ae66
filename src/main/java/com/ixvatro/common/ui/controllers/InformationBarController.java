/*
 * Shows a list of message views inside a LinearLayout handed over through setView, which must have
 * run before any update executes, since each update draws into that container. Every change to the
 * list re-renders on the UI thread. An empty list shows nothing, and a single message is shown
 * alone, optionally animated and filling the parent when the config flag asks. With several
 * messages, either a collapsed row with the oldest message and a count badge is shown, or an
 * expanded column with a handle above the messages, newest first. Tapping the badge expands,
 * tapping the handle collapses, and tapping a text message made by addMessage(String) removes it.
 */
package com.ixvatro.common.ui.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class InformationBarController
{
	private final int textColor = Color.WHITE;
	private final int textSize = 18;

	ImageView handleView;
	Activity activity = null;
	/**
	 * Kept across updates and changed only by the badge and handle clicks.
	 */
	boolean isExpanded = false;
	/**
	 * Kept in insertion order; index 0, the oldest, is the message shown alone or in the collapsed
	 * row.
	 */
	List<View> messages = new ArrayList<View>();
	LinearLayout messagesContainer = null;
	TextView numberOfMessagesView = null;	
	
	public InformationBarController(Activity activity)
	{
		this.activity = activity;
	}

	public void addMessage(String msg)
	{		
		final TextView textView = new TextView(activity);
		textView.setTextColor(textColor);
		textView.setTextSize(textSize);		
		textView.setText(msg);
		textView.setPadding(10, 10, 10, 10);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 0.9f;
		textView.setLayoutParams(params);
		
		// Removing itself from the list triggers a redraw without the grow animation.
		textView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				removeMessage(textView);
			}
		});
		addMessage(textView);
	}

	public void addMessage(View message)
	{
		// The same view added twice is stored twice; remove takes out only its first occurrence.
		messages.add(message);
		updateViews();
	}

	public int getTextColor()
	{
		return textColor;
	}

	public int getTextSize()
	{
		return textSize;
	}

	public void removeMessage(View view)
	{
		messages.remove(view);
		// Animation is off, so dropping from two messages to one does not replay the grow
		// animation.
		updateViews(false);
	}

	public void setView(View view)
	{
		// The view must be a LinearLayout, or this cast throws ClassCastException.
		messagesContainer = (LinearLayout) view;
		
		// The badge shows the message count in the collapsed row; tapping it expands the list.
		numberOfMessagesView = new TextView(activity);
		numberOfMessagesView.setTextSize(12);
		numberOfMessagesView.setTextColor(Color.WHITE);
		numberOfMessagesView.setBackgroundResource(R.drawable.messages_background);
		numberOfMessagesView.setGravity(Gravity.CENTER);
		numberOfMessagesView.setMaxHeight(20);
		numberOfMessagesView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				isExpanded = true;
				updateViews();
			}
		});
		
		// The handle heads the expanded column; tapping it collapses the list again.
		handleView = new ImageView(activity);
		handleView.setMaxWidth(48);
		handleView.setMaxHeight(48);
		handleView.setMinimumHeight(48);
		handleView.setMinimumWidth(48);
		handleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		handleView.setBackgroundResource(R.drawable.informationbar_handle);
		handleView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				isExpanded = false;
				updateViews();
			}
		});
	}

	private void showEmptyRow()
	{
		messagesContainer.removeAllViews();
		return;
	}

	private void showMultipleRows()
	{
		// Clearing first detaches the message views, so they can be added again without already
		// having a parent.
		messagesContainer.removeAllViews();
		messagesContainer.setVisibility(View.VISIBLE);
		if (isExpanded)
		{
			messagesContainer.setOrientation(LinearLayout.VERTICAL);
			messagesContainer.addView(handleView);
			
			// Reverse index order puts the newest message directly under the handle.
			for(int i = messages.size() - 1; i >= 0; i--)
			{
				View message = messages.get(i);
				messagesContainer.addView(message);
			}
		}
		else
		{
			messagesContainer.setOrientation(LinearLayout.HORIZONTAL);
			numberOfMessagesView.setText(String.valueOf(messages.size()));
			// With three messages, the oldest is shown next to a badge reading "3".
			messagesContainer.addView(messages.get(0));
			messagesContainer.addView(numberOfMessagesView);

		}
	}

	private void showSingleRow(boolean animate)
	{
		messagesContainer.removeAllViews();
		messagesContainer.setOrientation(LinearLayout.VERTICAL);
        messagesContainer.setVisibility(View.VISIBLE);
        
        if(animate)
        {
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.grow_from_bottom);
			messagesContainer.startAnimation(animation);
		}
		
		//add the new message
		if(AppConfig.getInstance().MessageOfTheDay_FullScreen == true)
		{
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    		messagesContainer.setLayoutParams(layoutParams);

	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        messagesContainer.addView(messages.get(0), params);
		}
		else
		{
			messagesContainer.addView(messages.get(0));
		}
	}

	private void updateViews()
	{
		updateViews(true);
	}

	private void updateViews(final boolean animate)
	{
		// runOnUiThread runs at once when called on the UI thread and otherwise posts, so the list
		// size is read when the runnable actually runs.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (messages.size() == 0)
				{
					showEmptyRow();
				}
				else if (messages.size() == 1)
				{					
					showSingleRow(animate);
				}
				else
				{
					showMultipleRows();
				}

				messagesContainer.invalidate(); 
			}
		});
	}
}
