/*
 * Packs the 12-bit values of an expanded row's data characters into one bit array, most
 * significant bit first, in pair order. The first pair's left character is skipped.
 */
package barcode.expanded;

import com.google.zxing.common.BitArray;

import java.util.List;

/**
 * Assembles the raw bits and encodes them into a {@link BitArray}.
 */
final class ExpandedBitEncoder {

    static BitArray encode(List<ExpandedPair> pairs) {
        // Two characters per pair, minus the first pair's left one. Example: 3 pairs whose last
        // lacks a right char give 2*3-1-1 = 4 characters, or 48 bits.
        int charNumber = (pairs.size() << 1) - 1;
        // the last pair may lack its right character
        if (pairs.get(pairs.size() - 1).getRightChar() == null) {
            charNumber -= 1;
        }
        BitArray binary = new BitArray(charNumber * 12);
        int binaryLength = 0;
        // Only the first pair's right char is written here. The list must be non-empty and that
        // char non-null.
        int leftChar = pairs.get(0).getRightChar().getValue();
        // Counting from bit 11 down to 0 writes each value big-endian into the next 12 positions.
        for (int i = 11; i >= 0; --i) {
            if ((leftChar & (1 << i)) != 0) {
                binary.set(binaryLength);
            }
            binaryLength++;
        }

        for (int c = 1; c < pairs.size(); ++c) {
            ExpandedPair currentPair = pairs.get(c);
            leftChar = currentPair.getLeftChar().getValue();
            for (int i = 11; i >= 0; --i) {
                if ((leftChar & (1 << i)) != 0) {
                    binary.set(binaryLength);
                }
                binaryLength++;
            }

            // Skipped when null, which matches the reduced size counted for a final pair without a
            // right char.
            if (currentPair.getRightChar() != null) {
                int rightChar = currentPair.getRightChar().getValue();
                for (int i = 11; i >= 0; --i) {
                    if ((rightChar & (1 << i)) != 0) {
                        binary.set(binaryLength);
                    }
                    binaryLength++;
                }
            }
        }
        return binary;
    }
}
