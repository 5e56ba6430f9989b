/*
 * Tests the three bidirectional compact maps, int to int, int to String and String to int. Each
 * map is looked up from both sides before and after compact, in every search mode where a mode can
 * be chosen. Shared values, empty maps, repeated compacts and clear each get their own test.
 */
package com.comscore.collections.cds.map;

import static com.comscore.collections.cds.map.CompactMapsTest.assertHolds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactMap.SearchMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;

public class BiMapsTest {

    /**
     * The names include a non-ASCII character, and the numbers include a negative, zero and
     * Integer.MAX_VALUE, so the tests cover sign and character edge cases.
     */
    private static final String[] NAMES = { "pear", "apple", "zebra", "kiwi", "ñu" };
    private static final Integer[] NUMBERS = { 40, -3, 7, Integer.MAX_VALUE, 0 };

    /**
     * Checks a bimap from both sides. The result of assertHolds, shared with CompactMapsTest, must
     * equal size. Every value must lead back to its key through byValue, and each absent value
     * must give null and not be contained. The key set and the value set must equal the given
     * arrays taken as sets.
     */
    private static <K, V> void assertBoth(String label, Map<K, V> map, K[] keys, V[] values, K[] absentKeys,
            V[] absentValues, Function<V, K> byValue, Set<V> valueSet) {
        assertEquals(label, assertHolds(label, map, keys, values, absentKeys), map.size());
        for (int ix = 0; ix < keys.length; ix++) {
            assertEquals(label, keys[ix], byValue.apply(values[ix]));
            assertTrue(label, map.containsValue(values[ix]));
        }
        for (V value : absentValues) {
            assertNull(label, byValue.apply(value));
            assertFalse(label, map.containsValue(value));
        }
        assertEquals(label, new HashSet<>(Arrays.asList(keys)), map.keySet());
        assertEquals(label, new HashSet<>(Arrays.asList(values)), valueSet);
    }

