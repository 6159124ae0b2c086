/*
 * Checks three permissions at startup: drawing over other apps, ignoring battery optimizations and
 * reading external storage. It opens MainActivity once none is missing. onCreate marks each
 * permission with a granted or denied icon and queues the missing ones in pendingPermissions. The
 * grant button starts requestNextPermission, which asks for the head of the queue. Each answer
 * returns through onActivityResult or onRequestPermissionsResult, which rechecks the permission,
 * removes it only when granted, updates its icon and asks again, so a refused permission keeps
 * being requested.
 */
package com.renberen.alarmclock.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.alarmclock.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Each of these text views shows one permission's granted or denied icon.
     */
    private TextView externalStorageView;

    private TextView systemAlertWindowView;

    /**
     * A queue in check order (overlay, battery, storage) holding only permissions not yet granted.
     * Its head is the next one requested.
     */
    private final List<String> pendingPermissions = new ArrayList<>();

    private TextView batteryOptimizationView;

    // Asks for the first permission that is still missing
    private void requestNextPermission() {
        // An empty queue means everything is granted, so the main screen opens instead.
        if (this.pendingPermissions.isEmpty()) {
            openMainActivity();
            return;
        }
        // Request codes link each answer back to its permission: 1 is the overlay settings screen,
        // 2 the battery optimization prompt, and 3 the runtime storage request, which is answered
        // in onRequestPermissionsResult.
        switch (this.pendingPermissions.get(0)) {
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1);
                break;
            case Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())), 2);
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                break;
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen from the back stack, so going back from MainActivity does not
        // return here.
        finish();
    }

    private void onAllowButtonClick(View view) {
        requestNextPermission();
    }

    /**
     * Reached from the storage-denied dialog with request code 4. onActivityResult rechecks
     * storage when the user returns from the app's settings.
     */
    private void openAppDetailsSettings(DialogInterface dialogInterface, int which) {
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), 4);
    }

    private boolean isStoragePermissionDenied() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Below API 23 the check is skipped and reports false, so the item is never queued; onCreate
     * also hides its card there.
     */
    private boolean isBatteryOptimizationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
        }
        return false;
    }

    /**
     * Checked only from API 28 on, matching the card that onCreate hides below that level. Earlier
     * versions count as granted.
     */
    private boolean isOverlayPermissionMissing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return !Settings.canDrawOverlays(this);
        }
        return false;
    }

    private void setPermissionState(TextView textView, boolean granted) {
        // Puts the granted or denied icon on the right and clears the left, top and bottom
        // drawables.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, granted ? R.drawable.ic_permission_granted : R.drawable.ic_permission_denied, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each branch rechecks the real permission state and ignores resultCode. Only a granted
        // permission leaves the queue.
        if (requestCode == 1) {
            if (isOverlayPermissionMissing()) {
                setPermissionState(this.systemAlertWindowView, false);
            } else {
                this.pendingPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
                setPermissionState(this.systemAlertWindowView, true);
            }
        } else if (requestCode == 2) {
            if (isBatteryOptimizationEnabled()) {
                setPermissionState(this.batteryOptimizationView, false);
            } else {
                this.pendingPermissions.remove(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                setPermissionState(this.batteryOptimizationView, true);
            }
        } else if (requestCode == 4) {
            if (isStoragePermissionDenied()) {
                setPermissionState(this.externalStorageView, false);
            } else {
                this.pendingPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                setPermissionState(this.externalStorageView, true);
            }
        }
        // Runs for every request code. A refused item is requested again at once; a granted one
        // moves on to the next, or to MainActivity when the queue is empty.
        requestNextPermission();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permissions);
        this.externalStorageView = findViewById(R.id.tv_external_storage);
        this.systemAlertWindowView = findViewById(R.id.tv_system_alert_window);
        this.batteryOptimizationView = findViewById(R.id.tv_ignore_battery_optimizations);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            findViewById(R.id.cv_system_alert_window).setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById(R.id.cv_ignore_battery_optimizations).setVisibility(View.GONE);
        }
        // The order of these three checks sets the queue order.
        if (isOverlayPermissionMissing()) {
            setPermissionState(this.systemAlertWindowView, false);
            this.pendingPermissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        } else {
            setPermissionState(this.systemAlertWindowView, true);
        }
        if (isBatteryOptimizationEnabled()) {
            setPermissionState(this.batteryOptimizationView, false);
            this.pendingPermissions.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        } else {
            setPermissionState(this.batteryOptimizationView, true);
        }
        if (isStoragePermissionDenied()) {
            setPermissionState(this.externalStorageView, false);
            this.pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            setPermissionState(this.externalStorageView, true);
        }
        // With nothing missing, the activity moves on at once; the grant button gets its listener
        // only otherwise.
        if (this.pendingPermissions.isEmpty()) {
            openMainActivity();
        } else {
            findViewById(R.id.btn_grant_permissions).setOnClickListener(view -> onAllowButtonClick(view));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // A denial shows a dialog that cannot be cancelled. Its only button opens the app's
            // settings instead of requesting again directly.
            if (isStoragePermissionDenied()) {
                setPermissionState(this.externalStorageView, false);
                new MaterialAlertDialogBuilder(this).setMessage(R.string.external_storage_permission_denied_warning).setPositiveButton(R.string.ok, (dialogInterface, which) -> openAppDetailsSettings(dialogInterface, which)).setCancelable(false).show();
            } else {
                this.pendingPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                setPermissionState(this.externalStorageView, true);
                requestNextPermission();
            }
        }
    }
}
