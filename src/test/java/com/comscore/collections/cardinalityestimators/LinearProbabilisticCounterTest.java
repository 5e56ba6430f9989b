/*
 * Feeds 1000 distinct strings to the counter twice and checks that the repeats do not inflate the
 * estimate.
 */
package com.comscore.collections.cardinalityestimators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearProbabilisticCounterTest {

    @Test
    public void estimatesDistinctStringsSetTwice() {
        LinearProbabilisticCounter counter = new LinearProbabilisticCounter(10000);
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 1000; i++) {
                counter.set("element-" + i);
            }
        }
        assertEquals(1000, counter.getEstimatedSize(), 30);
        // Each of the 2000 set calls is expected to raise either the cardinality or the collision
        // counter.
        assertEquals(2000, counter.getCardinality() + counter.getCollisionCounter());
        assertEquals(counter.getCardinality() / 10000.0, counter.getLoadFactor(), 1e-9);
        assertEquals(1000, counter.getCardinality(), 60);
    }
}
