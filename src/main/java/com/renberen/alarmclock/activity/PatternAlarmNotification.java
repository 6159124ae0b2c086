/*
 * Makes the user copy a randomly generated lock pattern to dismiss the alarm. bindDialog sizes
 * both lock views from the alarm's pattern lock level, sets up a PatternGenerator to match, and
 * shows a generated pattern on the sample view. When the user completes a drawing, patternsMatch
 * compares it with the sample both forward and reversed. A match sets view mode 0 and dismisses
 * the alarm after 200 ms; a miss sets mode 2 and clears the drawing after 500 ms unless a new one
 * has started. Touching the sample replaces it, which changes what the next attempt is compared
 * against.
 */
package com.renberen.alarmclock.activity;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.patternlockview.PatternGenerator;
import com.renberen.patternlockview.PatternLockView;
import com.renberen.patternlockview.PatternLockViewListener;

import java.util.Collections;
import java.util.List;

import app.alarm.AlarmUtils;

public class PatternAlarmNotification extends BaseAlarmNotification {
    // Shows a new sample pattern when the sample is touched
    private static boolean onSampleTouch(PatternLockView samplePatternLockView, PatternGenerator generator, View view, MotionEvent motionEvent) {
        // Only a press makes a new pattern. Returning true for every event consumes it, so the
        // sample view never handles touches itself and cannot be drawn on.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            samplePatternLockView.setPattern(0, generator.generate());
            return true;
        }
        return true;
    }

    /**
     * Compares the lists index by index with Point.equals, so both coordinates must agree at every
     * position. Lists of different length never match.
     */
    private boolean isSamePattern(List<Point> expected, List<Point> drawn) {
        if (expected.size() != drawn.size()) {
            return false;
        }
        for (int i = 0; i < expected.size(); i++) {
            if (!expected.get(i).equals(drawn.get(i))) {
                return false;
            }
        }
        return true;
    }

    // A pattern drawn in reverse order is accepted as well
    private boolean patternsMatch(List<Point> expected, List<Point> drawn) {
        // When the first comparison fails, drawn is reversed in place. The caller's list is left
        // reversed afterwards.
        boolean matches = isSamePattern(expected, drawn);
        if (!matches) {
            // Example: a sample of (0,0), (1,0), (2,0) also accepts a drawing of (2,0), (1,0),
            // (0,0).
            Collections.reverse(drawn);
            matches = isSamePattern(expected, drawn);
        }
        return matches;
    }

    @Override
    protected void bindDialog(final AlertDialog alertDialog, final Alarm alarm) {
        final PatternLockView samplePatternLockView = alertDialog.findViewById(R.id.sample_pattern_lock_view);
        final PatternLockView patternLockView = alertDialog.findViewById(R.id.pattern_lock_view);
        final PatternGenerator generator = new PatternGenerator();
        // Levels, as dot count and pattern length: 0 is 3 dots and length 4; 1 is 3 dots and 5 to
        // 6; 2 is 4 dots and 4 to 5; 3 is 4 dots and 6; 4 is 5 dots and 6 to 8. Higher dot counts
        // get thinner paths and smaller dots. A level outside 0 to 4 matches no case and keeps the
        // views' and generator's own settings.
        switch (alarm.getPatternLockLevel()) {
            case 0:
                patternLockView.setPathWidth(AlarmUtils.dpToPx(this, 6));
                patternLockView.setDotNormalSize(AlarmUtils.dpToPx(this, 12));
                patternLockView.setDotSelectedSize(AlarmUtils.dpToPx(this, 18));
                // The input view, the sample view and the generator get the same dot count, so
                // generated points fall on the grid the user draws on.
                patternLockView.setDotCount(3);
                samplePatternLockView.setDotCount(3);
                generator.setDotCount(3);
                generator.setMinLength(4);
                generator.setMaxLength(4);
                break;
            case 1:
                patternLockView.setPathWidth(AlarmUtils.dpToPx(this, 6));
                patternLockView.setDotNormalSize(AlarmUtils.dpToPx(this, 12));
                patternLockView.setDotSelectedSize(AlarmUtils.dpToPx(this, 18));
                patternLockView.setDotCount(3);
                samplePatternLockView.setDotCount(3);
                generator.setDotCount(3);
                generator.setMinLength(5);
                generator.setMaxLength(6);
                break;
            case 2:
                patternLockView.setPathWidth(AlarmUtils.dpToPx(this, 4));
                patternLockView.setDotNormalSize(AlarmUtils.dpToPx(this, 8));
                patternLockView.setDotSelectedSize(AlarmUtils.dpToPx(this, 12));
                patternLockView.setDotCount(4);
                samplePatternLockView.setDotCount(4);
                generator.setDotCount(4);
                generator.setMinLength(4);
                generator.setMaxLength(5);
                break;
            case 3:
                patternLockView.setPathWidth(AlarmUtils.dpToPx(this, 4));
                patternLockView.setDotNormalSize(AlarmUtils.dpToPx(this, 8));
                patternLockView.setDotSelectedSize(AlarmUtils.dpToPx(this, 12));
                patternLockView.setDotCount(4);
                samplePatternLockView.setDotCount(4);
                generator.setDotCount(4);
                generator.setMinLength(6);
                generator.setMaxLength(6);
                break;
            case 4:
                patternLockView.setPathWidth(AlarmUtils.dpToPx(this, 3));
                patternLockView.setDotNormalSize(AlarmUtils.dpToPx(this, 6));
                patternLockView.setDotSelectedSize(AlarmUtils.dpToPx(this, 9));
                patternLockView.setDotCount(5);
                samplePatternLockView.setDotCount(5);
                generator.setDotCount(5);
                generator.setMinLength(6);
                generator.setMaxLength(8);
                break;
        }
        // The sample needs a pattern before the first onComplete, which reads it back with
        // getPattern.
        samplePatternLockView.setPattern(0, generator.generate());
        samplePatternLockView.setOnTouchListener((view, motionEvent) -> onSampleTouch(samplePatternLockView, generator, view, motionEvent));
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onComplete(List<Point> list) {
                // list is the user's drawing; patternsMatch may reverse it in place.
                if (patternsMatch(samplePatternLockView.getPattern(), list)) {
                    // Mode 0 marks a match, and dismissAlarm runs 200 ms later.
                    patternLockView.setViewMode(0);
                    patternLockView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissAlarm(alertDialog, alarm);
                        }
                    }, 200L);
                    return;
                }
                // Mode 2 marks a miss.
                patternLockView.setViewMode(2);
                patternLockView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A drawing started within the 500 ms is left alone rather than wiped.
                        if (!patternLockView.isPatternInProgress()) {
                            patternLockView.clearPattern();
                        }
                    }
                }, 500L);
            }

            // Only completion matters; progress, start and clear events are ignored.
            @Override
            public void onProgress(List<Point> list) {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onCleared() {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_pattern_alarm;
    }
}
