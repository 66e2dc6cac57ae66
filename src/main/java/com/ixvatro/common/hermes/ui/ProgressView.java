/*
 * Draws a vertical bar of ten rounded boxes that fill from the bottom up as the progress goes from
 * 0 to 1. setProgress clamps the value and schedules a redraw, and onDraw turns it into a count of
 * filled boxes.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context) {
        super(context);
    }

    private float progress;

    private static final int NUMBER_OF_BOXES = 10;
    private static final int PADDING = 1;

    public float getProgress() {
        return progress;
    }
    int emptyBoxColor = 0xcc008dff;
    int filledBoxColor = 0xcc55fb55;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint;

		float height=getHeight();
        float width=getWidth();
        // Ten boxes share the height minus nine 1 px gaps: a height of 109 gives boxes 10 px high.
        float boxHeight = (height - (NUMBER_OF_BOXES - 1) * PADDING) / (float)NUMBER_OF_BOXES;
        float yPosition = PADDING;

        // Truncated: 0.75 fills 7 boxes, and only 1.0 fills all ten.
        int number = (int) (progress * NUMBER_OF_BOXES);

        for(int i = 0; i < NUMBER_OF_BOXES; i++) {
            paint = new Paint();

            // Boxes are drawn top down, so box i is filled when i >= 10 - number; with 7, boxes 3
            // to 9, the bottom seven, are filled.
            if(NUMBER_OF_BOXES - i > number) {
                paint.setColor(emptyBoxColor);
            } else {
                paint.setColor(filledBoxColor);
            }

            RectF rect = new RectF(PADDING, yPosition, width, yPosition + boxHeight);
            canvas.drawRoundRect(rect, 4, 4, paint);

            yPosition += boxHeight + PADDING;
        }
    }

    /**
     * Clamps to 0..1 (1.3 becomes 1, -0.2 becomes 0); postInvalidate allows calls from any thread.
     */
    public void setProgress(float progress) {
        if(progress < 0) {
            progress = 0;
        }
        this.progress = progress > 1 ? 1 : progress;

        postInvalidate();
    }
}
