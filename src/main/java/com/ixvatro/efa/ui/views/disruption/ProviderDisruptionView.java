/*
 * Draws a provider's name in bold paint, wrapped to the available width, and under it a smaller
 * line with the number of notes followed by the localized word for disruptions.
 * drawProviderDisruption does both the drawing and the measuring: onDraw passes the real canvas,
 * while measureHeight passes null, so the method only adds up line heights and returns the bottom
 * edge. Colors and text sizes are read from a typed array resource, with red, 20 and 16 used when
 * no style is given. A provider and a notes list must be set, through the second constructor or
 * setProvider, before the view is measured or drawn.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

public class ProviderDisruptionView extends MdvCustomView 
{
    /**
     * Only the size of this list is shown, as the count in the second text block.
     */
    private ArrayList<Note> notes = null;
    private Provider provider = null;
    
    private final Context context ; 
    private final int colorBold;
	private final int colorDiscreet;

	private final float fontSizeDiscreet;
	private final float fontSizeBold;
    
    private Paint textPaint;
	private Paint discreetPaint;

	public ProviderDisruptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context ; 
		
		// A style attribute of 0 means there is no array to read, so every value below falls back
		// to its default.
		int style = attrs.getStyleAttribute();
		TypedArray ar = style != 0 ? context.getResources().obtainTypedArray(style) : null;
		
		// The typed array is read by position: 0 is the bold color, 1 the discreet color, 2 the
		// bold text size and 3 the discreet text size.
		colorBold = ar != null ? ar.getColor(0, Color.RED) : Color.RED;
		colorDiscreet = ar != null ? ar.getColor(1, Color.RED) : Color.RED;
		fontSizeBold = ar != null ? ar.getDimension(2, 20) : 20;
		fontSizeDiscreet = ar != null ? ar.getDimension(3, 16) : 16;

		initPaint();
	}

	public ProviderDisruptionView(Context context, Provider p, ArrayList<Note> notes, int defStyle)
	{
		super(context, null, defStyle);
		this.context = context ; 
		this.provider = p ; 
		this.notes = notes ;
		
		// defStyle must be an array resource with the same four-entry layout as in the XML
		// constructor; here there is no fallback when it is 0.
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);

		initPaint();
	}

	/**
	 * Returns the y of the bottom edge, including top and bottom padding. With a null canvas
	 * nothing is drawn, which lets measureHeight use the same layout logic. Example: top padding
	 * 5, a line height of 24, a name that wraps to two lines, one notes line and bottom padding 10
	 * give 5+24+24+24+10 = 87.
	 */
	private int drawProviderDisruption(Canvas canvas, int width)
	{
		int x = getPaddingLeft();
		int y = getPaddingTop() ; 
		
		try
		{
	        // The height comes from the bold paint, and the discreet lines use it too, so each
	        // line of both blocks advances by the same step.
	        int normalFontHeight = (int)(-textPaint.ascent() + textPaint.descent());

			ArrayList<String> lines ;
			String line ;
	
			// ÜBERSCHRIFT 
			lines = TextHelper.wrapText(provider.getName(), textPaint, width);
			for (int i=0; i<lines.size(); i++)
			{
				line = lines.get(i) ; 
				// y moves down before each drawText because drawText places text by its baseline,
				// not by its top.
				y += normalFontHeight; 
				if (canvas!=null)
					canvas.drawText(line, x, y, textPaint);
			}
	
			// NOTES 
			String notesText = new StringBuilder().append(notes.size()).append(" ").append(I18n.get("Disruptions")).toString();
			lines = TextHelper.wrapText(notesText, discreetPaint, width);
			for (int i=0; i<lines.size(); i++)
			{
				line = lines.get(i) ; 
				y += normalFontHeight; 
				if (canvas!=null)
					canvas.drawText(line, x, y, discreetPaint);
			}
	
			y += getPaddingBottom();
			return y ;
		}
		catch (Exception e) 
		{
			// After an exception, the y reached so far is returned without the bottom padding, so
			// the measured height may be short.
			MDVLogger.e("ProviderDisruptionView", e.getMessage(), e);
		}

		return y ;
	}

	public Provider getProvider() {
		return provider;
	}

	private void initPaint(){
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(this.colorBold);
        this.textPaint.setTextSize(this.fontSizeBold);
		
        this.discreetPaint = new Paint();
		this.discreetPaint.setAntiAlias(true);
		this.discreetPaint.setColor(this.colorDiscreet);
		this.discreetPaint.setTextSize(this.fontSizeDiscreet);
	}
    
	/**
	 * EXACTLY takes the parent's size as given. Otherwise the height is 5 plus a dry run of
	 * drawProviderDisruption at the measured width, capped by specSize under AT_MOST.
	 */
	private int measureHeight(int measureSpec, int width) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 5 + drawProviderDisruption(null, width);

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
        	// The natural width is the unwrapped provider name in bold paint plus horizontal
        	// padding; the notes line does not affect it.
        	result = (int) this.textPaint.measureText(provider.getName()) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) { // Constrained by incoming specSize property
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
	
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The wrap width is the right edge of the clip bounds, so wrapping follows the area being
        // drawn and not the measured width.
        int canvasWidth = canvas.getClipBounds().right ;

        drawProviderDisruption(canvas, canvasWidth);
    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	try
    	{
	        int w = measureWidth(widthMeasureSpec);
	        int h = measureHeight(heightMeasureSpec, w);
	        
	        setMeasuredDimension(w, h);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		} 
    }
    
    /**
     * Does not trigger a relayout by itself; ProviderListAdapter calls requestLayout after
     * rebinding.
     */
    public void setProvider(Provider p, ArrayList<Note> notes)
    {
    	this.provider = p; 
    	this.notes = notes ; 
    }
}
