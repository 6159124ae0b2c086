/*
 * Keeps an unfiltered list of alarms plus a sorted, filtered subset that the RecyclerView actually
 * shows, and binds each shown alarm into a row with its time, weekday icons, label and time until
 * it rings. Changes go through addOrUpdate, removeAlarm, replaceAll and filter, which update one
 * or both lists and let the SortedList callback send the row notifications. filter keeps alarms
 * whose label, repeat description or time text contains the query, and binding highlights the
 * match in the field chosen by filterType. A selection mode swaps each row's on/off switch for a
 * checkbox, with picks kept in selectedAlarms by alarm id, and taps are forwarded to the
 * registered listeners.
 */
package com.renberen.alarmclock.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import alarm.AlarmTimeFormatter;
import app.alarm.AlarmUtils;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {
    /**
     * Row backgrounds are picked by alarm id modulo the array length, so an alarm keeps the same
     * background wherever it sorts; with eight entries, id 11 gives 11 % 8 = 3, which is
     * item_alarm_bg_4.
     */
    private static final int[] BACKGROUND_RES = {
            R.drawable.item_alarm_bg_1,
            R.drawable.item_alarm_bg_2,
            R.drawable.item_alarm_bg_3,
            R.drawable.item_alarm_bg_4,
            R.drawable.item_alarm_bg_5,
            R.drawable.item_alarm_bg_6,
            R.drawable.item_alarm_bg_7,
            R.drawable.item_alarm_bg_8,
    };
    /**
     * Caches a row's views once per inflated row so binding does not search the layout again.
     */
    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        SwitchCompat alarmSwitch;
        TextView hourMinuteText;
        TextView relativeTimeText;
        TextView labelText;
        /**
         * Seven weekday icons in layout order btn_day_2 to btn_day_8; binding reads index 0 as
         * Monday through index 6 as Sunday.
         */
        List<ImageView> dayIcons = new ArrayList<>();

        AlarmViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check_box);
            alarmSwitch = itemView.findViewById(R.id.alarm_switch);
            hourMinuteText = itemView.findViewById(R.id.alarm_hour_minute);
            relativeTimeText = itemView.findViewById(R.id.alarm_relative_time);
            labelText = itemView.findViewById(R.id.alarm_label);

            dayIcons.add(itemView.findViewById(R.id.btn_day_2));
            dayIcons.add(itemView.findViewById(R.id.btn_day_3));
            dayIcons.add(itemView.findViewById(R.id.btn_day_4));
            dayIcons.add(itemView.findViewById(R.id.btn_day_5));
            dayIcons.add(itemView.findViewById(R.id.btn_day_6));
            dayIcons.add(itemView.findViewById(R.id.btn_day_7));
            dayIcons.add(itemView.findViewById(R.id.btn_day_8));
        }
    }

    /**
     * The rows on screen, kept sorted by Alarm.compareTo; each add, remove or move here notifies
     * the adapter through the callback set in the constructor.
     */
    private final SortedList<Alarm> visibleAlarms;
    /**
     * Every alarm the adapter holds, unaffected by the filter and in insertion order; filter and
     * resetFilter rebuild visibleAlarms from it.
     */
    private final ArrayList<Alarm> allAlarms;
    /**
     * Alarms ticked in selection mode, looked up by id rather than by object identity.
     */
    private final ArrayList<Alarm> selectedAlarms;
    private final Context context;
    /**
     * Id of the filter radio button in effect, which picks the field that filter searches and the
     * field that binding highlights.
     */
    private int filterType;
    /**
     * Last query passed to filter, null after resetFilter; highlightMatch reads it whenever rows
     * are bound.
     */
    private String filterText;
    private boolean selectionMode;

    private AlarmActionListener itemClickListener;

    private AlarmLongClickListener itemLongClickListener;

    /**
     * Created on first use by getHighlightSpan and reused afterwards.
     */
    private TextAppearanceSpan highlightSpan;

    public AlarmListAdapter(@NonNull Context context) {
        // Bridges SortedList changes to RecyclerView notifications; two alarms count as the same
        // row when their ids match, so updateItemAt can swap in a new object for the same alarm.
        visibleAlarms = new SortedList<>(Alarm.class, new SortedList.Callback<Alarm>() {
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
                notifyItemChanged(position, count);
            }

            @Override
            public int compare(Alarm o1, Alarm o2) {
                return o1.compareTo(o2);
            }

            @Override
            public boolean areItemsTheSame(Alarm item1, Alarm item2) {
                return item1.getId() == item2.getId();
            }

            @Override
            public boolean areContentsTheSame(Alarm oldItem, Alarm newItem) {
                return oldItem.equals(newItem);
            }
        });
        allAlarms = new ArrayList<>();
        selectedAlarms = new ArrayList<>();
        // Label search is the default field until setFilterType is called.
        filterType = R.id.rb_label;

        this.context = context;
    }

    /**
     * Builds the bold coloured span once; the ColorStateList has a single empty state set, which
     * matches every view state, and the size of -1 leaves the text size as it is.
     */
    private TextAppearanceSpan getHighlightSpan() {
        if (highlightSpan == null) {
            ColorStateList list = new ColorStateList(new int[][]{new int[0]}, new int[]{0xFFF6BBEE});
            highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, list, null);
        }
        return highlightSpan;
    }

    /**
     * Marks the last case-insensitive occurrence of filterText with the highlight span, or returns
     * the text unmarked when there is no query or no match; empty input gives an empty spannable.
     * For the label "Wake up, wake" and the query "WAKE", the match starts at 9 and the span
     * covers 9 to 13.
     */
    private Spannable highlightMatch(CharSequence str) {
        if (TextUtils.isEmpty(str)) {
            return new SpannableString("");
        }
        Spannable spannable = new SpannableString(str);
        if (!TextUtils.isEmpty(filterText)) {
            int index = str.toString().toUpperCase().lastIndexOf(filterText.toUpperCase());
            if (index != -1) {
                spannable.setSpan(getHighlightSpan(), index, index + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    /**
     * Gives the time as HH:mm with no AM/PM marker, turned into a 1 to 12 hour when the device
     * uses the 12-hour clock; filter matches time queries against this text. On that clock 00:05
     * yields 12:05, 15:30 yields 03:30, and 12:45 stays 12:45.
     */
    private String formatTime(Alarm alarm) {
        int hour = alarm.getHourOfDay();
        if (!DateFormat.is24HourFormat(context)) {
            if (hour > 12) {
                hour -= 12;
            } else if (hour == 0) {
                hour += 12;
            }
        }

        return String.format(Locale.getDefault(), "%1$02d:%2$02d", hour, alarm.getMinute());
    }

    public void setItemClickListener(AlarmActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(AlarmLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Stores the filter field; with refresh true it reruns filter with the current query so the
     * visible rows follow the new field at once.
     */
    public void setFilterType(int filterType, boolean refresh) {
        this.filterType = filterType;
        if (refresh) {
            filter(filterText);
        }
    }

    /**
     * Clears the selection and, when select is true, adds every currently visible alarm, so alarms
     * hidden by the filter are not added here; the full rebind then refreshes all checkboxes.
     */
    public void selectAll(boolean select) {
        selectedAlarms.clear();
        if (select) {
            for (int i = 0; i < getItemCount(); i ++) {
                selectedAlarms.add(getAlarm(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the alarm from the selection if one with the same id is already there, otherwise
     * adds it, then rebinds its visible row.
     */
    public void toggleSelection(Alarm alarm) {
        int index = indexOfSelected(alarm);
        if (index != -1) {
            selectedAlarms.remove(index);
        } else {
            selectedAlarms.add(alarm);
        }
        index = indexOfVisible(alarm);
        notifyItemChanged(index);
    }

    /**
     * Matches by id in both lists: an unknown alarm is appended, a known one is replaced. A new
     * alarm goes into the visible list whatever the current query is. In allAlarms the replacement
     * keeps the old position, while updateItemAt lets the SortedList move the row if the new data
     * sorts elsewhere.
     */
    public void addOrUpdate(Alarm newAlarm) {
        if (newAlarm != null) {
            int index = indexOfVisible(newAlarm);
            if (index == -1) {
                visibleAlarms.add(newAlarm);
            } else {
                visibleAlarms.updateItemAt(index, newAlarm);
            }

            index = indexOfAll(newAlarm);
            if (index == -1) {
                allAlarms.add(newAlarm);
            } else {
                allAlarms.remove(index);
                allAlarms.add(index, newAlarm);
            }
        }
    }

    /**
     * Rebuilds the visible rows from allAlarms, keeping those whose chosen field contains txt,
     * with both sides upper-cased so case is ignored. An empty or null query leaves no rows
     * visible; resetFilter is what shows every alarm again.
     */
    public void filter(String txt) {
        filterText = txt;

        // Batching merges the clear and the adds into one set of notifications instead of one per
        // alarm.
        visibleAlarms.beginBatchedUpdates();

        visibleAlarms.clear();

        if (!TextUtils.isEmpty(txt)) {
            for (Alarm alarm : allAlarms) {
                switch (filterType) {
                    case R.id.rb_label:
                        if (alarm.getLabel().toUpperCase().contains(txt.toUpperCase())) {
                            visibleAlarms.add(alarm);
                        }
                        break;

                    // Matches against the readable repeat description from AlarmUtils rather than
                    // the raw repeat value.
                    case R.id.rb_repeat:
                        if (AlarmUtils.describeRepeat(context, alarm.getRepeat()).toUpperCase().contains(txt.toUpperCase())) {
                            visibleAlarms.add(alarm);
                        }
                        break;

                    // Searches the formatTime text, which has no AM/PM marker, so a query of
                    // "03:30" finds an alarm set for 15:30 on a 12-hour device.
                    case R.id.rb_time:
                        if (formatTime(alarm).toUpperCase().contains(txt.toUpperCase())) {
                            visibleAlarms.add(alarm);
                        }
                        break;
                }
            }
        }

        visibleAlarms.endBatchedUpdates();
    }

    @Override
    public int getItemCount() {
        return visibleAlarms.size();
    }

    /**
     * Position refers to the sorted visible list, not to allAlarms.
     */
    public Alarm getAlarm(int pos) {
        return visibleAlarms.get(pos);
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change the selection.
     */
    public ArrayList<Alarm> getSelectedAlarms() {
        return selectedAlarms;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    private void onItemClick(Alarm alarm, View target) {
        if (itemClickListener != null) {
            itemClickListener.onClick(target, alarm);
        }
    }

    /**
     * True only when a listener is set and it consumes the long press, which also keeps the
     * ordinary click from firing.
     */
    private boolean onItemLongClick(Alarm alarm, View target) {
        return itemLongClickListener != null && itemLongClickListener.onLongClick(target, alarm);
    }

    /**
     * A checkbox tap in selection mode reaches the same onClick callback as a row tap, with the
     * checkbox as target.
     */
    private void onCheckClick(Alarm alarm, View target) {
        if (itemClickListener != null) {
            itemClickListener.onClick(target, alarm);
        }
    }

    /**
     * isChecked is not passed on; the listener receives the switch itself and can read the state
     * from it.
     */
    private void onToggleChanged(Alarm alarm, CompoundButton toggle, boolean isChecked) {
        if (itemClickListener != null) {
            itemClickListener.onCheckChanged(toggle, alarm);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {
        final Alarm alarm = getAlarm(position);

        int hour = alarm.getHourOfDay();
        CharSequence hourText;
        if (DateFormat.is24HourFormat(context)) {
            hourText = String.format(Locale.getDefault(), "%1$02d:%2$02d", hour, alarm.getMinute());
        } else {
            // On a 12-hour device hour 0 shows as 12 AM, hour 12 stays 12 PM, and hours 13 to 23
            // drop 12 and show PM; so 00:05 becomes "12:05 AM" and 18:40 becomes "06:40 PM".
            boolean isAm;
            if (hour > 12) {
                isAm = false;
                hour -= 12;
            } else if (hour == 0) {
                isAm = true;
                hour += 12;
            } else if (hour == 12) {
                isAm = false;
            } else {
                isAm = true;
            }

            // Index 0 of the default locale's AM/PM strings is the morning marker and index 1 the
            // afternoon marker.
            String am = DateFormatSymbols.getInstance().getAmPmStrings()[0];
            String pm = DateFormatSymbols.getInstance().getAmPmStrings()[1];

            hourText = String.format(Locale.getDefault(), "%1$02d:%2$02d %3$s", hour, alarm.getMinute(), isAm ? am : pm);
        }
        // The time text is highlighted only when the filter searches by time.
        hourText = (filterType == R.id.rb_time ? highlightMatch(hourText) : hourText);
        holder.hourMinuteText.setText(hourText);
        holder.hourMinuteText.setBackgroundResource(BACKGROUND_RES[alarm.getId() % BACKGROUND_RES.length]);
        // Disabled alarms keep white text at low alpha.
        holder.hourMinuteText.setTextColor(alarm.isEnabled() ? 0xFFFFFFFF : 0x33FFFFFF);

        int repeat = alarm.getRepeat();
        // Each icon is selected when AlarmUtils reports that weekday in the alarm's repeat value.
        holder.dayIcons.get(0).setSelected(AlarmUtils.isDayInRepeat(Calendar.MONDAY, repeat));
        holder.dayIcons.get(1).setSelected(AlarmUtils.isDayInRepeat(Calendar.TUESDAY, repeat));
        holder.dayIcons.get(2).setSelected(AlarmUtils.isDayInRepeat(Calendar.WEDNESDAY, repeat));
        holder.dayIcons.get(3).setSelected(AlarmUtils.isDayInRepeat(Calendar.THURSDAY, repeat));
        holder.dayIcons.get(4).setSelected(AlarmUtils.isDayInRepeat(Calendar.FRIDAY, repeat));
        holder.dayIcons.get(5).setSelected(AlarmUtils.isDayInRepeat(Calendar.SATURDAY, repeat));
        holder.dayIcons.get(6).setSelected(AlarmUtils.isDayInRepeat(Calendar.SUNDAY, repeat));

        CharSequence labelText = alarm.getLabel();
        if (TextUtils.isEmpty(labelText)) {
            // INVISIBLE keeps the label's space in the layout even when the alarm has no label.
            holder.labelText.setVisibility(View.INVISIBLE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            labelText = (filterType == R.id.rb_label ? highlightMatch(labelText) : labelText);
            holder.labelText.setText(labelText);
        }

        // Set the remaining time until the alarm will activate
        CharSequence timeLeftText;
        // A pending snooze time takes precedence; otherwise the text is the span from now to the
        // trigger time at minute resolution.
        if (alarm.getNextSnooze() > 0) {
            timeLeftText = context.getString(R.string.snooze_at, AlarmTimeFormatter.formatTriggerTime(context, alarm.getNextSnooze()));
        } else {
            timeLeftText = DateUtils.getRelativeTimeSpanString(alarm.getTriggerTimeMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
        }
        holder.relativeTimeText.setText(timeLeftText);

        // The listeners capture this position's alarm, so they are set again on every bind of a
        // recycled row.
        holder.itemView.setOnClickListener(v -> onItemClick(alarm, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(alarm, v));
        // Clearing the listener before setChecked keeps a recycled row's previous listener from
        // firing for its old alarm when the state is restored.
        holder.alarmSwitch.setOnCheckedChangeListener(null);
        holder.alarmSwitch.setChecked(alarm.isEnabled());
        // In selection mode the switch also stops taking taps and focus, besides being hidden
        // below.
        holder.alarmSwitch.setClickable(!selectionMode);
        holder.alarmSwitch.setFocusable(!selectionMode);

        if (selectionMode) {
            holder.alarmSwitch.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox state comes from selectedAlarms, matched by id.
            holder.checkBox.setChecked(indexOfSelected(alarm) != -1);
            holder.checkBox.setOnClickListener(v -> onCheckClick(alarm, v));
        } else {
            holder.alarmSwitch.setVisibility(View.VISIBLE);
            holder.alarmSwitch.setOnCheckedChangeListener((toggle, isChecked) -> onToggleChanged(alarm, toggle, isChecked));
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, since RecyclerView attaches the row itself.
        return new AlarmViewHolder(LayoutInflater.from(context).inflate(R.layout.item_alarm, parent, false));
    }

    /**
     * Linear search by id rather than SortedList.indexOf, which locates items through compare and
     * could miss an alarm whose new data sorts elsewhere; returns -1 when the alarm is not
     * visible.
     */
    public int indexOfVisible(Alarm alarm) {
        for (int i = 0; i < getItemCount(); i ++) {
            if (getAlarm(i).getId() == alarm.getId()) {
                return i;
            }
        }

        return -1;
    }

    public int indexOfAll(Alarm alarm) {
        for (int i = 0; i < allAlarms.size(); i ++) {
            if (allAlarms.get(i).getId() == alarm.getId()) {
                return i;
            }
        }

        return -1;
    }

    private int indexOfSelected(Alarm alarm) {
        for (int i = 0; i < selectedAlarms.size(); i ++) {
            if (selectedAlarms.get(i).getId() == alarm.getId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops the query and refills the visible list from allAlarms.
     */
    public void resetFilter() {
        filterText = null;
        visibleAlarms.clear();
        visibleAlarms.addAll(allAlarms);
    }

    /**
     * Removes the alarm by id from both lists; a list that lacks it is left alone.
     */
    public void removeAlarm(Alarm alarm) {
        int index = indexOfVisible(alarm);
        if (index != -1) {
            visibleAlarms.removeItemAt(index);
        }

        index = indexOfAll(alarm);
        if (index != -1) {
            allAlarms.remove(index);
        }
    }

    /**
     * Groups the row removals into one batch; the selection list itself is not changed here.
     */
    public void removeSelected() {
        visibleAlarms.beginBatchedUpdates();
        for (Alarm alarm : selectedAlarms) {
            removeAlarm(alarm);
        }
        visibleAlarms.endBatchedUpdates();
    }

    /**
     * Rebinds every row so each shows a switch or a checkbox to match the mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists with newAlarms, the visible one in a single batch; the current query is
     * not reapplied, so every alarm becomes visible.
     */
    public void replaceAll(List<Alarm> newAlarms) {
        visibleAlarms.beginBatchedUpdates();
        visibleAlarms.clear();
        visibleAlarms.addAll(newAlarms);
        visibleAlarms.endBatchedUpdates();
        allAlarms.clear();
        allAlarms.addAll(newAlarms);
    }

    /**
     * Row taps and selection checkbox taps arrive at onClick; switch toggles arrive at
     * onCheckChanged.
     */
    public interface AlarmActionListener {
        void onClick(View target, Alarm alarm);

        void onCheckChanged(View target, Alarm alarm);
    }

    /**
     * Return true to consume the long press.
     */
    public interface AlarmLongClickListener {
        boolean onLongClick(View target, Alarm alarm);
    }
}
