/*
 * Turns a digit or an int into a compaction-level enum, and unknown numbers fall back to LEVEL0.
 */
package com.comscore.collections.cds;

public class CompactLevel {

    public static CLevel getLevel(char compactLevel) {
        // The char is parsed as a decimal digit, so a non-digit such as 'x' throws
        // NumberFormatException rather than reaching the LEVEL0 fallback.
        return getLevel(Integer.parseInt(String.valueOf(compactLevel)));
    }

    public static CLevel getLevel(int compactLevel) {
        switch (compactLevel) {
            case 0:
                return CLevel.LEVEL0;
            case 1:
                return CLevel.LEVEL1;
            case 2:
                return CLevel.LEVEL2;
            default:
                return CLevel.LEVEL0;
        }
    }

    public static enum CLevel {
        LEVEL0,
        LEVEL1,
        LEVEL2
    }

    private CompactLevel() {
    }
}