    @Test
    public void int2IntBiMap() throws Exception {
        Integer[] values = { 1, 2, -3, 4, 5 };
        Int2IntBiMap map = new Int2IntBiMap();
        for (int ix = 0; ix < NUMBERS.length; ix++) {
            assertNull(map.put(NUMBERS[ix], values[ix]));
        }
        // Absent keys sit just beside present ones (1 next to 0, -4 next to -3, 41 next to 40), so
        // near misses are tested.
        Integer[] absentKeys = { 1, -4, 41 };
        Integer[] absentValues = { 0, 6, -1 };
        assertBoth("before", map, NUMBERS, values, absentKeys, absentValues, map::getByValue, map.valueSet());
        map.compact();
        assertBoth("MPHF", map, NUMBERS, values, absentKeys, absentValues, map::getByValue, map.valueSet());
        try {
            map.put(8, 8);
            fail("put after compact must throw");
        } catch (IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void int2StringBiMap() throws Exception {
        Integer[] absentKeys = { 1, -4, 41 };
        // The absent strings include a prefix of a present name, the empty string and an extension
        // of a present name, so each search mode is tested at its boundaries.
        String[] absentValues = { "pea", "", "zebras" };
        // Each mode gets a fresh map, since a compacted map takes no more puts.
        for (SearchMode mode : SearchMode.values()) {
            Int2StringBiMap map = new Int2StringBiMap();
            for (int ix = 0; ix < NUMBERS.length; ix++) {
                map.put(NUMBERS[ix], NAMES[ix]);
            }
            assertBoth("before", map, NUMBERS, NAMES, absentKeys, absentValues, map::getByValue, map.valueSet());
            map.compact(mode);
            assertBoth(mode.toString(), map, NUMBERS, NAMES, absentKeys, absentValues, map::getByValue, map.valueSet());
            try {
                map.put(8, "ocho");
                fail("put after compact must throw");
            } catch (IllegalStateException expected) {
                // expected
            }
        }
    }

    @Test
    public void string2IntBiMap() throws Exception {
        String[] absentKeys = { "pea", "", "zebras" };
        Integer[] absentValues = { 1, -4, 41 };
        for (SearchMode mode : SearchMode.values()) {
            String2IntBiMap map = new String2IntBiMap();
            for (int ix = 0; ix < NAMES.length; ix++) {
                assertNull(map.put(NAMES[ix], NUMBERS[ix]));
            }
            assertBoth("before", map, NAMES, NUMBERS, absentKeys, absentValues, map::getByValue, map.valueSet());
            map.compact(mode);
            assertBoth(mode.toString(), map, NAMES, NUMBERS, absentKeys, absentValues, map::getByValue, map.valueSet());
            try {
                map.put("ocho", 8);
                fail("put after compact must throw");
            } catch (IllegalStateException expected) {
                // expected
            }
        }
    }

    /**
     * When two keys share a value, size is expected to be 2 after compact, with only one key
     * reachable by that value. Which key is kept is left open, so the check reads
     * get(getByValue(1)) rather than naming the key.
     */
    @Test
    public void sharedValueKeepsOneKeyPerValue() throws Exception {
        for (SearchMode mode : SearchMode.values()) {
            String2IntBiMap names = new String2IntBiMap();
            names.put("pear", 1);
            names.put("apple", 1);
            names.put("kiwi", 2);
            names.compact(mode);
            assertEquals(mode.toString(), 2, names.size());
            assertEquals(mode.toString(), Integer.valueOf(1), names.get(names.getByValue(1)));
            assertEquals(mode.toString(), Integer.valueOf(2), names.get("kiwi"));
            assertEquals(mode.toString(), "kiwi", names.getByValue(2));
            Int2StringBiMap numbers = new Int2StringBiMap();
            numbers.put(5, "x");
            numbers.put(3, "x");
            numbers.put(9, "y");
            numbers.compact(mode);
            assertEquals(mode.toString(), 2, numbers.size());
            assertEquals(mode.toString(), "x", numbers.get(numbers.getByValue("x")));
            assertEquals(mode.toString(), "y", numbers.get(9));
            assertEquals(mode.toString(), Integer.valueOf(9), numbers.getByValue("y"));
        }
    }

    /**
     * Compacting an empty map must still succeed, and lookups on it then return null.
     */
    @Test
    public void emptyBiMapsCompact() throws Exception {
        Int2IntBiMap ints = new Int2IntBiMap();
        ints.compact();
        assertNull(ints.get(1));
        for (SearchMode mode : SearchMode.values()) {
            String2IntBiMap names = new String2IntBiMap();
            names.compact(mode);
            assertNull(mode.toString(), names.get("pear"));
            Int2StringBiMap numbers = new Int2StringBiMap();
            numbers.compact(mode);
            assertNull(mode.toString(), numbers.get(1));
        }
    }

    /**
     * A second compact, even in another mode, must throw. The map must keep answering with what
     * the first MWHCF compact built.
     */
    @Test
    public void string2IntBiMapRefusedCompactKeepsItsMode() throws Exception {
        String2IntBiMap map = new String2IntBiMap();
        String[] keys = { "pear", "apple", "zebra", "kiwi" };
        for (int ix = 0; ix < keys.length; ix++) {
            map.put(keys[ix], ix);
        }
        map.compact(SearchMode.MWHCF);
        try {
            map.compact(SearchMode.BINARY_SEARCH);
            fail("a second compact must throw");
        } catch (IllegalStateException expected) {
            // expected
        }
        for (int ix = 0; ix < keys.length; ix++) {
            assertEquals(Integer.valueOf(ix), map.get(keys[ix]));
        }
    }

    /**
     * Calling clear after compact reopens the map: size drops to 0, the old key is gone, and puts
     * are accepted again.
     */
    @Test
    public void string2IntBiMapClearAfterCompact() throws Exception {
        String2IntBiMap map = new String2IntBiMap();
        map.put("pear", 1);
        map.compact(SearchMode.BINARY_SEARCH);
        map.clear();
        assertEquals(0, map.size());
        assertNull(map.get("pear"));
        map.put("kiwi", 2);
        assertEquals(Integer.valueOf(2), map.get("kiwi"));
        assertEquals(1, map.size());
    }
}
