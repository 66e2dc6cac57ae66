/*
 * Draws a tooltip with a header, a close icon and a list of selectable TooltipItems separated by
 * lines, using its own layout in place of the base header and description. All items share
 * descriptionPaint, and adding items resets the size to -1 so the next draw remeasures. draw
 * records the header's vertical span, and each item records its own. onClicked uses these spans to
 * tell a close-icon tap from an item tap, reporting the item to an item-click listener before the
 * general click callback.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;

import com.ixvatro.common.R;
import com.ixvatro.common.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class TooltipWithClickableItems extends NavigationTooltip {
	/**
	 * Loaded in the constructor and released by aboutToHide. Once it is null, the close-icon hit
	 * test and the header width reserved for the icon are both skipped.
	 */
	Bitmap closeBitmap = null;
	/**
	 * Vertical span of the header from the last settled draw; -1 before that.
	 */
	int headerBottom = -1, headerTop = -1;
	List<TooltipItem> items =  new ArrayList<TooltipItem>();
	TooltipItem selectedItem = null;
	
	public TooltipWithClickableItems(Context context, int maxWidth, boolean showNavigationIcons) {
		super(context, maxWidth, showNavigationIcons);
		closeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.close_tooltip);
	}

	@Override
	public void aboutToHide() {
		if (closeBitmap != null) {
			closeBitmap.recycle();
			closeBitmap = null;
		}
	}

	public void addTooltipItems(List<TooltipItem> tooltipItems) {
		// Appends the new items, then gives every item, old and new, descriptionPaint again; link
		// captions get their own copy.
		items.addAll(tooltipItems);
		
		for (TooltipItem item : items) {
			item.setPaint(descriptionPaint);
		}

		// Marks the size unknown so the next draw measures with the new items.
		width = -1;
		height = -1;
	}

	@Override
	protected void determineRequiredDimensions() {
        int closeIconWidth = 0;
		if (closeBitmap != null) {
            closeIconWidth = closeBitmap.getWidth();
		}
	
        if (headerLines != null) {
            int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            for (int i = 0; i < headerLines.size(); i++) {
                String line = headerLines.get(i);
                int w = (int) headerPaint.measureText(line)+closeIconWidth;
                if (w > width) {
                    width = w;
                }
            }
            height = headerLines.size() * headerLineHeight;
        }

		for (TooltipItem item : items) {
			height += item.getHeight();
			
			if (item.getWidth()>width) {
				width = item.getWidth();
			}
		}
		
		// With no items this spacing term is -5.
		height += 5*(items.size()-1);
		width += 20;
		
		height += 20;
	}

	@Override
	public void draw(Canvas canvas, int posX, int posY) {
		if (height == -1 || width == -1) {
			determineRequiredDimensions();
		}

		this.posX = posX;
		this.posY = posY;

		int w = (int) (width * animScale);
		int h = (int) (height * animScale);
        int x = posX - w / 2;
        int y = posY - h - 20;

		int radius = animTargetScale != 0 ? (int) (10 * (animScale / animTargetScale)) : (int) (10 * animScale);

		Path p = new Path();
		p.moveTo(x, y + radius);
		p.cubicTo(x, y + radius, x, y, x + radius, y);
		p.lineTo(x + w - radius, y);
		p.cubicTo(x + w - radius, y, x + w, y, x + w, y + radius);
		p.lineTo(x + w, y + h - radius);
		p.cubicTo(x + w, y + h - radius, x + w, y + h, x + w - radius, y + h);
		p.lineTo(w / 2 + x, y + h); // TODO: richtige Dreieck-Breite
		p.lineTo(targetX, targetY);
		p.lineTo(w / 2 + x - radius, y + h);
		p.lineTo(x + radius, y + h);
		p.cubicTo(x + radius, y + h, x, y + h, x, y + h - radius);
		p.lineTo(x, y + radius);

		canvas.drawPath(p, backgroundPaint);

		if ((scaleStep > 0 && animScale < animTargetScale) || (scaleStep < 0 && animScale > animTargetScale)) {
			animScale += +scaleStep;

			if (parent != null) {
				animationHandler.postDelayed(new Runnable() {
					public void run() {
						parent.postInvalidate();
					}
				}, 15);
			}
		} else {
			animScale = animTargetScale;

	        x += 10;
	        y += 5;
	        
	        // Start of the header band used by the close-icon hit test.
	        headerTop = y;
			
	        if (headerLines != null) {
		        int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
	            for (int i = 0; i < headerLines.size(); i++) {
	                y += headerLineHeight;
	         
	                if (isRightToLeft) {
		                canvas.drawText(headerLines.get(i), x + width - 10, y, headerPaint);
	                } else {
		                canvas.drawText(headerLines.get(i), x, y, headerPaint);
	                }
	            }

	            if (closeBitmap != null) {
					canvas.drawBitmap(closeBitmap, x + width - closeBitmap.getWidth() - 10, headerTop, headerPaint);
				}
				
	            y += 5;
	            // The header band ends 5 pixels below the last header baseline, where the
	            // separator is drawn.
	            headerBottom = y;
	            
	        	canvas.drawLine(x, y, x + width - 20, y, headerPaint);
	        	y += 5;
	        }
			
			// Each item draws below the previous one and records its own span; separators go only
			// between items.
			for (int i = 0; i < items.size(); i++) {		
				y = items.get(i).draw(canvas, x, y);
				
				if (i < items.size()-1) {
					canvas.drawLine(x, y, x + width - 20, y, headerPaint);
				}
			}
		}
	}

	public TooltipItem getSelectedItem() {
		return selectedItem;
	}

	@Override
	public boolean onClicked(int x, int y) {
    	if (posX - width / 2 <= x && x <= posX + width / 2 && posY - height <= y && posY >= y) {
			// A tap in the header band with x beyond width less the icon width and 10 counts as
			// handled but notifies no one. With width 300 and a 40 pixel icon, that means x > 250.
			if (closeBitmap!=null && y >= headerTop && y <= headerBottom && x > width-closeBitmap.getWidth()-10 ) {
				return true;
			}
			else {
				// The first item whose span contains y becomes selectedItem.
				for (TooltipItem item : items) {
					if (item.onClicked(x, y)) {
						selectedItem = item;
						
						if (listener != null) {
							
							// Item-click listeners first get the item and its index, and then
							// every listener gets the general click.
							if (listener instanceof TooltipItemClickListener) {
								TooltipItemClickListener itemClickListener = (TooltipItemClickListener) listener;
								itemClickListener.onTooltipItemClicked(this, item, items.indexOf(item));
							}

							listener.onTooltipClicked(this);
						}
						
						return true;
					}
				}
			}
		}
    	
    	return false;    	
	}
	
	@Override
	public void setHeader(String header) {
        if (closeBitmap == null) {
            super.setHeader(header);
        }
        else {
            this.header = header;

            if (header == null) {
                headerLines = null;
            }
            else {
                headerLines = TextHelper.wrapText(header, headerPaint, maxWidth - closeBitmap.getWidth());
            }

            determineRequiredDimensions();
        }
    }
}
