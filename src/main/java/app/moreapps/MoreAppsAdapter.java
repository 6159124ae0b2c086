/*
 * Feeds a RecyclerView with up to six app entries picked at random from the list given at
 * construction. The full list lives in allItems and is shuffled in place. displayedItems holds the
 * current pick, and both the item count and binding read from it. Each row shows the app name and
 * a remotely loaded icon, and a tap is forwarded to the click listener. reshuffle draws a fresh
 * pick and rebinds every row.
 */
package app.moreapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import model.MoreAppItem;

import ads.R;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.ItemViewHolder> {

    private final OnMoreAppClickListener listener;
    private final Context context;
    /**
     * Copy of the caller's list, so shuffling here never reorders the caller's own list.
     */
    private final List<MoreAppItem> allItems = new ArrayList<>();
    /**
     * Subset currently shown; its size is the item count and adapter positions index into it.
     */
    private final List<MoreAppItem> displayedItems = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Null means rows keep the layout's text color; boxed so an unset value can be told apart from
     * any int color.
     */
    private Integer textColor;

    public MoreAppsAdapter(@NonNull Context context, @NonNull List<MoreAppItem> items, OnMoreAppClickListener listener) {
        this.context = context;
        this.listener = listener;

        allItems.addAll(items);
        // Called directly here because displayedItems starts empty; later refreshes go through
        // reshuffle, which clears it first.
        refreshDisplayed();
    }

    private void dispatchClick(final MoreAppItem item, View view) {
        // With no listener the tap is ignored.
        if (listener != null)
            listener.onItemClick(item);
    }

    // shows at most 6 randomly chosen items
    private void refreshDisplayed() {
        Collections.shuffle(allItems);
        // Appends rather than replaces, so displayedItems must be cleared first. Example: 10 items
        // give the first 6 after shuffling, while 4 items are all shown. subList is only a view,
        // but addAll copies its elements into displayedItems.
        displayedItems.addAll(allItems.size() <= 6 ? allItems : allItems.subList(0, 6));
    }

    public boolean isEmpty() {
        // Checks the full list rather than the shown subset; the two are empty together, since
        // refreshDisplayed shows every item when there are six or fewer.
        return allItems.isEmpty();
    }


    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final MoreAppItem item = displayedItems.get(position);

        holder.name.setText(item.getName());

        // nextInt(3) gives 0 to 2, so the index is 1 to 3, selecting ma_gift_1 to ma_gift_3 by
        // resource name, chosen anew at every bind.
        int giftIndex = random.nextInt(3) + 1;
        int giftIcon = context.getResources().getIdentifier("ma_gift_" + giftIndex, "drawable", context.getPackageName());

        // The gift drawable is shown while the icon URL loads and stays in place if loading fails.
        Glide.with(context)
                .load(item.getIconUrl())
                .centerCrop()
                .error(giftIcon)
                .placeholder(giftIcon)
                .into(holder.icon);

        // The lambda captures this position's item, so a recycled view reports the item it was
        // last bound to.
        holder.itemView.setOnClickListener(v -> dispatchClick(item, v));
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_app, parent, false);
        return new ItemViewHolder(v);
    }

    public void setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        // Rebinds all rows; the color itself reaches name views only through the holder
        // constructor.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    public void reshuffle() {
        // Cleared first because refreshDisplayed appends.
        displayedItems.clear();
        refreshDisplayed();
        notifyDataSetChanged();
    }

    public interface OnMoreAppClickListener {
        void onItemClick(MoreAppItem item);
    }

    /**
     * An inner class rather than a static one, so it can read the adapter's textColor.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ItemViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.ma_app_icon);
            name = v.findViewById(R.id.ma_app_name);

            // Applied once, when the holder is built, using the adapter's color at that moment.
            if (textColor != null) {
                name.setTextColor(textColor);
            }
        }
    }



}
