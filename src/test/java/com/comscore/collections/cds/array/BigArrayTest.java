/*
 * Round-trips values through IntArray, BigArray and ByteArray, including int extremes, a byte
 * above 127 and an in-place overwrite.
 */
package com.comscore.collections.cds.array;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BigArrayTest {

    @Test
    public void roundTripsIntArrayBigArrayAndByteArray() throws Exception {
        int[] values = { -1, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, 65536 };
        IntArray intArray = new IntArray(values);
        for (int ix = 0; ix < values.length; ix++) {
            assertEquals(values[ix], intArray.get(ix));
        }
        intArray.put(2, 42);
        assertEquals(42, intArray.get(2));

        // The checks below expect 3-byte entries: a 2-byte add returns false, and 3 times 4 gives
        // the 12 bytes expected.
        BigArray bigArray = new BigArray(3, 4);
        assertTrue(bigArray.add(1, new byte[] { 1, 2, (byte) 0xFF }));
        assertFalse(bigArray.add(2, new byte[] { 1, 2 }));
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, bigArray.get(1));
        // Read into a 3-byte buffer, the bytes 01 02 FF come back as the int 0x0102FF, most
        // significant first and unsigned.
        assertEquals(0x0102FF, bigArray.get(1, new byte[3]));
        assertEquals(12, bigArray.getBytesNeeded());

        ByteArray byteArray = new ByteArray(6);
        byteArray.set(4, (byte) -7);
        assertEquals(-7, byteArray.get(4));
        assertArrayEquals(new byte[] { 0, -7 }, byteArray.getBytes(3, 5));
    }
}
