/*
 * Serves as the shared base for the Robolectric tests. Before each test it drops the alarm store
 * singleton, resets the purchased flag and makes AsyncTasks run inline on the calling thread. Its
 * helpers let tests start activities and flush the main looper, store alarms, and replay the app's
 * recorded service starts into a single AlarmService. Tests can also read the alarm manager and
 * the service's notification, and answer pending permission requests.
 */
package com.renberen.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.service.AlarmService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import ads.AdsUtils;
import app.alarm.AlarmDatabase;

/**
 * Shared set-up: a fresh alarm store for each test, AsyncTasks run at once, and the app's service
 * starts handed to one AlarmService as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * JUnit builds a new instance for every test, so this field is read fresh each time.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first drained start and reused for every later one in the same test, so all
     * commands reach one service instance.
     */
    private ServiceController<AlarmService> service;

    @Before
    public void resetApp() throws Exception {
        // The store is a static singleton; each test gets its own application and files.
        Field instance = AlarmDatabase.class.getDeclaredField("instance");
        // The field is private, so it is opened by reflection. The old store is closed before the
        // reference is cleared, so getInstance builds a new one on its next call.
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((AlarmDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        AdsUtils.setPurchased(false);
        // Every AsyncTask now runs inside execute on the calling thread, so its work is done
        // before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving the clock; delayed posts
        // need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected AlarmDatabase db() {
        return AlarmDatabase.getInstance(app);
    }

    protected Alarm saveAlarm(int hourOfDay, int minute, int repeat, boolean enabled) {
        Alarm alarm = new Alarm();
        alarm.setHourOfDay(hourOfDay);
        alarm.setMinute(minute);
        alarm.setRepeat(repeat);
        alarm.setEnabled(enabled);
        db().insert(alarm);
        return alarm;
    }

    /**
     * Hands every service start the app made so far to the one AlarmService.
     */
    protected AlarmService runService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once every
        // recorded start has been delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(AlarmService.class).create();
            }
            // Each intent goes through onStartCommand with flags 0 and start id 1. An idle
            // follows, so posted work finishes before the next intent.
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
        // This is null when the app asked for no service start at all.
        return service == null ? null : service.get();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The text of the service's ongoing notification, or null when there is none.
     */
    protected String notificationText() {
        // Only the notification posted under id 13 is read.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Answers the activity's pending permission request through the system's result path, which
     * also ends the request, and returns the permissions asked for.
     */
    protected static String[] answerPermissionRequest(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission names are taken from the request and sent back unchanged, with a single
        // result code, in the same extras the system uses.
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
        return asked;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, post-create and resume, and makes it
        // visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }
}
