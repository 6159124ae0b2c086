/*
 * Draws cellCount distinct random numbers once, in the constructor, and shows them in grid
 * positions in the order drawn. remainingNumbers starts as a copy of numbers and loses each
 * correctly tapped value; binding paints cells still in it as normal and the rest as correct. Each
 * tap is checked against the smallest or largest remaining value, and a wrong tap schedules a
 * refill of remainingNumbers and a full rebind. When the last value is removed, the callback is
 * posted shortly afterwards.
 */
package com.renberen.alarmclock.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.alarmclock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A grid of gridSize × gridSize distinct two-digit numbers that must be tapped in order: ascending
 * when order is 0, descending otherwise. A wrong tap resets all progress.
 */
public class PuzzleAdapter extends RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder> {
    static class PuzzleViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;

        PuzzleViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tv_number);
        }
    }

    public interface PuzzleCallback {
        void onPuzzleSolved();
    }

    /**
     * Fixed for the adapter's life; grid position i shows numbers.get(i).
     */
    private final List<Integer> numbers;
    /**
     * Values not yet tapped correctly; empty means the puzzle is solved.
     */
    private final List<Integer> remainingNumbers;

    private final int cellCount;

    private final int sortOrder;
    private final PuzzleCallback callback;

    public PuzzleAdapter(@IntRange(from = 2, to = 6) int gridSize, @IntRange(from = 0, to = 1) int order, PuzzleCallback callback) {
        numbers = new ArrayList<>();
        remainingNumbers = new ArrayList<>();
        // gridSize 2 to 6 gives 4 to 36 cells, which always fits within the 90 possible values
        // from 10 to 99.
        cellCount = gridSize * gridSize;
        sortOrder = order;
        this.callback = callback;

        Random random = new Random();
        while (numbers.size() < cellCount) {
            // nextInt(90) returns 0 to 89, so num runs from 10 to 99.
            int num = 10 + random.nextInt(90);
            // Draws again until the value is new, which keeps all numbers distinct.
            while (numbers.contains(num)) {
                num = 10 + random.nextInt(90);
            }
            numbers.add(num);
        }
        remainingNumbers.addAll(numbers);
    }

    private void onNumberClick(int number, PuzzleViewHolder holder, View target) {
        // Once solved, further taps do nothing.
        if (remainingNumbers.size() == 0) {
            return;
        }

        // The smallest remaining number when ascending, the largest otherwise.
        int expected = sortOrder == 0 ? Collections.min(remainingNumbers) : Collections.max(remainingNumbers);
        // With remaining values {17, 42, 88} in ascending order, tapping 17 succeeds and leaves
        // {42, 88}, while tapping 42 first turns that cell red.
        if (expected == number) {
            holder.numberText.setBackgroundResource(R.drawable.btn_puzzle_correct);
            holder.numberText.setTextColor(0xFFFFFFFF);
            // The Integer cast selects remove(Object), removing the value itself; a bare int would
            // be taken as a list index.
            remainingNumbers.remove((Integer)expected);
        } else {
            holder.numberText.setBackgroundResource(R.drawable.btn_puzzle_incorrect);
            holder.numberText.setTextColor(0xFFFFFFFF);
            // The red cell stays for 500 ms, then resetRemaining restores every value and repaints
            // all cells as normal.
            holder.numberText.postDelayed(this::resetRemaining, 500);
        }

        if (remainingNumbers.size() == 0 && callback != null) {
            // The callback runs 200 ms later through the view's handler rather than inside the
            // tap.
            holder.numberText.postDelayed(callback::onPuzzleSolved, 200);
        }
    }

    /**
     * Refills in the original order and rebinds every cell.
     */
    private void resetRemaining() {
        remainingNumbers.clear();
        remainingNumbers.addAll(numbers);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PuzzleViewHolder holder, int position) {
        int num = numbers.get(position);
        holder.numberText.setText(String.valueOf(num));

        if (remainingNumbers.contains(num)) {
            holder.numberText.setBackgroundResource(R.drawable.btn_puzzle_normal);
            holder.numberText.setTextColor(0xFF4E4C4C);
        } else {
            holder.numberText.setBackgroundResource(R.drawable.btn_puzzle_correct);
            holder.numberText.setTextColor(0xFFFFFFFF);
        }

        // The lambda captures this cell's value and holder, so a recycled cell is rewired on each
        // bind.
        holder.numberText.setOnClickListener(v -> onNumberClick(num, holder, v));
    }

    @NonNull
    @Override
    public PuzzleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PuzzleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_puzzle, parent, false));
    }

    @Override
    public int getItemCount() {
        // Always gridSize squared, the same as numbers.size().
        return cellCount;
    }
}
