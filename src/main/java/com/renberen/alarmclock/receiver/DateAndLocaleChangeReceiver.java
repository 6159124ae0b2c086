/*
 * Wraps a BroadcastReceiver in a register and unregister pair for date, clock, time-zone and
 * locale change broadcasts, and leaves onReceive abstract. Calls must be paired on the same
 * context: register adds the receiver with its filter, and unregister removes it.
 */
package com.renberen.alarmclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the date, time, time-zone and locale changes between register and unregister.
 * Subclasses decide what to redraw in onReceive.
 */
public abstract class DateAndLocaleChangeReceiver extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        // Context.unregisterReceiver throws IllegalArgumentException when this receiver is not
        // registered, so call it only after register.
        context.unregisterReceiver(this);
    }
}
