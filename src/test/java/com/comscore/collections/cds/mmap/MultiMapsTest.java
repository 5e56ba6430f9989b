/*
 * Runs every multimap type, whose values are arrays, through the same round as the compact maps:
 * fill with put, check against a LinkedHashMap model, compact in each SearchMode, check again with
 * 300 generated absent keys, and expect a later put to throw IllegalStateException. Values are
 * compared element by element, and key sets are compared as sets. Further tests cover empty value
 * arrays, which must come back empty when another key is overwritten around them, must give way
 * when overwritten themselves, and must be readable before any compact.
 */
package com.comscore.collections.cds.mmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.CompactMap.SearchMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.junit.Test;

public class MultiMapsTest {

    /**
     * Absent keys are generated rather than listed, 300 per mode, from a function each test
     * supplies.
     */
    private static final int ABSENT_KEYS = 300;

    // Five keys, one put twice: MWHCF then answers positions up to 7 for absent keys, the number of keys among them.

    private static <K, V> void assertHolds(String label, CompactMap<K, V> map, Map<K, V> expected, K[] absent) {
        // A map holding pairs must report itself non-empty, both before and after compact.
        assertFalse(label, map.isEmpty());
        // keySet must hold the distinct keys; comparing as HashSets ignores the order the map
        // yields them in.
        assertEquals(label, expected.keySet(), new HashSet<>(map.keySet()));
        for (Map.Entry<K, V> entry : expected.entrySet()) {
            String at = label + " " + entry.getKey();
            // Wrapping both arrays in a one-element Object[] lets assertArrayEquals compare the
            // nested int[] or String[] element by element, whatever the value type.
            assertArrayEquals(at, new Object[] { entry.getValue() }, new Object[] { map.get(entry.getKey()) });
            assertTrue(at, map.containsKey(entry.getKey()));
        }
        for (K key : absent) {
            assertNull(label + " " + key, map.get(key));
            assertFalse(label + " " + key, map.containsKey(key));
        }
    }

    /** Puts the pairs, the last put of a key winning, and checks them before compact and after compact in each mode. */
    private static <K, V> void assertEachMode(Supplier<? extends CompactMap<K, V>> factory, K[] keys, V[] values,
            IntFunction<K> absentKey) throws Exception {
        // The model keeps the last put of each key: key 30 is put first with {1, 2} and later with
        // {7, 8}, so {7, 8} is expected.
        Map<K, V> expected = new LinkedHashMap<>();
        for (int ix = 0; ix < keys.length; ix++) {
            expected.put(keys[ix], values[ix]);
        }
        for (SearchMode mode : SearchMode.values()) {
            CompactMap<K, V> empty = factory.get();
            empty.compact(mode);
            assertNull(mode.toString(), empty.get(keys[0]));
            CompactMap<K, V> map = factory.get();
            // A fresh map must be empty before its first put.
            assertTrue(map.isEmpty());
            for (int ix = 0; ix < keys.length; ix++) {
                map.put(keys[ix], values[ix]);
            }
            // Before compact no absent keys are probed; copyOf with length 0 gives an empty K[] of
            // the keys' runtime type, since a generic array cannot be made with new.
            assertHolds("before " + mode, map, expected, Arrays.copyOf(keys, 0));
            map.compact(mode);
            // copyOf makes a K[] of length 300 whose slots past the six keys start as null; the
            // loop then overwrites every slot with a generated key.
            K[] absent = Arrays.copyOf(keys, ABSENT_KEYS);
            for (int ix = 0; ix < ABSENT_KEYS; ix++) {
                absent[ix] = absentKey.apply(ix);
            }
            assertHolds(mode.toString(), map, expected, absent);
            try {
                map.put(keys[0], values[0]);
                fail("put after compact must throw");
            } catch (IllegalStateException e) {
                // expected
            }
        }
    }

    private static final int[][] INT_VALUES = { { 1, 2 }, { -3, 4, 5 }, { 6 }, { 7, 8 }, { Integer.MAX_VALUE, 0 }, { 9, 9 } };
    private static final String[][] STRING_VALUES = { { "a", "b" }, { "c", "dd", "" }, { "e" }, { "f", "g" },
            { "ñ", "zz" }, { "h", "h" } };

    @Test
    public void int2IntMultiMap() throws Exception {
        // Generated keys start at 1000, so they never meet the keys, the largest of which is 99.
        assertEachMode(Int2IntMultiMap::new, new Integer[] { 30, -4, 7, 30, 12, 99 }, INT_VALUES, ix -> 1000 + ix);
    }

    @Test
    public void int2StringMultiMap() throws Exception {
        assertEachMode(Int2StringMultiMap::new, new Integer[] { 30, -4, 7, 30, 12, 99 }, STRING_VALUES, ix -> 1000 + ix);
    }

