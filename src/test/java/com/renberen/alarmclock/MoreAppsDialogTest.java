/*
 * Exercises MoreAppsDialog against a bare AppCompatActivity. showIfAllowed decides whether
 * anything will be shown and returns that decision, and the dialog's RecyclerView lists the app
 * items. A row tap starts a VIEW intent for its link, No only dismisses, and Yes finishes the host
 * activity. In landscape the dialog locks the activity to portrait, appears only after a delay,
 * and restores the earlier orientation when cancelled.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.moreapps.MoreAppsDialog;
import model.MoreAppItem;

public class MoreAppsDialogTest extends AppTestBase {

    /**
     * JUnit builds a new instance per test method, so each test gets its own activity, already
     * through create, start and resume.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static List<MoreAppItem> items(int count) {
        List<MoreAppItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every item has a distinct name and link, so an item shown twice would show up as a
            // smaller name set.
            items.add(new MoreAppItem("App " + i, "", "https://example.com/app" + i));
        }
        return items;
    }

    @Test
    public void showsUpToSixShuffledAppsTapOpensTheLinkNoCancelsYesFinishes() {
        MoreAppsDialog moreApps = new MoreAppsDialog(activity, items(8));

        assertTrue(moreApps.showIfAllowed());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Eight apps are offered and six are shown.
        assertEquals(6, list.getAdapter().getItemCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ma_app_name)).getText().toString());
        }
        // Six distinct names mean no item appears twice.
        assertEquals(6, names.size());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith("https://example.com/app"));

        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(moreApps.isShowing());
        assertFalse(activity.isFinishing());
        // After No, the same object can be shown again.
        assertTrue(moreApps.showIfAllowed());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingShowsWithoutAppsAndLandscapeShowsLaterInPortraitThenRestores() {
        assertFalse(new MoreAppsDialog(activity, items(0)).showIfAllowed());

        // "+land" adds the landscape qualifier to the current configuration.
        RuntimeEnvironment.setQualifiers("+land");
        MoreAppsDialog moreApps = new MoreAppsDialog(activity, items(2));
        assertTrue(moreApps.showIfAllowed());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(moreApps.isShowing());
        // Advancing the main looper by one second lets the delayed show run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(moreApps.isShowing());

        moreApps.cancelDialog();
        idle();
        // Cancelling restores the landscape orientation the activity had before.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
