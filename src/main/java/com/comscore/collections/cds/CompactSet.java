/*
 * Set contract extended with a compact operation, and its SearchMode enum has the same constants
 * as CompactMap's.
 */
package com.comscore.collections.cds;

import java.util.Set;

public interface CompactSet<KEYT> extends Set<KEYT> {

    void compact() throws Exception;

    public enum SearchMode {

        BINARY_SEARCH, // Use binary search
        MPHF,
        MWHCF;
    }
}
