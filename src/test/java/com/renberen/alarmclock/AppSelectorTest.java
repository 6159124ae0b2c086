/*
 * Drives the auto-start app picker end to end under Robolectric. Fake launcher apps are installed
 * into the shadow package manager, and the alarm editor's auto-start row opens a chooser whose
 * second entry starts the selector for a result. The selector's list is then checked for its
 * order, labels and icons. The tapped row's result is passed back to the editor through
 * receiveResult, and saving the editor must carry the chosen package in its own result.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.activity.AlarmEditor;
import com.renberen.alarmclock.activity.AppSelector;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.model.AppInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

public class AppSelectorTest extends AppTestBase {
    /**
     * Holds the icon given to each installed package, so that rows can be checked with assertSame
     * for the very same instance.
     */
    private final Map<String, Drawable> icons = new HashMap<>();

    /** Installs a package with a labelled, iconed launcher activity. */
    private void addLauncherApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The app's own package is already installed by the runner, so it only gets a launcher
        // activity below, with no label or icon of its own. That is enough to make it a launcher
        // app the selector has to leave out.
        if (!packageName.equals(app.getPackageName())) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            pm.installPackage(info);
            // icons.size() + 1 gives every package a different colour value: the first package
            // gets 1, the second 2, and so on, so no two icons are the same.
            icons.put(packageName, new ColorDrawable(icons.size() + 1));
            pm.setApplicationIcon(packageName, icons.get(packageName));
        }
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        // The MAIN/LAUNCHER filter added to this activity is what makes the package answer a
        // launcher query.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void listsTheOtherLauncherAppsByNameWithIconsAndTheTappedOneReachesTheEditor() {
        // The apps are added out of order and in mixed case. The expected list alpha, Beta, zeta
        // follows the names with case ignored, since a case-sensitive order would put Beta first.
        addLauncherApp("com.example.zeta", "zeta");
        addLauncherApp("com.example.alpha", "alpha");
        addLauncherApp(app.getPackageName(), "Own");
        addLauncherApp("com.example.beta", "Beta");

        // The editor asks for an app as it does from its auto-start row.
        AlarmEditor editor = start(AlarmEditor.class, new Alarm().putInIntent(new Intent(app, AlarmEditor.class)));
        editor.findViewById(R.id.pref_auto_start_app).performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the editor's chooser is clicked with a view taken from the list's own
        // adapter, as a real tap on that row would be.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idle();
        // The editor's request is only recorded, so the selector is started from its intent here,
        // and its result is returned the same way further down.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        AppSelector selector = start(AppSelector.class, request.intent);

        RecyclerView list = selector.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The progress bar is gone and the list is shown, so loading has finished by the time
        // start returns.
        assertEquals(View.GONE, selector.findViewById(R.id.progress_bar).getVisibility());
        String[] names = {"alpha", "Beta", "zeta"};
        String[] packages = {"com.example.alpha", "com.example.beta", "com.example.zeta"};
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_app_name)).getText().toString());
            assertSame(icons.get(packages[i]), ((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
        }

        // Row 1 is Beta in the sorted list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        AppInfo picked = AppInfo.fromIntent(shadowOf(selector).getResultIntent());
        assertEquals("com.example.beta", picked.getPackageName());
        assertEquals("Beta", picked.getAppName());

        // Hands the selector's result code and intent back to the editor as the answer to its
        // original request.
        shadowOf(editor).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("Beta", ((TextView) editor.findViewById(R.id.tv_auto_start_app)).getText().toString());
        // Saving returns the edited alarm in the result intent, and that alarm must now name the
        // chosen package.
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals("com.example.beta", Alarm.fromIntent(shadowOf(editor).getResultIntent()).getAutoStartApp());
    }
}
