/*
 * Checks, on one 16-bit pattern and at every compact level, that rank and select invert each other
 * at each set bit. It also checks that the char and int forms of a level map to the same CLevel.
 */
package com.comscore.collections.cds;

import static org.junit.Assert.assertEquals;

import com.comscore.collections.cds.CompactLevel.CLevel;

import it.unimi.dsi.bits.LongArrayBitVector;

import org.junit.Test;

public class RankSelectTest {

    @Test
    public void rankAndSelectAgreeAtEveryLevel() {
        String bits = "1011000110100001";
        LongArrayBitVector vector = Sux4jWrapper.stringToBitVector(bits);
        for (CLevel level : CLevel.values()) {
            Rank rank = new Rank(vector, level);
            Select select = new Select(vector, level);
            int ones = 0;
            for (int ix = 0; ix < bits.length(); ix++) {
                if (bits.charAt(ix) == '1') {
                    ones++;
                    // For the fourth '1', at index 7, rank1(7) must be 4 and selectOne(4) must be
                    // 7. So rank1 counts ones through ix inclusive, and selectOne counts from 1.
                    assertEquals(level + " rank1(" + ix + ")", ones, rank.rank1(ix));
                    assertEquals(level + " selectOne(" + ones + ")", ix, select.selectOne(ones));
                }
            }
            assertEquals(level, rank.getLevel());
        }
    }

    @Test
    public void compactLevelFromCharAndInt() {
        assertEquals(CLevel.LEVEL0, CompactLevel.getLevel('0'));
        assertEquals(CLevel.LEVEL1, CompactLevel.getLevel('1'));
        assertEquals(CLevel.LEVEL2, CompactLevel.getLevel('2'));
        assertEquals(CLevel.LEVEL0, CompactLevel.getLevel(0));
        assertEquals(CLevel.LEVEL1, CompactLevel.getLevel(1));
        assertEquals(CLevel.LEVEL2, CompactLevel.getLevel(2));
    }
}
