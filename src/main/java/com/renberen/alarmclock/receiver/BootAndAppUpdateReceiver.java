/*
 * Hands each received broadcast to AlarmUtils.scheduleEnabledAlarms without checking the intent's
 * action, so every delivered broadcast leads to the same rescheduling.
 */
package com.renberen.alarmclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.AlarmUtils;

public class BootAndAppUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        AlarmUtils.scheduleEnabledAlarms(context);
    }
}
