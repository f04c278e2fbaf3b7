package com.mivorio.dev508729.app464580;

/**
 * An element stored in an ItemArray.
 */
public interface Item {
}
