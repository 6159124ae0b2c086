/*
 * Keeps the text view square by passing one measure spec as both width and height, chosen as the
 * larger of the two incoming specs.
 */
package com.renberen.alarmclock.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SquareTextView extends AppCompatTextView {

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compares the packed spec ints, so the mode bits dominate: EXACTLY beats AT_MOST (whose
        // int is negative) whatever the sizes, and with equal modes the larger size wins.
        int newMeasureSpec = widthMeasureSpec > heightMeasureSpec ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

}
