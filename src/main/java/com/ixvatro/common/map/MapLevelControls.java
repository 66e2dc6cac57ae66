/*
 * Vertical column of a "+" button, one label per level from maxLevel down to minLevel, and a "-"
 * button. setRange rebuilds every child from scratch, and setLevel stores the level then calls
 * setRange, so the "> " marker follows the current level. The buttons step the level by one within
 * the range, then notify the listener.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapLevelControls extends LinearLayout {

	private int level;
	private int maxLevel;
	private int minLevel;

	private MapLevelControlListener listener = null;

	public MapLevelControls(Context context)
	{
		super(context);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public MapLevelControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public MapLevelControlListener getListener()
	{
		return listener;
	}

	/**
	 * No clamping: a level outside the range leaves no label marked. Before any setRange both
	 * bounds are 0, which gives one "EG" label.
	 */
	public void setLevel(int level)
	{
		this.level = level;
		this.setRange(minLevel, maxLevel);
	}

	public void setListener(MapLevelControlListener listener)
	{
		this.listener = listener;
	}

	public void setRange(int minLevel, int maxLevel)
	{
		this.removeAllViews();
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;

		Button plus = new Button(this.getContext());
		plus.setText("+");
		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Reads level at click time: with level 2 and maxLevel 3, the view is rebuilt on 3
				// before the listener hears 3.
				if (level < maxLevel)
				{
					setLevel(level + 1);
					if (listener != null)
					{
						listener.onLevelChanged(level);
					}
				}
			}
		});
		this.addView(plus);

		// For a range of -1 to 2, the labels read 2, 1, EG, -1 between the buttons; if minLevel
		// exceeds maxLevel, no labels appear.
		for (int i = maxLevel; i >= minLevel; i--)
		{
			TextView tv = new TextView(this.getContext());
			tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);

			String s = "" + i;
			if(i == 0)
			{
				s = "EG";
			}
			tv.setText(s);
			if (level == i)
			{
				tv.setText("> " + s);
			}
			this.addView(tv);
		}

		Button minus = new Button(this.getContext());
		minus.setText("-");
		minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (level > minLevel)
				{
					setLevel(level - 1);
					if (listener != null)
					{
						listener.onLevelChanged(level);
					}
				}
			}
		});
		this.addView(minus);
	}

	public interface MapLevelControlListener {
		public void onLevelChanged(int level);
	}
}
