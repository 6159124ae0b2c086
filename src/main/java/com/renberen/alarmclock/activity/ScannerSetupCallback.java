/*
 * Completes the camera setup for QRScannerNotification once the permission is granted. It finds
 * the scanner view, stores it in the activity's barcodeView field, starts one decode with
 * ScanResultHandler and resumes the camera. A denial does nothing.
 */
package com.renberen.alarmclock.activity;

import androidx.appcompat.app.AlertDialog;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

import app.alarm.PermissionHelper;

class ScannerSetupCallback implements PermissionHelper.PermissionCallback {
    final QRScannerNotification notification;
    final AlertDialog dialog;
    final Alarm alarm;

    ScannerSetupCallback(QRScannerNotification notification, AlertDialog dialog, Alarm alarm) {
        this.notification = notification;
        this.dialog = dialog;
        this.alarm = alarm;
    }

    @Override
    public void onGranted() {
        notification.barcodeView = dialog.findViewById(R.id.qr_code_reader_view);
        notification.barcodeView.decodeSingle(new ScanResultHandler(this));
        notification.barcodeView.resume();
    }

    @Override public void onDenied() {}
}
