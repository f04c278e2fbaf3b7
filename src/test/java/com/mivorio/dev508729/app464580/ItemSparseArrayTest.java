/*
 * Checks ItemSparseArray as a fixed-capacity array of Items: a set outside 0 to capacity minus one
 * is dropped, toString lists every slot up to its size behind the class name, and equals and
 * hashCode compare the items slot by slot.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ItemSparseArrayTest {
    /**
     * toString starts with the class name, so the expected strings are built on it.
     */
    private static final String NAME = ItemSparseArray.class.getName();

    /**
     * Gives each Item a short toString so the expected strings show which item sits in which slot.
     */
    private static class Named implements Item {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void storesOnlyInsideItsCapacity() {
        ItemSparseArray array = new ItemSparseArray(3);
        Item a = new Named("a");
        array.set(2, a);
        // With capacity 3 only slots 0 to 2 exist, so index 3 and index -1 are both ignored.
        array.set(3, new Named("b"));
        array.set(-1, new Named("c"));
        assertSame(a, array.get(2));
        assertNull(array.get(3));
        assertEquals(NAME + "{0:null, 1:null, 2:a}", array.toString());
    }

    @Test
    public void clearingTheLastItemKeepsTheSize() {
        ItemSparseArray array = new ItemSparseArray();
        array.set(4, new Named("a"));
        array.set(4, null);
        assertNull(array.get(4));
        // Clearing slot 4 keeps all five slots (0 to 4) in toString, so a null set doesn't shrink
        // the array.
        assertEquals(NAME + "{0:null, 1:null, 2:null, 3:null, 4:null}", array.toString());
    }

    @Test
    public void zeroCapacityIgnoresEverySet() {
        ItemSparseArray array = new ItemSparseArray(0);
        array.set(0, new Named("a"));
        assertNull(array.get(0));
        assertEquals(NAME + "{}", array.toString());
        // An array of capacity 0 is expected to equal a new default array, both holding no items.
        assertEquals(new ItemSparseArray(), array);
    }

    @Test
    public void equalWhenSameItemsAtSamePlaces() {
        Item a = new Named("a");
        ItemSparseArray one = new ItemSparseArray(5);
        ItemSparseArray two = new ItemSparseArray(5);
        one.set(1, a);
        two.set(1, a);
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        // One more item at slot 2 breaks equality; null and a String are never equal to the array.
        two.set(2, new Named("b"));
        assertNotEquals(one, two);
        assertNotEquals(one, null);
        assertNotEquals(one, "a");
    }
}
