/*
 * Checks the three compact set types with one routine: add values with duplicates, compact in each
 * SearchMode with memory optimisation off and on, then compare size, iteration and contains
 * against a HashSet, and expect add to throw UnsupportedOperationException. The Compactor
 * interface lets each test hand in its type's compact method as a method reference. A separate
 * case puts the empty string in a set beside one other word.
 */
package com.comscore.collections.cds.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactSet;
import com.comscore.collections.cds.CompactSet.SearchMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.Test;

public class CompactSetsTest {

    /** The compact(SearchMode, boolean) that each set has. */
    private interface Compactor<S> {
        void compact(S set, SearchMode mode, boolean memoryOptimization) throws Exception;
    }

    /** Adds the values, duplicates included, and checks the set after compact in each mode, with and without memory optimisation. */
    private static <T, S extends CompactSet<T>> void assertEachMode(Supplier<S> factory, Compactor<S> compactor, T[] values,
            T[] absent, T another) throws Exception {
        // The HashSet drops duplicates and gives the size the compacted set must report: ten
        // strings with "pera" and "a" repeated give 8.
        Set<T> expected = new HashSet<>(Arrays.asList(values));
        for (SearchMode mode : SearchMode.values()) {
            for (boolean optimize : new boolean[] { false, true }) {
                String label = mode + " " + optimize;
                S empty = factory.get();
                compactor.compact(empty, mode, optimize);
                // An empty set compacted in the same mode and flag must contain nothing.
                assertFalse(label, empty.contains(values[0]));
                S set = factory.get();
                for (T value : values) {
                    set.add(value);
                }
                // contains must already work before compact.
                assertTrue(set.contains(values[values.length - 1]));
                compactor.compact(set, mode, optimize);
                assertEquals(label, expected.size(), set.size());
                // Iteration must yield exactly the distinct values, in any order.
                Set<T> iterated = new HashSet<>();
                for (T value : set) {
                    iterated.add(value);
                }
                assertEquals(label, expected, iterated);
                for (T value : values) {
                    assertTrue(label + " " + value, set.contains(value));
                }
                for (T value : absent) {
                    assertFalse(label + " " + value, set.contains(value));
                }
                try {
                    // After compact the set rejects add with UnsupportedOperationException, unlike
                    // the maps, which throw IllegalStateException.
                    set.add(another);
                    fail("add after compact must throw");
                } catch (UnsupportedOperationException e) {
                    // expected
                }
            }
        }
    }

    @Test
    public void stringSet() throws Exception {
        // Absent values include "kiwi", a prefix of "kiwi2", "zorros", an extension of "zorro",
        // and the empty string.
        assertEachMode(() -> new StringSet(2), StringSet::compact,
                new String[] { "pera", "manzana", "kiwi2", "pera", "a", "banana", "uva", "a", "zorro", "ñandú" },
                new String[] { "kiwi", "zorros", "", "b", "águila" }, "fresa");
    }

    @Test
    public void stringSetOfTheEmptyStringAndAnother() throws Exception {
        assertEachMode(StringSet::new, StringSet::compact, new String[] { "", "ab" }, new String[] { "a", "b" }, "c");
    }

    @Test
    public void intSet() throws Exception {
        // Nine adds with 40 and -3 repeated leave seven ints spanning Integer.MIN_VALUE to
        // Integer.MAX_VALUE; Integer.MAX_VALUE - 1 is an absent neighbour.
        assertEachMode(() -> new IntSet(2), IntSet::compact,
                new Integer[] { 40, -3, 7, 40, Integer.MAX_VALUE, 0, -3, Integer.MIN_VALUE, 12 },
                new Integer[] { 1, -4, 41, Integer.MAX_VALUE - 1, 1000 }, 5);
    }

    @Test
    public void longSet() throws Exception {
        // -(1L << 50) and (1L << 40) + 1 need more than 32 bits, and Long.MIN_VALUE is absent
        // though Long.MAX_VALUE is present.
        assertEachMode(() -> new LongSet(2), LongSet::compact,
                new Long[] { 1L << 40, -3L, 7L, 1L << 40, Long.MAX_VALUE, 0L, -3L, -(1L << 50), 12L },
                new Long[] { 1L, -4L, (1L << 40) + 1, Long.MIN_VALUE, 1000L }, 5L);
    }
}
