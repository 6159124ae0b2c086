/*
 * Dismisses the alarm only after the user keeps a finger on a circular progress view for two full
 * seconds, with the ring draining as the hold goes on. A CountDownTimer drives both the ring and
 * the final dismissAlarm call, and the touch listener starts it on press and cancels it on an
 * early release.
 */
package com.renberen.alarmclock.activity;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.widget.CircleProgress;

public class ButtonHoldingAlarmNotification extends BaseAlarmNotification {

    @Override
    protected void bindDialog(AlertDialog dialog, Alarm alarm) {
        final CircleProgress circleProgress = dialog.findViewById(R.id.circle_progress);
        final CountDownTimer timer = new CountDownTimer(2000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Maps the remaining time to a 0 to 100 scale: 2000 ms left gives 100, 1500 gives
                // 75 and 50 gives 2.
                circleProgress.setProgress((int) (millisUntilFinished / 20));
            }

            @Override
            public void onFinish() {
                dismissAlarm(dialog, alarm);
            }
        };
        circleProgress.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each press records when it began, so the release can tell whether the
                        // full two seconds passed.
                        downTime = System.currentTimeMillis();
                        timer.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release or a cancelled press before 2000 ms cancels the timer and
                        // refills the ring. A later release leaves dismissal to onFinish.
                        if (System.currentTimeMillis() - downTime < 2000) {
                            timer.cancel();
                            circleProgress.setProgress(100);
                        }
                        break;
                }
                // Returning true consumes every event, including the down, so the view keeps
                // receiving the up or cancel for the gesture.
                return true;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_button_holding_alarm;
    }
}
