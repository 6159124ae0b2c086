/*
 * Runs a foreground service that takes commands as intent extras, sent by the static helpers
 * startAlarm, showAlarm, dismissAlarm and showNextAlarm, and keeps one ongoing notification under
 * a shared id. SET_ALARM books an exact AlarmManager broadcast to the nested AlarmReceiver. When
 * that broadcast fires, AlarmReceiver takes a wake lock and sends SHOW_ALARM_ACTIVITY. That
 * command plays sound for a single active alarm and queues any other that fires meanwhile.
 * DISMISS_ALARM and SET_ALARM then pop the queue, and the wake lock is released once nothing is
 * left queued. The service stops itself once nothing is active or queued and the database reports
 * empty.
 */
package com.renberen.alarmclock.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.activity.PermissionsActivity;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.receiver.DateAndLocaleChangeReceiver;

import java.util.LinkedList;
import java.util.List;

import app.alarm.AlarmDatabase;
import app.alarm.AlarmPlayer;
import alarm.AlarmTimeFormatter;

public class AlarmService extends Service {
    /**
     * startForeground and every notify call use this id, so each new notification replaces the
     * foreground one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 13;
    private static final String EXTRA_COMMAND = "extra_command";
    private static final String EXTRA_ALARM_ID = "extra_alarm_id";
    private static final String EXTRA_REPEAT = "extra_repeat";

    /**
     * An intent without EXTRA_COMMAND reads as 0, which matches no case, so it only reaches the
     * stop check at the end of onStartCommand.
     */
    private static final int SET_ALARM = 1, SHOW_ALARM_ACTIVITY = 2, DISMISS_ALARM = 3, SHOW_NEXT_ALARM = 4;

    private AlarmPlayer alarmPlayer;

    /**
     * FIFO queue of alarms that fired while another was sounding: add appends and pop takes the
     * head, so queued alarms are shown in the order they fired.
     */
    private final LinkedList<Integer> pendingAlarmIds = new LinkedList<>();
    /**
     * -1 means no alarm is sounding; it is set only in SHOW_ALARM_ACTIVITY and cleared by
     * DISMISS_ALARM or by a snooze or repeat reschedule.
     */
    private int activeAlarmId = -1;

