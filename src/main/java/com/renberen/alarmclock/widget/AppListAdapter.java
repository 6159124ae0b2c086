/*
 * Shows apps as rows with a name and an icon, held in a SortedList ordered by AppInfo.compareTo.
 * The list is filled through replaceAll, and the SortedList callback turns each insertion,
 * removal, move or change into the matching RecyclerView notification. Taps and long presses on a
 * row go to optional listeners together with that row's AppInfo.
 */
package com.renberen.alarmclock.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.AppInfo;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Caches the name and icon views once per inflated row.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameText;

        AppViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_app_name);
            iconView = itemView.findViewById(R.id.app_icon);
        }
    }

    private final SortedList<AppInfo> apps;
    private AppClickListener clickListener;
    private AppLongClickListener longClickListener;

    public AppListAdapter() {
        apps = new SortedList<>(AppInfo.class, new SortedList.Callback<AppInfo>() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                return o1.compareTo(o2);
            }

            // Apps are identified by package name, and areContentsTheSame then uses equals to
            // decide whether a row for the same package needs rebinding.
            @Override
            public boolean areItemsTheSame(AppInfo item1, AppInfo item2) {
                return item1.getPackageName().equals(item2.getPackageName());
            }

            @Override
            public boolean areContentsTheSame(AppInfo oldItem, AppInfo newItem) {
                return oldItem.equals(newItem);
            }
        });
    }

    private void onItemClick(AppInfo app, View target) {
        if (clickListener != null) {
            clickListener.onClick(target, app);
        }
    }

    /**
     * True only when a long-click listener is set and consumes the press; otherwise the press is
     * not handled here.
     */
    private boolean onItemLongClick(AppInfo app, View target) {
        return longClickListener != null && longClickListener.onLongClick(target, app);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        final AppInfo app = apps.get(position);
        holder.nameText.setText(app.getAppName());
        // AppInfo loads its own icon into the recycled image view, so the icon is set again on
        // every bind.
        app.loadIconInto(holder.iconView);
        // The lambdas capture this row's AppInfo, so they are replaced on each bind.
        holder.itemView.setOnClickListener(v -> onItemClick(app, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(app, v));
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }

    /**
     * Clears and refills inside one batch so the adapter gets merged notifications rather than one
     * per app.
     */
    public void replaceAll(List<AppInfo> newApps) {
        apps.beginBatchedUpdates();
        apps.clear();
        apps.addAll(newApps);
        apps.endBatchedUpdates();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setClickListener(AppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(AppLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface AppClickListener {
        void onClick(View target, AppInfo app);
    }

    public interface AppLongClickListener {
        boolean onLongClick(View target, AppInfo app);
    }
}
