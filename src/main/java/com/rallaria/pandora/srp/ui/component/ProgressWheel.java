/*
 * Draws a circular progress indicator: a translucent white full ring with a red arc swept over it.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc of progress over it, drawn clockwise from the top.
 */
public class ProgressWheel extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int degrees;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels, e.g. 12 px on a density-3 screen; both paints share
        // this width.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{track, arc}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        track.setColor(0x80FFFFFF);
        arc.setColor(0xFFFF3B30);
    }

    /** Progress in degrees, 0 to 359. */
    public void setProgress(int degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the stroke so that the stroke, which is centred on the oval's edge, is
        // not clipped by the view bounds.
        float inset = arc.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, track);
        // Angle 0 is three o'clock, so -90 starts at the top; setProgress(90) sweeps clockwise
        // from there to three o'clock.
        canvas.drawArc(bounds, -90, degrees, false, arc);
    }
}
