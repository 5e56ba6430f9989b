/*
 * Keeps int-to-int pairs that can be looked up in both directions. While the map is being filled,
 * the pairs sit in two parallel growable lists that put appends to and lookups scan linearly.
 * compact then sorts and deduplicates by value and then by key, so each key and each value is left
 * once. It builds a minimal perfect hash over the keys, moves every pair into the slot that hash
 * gives, and builds an MWHC function that maps each value to its slot. Every query branches on
 * isCompacted, and after compaction put and compact throw IllegalStateException.
 */
package com.comscore.collections.cds.map;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.dds.array.CSArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map read by key through get or getByKey and by value through getByValue; it accepts writes
 * only until compact is called.
 */
public class Int2IntBiMap extends AbstractMap<Integer, Integer> implements CompactMap<Integer, Integer>, Cloneable, Serializable {

    private static final long serialVersionUID = -4244327425702042287L;

    public static final int DEFAULT_SIZE = 10;

    /**
     * Passed to checkStatus by compact so the exception message names that method.
     */
    private static final String COMPACT_STATUS = "compact";

    /**
     * Keys in insertion order before compaction, kept index-aligned with values by every swap and
     * shift; compact sets it to null.
     */
    private CSArrayList<Long> keys;

    private CSArrayList<Long> values;

    /**
     * Selects the storage every query reads: the lists while false, and cKeys, cValues and the two
     * hash functions once true.
     */
    private boolean isCompacted;

    /**
     * Maps each compacted key to a distinct index in 0..size-1; for a key never added it still
     * returns some number, so callers range-check the result and compare it with cKeys.
     */
    private MinimalPerfectHashFunction<Long> keyPerfectHashFn;

    /**
     * Maps each compacted value to the index its pair holds in cValues, so values need no
     * reordering of their own.
     */
    private MWHCFunction<Long> valuesMWHCHashFn;

    /**
     * Compacted keys, each at the index keyPerfectHashFn gives it; cValues holds the matching
     * value at the same index.
     */
    private int[] cKeys;

    private int[] cValues;

    public Int2IntBiMap() {
        this(DEFAULT_SIZE);
    }

    public Int2IntBiMap(int capacity) {
        this.keys = new CSArrayList<Long>(capacity) {
        };
        this.values = new CSArrayList<Long>(capacity) {
        };
        this.isCompacted = false;
        this.keyPerfectHashFn = null;
        this.valuesMWHCHashFn = null;
        this.cKeys = null;
        this.cValues = null;
    }

