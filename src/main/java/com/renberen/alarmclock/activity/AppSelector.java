/*
 * Lists installed apps so the user can pick one to start with an alarm. A background task loads
 * the list each time the screen starts and reports back to fill the adapter. Tapping or
 * long-pressing an app returns it in the result intent and closes the screen.
 */
package com.renberen.alarmclock.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.AppInfo;
import com.renberen.alarmclock.widget.AppListAdapter;

import java.util.List;

import app.alarm.InstalledAppsTask;

public class AppSelector extends BaseActivity implements AppListAdapter.AppClickListener,
        AppListAdapter.AppLongClickListener, InstalledAppsTask.AppListCallback {

    private AppListAdapter adapter;
    /**
     * At most one load runs at a time; cancelLoadTask cancels and forgets any earlier task before
     * a new one starts and when the screen is destroyed.
     */
    private AsyncTask loadTask;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_selector);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_content);

        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);

        adapter = new AppListAdapter();
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The spinner shows and both the list and the empty view stay hidden until onAppsLoaded
        // reports back.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        cancelLoadTask();
        loadTask = new InstalledAppsTask(this, this)
                .execute();
    }

    @Override
    public boolean onLongClick(View view, AppInfo model) {
        // A long press behaves exactly like a tap.
        onClick(view, model);
        return true;
    }

    @Override
    public void onClick(View view, AppInfo model) {
        setResult(RESULT_OK, AppInfo.toIntent(model));
        finish();
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    private void onCloseClick(View v) {
        finish();
    }

    @Override
    public void onAppsLoaded(List<AppInfo> result) {
        // An empty result shows the empty view in place of the list.
        progressBar.setVisibility(View.GONE);
        adapter.replaceAll(result);
        if (result.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
