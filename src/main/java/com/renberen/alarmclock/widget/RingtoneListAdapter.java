/*
 * Lists ringtones sorted by RingtoneDetail.compareTo as radio buttons, tracks one selected
 * ringtone and plays a preview through an AlarmPlayer when a row is tapped. The selection is set
 * either by a tap or by selectByPath, which matches a ringtone's URI against a stored path, and
 * getSelectedRingtone reports it. Rows are filled through replaceAll, while preview volume and
 * player release are driven from outside through setPreviewVolume and stopPreview.
 */
package com.renberen.alarmclock.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.RingtoneDetail;

import java.util.List;

import app.alarm.AlarmPlayer;

public class RingtoneListAdapter extends RecyclerView.Adapter<RingtoneListAdapter.RingtoneViewHolder> {
    static class RingtoneViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;

        RingtoneViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.rb_ringtone_selected);
        }
    }

    private final SortedList<RingtoneDetail> ringtones;
    private final Context context;
    /**
     * Created with the adapter and used for every preview.
     */
    private final AlarmPlayer player;

    /**
     * Null until a tap or selectByPath picks a ringtone; compared with rows by id.
     */
    private RingtoneDetail selectedRingtone;

    public RingtoneListAdapter(@NonNull Context context) {
        ringtones = new SortedList<>(RingtoneDetail.class, new SortedList.Callback<RingtoneDetail>() {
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
            public int compare(RingtoneDetail o1, RingtoneDetail o2) {
                return o1.compareTo(o2);
            }

            @Override
            public boolean areItemsTheSame(RingtoneDetail item1, RingtoneDetail item2) {
                return item1.getId() == item2.getId();
            }

            @Override
            public boolean areContentsTheSame(RingtoneDetail oldItem, RingtoneDetail newItem) {
                return oldItem.equals(newItem);
            }
        });

        this.context = context;
        player = new AlarmPlayer(context);
    }

    private void onItemClick(RingtoneDetail ringtone, View target) {
        // Single selection
        if (selectedRingtone == null) {
            selectedRingtone = ringtone;
            notifyItemChanged(ringtones.indexOf(ringtone));
            player.play(selectedRingtone.getUri());
        } else if (selectedRingtone.getId() != ringtone.getId()) {
            // Both indexes are read before selectedRingtone changes, because the old row is found
            // from the stored object.
            int lastIndex = ringtones.indexOf(selectedRingtone);
            int newIndex = ringtones.indexOf(ringtone);

            selectedRingtone = ringtone;
            notifyItemChanged(lastIndex);
            notifyItemChanged(newIndex);
            player.play(selectedRingtone.getUri());
        } else if (!player.isPlaying()) {
            player.play(selectedRingtone.getUri());
        }
    }

    public RingtoneDetail getSelectedRingtone() {
        return selectedRingtone;
    }

    @Override
    public void onBindViewHolder(@NonNull RingtoneViewHolder holder, int position) {
        final RingtoneDetail ringtone = ringtones.get(position);

        holder.radioButton.setText(ringtone.getTitle());
        // The checked state compares ids, so a different object for the same ringtone still shows
        // as selected.
        holder.radioButton.setChecked(selectedRingtone != null && selectedRingtone.getId() == ringtone.getId());

        holder.itemView.setOnClickListener(v -> onItemClick(ringtone, v));
    }

    @NonNull
    @Override
    public RingtoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RingtoneViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ringtone, parent, false));
    }

    @Override
    public int getItemCount() {
        return ringtones.size();
    }

    /**
     * Clears and refills in one batch; selectedRingtone is kept, and a row with its id shows
     * checked after binding.
     */
    public void replaceAll(@NonNull List<RingtoneDetail> detailList) {
        ringtones.beginBatchedUpdates();
        ringtones.clear();
        ringtones.addAll(detailList);
        ringtones.endBatchedUpdates();
    }

    /**
     * An empty or null path leaves the selection unchanged, as does a path matching no ringtone's
     * URI; the first match becomes the selection and all rows are rebound to move the check mark.
     */
    public void selectByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        for (int i = 0; i < getItemCount(); i ++) {
            if (ringtones.get(i).getUri().equals(path)) {
                selectedRingtone = ringtones.get(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Passes the volume on to the player as its maximum volume for previews.
     */
    public void setPreviewVolume(int volume) {
        player.setMaxVolume(volume);
    }

    /**
     * Releases the preview player created in the constructor.
     */
    public void stopPreview() {
        player.release();
    }
}
