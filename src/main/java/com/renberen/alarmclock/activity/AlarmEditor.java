/*
 * Screen that edits one alarm. It unpacks the alarm from the launching intent, or starts a new
 * one, and mirrors its fields into pickers, switches, seek bars and dialogs. Most user changes are
 * written straight back into that shared alarm object, but hour, minute and the enabled flag are
 * copied in only on save. Saving returns the alarm in the result intent and closes the screen.
 * Sound and auto-start app choices come back through onActivityResult from the pickers. One
 * preview player is stopped by most interactions so an audible preview ends when the user moves
 * on, and it is released in onDestroy.
 */
package com.renberen.alarmclock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.model.AppInfo;
import com.renberen.alarmclock.model.RingtoneDetail;
import com.renberen.alarmclock.widget.WheelView;
import com.renberen.numberpicker.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.AlarmPlayer;
import app.alarm.AlarmUtils;
import app.alarm.PermissionHelper;
import app.alarm.ShakeDetector;
import util.ToastHelper;

import ads.AdsUtils;

import rewarded.AdManager;

import adcontrol.AdController;

/**
 * Implements the seek bar and text watcher interfaces itself, so both seek bars share one listener
 * and are told apart by view id, and label edits flow directly into the alarm.
 */
public class AlarmEditor extends BaseActivity implements SeekBar.OnSeekBarChangeListener, TextWatcher {

