/*
 * Checks that an EArray uses only the bytes its largest value needs, and that putting a value
 * above its maximum throws.
 */
package com.comscore.collections.cds.array;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EArrayTest {

    @Test
    public void readsBackIntAndLongValues() throws Exception {
        int[] ints = { 0, 5, 300, 70000, 12 };
        EArray fromInts = new EArray(ints);
        // The largest int, 70000, needs 17 bits, so 3 bytes per element. The long 1L << 40 needs
        // 41 bits, so 6 bytes.
        assertEquals(3, fromInts.getBytes());
        for (int ix = 0; ix < ints.length; ix++) {
            assertEquals(ints[ix], fromInts.get(ix));
            assertEquals(ints[ix], fromInts.getInt(ix));
        }
        long[] longs = { 1L << 40, 0, 255, 123456789012L };
        EArray fromLongs = new EArray(longs);
        assertEquals(6, fromLongs.getBytes());
        for (int ix = 0; ix < longs.length; ix++) {
            assertEquals(longs[ix], fromLongs.get(ix));
        }
    }

    @Test(expected = RuntimeException.class)
    public void putAboveMaxValueThrows() throws Exception {
        EArray array = new EArray(100, 4);
        array.put(0, 100);
        array.put(1, array.getMaxValue() + 1);
    }
}
