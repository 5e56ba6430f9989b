/*
 * Holds a read-only int sequence either as the plain array (LEVEL0) or packed into an
 * EfficientArray (LEVEL1). The level chosen at construction decides which of the two fields is
 * filled, and get reads through that field alone.
 */
package com.comscore.collections.cds;

import static com.comscore.collections.cds.CompactLevel.CLevel.LEVEL1;

import com.comscore.collections.cds.CompactLevel.CLevel;
import com.comscore.collections.cds.array.EfficientArray;

import java.io.Serializable;

public class Array implements Serializable {

    private static final long serialVersionUID = 3L;
    private final CLevel level;

    private final int[] arrayCompactL0;
    private final EfficientArray arrayCompactL1;

    public Array(int[] array) {
        // Defaults to the packed LEVEL1 form.
        this(array, LEVEL1);
    }

    public Array(int[] array, CLevel level) {
        this.level = level;
        switch (level) {
            case LEVEL0:
                // LEVEL0 stores the caller's array reference, so later writes to that array show
                // through get.
                arrayCompactL0 = array;
                arrayCompactL1 = null;
                break;
            case LEVEL1:
                arrayCompactL1 = new EfficientArray(array);
                arrayCompactL0 = null;
                break;
            default:
                // LEVEL2 is rejected, so a constructed Array always has exactly one non-null
                // backing field.
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    public int get(int i) {
        switch (level) {
            case LEVEL0:
                return arrayCompactL0[i];
            case LEVEL1:
                // The packed value is cast back to int on the way out.
                return (int) arrayCompactL1.get(i);
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }
}
