/*
 * Handles the single decode started by ScannerSetupCallback. On any result it pauses the scanner,
 * triggers ScanFeedback and dismisses the alarm 500 ms later, using the dialog and alarm that the
 * setup callback holds. Any decoded barcode dismisses the alarm, whatever it contains.
 */
package com.renberen.alarmclock.activity;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.renberen.alarmclock.model.Alarm;

import java.util.List;

import feedback.ScanFeedback;

class ScanResultHandler implements BarcodeCallback {
    final ScannerSetupCallback setupCallback;

    ScanResultHandler(ScannerSetupCallback setupCallback) { this.setupCallback = setupCallback; }

    private void dismissAfterScan(AlertDialog dialog, Alarm alarm) {
        setupCallback.notification.dismissAlarm(dialog, alarm);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        setupCallback.notification.barcodeView.pause();
        new ScanFeedback(setupCallback.notification).trigger();
        setupCallback.notification.barcodeView.postDelayed(
                () -> dismissAfterScan(setupCallback.dialog, setupCallback.alarm), 500L);
    }

    /**
     * Candidate points are ignored.
     */
    @Override public void possibleResultPoints(List<ResultPoint> points) {}
}
