/*
 * Answers select queries, mapping the 1-based index of a set bit to its position in a bit vector.
 * It reads from a plain int array of one positions, a packed EfficientArray copy of them, or a
 * sux4j Select9 built over Rank9. The level chosen at construction decides which field is filled.
 */
package com.comscore.collections.cds;

import static com.comscore.collections.cds.CompactLevel.CLevel.LEVEL2;

import com.comscore.collections.cds.CompactLevel.CLevel;
import com.comscore.collections.cds.array.EfficientArray;

import it.unimi.dsi.bits.LongArrayBitVector;
import it.unimi.dsi.sux4j.bits.Rank9;
import it.unimi.dsi.sux4j.bits.Select9;

import java.io.Serializable;

public class Select implements Serializable {

    private static final long serialVersionUID = 3L;
    
    private final CLevel level;

    private final int[] selectCompactL0;
    private final EfficientArray selectCompactL1;
    private final Select9 selectCompactL2;

    public Select(LongArrayBitVector bitVector) {
        this(bitVector, LEVEL2);
    }

    public Select(LongArrayBitVector bitVector, CLevel level) {
    	this.level = level;
    	switch (level) {
        case LEVEL0:
        	selectCompactL0 = Sux4jWrapper.getPositionOfOnes(bitVector);
        	selectCompactL1 = null;
        	selectCompactL2 = null;
        	break;
        case LEVEL1:
        	selectCompactL1 = new EfficientArray(Sux4jWrapper.getPositionOfOnes(bitVector));
        	selectCompactL0 = null;
        	selectCompactL2 = null;
        	break;
        case LEVEL2:
        	// Select9 is built on a Rank9 over the same vector.
        	selectCompactL2 = new Select9(new Rank9(bitVector));
        	selectCompactL0 = null;
        	selectCompactL1 = null;
        	break;
        default:
            throw new UnsupportedOperationException("Not yet implemented");
    	}
    }

    public int selectOne(int i) {
        // An index of zero or below returns 1 without consulting any level.
        if (i <= 0) {
            return 1;
        }
        switch (level) {
        case LEVEL0:
        	// The index is 1-based, so positions {2,5,9} with i=2 give 5. An i beyond the count
        	// throws ArrayIndexOutOfBoundsException.
        	return selectCompactL0[i-1];
        case LEVEL1:
        	return (int) selectCompactL1.get(i-1);
        case LEVEL2:
        	// LEVEL2 passes i to the wrapper unshifted, unlike the array levels.
        	return (int) Sux4jWrapper.selectOne(selectCompactL2, i);
        default:
        	return -1;
    	}
    }
}
