/*
 * Draws a half circle resting on the bottom of the view: a faint full track, the same arc in amber
 * swept in proportion to progress over max, and a filled dot at the lit arc's end. setMax and
 * setProgress only store a value and invalidate, and all geometry is worked out again in each
 * onDraw from the current size.
 */
package com.bridatro.live.weather.forecast.widget.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The daylight arc: a half circle from sunrise on the left to sunset on the right, lit up to the
 * part of the day that has passed, with the sun at its end.
 */
public class CircularSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke of 4 dp, which also sizes the inset and the dot in onDraw.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped against the max at call time, so set max first. A smaller max set later does not
        // clamp the stored progress again.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Three stroke widths (12 dp) of margin. The dot's radius is half of this, so the dot
        // stays inside the view.
        float inset = paint.getStrokeWidth() * 3;
        float radius = Math.min(getWidth() / 2f, getHeight()) - inset;
        // The circle's center sits inset / 2 above the bottom edge, so only its upper half falls
        // inside the view.
        oval.set(getWidth() / 2f - radius, getHeight() - radius - inset / 2, getWidth() / 2f + radius, getHeight() + radius - inset / 2);
        // Progress 50 of max 100 gives a sweep of 90 degrees, so the lit arc ends at the top.
        float sweep = 180f * progress / max;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x66FFFFFF);
        canvas.drawArc(oval, 180, 180, false, paint);
        paint.setColor(0xFFFFC107);
        canvas.drawArc(oval, 180, sweep, false, paint);
        // Angle 180 is the arc's left end and sweeps run clockwise on screen. For a sweep of 90,
        // cos 270° is 0 and sin is -1, which puts the dot at the top of the circle.
        double angle = Math.toRadians(180 + sweep);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) (oval.centerX() + radius * Math.cos(angle)), (float) (oval.centerY() + radius * Math.sin(angle)), inset / 2, paint);
    }
}
