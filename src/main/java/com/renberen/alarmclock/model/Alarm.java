/*
 * Holds one alarm's settings and works out when it next fires and which screen must be solved to
 * stop it. compareTo puts enabled alarms first, then orders by computed trigger time, then by id.
 * getTriggerTimeMillis lets a pending snooze time take priority over the daily schedule.
 * getNotificationClass maps the stop method to an activity class and chooses at random for method
 * 8. Instances travel between components as a Parcelable under the extra_alarm key, and
 * writeToParcel and the Parcel constructor share one field order.
 */
package com.renberen.alarmclock.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.activity.ButtonHoldingAlarmNotification;
import com.renberen.alarmclock.activity.MathAlarmNotification;
import com.renberen.alarmclock.activity.NormalAlarmNotification;
import com.renberen.alarmclock.activity.PatternAlarmNotification;
import com.renberen.alarmclock.activity.PuzzleAlarmNotification;
import com.renberen.alarmclock.activity.QRScannerNotification;
import com.renberen.alarmclock.activity.ShakeAlarmNotification;
import com.renberen.alarmclock.activity.TextInputAlarmNotification;

import java.util.Calendar;
import java.util.Random;

import app.alarm.AlarmUtils;

import ads.AdsUtils;

/**
 * Fields are written and read in the same fixed order in writeToParcel and the Parcel constructor;
 * a new field must go at the same position in both.
 */
public class Alarm implements Parcelable, Comparable<Alarm> {
    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
    /**
     * Starts at -1 in the no-argument constructor and changes only through setId or unparcelling.
     * It is not part of equals or hashCode, yet compareTo uses it as the final tie-breaker.
     */
    private int id;
    private int hourOfDay;
    private int minute;
    /**
     * Passed with a weekday to AlarmUtils.isDayInRepeat when the trigger day is computed. At 0 the
     * alarm fires at the next occurrence of its time, whatever the weekday.
     */
    private int repeat;
    private String sound;
    private int volume;
    private boolean increaseVolume;
    private boolean vibration;
    private int snoozeDuration;
    /**
     * Used directly as the trigger time in milliseconds when non-zero, replacing the computed
     * schedule; 0 means no snooze is pending.
     */
    private long nextSnooze;
    /**
     * Chooses the dismissal screen through getActivityClass; 8 means a random choice in
     * getNotificationClass.
     */
    private int stopMethod;
    private int solveMathLevel;
    private int shakeLevel;
    private int patternLockLevel;
    private int puzzleLevel;
    private String label;
    private String autoStartApp;
    private boolean enabled;

