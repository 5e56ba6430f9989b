package com.comscore.collections.cds.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactSet.SearchMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NumberSetTest {

    private static final int[] INTS = { 40, -3, 7, 40, Integer.MAX_VALUE, 0, -3, Integer.MIN_VALUE, 12 };
    private static final long[] LONGS = { 1L << 40, -3, 7, 1L << 40, Long.MAX_VALUE, 0, -3, -(1L << 50), 12 };

    @Test
    public void intSetInEachMode() throws Exception {
        Set<Integer> expected = new HashSet<>();
        for (int value : INTS) {
            expected.add(value);
        }
        for (SearchMode mode : SearchMode.values()) {
            for (boolean optimize : new boolean[] { false, true }) {
                String label = mode + " " + optimize;
                IntSet set = new IntSet(2);
                for (int value : INTS) {
                    set.add(value);
                }
                assertTrue(set.contains(12));
                set.compact(mode, optimize);
                assertEquals(label, expected.size(), set.size());
                Set<Integer> iterated = new HashSet<>();
                for (Integer value : set) {
                    iterated.add(value);
                }
                assertEquals(label, expected, iterated);
                for (int value : INTS) {
                    assertTrue(label + " " + value, set.contains(value));
                }
                for (int absent : new int[] { 1, -4, 41, Integer.MAX_VALUE - 1, 1000 }) {
                    assertFalse(label + " " + absent, set.contains(absent));
                }
                try {
                    set.add(5);
                    fail("add after compact must throw");
                } catch (UnsupportedOperationException e) {
                    // expected
                }
            }
        }
    }

    @Test
    public void longSetInEachMode() throws Exception {
        Set<Long> expected = new HashSet<>();
        for (long value : LONGS) {
            expected.add(value);
        }
        for (SearchMode mode : SearchMode.values()) {
            for (boolean optimize : new boolean[] { false, true }) {
                String label = mode + " " + optimize;
                LongSet set = new LongSet(2);
                for (long value : LONGS) {
                    set.add(value);
                }
                set.compact(mode, optimize);
                assertEquals(label, expected.size(), set.size());
                Set<Long> iterated = new HashSet<>();
                for (Long value : set) {
                    iterated.add(value);
                }
                assertEquals(label, expected, iterated);
                for (long value : LONGS) {
                    assertTrue(label + " " + value, set.contains(value));
                }
                for (long absent : new long[] { 1, -4, (1L << 40) + 1, Long.MIN_VALUE, 1000 }) {
                    assertFalse(label + " " + absent, set.contains(absent));
                }
                try {
                    set.add(5L);
                    fail("add after compact must throw");
                } catch (UnsupportedOperationException e) {
                    // expected
                }
            }
        }
    }
}
