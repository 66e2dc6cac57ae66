/*
 * Lays children out in rows that wrap when the next child would pass the right edge. Rows fill
 * either from the left in child order or from the right, walking children from last to first.
 * onMeasure measures every visible child and runs the wrapping walk to find the total height.
 * onLayout repeats the same walk with the measured sizes to place the children, so the two walks
 * must stay in step. addWordWrapForTextView splits a message into words, inserts one tagged
 * TextView clone per word beside a template child, and removeClonedViews strips those clones
 * again.
 */
package com.ixvatro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;

import java.util.List;

public class FlowLayout extends ViewGroup
{
	/**
	 * Both spacings are fixed at zero, so children in a row touch and rows stack directly under
	 * each other.
	 */
	private final int horizontalSpacing = 0;
	private final int verticalSpacing = 0;
	/**
	 * Read by both onMeasure and onLayout; when true, rows are filled from the right starting with
	 * the last child.
	 */
	private boolean isRightAligned = false;
	
	public FlowLayout(Context context)
	{
		super(context);
	}
	
	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Only a value exactly equal to Gravity.RIGHT turns right alignment on; a combined value
		// such as RIGHT|CENTER_VERTICAL is a different number and leaves it off.
		int xmlGravity = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", Gravity.NO_GRAVITY);
		if (xmlGravity == Gravity.RIGHT)
			isRightAligned = true;
	}
	
	public void addWordWrapForTextView(String strMsg, TextView templateView)
	{
		// A message made only of Latin letters (including umlauts and ß), digits, dots and spaces
		// is placed left to right even in a right-aligned layout; a message with any other
		// character, such as "(", keeps the layout's alignment.
		boolean isReallyRTL = isRightAligned;
		if(strMsg.matches("^[ÄÖÜA-Zäöüßa-z0-9. ]+$"))
			isReallyRTL = false;
		
		// get index of template view
		int ix = this.indexOfChild(templateView);
		// Left to right, words go after the template in message order. Right to left, each word is
		// inserted at the template's own index, so words w1, w2 give children [w2, w1, template].
		// The reverse walk of the right-aligned layout then places the template, w1 and w2 from
		// right to left.
		if(!isReallyRTL) ix++;
		
		// insert words at ix
		
		String gate = "";
		String toSplit = strMsg;
		// When the message has a "(" and also "Gleis" or "Platform", the span from the last "(" to
		// the last ")" is kept as one word. For example, "Leaves now (Platform 7)" splits as
		// "Leaves", "now", "placeHolder", and the last word is shown as "(Platform 7)".
		if(AppConfig.getInstance().TripEvents_UseWordWrapForGateNumbers && toSplit.length() > 0)
		{
			if(((toSplit.contains("(") && toSplit.contains("Gleis")) || (toSplit.contains("(") && toSplit.contains("Platform"))) && toSplit.lastIndexOf(")") > toSplit.lastIndexOf("("))
			{
				// This is only done when a ")" follows the last "(", so the end index never falls
				// before the start.
				gate = toSplit.substring(toSplit.lastIndexOf("("), toSplit.lastIndexOf(")")+1);
				// replace swaps every occurrence of the span, and each occurrence is restored to
				// the same text when its view is filled.
				toSplit = toSplit.replace(gate, "placeHolder");
			}
		}
		
		List<String> lines = TextHelper.split(toSplit, " ");
		
		for(String line : lines)
		{
			// Empty pieces get no view.
			if(line.length() == 0) continue;
			
			// generieren
			TextView tv = cloneTextView(templateView);
			// This tag is the only thing removeClonedViews matches on.
			tv.setTag("CLONED_VIEW");
			if(line.contains("placeHolder"))
				tv.setText(line.replace("placeHolder", gate));
			else
				tv.setText(line);

			// hinzufuegen
			this.addView(tv, ix);
			// Only left-to-right insertion moves forward; right-to-left keeps inserting at the
			// template's index.
			if(!isReallyRTL) ix++;
		}	
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
	{
		// LayoutParams here is the inherited ViewGroup.LayoutParams, so any params object of that
		// type is accepted.
		return p instanceof LayoutParams;
	}
	
	/**
	 * Builds a new TextView that takes only layout params, padding, text size, text colors and
	 * background from the template. getTextSize returns pixels, while setTextSize(float) takes sp,
	 * so the size is divided by scaledDensity: 36px at a scaledDensity of 2.0 becomes 18sp.
	 */
	private TextView cloneTextView(TextView tv)
	{
		TextView cv = new TextView(tv.getContext());
		cv.setLayoutParams(tv.getLayoutParams());
		
		cv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		
		// nicht cloneable!
		cv.setTextSize(tv.getTextSize()/getContext().getResources().getDisplayMetrics().scaledDensity);
		cv.setTextColor(tv.getTextColors());
		
		cv.setBackgroundDrawable(tv.getBackground());
		
		return cv;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		// onMeasure hands its own specs to each child without reading these params, so the 1x1
		// values do not set a child's measured size here.
		return new LayoutParams(1, 1);
	}
	
	public boolean isRightAligned()
	{
		return isRightAligned;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int count = this.getChildCount();
		// A child whose right edge would pass this bound starts a new row at the left padding.
		int width = r - l - getPaddingRight();

		//start at top
		int ypos = getPaddingTop();
		int lineHeight = 0;

		// upper left
		if(!isRightAligned)
		{
			int xpos = getPaddingLeft();
			for (int i = 0; i < count; i++)
			{
				View child = this.getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();

					// The row height is the tallest child in the current row. On a wrap, the
					// finished row's height is added to ypos and the new row starts with this
					// child's height. With a bound of 100 and no padding, widths 40, 50 and 30
					// give x = 0 and 40; the third would end at 120, so it moves to the next row.
					int maxLineHeight = Math.max(lineHeight, childh + verticalSpacing);

					//next line if too wide
					if (xpos + childw > width)
					{
						xpos = getPaddingLeft();
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					}
					else
					{
						lineHeight = maxLineHeight;
					}

					child.layout(xpos, ypos, xpos + childw, ypos + childh);

					xpos += childw + horizontalSpacing;
				}
			}
		}
		// upper right
		else
		{
			//start at right
			int xpos = width - getPaddingRight();
			
			// Going from the last child to the first, xpos is first moved left by the child's
			// width, so it holds the child's left edge. If that edge falls below zero, the child
			// starts a new row at the right end.
			for (int i = count-1; i >=0; i--)
			{
				View child = this.getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();

					int maxLineHeight = Math.max(lineHeight, childh + verticalSpacing);

					xpos -= childw;
					
					//next line if too wide
					if (xpos < 0)
					{
						xpos = width - getPaddingRight() - childw;
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					}
					else
					{
						lineHeight = maxLineHeight;
					}

					child.layout(xpos, ypos, xpos + childw, ypos + childh);

					xpos += horizontalSpacing;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		
		assert(widthSpecMode != MeasureSpec.UNSPECIFIED);
		
		// Content size after padding. Each child is measured at most this wide, so no single child
		// is wider than a row.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		
		int count = getChildCount();
		int lineHeight = 0;

		//start at top
		int ypos = getPaddingTop();
		
		int childHeightMeasureSpec;
		// Children get an AT_MOST height bound only when this view itself is AT_MOST; for EXACTLY
		// or UNSPECIFIED their height is unbounded.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
		    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		}
		else
		{
		    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		
		// upper left
		if(!isRightAligned)
		{
			int xpos = getPaddingLeft();
			for (int i = 0; i < count; i++)
			{
				View child = this.getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					// The measured sizes set here are the ones onLayout reads back later.
					child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
		
					int maxLineHeight = Math.max(lineHeight, childh + verticalSpacing);
		
					if (xpos + childw > width)
					{
						xpos = getPaddingLeft();
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					}
					else
					{
						lineHeight = maxLineHeight;
					}
		
					xpos += childw + horizontalSpacing;
				}
			}
		}
		
		// upper right
		else
		{
			//start at right
			int xpos = width - getPaddingRight();
			
			for (int i = count-1; i >=0; i--)
			{
				View child = this.getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
		
					int maxLineHeight = Math.max(lineHeight, childh + verticalSpacing);
		
					
					xpos -= childw;
					if (xpos < 0)
					{
						xpos = width - getPaddingRight() - childw;
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					}
					else
					{
						lineHeight = maxLineHeight;
					}
		
					xpos += horizontalSpacing;
				}
			}
		}

		// UNSPECIFIED takes the total of all rows. AT_MOST takes that total only when it is below
		// the limit. EXACTLY keeps the given height. Two rows of 30 under AT_MOST 200 give 60.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			height = ypos - getPaddingTop() + lineHeight;
		}
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			if (ypos - getPaddingTop() + lineHeight < height)
			{
				height = ypos - getPaddingTop() + lineHeight;
			}
		}
		// Padding is added back, so the measured width always equals the width spec's size.
		setMeasuredDimension(width+getPaddingLeft()+getPaddingRight(), height+getPaddingTop()+getPaddingBottom());
	}

	public void removeClonedViews()
	{
		// Walking backwards keeps the indexes still to be visited valid as children are removed.
		for(int i = getChildCount()-1; i >= 0; --i)
		{
			View v = getChildAt(i);
			if(v.getTag() != null && v.getTag().equals("CLONED_VIEW"))
				removeView(v);
		}
	}

	public void setRightAligned(boolean isRightAligned)
	{
		// The new side is used by the next measure and layout pass.
		this.isRightAligned = isRightAligned;
	}
}
