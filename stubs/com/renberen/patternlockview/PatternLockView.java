/*
 * Touches edit the pattern list and notify listeners: onCleared and onStarted on press, onProgress
 * per new dot, onComplete on lift; onDraw reads only that list and viewMode.
 */
package com.renberen.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the maker's pattern lock view: a square grid of dotCount × dotCount dots. A
 * finger drawn across it selects the dots it touches, in order. View mode 0 draws the path as
 * correct and 2 as wrong.
 */
public class PatternLockView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Point> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private int dotCount = 3;
    private int viewMode;
    private boolean inProgress;
    private float pathWidth;
    private float dotNormalSize;
    private float dotSelectedSize;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pathWidth = 3 * density;
        dotNormalSize = 6 * density;
        dotSelectedSize = 9 * density;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        invalidate();
    }

    /**
     * The int setters take pixels, while constructor defaults scale by density: the normal dot is
     * 12 px at density 2.
     */
    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
        invalidate();
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setPattern(int viewMode, List<Point> pattern) {
        this.pattern.clear();
        this.pattern.addAll(pattern);
        setViewMode(viewMode);
    }

    public List<Point> getPattern() {
        return new ArrayList<>(pattern);
    }

    public boolean isPatternInProgress() {
        return inProgress;
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = 0;
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addDotAt(event.getX(), event.getY());
                inProgress = false;
                for (PatternLockViewListener listener : listeners) {
                    listener.onComplete(getPattern());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A touch selects the dot whose cell it falls in when it is within 40% of a cell from the
     * dot's centre. Dots already in the pattern are skipped.
     */
    private void addDotAt(float x, float y) {
        float cellWidth = (float) getWidth() / dotCount;
        float cellHeight = (float) getHeight() / dotCount;
        // On a 300×300 view with 3 dots, cells are 100 px and radius 40: a touch at (130,150) lies
        // 20 px from dot (1,1) and selects it.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || row < 0 || column >= dotCount || row >= dotCount) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = 0.4f * Math.min(cellWidth, cellHeight);
        Point dot = new Point(column, row);
        if (dx * dx + dy * dy <= radius * radius && !pattern.contains(dot)) {
            pattern.add(dot);
            invalidate();
            for (PatternLockViewListener listener : listeners) {
                listener.onProgress(getPattern());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (float) getWidth() / dotCount;
        float cellHeight = (float) getHeight() / dotCount;
        // Any mode other than 2 gets mode 0's colour.
        int pathColor = viewMode == 2 ? 0xFFE53935 : 0xFF43A047;
        paint.setColor(pathColor);
        paint.setStrokeWidth(pathWidth);
        for (int i = 1; i < pattern.size(); i++) {
            Point a = pattern.get(i - 1);
            Point b = pattern.get(i);
            canvas.drawLine((a.x + 0.5f) * cellWidth, (a.y + 0.5f) * cellHeight,
                    (b.x + 0.5f) * cellWidth, (b.y + 0.5f) * cellHeight, paint);
        }
        for (int row = 0; row < dotCount; row++) {
            for (int column = 0; column < dotCount; column++) {
                boolean selected = pattern.contains(new Point(column, row));
                paint.setColor(selected ? pathColor : 0xFFFFFFFF);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight,
                        (selected ? dotSelectedSize : dotNormalSize) / 2, paint);
            }
        }
    }
}
