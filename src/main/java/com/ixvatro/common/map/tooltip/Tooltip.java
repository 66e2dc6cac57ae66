/*
 * Draws a rounded speech-bubble tooltip on a Canvas, with a pointer running to a target point,
 * header lines, an optional separator and description lines, or a WebView in their place.
 * setHeader and setDescription wrap the text with TextHelper and the current paints, then
 * recompute width and height through determineRequiredDimensions. draw also does that measuring
 * when either value is still -1. draw centres the bubble above the given position. While a
 * maximize or minimize animation runs, draw steps animScale on each frame, asks the parent view to
 * redraw 15 ms later, and draws the content only once the target scale is reached. onClicked
 * hit-tests the position from the last draw and notifies the listener.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class Tooltip {
	/**
	 * Read once when the class loads. When it is set, header and description lines are
	 * right-aligned against the bubble's right edge instead of starting at the padded left corner.
	 */
	protected static boolean isRightToLeft = AppConfig.getInstance().Layout_RTL;
	
    protected Paint backgroundPaint;
    protected int backgroundColor = Color.WHITE;
    private Context context = null;
    
    /**
     * paddingLeft and paddingTop offset the content from the bubble's top-left corner in draw,
     * while paddingRight and paddingBottom are added to the measured size in
     * determineRequiredDimensions.
     */
    protected int paddingLeft = 10;
	protected int paddingRight = 20;
	protected int paddingTop = 5;
	protected int paddingBottom = 20;
	
    public Paint descriptionPaint;
	private int fontColorDescription = Color.GRAY;
	private int fontColorHeader = Color.BLACK;
	
    private float fontSizeDescription = 24;
    private float fontSizeHeader = 36;
    protected Paint headerPaint;
    
    /**
     * Stays -1 until measured, and -1 in either height or width makes draw measure before drawing.
     */
    protected int height = -1;
    private String htmlString = null;
    private Paint shadowPaint;
    
    protected Bitmap infoIcon = null;
	
	protected TooltipListener listener = null;
	
	/**
	 * Wrap width passed to TextHelper for both header and description lines.
	 */
	public int maxWidth = -1;
    protected View parent;
    
	/**
	 * Position passed to the last draw call; isClicked tests taps against it.
	 */
	protected int posX;	
	protected int posY;	
    /**
     * Added to animScale once per animated frame. Its sign decides the direction, for example 0.2
     * grows the bubble from 0 toward 1 and -0.2 shrinks it from 1 toward 0.
     */
    protected float scaleStep = 0.1f;
    /**
     * Bound to the looper of the thread that constructs the tooltip; animation frames post their
     * redraw requests through it.
     */
    protected final Handler animationHandler = new Handler();
    
    private Odv odv = null;
    /**
     * Current and final size factor of the bubble, where 1 means the full measured size.
     */
    protected float animScale = 1.0f;
    protected float animTargetScale = 1.0f;

    /**
     * Wrapped description lines, or null when no description is set.
     */
    protected ArrayList<String> descriptionLines = null;
    protected String header = null;
    private Bitmap stopIcon = null;
    
    /**
     * Canvas point the bubble's pointer reaches to; it is independent of posX and posY.
     */
    protected int targetX = 0;
    protected int targetY = 0;
    protected ArrayList<String> headerLines = null;
    /**
     * Unwrapped description, kept so refresh can wrap it again with new paints.
     */
    private String text;
    /**
     * When non-null, its content is drawn in place of header and description.
     */
    private WebView webView = null;
    protected int width = -1;
    private boolean printDescription=true;
    private boolean isHeaderSeparatorShown = true; 
    /**
     * Reused by drawHeader but only refreshed when a stop icon is set, so otherwise it stays empty
     * with centre 0 and header lines are not shifted.
     */
    private final Rect textBounds = new Rect();
    
    
    /**
     * Only sets up the paints; text, icons, target and WebView come later through setters.
     */
    public Tooltip(Context context, int maxWidth) {
    	this.context = context;
    	this.maxWidth = maxWidth;
        htmlString = "<html><body>$header<hr/>$content</body></html>";
        initPaint();
    }
    
    /**
     * The WebView created here is what draw renders in place of the text.
     */
    protected void initWebView(Context context){
    	webView = new WebView(context);
        webView.setBackgroundColor(Color.BLUE);
        webView.getSettings().setDefaultFixedFontSize(8);
    }
    
    public void aboutToHide() {
        // stub for derived classes
    }
    
    /**
     * Adds a 20 pixel gap plus one line height per description line to height, and widens width to
     * the widest line. It relies on determineHeaderDimensions having set height first. For
     * example, ascent -22 and descent 6 give 28 per line, so three lines add 20 + 84 = 104. With
     * no lines, nothing changes.
     */
    protected void determineDescriptionDimensions() {
        if (descriptionLines != null && descriptionLines.size() > 0) {
            height += 20;

            int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
            for (int i = 0; i < descriptionLines.size(); i++) {
                String line = descriptionLines.get(i);
                int w = (int) descriptionPaint.measureText(line);
                if (w > width) {
                    width = w;
                }
            }

            height += descriptionLines.size() * headerLineHeight;
        }
    }

    /**
     * Assigns rather than adds height, as lines times line height, and widens width to the widest
     * line. Each icon then adds 1.5 times its own width: a 100 pixel line with a 32 pixel info
     * icon gives 148. A stop icon taller than one line replaces the whole height with its own.
     */
    protected void determineHeaderDimensions() {
        if (headerLines != null) {
            int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            for (int i = 0; i < headerLines.size(); i++) {
                String line = headerLines.get(i);
                int w = (int) headerPaint.measureText(line);
                if (w > width) {
                    width = w;
                }
            }
            height = headerLines.size() * headerLineHeight;

            if (infoIcon != null) {
                width = (int) (width + infoIcon.getWidth() * 1.5);
            }
            if (stopIcon != null) {
                width = (int) (width + stopIcon.getWidth() * 1.5);

                if (stopIcon.getHeight() > headerLineHeight) {
                    height = stopIcon.getHeight();
                }
            }
        }
    }

    /**
     * Header must be measured before the description, because the header step assigns height while
     * the description step adds to it. Right and bottom padding are applied last.
     */
    protected void determineRequiredDimensions() {
        height = 0;
        width = 0;

        determineHeaderDimensions();
        determineDescriptionDimensions();

        width += paddingRight;
        height += paddingBottom;
    }
    
    public synchronized void draw(Canvas canvas, int posX, int posY) {
        if (height == -1 || width == -1) {
            determineRequiredDimensions();
        }

        this.posX = posX;
        this.posY = posY;

        // Scaled size; the bubble is centred on posX and its bottom edge sits 20 pixels above
        // posY.
        int w = (int) (width * animScale);
        int h = (int) (height * animScale);
        int x = posX - w / 2;
        int y = posY - h - 20;

        // The corner radius shrinks with the animation, from 10 at the target scale down to 0 at
        // scale 0. If animTargetScale is 0, as in startMinimize, the radius follows animScale
        // directly.
        int radius = animTargetScale != 0 ? (int) (10*(animScale/animTargetScale)) : (int) (10*animScale);

        // Outline traced clockwise from the top-left with rounded corners. Along the bottom edge
        // the path detours from the centre to the target point and back, rejoining one radius to
        // the left of the centre.
        Path p = new Path();
        p.moveTo(x, y + radius);
        p.cubicTo(x, y + radius, x, y, x + radius, y);
        p.lineTo(x + w - radius, y);
        p.cubicTo(x + w - radius, y, x + w, y, x + w, y + radius);
        p.lineTo(x + w, y + h - radius);
        p.cubicTo(x + w, y + h - radius, x + w, y + h, x + w - radius, y + h);
        p.lineTo(w / 2 + x, y + h); //TODO: richtige Dreieck-Breite
        p.lineTo(targetX, targetY);
        p.lineTo(w / 2 + x - radius, y + h);
        p.lineTo(x + radius, y + h);
        p.cubicTo(x + radius, y + h, x, y + h, x, y + h - radius);
        p.lineTo(x, y + radius);

        canvas.drawPath(p, backgroundPaint);

        // While the scale has not yet passed the target in the step's direction, advance one step
        // and request another redraw in 15 ms; the content is skipped on these frames.
        if ((scaleStep > 0 && animScale < animTargetScale) || (scaleStep < 0 && animScale > animTargetScale)) {
            animScale += +scaleStep;

            if (parent != null) {
                animationHandler.postDelayed(new Runnable() {
                    public void run() {
                        parent.postInvalidate();
                    }
                }, 15);
            }
        }
        else {
            // Snaps to the exact target, since repeated float steps can overshoot or fall short.
            animScale = animTargetScale;

            x += paddingLeft;
            y += paddingTop;
            if(webView != null){
            	drawWebView(canvas,x,y);
            }else{
            	
            	// Right-to-left text is aligned to the bubble's right edge, posX + w/2.
            	if(isRightToLeft){
        			y = drawHeaderRTL(canvas, posX+ w/2, y);
            	}else{
            		y = drawHeader(canvas, x, y);
            	}
           
            	// With the separator there are 5 pixels above it and 5 below; without it the gap
            	// is 15 pixels in all.
            	if(isHeaderSeparatorShown){
                	y += 5;
                	 drawHeaderSeparator(canvas, x, y);
                } else {
                	y += 10;
                }
                
                y +=5;
                
                // In right-to-left mode the description is drawn whatever isPrintDescription
                // returns.
                if(isRightToLeft){
                	drawDescriptionRTL(canvas, posX + w/2, y);
                } else if(isPrintDescription()){
                	drawDescription(canvas, x, y);
                }
            }
        }
    }

	/**
	 * Translates the canvas so the WebView paints from the content corner; save and restore keep
	 * that translation out of later drawing.
	 */
	private void drawWebView(Canvas canvas, int x, int y) {
		canvas.save();
		canvas.translate(x , y);
		this.webView.draw(canvas);
		canvas.restore();
	}

    /**
     * Each line may start with any mix of "_" (underline) and "#" plus six hex digits (colour),
     * and these prefixes are stripped before drawing. For example, "_#112233Text" draws "Text"
     * underlined in that colour. The paint is shared, so any change is undone after the line.
     */
    protected void drawDescription(Canvas canvas, int x, int y) {
        if (descriptionLines != null && descriptionLines.size() > 0) {
     		int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
                for (int i = 0; i < descriptionLines.size(); i++) {
                    // y is a baseline, advanced by one line height before each line.
                    y += headerLineHeight;
                    
                    
                    
                    String line = descriptionLines.get(i);
                    boolean formatChanged = false;
                    while(line.startsWith("_")||line.startsWith("#")){
                    	if(line.startsWith("_")){
	                    	descriptionPaint.setUnderlineText(true);
							line = line.substring(1);                   	
                    	}
                    	if(line.startsWith("#")){
                    		try{
                    			// The substring keeps the "#", as Color.parseColor expects. A line
                    			// shorter than 7 characters is removed whole.
                    			String color = line.substring(0, 7);
                    			descriptionPaint.setColor(Color.parseColor(color));
                    		}catch(Exception e){
                    			//ignore
                    		}
                    		// An unparsable colour keeps the current colour, but its characters
                    		// are still removed.
                    		line = line.substring(Math.min(7, line.length()));
                    	}
                    	formatChanged =true;
                    }
                    
                    
                    // A line equal to the localized text for the AdditionalInformation key is
                    // drawn underlined in a fixed colour.
                    if(line.equals(I18n.get("AdditionalInformation"))){
                    	descriptionPaint.setColor(Color.parseColor("#FD6500"));
                    	descriptionPaint.setUnderlineText(true);
                    	formatChanged =true;
                    }
                    
                    canvas.drawText(line, x, y, descriptionPaint);
                    // Restores the configured colour and removes the underline so the next line
                    // starts plain.
                    if(formatChanged){
                    	descriptionPaint.setColor(getFontColorDescription());
                    	descriptionPaint.setUnderlineText(false);
                    }
                }
        }
    }
    
    /**
     * Same prefix handling as drawDescription, but each line ends 10 pixels left of x. The width
     * is measured on the stored line, prefixes included, with the paint as set for that line.
     */
    protected void drawDescriptionRTL(Canvas canvas, int x, int y) {
        if (descriptionLines != null && descriptionLines.size() > 0) {
     		int headerLineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
                for (int i = 0; i < descriptionLines.size(); i++) {
                    y += headerLineHeight;
                    
                    
                    String line = descriptionLines.get(i);
                    boolean formatChanged = false;
                    while(line.startsWith("_")||line.startsWith("#")){
                    	if(line.startsWith("_")){
	                    	descriptionPaint.setUnderlineText(true);
							line = line.substring(1);                   	
                    	}
                    	if(line.startsWith("#")){
                    		try{
                    			// The substring keeps the "#", as Color.parseColor expects, the
                    			// same as in drawDescription. A line shorter than 7 characters is
                    			// removed whole.
                    			String color = line.substring(0, 7);
                    			descriptionPaint.setColor(Color.parseColor(color));
                    		}catch(Exception e){
                    			//ignore
                    		}
                    		line = line.substring(Math.min(7, line.length()));
                    	}
                    	formatChanged =true;
                    }
                    
                    
                    if(line.equals(I18n.get("AdditionalInformation"))){
                    	descriptionPaint.setColor(Color.parseColor("#FD6500"));
                    	descriptionPaint.setUnderlineText(true);
                    	formatChanged =true;
                    }
                    
        			int w = (int) descriptionPaint.measureText(descriptionLines.get(i));
                    canvas.drawText(line, x - 10 - w , y, descriptionPaint);
                    if(formatChanged){
                    	descriptionPaint.setColor(getFontColorDescription());
                    	descriptionPaint.setUnderlineText(false);
                    }
                }
        }
    }

    /**
     * Draws the stop icon at the top-left and shifts the text right by 1.3 of its width. Then it
     * draws each header line on its baseline and places the info icon near the right edge at the
     * top. Returns the last baseline, or the start y when there are no lines.
     */
    protected int drawHeader(Canvas canvas, int x, int y) {
    	int initY = y;
    	int initX = x;
    	
        if (stopIcon != null) {
        	canvas.drawBitmap(stopIcon, initX, initY, headerPaint);
    		x += (int) (stopIcon.getWidth() * 1.3);
        }
        
        if (headerLines != null) {
            int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            for (int i = 0; i < headerLines.size(); i++) {
                y += headerLineHeight;

                if (stopIcon != null) {
                    headerPaint.getTextBounds(headerLines.get(i), 0, headerLines.get(i).length(), textBounds);
                }
                
            	// With a stop icon, each line is shifted by the vertical centre of its own text
            	// bounds relative to the baseline.
            	canvas.drawText(headerLines.get(i), x, y + textBounds.exactCenterY() , headerPaint);
            	
            }
        }
        if (infoIcon != null) {
            // x already includes the stop icon shift. With x 10, width 300 and a 32 pixel icon,
            // the icon lands at 10 + 300 - 48 - 10 = 252.
            canvas.drawBitmap(infoIcon, x + width - (int) (infoIcon.getWidth() * 1.5)-10, initY, headerPaint);
        }
        return y;
    }
    /**
     * Right-aligns each header line to end 10 pixels left of x and draws no icons. Returns the
     * last baseline, or y unchanged without lines.
     */
    protected int drawHeaderRTL(Canvas canvas, int x, int y) {
        if (headerLines != null) {
            int headerLineHeight = (int) (-headerPaint.ascent() + headerPaint.descent());
            for (int i = 0; i < headerLines.size(); i++) {
                y += headerLineHeight;

                int w = (int) headerPaint.measureText(headerLines.get(i));
            	canvas.drawText(headerLines.get(i), x - w-10, y , headerPaint);
            	
            }
            return y;
        }else
    	return y;
    }

    protected void drawHeaderSeparator(Canvas canvas, int x, int y) {
    	// Starts at the content x and spans the measured width less 20.
    	canvas.drawLine(x, y, x + width - 20, y, headerPaint);
    }

    /**
	 * @return the fontColorDescription
	 */
	public int getFontColorDescription() {
		return fontColorDescription;
	}

	/**
	 * @return the fontColorHeader
	 */
	public int getFontColorHeader() {
		return fontColorHeader;
	}

	/**
	 * @return the fontSizeDescription
	 */
	public float getFontSizeDescription() {
		return fontSizeDescription;
	}


	/**
	 * @return the fontSizeHeader
	 */
	public float getFontSizeHeader() {
		return fontSizeHeader;
	}


	public String getHeader() {
        return header;
    }

    public int getHeight() {
        return height;
    }

    public TooltipListener getListener() {
        return listener;
    }

    public  Odv getOdv() {
        return odv;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    /**
     * draw advances by scaleStep each frame, so the step must point from fromScale toward toScale;
     * otherwise draw snaps to toScale on the next frame.
     */
    public void initAnimation(float fromScale, float toScale, float scaleStep) {
        animScale = fromScale;
        animTargetScale = toScale;
        this.scaleStep = scaleStep;

        if (parent != null) {
            parent.postInvalidate();
        }
    }
    
    /**
     * Rebuilds all three paints from the current colour and size fields. Those setters therefore
     * take effect only after this runs, for example through refresh.
     */
    protected void initPaint() {
    	headerPaint = new Paint();
        headerPaint.setAntiAlias(true);
        headerPaint.setColor(fontColorHeader);
        headerPaint.setTextSize(fontSizeHeader);
        
        descriptionPaint = new Paint();
        descriptionPaint.setAntiAlias(true);
        descriptionPaint.setColor(fontColorDescription);
        descriptionPaint.setTextSize(fontSizeDescription);
        
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(5);
        // The shadow has radius 5 and no offset, so it surrounds the bubble evenly.
        backgroundPaint.setShadowLayer(5, 0, 0, 0x88000000);
    }
    
    protected boolean isClicked(int x, int y) {
        // Tests a box of full unscaled width centred on posX and full height ending at posY; the
        // edges count as inside.
        return (posX - width / 2 <= x && x <= posX + width / 2 && posY - height <= y && posY >= y);
    }

    /**
     * Returns true for any hit, with or without a listener.
     */
    public boolean onClicked(int x, int y) {
    	boolean result = false;

    	if (isClicked(x, y)) {
            if (listener != null) {
                listener.onTooltipClicked(this);
            }
            
            result = true;
        }

        return result;
    }

    /**
     * Paints are rebuilt first so both texts are rewrapped and remeasured with the new sizes; each
     * setter measures again, and the last call covers both texts.
     */
    public void refresh() {
        initPaint();
        setHeader(header);
        setDescription(text);
        if (parent != null) {
            parent.postInvalidate();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        // Stored only; backgroundPaint picks it up at the next initPaint.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Wraps with descriptionPaint as it is now, then remeasures; a null text clears the lines.
     */
    public void setDescription(String text) {
        this.text = text;

        if (text == null) {
            descriptionLines = null;
        }
        else {
            descriptionLines = TextHelper.wrapText(this.text, descriptionPaint, maxWidth, false);       
        }

        determineRequiredDimensions(); 
    }

    /**
	 * @param fontColorDescription the fontColorDescription to set
	 */
	public void setFontColorDescription(int fontColorDescription) {
		// Used at once when restoring the colour after formatted description lines, but the
		// paint's base colour changes only at the next initPaint.
		this.fontColorDescription = fontColorDescription;
	}

	/**
	 * @param fontColorHeader the fontColorHeader to set
	 */
	public void setFontColorHeader(int fontColorHeader) {
		// Like the size setters, this takes effect only at the next initPaint.
		this.fontColorHeader = fontColorHeader;
	}

	/**
	 * @param fontSizeDescription the fontSizeDescription to set
	 */
	public void setFontSizeDescription(float fontSizeDescription) {
		this.fontSizeDescription = fontSizeDescription;
	}

	/**
	 * @param fontSizeHeader the fontSizeHeader to set
	 */
	public void setFontSizeHeader(float fontSizeHeader) {
		this.fontSizeHeader = fontSizeHeader;
	}

    /**
     * Wraps with headerPaint at maxWidth and remeasures the whole tooltip; a null header clears
     * the lines.
     */
    public void setHeader(String header) {
		this.header = header;

		if (header == null) {
			headerLines = null;
		}
		else {
			headerLines = TextHelper.wrapText(header, headerPaint, maxWidth);
		}

		determineRequiredDimensions();
	}

	public void setHeaderSeparatorShown(boolean isHeaderSeparatorShown) {
		this.isHeaderSeparatorShown = isHeaderSeparatorShown;
	}

	/**
	 * Icon setters do not remeasure, so the size includes an icon only if a text setter or refresh
	 * runs after it is set.
	 */
	public void setInfoIcon(Bitmap infoIcon) {
    	this.infoIcon = infoIcon;
    }

    public void setListener(TooltipListener listener) {
        this.listener = listener;
    }

    public void setOdv(Odv odv) {
        this.odv = odv;
    }

    public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setPadding(int padding) {
		this.paddingLeft = padding;
		this.paddingTop = padding;
		this.paddingRight = padding;
		this.paddingBottom = padding;
	}

	public void setStopIcon(Bitmap stopIcon) {
		this.stopIcon = stopIcon;
	}

	public void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * Grows the bubble from nothing to full size in steps of 0.2.
	 */
	public void startMaximize(View parent) {
	    this.parent = parent;
	    initAnimation(0.0f, 1.0f, 0.2f);
	}

	/**
	 * Shrinks the bubble from full size to zero in steps of 0.2.
	 */
	public void startMinimize(View parent) {
	    this.parent = parent;
	    initAnimation(1.0f, 0.0f, -0.2f);
	}

	/**
	 * Only left-to-right drawing checks this flag.
	 */
	public synchronized boolean isPrintDescription() {
		return printDescription;
	}

	public synchronized void setPrintDescription(boolean printDescription) {
		this.printDescription = printDescription;
	}


	/**
	 * @return the webView
	 */
	public WebView getWebView() {
		return webView;
	}


	/**
	 * @param webView the webView to set
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
