/*
 * Checks that an Array built at levels 0 and 1 returns each value in place. It also checks that
 * binary search over an EfficientArray returns the index of a hit, or minus the insertion point
 * minus one on a miss.
 */
package com.comscore.collections.cds;

import static org.junit.Assert.assertEquals;

import com.comscore.collections.cds.CompactLevel.CLevel;
import com.comscore.collections.cds.array.ArrayUtils;
import com.comscore.collections.cds.array.EfficientArray;

import org.junit.Test;

public class ArrayTest {

    @Test
    public void readsBackEachLevelAndSearchesEfficientArray() {
        int[] values = { -5, 0, 3, 9, 1000 };
        for (CLevel level : new CLevel[] { CLevel.LEVEL0, CLevel.LEVEL1 }) {
            Array array = new Array(values, level);
            for (int ix = 0; ix < values.length; ix++) {
                assertEquals(values[ix], array.get(ix));
            }
        }
        EfficientArray sorted = new EfficientArray(values);
        assertEquals(3, ArrayUtils.binarySearch(sorted, 9));
        // 1 would go between 0 and 3, at insertion point 2, so the result is -3.
        assertEquals(-(2) - 1, ArrayUtils.binarySearch(sorted, 1));
        assertEquals(-(5) - 1, ArrayUtils.binarySearch(sorted, 2000L));
        assertEquals(-1, ArrayUtils.adaptiveBinarySearch(new int[0], 3));
        assertEquals(-1, ArrayUtils.adaptiveBinarySearch(new int[] { 1, 2, 3 }, 1, 1, 2));
    }
}
