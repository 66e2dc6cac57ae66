/*
 * A Drawable that fills its bounds with the given color at reduced alpha and draws a white
 * triangular notch cut into the middle of the right edge. Both paints and the path are built once
 * in the constructor and reused on every draw.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TicketBackgroundShape extends Drawable
{

    private final Paint paint;
    private final Paint backgroundPaint;
    private final Path backgroundPath;
    private final Rect bounds;

    public TicketBackgroundShape(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // setAlpha runs after setColor, so it replaces the color's own alpha with 200 out of 255.
        paint.setAlpha(200);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        backgroundPath = new Path();
        bounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {
        // copyBounds writes into the reused Rect, so draw allocates nothing. The fill starts at
        // 0,0 and does not use bounds.left or bounds.top.
        copyBounds(bounds);

        canvas.drawRect(0, 0, bounds.right, bounds.bottom, paint);
        // white notch triangle on the right edge
        backgroundPath.reset();
        // With right 300 and bottom 100, the triangle is (300,20), (300,80), (280,50). That is a
        // notch 20 pixels deep spanning the middle 60% of the height.
        backgroundPath.moveTo(bounds.right, 0.2f * bounds.bottom);
        backgroundPath.lineTo(bounds.right, 0.8f * bounds.bottom);
        backgroundPath.lineTo(bounds.right - 20, 0.5f * bounds.bottom);
        backgroundPath.close();
        canvas.drawPath(backgroundPath, backgroundPaint);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
