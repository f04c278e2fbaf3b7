package com.mivorio.dev508729.app464580;

public final class FlagUtils {
    // Tests bit 3 (value 8) of the given flags
    public static boolean isFlagSet(int flags) {
        // Other bits are ignored. For example, 12 (binary 1100) returns true and 7 (binary 0111)
        // returns false.
        return (flags & 8) != 0;
    }
}
