/*
 * Checks that EfficientArray returns each stored value unchanged for long, int and short input,
 * mixed signs and extremes included. Byte input must read back unsigned or signed as asked, and
 * get at size must throw.
 */
package com.comscore.collections.cds.array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EfficientArrayTest {

    @Test
    public void readsBackBytesUnsignedAndSigned() {
        byte[] bytes = { 0, 5, (byte) 200, (byte) 255, 127, (byte) 128 };
        EfficientArray unsigned = new EfficientArray(bytes, true);
        EfficientArray signed = new EfficientArray(bytes, false);
        for (int ix = 0; ix < bytes.length; ix++) {
            // With the unsigned flag, the byte 200 (stored as -56) reads back as 200; without it,
            // it reads back as -56.
            assertEquals(bytes[ix] & 0xFF, unsigned.get(ix));
            assertEquals(bytes[ix], signed.get(ix));
        }
    }

    @Test
    public void readsBackMixedSignsOfEachWidth() {
        long[] longs = { Long.MIN_VALUE, -1, 0, 1, Long.MAX_VALUE, -123456789012L };
        EfficientArray fromLongs = new EfficientArray(longs);
        for (int ix = 0; ix < longs.length; ix++) {
            assertEquals(longs[ix], fromLongs.get(ix));
        }
        int[] ints = { Integer.MIN_VALUE, -70000, 0, 3, Integer.MAX_VALUE };
        EfficientArray fromInts = new EfficientArray(ints);
        for (int ix = 0; ix < ints.length; ix++) {
            assertEquals(ints[ix], fromInts.get(ix));
        }
        short[] shorts = { Short.MIN_VALUE, -2, 0, 7, Short.MAX_VALUE };
        EfficientArray fromShorts = new EfficientArray(shorts);
        for (int ix = 0; ix < shorts.length; ix++) {
            assertEquals(shorts[ix], fromShorts.get(ix));
        }
        assertEquals(shorts.length, fromShorts.size());
        // Index size is one past the last element, so get must refuse it with
        // IndexOutOfBoundsException.
        try {
            fromShorts.get(fromShorts.size());
            fail("get(size()) must throw");
        } catch (IndexOutOfBoundsException expected) {
            // expected
        }
    }
}