    @Test
    public void long2IntMultiMap() throws Exception {
        // Generated keys start at 1L << 41, above every key including 1L << 40.
        assertEachMode(Long2IntMultiMap::new, new Long[] { 1L << 40, -4L, 7L, 1L << 40, 12L, 99L }, INT_VALUES,
                ix -> (1L << 41) + ix);
    }

    @Test
    public void long2StringMultiMap() throws Exception {
        assertEachMode(Long2StringMultiMap::new, new Long[] { 1L << 40, -4L, 7L, 1L << 40, 12L, 99L }, STRING_VALUES,
                ix -> (1L << 41) + ix);
    }

    @Test
    public void string2IntMultiMap() throws Exception {
        // Generated keys "absent0", "absent1" and so on match none of the fruit names.
        assertEachMode(String2IntMultiMap::new, new String[] { "pear", "apple", "kiwi", "pear", "zebra", "fig" }, INT_VALUES,
                ix -> "absent" + ix);
    }

    @Test
    public void string2StringMultiMap() throws Exception {
        assertEachMode(String2StringMultiMap::new, new String[] { "pear", "apple", "kiwi", "pear", "zebra", "fig" },
                STRING_VALUES, ix -> "absent" + ix);
    }

    @Test
    public void emptyValuesKeptWhenAnotherKeyRepeats() throws Exception {
        // In each mode an empty array is put between two puts of "b" and must survive the
        // overwrite of "b".
        for (SearchMode mode : SearchMode.values()) {
            String2StringMultiMap map = new String2StringMultiMap();
            map.put("b", new String[] { "1" });
            map.put("e", new String[0]);
            map.put("b", new String[] { "2", "3" });
            map.put("c", new String[] { "4" });
            map.compact(mode);
            assertArrayEquals(mode.toString(), new String[0], map.get("e"));
            assertArrayEquals(mode.toString(), new String[] { "2", "3" }, map.get("b"));
            assertArrayEquals(mode.toString(), new String[] { "4" }, map.get("c"));
            // An empty array overwritten by a non-empty one must give way to it.
            String2StringMultiMap refilled = new String2StringMultiMap();
            refilled.put("e", new String[0]);
            refilled.put("e", new String[] { "5" });
            refilled.compact(mode);
            assertArrayEquals(mode.toString(), new String[] { "5" }, refilled.get("e"));
        }
    }

    @Test
    public void emptyIntValuesKeptWhenAnotherKeyRepeats() throws Exception {
        assertEmptyIntValuesKept(Int2IntMultiMap::new, 2, 5);
        assertEmptyIntValuesKept(Long2IntMultiMap::new, 2L, 5L);
        assertEmptyIntValuesKept(String2IntMultiMap::new, "b", "e");
    }

    /**
     * Runs three orders on one int-valued type: an empty value between two puts of another key, an
     * empty value replaced by {4}, and an empty value put before the repeated key.
     */
    private static <K> void assertEmptyIntValuesKept(Supplier<? extends CompactMap<K, int[]>> factory, K repeated,
            K empty) throws Exception {
        CompactMap<K, int[]> map = factory.get();
        map.put(repeated, new int[] { 1 });
        map.put(empty, new int[0]);
        map.put(repeated, new int[] { 2, 3 });
        map.compact();
        assertArrayEquals(empty.toString(), new int[0], map.get(empty));
        assertArrayEquals(empty.toString(), new int[] { 2, 3 }, map.get(repeated));
        CompactMap<K, int[]> refilled = factory.get();
        refilled.put(empty, new int[0]);
        refilled.put(empty, new int[] { 4 });
        refilled.compact();
        assertArrayEquals(empty.toString(), new int[] { 4 }, refilled.get(empty));
        // Here the empty value comes first, before the repeated key is put twice.
        CompactMap<K, int[]> emptyFirst = factory.get();
        emptyFirst.put(empty, new int[0]);
        emptyFirst.put(repeated, new int[] { 1 });
        emptyFirst.put(repeated, new int[] { 2 });
        emptyFirst.compact();
        assertArrayEquals(empty.toString(), new int[0], emptyFirst.get(empty));
        assertArrayEquals(empty.toString(), new int[] { 2 }, emptyFirst.get(repeated));
    }

    @Test
    public void emptyValuesPutLastBeforeCompact() {
        String2StringMultiMap map = new String2StringMultiMap();
        map.put("k1", new String[] { "v10" });
        map.put("k3", new String[] { "v30" });
        map.put("k2", new String[0]);
        // No compact here: the empty array for the last key put must be readable at once, and must
        // leave the value of the key before it unchanged.
        assertArrayEquals(new String[0], map.get("k2"));
        assertArrayEquals(new String[] { "v30" }, map.get("k3"));
    }
}
