/*
 * An EditText that shows one icon at its end edge, which is the left edge in right-to-left
 * layouts. The icon is either an action icon with a callback or, while the field is focused and
 * holds text, a clear icon. updateDrawables chooses between them and runs after each text change,
 * focus change and action toggle. The view never calls beforeTouchEvent itself; that method runs
 * the action on a press within 70 pixels of the edge. onTouchEvent clears on a press in the clear
 * zone and hides the action on a touch elsewhere.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;

public class ExtendedEditText extends EditText {

	/**
	 * Resource ids last passed to setCompoundDrawablesWithIntrinsicBounds; 0 means no icon on that
	 * side.
	 */
	private int leftDrawable = 0;
	private int rightDrawable = 0;
	
	/**
	 * Holds -1 after setAction is given no icon, and updateDrawables treats -1 as no action icon.
	 */
	private int actionDrawable;
	private Runnable action;
	private Bitmap clearImage;
	private boolean isActionShown;
	
	public ExtendedEditText(Context context) {
        super(context);
        init();
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Handles a touch on the action icon area while the action is shown.
     * Returns true if the event was consumed.
     */
    public boolean beforeTouchEvent(MotionEvent event) {
    	// Inside the zone, events other than a press are consumed without running anything, so
    	// only the press fires the action. A press with no action set falls through and returns
    	// false.
    	if (isActionShown && ( (AppConfig.getInstance().Layout_RTL && event.getX() < 70)
    			|| (!AppConfig.getInstance().Layout_RTL && event.getX() > this.getWidth()-70 ))) {
    		if (event.getAction() != MotionEvent.ACTION_DOWN) {
    			return true;
    		}
    		if (action != null) {
    			action.run();
    			postInvalidate();
    			return true;
    		}
    	}
    	return false;
    }

	protected void init() {
		clearImage = ImageHelper.getBitmap(getContext(), "textbox_clear");
		updateDrawables();
		// Every edit, including setText from the clear handler, reruns updateDrawables, so the
		// clear icon appears and disappears with the content.
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateDrawables();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateDrawables();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
   
    	// A touch in the icon zone clears the text on press while the clear icon is shown, unless
    	// the action icon occupies it.
    	if ((AppConfig.getInstance().Layout_RTL && event.getX() < clearImage.getWidth())
    			|| !AppConfig.getInstance().Layout_RTL && event.getX() > (getWidth()-clearImage.getWidth()-20)) { // +- delta
    		// While the action icon is shown, the zone belongs to it: every event there is
    		// consumed and never reaches the superclass.
    		if (isActionShown) {
    			return true;
    		}
    		
    		// clear button
    		if (event.getAction() == MotionEvent.ACTION_DOWN && hasFocus() && getText().length() > 0) {
    			setText("");
    		}
    	} else {
    		// A touch anywhere outside the zone hides the action icon, which lets the clear icon
    		// return.
    		setActionShown(false);
    	}
    	
    	postInvalidate();
    	
   		return super.onTouchEvent(event);
  	}

	public void setAction(int actionIcon, Runnable action) {
		this.actionDrawable = actionIcon;
		this.action = action;
		// An icon of -1 hides the action, but the runnable is still stored.
		if (actionIcon != -1) {
			setActionShown(true);
		} else {
			setActionShown(false);
		}
	}
	
	public void setActionShown(boolean isActionShown) {
		this.isActionShown = isActionShown;
		updateDrawables();
	}
    
    protected void updateDrawables() {
    	leftDrawable = 0;
    	rightDrawable = 0;
        // The action icon takes priority over the clear icon. With neither, both sides are reset
        // to 0 and the compound drawables are removed.
        if (isActionShown && actionDrawable != -1) {
        	if (AppConfig.getInstance().Layout_RTL) {
        		leftDrawable = actionDrawable;
        	} else {
        		rightDrawable = actionDrawable;
        	}
        } else if (hasFocus() && getText().length() > 0) {
        	if (AppConfig.getInstance().Layout_RTL) {
        		leftDrawable = R.drawable.textbox_clear;
        	} else {
        		rightDrawable = R.drawable.textbox_clear;
        	}
        }
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
    }
}
