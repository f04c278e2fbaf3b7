/*
 * Compares two int values for equality with ==, through one static helper.
 */
package com.mivorio.dev508729.app464580;

public final class IntUtils {
    public static boolean equal(int a, int b) {
        return a == b;
    }
}
