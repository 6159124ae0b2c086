/*
 * Lets the user pick an audio item from device storage and returns it to the calling activity. A
 * caller launches it through start, which packs the picker type, current selection path and
 * preview volume as extras, and onCreate reads them to set up the adapter and title. Each onStart
 * asks for storage read permission and, once it is granted, runs a RingtoneLoadTask whose result
 * arrives in onRingtonesLoaded. That method fills the list and reselects the caller's path. Save
 * returns the selected item with RESULT_OK, and every exit through finish stops the preview sound.
 */
package com.renberen.alarmclock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.PermissionHelper;
import app.alarm.RingtoneLoadTask;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.RingtoneDetail;
import com.renberen.alarmclock.widget.RingtoneListAdapter;

import java.util.List;

public class RingtonePicker extends BaseActivity implements RingtoneLoadTask.RingtoneCallback {
    private RingtoneListAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private AsyncTask loadTask;
    private PermissionHelper permissionHelper;
    private int pickerType;

    /**
     * Cancels a running load with interruption and drops the reference, so a repeat call, or a
     * call after the task delivered, does nothing.
     */
    private void cancelLoading() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }

            loadTask = null;
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * With nothing selected, the activity finishes without calling setResult, so the caller gets
     * the default canceled result and no data.
     */
    private void onSaveClicked(View v) {
        RingtoneDetail selectedRingtone = adapter.getSelectedRingtone();

        if (selectedRingtone != null) {
            setResult(RESULT_OK, RingtoneDetail.toIntent(selectedRingtone));
        }

        finish();
    }

    /**
     * The extra keys written here must match those read in onCreate and onRingtonesLoaded; the
     * caller receives the choice in onActivityResult under requestCode.
     */
    public static void start(Activity activity, String selectedRingtone, int volume, int pickerType, int requestCode) {
        Intent intent = new Intent(activity, RingtonePicker.class);

        intent.putExtra("extra_picker_type", pickerType);
        intent.putExtra("extra_selected_uri", selectedRingtone);
        intent.putExtra("extra_volume", volume);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Callback from RingtoneLoadTask. Clearing loadTask first keeps a later cancelLoading from
     * touching a task that already delivered. The selection is applied after replaceAll, so the
     * caller's path is matched against the freshly loaded items. An empty result swaps the list
     * for the empty view.
     */
    @Override
    public void onRingtonesLoaded(List<RingtoneDetail> ringtones) {
        // unlink loading task
        loadTask = null;

        // hide loading view
        progressBar.setVisibility(View.GONE);

        // populate ringtone list
        adapter.replaceAll(ringtones);

        // select the ringtone passed in by the caller
        adapter.selectByPath(getIntent().getStringExtra("extra_selected_uri"));

        // show relevant content
        if (ringtones.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overridden so the close button, the save button and any other finish call all stop the
     * preview before the activity goes away.
     */
    @Override
    public void finish() {
        adapter.stopPreview();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode);
    }

    /**
     * Volume defaults to 50 and picker type to 0 when the extras are missing. Types 0, 1 and 2
     * choose the title text; any other value leaves the layout's own title.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_picker);

        // initialize views
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_content);
        adapter = new RingtoneListAdapter(this);
        adapter.setPreviewVolume(getIntent().getIntExtra("extra_volume", 50));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        pickerType = getIntent().getIntExtra("extra_picker_type", 0);

        switch (pickerType) {
            case 0:
                toolbarTitle.setText(R.string.alarm_tone);
                break;
            case 1:
                toolbarTitle.setText(R.string.ringtone);
                break;
            case 2:
                toolbarTitle.setText(R.string.music);
                break;
        }

        // initialize button click listeners
        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClicked);

        // initialize permission helper
        // for loading ringtones
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setShowNegativeButton(true);
        permissionHelper.setMessageRes(R.string.external_storage_permission_denied_warning);
    }

    /**
     * Cancels an unfinished load so its result is not delivered to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every start, so returning to the picker reloads the list. If permission is denied,
     * nothing changes and the current views stay as they are.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // load ringtones from storage
        // and populate the list with them
        permissionHelper.requestPermissions(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // show loading view
                progressBar.setVisibility(View.VISIBLE);

                // set content visibility
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);

                // start loading ringtones
                cancelLoading();
                // The earlier task is cancelled just above, so only one load at a time can fill
                // the adapter. The application context is used for the storage query, and this
                // activity is passed as the callback.
                loadTask = new RingtoneLoadTask(getApplicationContext(), pickerType, RingtonePicker.this)
                        .execute();
            }

            @Override
            public void onDenied() {
                // do nothing
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
