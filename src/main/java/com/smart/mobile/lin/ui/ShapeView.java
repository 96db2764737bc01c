/*
 * Draws a PIN key as a circle behind its text: an outlined ring normally, a filled circle when
 * pressed or tinted, and faint when dimmed.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** One key of the PIN pad: its digit (the layout's text) on a round key shape. */
public class ShapeView extends TextView {
    private static final int RING_COLOR = 0xFFB0BEC5, PRESS_COLOR = 0xFF29B6F6, TINT_COLOR = 0xFF5C6BC0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tinted;
    private boolean dimmed;

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring stroke is 3 dp in pixels, so 6 px at density 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDigit(int digit) {
        setText(String.valueOf(digit));
    }

    public void setTinted(boolean tinted) {
        this.tinted = tinted;
        invalidate();
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Repaints on press changes, because onDraw picks its fill and color from isPressed.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(isPressed() || tinted ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(isPressed() ? PRESS_COLOR : tinted ? TINT_COLOR : RING_COLOR);
        if (dimmed) {
            // Must come after setColor, which would otherwise replace this alpha with the color's
            // own.
            paint.setAlpha(0x60);
        }
        // The stroke width is taken off so the ring stays inside the view: an 80 x 60 key with a 6
        // px stroke gets a radius of 24.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        super.onDraw(canvas);
    }
}
