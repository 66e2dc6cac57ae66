/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when a press lands near that edge. onDraw picks the right-hand compound drawable
 * on each draw from focus and text length. onTouchEvent sizes its hit zone from the width of the
 * bitmap fetched through ImageHelper in every constructor.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class ClearableEditText extends EditText {

	private final Bitmap clearImage;
	
	public ClearableEditText(Context context) {
        super(context);
        this.clearImage = ImageHelper.getBitmap(context, "textbox_clear");
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clearImage = ImageHelper.getBitmap(context, "textbox_clear");
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.clearImage = ImageHelper.getBitmap(context, "textbox_clear");
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (hasFocus() && getText().length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.textbox_clear, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        super.onDraw(canvas);
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// TODO: Only works if clearCoords are right aligned
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		// The hit zone runs from the right edge inward by the bitmap width plus 20 pixels: on
    		// a 300-wide view with a 40-wide image, any press past x=240 clears. The event still
    		// reaches the superclass.
    		if (hasFocus() && getText().length() > 0 && event.getX() > (getWidth()-clearImage.getWidth()-20)) { // +- delta
    			setText("");
    		}
    	}
    	
  		return super.onTouchEvent(event);
  	}
}
