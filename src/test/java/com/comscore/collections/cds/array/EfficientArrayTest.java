package com.comscore.collections.cds.array;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EfficientArrayTest {

    @Test
    public void readsBackBytesUnsignedAndSigned() {
        byte[] bytes = { 0, 5, (byte) 200, (byte) 255, 127, (byte) 128 };
        EfficientArray unsigned = new EfficientArray(bytes, true);
        EfficientArray signed = new EfficientArray(bytes, false);
        for (int ix = 0; ix < bytes.length; ix++) {
            assertEquals(bytes[ix] & 0xFF, unsigned.get(ix));
            assertEquals(bytes[ix], signed.get(ix));
        }
    }
}
