package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ui.UIHelper;

/**
 * This Layout takes 2 views. The bottom view is resized to have a min height (of two times the "preferredViewHeight")
 * 
 */
public class TwoViewsWhereBottomViewHasMinDoubleHeightLayout extends LinearLayout{
	
	/**
	 * Fixed 30dp gap subtracted from the parent height before sizing the bottom child.
	 */
	int viewMargin = UIHelper.convertDpToPixelAsInt(30, getContext());
	int expandedHeight = -1;

	int oldParentHeight = -1;
	
	private int preferredViewHeight;

	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context) {
		super(context);
	}
	
	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void determineHeight() {
		View parent = (View) getParent();
		int parentHeight = parent.getHeight();
		// Child params are rewritten only when the parent height changes, so repeated layout
		// passes do not resize the child again.
		if(oldParentHeight != parentHeight) {
			// Only set the height attribute of the view, if the height of the parent view has changed!
			oldParentHeight = parentHeight;
			// Example: parent 1000px, no padding, margin 90px, preferred 200px gives 710px; the
			// max with 400px keeps 710px.
			int availableHeight = parentHeight - getPaddingBottom() - getPaddingTop() - viewMargin - preferredViewHeight;
			expandedHeight = Math.max(availableHeight, preferredViewHeight * 2);
			int child = getChildCount();
			// Only the last child is resized; with no children this index is -1 and getChildAt
			// returns null.
			View viewToExpand = getChildAt(child - 1);
			viewToExpand.getLayoutParams().height = expandedHeight;
			viewToExpand.requestLayout();
		}
	}

	public int getExpandedHeight() {
		return expandedHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Height must be set before super.onLayout so the children are placed with the new size.
		determineHeight();
		super.onLayout(changed, l, t, r, b);
	}

	public void setExpandedHeight(int expandedHeight) {
		this.expandedHeight = expandedHeight;
	}

	public void setPreferredViewHeight(int preferredViewHeight) {
		this.preferredViewHeight = preferredViewHeight;
	}

}
