/*
 * Runs the main alarm list. Alarms load off the main thread through AlarmLoadTask into an
 * AlarmListAdapter, and edits come back through onActivityResult, where request code 1 inserts, 2
 * updates and 3 saves the new-alarm template. Inserts, updates, toggles and removals are written
 * to AlarmDatabase and passed to AlarmService to schedule or cancel. A long press opens an action
 * mode for selecting and removing alarms. The search item expands into a text filter plus a radio
 * group that picks the filter type. The floating button hides on scroll, and action mode and
 * search both detach that scroll listener while active.
 */
package com.renberen.alarmclock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.AlarmDatabase;
import app.alarm.AlarmLoadTask;
import app.alarm.AlarmUtils;
import app.alarm.OnScrollDirectionListener;
import app.moreapps.MoreAppsDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.receiver.DateAndLocaleChangeReceiver;
import com.renberen.alarmclock.service.AlarmService;
import com.renberen.alarmclock.widget.AlarmListAdapter;

import java.util.Calendar;
import java.util.List;

import ads.AdsUtils;
import adcontrol.AdController;

public class MainActivity extends BaseActivity implements ActionMode.Callback, AlarmLoadTask.AlarmLoadCallback {

    private RecyclerView recyclerView;
    private View emptyView;
    private ActionMode actionMode;
    private AlarmListAdapter alarmAdapter;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Holds the running load so onDestroy can cancel it; onAlarmsLoaded clears it once the list
     * arrives.
     */
    private AsyncTask loadTask;
    private ImageView fab;
    private RadioGroup filterGroup;
    /**
     * False on the first onStart and after an editor result. An onStart that finds it false only
     * sets it back to true; any other onStart redraws every row.
     */
    private boolean refreshOnStart;
    private MenuItem searchMenuItem;
    private MoreAppsDialog rateDialog;
    private AdController adController;
    /**
     * Shows or hides the button as OnScrollDirectionListener reports. It is removed while action
     * mode or search is active, so scrolling there cannot bring the button back.
     */
    private final RecyclerView.OnScrollListener scrollListener = new OnScrollDirectionListener() {
        @Override
        public void onShow() {
            showFab();
        }

        @Override
        public void onHide() {
            hideFab();
        }
    };
    /**
     * Redraws every row each time this receiver fires. It is registered in onStart and
     * unregistered in onStop, so it only fires while the screen is started.
     */
    private final DateAndLocaleChangeReceiver dateLocaleReceiver = new DateAndLocaleChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmAdapter.notifyDataSetChanged();
        }
    };

    private void removeSelectedAlarms(DialogInterface dialog, int which) {
        // Each enabled alarm gets a dismiss call to the service before its record is deleted from
        // the database and its row from the adapter.
        for (Alarm alarm : alarmAdapter.getSelectedAlarms()) {
            if (alarm.isEnabled()) {
                AlarmService.dismissAlarm(this, alarm.getId());
            }
        }
        AlarmDatabase.getInstance(this).delete(alarmAdapter.getSelectedAlarms());
        alarmAdapter.removeSelected();
        // Finishing the action mode runs onDestroyActionMode, which clears the selection and
        // restores the toolbar.
        if (actionMode != null) {
            actionMode.finish();
        }
        // While search is open, the empty view stays hidden and the filtered list owns the
        // display, so the empty state is refreshed only outside search.
        if (!isSearchExpanded()) {
            updateEmptyState();
        }
    }

    private void applyFilter(RadioGroup group, int checkedId) {
        // The new filter type is applied to the list at once only while search is open. The choice
        // is always saved under search_filter, which onCreate reads back.
        if (isSearchExpanded()) {
            alarmAdapter.setFilterType(checkedId, true);
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("search_filter", checkedId)
                .apply();
    }

    private void openNewAlarm(View v) {
        // Search is collapsed first, so the full list is back before the editor returns with
        // request code 1.
        collapseSearch();
        AlarmEditor.startEditor(this, loadAlarmTemplate(), 1);
    }

    private boolean onAlarmLongClick(View view, Alarm alarm) {
        // Only the first long press starts the action mode; later ones just toggle selection, and
        // returning true consumes the long click.
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        }
        toggleSelection(alarm);
        return true;
    }

    private void maybeShowRateDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Once show_rate is false, which happens after a rating page opens, the dialog is never
        // created, and handleBackPress and isRateDialogShowing both see null.
        if (!preferences.getBoolean("show_rate", true)) {
            return;
        }
        if (rateDialog == null) {
            rateDialog = new MoreAppsDialog(this);
            rateDialog.setShowGift(false);
        }
    }

    private void saveAlarmTemplate(Alarm alarm) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The alarm is stored as Gson JSON under alarm_template, the key loadAlarmTemplate reads.
        preferences.edit()
                .putString("alarm_template", new Gson().toJson(alarm))
                .apply();
    }

    private void setMenuItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            final int itemId = menuItem.getItemId();
            // The remove-ads entry shows only when ads are not yet removed and at least one ad
            // type is enabled; otherwise it stays hidden even when visible is true.
            if (itemId == R.id.action_remove_ads) {
                if (!AdsUtils.isAdsRemoved(this) && (AdsUtils.getConfig(this).isBannerEnabled() ||
                        AdsUtils.getConfig(this).isInterstitialEnabled() ||
                        AdsUtils.getConfig(this).isNativeEnabled())) {
                    menuItem.setVisible(visible);
                } else {
                    menuItem.setVisible(false);
                }
            } else if (itemId != R.id.action_search) {
                menuItem.setVisible(visible);
            }
        }
    }

    private boolean isRateDialogShowing() {
        return rateDialog != null && rateDialog.isShowing();
    }

    private boolean handleBackPress() {
        // The exit dialog, when it may show, takes the place of leaving; its Yes finishes.
        return rateDialog != null && rateDialog.showIfAllowed();
    }

    private void updateSelectionTitle() {
        // The title is the selected count, so three selected alarms show 3.
        actionMode.setTitle(String.valueOf(alarmAdapter.getSelectedAlarms().size()));
    }

    private void toggleSelection(Alarm alarm) {
        alarmAdapter.toggleSelection(alarm);
        updateSelectionTitle();
    }

    private void updateEmptyState() {
        if (alarmAdapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The search item is hidden for an empty list, since there is nothing to filter; it
            // stays null until onCreateOptionsMenu runs.
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(false);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(true);
            }
        }
    }

    private void collapseSearch() {
        if (isSearchExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    private Alarm loadAlarmTemplate() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String templateJson = preferences.getString("alarm_template", null);
        Alarm template = null;
        try {
            // With no stored template the JSON is null and Gson returns null; malformed JSON
            // throws and is logged. Both cases fall back to a new Alarm.
            template = new Gson().fromJson(templateJson, Alarm.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (template == null) {
            template = new Alarm();
        } else {
            // A saved template keeps its settings but takes the current time, so at 07:42 the new
            // alarm starts at hour 7, minute 42.
            template.setHourOfDay(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            template.setMinute(Calendar.getInstance().get(Calendar.MINUTE));
        }
        return template;
    }

    private boolean isSearchExpanded() {
        return searchMenuItem != null && searchMenuItem.isActionViewExpanded();
    }

    @Override
    public void onAlarmsLoaded(List<Alarm> alarms) {
        // Clearing the task here leaves onDestroy nothing to cancel once loading is done.
        loadTask = null;
        alarmAdapter.replaceAll(alarms);
        progressBar.setVisibility(View.GONE);
        updateEmptyState();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove:
                // An empty selection skips the confirmation, yet the click is still reported as
                // handled.
                if (!alarmAdapter.getSelectedAlarms().isEmpty()) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.msg_confirm_remove_alarms)
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                removeSelectedAlarms(dialog, which);
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                return true;
            case R.id.action_select_all:
                alarmAdapter.selectAll(true);
                updateSelectionTitle();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor returns a result other than RESULT_OK and changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        final Alarm alarm = Alarm.fromIntent(data);
        switch (requestCode) {
            case 1: {
                // Code 1 is a new alarm: it is inserted and added to the list, the list scrolls to
                // the top, and then AlarmService is called with its id.
                AlarmDatabase.getInstance(this).insert(alarm);
                alarmAdapter.addOrUpdate(alarm);
                recyclerView.smoothScrollToPosition(0);
                updateEmptyState();
                AlarmService.startAlarm(this, alarm.getId(), false);
                // The adapter already holds the change, so the next onStart skips one redraw and
                // sets the flag back to true.
                refreshOnStart = false;
            }
            break;
            case 2: {
                AlarmDatabase.getInstance(this).update(alarm);
                alarmAdapter.addOrUpdate(alarm);
                updateEmptyState();
                AlarmService.startAlarm(this, alarm.getId(), false);
                refreshOnStart = false;
            }
            break;
            case 3: {
                // Code 3 only stores the edited settings as the template for new alarms; nothing
                // goes to the database or the service.
                saveAlarmTemplate(alarm);
            }
            break;
        }
        addAdCallback(null);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the rate dialog takes it or is already showing; otherwise the
        // default back handling runs.
        if (handleBackPress() || isRateDialogShowing()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!AlarmUtils.isAlarmServiceRunning(this)) {
            AlarmUtils.scheduleEnabledAlarms(this);
        }
        // Ad utilities are set up before super.onCreate, which is where BaseActivity creates its
        // AdsManager.
        AdsUtils.init(this);
        super.onCreate(savedInstanceState);
        // This is the BaseActivity override, so the banner view in activity_main is picked up
        // here.
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_content);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab);
        filterGroup = findViewById(R.id.rg_filter);
        maybeShowRateDialog();
        setSupportActionBar(toolbar);

        // Showing ads makes the banner visible and loads ads if none are loaded yet; hiding ads
        // only hides the banner.
        adController = new AdController(this, new AdController.AdStateListener() {
            @Override
            public void onShowAds() {
                setAdsVisible(true);
                loadAdsIfNeeded();
            }

            @Override
            public void onHideAds() {
                setAdsVisible(false);
            }
        });
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved filter type is restored, defaulting to rb_label, before the change listener is
        // attached, so the restore does not trigger applyFilter.
        filterGroup.check(preferences.getInt("search_filter", R.id.rb_label));
        filterGroup.setOnCheckedChangeListener((group, checkedId) -> this.applyFilter(group, checkedId));

        fab.setOnClickListener(v -> this.openNewAlarm(v));

        alarmAdapter = new AlarmListAdapter(this);
        alarmAdapter.setItemClickListener(new AlarmListAdapter.AlarmActionListener() {
            @Override
            public void onCheckChanged(View v, Alarm alarm) {
                // A switched-off alarm loses any pending snooze. The change is saved and shown
                // before the service schedules or cancels the alarm.
                alarm.setEnabled(!alarm.isEnabled());
                if (!alarm.isEnabled()) {
                    alarm.setNextSnooze(0);
                }
                AlarmDatabase.getInstance(MainActivity.this).update(alarm);
                alarmAdapter.addOrUpdate(alarm);
                if (alarm.isEnabled()) {
                    AlarmService.startAlarm(MainActivity.this, alarm.getId(), false);
                } else {
                    AlarmService.dismissAlarm(MainActivity.this, alarm.getId());
                }
            }

            @Override
            public void onClick(View view, Alarm alarm) {
                // With no action mode, a tap opens the editor under request code 2; during
                // selection it toggles the alarm instead.
                if (actionMode == null) {
                    collapseSearch();
                    AlarmEditor.startEditor(MainActivity.this, alarm, 2);
                } else {
                    toggleSelection(alarm);
                }
            }
        });
        alarmAdapter.setItemLongClickListener((v, alarm) -> this.onAlarmLongClick(v, alarm));
        // The adapter starts with the restored filter type, so the first search already uses it.
        alarmAdapter.setFilterType(filterGroup.getCheckedRadioButtonId(), false);
        recyclerView.setAdapter(alarmAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);

        // onAlarmsLoaded receives the result, fills the list and hides the progress bar.
        loadTask = new AlarmLoadTask(this, this).execute();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The toolbar is made INVISIBLE, which keeps its layout space. The scroll listener is
        // detached so scrolling cannot bring the hidden button back during selection.
        toolbar.setVisibility(View.INVISIBLE);
        alarmAdapter.setSelectionMode(true);
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        recyclerView.removeOnScrollListener(scrollListener);
        hideFab();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // The remove-ads item starts hidden under the same rule setMenuItemsVisible uses.
        if (AdsUtils.isAdsRemoved(this) ||
                (!AdsUtils.getConfig(this).isBannerEnabled() &&
                        !AdsUtils.getConfig(this).isInterstitialEnabled() &&
                        !AdsUtils.getConfig(this).isNativeEnabled())) {
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        }
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // An unbounded max width lets the expanded search view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing undoes the expand: menu items come back, the query listener is
                // dropped, the filter is reset, the radio group is hidden, and the button and
                // scroll listener return. Then the empty state is rechecked.
                setMenuItemsVisible(menu, true);
                searchView.setOnQueryTextListener(null);
                alarmAdapter.resetFilter();
                filterGroup.setVisibility(View.GONE);
                showFab();
                recyclerView.addOnScrollListener(scrollListener);
                updateEmptyState();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding hides the other items, starts filtering with a null query, hides the
                // empty view and shows the filter type group.
                setMenuItemsVisible(menu, false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to SearchView's default handling;
                        // filtering already follows each text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        alarmAdapter.filter(newText);
                        recyclerView.scrollToPosition(0);
                        return true;
                    }
                });
                alarmAdapter.filter(null);
                emptyView.setVisibility(View.GONE);
                recyclerView.removeOnScrollListener(scrollListener);
                filterGroup.setVisibility(View.VISIBLE);
                hideFab();
                return true;
            }
        });
        // If the menu is built before loading ends, the adapter is still empty and search stays
        // hidden until updateEmptyState shows it.
        searchMenuItem.setVisible(!alarmAdapter.isEmpty());
        return true;
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // cancel(true) also interrupts the worker thread if the load is still running.
            loadTask.cancel(true);
        }
        adController.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        toolbar.setVisibility(View.VISIBLE);
        // Clearing actionMode sends later taps back to the editor and lets a new long press start
        // a fresh action mode.
        actionMode = null;
        alarmAdapter.setSelectionMode(false);
        alarmAdapter.selectAll(false);
        // Search keeps the button hidden and the scroll listener off, so both come back here only
        // when search is closed.
        if (!isSearchExpanded()) {
            showFab();
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_alarm_template:
                // Request code 3 brings the edited template back to onActivityResult, which only
                // saves it.
                AlarmEditor.startEditor(this, loadAlarmTemplate(), 3);
                return true;
            case R.id.action_more_apps: {
                try {
                    // The store app URI is tried first; if no activity can open it, the web page
                    // is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=0000000000000000000")));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return true;
            }
            case R.id.action_privacy_policy: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.google.com/view/example-developer")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.action_rate_app: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + getPackageName())));
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // show_rate is cleared only after a store page starts, so a failed attempt
                    // still lets the rate dialog be created next time.
                    preferences.edit().putBoolean("show_rate", false).apply();
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                                ".google" +
                                ".com/store/apps/details?id=" + getPackageName())));
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        preferences.edit().putBoolean("show_rate", false).apply();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return true;
            }
            case R.id.action_remove_ads: {
                adController.removeAds();
                return true;
            }
            case R.id.action_share: {
                try {
                    // The share text carries the app's store page link built from this package
                    // name and is sent through a chooser.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                            .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" +
                                    getPackageName())
                            .setType("text/plain"), getString(R.string.share_via)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start calls showNextAlarm and registers the receiver that onStop unregisters.
        AlarmService.showNextAlarm(this);
        // Apart from the first start and the one after an editor result, each start redraws every
        // row; those two only set the flag back to true.
        if (refreshOnStart) {
            alarmAdapter.notifyDataSetChanged();
        } else {
            refreshOnStart = true;
        }
        dateLocaleReceiver.register(this);
    }

    @Override
    protected void onStop() {
        dateLocaleReceiver.unregister(this);
        super.onStop();
    }

    public void showFab() {
        // Runs when the button is hidden or a fade-out is still running; clearing the animation
        // stops that fade-out before the 400 ms overshoot fade-in starts.
        if (fab.getVisibility() != View.VISIBLE || fabAnimating) {
            fab.clearAnimation();
            fab.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fab_in);
            fadeIn.setDuration(400);
            fadeIn.setInterpolator(new OvershootInterpolator());
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fab.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            fab.startAnimation(fadeIn);
        }
    }

    /**
     * True from the start of a fade-out until it ends. It blocks a second fade-out and lets
     * showFab interrupt a running one.
     */
    private boolean fabAnimating;

    public void hideFab() {
        // Only a visible button that is not already fading out is animated; after 200 ms,
        // onAnimationEnd sets it to GONE.
        if (!fabAnimating && fab.getVisibility() == View.VISIBLE) {
            fabAnimating = true;
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fab_out);
            fadeOut.setInterpolator(new LinearInterpolator());
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    fabAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fabAnimating = false;
                    fab.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fab.startAnimation(fadeOut);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode its menu was not changed.
        return false;
    }
}
