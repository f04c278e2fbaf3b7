/*
 * Declares indexed reading and writing of Item slots; ItemSparseArray implements it.
 */
package com.mivorio.dev508729.app464580;

public interface ItemArray {
    Item get(final int index);

    void set(final int index, final Item item);
}
