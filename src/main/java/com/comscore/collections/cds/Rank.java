/*
 * Answers rank queries over a bit vector in one of three forms, chosen by compaction level. The
 * forms are an int array of one positions, the same positions packed into an EfficientArray, or a
 * sux4j Rank9 index. The level is fixed at construction, and every query switches on it and
 * touches only the field that level filled.
 */
package com.comscore.collections.cds;

import static com.comscore.collections.cds.CompactLevel.CLevel.LEVEL2;

import com.comscore.collections.cds.CompactLevel.CLevel;
import com.comscore.collections.cds.array.ArrayUtils;
import com.comscore.collections.cds.array.EfficientArray;

import it.unimi.dsi.bits.LongArrayBitVector;
import it.unimi.dsi.sux4j.bits.Rank9;

import java.io.Serializable;
import java.util.Arrays;

public class Rank implements Serializable {

    private static final long serialVersionUID = 3L;

    private final CLevel level;

    private final int[] rankCompactL0;
    private final EfficientArray rankCompactL1;
    private final Rank9 rankCompactL2;

    public Rank(LongArrayBitVector bitVector) {
        // Defaults to the Rank9 index (LEVEL2).
        this(bitVector, LEVEL2);
    }

    public Rank(LongArrayBitVector bitVector, CLevel level) {
        this.level = level;
        switch (level) {
            case LEVEL0:
                rankCompactL0 = Sux4jWrapper.getPositionOfOnes(bitVector);
                rankCompactL1 = null;
                rankCompactL2 = null;
                break;
            case LEVEL1:
                rankCompactL1 = new EfficientArray(Sux4jWrapper.getPositionOfOnes(bitVector));
                rankCompactL0 = null;
                rankCompactL2 = null;
                break;
            case LEVEL2:
                rankCompactL2 = new Rank9(bitVector);
                rankCompactL0 = null;
                rankCompactL1 = null;
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    /**
     * Only LEVEL2 answers membership, reading the bit straight from the vector that Rank9 holds.
     */
    public boolean isSet(int i) {
        switch (level) {
            case LEVEL0:
                throw new UnsupportedOperationException("Not yet implemented");
            case LEVEL1:
                throw new UnsupportedOperationException("Not yet implemented");
            case LEVEL2:
                return rankCompactL2.bitVector().getBoolean(i);
            default:
                throw new RuntimeException("compact level is not defined, " + level);
        }
    }

    public int rank1(int i) {
        switch (level) {
            case LEVEL0:
                // Arrays.binarySearch needs the positions in ascending order. A found position at
                // index k returns k+1; e.g. positions {2,5,9} and i=5 give 2. A position that is
                // not a one returns binarySearch's negative result, so i=6 gives -3.
                int pos0 = Arrays.binarySearch(rankCompactL0, i);
                if (pos0 < 0) {
                    return pos0;
                } else {
                    return pos0 + 1;
                }
            case LEVEL1:
                // Same scheme over the packed array, using ArrayUtils.binarySearch.
                int pos1 = ArrayUtils.binarySearch(rankCompactL1, i);
                if (pos1 < 0) {
                    return pos1;
                } else {
                    return pos1 + 1;
                }
            case LEVEL2:
                // The wrapper's result is narrowed to int.
                return (int) Sux4jWrapper.rankOne(rankCompactL2, i);
            default:
                return -1;
        }
    }

    public CLevel getLevel() {
        return level;
    }
}
