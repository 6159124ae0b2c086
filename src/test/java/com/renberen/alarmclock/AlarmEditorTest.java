/*
 * Robolectric tests that drive the alarm editor screen as a user would and check the Alarm it
 * returns. Each test builds an Alarm and passes it in the launch intent through edit. It then
 * clicks rows and picks items from the dialogs they open, and finally calls save, which clicks
 * Save and decodes the result intent. After each click that posts work, idle from AppTestBase runs
 * the looper. The stop method codes seen here are 1 for Math problem, 3 for Scan QR code, 5 for
 * Text input and 6 for Puzzle.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.renberen.alarmclock.activity.AlarmEditor;
import com.renberen.alarmclock.activity.AppSelector;
import com.renberen.alarmclock.activity.MathAlarmNotification;
import com.renberen.alarmclock.activity.RingtonePicker;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.model.RingtoneDetail;
import com.renberen.alarmclock.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ads.AdsUtils;

public class AlarmEditorTest extends AppTestBase {
    /**
     * Every alarm from alarmAt gets this URI, so the sound picker extras and the preview's data
     * source can be compared against it.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";

    private AlarmEditor edit(Alarm alarm) {
        // The alarm reaches the editor only through the launch intent; start comes from
        // AppTestBase and returns the created activity.
        return start(AlarmEditor.class, alarm.putInIntent(new Intent(app, AlarmEditor.class)));
    }

    private static Alarm alarmAt(int hour, int minute) {
        Alarm alarm = new Alarm();
        alarm.setHourOfDay(hour);
        alarm.setMinute(minute);
        alarm.setSound(SOUND);
        return alarm;
    }

    /** Taps Save and returns the alarm handed back. */
    private static Alarm save(AlarmEditor editor) {
        editor.findViewById(R.id.btn_save).performClick();
        // Checked before decoding, so a save that did not succeed fails here. Later saves on the
        // same editor replace the result, so each call reads the latest one.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return Alarm.fromIntent(shadowOf(editor).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog open(AlarmEditor editor, int row) {
        // The click posts the dialog, so idle runs the looper before the latest dialog is fetched.
        // The cast fails if the row opens something other than an AlertDialog.
        editor.findViewById(row).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Items are read in adapter order, so an item's index here is the list position used
            // by choose and by getCheckedItemPosition.
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    private static void choose(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        int position = items(dialog).indexOf(item);
        // indexOf gives -1 for an absent item, and this assertion names that item instead of
        // letting the click fail on a bad position.
        assertTrue(item + " offered", position >= 0);
        // performItemClick needs a row view, which is built here from the adapter; the position is
        // passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void chooseOffMethod(AlarmEditor editor, String method) {
        choose(open(editor, R.id.pref_alarm_off_method), method);
    }

    private static void release(AlarmEditor editor, int bar, int progress) {
        SeekBar seekBar = editor.findViewById(bar);
        // The editor's seek-bar listener methods are called around setProgress, as a drag would
        // call them. The volume test shows that only the stop call stores the value.
        editor.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        editor.onStopTrackingTouch(seekBar);
        idle();
    }

    private void addAccelerometer() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The editor offers Shaking only when SensorManager reports an accelerometer, so this must
        // run before the off-method dialog is opened.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void twentyFourHourPickersShowAndSaveTheTime() {
        // Set before edit, because the picker range asserted just after launch follows this
        // setting.
        ShadowSettings.set24HourTimeFormat(true);
        AlarmEditor editor = edit(alarmAt(15, 42));
        NumberPicker hour = editor.findViewById(R.id.hour_picker);

        assertEquals(0, hour.getMinValue());
        assertEquals(23, hour.getMaxValue());
        assertEquals(15, hour.getValue());
        assertEquals(42, ((NumberPicker) editor.findViewById(R.id.minute_picker)).getValue());
        // The AM and PM halves take no taps in 24-hour mode.
        assertFalse(editor.findViewById(R.id.tv_am).isClickable());

        hour.setValue(0);
        ((NumberPicker) editor.findViewById(R.id.minute_picker)).setValue(5);
        Alarm saved = save(editor);
        assertEquals(0, saved.getHourOfDay());
        assertEquals(5, saved.getMinute());
        assertTrue(saved.isEnabled());
    }

    /** 0 is 12 AM, 12 is 12 PM, 15 is 3 PM, both on loading and on saving. */
    @Test
    public void twelveHourPickerConvertsBothWays() {
        ShadowSettings.set24HourTimeFormat(false);
        // Each case is {hour of day, expected picker value, 1 if AM is highlighted}. For example,
        // {0, 12, 1} is midnight showing 12 with AM white, and {15, 3, 0} shows 3 with AM not
        // highlighted.
        int[][] cases = {{0, 12, 1}, {12, 12, 0}, {15, 3, 0}};
        for (int[] c : cases) {
            AlarmEditor editor = edit(alarmAt(c[0], 0));
            NumberPicker hour = editor.findViewById(R.id.hour_picker);
            assertEquals(1, hour.getMinValue());
            assertEquals(12, hour.getMaxValue());
            assertEquals("hour " + c[0], c[1], hour.getValue());
            TextView am = editor.findViewById(R.id.tv_am);
            assertEquals("AM", am.getText().toString());
            // Only the colour marks the selected half; the AM label text never changes.
            assertEquals("hour " + c[0], c[2] == 1, am.getCurrentTextColor() == Color.WHITE);
            // An unchanged save must give back the starting hour, which checks the conversion back
            // to 24 hours.
            assertEquals(c[0], save(editor).getHourOfDay());
        }

        // Tapping the halves: 3 PM becomes 3 AM, then 12 PM and 12 AM.
        AlarmEditor editor = edit(alarmAt(15, 0));
        editor.findViewById(R.id.tv_am).performClick();
        assertEquals(3, save(editor).getHourOfDay());
        ((NumberPicker) editor.findViewById(R.id.hour_picker)).setValue(12);
        editor.findViewById(R.id.tv_pm).performClick();
        assertEquals(12, save(editor).getHourOfDay());
        editor.findViewById(R.id.tv_am).performClick();
        assertEquals(0, save(editor).getHourOfDay());
    }

    @Test
    public void weekdayButtonsBuildTheRepeatMaskAndTheLabelIsSaved() {
        Alarm alarm = alarmAt(7, 0);
        // 4 is bit 2, which is Wednesday with Monday at bit 0; its button is btn_day_4, so button
        // N stands for bit N - 2.
        alarm.setRepeat(4);
        alarm.setLabel("Old");
        AlarmEditor editor = edit(alarm);
        assertTrue(editor.findViewById(R.id.btn_day_4).isSelected());
        assertEquals("Wed", text(editor, R.id.tv_repeat));
        assertEquals("Old", text(editor, R.id.et_alarm_label));

        // Clicking a selected day clears its bit, and an empty mask reads Never.
        editor.findViewById(R.id.btn_day_4).performClick();
        assertEquals("Never", text(editor, R.id.tv_repeat));
        editor.findViewById(R.id.btn_day_3).performClick();
        editor.findViewById(R.id.btn_day_8).performClick();
        assertEquals("Tue, Sun", text(editor, R.id.tv_repeat));
        ((EditText) editor.findViewById(R.id.et_alarm_label)).setText("Gym");

        Alarm saved = save(editor);
        // Tuesday is bit 1 (2) and Sunday is bit 6 (64), giving 66.
        assertEquals(2 | 64, saved.getRepeat());
        assertEquals("Gym", saved.getLabel());
    }

    @Test
    public void volumeIsStoredOnReleaseAndPreviewedAndSwitchRowsToggle() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created is recorded, so the last one is the preview started by the volume
        // release.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports 60 seconds and prepares without delay, so the preview can reach
        // STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AlarmEditor editor = edit(alarmAt(7, 0));
        SeekBar volume = editor.findViewById(R.id.alarm_volume_seek_bar);
        assertEquals(50, volume.getProgress());
        volume.setProgress(30);
        // Moving the bar without the tracking callbacks leaves the stored volume at 50.
        assertEquals("not stored before release", 50, save(editor).getVolume());

        release(editor, R.id.alarm_volume_seek_bar, 80);

        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals(DataSource.toDataSource(editor, Uri.parse(SOUND)), preview.getDataSource());
        // The preview plays at progress / 100, so 80 gives 0.8.
        assertEquals(0.8f, preview.getLeftVolume(), 0.001f);

        editor.findViewById(R.id.pref_increase_volume).performClick();
        // Touching another row stops the preview.
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
        editor.findViewById(R.id.pref_alarm_vibration).performClick();
        // Each switch row click flips its switch, so increase volume turns on and vibration turns
        // off.
        assertTrue(((SwitchCompat) editor.findViewById(R.id.increase_volume_switch)).isChecked());
        assertFalse(((SwitchCompat) editor.findViewById(R.id.alarm_vibration_switch)).isChecked());

        Alarm saved = save(editor);
        assertEquals(80, saved.getVolume());
        assertTrue(saved.isIncreaseVolume());
        assertFalse(saved.isVibration());
    }

    @Test
    public void snoozeDialogStoresTheChosenMinutesOrOff() {
        AlarmEditor editor = edit(alarmAt(7, 0));
        // A snooze duration of 0 reads Off.
        assertEquals("Off", text(editor, R.id.tv_snooze_duration));

        AlertDialog dialog = open(editor, R.id.pref_snooze_duration);
        SwitchCompat snooze = dialog.findViewById(R.id.snooze_switch);
        WheelView wheel = dialog.findViewById(R.id.snooze_picker);
        // The wheel offers 5 to 60 in steps of 5, so index 2 is 15.
        assertArrayEquals(new String[]{"5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60"},
                wheel.getDisplayedValues());
        assertFalse(snooze.isChecked());
        // The wheel is enabled only while the switch is on.
        assertFalse(wheel.isEnabled());
        snooze.setChecked(true);
        assertTrue(wheel.isEnabled());
        wheel.setValue(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK writes the chosen minutes to both the row text and the alarm.
        assertEquals("15 minutes", text(editor, R.id.tv_snooze_duration));
        assertEquals(15, save(editor).getSnoozeDuration());

        dialog = open(editor, R.id.pref_snooze_duration);
        snooze = dialog.findViewById(R.id.snooze_switch);
        // Reopening starts from the stored value. Switching off and confirming then stores 0.
        assertTrue(snooze.isChecked());
        assertEquals("15", ((WheelView) dialog.findViewById(R.id.snooze_picker)).getSelectedItem());
        snooze.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Off", text(editor, R.id.tv_snooze_duration));
        assertEquals(0, save(editor).getSnoozeDuration());
    }

    @Test
    public void shakingNeedsAnAccelerometerAndQrACameraAndItsPermission() {
        // Storage is granted already, so the camera request is the only one outstanding.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AlarmEditor editor = edit(alarmAt(7, 0));
        AlertDialog dialog = open(editor, R.id.pref_alarm_off_method);
        // With no accelerometer and no camera, Shaking and Scan QR code are left out. The checked
        // position 2 is Math problem, which alarmAt leaves in place.
        assertEquals(List.of("Normal", "Button holding", "Math problem", "Pattern lock", "Text input", "Puzzle", "Random"),
                items(dialog));
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        dialog.dismiss();

        addAccelerometer();
        // Both are added after launch, yet reopening lists the two methods, so the list is built
        // on each open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        dialog = open(editor, R.id.pref_alarm_off_method);
        assertTrue(items(dialog).containsAll(List.of("Shaking", "Scan QR code")));
        choose(dialog, "Scan QR code");
        // The method is not switched until the camera permission is answered.
        assertEquals("Math problem", text(editor, R.id.tv_alarm_off_method));

        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        // Only CAMERA is asked for, since storage was granted before launch.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Feeding the grant back to the activity completes the pending QR choice.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Scan QR code", text(editor, R.id.tv_alarm_off_method));
        // The difficulty row is hidden for QR.
        assertEquals(View.GONE, editor.findViewById(R.id.pref_alarm_difficulty_level).getVisibility());
        assertEquals(3, save(editor).getStopMethod());
    }

    /** Storage stays denied; the camera, denied and then granted in the settings, sets QR. */
    @Test
    public void cameraGrantedInSettingsSetsQrWhileStorageStaysDenied() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AlarmEditor editor = edit(alarmAt(7, 0));
        // answerPermissionRequest comes from AppTestBase. The dialog that follows is closed with
        // its negative button, which leaves storage denied.
        answerPermissionRequest(editor, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        chooseOffMethod(editor, "Scan QR code");
        // The camera is denied too. The positive button of the next dialog starts the settings
        // screen for a result.
        answerPermissionRequest(editor, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(editor).getNextStartedActivityForResult();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Settings returns RESULT_CANCELED and QR is still set, so the editor rechecks the camera
        // permission on return rather than trusting the result code.
        shadowOf(editor).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals("Scan QR code", text(editor, R.id.tv_alarm_off_method));
    }

    @Test
    public void lockedMethodsNeedPremiumAndTheRewardedVideoSetsNothingWithoutAVideo() {
        AlarmEditor editor = edit(alarmAt(7, 0));
        // Without a purchase, each of these methods shows a confirm dialog. Its neutral button
        // asks for a rewarded video; none is available here, so a toast shows and the method stays
        // Math problem.
        for (String method : new String[]{"Pattern lock", "Text input", "Puzzle"}) {
            chooseOffMethod(editor, method);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals("No rewarded video is available now", ShadowToast.getTextOfLatestToast());
            assertEquals(method, "Math problem", text(editor, R.id.tv_alarm_off_method));
        }
        assertEquals(1, save(editor).getStopMethod());

        // Once purchased, a locked method applies at once with no confirm dialog.
        AdsUtils.setPurchased(true);
        chooseOffMethod(editor, "Text input");
        assertEquals("Text input", text(editor, R.id.tv_alarm_off_method));
        assertEquals(View.GONE, editor.findViewById(R.id.pref_alarm_difficulty_level).getVisibility());
        assertEquals(5, save(editor).getStopMethod());
    }

    /** The bar shows for math, shaking, pattern and puzzle, and its release stores that method's level. */
    @Test
    public void difficultyBarStoresTheLevelOfTheCurrentMethod() {
        // The purchase lets Pattern lock and Puzzle be chosen directly, and the accelerometer
        // makes Shaking available.
        AdsUtils.setPurchased(true);
        addAccelerometer();
        Alarm alarm = alarmAt(7, 0);
        alarm.setShakeLevel(2);
        AlarmEditor editor = edit(alarm);
        View bar = editor.findViewById(R.id.pref_alarm_difficulty_level);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The alarm starts on Math problem, so this release stores math level 4.
        release(editor, R.id.alarm_level, 4);

        chooseOffMethod(editor, "Normal");
        assertEquals(View.GONE, bar.getVisibility());
        chooseOffMethod(editor, "Shaking");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Switching methods loads that method's own stored level, here the shake level 2 set
        // before launch.
        assertEquals(2, ((SeekBar) editor.findViewById(R.id.alarm_level)).getProgress());
        release(editor, R.id.alarm_level, 3);
        chooseOffMethod(editor, "Pattern lock");
        assertEquals(View.VISIBLE, bar.getVisibility());
        release(editor, R.id.alarm_level, 0);
        chooseOffMethod(editor, "Puzzle");
        assertEquals("Puzzle", text(editor, R.id.tv_alarm_off_method));
        assertEquals(View.VISIBLE, bar.getVisibility());
        release(editor, R.id.alarm_level, 2);

        Alarm saved = save(editor);
        // Each release went to the method current at that moment, so all four levels survive
        // alongside Puzzle (6).
        assertEquals(6, saved.getStopMethod());
        assertEquals(4, saved.getSolveMathLevel());
        assertEquals(3, saved.getShakeLevel());
        assertEquals(0, saved.getPatternLockLevel());
        assertEquals(2, saved.getPuzzleLevel());
    }

    @Test
    public void autoStartRowClearsTheAppOrOpensTheAppSelector() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.music";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Music Box";
        // An installed package with a label lets the row show the app's label instead of its
        // package name.
        shadowOf(app.getPackageManager()).installPackage(other);
        Alarm alarm = alarmAt(7, 0);
        alarm.setAutoStartApp(other.packageName);
        AlarmEditor editor = edit(alarm);
        assertEquals("Music Box", text(editor, R.id.tv_auto_start_app));

        choose(open(editor, R.id.pref_auto_start_app), "None");
        assertEquals("None", text(editor, R.id.tv_auto_start_app));
        // None stores an empty package name.
        assertEquals("", save(editor).getAutoStartApp());

        choose(open(editor, R.id.pref_auto_start_app), "Select the application");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AppSelector.class.getName(), request.intent.getComponent().getClassName());
        // The selector is started for result with request code 3.
        assertEquals(3, request.requestCode);
    }

    @Test
    public void soundRowOpensThePickerOfTheChosenTypeAndItsResultSetsTheSound() {
        Alarm alarm = alarmAt(7, 0);
        alarm.setVolume(70);
        AlarmEditor editor = edit(alarm);
        String[] types = {"Alarm tone", "Ringtone", "Music"};
        ShadowActivity.IntentForResult request = null;
        // The sound types map to picker types 0 to 2 in menu order, and each request carries the
        // current sound and volume.
        for (int type = 0; type < 3; type++) {
            choose(open(editor, R.id.pref_alarm_sound), types[type]);
            request = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(RingtonePicker.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(1, request.requestCode);
            assertEquals(type, request.intent.getIntExtra("extra_picker_type", -1));
            assertEquals(SOUND, request.intent.getStringExtra("extra_selected_uri"));
            assertEquals(70, request.intent.getIntExtra("extra_volume", -1));
        }

        String bell = "content://media/internal/audio/media/5";
        // request comes from the last loop pass, and the result is delivered as if it came from
        // that picker.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK,
                RingtoneDetail.toIntent(new RingtoneDetail(5, "Bell", bell)));
        assertEquals("Bell", text(editor, R.id.tv_alarm_sound));
        // The picked sound replaces SOUND in the saved alarm.
        assertEquals(bell, save(editor).getSoundUri(editor));
    }

    @Test
    public void previewStartsTheDismissScreenAndCloseFinishesWithoutAResult() {
        Alarm alarm = alarmAt(7, 0);
        alarm.setLabel("Preview me");
        AlarmEditor editor = edit(alarm);

        editor.findViewById(R.id.pref_preview).performClick();
        // Preview starts the math dismiss screen with the edited alarm in its intent, so its label
        // arrives there.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(MathAlarmNotification.class.getName(), started.getComponent().getClassName());
        assertEquals("Preview me", Alarm.fromIntent(started).getLabel());

        editor.findViewById(R.id.btn_close).performClick();
        assertTrue(editor.isFinishing());
        // Close finishes with RESULT_CANCELED and no data, unlike save.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }
}
