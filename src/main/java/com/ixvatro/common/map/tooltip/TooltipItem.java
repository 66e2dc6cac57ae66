/*
 * Represents one clickable caption line inside a tooltip, measured and drawn with a paint supplied
 * through setPaint. draw records the vertical span the line occupies so that onClicked can test
 * taps against it.
 */
package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.util.TextHelper;

public class TooltipItem {
	int padding = 15;
	int top = 0, bottom = 0;
	
	private final String caption;
	Paint paint;

	public TooltipItem(String caption) {
		this.caption = caption;
	}

	@Override
	public String toString() {
		return "TooltipItem [padding=" + padding + ", top=" + top + ", bottom=" + bottom + ", caption=" + caption + "]";
	}

	/**
	 * Lays the caption out from top as padding, one line height, then padding, and returns the new
	 * bottom. For example, top 100 with a line height of 28 gives baseline 143 and bottom 158. A
	 * null canvas only measures.
	 */
	public int draw(Canvas canvas, int tooltipX, int top) {
		this.top = top;
		
		int y = top + padding;
		
		int tooltipItemHeight = (int) (-paint.ascent() + paint.descent());
		y += tooltipItemHeight;
		
		if (canvas != null) {
			canvas.drawText(caption, tooltipX, y, paint);
		}
		
		bottom = y + padding;
		
		return bottom;
	}

	public String getCaption() {
		return caption;
	}

	public int getHeight() {
		// Measures through draw with a null canvas, which also resets the recorded span to 0 to
		// height until the next real draw.
		return draw(null, 0, 0);
	}
	
	public int getWidth() {
		return (int) this.paint.measureText(caption);
	}

	public boolean onClicked(int x, int y) {
		boolean result = false;
		
		// Only the vertical span is checked, and its edges are excluded.
		if (y > top && y < bottom) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The paint is shared, not copied, unless the caption is a link. A link caption gets its own
	 * copy, turned blue and underlined.
	 */
	public void setPaint(Paint paint) {
		this.paint = paint;
		
		if(TextHelper.isHtmlLink(caption)){
			this.paint = new Paint(paint);
			this.paint.setColor(Color.BLUE);
			this.paint.setUnderlineText(true);
		}

		
	}
}
