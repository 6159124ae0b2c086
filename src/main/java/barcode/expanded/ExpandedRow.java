/*
 * Value object for one scanned row: its pairs, its row number, and whether it was read reversed.
 * Equality never looks at the row number.
 */
package barcode.expanded;

import java.util.ArrayList;
import java.util.List;

/**
 * One row consisting of 1 or more pairs
 */
final class ExpandedRow {

    private final List<ExpandedPair> pairs;
    private final int rowNumber;
    private final boolean wasReversed;

    ExpandedRow(List<ExpandedPair> pairs, int rowNumber, boolean wasReversed) {
        // Copies the list so later changes to the caller's list leave this row alone; getPairs
        // still exposes this copy directly.
        this.pairs = new ArrayList<>(pairs);
        this.rowNumber = rowNumber;
        this.wasReversed = wasReversed;
    }

    List<ExpandedPair> getPairs() {
        return pairs;
    }

    int getRowNumber() {
        return rowNumber;
    }

    /**
     * Compares pairs only, ignoring both row number and reversal.
     */
    boolean isEquivalent(List<ExpandedPair> otherPairs) {
        return pairs.equals(otherPairs);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExpandedRow)) {
            return false;
        }
        ExpandedRow that = (ExpandedRow) other;
        // Pairs and reversal must both match; the row number plays no part.
        return pairs.equals(that.getPairs()) && wasReversed == that.wasReversed;
    }

    @Override
    public int hashCode() {
        return pairs.hashCode() ^ Boolean.valueOf(wasReversed).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + pairs + " }";
    }

}
