/*
 * Chooses a concrete compact map class from the runtime types of a sample key and value, because
 * generic type parameters are erased and cannot be inspected. Callers pass any instance of the
 * wanted key and value types, and only the instanceof checks use them. Long, Integer and String
 * keys are supported with Integer, String, int[] or String[] values, except Long keys with single
 * String values. Any other pair, including a null argument, throws UnsupportedOperationException.
 */
package com.comscore.collections.cds;

import com.comscore.collections.cds.map.Int2IntMap;
import com.comscore.collections.cds.map.Int2StringMap;
import com.comscore.collections.cds.map.Long2IntMap;
import com.comscore.collections.cds.map.String2IntMap;
import com.comscore.collections.cds.map.String2StringMap;
import com.comscore.collections.cds.mmap.Int2IntMultiMap;
import com.comscore.collections.cds.mmap.Int2StringMultiMap;
import com.comscore.collections.cds.mmap.Long2IntMultiMap;
import com.comscore.collections.cds.mmap.Long2StringMultiMap;
import com.comscore.collections.cds.mmap.String2IntMultiMap;
import com.comscore.collections.cds.mmap.String2StringMultiMap;

public class CompactMapFactory {

    /**
     * The casts are unchecked, so the caller's type parameters are trusted as given; e.g.
     * newInstance(1L, 0) returns a Long2IntMap.
     */
    public static <KEYT, VALUET> CompactMap<KEYT, VALUET> newInstance(KEYT dummyKey, VALUET dummyValue) {

        if ((dummyKey instanceof Long) && (dummyValue instanceof Integer)) {
            return (CompactMap<KEYT, VALUET>) new Long2IntMap();
        } else if ((dummyKey instanceof Integer) && (dummyValue instanceof Integer)) {
            return (CompactMap<KEYT, VALUET>) new Int2IntMap();
        } else if ((dummyKey instanceof Integer) && (dummyValue instanceof String)) {
            return (CompactMap<KEYT, VALUET>) new Int2StringMap();
        } else if ((dummyKey instanceof String) && (dummyValue instanceof String)) {
            return (CompactMap<KEYT, VALUET>) new String2StringMap();
        } else if ((dummyKey instanceof String) && (dummyValue instanceof Integer)) {
            return (CompactMap<KEYT, VALUET>) new String2IntMap();
        } else if ((dummyKey instanceof String) && (dummyValue instanceof String[])) {
            return (CompactMap<KEYT, VALUET>) new String2StringMultiMap();
        } else if ((dummyKey instanceof String) && (dummyValue instanceof int[])) {
            return (CompactMap<KEYT, VALUET>) new String2IntMultiMap();
        } else if ((dummyKey instanceof Long) && (dummyValue instanceof int[])) {
            return (CompactMap<KEYT, VALUET>) new Long2IntMultiMap();
        } else if ((dummyKey instanceof Long) && (dummyValue instanceof String[])) {
            return (CompactMap<KEYT, VALUET>) new Long2StringMultiMap();
        } else if ((dummyKey instanceof Integer) && (dummyValue instanceof String[])) {
            return (CompactMap<KEYT, VALUET>) new Int2StringMultiMap();
        } else if ((dummyKey instanceof Integer) && (dummyValue instanceof int[])) {
            return (CompactMap<KEYT, VALUET>) new Int2IntMultiMap();
        }

        throw new UnsupportedOperationException("CompactMapFactory.newInstance(): Unsupported key/value pair");
    }

    /**
     * Private constructor, since the factory is used only through its static method.
     */
    private CompactMapFactory() {
    }
}
