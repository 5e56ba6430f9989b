/*
 * Tests CSArrayList with long, string and int elements: element edits, range removal, conversion
 * to primitive arrays, set during iteration, and that clear invalidates an open iterator. Each
 * list is made as an empty anonymous subclass, which keeps the type argument in the class's
 * generic superclass, where reflection can read it.
 */
package com.comscore.collections.dds.array;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.junit.Test;

public class CSArrayListTest {

    @Test
    public void longListAddsSetsRemovesAndConverts() {
        CSArrayList<Long> list = new CSArrayList<Long>(1) {
        };
        list.add(5L);
        list.add(-7L);
        list.add(1L << 40);
        // set returns the replaced value, -7.
        assertEquals(Long.valueOf(-7L), list.set(1, 9L));
        assertEquals(Long.valueOf(9L), list.get(1));
        list.addAll(new long[] { 11L, 12L, 13L });
        // After addAll the list is 5, 9, 1L << 40, 11, 12, 13; removing indices 2 and 3 leaves 5,
        // 9, 12, 13.
        list.removeRange(2, 4);
        assertEquals(4, list.size());
        assertArrayEquals(new long[] { 5L, 9L, 12L, 13L }, list.toArray(new long[0]));
        // A long list also converts to int[], and each value here fits in an int.
        assertArrayEquals(new int[] { 5, 9, 12, 13 }, list.toArray(new int[0]));
        int[] buffer = new int[6];
        // Given a six-slot buffer, the four values fill slots 0 to 3, slot 4 gets
        // Integer.MIN_VALUE after the last element, and slot 5 keeps its 0.
        assertArrayEquals(new int[] { 5, 9, 12, 13, Integer.MIN_VALUE, 0 }, list.toArray(buffer));
    }

    @Test
    public void setWhileIterating() {
        CSArrayList<String> list = new CSArrayList<String>(2) {
        };
        list.add("a");
        list.add("b");
        int ix = 0;
        for (String s : list) {
            // set while iterating must not throw ConcurrentModificationException, unlike clear
            // below.
            list.set(ix++, s.toUpperCase());
        }
        assertArrayEquals(new String[] { "A", "B" }, list.toArray(new String[0]));
    }

    @Test
    public void intListEmptyRangesClearAndLongArray() {
        CSArrayList<Integer> list = new CSArrayList<Integer>(2) {
        };
        // Clearing an empty sublist, whether on an empty list or at the end, must change nothing.
        list.subList(0, 0).clear();
        list.add(1);
        list.add(2);
        list.subList(2, 2).clear();
        assertEquals(2, list.size());
        try {
            // An int list must refuse conversion to long[] with UnsupportedOperationException.
            list.toArray(new long[0]);
            fail("an int list has no long array");
        } catch (UnsupportedOperationException expected) {
            // expected
        }
        Iterator<Integer> it = list.iterator();
        it.next();
        list.clear();
        try {
            it.next();
            fail("clear must be seen by the iterator");
        } catch (ConcurrentModificationException expected) {
            // expected
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCapacityThrows() {
        new CSArrayList<Long>(-1) {
        };
    }
}
