/*
 * Needs minLength ≤ maxLength ≤ dotCount × dotCount; otherwise a nextInt call throws.
 */
package com.renberen.patternlockview;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Replacement for the maker's pattern generator: a random path of distinct dots on a square grid,
 * with a length from minLength to maxLength.
 */
public class PatternGenerator {
    private final Random random = new Random();
    private int dotCount = 3;
    private int minLength = 4;
    private int maxLength = 4;

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Each step goes to a dot that can be reached by a straight stroke without crossing a dot not
     * yet in the path, so the path can be drawn exactly as generated.
     */
    public List<Point> generate() {
        int length = minLength + random.nextInt(maxLength - minLength + 1);
        List<Point> path = new ArrayList<>();
        path.add(new Point(random.nextInt(dotCount), random.nextInt(dotCount)));
        while (path.size() < length) {
            Point last = path.get(path.size() - 1);
            List<Point> candidates = new ArrayList<>();
            for (int row = 0; row < dotCount; row++) {
                for (int column = 0; column < dotCount; column++) {
                    Point next = new Point(column, row);
                    if (!path.contains(next) && isReachable(path, last, next)) {
                        candidates.add(next);
                    }
                }
            }
            path.add(candidates.get(random.nextInt(candidates.size())));
        }
        return path;
    }

    private static boolean isReachable(List<Point> path, Point from, Point to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        // From (0,0) to (2,2) gcd is 2, so (1,1) must already be in the path; (0,0) to (1,2)
        // crosses no dot.
        int steps = gcd(Math.abs(dx), Math.abs(dy));
        for (int i = 1; i < steps; i++) {
            if (!path.contains(new Point(from.x + dx / steps * i, from.y + dy / steps * i))) {
                return false;
            }
        }
        return true;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
