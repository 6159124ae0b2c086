/*
 * Dismisses the alarm once a barcode is scanned with the camera. bindDialog asks PermissionHelper
 * for the camera permission and passes it a ScannerSetupCallback, which on grant stores the
 * scanner view in barcodeView and starts a single decode. Activity and permission results are
 * forwarded to the helper, so bindDialog must run before either arrives. barcodeView stays null
 * until the permission is granted, so each lifecycle and key method checks it first. The scanner
 * pauses in onPause and onDestroy and resumes in onResume.
 */
package com.renberen.alarmclock.activity;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

import app.alarm.PermissionHelper;

public class QRScannerNotification extends BaseAlarmNotification {

    private PermissionHelper permissionHelper;

    /**
     * Package-private so ScannerSetupCallback can set it and ScanResultHandler can use it.
     */
    DecoratedBarcodeView barcodeView;

    @Override
    protected void bindDialog(AlertDialog alertDialog, Alarm alarm) {
        this.permissionHelper = new PermissionHelper(this);
        this.permissionHelper.setShowNegativeButton(true);
        this.permissionHelper.setMessageRes(R.string.camera_permission_denied_warning);
        this.permissionHelper.requestPermissions(new ScannerSetupCallback(this, alertDialog, alarm), Manifest.permission.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.permissionHelper.onActivityResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the scanner view first; the activity handles them only when the view
        // does not.
        return (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_qr_scanner_alarm;
    }
}
