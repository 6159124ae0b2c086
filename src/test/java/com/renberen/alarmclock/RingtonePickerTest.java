/*
 * Tests the sound picker against fake media. A ContentProvider registered under the MediaStore
 * authority answers each query from a static table keyed by collection URI and selection, and
 * ShadowMediaPlayer records every player the picker creates. The type extra chooses the toolbar
 * title and which collections and selections are queried. The selected-URI extra chooses the
 * pre-checked row, and the volume extra sets the preview volume. Without storage permission the
 * picker asks for it, and a denial leads through a dialog to the app's settings screen, after
 * which it checks again.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.activity.RingtonePicker;
import com.renberen.alarmclock.model.RingtoneDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingtonePickerTest extends AppTestBase {
    private static final String INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
    private static final String EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * The selection must match the picker's text exactly, because it forms part of the lookup key.
     */
    private static final String ALARMS = MediaStore.Audio.Media.IS_ALARM + " = 1";

    /** Rows (_id, title) by collection URI and selection. */
    private static final Map<String, Object[][]> rows = new HashMap<>();

    /**
     * Robolectric creates this provider itself, so the table it serves is the static rows map
     * rather than instance state. Only query does anything.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE});
            for (Object[] row : rows.getOrDefault(uri + " " + selection, new Object[0][])) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Filled by the create listener, so the last entry is the player the picker created most
     * recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpMedia() {
        // Cleared because the static map outlives each test instance.
        rows.clear();
        // Internal alarm tones are given out of order and in mixed case so the sort is exercised.
        rows.put(INTERNAL + " " + ALARMS, new Object[][]{{1L, "beta"}, {2L, "Alpha"}});
        rows.put(EXTERNAL + " " + ALARMS, new Object[][]{{3L, "Gamma"}});
        rows.put(INTERNAL + " " + MediaStore.Audio.Media.IS_RINGTONE + " = 1", new Object[][]{{4L, "Ring"}});
        // Registers the fake under the media authority so the picker's media queries reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports a 60_000 ms duration and no preparation delay, so a preview
        // can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Volume 80 is expected to reach the preview player as 0.8.
     */
    private RingtonePicker open(int type, String selected) {
        Intent intent = new Intent(app, RingtonePicker.class)
                .putExtra("extra_picker_type", type)
                .putExtra("extra_selected_uri", selected)
                .putExtra("extra_volume", 80);
        return start(RingtonePicker.class, intent);
    }

    private static String title(RingtonePicker picker) {
        return ((TextView) picker.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static RecyclerView list(RingtonePicker picker) {
        return picker.findViewById(R.id.recycler_view);
    }

    private static RadioButton row(RingtonePicker picker, int position) {
        // The row view itself is the RadioButton, so its checked state is read from the item view.
        return (RadioButton) list(picker).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RingtonePicker picker) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(picker).getAdapter().getItemCount(); i++) {
            titles.add(row(picker, i).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheSoundsSortedChecksTheCurrentOneAndSavesTheTappedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Pre-selects Gamma by its external URI, which ends in id 3.
        RingtonePicker picker = open(0, EXTERNAL + "/3");

        assertEquals("Alarm tone", title(picker));
        // Sorted ignoring case. A plain String sort would give Alpha, Gamma, beta.
        assertEquals(List.of("Alpha", "beta", "Gamma"), titles(picker));
        assertEquals(View.GONE, picker.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.empty_content).getVisibility());
        // Gamma, the pre-selected sound, sits at position 2 after the sort.
        assertTrue(row(picker, 2).isChecked());
        assertFalse(row(picker, 0).isChecked());

        // Tapping Alpha moves the check and starts a preview.
        row(picker, 0).performClick();
        idle();
        assertTrue(row(picker, 0).isChecked());
        assertFalse(row(picker, 2).isChecked());
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        // The preview plays Alpha's URI, built from the internal collection URI, "/" and id 2.
        assertEquals(DataSource.toDataSource(picker, Uri.parse(INTERNAL + "/2")), preview.getDataSource());
        // Volume 80 out of 100 gives 0.8.
        assertEquals(0.8f, preview.getLeftVolume(), 0.001f);

        picker.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result names the tapped sound, not the one passed in.
        assertEquals(new RingtoneDetail(2, "Alpha", INTERNAL + "/2"), RingtoneDetail.fromIntent(shadowOf(picker).getResultIntent()));
    }

    @Test
    public void ringtoneTypeQueriesRingtonesAndMusicWithoutAnyShowsTheEmptyView() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Type 1 reads the internal ringtone selection, which yields only "Ring".
        RingtonePicker picker = open(1, null);
        assertEquals("Ringtone", title(picker));
        assertEquals(List.of("Ring"), titles(picker));

        // Type 2 matches no table entry, so every query returns an empty cursor and the empty view
        // replaces the list.
        picker = open(2, null);
        assertEquals("Music", title(picker));
        assertEquals(0, list(picker).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_content).getVisibility());
        assertEquals(View.GONE, list(picker).getVisibility());
    }

    /** Denies storage and taps the dialog's OK; returns the settings request it made. */
    private static ShadowActivity.IntentForResult denyAndOpenSettings(RingtonePicker picker) {
        // The first entry of the array returned by answerPermissionRequest is the permission that
        // was asked for.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                answerPermissionRequest(picker, PackageManager.PERMISSION_DENIED)[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(picker.getString(R.string.external_storage_permission_denied_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK opens the app's details page in settings for a result.
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + picker.getPackageName(), settings.intent.getDataString());
        // This request code is the one the picker answers on return by checking the permission
        // again.
        assertEquals(6794, settings.requestCode);
        return settings;
    }

    /** Coming back from the settings still denied asks again; granted, it loads the list. */
    @Test
    public void deniedStorageLeadsToTheSettingsAndLoadsOnceGranted() {
        // Storage permission is not granted here, so the picker asks for it on start.
        RingtonePicker picker = open(0, null);

        ShadowActivity.IntentForResult settings = denyAndOpenSettings(picker);
        // RESULT_CANCELED with the permission still missing leaves the adapter empty.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, list(picker).getAdapter().getItemCount());

        settings = denyAndOpenSettings(picker);
        // The grant happens while away, and the result code stays RESULT_CANCELED, so loading
        // depends on the permission rather than on the settings result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("Alpha", "beta", "Gamma"), titles(picker));
    }
}
