/*
 * Robolectric tests of the alarm service lifecycle: scheduling with AlarmManager, firing, ringing,
 * queueing, snoozing, dismissing, boot rescheduling and the notification refresh. scheduled saves
 * an alarm and schedules it through AlarmService.startAlarm. fire sends the PendingIntent whose
 * request code is the alarm id, runs the looper and the service, and returns the started activity.
 * Tests start the stop screen from that intent and press its dialog buttons, then idle and
 * runService let the service finish. Stored state is read back through db(), and scheduled alarms
 * through alarms().
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.activity.MainActivity;
import com.renberen.alarmclock.activity.NormalAlarmNotification;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmServiceTest extends AppTestBase {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void acceptAnySound() {
        // Every source has a 60 s length and prepares at once unless a test replaces the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Alarm scheduled(int hourOfDay, int repeat, int snoozeDuration) {
        Alarm alarm = saveAlarm(hourOfDay, 0, repeat, true);
        // Stop method 0 opens NormalAlarmNotification, whose dialog holds the dismiss and snooze
        // buttons used below.
        alarm.setStopMethod(0);
        alarm.setVolume(80);
        alarm.setSnoozeDuration(snoozeDuration);
        db().update(alarm);
        // The alarm is written back before startAlarm so the service reads these settings, and
        // runService does the scheduling now.
        AlarmService.startAlarm(app, alarm.getId(), false);
        runService();
        return alarm;
    }

    /**
     * Sends the PendingIntent AlarmManager holds for the alarm, as the system does at its time.
     */
    private Intent fire(Alarm alarm) throws Exception {
        // The scheduled PendingIntent's request code is the alarm id; get throws if the alarm is
        // not scheduled.
        alarms().getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == alarm.getId())
                .findFirst().get().operation.send();
        idle();
        runService();
        // Returns null when nothing was started, which the queueing test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private NormalAlarmNotification stopScreen(Intent intent) {
        return start(NormalAlarmNotification.class, intent);
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void firingAlarmWakesPlaysOpensItsStopScreenAndPostsTapToView() throws Exception {
        Alarm alarm = scheduled(7, 0, 0);

        Intent screen = fire(alarm);

        // The wake lock is held while the alarm rings, and dismissal releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(NormalAlarmNotification.class.getName(), screen.getComponent().getClassName());
        assertEquals(alarm.getId(), Alarm.fromIntent(screen).getId());
        assertTrue(screen.getBooleanExtra("from_alarm_service", false));
        assertEquals("Tap to view the alarm", notificationText());
        ShadowMediaPlayer sound = shadowOf(lastPlayer());
        assertTrue(sound.isReallyPlaying());
        // Alarm volume 80 plays at 0.8.
        assertEquals(0.8f, sound.getLeftVolume(), 0.001f);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream is raised to its maximum while ringing.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void alarmFiringWhileAnotherRingsWaitsAndRingsAfterTheDismissal() throws Exception {
        Alarm first = scheduled(7, 0, 0);
        Alarm second = scheduled(8, 0, 0);
        second.setIncreaseVolume(true);
        db().update(second);
        Intent firstScreen = fire(first);

        // A second alarm that fires while the first rings opens no screen.
        assertNull(fire(second));

        // Dismissing the first alarm makes the service start the queued one.
        stopScreen(firstScreen);
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_alarm)).performClick();
        idle();
        runService();
        Intent secondScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(second.getId(), Alarm.fromIntent(secondScreen).getId());
        // The second alarm fades in from silence.
        assertTrue(shadowOf(lastPlayer()).getLeftVolume() < 0.1f);
    }

    @Test
    public void secondQueuedRingStillRaisesALoweredAlarmVolumeToMaximum() throws Exception {
        Alarm first = scheduled(7, 0, 0);
        Alarm second = scheduled(8, 0, 0);
        Intent firstScreen = fire(first);
        fire(second);
        stopScreen(firstScreen);
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_alarm)).performClick();
        idle();
        runService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Lowering the stream and notifying the volume_alarm settings URI imitates a user change.
        // The service restores the maximum even for the queued second ring.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_alarm"), null);
        idle();

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void soundFailingWhilePreparingRingsTheBundledSoundAndDismissKeepsTheUsersVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        DataSource broken = DataSource.toDataSource(app, Uri.parse("content://media/internal/audio/media/9"));
        // The broken sound is accepted but never finishes preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, source.equals(broken) ? -1 : 0));
        Alarm alarm = scheduled(7, 0, 0);
        alarm.setSound("content://media/internal/audio/media/9");
        db().update(alarm);
        Intent screen = fire(alarm);
        ShadowMediaPlayer sound = shadowOf(lastPlayer());

        // The error makes the service load the bundled sound into the same player and start it.
        sound.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();

        // The expected data source is the app's bundled resource URI.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.renberen.alarmclock/2131689472")), sound.getDataSource());
        assertTrue(sound.isReallyPlaying());
        stopScreen(screen);
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_alarm)).performClick();
        idle();
        runService();
        // Dismiss restores the stream volume of 5 that the user had before the ring.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void snoozeStoresNowPlusItsDurationAndReschedulesAtThatTime() throws Exception {
        Alarm alarm = scheduled(7, 0, 5);
        NormalAlarmNotification screen = stopScreen(fire(alarm));
        // Taken after the ring starts, so the stored snooze must fall between before + 5 min and
        // now + 5 min.
        long before = System.currentTimeMillis();

        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_snooze_alarm)).performClick();
        idle();
        runService();

        long snooze = db().getAlarm(alarm.getId()).getNextSnooze();
        assertTrue(snooze >= before + 5 * 60_000 && snooze <= System.currentTimeMillis() + 5 * 60_000);
        // The snoozed alarm is rescheduled at exactly the stored time.
        assertEquals(snooze, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertFalse(shadowOf(lastPlayer()).isReallyPlaying());
        assertTrue(screen.isFinishing());
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        TextView left = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.alarm_relative_time);
        // The first row of the main list reports the snooze.
        assertTrue(left.getText().toString().startsWith("Snooze at"));
    }

    @Test
    public void dismissDisablesAOneShotAlarmCancelsItMovesTheNotificationOnAndOpensTheAutoStartApp() throws Exception {
        Alarm alarm = scheduled(7, 0, 0);
        alarm.setAutoStartApp("com.example.music");
        db().update(alarm);
        Alarm other = scheduled(9, 0, 0);
        // A launcher activity for the auto-start package lets the dismissal resolve and start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.music", "com.example.music.Main"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.music", "com.example.music.Main"), launcher);
        NormalAlarmNotification screen = stopScreen(fire(alarm));

        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_alarm)).performClick();
        idle();
        runService();

        Alarm stored = db().getAlarm(alarm.getId());
        // Dismiss disables a one-shot alarm and clears its snooze.
        assertFalse(stored.isEnabled());
        assertEquals(0, stored.getNextSnooze());
        // Only the other alarm stays in AlarmManager, and the notification now points to it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(other.getTriggerTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(notificationText().startsWith("Next alarm at"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The app is started from the stop screen's context.
        assertEquals("com.example.music", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dismissReschedulesARepeatingAlarmToItsNextDay() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Every day but today, so the next ring is tomorrow at the earliest.
        Alarm alarm = scheduled(7, 0x7F & ~(1 << ((today + 5) % 7)), 0);
        stopScreen(fire(alarm));

        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_alarm)).performClick();
        idle();
        runService();

        Alarm stored = db().getAlarm(alarm.getId());
        assertTrue(stored.isEnabled());
        // The repeating alarm stays enabled, and its next trigger is the one AlarmManager holds.
        assertEquals(stored.getTriggerTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(stored.getTriggerTimeMillis());
        assertFalse(next.get(Calendar.DAY_OF_WEEK) == today);
    }

    @Test
    public void bootReschedulesEveryEnabledAlarm() {
        Alarm first = saveAlarm(6, 0, 0, true);
        Alarm second = saveAlarm(7, 0, 0, true);
        // This alarm is disabled, so boot must not schedule it.
        saveAlarm(8, 0, 0, false);

        // setPackage makes the broadcast explicit so the app's boot receiver gets it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        runService();

        assertEquals(2, alarms().getScheduledAlarms().size());
        // first is matched by request code, and second only by its trigger time.
        assertEquals(first.getTriggerTimeMillis(), alarms().getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == first.getId()).findFirst().get().triggerAtTime);
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == second.getTriggerTimeMillis()));
    }

    @Test
    public void bootWithASnoozedAlarmKeepsTheUsersAlarmVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        Alarm alarm = saveAlarm(7, 0, 0, true);
        // The snooze is one minute ahead, so boot schedules that time instead of the alarm's hour.
        alarm.setNextSnooze(System.currentTimeMillis() + 60_000);
        db().update(alarm);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        runService();

        assertEquals(alarm.getNextSnooze(), alarms().peekNextScheduledAlarm().triggerAtTime);
        // Rescheduling on boot leaves the alarm stream volume as it was.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void dateOrLocaleChangeRebuildsTheNotification() {
        // The 12-hour format at scheduling puts PM in the notification.
        ShadowSettings.set24HourTimeFormat(false);
        scheduled(18, 0, 0);
        assertTrue(notificationText().contains("PM"));

        ShadowSettings.set24HourTimeFormat(true);
        // The format change shows only after this broadcast makes the service rebuild the text.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();

        assertEquals("Next alarm at 18:00", notificationText());
    }
}
