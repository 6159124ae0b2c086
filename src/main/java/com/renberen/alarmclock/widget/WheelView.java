/*
 * Shows a list of strings in a NumberPicker by setting its displayed values, so the picker value
 * is an index into them. The minimum stays at 0, so value and index always match.
 */
package com.renberen.alarmclock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Arrays;
import java.util.List;

/**
 * A scrolling wheel of text items, built on the platform NumberPicker's displayed values.
 */
public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items) {
        // Max is the last index, so a 3-item list gives values 0 to 2.
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[0]));
    }

    /**
     * An item that is not listed leaves the selection as it is.
     */
    public void setSelectedItem(String item) {
        int index = Arrays.asList(getDisplayedValues()).indexOf(item);
        if (index != -1) {
            setValue(index);
        }
    }

    public String getSelectedItem() {
        return getDisplayedValues()[getValue()];
    }
}
