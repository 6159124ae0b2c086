/*
 * Dismisses an alarm only after the user shakes the device a set number of times. Each detected
 * shake counts down the number shown on screen, and the sensor listener stops when the activity is
 * destroyed.
 */
package com.renberen.alarmclock.activity;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alarm.ShakeDetector;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

public class ShakeAlarmNotification extends BaseAlarmNotification {
    private ShakeDetector shakeDetector;
    private int shakesLeft;

    private static void startAnimation(ImageView animView) {
        AnimationDrawable anim = (AnimationDrawable) animView.getDrawable();
        anim.start();
    }

    /**
     * Each callback from the detector removes exactly one shake, whatever shakeCount holds.
     * Reaching zero dismisses the alarm; otherwise the label shows the new remainder.
     */
    private void onShake(AlertDialog dialog, Alarm alarm, TextView tvAlarmDesc, int shakeCount) {
        shakesLeft--;

        if (shakesLeft == 0) {
            dismissAlarm(dialog, alarm);
        } else {
            tvAlarmDesc.setText(getString(R.string.shake_count, shakesLeft));
        }
    }

    @Override
    protected void bindDialog(AlertDialog dialog, Alarm alarm) {
        // start animation
        final ImageView animView = dialog.findViewById(R.id.alarm_anim);
        // Deferred to the view's message queue instead of starting during binding.
        animView.post(() -> startAnimation(animView));

        // Shake level 1 needs 20 shakes and level 2 needs 30; level 0 gives 10.
        shakesLeft = 10 + (alarm.getShakeLevel() * 10);

        // show remaining shakes to user
        TextView tvAlarmDesc = dialog.findViewById(R.id.tv_alarm_desc);
        tvAlarmDesc.setText(getString(R.string.shake_count, shakesLeft));

        shakeDetector = new ShakeDetector(this, shakes -> onShake(dialog, alarm, tvAlarmDesc, shakes));
        shakeDetector.start();
    }

    @Override
    protected void onDestroy() {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }

        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_shake_alarm;
    }
}