    /**
     * Seven day toggles in Monday-to-Sunday order; a button's index is its bit position in the
     * repeat mask built by onDayToggled.
     */
    private final List<ImageView> dayButtons = new ArrayList<>();
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private TextView amText;
    private TextView pmText;
    private TextView alarmSoundText;
    private TextView autoStartAppText;
    private TextView repeatText;
    private SwitchCompat increaseVolumeSwitch;
    private SwitchCompat vibrationSwitch;
    private TextView snoozeDurationText;
    private View difficultyLevelView;
    private SeekBar levelSeekBar;
    private TextView offMethodText;
    private TextView buyPremiumText;
    /**
     * True when AM is selected; it is used only in 12-hour mode, where it combines with the hour
     * picker value on save.
     */
    private boolean am = true;
    private AlarmPlayer previewPlayer;
    private AdManager adManager;
    private AdController adController;
    /**
     * The alarm being edited; every handler mutates this one instance and onSaveClick returns it
     * to the caller.
     */
    private Alarm alarm;
    /**
     * Built in onCreate and reused for both the storage request and the camera request of the QR
     * method, with its message resource swapped before each request.
     */
    private PermissionHelper permissionHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch down outside the focused text field, focus is dropped and the keyboard
        // hidden, so tapping elsewhere ends label editing.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    // The input method service can be absent, hence the null check before hiding
                    // the keyboard.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        // The event is always passed on, so the tapped view still reacts after focus is cleared.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission helper may own this request code; if it consumes the result, nothing else
        // here applies.
        if (permissionHelper.onActivityResult(requestCode)) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // Request code 3 is the app selector, 1 the ringtone picker and 2 a sound given by its
            // data URI string; a cancelled result leaves the alarm unchanged.
            if (requestCode == 3) {
                AppInfo app = AppInfo.fromIntent(data);
                if (app != null) {
                    alarm.setAutoStartApp(app.getPackageName());
                    autoStartAppText.setText(app.getAppName());
                }
            } else {
                RingtoneDetail rd = null;
                if (requestCode == 1) {
                    rd = RingtoneDetail.fromIntent(data);
                } else if (requestCode == 2) {
                    rd = RingtoneDetail.fromUri(this, data.getDataString());
                }
                // A null detail keeps the previous sound and title.
                if (rd != null) {
                    alarm.setSound(rd.getUri());
                    alarmSoundText.setText(rd.getTitle());
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_editor);
        hourPicker = findViewById(R.id.hour_picker);
        minutePicker = findViewById(R.id.minute_picker);
        amText = findViewById(R.id.tv_am);
        pmText = findViewById(R.id.tv_pm);
        dayButtons.add(findViewById(R.id.btn_day_2));
        dayButtons.add(findViewById(R.id.btn_day_3));
        dayButtons.add(findViewById(R.id.btn_day_4));
        dayButtons.add(findViewById(R.id.btn_day_5));
        dayButtons.add(findViewById(R.id.btn_day_6));
        dayButtons.add(findViewById(R.id.btn_day_7));
        dayButtons.add(findViewById(R.id.btn_day_8));
        EditText alarmLabelText = findViewById(R.id.et_alarm_label);
        alarmSoundText = findViewById(R.id.tv_alarm_sound);
        autoStartAppText = findViewById(R.id.tv_auto_start_app);
        repeatText = findViewById(R.id.tv_repeat);
        SeekBar volumeSeekBar = findViewById(R.id.alarm_volume_seek_bar);
        increaseVolumeSwitch = findViewById(R.id.increase_volume_switch);
        vibrationSwitch = findViewById(R.id.alarm_vibration_switch);
        snoozeDurationText = findViewById(R.id.tv_snooze_duration);
        difficultyLevelView = findViewById(R.id.pref_alarm_difficulty_level);
        levelSeekBar = findViewById(R.id.alarm_level);
        offMethodText = findViewById(R.id.tv_alarm_off_method);
        buyPremiumText = findViewById(R.id.pref_buy_premium);

        // Initial premium state; the ad controller listener below may flip the row's visibility
        // later.
        updatePremiumVisibility(AdsUtils.isPremium(this));

        alarmLabelText.setOnClickListener(this::onLabelClick);
        findViewById(R.id.pref_alarm_off_method).setOnClickListener(this::showOffMethodDialog);
        findViewById(R.id.pref_alarm_vibration).setOnClickListener(this::onVibrationClick);
        findViewById(R.id.pref_increase_volume).setOnClickListener(this::onIncreaseVolumeClick);
        findViewById(R.id.pref_alarm_sound).setOnClickListener(this::showAlarmSoundDialog);
        findViewById(R.id.pref_auto_start_app).setOnClickListener(this::showAutoStartDialog);
        buyPremiumText.setOnClickListener(this::onPremiumClick);
        findViewById(R.id.pref_snooze_duration).setOnClickListener(this::showSnoozePicker);
        amText.setOnClickListener(this::onAmClick);
        pmText.setOnClickListener(this::onPmClick);
        View.OnClickListener onDayClickListener = this::onDayToggled;
        for (View v : dayButtons) {
            v.setOnClickListener(onDayClickListener);
        }
        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.pref_preview).setOnClickListener(this::onPreviewClick);

        adManager = new AdManager(this);
        // Reacts to ad state changes by toggling ads and the buy-premium row.
        adController = new AdController(this, new AdController.AdStateListener() {
            @Override
            public void onShowAds() {
                setAdsVisible(true);
                loadAdsIfNeeded();
                // When ads show, a rewarded ad is preloaded if none is ready, so the
                // rewarded-video option in the off-method dialog can play one.
                if (!adManager.isRewardReady()) adManager.loadRewarded();
                updatePremiumVisibility(false);
            }

            @Override
            public void onHideAds() {
                setAdsVisible(false);
                updatePremiumVisibility(true);
            }
        });

        // An existing alarm is edited if the intent carries one; otherwise a new Alarm supplies
        // the defaults.
        alarm = Alarm.fromIntent(getIntent());
        if (alarm == null) {
            alarm = new Alarm();
        }

        previewPlayer = new AlarmPlayer(this);
        boolean is24HrFormat = DateFormat.is24HourFormat(this);
        // 12-hour mode shows the locale's AM/PM strings; 24-hour mode leaves the labels in place
        // but makes them unclickable and unfocusable.
        if (!is24HrFormat) {
            String[] amPmText = DateFormatSymbols.getInstance().getAmPmStrings();
            amText.setText(amPmText[0]);
            pmText.setText(amPmText[1]);
        } else {
            amText.setClickable(false);
            amText.setFocusable(false);
            pmText.setClickable(false);
            pmText.setFocusable(false);
        }

