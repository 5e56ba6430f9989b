/*
 * Checks that the factory picks the map class that matches the runtime types of a sample key and
 * value, and that each such map stores a pair, survives compact and returns it. Array values
 * (String[] or int[]) select the multimap classes, and a key type with no map is refused.
 */
package com.comscore.collections.cds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.comscore.collections.cds.map.Int2IntMap;
import com.comscore.collections.cds.map.Int2StringMap;
import com.comscore.collections.cds.map.Long2IntMap;
import com.comscore.collections.cds.map.String2IntMap;
import com.comscore.collections.cds.map.String2StringMap;
import com.comscore.collections.cds.mmap.Int2IntMultiMap;
import com.comscore.collections.cds.mmap.Int2StringMultiMap;
import com.comscore.collections.cds.mmap.Long2IntMultiMap;
import com.comscore.collections.cds.mmap.Long2StringMultiMap;
import com.comscore.collections.cds.mmap.String2IntMultiMap;
import com.comscore.collections.cds.mmap.String2StringMultiMap;

import org.junit.Test;

public class CompactMapFactoryTest {

    /**
     * Builds a map from a sample pair, asserts its exact class, then puts that same pair and
     * compacts so the caller can read it back. K and V come only from the arguments.
     */
    private static <K, V> CompactMap<K, V> working(K key, V value, Class<?> expected) throws Exception {
        CompactMap<K, V> map = CompactMapFactory.newInstance(key, value);
        assertEquals(expected, map.getClass());
        map.put(key, value);
        map.compact();
        return map;
    }

    @Test
    public void givesAWorkingMapForEachPair() throws Exception {
        assertEquals(Integer.valueOf(2), working(1L, 2, Long2IntMap.class).get(1L));
        assertEquals(Integer.valueOf(2), working(1, 2, Int2IntMap.class).get(1));
        assertEquals("b", working(1, "b", Int2StringMap.class).get(1));
        assertEquals("b", working("a", "b", String2StringMap.class).get("a"));
        assertEquals(Integer.valueOf(2), working("a", 2, String2IntMap.class).get("a"));
        // A String[] value selects a multimap whose get returns the whole array of values for the
        // key, compared element by element.
        assertArrayEquals(new String[] { "b", "c" }, working("a", new String[] { "b", "c" }, String2StringMultiMap.class).get("a"));
        assertArrayEquals(new int[] { 2, 3 }, working("a", new int[] { 2, 3 }, String2IntMultiMap.class).get("a"));
        assertArrayEquals(new int[] { 2, 3 }, working(1L, new int[] { 2, 3 }, Long2IntMultiMap.class).get(1L));
        assertArrayEquals(new String[] { "b", "c" }, working(1L, new String[] { "b", "c" }, Long2StringMultiMap.class).get(1L));
        assertArrayEquals(new String[] { "b", "c" }, working(1, new String[] { "b", "c" }, Int2StringMultiMap.class).get(1));
        assertArrayEquals(new int[] { 2, 3 }, working(1, new int[] { 2, 3 }, Int2IntMultiMap.class).get(1));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unsupportedPairThrows() {
        CompactMapFactory.newInstance(1.5, 2);
    }
}
