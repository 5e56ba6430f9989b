/*
 * Exercises the five compact map types through one shared routine: each map is filled with put,
 * checked against a HashMap model before and after compact in every SearchMode, and must then
 * refuse further puts. The model is built by assertHolds, which the String2IntSTMap test also
 * reuses, so the rule that a key's last put wins is stated in one place. Each test passes one
 * repeated key, plus absent keys chosen next to present ones, at extremes or as prefixes and
 * extensions.
 */
package com.comscore.collections.cds.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.CompactMap.SearchMode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

public class CompactMapsTest {

    /** Checks get and containsKey against the pairs, the last put of a key winning, and returns their count. */
    static <K, V> int assertHolds(String label, Map<K, V> map, K[] keys, V[] values, K[] absent) {
        // Replaying the pairs into a HashMap gives last-put-wins and drops duplicates; for the int
        // keys, 30 is put with 1 and then 4, so the model holds 30 -> 4 and five keys in all.
        Map<K, V> expected = new HashMap<>();
        for (int ix = 0; ix < keys.length; ix++) {
            expected.put(keys[ix], values[ix]);
        }
        for (Map.Entry<K, V> entry : expected.entrySet()) {
            assertEquals(label + " " + entry.getKey(), entry.getValue(), map.get(entry.getKey()));
            assertTrue(label + " " + entry.getKey(), map.containsKey(entry.getKey()));
        }
        // Both lookups must miss for each absent key, and a hit on either fails with the label and
        // key in the message.
        for (K key : absent) {
            assertNull(label + " " + key, map.get(key));
            assertFalse(label + " " + key, map.containsKey(key));
        }
        // The count of distinct keys is the size the map must report once compacted.
        return expected.size();
    }

    /** Puts the pairs, checks them before compact and after compact in each mode, then a refused put. */
    static <K, V> void assertEachMode(Supplier<? extends CompactMap<K, V>> factory, K[] keys, V[] values, K[] absent)
            throws Exception {
        for (SearchMode mode : SearchMode.values()) {
            // A map compacted with nothing put must still answer get with null.
            CompactMap<K, V> empty = factory.get();
            empty.compact(mode);
            assertNull(mode.toString(), empty.get(keys[0]));
            CompactMap<K, V> map = factory.get();
            for (int ix = 0; ix < keys.length; ix++) {
                map.put(keys[ix], values[ix]);
            }
            assertHolds("before " + mode, map, keys, values, absent);
            // before compact every put counts; compact drops the repeated keys
            assertEquals(keys.length, map.size());
            // With six puts and five distinct keys, size is 6 before this call and must be 5 after
            // it.
            map.compact(mode);
            assertEquals(mode.toString(), assertHolds(mode.toString(), map, keys, values, absent), map.size());
            // Compact freezes the map: a put, even of a pair already held, must throw
            // IllegalStateException.
            try {
                map.put(keys[0], values[0]);
                fail("put after compact must throw");
            } catch (IllegalStateException expected) {
                // expected
            }
        }
    }

    @Test
    public void int2IntMap() throws Exception {
        // The absent keys sit next to present ones (31 beside 30, -3 beside -4) or at
        // Integer.MIN_VALUE, opposite the present Integer.MAX_VALUE.
        assertEachMode(Int2IntMap::new, new Integer[] { 30, -4, 7, 30, Integer.MAX_VALUE, 0 },
                new Integer[] { 1, 2, 3, 4, -5, 6 }, new Integer[] { 1, -3, 31, Integer.MIN_VALUE });
    }

    @Test
    public void long2IntMap() throws Exception {
        // 1L << 40 cut to int is 0, which is also a key, and 1L << 41 cut to int is 0 as well, so
        // these keys catch any loss of the upper 32 bits.
        assertEachMode(Long2IntMap::new, new Long[] { 1L << 40, -4L, 7L, 1L << 40, Long.MAX_VALUE, 0L },
                new Integer[] { 1, 2, 3, 4, -5, 6 }, new Long[] { 1L, (1L << 40) + 1, 1L << 41, Long.MIN_VALUE });
    }

    @Test
    public void int2StringMap() throws Exception {
        assertEachMode(Int2StringMap::new, new Integer[] { 30, -4, 7, 30, 12 },
                new String[] { "treinta", "menos", "siete", "thirty", "doce" }, new Integer[] { 1, -3, 31 });
    }

    @Test
    public void string2IntMap() throws Exception {
        // "pea" and "pears" are a prefix and an extension of "pear", the empty string is absent,
        // and "ñu" brings a non-ASCII character into the keys.
        assertEachMode(String2IntMap::new, new String[] { "pear", "apple", "zebra", "pear", "kiwi", "ñu" },
                new Integer[] { 1, 2, 3, 4, -5, 6 }, new String[] { "pea", "pears", "", "banana", "zz" });
    }

    @Test
    public void string2StringMap() throws Exception {
        // Here the empty string is a value, not a key, and must come back as "" rather than null.
        assertEachMode(String2StringMap::new, new String[] { "pear", "apple", "zebra", "pear", "kiwi" },
                new String[] { "pera", "manzana", "cebra", "peral", "" }, new String[] { "pea", "pears", "", "banana" });
    }
}