    /**
     * Guards the mutators: any call after compaction throws IllegalStateException naming the
     * method.
     */
    private void checkStatus(String method) {
        if (this.isCompacted) {
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }

    @Override
    public boolean containsKey(Object k) {
        // A non-Integer argument throws ClassCastException, and null throws NullPointerException
        // on unboxing.
        final Integer key = (Integer) k;
        return containsKey(key.intValue());
    }

    public boolean containsKey(int key) {
        if (this.isCompacted) {
            // The hash returns an index even for absent keys, so the bounds check and the
            // stored-key comparison decide membership; with cKeys {7, 3}, an absent 9 that hashes
            // to 1 fails because cKeys[1] is 3.
            final int position = (int) this.keyPerfectHashFn.getLong((long) key);
            if (position >= 0 && position < this.size()) {
                return this.cKeys[position] == key;
            }
            return false;
        }
        return secSearch(key) >= 0;
    }

    @Override
    public boolean containsValue(Object v) {
        final Integer val = (Integer) v;
        return containsValue(val.intValue());
    }

    public boolean containsValue(int value) {
        if (this.isCompacted) {
            // The same check as for keys, made with the value function against cValues.
            final int position = (int) this.valuesMWHCHashFn.getLong((long) value);
            if (position >= 0 && position < this.size()) {
                return this.cValues[position] == value;
            }
            return false;
        }
        return secSearchValue(value) >= 0;
    }

    @Override
    public Integer get(Object key) {
        return getByKey((Integer) key);
    }

    /**
     * Reverse lookup: returns the key paired with value, or null when no pair has it.
     */
    public Integer getByValue(int value) {
        if (this.isCompacted) {
            final int position = (int) this.valuesMWHCHashFn.getLong((long) value);
            if (position < 0 || position >= this.cValues.length || this.cValues[position] != value) {
                return null;
            }
            // Each pair shares one index in cKeys and cValues, so the slot found for the value
            // also holds its key.
            return this.cKeys[position];
        }
        // Scans from the end, so when a value was put more than once the most recent pair answers.
        final int pos = secSearchValue(value);
        if (pos == -1) {
            return null;
        }
        return this.keys.get(pos).intValue();
    }


    /**
     * Returns the value for key, or null; before compaction a repeated key resolves to its last
     * put.
     */
    public Integer getByKey(int key) {
        if (this.isCompacted) {
            final int position = (int) this.keyPerfectHashFn.getLong((long) key);
            if (position < 0 || position >= this.cKeys.length || this.cKeys[position] != key) {
                return null;
            }
            return this.cValues[position];
        }
        final int pos = secSearch(key);
        if (pos == -1) {
            return null;
        }
        return this.values.get(pos).intValue();
    }


    @Override
    public Set<Map.Entry<Integer, Integer>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Integer put(Integer key, Integer value) {
        // Appends without checking for an existing key or value and always returns null;
        // duplicates are left for compact to remove.
        checkStatus("put");
        this.keys.add(Long.valueOf(key));
        this.values.add(Long.valueOf(value));
        return null;
    }

    @Override
    public void compact() throws IOException {
        checkStatus(COMPACT_STATUS);
        this.keys.trimToSize();
        this.values.trimToSize();

        // This first sort ties equal values by insertion position, so the dedup pass keeps the
        // last pair put for each value.
        this.sortByValue();
        this.removeDuplicatedValuesSorted();

        // After the value pass, equal keys tie on their value-sorted position, so the pair with
        // the larger value is kept; put(1,5) then put(1,3) leaves 1 mapped to 5.
        this.sortByKey();
        this.removeDuplicatedKeysSorted();

        try {
            this.keyPerfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
        } catch (IllegalArgumentException e) {
            this.keyPerfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
        }
        //Correctly order the keys according to the perfectHash function
        for (int i = 0; i < this.keys.size(); i++) {
            // Cycle placement: while slot i holds a key hashing elsewhere, that pair is swapped
            // into its own slot, which settles it; with keys [4, 9], hash(4)=1 and hash(9)=0, one
            // swap at i=0 gives [9, 4].
            int position = (int) this.keyPerfectHashFn.getLong(this.keys.get(i));
            while (position != i) {
                swap(position, i);
                position = (int) this.keyPerfectHashFn.getLong(this.keys.get(i));
            }
        }

        try {
            // Built after the key reordering, so the index it gives for a value is where that pair
            // now sits.
            this.valuesMWHCHashFn = new MWHCFunction<Long>(this.values, TransformationStrategies.fixedLong());
        } catch (IllegalArgumentException e) {
            this.valuesMWHCHashFn = new MWHCFunction<Long>(this.values, TransformationStrategies.fixedLong());
        }
        //No need of correctly ordering the values
        //as the valuesMWHCHashFn will return the position of each and every value

        this.cKeys = this.keys.toArray(new int[0]);
        // Taken after all reordering, so index i of both arrays is one pair.
        this.cValues = this.values.toArray(new int[0]);

        // From here size and every lookup read the arrays; the lists are released.
        this.isCompacted = true;
        this.keys.clear();
        this.values.clear();
        this.keys = null;
        this.values = null;

    }

    @Override
    public void compact(CompactMap.SearchMode searchMode) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int size() {
        if (this.isCompacted) {
            return this.cKeys.length;
        }
        return this.keys.size();
    }

    /**
     * Sorts both lists by key, moving pairs together; iniPos holds each entry's position at call
     * time and breaks ties, so equal keys keep their current relative order.
     */
    private void sortByKey() {
        if (!this.isCompacted && !this.keys.isEmpty()) {
            final int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            quickSortByKey(iniPos, 0, this.keys.size() - 1);
        }
    }


    private void sortByValue() {
        if (!this.isCompacted && !this.values.isEmpty()) {
            final int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            quickSortByValue(iniPos, 0, this.values.size() - 1);
        }
    }

    /**
     * Hoare-style partition around the middle element, comparing (value, iniPos) pairs, which are
     * all distinct; iniPos is swapped with each pair so it keeps tracking where entries started.
     * Values [5,3,5] with iniPos [0,1,2] end as [3,5,5] with iniPos [1,0,2].
     */
    private void quickSortByValue(final int[] iniPos, final int sta, final int fin) {
        int ix = sta;
        int iy = fin;
        final int piv = sta + (fin - sta) / 2;
        final long pivot = this.values.get(piv);
        final long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.values.get(ix).longValue() < pivot
                    || (this.values.get(ix).longValue() == pivot && iniPos[ix] < inipiv)) {
                ix++;
            }
            while (this.values.get(iy).longValue() > pivot || (this.values.get(iy).longValue() == pivot && iniPos[iy] > inipiv)) {
                iy--;
            }
            if (ix <= iy) {
                swap(ix, iy);

                //iniPos
                final int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;

                ix++;
                iy--;
            }
        }
        // Recursion covers the left part up to iy and the right part from ix, which may have
        // crossed.
        if (sta < iy) //LLAMADO RECURSIVO
        {
            //LLAMADO RECURSIVO
            quickSortByValue(iniPos, sta, iy);
        }
        if (ix < fin) //LLAMADO RECURSIVO
        {
            quickSortByValue(iniPos, ix, fin);
        }

    }


    /**
     * Same algorithm as quickSortByValue, but comparing (key, iniPos) pairs.
     */
    private void quickSortByKey(final int[] iniPos, final int sta, final int fin) {
        int ix = sta;
        int iy = fin;
        final int piv = sta + (fin - sta) / 2;
        final long pivot = this.keys.get(piv);
        final long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.keys.get(ix).longValue() < pivot ||
                    (this.keys.get(ix).longValue() == pivot && iniPos[ix] < inipiv)) {
                ix++;
            }
            while (this.keys.get(iy).longValue() > pivot ||
                    (this.keys.get(iy).longValue() == pivot && iniPos[iy] > inipiv)) {
                iy--;
            }
            if (ix <= iy) {
                swap(ix, iy);

                //iniPos
                final int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;

                ix++;
                iy--;
            }
        }
        if (sta < iy) //LLAMADO RECURSIVO
        {
            //LLAMADO RECURSIVO
            quickSortByKey(iniPos, sta, iy);
        }
        if (ix < fin) //LLAMADO RECURSIVO
        {
            quickSortByKey(iniPos, ix, fin);
        }

    }


    /**
     * Equal or out-of-range indices are ignored; otherwise the key and the value at both indices
     * are exchanged, using the old element that set returns in place of a temporary.
     */
    private void swap(final int indexA, final int indexB) {
        if (indexA == indexB || indexA >= this.size() || indexB >= this.size() || indexA < 0 || indexB < 0) {
            return;
        }
        //key
        this.keys.set(indexA, this.keys.set(indexB, this.keys.get(indexA)));
        //value
        this.values.set(indexA, this.values.set(indexB, this.values.get(indexA)));
    }

    /**
     * Scans from the end so the last-added match is found first; returns -1 when there is none.
     */
    private int secSearch(final int key) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.keys.get(ix).longValue() == key) {
                return ix;
            }
        }
        return -1;
    }


    private int secSearchValue(final int value) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.values.get(ix).longValue() == value) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * One pass over sorted keys: bad counts duplicates seen so far and each entry shifts left by
     * bad, so within a run the last entry survives, and then the tail is cut. Keys [1,1,2] become
     * [1,2], keeping the second 1 with its value.
     */
    private void removeDuplicatedKeysSorted() {
        if (this.keys.size() < 2) {
            return;
        }
        int bad = 0;

        for (int ix = 1; ix < this.size(); ix++) {

            if (this.keys.get(ix).longValue() == this.keys.get(ix - 1).longValue()) {
                bad++;
            }
            this.keys.set(ix - bad, this.keys.get(ix));
            this.values.set(ix - bad, this.values.get(ix));
        }

        if (bad > 0) {
            this.keys.removeRange(this.keys.size() - bad, this.keys.size());
            this.values.removeRange(this.values.size() - bad, this.values.size());
        }
    }

    /**
     * The same pass run on values; each key moves with its value.
     */
    private void removeDuplicatedValuesSorted() {
        if (this.values.size() < 2) {
            return;
        }
        int bad = 0;

        for (int ix = 1; ix < this.size(); ix++) {

            if (this.values.get(ix).longValue() == this.values.get(ix - 1).longValue()) {
                bad++;
            }
            this.keys.set(ix - bad, this.keys.get(ix));
            this.values.set(ix - bad, this.values.get(ix));
        }

        if (bad > 0) {
            this.keys.removeRange(this.keys.size() - bad, this.keys.size());
            this.values.removeRange(this.values.size() - bad, this.values.size());
        }
    }

    /**
     * Builds a new HashSet on every call, so changing it does not touch the map.
     */
    @Override
    public Set<Integer> keySet() {
        Set<Integer> keySet = new HashSet<>();
        if (this.isCompacted) {
            for (int i = 0; i < this.cKeys.length; i++) {
                keySet.add(this.cKeys[i]);
            }
        } else {
            for (Long key : this.keys) {
                keySet.add(key.intValue());
            }
        }
        return keySet;
    }

    /**
     * Like keySet but over values; before compaction repeated values appear once.
     */
    public Set<Integer> valueSet() {
        Set<Integer> valueSet = new HashSet<>();
        if (this.isCompacted) {
            for (int i = 0; i < this.cValues.length; i++) {
                valueSet.add(this.cValues[i]);
            }
        } else {
            for (Long value : this.values) {
                valueSet.add(value.intValue());
            }
        }
        return valueSet;
    }

}