    /**
     * When this receiver fires, the current notification is rebuilt and reposted: the active
     * alarm's notification if one is sounding, otherwise the earliest-alarm one.
     */
    private final DateAndLocaleChangeReceiver dateLocaleReceiver = new DateAndLocaleChangeReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (activeAlarmId != -1) {
                Alarm alarm = AlarmDatabase.getInstance(context).getAlarm(activeAlarmId);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NOTIFICATION_ID, createAlarmNotification(alarm, createAlarmActivityIntent(alarm)));
            } else if (!AlarmDatabase.getInstance(context).isEmpty()) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION_ID, createEarliestAlarmNotification());
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before notifications are posted on API 26+, and buildNotification
        // uses the same channel id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.renberen.alarmclock.channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, "com.renberen.alarmclock.channel")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        // Called in onCreate so the foreground notification is in place before the first command
        // started by startForegroundService is handled.
        startForeground(NOTIFICATION_ID, notification);
        alarmPlayer = new AlarmPlayer(this);
        // Looping keeps the sound going until a SET_ALARM with snooze or repeat, or a
        // DISMISS_ALARM, calls stop.
        alarmPlayer.setLooping(true);
        dateLocaleReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        // Releasing the wake lock here covers the case where the service stops while an alarm's
        // lock is still held.
        dateLocaleReceiver.unregister(this);
        alarmPlayer.release();
        AlarmReceiver.releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no command to run, so nothing is done and the service is not
        // asked to restart.
        if (intent == null) return START_NOT_STICKY;
        int command = intent.getIntExtra(EXTRA_COMMAND,0);
        // A missing id reads as -1; SET_ALARM and SHOW_ALARM_ACTIVITY check the looked-up alarm
        // for null, while DISMISS_ALARM uses only the id.
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID,-1);
        Alarm alarm = AlarmDatabase.getInstance(this).getAlarm(alarmId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        switch (command) {
            case SET_ALARM: {
                if (alarm != null) {
                    // Playback stops only when the reschedule comes from a snooze (getNextSnooze()
                    // > 0) or the caller passed repeat; otherwise a sounding alarm keeps playing
                    // while its next trigger is booked.
                    if (alarm.getNextSnooze() > 0 || intent.getBooleanExtra(EXTRA_REPEAT, false)) {
                        activeAlarmId = -1;
                        alarmPlayer.stop();
                    }
                    scheduleAlarm(alarmManager, alarm);
                }
                // If an alarm is waiting in the queue it is shown next and the wake lock stays
                // held for it; the early return skips the stop check.
                if (!pendingAlarmIds.isEmpty()) {
                    showAlarm(this, pendingAlarmIds.pop());
                    return START_NOT_STICKY;
                } else {
                    AlarmReceiver.releaseWakeLock();
                }
            }
            break;
            case SHOW_ALARM_ACTIVITY: {
                // Only one alarm sounds at a time. For example, with alarm 5 sounding, alarm 7
                // fires and is queued as [7]; a second fire of 7 is not added again because of the
                // contains check. Showing 5 again skips the player setup and only relaunches the
                // activity and notification.
                if (activeAlarmId == -1 || activeAlarmId == alarmId) {
                    if (alarm != null) {
                        if (activeAlarmId != alarmId) {
                            alarmPlayer.setMaxVolume(alarm.getVolume());
                            alarmPlayer.setFadeIn(alarm.isIncreaseVolume());
                            alarmPlayer.setVibrate(alarm.isVibration());
                            alarmPlayer.play(alarm.getSoundUri(this));
                            activeAlarmId = alarmId;
                        }
                        Intent i = createAlarmActivityIntent(alarm);
                        startActivity(i);
                        notificationManager.notify(NOTIFICATION_ID, createAlarmNotification(alarm, i));
                    }
                } else if (!pendingAlarmIds.contains(alarmId)) {
                    pendingAlarmIds.add(alarmId);
                }
            }
            break;
            case DISMISS_ALARM: {
                activeAlarmId = -1;
                alarmPlayer.stop();
                // Cancellation matches the PendingIntent built by createAlarmPendingIntent for the
                // same id, since Intent matching ignores extras and uses the request code.
                alarmManager.cancel(createAlarmPendingIntent(alarmId));

                if (!pendingAlarmIds.isEmpty()) {
                    showAlarm(this, pendingAlarmIds.pop());
                    return START_NOT_STICKY;
                } else if (!AlarmDatabase.getInstance(this).isEmpty()) {
                    // With nothing queued, the alarm notification is replaced by the next-alarm
                    // notification.
                    notificationManager.notify(NOTIFICATION_ID, createEarliestAlarmNotification());
                }
                // The wake lock is released only on this path; the branch that hands off to a
                // queued alarm keeps it.
                AlarmReceiver.releaseWakeLock();
            }
            break;
            // When nothing is active or queued, control goes on to the stop check below.
            case SHOW_NEXT_ALARM: {
                // If existing active or pending alarms -> show
                if (activeAlarmId != -1) {
                    showAlarm(this, activeAlarmId);
                    return START_NOT_STICKY;
                } else if (!pendingAlarmIds.isEmpty()) {
                    showAlarm(this, pendingAlarmIds.pop());
                    return START_NOT_STICKY;
                }
            }
        }

        // The service stays in the foreground while any of the three conditions still holds, which
        // keeps the next-alarm notification visible.
        if (activeAlarmId == -1 && pendingAlarmIds.isEmpty() && AlarmDatabase.getInstance(this).isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification createAlarmNotification(Alarm alarm, Intent i) {
        return buildNotification(alarm, getString(R.string.tap_to_view), i);
    }

    /**
     * A snoozed alarm gets the snooze icon. The request code alarm.getId() gives each alarm its
     * own content PendingIntent, so tapping opens the intent built for that alarm.
     */
    private Notification buildNotification(Alarm alarm, CharSequence contentText, Intent i) {
        return new NotificationCompat.Builder(this, "com.renberen.alarmclock.channel")
                .setSmallIcon(alarm.getNextSnooze() > 0 ? R.drawable.ic_snooze : R.drawable.ic_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(PendingIntent.getActivity(this, alarm.getId(), i, 0))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * Linear scan for the smallest trigger time among the rows matching "enabled = 1"; strict <
     * keeps the first of any ties. Example: trigger times 900, 300, 300 select the second alarm.
     */
    private Notification createEarliestAlarmNotification() {
        List<Alarm> alarms = AlarmDatabase.getInstance(this).queryAlarms("enabled = 1", null);
        Alarm earliest = alarms.get(0);
        for (Alarm a : alarms) {
            if (a.getTriggerTimeMillis() < earliest.getTriggerTimeMillis()) {
                earliest = a;
            }
        }
        return createNextAlarmNotification(earliest);
    }

    /**
     * Tapping this notification opens PermissionsActivity in a cleared new task rather than the
     * alarm screen.
     */
    private Notification createNextAlarmNotification(Alarm alarm) {
        return buildNotification(alarm, getString(R.string.next_alarm, AlarmTimeFormatter.formatTriggerTime(this, alarm.getTriggerTimeMillis())),
                new Intent(this, PermissionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The activity class comes from the alarm itself, and the from_alarm_service extra marks the
     * launch as coming from the service; CLEAR_TASK with NEW_TASK discards any existing task.
     */
    private Intent createAlarmActivityIntent(Alarm alarm) {
        return alarm.putInIntent(new Intent(this, alarm.getNotificationClass(this))
                .putExtra("from_alarm_service", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Scheduling and cancelling both build the PendingIntent here, with the alarm id as request
     * code, so the two match.
     */
    private PendingIntent createAlarmPendingIntent(int alarmId) {
        Intent i = new Intent(this, AlarmReceiver.class).putExtra(EXTRA_ALARM_ID, alarmId);
        return PendingIntent.getBroadcast(this, alarmId, i,0);
    }

    public static void startAlarm(Context context, int alarmId, boolean repeat) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra(EXTRA_ALARM_ID, alarmId);
        i.putExtra(EXTRA_COMMAND, SET_ALARM);
        i.putExtra(EXTRA_REPEAT, repeat);
        ContextCompat.startForegroundService(context, i);
    }

    public static void showNextAlarm(Context context) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra(EXTRA_COMMAND, SHOW_NEXT_ALARM);
        ContextCompat.startForegroundService(context, i);
    }

    public static void showAlarm(Context context, int alarmId) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra(EXTRA_ALARM_ID, alarmId);
        i.putExtra(EXTRA_COMMAND, SHOW_ALARM_ACTIVITY);
        ContextCompat.startForegroundService(context, i);
    }

    public static void dismissAlarm(Context context, int alarmId) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra(EXTRA_ALARM_ID, alarmId);
        i.putExtra(EXTRA_COMMAND, DISMISS_ALARM);
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Receives the exact broadcasts booked by scheduleAlarm and passes the alarm on to the
     * service.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        /**
         * Static so the service can release it; at most one lock is kept, and it is
         * non-reference-counted so one release frees it.
         */
        private static PowerManager.WakeLock wakeLock;

        public static void releaseWakeLock() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Releasing first means a second firing before dismissal does not leave the earlier
            // lock held without a reference.
            releaseWakeLock();

            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (pm != null) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on. acquire() has no timeout, so the lock
                // is held until releaseWakeLock runs.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wake_lock_" + System.currentTimeMillis());
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
            // A broadcast without the id extra forwards -1.
            showAlarm(context, intent.getIntExtra(EXTRA_ALARM_ID, -1));
        }
    }

    /**
     * Chooses the AlarmManager call by API level: on M+ the broadcast is exact and fires even in
     * idle mode, KitKat+ uses setExact, and older versions use set, whose timing was exact there.
     * The notification is refreshed after booking.
     */
    private void scheduleAlarm(AlarmManager alarmManager, Alarm alarm) {
        PendingIntent pi = createAlarmPendingIntent(alarm.getId());

        long time = alarm.getTriggerTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, AlarmDatabase.getInstance(this).isEmpty()
                        ? createNextAlarmNotification(alarm)
                        : createEarliestAlarmNotification());
    }
}
