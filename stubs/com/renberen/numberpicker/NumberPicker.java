package com.renberen.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Replacement for the maker's number picker, built on the platform NumberPicker.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface ScrollListener {
        /**
         * scrollState 1 means the user is scrolling by touch.
         */
        void onScrollStateChange(NumberPicker view, int scrollState);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows each value through a String.format pattern such as "%02d".
     */
    public void setFormatter(String format) {
        setFormatter(value -> String.format(Locale.getDefault(), format, value));
    }

    public void setOnScrollListener(ScrollListener listener) {
        super.setOnScrollListener((view, scrollState) -> listener.onScrollStateChange(this, scrollState));
    }
}
