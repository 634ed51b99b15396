package util;

import java.util.Random;

public final class RandomUtil {

    private static final Random random = new Random();

    /** A number from 0 to n - 1, or 0 when n is not positive. */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }
}
