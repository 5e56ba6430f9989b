package com.comscore.collections.cds;

import it.unimi.dsi.bits.LongArrayBitVector;
import it.unimi.dsi.sux4j.bits.Rank9;
import it.unimi.dsi.sux4j.bits.Select9;

public class Sux4jWrapper {

    public static long rankOne(Rank9 r, long x) {
        return r.rank(x + 1); // +1 to simulate the fact that rank1 is one indexed and not 0 indexed like Rank9.rank(x)
    }
    
    public static long selectOne(Select9 s, long i) {
        if (i <= 0) {
            return 1;
        }
        return s.select(i - 1); // -1 to simulate the fact that selectOne is one indexed and not 0 indexed like Select9.select(i)
    }

    public static int[] getPositionOfOnes(LongArrayBitVector bitVector) {
        int totalTrueElements = 0;
        for (int i = (int) bitVector.nextOne(0); i != -1; i = (int) bitVector.nextOne(i + 1)) {
            totalTrueElements++;
        }
        int[] positionOfOnes = new int[totalTrueElements];

        int positionOfOne = -1;
        for (int i = 0; i < positionOfOnes.length; i++) {
            positionOfOne = (int) bitVector.nextOne(positionOfOne + 1);
            positionOfOnes[i] = positionOfOne;
        }
        return positionOfOnes;
    }

    /**
     * Create a bit vector from a binary string.
     *
     * @param sbv a String with 0s and 1s.
     * @return an equivalent bit vector.
     */

    public static LongArrayBitVector stringToBitVector(final String sbv) {
        LongArrayBitVector bv = LongArrayBitVector.getInstance();
        for (int i = 0; i < sbv.length(); i++) {
            if (sbv.charAt(i) == '0') {
                bv.add(false);
            } else if (sbv.charAt(i) == '1') {
                bv.add(true);
            }
        }
        return bv;
    }

    private Sux4jWrapper() {
    }
}
