/*
 * Estimates how many distinct strings were seen by hashing each one into one of m bits. It then
 * applies linear counting to the fraction of bits still clear.
 */
package com.comscore.collections.cardinalityestimators;

import org.apache.commons.codec.digest.MurmurHash2;

import java.util.BitSet;

public class LinearProbabilisticCounter implements ICounter {

    private final int m;
    private final BitSet bitset;
    private int collisionCounter;

    public LinearProbabilisticCounter(int m) {
        this.m = m;
        this.bitset = new BitSet(m);
    }

    public void set(String element) {

        int hash = MurmurHash2.hash32(element);
        // Masking clears the sign bit so the remainder lands in 0..m-1 even when the hash is
        // negative.
        int bit = ((hash & 0x7fffffff) % m);

        // A bit already set counts as a collision, and a repeated string always lands here too.
        if (bitset.get(bit)){
            collisionCounter++;
        }
        else{
            bitset.set(bit);
        }
    }

    public double getEstimatedSize() {
        int n1s = this.getCardinality();
        int n0s = m - n1s;
        double vn = (double) n0s / (double) m;
        double lnVn = Math.log(vn);
        // n = -m ln(V), where V is the fraction of clear bits; e.g. m=100 with 50 bits set gives
        // -100 ln 0.5 ≈ 69.3. With every bit set, V is 0 and the result is positive infinity.
        double estimatedN = -1 * m * lnVn;
        return estimatedN;
    }

    public int getCardinality() {
        return bitset.cardinality();
    }

    public double getLoadFactor() {
        int n1s = bitset.cardinality();
        return (double) n1s / m;
    }

    public int getCollisionCounter(){
        return collisionCounter;
    }
}
