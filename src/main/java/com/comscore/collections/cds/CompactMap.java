/*
 * Map contract extended with compact operations, one of which takes a SearchMode for the lookup
 * scheme.
 */
package com.comscore.collections.cds;

import java.util.Map;

public interface CompactMap<KEYT, VALUET> extends Map<KEYT, VALUET> {

    void compact() throws Exception;

    void compact(SearchMode searchMode) throws Exception;

    public enum SearchMode {

        BINARY_SEARCH, // Use binary search
        MPHF,
        MWHCF
    }
}
