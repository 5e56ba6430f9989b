package com.comscore.collections.dds.array;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CSArrayListTest {

    @Test
    public void longListAddsSetsRemovesAndConverts() {
        CSArrayList<Long> list = new CSArrayList<Long>(1) {
        };
        list.add(5L);
        list.add(-7L);
        list.add(1L << 40);
        assertEquals(Long.valueOf(-7L), list.set(1, 9L));
        assertEquals(Long.valueOf(9L), list.get(1));
        list.addAll(new long[] { 11L, 12L, 13L });
        list.removeRange(2, 4);
        assertEquals(4, list.size());
        assertArrayEquals(new long[] { 5L, 9L, 12L, 13L }, list.toArray(new long[0]));
        assertArrayEquals(new int[] { 5, 9, 12, 13 }, list.toArray(new int[0]));
        int[] buffer = new int[6];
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
            list.set(ix++, s.toUpperCase());
        }
        assertArrayEquals(new String[] { "A", "B" }, list.toArray(new String[0]));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCapacityThrows() {
        new CSArrayList<Long>(-1) {
        };
    }
}