        hourPicker.setFormatter("%02d");
        if (is24HrFormat) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        } else {
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
        }
        // Convert the stored 0–23 hour to the 1–12 picker range: 0 becomes 12 AM, 9 stays 9 AM, 12
        // stays 12 PM and 13 becomes 1 PM.
        int hour = alarm.getHourOfDay();
        if (!is24HrFormat) {
            if (hour > 12) {
                am = false;
                hour -= 12;
            } else if (hour == 0) {
                hour += 12;
                am = true;
            } else {
                am = hour != 12;
            }
            if (am) {
                selectAm();
            } else {
                selectPm();
            }
        }
        hourPicker.setValue(hour);

        minutePicker.setFormatter("%02d");
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(alarm.getMinute());
        // Only touch scrolling of the minute picker stops the preview; the hour picker has no such
        // listener.
        minutePicker.setOnScrollListener(this::onMinuteScrollChanged);

        // Day buttons run Monday to Sunday
        int rpt = alarm.getRepeat();
        dayButtons.get(0).setSelected(AlarmUtils.isDayInRepeat(Calendar.MONDAY, rpt));
        dayButtons.get(1).setSelected(AlarmUtils.isDayInRepeat(Calendar.TUESDAY, rpt));
        dayButtons.get(2).setSelected(AlarmUtils.isDayInRepeat(Calendar.WEDNESDAY, rpt));
        dayButtons.get(3).setSelected(AlarmUtils.isDayInRepeat(Calendar.THURSDAY, rpt));
        dayButtons.get(4).setSelected(AlarmUtils.isDayInRepeat(Calendar.FRIDAY, rpt));
        dayButtons.get(5).setSelected(AlarmUtils.isDayInRepeat(Calendar.SATURDAY, rpt));
        dayButtons.get(6).setSelected(AlarmUtils.isDayInRepeat(Calendar.SUNDAY, rpt));
        repeatText.setText(AlarmUtils.describeRepeat(this, rpt));

        alarmLabelText.setText(alarm.getLabel());
        // The watcher is added after the initial text is set, so loading the label does not call
        // onTextChanged.
        alarmLabelText.addTextChangedListener(this);

        permissionHelper = new PermissionHelper(this);
        permissionHelper.setShowNegativeButton(true);
        permissionHelper.setMessageRes(R.string.external_storage_permission_denied_warning);
        // Reading the sound title may need storage access, so the title is resolved from the
        // alarm's sound URI only after the permission is granted; on denial the text is left as it
        // is.
        permissionHelper.requestPermissions(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                Ringtone ringtone = RingtoneManager.getRingtone(AlarmEditor.this, Uri.parse(alarm.getSoundUri(getApplicationContext())));
                if (ringtone != null) {
                    alarmSoundText.setText(ringtone.getTitle(AlarmEditor.this));
                }
            }

            @Override
            public void onDenied() {
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);

        volumeSeekBar.setProgress(alarm.getVolume());
        volumeSeekBar.setOnSeekBarChangeListener(this);

        increaseVolumeSwitch.setChecked(alarm.isIncreaseVolume());
        vibrationSwitch.setChecked(alarm.isVibration());

        // Difficulty levels run from 0 to 4 for every method that has one.
        levelSeekBar.setMax(4);
        levelSeekBar.setOnSeekBarChangeListener(this);

        // Shows the off-method name and, for methods with a level, loads that method's stored
        // level into the seek bar.
        updateOffMethodViews();

        int snoozeDuration = alarm.getSnoozeDuration();
        // A snooze duration of 0 means snooze is off.
        snoozeDurationText.setText(snoozeDuration == 0 ? getString(R.string.off) : getString(R.string.minutes, snoozeDuration));

        // Resolves the stored package name to its label; any exception, such as the app not being
        // found, resets the choice to none.
        try {
            PackageManager pkgManager = getPackageManager();
            ApplicationInfo app = pkgManager.getApplicationInfo(alarm.getAutoStartApp(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
            autoStartAppText.setText(getPackageManager().getApplicationLabel(app));
        } catch (Exception e) {
            alarm.setAutoStartApp("");
            autoStartAppText.setText(R.string.none);
        }
    }

    @Override
    protected void onDestroy() {
        adController.destroy();
        // Frees the preview player; no preview can play after this.
        previewPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad manager follows the activity's pause and resume.
        adManager.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can run the callback of whichever request, storage or camera, is
        // pending.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging either seek bar stops any running preview.
        previewPlayer.stop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        // Volume is committed only when the drag ends, and the sound is then previewed with that
        // volume as the player's maximum; releasing at 7 stores 7 and plays capped at 7.
        if (id == R.id.alarm_volume_seek_bar) {
            alarm.setVolume(seekBar.getProgress());
            previewPlayer.setMaxVolume(alarm.getVolume());
            previewPlayer.play(alarm.getSoundUri(this));
        } else if (id == R.id.alarm_level) {
            // The level belongs to the current off method: 1 math, 2 shaking, 6 puzzle, 4 pattern lock
            switch (alarm.getStopMethod()) {
                // Any other stop method has no level row shown, so nothing is stored for it.
                case 1:
                    alarm.setSolveMathLevel(seekBar.getProgress());
                    break;
                case 2:
                    alarm.setShakeLevel(seekBar.getProgress());
                    break;
                case 6:
                    alarm.setPuzzleLevel(seekBar.getProgress());
                    break;
                case 4:
                    alarm.setPatternLockLevel(seekBar.getProgress());
                    break;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit updates the label at once; there is no separate commit step.
        alarm.setLabel(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

    private void onLabelClick(View v) {
        // Tapping the label field stops the preview before editing starts.
        previewPlayer.stop();
    }

    private void showOffMethodDialog(View v) {
        previewPlayer.stop();
        // Labels and ids are built as parallel lists, so a dialog position maps to a stop-method
        // id; the ids are not in numeric order.
        List<String> methods = new ArrayList<>();
        final List<Integer> methodIds = new ArrayList<>();
        methods.add(getString(R.string.normal));
        methodIds.add(0);

        methods.add(getString(R.string.button_holding));
        methodIds.add(7);

        methods.add(getString(R.string.math_problem));
        methodIds.add(1);

        // Shaking is offered only when the detector reports it is available, and QR scanning only
        // when the device has any camera.
        ShakeDetector shakeDetector = new ShakeDetector(this, null);
        if (shakeDetector.isAvailable()) {
            methods.add(getString(R.string.shaking));
            methodIds.add(2);
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            methods.add(getString(R.string.scan_qr_code));
            methodIds.add(3);
        }

        methods.add(getString(R.string.pattern_lock));
        methodIds.add(4);

        methods.add(getString(R.string.text_input));
        methodIds.add(5);

        methods.add(getString(R.string.puzzle));
        methodIds.add(6);

        methods.add(getString(R.string.random));
        methodIds.add(8);

        // The current method is pre-checked by its position; if it is not in the list, for example
        // shaking without a sensor, indexOf gives -1 and no item is checked.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.alarm_off_method)
                .setSingleChoiceItems(methods.toArray(new String[0]), methodIds.indexOf(alarm.getStopMethod()),
                        (dialog, which) -> onOffMethodSelected(methodIds, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showAlarmSoundDialog(View v) {
        previewPlayer.stop();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.alarm_sound)
                .setItems(new String[]{
                        getString(R.string.alarm_tone),
                        getString(R.string.ringtone),
                        getString(R.string.music)
                }, (dialog, which) -> {
                    // The chosen position (0 alarm tone, 1 ringtone, 2 music) is passed through
                    // the ad callback to the picker.
                    addAdCallback(granted -> launchRingtonePicker(which, granted));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void launchRingtonePicker(int which, boolean shown) {
        // Opens the picker with the current sound and volume under request code 1, whose result
        // onActivityResult applies.
        RingtonePicker.start(this,
                alarm.getSoundUri(getApplicationContext()),
                alarm.getVolume(),
                which, 1);
    }

    private void onVibrationClick(View v) {
        previewPlayer.stop();
        // The whole row toggles the setting; the switch only reflects the alarm's value
        // afterwards.
        alarm.setVibration(!alarm.isVibration());
        vibrationSwitch.setChecked(alarm.isVibration());
    }

    private void onIncreaseVolumeClick(View v) {
        previewPlayer.stop();
        // Same row-toggle pattern as vibration: the alarm flips first, then the switch mirrors it.
        alarm.setIncreaseVolume(!alarm.isIncreaseVolume());
        increaseVolumeSwitch.setChecked(alarm.isIncreaseVolume());
    }

    private void onSaveClick(View v) {
        // Convert the 12-hour picker value back to 0–23: 12 AM gives 0, 9 AM stays 9, 12 PM stays
        // 12 and 1 PM gives 13.
        int hour = hourPicker.getValue();
        boolean is24HrFormat = DateFormat.is24HourFormat(this);
        if (!is24HrFormat) {
            if (hour == 12 && am) {
                hour = 0;
            }
            if (!am && hour != 12) {
                hour += 12;
            }
        }
        alarm.setHourOfDay(hour);
        alarm.setMinute(minutePicker.getValue());
        // Saving always enables the alarm, whatever its previous state.
        alarm.setEnabled(true);

        // The edited alarm goes back to the caller in the result intent, under the request code
        // the caller passed to startEditor.
        setResult(RESULT_OK, alarm.putInIntent(new Intent()));
        finish();
    }

    private void onPreviewClick(View v) {
        previewPlayer.stop();

        // Opens the alarm's own ringing screen with the alarm as currently edited; hour and minute
        // from the pickers are copied in only on save, so they are not part of this preview.
        startActivity(alarm.putInIntent(new Intent(this, alarm.getNotificationClass(this))));
    }

    private void onCloseClick(View v) {
        // Closes without setting a result, so edits are discarded.
        finish();
    }

    private void onMinuteScrollChanged(NumberPicker view, int scrollState) {
        // 1: the user is scrolling by touch
        if (scrollState == 1) {
            previewPlayer.stop();
        }
    }

    private void onDayToggled(View v) {
        previewPlayer.stop();
        // Flips this button, then rebuilds the mask from all seven: bit i is set for selected
        // button i, so Monday and Wednesday give 1 | 4 = 5 and all seven days give 127.
        v.setSelected(!v.isSelected());
        int rpt = 0;
        for (int i = 0; i < dayButtons.size(); i++) {
            if (dayButtons.get(i).isSelected()) {
                rpt |= (1 << i);
            }
        }
        alarm.setRepeat(rpt);
        repeatText.setText(AlarmUtils.describeRepeat(this, rpt));
    }

    private void onAmClick(View v) {
        selectAm();
    }

    private void onPmClick(View v) {
        selectPm();
    }

    private void selectAm() {
        previewPlayer.stop();
        // The selected label is drawn larger and opaque white, the other smaller and translucent
        // white.
        amText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        amText.setTextColor(Color.WHITE);
        pmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        pmText.setTextColor(0x4dffffff);
        am = true;
    }

    private void selectPm() {
        previewPlayer.stop();
        pmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        pmText.setTextColor(Color.WHITE);
        amText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        amText.setTextColor(0x4dffffff);
        am = false;
    }

    public static void startEditor(Activity activity, Alarm alarm, int requestCode) {
        // Entry point for callers; the alarm travels in the intent and is read back by
        // Alarm.fromIntent in onCreate.
        activity.startActivityForResult(alarm.putInIntent(new Intent(activity, AlarmEditor.class)), requestCode);
    }

    private void onOffMethodSelected(List<Integer> methodIds, DialogInterface dialog, int which) {
        // which is a dialog position; methodIds maps it to the stop-method id.
        int method = methodIds.get(which);
        switch (method) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
                // Normal, button holding, math, shaking and random need no permission or purchase
                // and apply at once.
                setOffMethod(method);
                break;
            case 3:
                // Scanning a QR code needs the camera
                permissionHelper.setMessageRes(R.string.camera_permission_denied_warning);
                // The method is set only after camera permission is granted; a denial leaves the
                // previous method.
                permissionHelper.requestPermissions(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        setOffMethod(method);
                    }

                    @Override
                    public void onDenied() {
                    }
                }, Manifest.permission.CAMERA);
                break;
            case 4:
            case 5:
            case 6:
                // Pattern lock, text input and puzzle need premium or a rewarded video
                if (AdsUtils.isPremium(this)) {
                    setOffMethod(method);
                    break;
                }
                // Without premium, the user can open the ad controller's premium flow or watch a
                // rewarded video; choosing No leaves the method unchanged.
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_only_premium_version)
                        .setPositiveButton(R.string.ok, (dlg, w) -> onPremiumConfirm(dlg, w))
                        .setNeutralButton(R.string.rewarded_video, (dlg, w) -> requestRewardedUnlock(method, dlg, w))
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
        }
        // The choice dialog closes in every case; the permission request or premium dialog
        // continues on its own.
        dialog.dismiss();
    }

    private void setOffMethod(int method) {
        // All method changes go through here so the stored method and the visible rows stay in
        // step.
        alarm.setStopMethod(method);
        updateOffMethodViews();
    }

    private void updateOffMethodViews() {
        // Methods 1, 2, 4 and 6 have a difficulty level: their stored level is loaded into the
        // shared seek bar and the level row shown; the other methods hide the row.
        switch (alarm.getStopMethod()) {
            case 0:
                offMethodText.setText(R.string.normal);
                difficultyLevelView.setVisibility(View.GONE);
                break;
            case 7:
                offMethodText.setText(R.string.button_holding);
                difficultyLevelView.setVisibility(View.GONE);
                break;
            case 1:
                offMethodText.setText(R.string.math_problem);
                levelSeekBar.setProgress(alarm.getSolveMathLevel());
                difficultyLevelView.setVisibility(View.VISIBLE);
                break;
            case 2:
                offMethodText.setText(R.string.shaking);
                levelSeekBar.setProgress(alarm.getShakeLevel());
                difficultyLevelView.setVisibility(View.VISIBLE);
                break;
            case 4:
                offMethodText.setText(R.string.pattern_lock);
                levelSeekBar.setProgress(alarm.getPatternLockLevel());
                difficultyLevelView.setVisibility(View.VISIBLE);
                break;
            case 6:
                offMethodText.setText(R.string.puzzle);
                levelSeekBar.setProgress(alarm.getPuzzleLevel());
                difficultyLevelView.setVisibility(View.VISIBLE);
                break;
            case 3:
                offMethodText.setText(R.string.scan_qr_code);
                difficultyLevelView.setVisibility(View.GONE);
                break;
            case 5:
                offMethodText.setText(R.string.text_input);
                difficultyLevelView.setVisibility(View.GONE);
                break;
            case 8:
                offMethodText.setText(R.string.random);
                difficultyLevelView.setVisibility(View.GONE);
                break;
        }
    }

    private void updatePremiumVisibility(boolean premium) {
        // The buy-premium row is hidden for premium users and also when the ad config enables none
        // of banner, interstitial or native ads.
        if (premium || (!AdsUtils.getConfig(this).isBannerEnabled()
                && !AdsUtils.getConfig(this).isInterstitialEnabled()
                && !AdsUtils.getConfig(this).isNativeEnabled())) {
            buyPremiumText.setVisibility(View.GONE);
        } else {
            buyPremiumText.setVisibility(View.VISIBLE);
        }
    }

    private void requestRewardedUnlock(int method, DialogInterface dlg, int which) {
        // The method unlocks only when the video completes; if none is available a toast is shown
        // and the method stays as it was.
        adManager.showRewardedAd(new AdManager.RewardedCallback() {
            @Override
            public void onRewardedVideoCompleted() {
                setOffMethod(method);
            }

            @Override
            public void onRewardedVideoUnavailable() {
                ToastHelper.showToast(getApplicationContext(), R.string.msg_rewarded_video_not_available);
            }
        });
    }

    private void onPremiumConfirm(DialogInterface dlg, int which) {
        // Same ad controller action as the buy-premium row.
        adController.showAd();
    }

    private void onAutoStartChoice(DialogInterface dialog, int which) {
        // Position 0 is None, which clears the app; position 1 opens the app selector through the
        // ad callback.
        if (which == 0) {
            alarm.setAutoStartApp("");
            autoStartAppText.setText(R.string.none);
        } else {
            addAdCallback(granted -> launchAppSelector(granted));
        }
    }

    private void showAutoStartDialog(View v) {
        previewPlayer.stop();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.auto_start_app)
                .setItems(new String[]{getString(R.string.none),
                        getString(R.string.select_the_application)}, (dialog, which) -> onAutoStartChoice(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void launchAppSelector(boolean shown) {
        // The pick returns under request code 3 and is applied in onActivityResult.
        startActivityForResult(new Intent(this, AppSelector.class), 3);
    }

    private void onPremiumClick(View v) {
        previewPlayer.stop();
        adController.showAd();
    }

    private void showSnoozePicker(View v) {
        previewPlayer.stop();
        View layout = getLayoutInflater().inflate(R.layout.dialog_snooze_picker, null, false);
        SwitchCompat snoozeSwitch = layout.findViewById(R.id.snooze_switch);
        WheelView snoozePicker = layout.findViewById(R.id.snooze_picker);
        // With a duration of 0 the switch starts off and the wheel disabled.
        snoozePicker.setEnabled(alarm.getSnoozeDuration() > 0);
        snoozeSwitch.setChecked(alarm.getSnoozeDuration() > 0);
        snoozeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setWheelEnabled(snoozePicker, buttonView, isChecked));

        List<String> pickerItems = new ArrayList<>();
        // Choices are 5 to 60 minutes in steps of 5: 5, 10, and so on up to 60.
        for (int i = 1; i <= 12; i++) {
            pickerItems.add(String.valueOf(i * 5));
        }
        snoozePicker.setItems(pickerItems);
        // The stored duration is preselected by its text form.
        snoozePicker.setSelectedItem(String.valueOf(alarm.getSnoozeDuration()));

        Dialog snoozeDialog = new MaterialAlertDialogBuilder(this)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> onSnoozeConfirmed(snoozeSwitch, snoozePicker, dialog, which))
                .show();
        // The dialog window is only available once show() has run, so the background is set
        // afterwards.
        snoozeDialog.getWindow().setBackgroundDrawableResource(R.drawable.snooze_dialog_bg);
    }

    /**
     * Only the enabled state matters; the button argument is there to match the listener's
     * signature.
     */
    private static void setWheelEnabled(WheelView wheelView, CompoundButton button, boolean enabled) {
        wheelView.setEnabled(enabled);
    }

    private void onSnoozeConfirmed(SwitchCompat snoozeSwitch, WheelView snoozePicker, DialogInterface di, int which) {
        // The switch decides the result: on stores the wheel's minutes, so "15" parses to 15; off
        // stores 0, which shows as off. Cancel changes nothing.
        if (snoozeSwitch.isChecked()) {
            alarm.setSnoozeDuration(Integer.parseInt(snoozePicker.getSelectedItem()));
            snoozeDurationText.setText(getString(R.string.minutes, alarm.getSnoozeDuration()));
        } else {
            alarm.setSnoozeDuration(0);
            snoozeDurationText.setText(R.string.off);
        }
    }
}
