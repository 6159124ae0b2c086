/*
 * Shows a plain alarm dialog whose dismiss button calls dismissAlarm and whose alarm image starts
 * its frame animation.
 */
package com.renberen.alarmclock.activity;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

public class NormalAlarmNotification extends BaseAlarmNotification {
    private void onDismissClick(AlertDialog alertDialog, Alarm alarm, View view) {
        dismissAlarm(alertDialog, alarm);
    }

    private static void startAnimation(ImageView imageView) {
        ((AnimationDrawable) imageView.getDrawable()).start();
    }

    @Override
    protected void bindDialog(final AlertDialog alertDialog, final Alarm alarm) {
        alertDialog.findViewById(R.id.btn_dismiss_alarm).setOnClickListener(view -> onDismissClick(alertDialog, alarm, view));
        final ImageView imageView = alertDialog.findViewById(R.id.alarm_anim);
        // The start is posted to a later pass of the UI thread, after bindDialog returns. The
        // image's drawable must be an AnimationDrawable, or the cast throws.
        imageView.post(() -> startAnimation(imageView));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_normal_alarm;
    }
}