    /**
     * Defaults to the current hour and minute, volume 50, vibration on and stop method 1, which
     * getActivityClass sends through its default branch to the math challenge. sound stays null,
     * so getSoundUri fills in a device default later.
     */
    public Alarm() {
        id = -1;
        hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        minute = Calendar.getInstance().get(Calendar.MINUTE);
        repeat = 0;
        volume = 50;
        increaseVolume = false;
        vibration = true;
        snoozeDuration = 0;
        nextSnooze = 0;
        stopMethod = 1;
        solveMathLevel = 1;
        shakeLevel = 1;
        patternLockLevel = 1;
        puzzleLevel = 1;
        label = "";
        autoStartApp = "";
        enabled = true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as one byte
     * each, and any non-zero byte reads as true.
     */
    protected Alarm(Parcel in) {
        id = in.readInt();
        hourOfDay = in.readInt();
        minute = in.readInt();
        repeat = in.readInt();
        sound = in.readString();
        volume = in.readInt();
        increaseVolume = in.readByte() != 0;
        vibration = in.readByte() != 0;
        snoozeDuration = in.readInt();
        nextSnooze = in.readLong();
        stopMethod = in.readInt();
        solveMathLevel = in.readInt();
        shakeLevel = in.readInt();
        patternLockLevel = in.readInt();
        puzzleLevel = in.readInt();
        label = in.readString();
        autoStartApp = in.readString();
        enabled = in.readByte() != 0;
    }

    /**
     * Returns null when the intent carries no alarm under extra_alarm; pairs with putInIntent.
     */
    public static Alarm fromIntent(@NonNull Intent intent) {
        return intent.getParcelableExtra("extra_alarm");
    }

    public boolean isVibration() {
        return vibration;
    }

    public Intent putInIntent(@NonNull Intent intent) {
        return intent.putExtra("extra_alarm", this);
    }

    public void setAutoStartApp(String autoStartApp) {
        this.autoStartApp = autoStartApp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIncreaseVolume(boolean increaseVolume) {
        this.increaseVolume = increaseVolume;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setNextSnooze(long nextSnooze) {
        this.nextSnooze = nextSnooze;
    }

    public void setPatternLockLevel(int patternLockLevel) {
        this.patternLockLevel = patternLockLevel;
    }

    public void setPuzzleLevel(int puzzleLevel) {
        this.puzzleLevel = puzzleLevel;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setShakeLevel(int shakeLevel) {
        this.shakeLevel = shakeLevel;
    }

    public void setSnoozeDuration(int snoozeDuration) {
        this.snoozeDuration = snoozeDuration;
    }

    public void setSolveMathLevel(int solveMathLevel) {
        this.solveMathLevel = solveMathLevel;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setStopMethod(int stopMethod) {
        this.stopMethod = stopMethod;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Enabled alarms sort before disabled ones. Within the same state, the earlier trigger time
     * wins, and equal times fall back to id. For example, a disabled 06:00 alarm sorts after an
     * enabled 09:00 one, and two enabled 07:00 alarms with ids 3 and 5 come out 3 then 5. Each
     * call recomputes trigger times from the current clock.
     */
    @Override
    public int compareTo(@NonNull Alarm o) {
        if (enabled && !o.enabled) {
            return -1;
        } else if (!enabled && o.enabled) {
            return 1;
        } else {
            long t1 = getTriggerTimeMillis();
            long t2 = o.getTriggerTimeMillis();
            int compareResult;

            // Explicit comparisons avoid casting a long difference to int, which could overflow
            // and flip the sign.
            if (t1 < t2) {
                compareResult = -1;
            } else if (t1 == t2) {
                compareResult = 0;
            } else {
                compareResult = 1;
            }

            if (compareResult == 0) {
                if (id < o.id) {
                    compareResult = -1;
                } else if (id == o.id) {
                    compareResult = 0;
                } else {
                    compareResult = 1;
                }
            }

            return compareResult;
        }
    }

    /**
     * Compares every setting except id, so two alarms with different ids and identical settings
     * are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Alarm alarm = (Alarm) other;
        return hourOfDay == alarm.hourOfDay &&
                minute == alarm.minute &&
                repeat == alarm.repeat &&
                volume == alarm.volume &&
                increaseVolume == alarm.increaseVolume &&
                vibration == alarm.vibration &&
                snoozeDuration == alarm.snoozeDuration &&
                nextSnooze == alarm.nextSnooze &&
                stopMethod == alarm.stopMethod &&
                solveMathLevel == alarm.solveMathLevel &&
                shakeLevel == alarm.shakeLevel &&
                patternLockLevel == alarm.patternLockLevel &&
                puzzleLevel == alarm.puzzleLevel &&
                enabled == alarm.enabled &&
                ObjectsCompat.equals(sound, alarm.sound) &&
                ObjectsCompat.equals(label, alarm.label) &&
                ObjectsCompat.equals(autoStartApp, alarm.autoStartApp);
    }

    public String getAutoStartApp() {
        return autoStartApp;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getId() {
        return id;
    }

    /**
     * Hashes the same fields that equals compares, so equal alarms always hash alike.
     */
    @Override
    public int hashCode() {
        return ObjectsCompat.hash(hourOfDay, minute, repeat, sound, volume, increaseVolume, vibration, snoozeDuration, nextSnooze, stopMethod, solveMathLevel, shakeLevel, patternLockLevel, puzzleLevel, label, autoStartApp, enabled);
    }

    public String getLabel() {
        return label;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * A pending snooze returns first. Otherwise the method sets today's date to the alarm's hour
     * and minute, with seconds and milliseconds zeroed. If that moment is before now it moves to
     * tomorrow; a moment exactly equal to now stays today. For a repeating alarm it then steps
     * forward a day at a time until AlarmUtils.isDayInRepeat accepts the weekday. For example, at
     * 08:00 an alarm set for 07:30 gives 07:30 tomorrow, and one set for 09:00 gives 09:00 today.
     */
    public long getTriggerTimeMillis() {
        if (nextSnooze != 0) {
            return nextSnooze;
        }

        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        // with/without repeat
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // if the alarm time has passed, the alarm
        // will be on the next day
        if (calendar.before(now)) {
            calendar.add(Calendar.DATE, 1);
        }

        // try to find the expected day to fire the
        // alarm if user choose to repeat the alarm
        if (repeat > 0) {
            while (!AlarmUtils.isDayInRepeat(calendar.get(Calendar.DAY_OF_WEEK), repeat)) {
                // the current day does not satisfy the
                // condition to fire the alarm, get the
                // alarm to the next day
                calendar.add(Calendar.DATE, 1);
            }
        }

        return calendar.getTimeInMillis();
    }

    public long getNextSnooze() {
        return nextSnooze;
    }

    /**
     * Values 0 to 7 each map to a class. Value 1, like any unlisted value, falls to the default
     * math challenge.
     */
    public Class getActivityClass(int stopMethod) {
        // unknown values fall back to the math challenge
        switch (stopMethod) {
            case 4:
                return PatternAlarmNotification.class;
            case 3:
                return QRScannerNotification.class;
            case 6:
                return PuzzleAlarmNotification.class;
            case 2:
                return ShakeAlarmNotification.class;
            case 0:
                return NormalAlarmNotification.class;
            case 5:
                return TextInputAlarmNotification.class;
            case 7:
                return ButtonHoldingAlarmNotification.class;
            default:
                return MathAlarmNotification.class;
        }
    }

    /**
     * Each call with method 8 draws again, so two calls can return different classes. When
     * AdsUtils.isPremium is true, the draw covers all eight methods; otherwise it covers 0, 1, 2,
     * 3 and 7. A draw of 1 still reaches the math challenge through the default branch.
     */
    public Class getNotificationClass(@NonNull Context context) {
        // 8 picks a random stop method
        if (stopMethod == 8) {
            int[] availableStopMethods;

            if (AdsUtils.isPremium(context)) {
                availableStopMethods = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            } else {
                availableStopMethods = new int[]{0, 1, 2, 3, 7};
            }

            Random random = new Random();
            int randomIndex = random.nextInt(availableStopMethods.length);
            return getActivityClass(availableStopMethods[randomIndex]);
        }

        return getActivityClass(stopMethod);
    }

    public int getPatternLockLevel() {
        return patternLockLevel;
    }

    public int getPuzzleLevel() {
        return puzzleLevel;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getShakeLevel() {
        return shakeLevel;
    }

    public int getSnoozeDuration() {
        return snoozeDuration;
    }

    public int getSolveMathLevel() {
        return solveMathLevel;
    }

    @NonNull
    @Override
    public String toString() {
        return "Alarm{" +
                "id=" + id +
                ", hourOfDay=" + hourOfDay +
                ", minute=" + minute +
                ", repeat=" + repeat +
                ", sound='" + sound + '\'' +
                ", volume=" + volume +
                ", increaseVolume=" + increaseVolume +
                ", vibration=" + vibration +
                ", snoozeDuration=" + snoozeDuration +
                ", nextSnooze=" + nextSnooze +
                ", stopMethod=" + stopMethod +
                ", solveMathLevel=" + solveMathLevel +
                ", shakeLevel=" + shakeLevel +
                ", patternLockLevel=" + patternLockLevel +
                ", puzzleLevel=" + puzzleLevel +
                ", label='" + label + '\'' +
                ", autoStartApp='" + autoStartApp + '\'' +
                ", enabled=" + enabled +
                '}';
    }

    /**
     * Unlike getSoundUri, leaves a null sound unresolved and does not change the field.
     */
    public String getSoundOrEmpty() {
        if (sound == null) {
            return "";
        }

        return sound;
    }

    /**
     * Resolves an empty or null sound once and stores the result, so later calls, equals and
     * writeToParcel see the resolved value. It tries the device's default ringtone first, then the
     * system default alarm alert. Last, it builds an android.resource URI from this package and
     * the bundled raw alarm resource.
     */
    public String getSoundUri(@NonNull Context context) {
        if (TextUtils.isEmpty(sound)) {
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

            if (defaultUri == null) {
                defaultUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            }

            if (defaultUri == null) {
                sound = ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://"
                        + context.getPackageName()
                        + "/"
                        + R.raw.alarm_default;
            } else {
                sound = defaultUri.toString();
            }
        }

        return sound;
    }

    public int getStopMethod() {
        return stopMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor's read order field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(hourOfDay);
        dest.writeInt(minute);
        dest.writeInt(repeat);
        dest.writeString(sound);
        dest.writeInt(volume);
        dest.writeByte((byte) (increaseVolume ? 1 : 0));
        dest.writeByte((byte) (vibration ? 1 : 0));
        dest.writeInt(snoozeDuration);
        dest.writeLong(nextSnooze);
        dest.writeInt(stopMethod);
        dest.writeInt(solveMathLevel);
        dest.writeInt(shakeLevel);
        dest.writeInt(patternLockLevel);
        dest.writeInt(puzzleLevel);
        dest.writeString(label);
        dest.writeString(autoStartApp);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public int getVolume() {
        return volume;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIncreaseVolume() {
        return increaseVolume;
    }
}
