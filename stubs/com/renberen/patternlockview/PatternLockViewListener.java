package com.renberen.patternlockview;

import android.graphics.Point;

import java.util.List;

/**
 * Told about a pattern drawn by touch. A Point names a dot by column (x) and row (y).
 */
public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<Point> progressPattern);

    void onComplete(List<Point> pattern);

    void onCleared();
}
