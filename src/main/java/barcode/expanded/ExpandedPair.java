/*
 * Immutable value holding a finder pattern together with its left and right data characters, any
 * of which may be null. Equality and hashing compare all three fields null-safely. A pair with no
 * right character counts as the last pair.
 */
package barcode.expanded;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

/**
 * Holds a finder pattern and two characters in an expanded row
 */
final class ExpandedPair {

    private final DataCharacter leftChar;
    private final DataCharacter rightChar;
    private final FinderPattern finderPattern;

    ExpandedPair(DataCharacter leftChar, DataCharacter rightChar, FinderPattern finderPattern, boolean mayBeLast) {
        this.leftChar = leftChar;
        this.rightChar = rightChar;
        this.finderPattern = finderPattern;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExpandedPair)) {
            return false;
        }
        ExpandedPair o = (ExpandedPair) other;
        // Two pairs are equal only when all three fields match, with two nulls counting as equal.
        return equalsNullSafe(leftChar, o.leftChar)
                && equalsNullSafe(rightChar, o.rightChar)
                && equalsNullSafe(finderPattern, o.finderPattern);
    }

    private static boolean equalsNullSafe(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes, with null counted as 0, so equal pairs always hash alike.
        return hashCodeNullSafe(leftChar)
                ^ hashCodeNullSafe(rightChar)
                ^ hashCodeNullSafe(finderPattern);
    }

    private static int hashCodeNullSafe(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    FinderPattern getFinderPattern() {
        return finderPattern;
    }

    DataCharacter getLeftChar() {
        return leftChar;
    }

    DataCharacter getRightChar() {
        return rightChar;
    }

    public boolean isLastPair() {
        // A pair counts as last exactly when it has no right character.
        return rightChar == null;
    }

    @Override
    public String toString() {
        // Prints the finder pattern's value rather than the object itself, or null when there is
        // no pattern.
        return "[ " + leftChar + " , " + rightChar + " : " +
                (finderPattern == null ? "null" : finderPattern.getValue()) + " ]";
    }
}
