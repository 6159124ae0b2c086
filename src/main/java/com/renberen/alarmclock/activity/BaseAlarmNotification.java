/*
 * Shows a ringing alarm as a dialog over the lock screen and turns the user's snooze or dismiss
 * into database and scheduling changes. Subclasses supply the dialog layout and bind its dismiss
 * control. onCreate is final, so setup, player start, dialog build and bindDialog always run in
 * that order. The from_alarm_service intent extra picks the mode: when set, no local player is
 * made, the dialog cannot be cancelled, and snooze and dismiss save the alarm and call
 * AlarmService. When clear, the sound plays here and both actions only close the dialog. Any close
 * of the dialog ends in openAppOnDismiss, which finishes the activity.
 */
package com.renberen.alarmclock.activity;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.alarm.AlarmDatabase;
import app.alarm.AlarmPlayer;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.service.AlarmService;

import java.util.Calendar;

public abstract class BaseAlarmNotification extends BaseActivity {

    private AlarmPlayer alarmPlayer;
    private boolean fromAlarmService;

    /**
     * Runs on every dialog close. It starts the alarm's chosen app when the package manager has a
     * launch intent for it, clearing that app's task. A null intent or a thrown exception skips
     * the launch, and the activity finishes either way.
     */
    private void openAppOnDismiss(Alarm alarm, DialogInterface dialogInterface) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(
                    alarm.getAutoStartApp());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void snoozeAlarm(Alarm alarm, AlertDialog dialog, View view) {
        if (fromAlarmService) {
            // The next snooze time is now plus the snooze duration, converted from minutes to
            // milliseconds: a 5-minute snooze adds 5 * 1000 * 60 = 300000 ms.
            alarm.setNextSnooze(Calendar.getInstance().getTimeInMillis() + alarm.getSnoozeDuration() * 1000 * 60);
            AlarmDatabase.getInstance(getApplicationContext()).update(alarm);
            AlarmService.startAlarm(getApplicationContext(), alarm.getId(), false);
        }
        dialog.dismiss();
    }

    protected final void dismissAlarm(AlertDialog dialog, Alarm alarm) {
        if (fromAlarmService) {
            // A dismissed alarm keeps no pending snooze, and an alarm with repeat 0 is one-shot,
            // so it is switched off before saving.
            alarm.setNextSnooze(0);
            if (alarm.getRepeat() == 0) {
                alarm.setEnabled(false);
            }
            AlarmDatabase.getInstance(this).update(alarm);
            // Only a repeating alarm that is still enabled is scheduled again; every other case
            // gets a dismiss call to the service.
            if (alarm.getRepeat() > 0 && alarm.isEnabled()) {
                AlarmService.startAlarm(this, alarm.getId(), true);
            } else {
                AlarmService.dismissAlarm(this, alarm.getId());
            }
        }
        dialog.dismiss();
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        try {
            // The wallpaper serves as the window background; a failure to read it is logged and
            // the default background stays.
            getWindow().setBackgroundDrawable(WallpaperManager.getInstance(this).getDrawable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Alarm alarm = Alarm.fromIntent(getIntent());
        fromAlarmService = getIntent().getBooleanExtra("from_alarm_service", false);
        // Only outside service mode does this activity play the alarm itself, looping, with the
        // alarm's volume, fade-in and vibration settings.
        if (!fromAlarmService) {
            alarmPlayer = new AlarmPlayer(this);
            alarmPlayer.setMaxVolume(alarm.getVolume());
            alarmPlayer.setFadeIn(alarm.isIncreaseVolume());
            alarmPlayer.setLooping(true);
            alarmPlayer.setVibrate(alarm.isVibration());
            alarmPlayer.play(alarm.getSoundUri(this));
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(getLayoutId())
                .setCancelable(!fromAlarmService)
                .setOnDismissListener(dialogInterface -> openAppOnDismiss(alarm, dialogInterface))
                .show();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alarm_dialog_bg);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On screens at most 800 px tall, the dialog is stretched to the screen width minus 16 dp;
        // at density 1.5 on a 480 px wide screen that is 480 - 24 = 456 px.
        if (metrics.heightPixels <= 800) {
            int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics));
            int width = metrics.widthPixels - margin;
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        final TextView tvLabel = dialog.findViewById(R.id.tv_alarm_label);
        final String label = alarm.getLabel();
        // TextUtils.isEmpty covers both null and empty labels, and either one hides the label row.
        if (TextUtils.isEmpty(label)) {
            tvLabel.setVisibility(View.GONE);
        } else {
            tvLabel.setText(label);
        }

        // The snooze button is hidden when the snooze duration is zero or less, so snoozeAlarm
        // only runs for a positive duration.
        if (alarm.getSnoozeDuration() > 0) {
            dialog.findViewById(R.id.btn_snooze_alarm).setOnClickListener(view -> snoozeAlarm(alarm, dialog, view));

        } else {
            dialog.findViewById(R.id.btn_snooze_alarm).setVisibility(View.GONE);
        }
        bindDialog(dialog, alarm);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Called last in onCreate, after the label and snooze button are set, with the dialog already
     * shown and the alarm read from the intent.
     */
    protected abstract void bindDialog(AlertDialog dialog, Alarm alarm);

    @Override
    protected void onDestroy() {
        // alarmPlayer exists only when not started by the service, so the same flag guards
        // its release.
        if (!fromAlarmService) {
            alarmPlayer.release();
        } else {
            addAdCallback(null);
        }
        super.onDestroy();
    }
}
