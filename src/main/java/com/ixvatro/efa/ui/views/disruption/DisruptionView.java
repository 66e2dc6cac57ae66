package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

/**
 * Class that provides an custom view for a {@link Note} object,
 * as well as an interface to interact with this view on touch events.
 * 
 * Touching a {@link DisruptionView} object allows the user to view
 * additional information about the object.
 */
public class DisruptionView extends MdvCustomView {
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	private Paint textPaint;
	private Paint discreetPaint;
	private Note note;
	private boolean isMinimized = true;
	private float touchX;
	private float touchY;
	private boolean wasMoved = false;

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this {@link MdvCustomView}.
	 * @param attrs {@link AttributeSet}-object this view is embedded in.
	 */
	public DisruptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The style attribute is read as a typed-array resource: index 0 is the bold colour, 1 the
		// discreet colour, 2 the bold size and 3 the discreet size. Missing entries fall back to
		// red and 20/16.
		int style = attrs.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		initPaint();
	}

	/**
	 * Constructs a new instance of this class.
	 * @param context Android context required to display this {@link MdvCustomView}.
	 * @param note The {@link Note}-object contained by this view.
	 * @param defStyle The style-object defining how the text in this view will be displayed.
	 */
	public DisruptionView(Context context, Note note, int defStyle) {
		super(context, null, defStyle);
		this.context = context;
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		this.note = note;
		initPaint();
	}

	/**
	 * Draws this view onto the given Canvas with a given width.
	 * @param canvas {@link Canvas}-object this view will draw itself to.
	 * @param width Width of the {@link Canvas} that is required to draw this view.
	 * @return The height of this view.
	 */
	private int drawDisruption(Canvas canvas, int width) {
		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();
		try {
			int relevantLinesWidth = 0;
			int textFontHeight = (int) (-textPaint.ascent()
					+ textPaint.descent());
			yPos += textFontHeight;

			// Concerned lines are shown once per name, and lines without a name are skipped.
			ArrayList<String> usedLineNames = new ArrayList<String>();
			for (int i = 0; i < note.getConcernedLines().size(); i++) {
				Line l = note.getConcernedLines().get(i);
				if (l.getName() != null
						&& !usedLineNames.contains(l.getName())) {
					int concernedLineNameWidth = (int) discreetPaint
							.measureText(l.getName());
					Bitmap b = ImageHelper.getLineIcon(
							getContext(), l.getName(), null, l.getMotType());
					// -5 cancels the 5 px icon gap below, so a line without an icon adds no
					// spacing.
					int iconWidth = -5;
					if (b != null)
						iconWidth = b.getWidth();

					// A new row is started only if the label would fit on an empty row. A label
					// wider than the full width stays on the current row.
					if (relevantLinesWidth + iconWidth + 5
							+ concernedLineNameWidth > width
							&& iconWidth + 5 + concernedLineNameWidth <= width) {
						relevantLinesWidth = 0;
						yPos += textFontHeight;
					}

					if (b != null) {
						if (canvas != null) {
							// This centres the icon on the text row. For example, a font height of
							// 20 and an icon height of 30 move the icon up 5 px more than the text
							// top.
							int top = (int) (yPos - textFontHeight - (b
									.getHeight() - textFontHeight) / 2
									+ textPaint.descent());
							canvas.drawBitmap(b, xPos + relevantLinesWidth,
									top, textPaint);
						}
						relevantLinesWidth += b.getWidth() + 5;
					}

					if (canvas != null)
						canvas.drawText(l.getName(), xPos + relevantLinesWidth,
								yPos, discreetPaint);

					relevantLinesWidth += concernedLineNameWidth + 10;
					usedLineNames.add(l.getName());
				}
			}
			ArrayList<String> textRows;
			// The header must not be null. It is shortened to 50 characters when minimized and to
			// 80 when expanded, with "(...)" added, but only when the note has body text.
			String s = note.getHeader();
			if (isMinimized) {
				if (note.getText() != null && note.getText().length() > 0
						&& s.length() > 50) {
					s = s.substring(0, 50) + "(...)";
				}
			} else {
				if (note.getText() != null && note.getText().length() > 0
						&& s.length() > 80) {
					s = s.substring(0, 80) + "(...)";
				}
			}
			// The first header row gets the width left after the line labels. Following rows get
			// the full width, and relevantLinesWidth is reset for them.
			textRows = TextHelper.wrapText(s, textPaint, width - xPos
					- relevantLinesWidth, width);
			for (int i = 0; i < textRows.size(); i++) {
				if (canvas != null) {
					canvas.drawText(textRows.get(i), xPos + relevantLinesWidth,
							yPos, textPaint);
				}
				// yPos advances only between rows, so the last row leaves yPos on its own
				// baseline.
				if (i < textRows.size() - 1) {
					yPos += textFontHeight;
					relevantLinesWidth = 0;
				}
			}
			relevantLinesWidth = 0;
			if (!isMinimized) {
				yPos += textFontHeight;
				// The body is treated as HTML and reduced to plain text before wrapping.
				String text = Html.fromHtml(note.getText()).toString();
				textRows = TextHelper.wrapText(text, discreetPaint, width
						- xPos - relevantLinesWidth, width);
				for (int i = 0; i < textRows.size(); i++) {
					if (canvas != null)
						canvas.drawText(textRows.get(i), xPos
								+ relevantLinesWidth, yPos, discreetPaint);
					if (i < textRows.size() - 1) {
						yPos += textFontHeight;
					}
				}
			}
			// 10 px bottom spacing below the last row.
			yPos += 10;
		} catch (Exception ex) {
			// After an exception, the height reached so far is returned, so a partial layout gives
			// a shorter view.
			MDVLogger.e("DisruptionView", ex.getMessage(), ex);
		}
		return yPos;
	}

	/**
	 * @return The {@link Note}-object contained by this view.
	 */
	public Note getNote() {
		return note;
	}

	protected void initPaint() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorBold);
		textPaint.setTextSize(fontSizeBold);

		discreetPaint = new Paint();
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);
	}

	/**
	 * Checks, whether this view is rendered in its minimized state or not.
	 * @return Returns 'true', if this view is currently minimized, 
	 * returns 'false' if expanded.
	 */
	public boolean isMinimized() {
		return isMinimized;
	}

	/**
	 * Measures the required height of this view given a set of {@link MeasureSpec}-parameters.
	 * @param measureSpec The set of {@link MeasureSpec}-parameters to parse.
	 * @param width The width of this view.
	 * @return The required height given the {@link MeasureSpec}-parameters.
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// 5 px are added to the computed content height.
			result = drawDisruption(null, width) + 5;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Measures the required width of this view given a set of {@link MeasureSpec}-parameters.
	 * @param measureSpec The set of {@link MeasureSpec}-parameters to parse.
	 * @return The required width given the {@link MeasureSpec}-parameters.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The preferred width is the header on one line plus horizontal padding. The body text
			// does not affect the width.
			result = (int) textPaint.measureText(note.getHeader())
					+ getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The drawing width is the right edge of the clip bounds.
		int width = canvas.getClipBounds().right;
		drawDisruption(canvas, width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);
			setMeasuredDimension(w, h);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
			wasMoved = false;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!wasMoved) {
				// Only a tap toggles the state, meaning the finger stayed within 20 px. The height
				// changes, so both a redraw and a relayout are needed.
				isMinimized = !isMinimized;
				postInvalidate();
				requestLayout();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moving more than 20 px on either axis since ACTION_DOWN turns the gesture into a
			// move, and releasing it does not toggle.
			if (Math.abs(touchX - event.getX()) > 20
					|| Math.abs(touchY - event.getY()) > 20) {
				wasMoved = true;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Defines, if this view is going to rendered as a minimized view.
	 * @param isMinimized Flag whether this note is minimized or not. 
	 * 'true' for a minimized view, 'false' for expanded.
	 */
	public void setMinimized(boolean isMinimized) {
		this.isMinimized = isMinimized;
	}

	/**
	 * Defines the {@link Note}-object contained by this view.
	 * @param note The {@link Note}-object to be set.
	 */
	public void setNote(Note note) {
		this.note = note;
	}
}
