/*
 * Static helpers over one shared java.util.Random, plus the row sort; each alias forwards to a
 * single implementation.
 */
package engine.util;

import java.util.Arrays;
import java.util.Random;

/**
 * Random numbers, and the depth sort of the battle's render rows.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    /**
     * A number in [0, n).
     */
    public static int nextInt(int n) {
        // n must be positive, or Random.nextInt throws.
        return random.nextInt(n);
    }

    public static int random(int n) {
        return nextInt(n);
    }

    /**
     * A number in [lo, hi).
     */
    public static int nextRange(int lo, int hi) {
        // hi must exceed lo; nextRange(3, 6) gives 3, 4 or 5.
        return lo + random.nextInt(hi - lo);
    }

    public static int random(int lo, int hi) {
        return nextRange(lo, hi);
    }

    /**
     * Orders rows 0..last by column 0, ascending; rows with equal keys keep their order. A last
     * of -1 sorts nothing.
     */
    public static void sort(int[][] rows, int last) {
        // last + 1 is the exclusive end, so last itself is the final row sorted; the comparator
        // reads only column 0.
        Arrays.sort(rows, 0, last + 1, (a, b) -> Integer.compare(a[0], b[0]));
    }
}
