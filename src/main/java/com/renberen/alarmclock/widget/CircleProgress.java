/*
 * Draws a progress ring with a centred label on a plain View. setProgress stores the value and
 * invalidates, so onDraw repaints. One Paint serves both drawings: its stroke width sizes the ring
 * and its inset, and onDraw switches its style to stroke for the arc and to fill for the text.
 */
package com.renberen.alarmclock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.alarm.AlarmUtils;

/**
 * A ring filled clockwise from the top to the progress, 0 to 100. It starts full.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 100;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFB300);
        paint.setStrokeWidth(AlarmUtils.dpToPx(context, 8));
        paint.setTextSize(AlarmUtils.dpToPx(context, 18));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so half its width falls outside it; insetting
        // by that half keeps the ring inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        // -90 degrees is twelve o'clock. The sweep is a fraction of a full turn, so progress 25
        // gives 90 degrees, a quarter ring.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
        // The word tells the user what to do with the ring.
        paint.setStyle(Paint.Style.FILL);
        // A baseline at half of height plus text size roughly centres the glyphs vertically, and
        // CENTER alignment centres them on x.
        canvas.drawText("Hold", getWidth() / 2f, (getHeight() + paint.getTextSize()) / 2, paint);
    }
}
