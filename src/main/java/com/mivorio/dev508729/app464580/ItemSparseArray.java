/*
 * Stores Items in a fixed-capacity store whose backing array is created on the first in-range set.
 * size is one past the highest index ever given a non-null item, and get, equals and toString all
 * read up to it.
 */
package com.mivorio.dev508729.app464580;

import java.util.Arrays;

public final class ItemSparseArray implements ItemArray {
    private Item[] items;
    /**
     * Fixed at construction, default 10; set silently ignores any index below zero or at or beyond
     * it.
     */
    private int capacity;
    private int size;

    public ItemSparseArray() {
        this(10);
    }

    public ItemSparseArray(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final Item get(final int index) {
        return index >= 0 && index < size && items != null ? items[index] : null;
    }

    @Override
    public final void set(final int index, final Item item) {
        if (index >= 0 && index < capacity) {
            if (items == null) {
                items = new Item[capacity];
            }
            items[index] = item;
            // size only grows. For example, set(3, x) on an empty array makes size 4, after which
            // get(2) returns null, and a later set(3, null) still leaves size 4.
            if (item != null && index >= size) {
                size = index + 1;
            }
        }
    }

    @Override
    public final boolean equals(final Object other) {
        boolean result = true;
        if (other != this) {
            if (other == null) {
                result = false;
            } else if (!getClass().equals(other.getClass())) {
                result = false;
            } else {
                final ItemSparseArray obj = (ItemSparseArray) other;
                // Compares the whole backing arrays, slots beyond size included, so two arrays of
                // different capacity never match, and neither does an allocated array against an
                // unallocated one.
                if (!IntUtils.equal(size, obj.size) || !Arrays.equals(items, obj.items)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return HashUtils.hash(size + 851, items);
    }

    @Override
    public final String toString() {
        String str = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                str += ", ";
            }
            if (items[i] == null) {
                str += i + ":null";
            } else {
                str += i + ":" + items[i].toString();
            }
        }
        str += "}";
        return str;
    }
}
