/*
 * Checks the permission gate shown before the alarm list. Three items (drawing over other apps,
 * ignoring battery optimizations and reading external storage) each show a granted or denied icon.
 * A single button requests the missing ones one at a time in that order, and once all are granted
 * the activity starts MainActivity and finishes. Settings screens are faked by popping the started
 * for-result intent and answering it with RESULT_OK after flipping the matching shadow state, so
 * each grant must be set before returnFrom.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renberen.alarmclock.activity.MainActivity;
import com.renberen.alarmclock.activity.PermissionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class PermissionsActivityTest extends AppTestBase {

    private static int stateIcon(Activity activity, int id) {
        // getCompoundDrawables returns left, top, right and bottom drawables. Index 2 is the state
        // icon, identified by the drawable resource it was created from.
        return shadowOf(((TextView) activity.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /**
     * Returns from the settings screen the activity asked for, checking which one it was.
     */
    private static void returnFrom(PermissionsActivity activity, String action) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The result carries no data, so the activity has to re-read the real permission state.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void withNothingMissingItOpensTheAlarmList() {
        // All three are granted before start, so no settings screen or dialog comes up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        PermissionsActivity activity = start(PermissionsActivity.class, null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonWalksThroughTheMissingPermissionsInOrder() {
        PermissionsActivity activity = start(PermissionsActivity.class, null);
        // Nothing is granted yet, so all three start as denied.
        assertEquals(R.drawable.ic_permission_denied, stateIcon(activity, R.id.tv_system_alert_window));
        assertEquals(R.drawable.ic_permission_denied, stateIcon(activity, R.id.tv_ignore_battery_optimizations));
        assertEquals(R.drawable.ic_permission_denied, stateIcon(activity, R.id.tv_external_storage));

        activity.findViewById(R.id.btn_grant_permissions).performClick();
        // The overlay grant is set before returning so the re-check on the result sees it.
        ShadowSettings.setCanDrawOverlays(true);
        returnFrom(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals(R.drawable.ic_permission_granted, stateIcon(activity, R.id.tv_system_alert_window));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Returning from the overlay screen moves on to battery optimizations without another
        // button tap.
        returnFrom(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals(R.drawable.ic_permission_granted, stateIcon(activity, R.id.tv_ignore_battery_optimizations));

        // Storage is a runtime request; a denial leads to a dialog whose only way is app settings.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Discards the head of the for-result queue so that returnFrom below reads the settings
        // request started from the dialog.
        shadowOf(activity).getNextStartedActivityForResult();
        // The denial is handed straight to the permission callback.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is not cancelable, so it can only be left through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        returnFrom(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        assertEquals(R.drawable.ic_permission_granted, stateIcon(activity, R.id.tv_external_storage));
        // With the last item granted, the activity continues to MainActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
