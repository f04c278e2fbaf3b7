package com.mivorio.dev508729.app464580;

import java.util.Arrays;

public final class HashUtils {
    // Combines the seed with the hash of the array's contents.
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
