/*
 * Drives the alarm list screen end to end under Robolectric. Alarms are written through db()
 * before MainActivity starts, and user actions are simulated on its RecyclerView rows, toolbar
 * menu, FAB and search view. Outcomes are read back from the database, the default shared
 * preferences and the scheduled alarms. The editor round trip is done by hand in saveInEditor: it
 * pops the intent MainActivity started for a result, runs AlarmEditor on it and feeds the editor's
 * result back, so every saving path clicks first and calls saveInEditor second. Each check of
 * alarms() comes after a runService() call.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.activity.AlarmEditor;
import com.renberen.alarmclock.activity.MainActivity;
import com.renberen.alarmclock.model.Alarm;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.List;

import ads.AdsUtils;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the view of a laid-out adapter position. findViewHolderForAdapterPosition gives null
     * for a position with no bound holder, so this throws NullPointerException unless the row is
     * laid out.
     */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads the adapter's item count, which the search checks use to see how many alarms pass the
     * current filter.
     */
    private static int rowCount(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /**
     * Opens the editor the main screen asked for, lets edit change it, saves and hands the result
     * back, as the system would.
     */
    private static AlarmEditor saveInEditor(MainActivity main, java.util.function.Consumer<AlarmEditor> edit) {
        // getNextStartedActivityForResult removes the request from the shadow's queue, so each
        // call consumes exactly one editor launch.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AlarmEditor editor = start(AlarmEditor.class, request.intent);
        edit.accept(editor);
        editor.findViewById(R.id.btn_save).performClick();
        // receiveResult looks up the request code by the intent it is given, so it must be the
        // same intent popped above.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        return editor;
    }

    /**
     * The options live on the toolbar's own menu, so items are found and triggered through it.
     */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void listShowsSavedAlarmsEnabledFirstThenByNextTriggerAndReschedulesThem() {
        ShadowSettings.set24HourTimeFormat(true);
        // Hours are offset from the current hour and wrapped with % 24. At 23:xx the alarms land
        // at 01:00, 00:05 and 02:00, and the expected strings below use the same arithmetic.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Alarm later = saveAlarm((hour + 2) % 24, 0, 0, true);
        later.setLabel("Gym");
        db().update(later);
        // Disabled alarm with days value 1 | 64. The checks below expect it to select btn_day_2
        // and btn_day_8 but not btn_day_3.
        Alarm off = saveAlarm((hour + 1) % 24, 5, 1 | 64, false);
        Alarm snoozed = saveAlarm((hour + 3) % 24, 0, 0, true);
        // Snooze ten minutes ahead: 10 * 60_000 ms.
        snoozed.setNextSnooze(System.currentTimeMillis() + 10 * 60_000);
        db().update(snoozed);

        MainActivity main = start(MainActivity.class, null);

        assertEquals(3, rowCount(main));
        // The snoozed alarm's hour is three hours out, yet it is expected first, ahead of the
        // two-hour alarm, because its snooze fires in ten minutes.
        assertTrue(text(row(main, 0), R.id.alarm_relative_time).startsWith("Snooze at"));
        View first = row(main, 1);
        assertEquals(String.format("%02d:00", (hour + 2) % 24), text(first, R.id.alarm_hour_minute));
        assertEquals("Gym", text(first, R.id.alarm_label));
        // The disabled alarm sorts last even though its hour is the nearest of the three.
        View disabled = row(main, 2);
        assertEquals(String.format("%02d:05", (hour + 1) % 24), text(disabled, R.id.alarm_hour_minute));
        assertTrue(disabled.findViewById(R.id.btn_day_2).isSelected());
        assertFalse(disabled.findViewById(R.id.btn_day_3).isSelected());
        assertTrue(disabled.findViewById(R.id.btn_day_8).isSelected());
        // Once the rows are bound, loading has finished and the progress bar must be gone.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());

        // The service was not running, so the two enabled alarms are scheduled again.
        runService();
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void addButtonSavesTheNewAlarmListsItAndSchedulesIt() {
        MainActivity main = start(MainActivity.class, null);
        // With no saved alarms the empty view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_content).getVisibility());

        // The FAB only starts the editor. Nothing is saved until saveInEditor presses save with
        // the defaults untouched.
        main.findViewById(R.id.fab).performClick();
        saveInEditor(main, editor -> { });

        List<Alarm> saved = db().queryAlarms(null, null);
        assertEquals(1, saved.size());
        assertEquals(1, rowCount(main));
        assertEquals(View.GONE, main.findViewById(R.id.empty_content).getVisibility());
        runService();
        // The scheduled trigger must equal the saved alarm's own trigger time, not merely exist.
        assertEquals(saved.get(0).getTriggerTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(notificationText().startsWith("Next alarm at"));
    }

    @Test
    public void tappingARowEditsTheAlarmAndReschedulesIt() {
        ShadowSettings.set24HourTimeFormat(true);
        Alarm alarm = saveAlarm(7, 0, 0, true);
        MainActivity main = start(MainActivity.class, null);
        runService();

        row(main, 0).performClick();
        // Only the minute changes, from 0 to 30, so the row should read 07:30 with the hour kept.
        saveInEditor(main, editor -> ((android.widget.NumberPicker) editor.findViewById(R.id.minute_picker)).setValue(30));

        assertEquals(30, db().getAlarm(alarm.getId()).getMinute());
        assertEquals("07:30", text(row(main, 0), R.id.alarm_hour_minute));
        runService();
        // The schedule must follow the updated trigger time read back from the database.
        assertEquals(db().getAlarm(alarm.getId()).getTriggerTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void switchStoresTheStateClearsTheSnoozeAndSchedulesOrCancels() {
        // An enabled alarm with a snooze one minute away, so turning it off must both cancel it
        // and zero the snooze.
        Alarm alarm = saveAlarm(7, 0, 0, true);
        alarm.setNextSnooze(System.currentTimeMillis() + 60_000);
        db().update(alarm);
        MainActivity main = start(MainActivity.class, null);
        runService();
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The first click turns the switch off.
        row(main, 0).findViewById(R.id.alarm_switch).performClick();
        runService();
        assertFalse(db().getAlarm(alarm.getId()).isEnabled());
        assertEquals(0, db().getAlarm(alarm.getId()).getNextSnooze());
        assertEquals(0, alarms().getScheduledAlarms().size());

        // The second click turns it back on, and the alarm is scheduled at the trigger time stored
        // for it.
        row(main, 0).findViewById(R.id.alarm_switch).performClick();
        runService();
        assertTrue(db().getAlarm(alarm.getId()).isEnabled());
        assertEquals(db().getAlarm(alarm.getId()).getTriggerTimeMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void longPressSelectsAndRemoveDeletesAfterConfirming() {
        saveAlarm(7, 0, 0, true);
        saveAlarm(8, 0, 0, true);
        saveAlarm(9, 0, 0, false);
        MainActivity main = start(MainActivity.class, null);
        runService();

        // A long press starts the action mode with that row selected. The action bar title holds
        // the selection count as text.
        row(main, 0).performLongClick();
        idle();
        ActionBarContextView bar = main.findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertEquals("1", bar.getTitle().toString());
        // In action mode a plain tap toggles a row: selecting row 1 raises the count to 2, and
        // tapping it again drops it back to 1.
        row(main, 1).performClick();
        assertEquals("2", bar.getTitle().toString());
        row(main, 1).performClick();
        assertEquals("1", bar.getTitle().toString());
        // Action items are invoked directly with a null ActionMode, so their handling must not
        // depend on the mode argument.
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_select_all));
        // Select all counts the disabled alarm too, giving 3.
        assertEquals("3", bar.getTitle().toString());

        // Remove only asks. Nothing is deleted until the dialog's positive button is pressed.
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_remove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(db().queryAlarms(null, null).isEmpty());
        assertEquals(0, rowCount(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_content).getVisibility());
        runService();
        // The two enabled alarms scheduled at start are no longer scheduled.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void searchFiltersByTheSavedFieldHighlightsTheMatchAndCollapsingShowsAll() {
        ShadowSettings.set24HourTimeFormat(true);
        saveAlarm(7, 15, 0, true).setLabel("x");
        // The label "Morning gym" is stored through db().update. Days value 4 is what the repeat
        // search for "wed" is expected to match.
        Alarm gym = saveAlarm(6, 0, 4, true);
        gym.setLabel("Morning gym");
        db().update(gym);
        MainActivity main = start(MainActivity.class, null);
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();

        // Expanding the search view shows the rg_filter radio group that picks which field is
        // searched.
        menu(main).findItem(R.id.action_search).expandActionView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_filter).getVisibility());
        // Matching ignores case, so "GYM" finds "Morning gym".
        search.setQuery("GYM", false);
        idle();
        assertEquals(1, rowCount(main));
        // The highlight starts at index 8, the length of "Morning ", where "gym" begins.
        assertEquals(8, highlightStart(row(main, 0), R.id.alarm_label));

        // Switching to the repeat field re-filters at once with the same query. "GYM" matches no
        // repeat days, so 0 rows remain until the query becomes "wed".
        main.findViewById(R.id.rb_repeat).performClick();
        assertEquals(0, rowCount(main));
        search.setQuery("wed", false);
        idle();
        assertEquals(1, rowCount(main));

        main.findViewById(R.id.rb_time).performClick();
        // The chosen filter persists as the radio button's view id under "search_filter".
        assertEquals(R.id.rb_time, PreferenceManager.getDefaultSharedPreferences(app).getInt("search_filter", 0));
        // "7:1" matches only the 07:15 alarm's time text, starting at index 1 of "07:15".
        search.setQuery("7:1", false);
        idle();
        assertEquals(1, rowCount(main));
        assertEquals(1, highlightStart(row(main, 0), R.id.alarm_hour_minute));

        // Collapsing the search drops the filter, and both alarms are listed again.
        menu(main).findItem(R.id.action_search).collapseActionView();
        idle();
        assertEquals(2, rowCount(main));
    }

    /**
     * Finds where the first TextAppearanceSpan begins. The text must be a Spanned holding at least
     * one such span, or the cast or the [0] index throws.
     */
    private static int highlightStart(View row, int id) {
        Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
        return text.getSpanStart(text.getSpans(0, text.length(), TextAppearanceSpan.class)[0]);
    }

    @Test
    public void templateIsSavedAsJsonAndNewAlarmsStartFromItAtTheCurrentTime() {
        MainActivity main = start(MainActivity.class, null);

        // The template item opens the same editor. Saving there writes the alarm as JSON under
        // "alarm_template" instead of adding a database row.
        menu(main).performIdentifierAction(R.id.action_alarm_template, 0);
        saveInEditor(main, editor -> ((EditText) editor.findViewById(R.id.et_alarm_label)).setText("Template"));
        String json = PreferenceManager.getDefaultSharedPreferences(app).getString("alarm_template", null);
        assertTrue(json.contains("\"label\":\"Template\""));
        assertTrue(db().queryAlarms(null, null).isEmpty());

        main.findViewById(R.id.fab).performClick();
        // peek leaves the launch queued. The alarm the new editor would get is rebuilt from the
        // launch intent's extras.
        Alarm fresh = Alarm.fromIntent(shadowOf(main).peekNextStartedActivityForResult().intent);
        assertEquals("Template", fresh.getLabel());
        // The new alarm keeps the template's label, but its minute is taken from the clock when
        // the FAB is pressed.
        assertEquals(Calendar.getInstance().get(Calendar.MINUTE), fresh.getMinute());
    }

    @Test
    public void menuOpensLinksRatesSharesAndRemoveAdsStaysUnpaid() {
        MainActivity main = start(MainActivity.class, null);
        Menu menu = menu(main);

        // More apps opens a market: link, and the privacy policy opens an https page.
        menu.performIdentifierAction(R.id.action_more_apps, 0);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        menu.performIdentifierAction(R.id.action_privacy_policy, 0);
        assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());
        menu.performIdentifierAction(R.id.action_rate_app, 0);
        // Rating targets the store page for this package and sets "show_rate" to false.
        assertEquals("market://details?id=com.renberen.alarmclock", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate", true));
        menu.performIdentifierAction(R.id.action_share, 0);
        // Sharing starts a chooser, and the actual share intent is the one carried in
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.renberen.alarmclock"));

        // With no purchase made, ads stay on and the remove-ads item stays visible.
        menu.performIdentifierAction(R.id.action_remove_ads, 0);
        assertFalse(AdsUtils.isAdsRemoved(main));
        assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void backLeavesTheListWhenNoExitDialogCanShow() {
        MainActivity main = start(MainActivity.class, null);

        // No exit dialog appears in this setup, so back finishes the activity directly.
        main.onBackPressed();

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void timeOrLocaleChangeRedrawsTheRows() {
        // In 12-hour format 18:30 shows as 06:30 followed by a marker, so only the prefix is
        // checked.
        ShadowSettings.set24HourTimeFormat(false);
        saveAlarm(18, 30, 0, true);
        MainActivity main = start(MainActivity.class, null);
        assertTrue(text(row(main, 0), R.id.alarm_hour_minute).startsWith("06:30"));

        ShadowSettings.set24HourTimeFormat(true);
        // The format switch reaches the already-bound rows through the ACTION_TIME_CHANGED
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();

        assertEquals("18:30", text(row(main, 0), R.id.alarm_hour_minute));
    }
}
