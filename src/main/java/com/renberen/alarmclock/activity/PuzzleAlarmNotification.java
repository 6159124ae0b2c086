/*
 * Makes the user solve a grid puzzle built by PuzzleAdapter to dismiss the alarm. bindDialog sets
 * up a grid with gridSize columns, the alarm's puzzle level plus 2 (level 1 gives 3), and calls
 * resetPuzzle. resetPuzzle picks ascending or descending order at random, shows its description
 * and installs a fresh adapter. The adapter reports success through a callback that calls
 * dismissAlarm, and tapping the description resets the puzzle.
 */
package com.renberen.alarmclock.activity;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.widget.PuzzleAdapter;

import java.util.Random;

public class PuzzleAlarmNotification extends BaseAlarmNotification {

    private final Random random = new Random();

    private void onPuzzleSolved(AlertDialog alertDialog, Alarm alarm) {
        dismissAlarm(alertDialog, alarm);
    }

    // Picks ascending or descending order at random and sets up a new puzzle
    private void resetPuzzle(RecyclerView recyclerView, TextView textView, int gridSize, PuzzleAdapter.PuzzleCallback puzzleCallback) {
        int order = this.random.nextInt(2);
        textView.setText(order == 0 ? R.string.desc_ascending : R.string.desc_descending);
        // gridSize and order go to the adapter; the new adapter discards any progress on the old
        // one.
        recyclerView.setAdapter(new PuzzleAdapter(gridSize, order, puzzleCallback));
    }

    @Override
    protected void bindDialog(final AlertDialog alertDialog, final Alarm alarm) {
        final RecyclerView recyclerView = alertDialog.findViewById(R.id.recycler_view);
        final TextView textView = alertDialog.findViewById(R.id.tv_alarm_desc);
        final int gridSize = alarm.getPuzzleLevel() + 2;
        final PuzzleAdapter.PuzzleCallback puzzleCallback = () -> onPuzzleSolved(alertDialog, alarm);
        recyclerView.setLayoutManager(new GridLayoutManager(this, gridSize));
        recyclerView.setHasFixedSize(true);
        textView.setOnClickListener(view -> resetPuzzle(recyclerView, textView, gridSize, puzzleCallback));
        resetPuzzle(recyclerView, textView, gridSize, puzzleCallback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_puzzle_alarm;
    }
}
