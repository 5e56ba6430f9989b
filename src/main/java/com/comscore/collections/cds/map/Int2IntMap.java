/*
 * Stores int-to-int pairs in two parallel lists while being filled, then on compaction freezes
 * them into two index-aligned int arrays. get and containsKey then find the slot in one of three
 * ways chosen by searchMode: binary search over keys sorted and deduplicated, a minimal perfect
 * hash with pairs moved to their hash slots, or an MWHC function mapping each key to its list
 * position. Before compaction, lookups scan the lists from the newest entry. Compaction can happen
 * once; afterwards put and compact throw IllegalStateException.
 */
package com.comscore.collections.cds.map;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.dds.array.CSArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class Int2IntMap extends AbstractMap<Integer, Integer> implements CompactMap<Integer, Integer>, Cloneable, Serializable {

    private static final long serialVersionUID = 454546684498213L;

    public static final int DEFAULT_SIZE = 10;

    private static final String COMPACT_STATUS = "compact";

    private CSArrayList<Long> keys;

    private CSArrayList<Integer> values;

    private boolean wasCompacted;

    private MinimalPerfectHashFunction<Long> perfectHashFn;

    private MWHCFunction<Long> mWHashFn;

    private int[] cKeys;

    private int[] cValues;

    /**
     * Lookup strategy used after compaction; MWHCF unless compact(SearchMode) sets another.
     */
    private SearchMode searchMode;

    public Int2IntMap() {
        this(DEFAULT_SIZE);
    }

    public Int2IntMap(int capacity) {
        this.keys = new CSArrayList<Long>(capacity) {
        };
        this.values = new CSArrayList<Integer>(capacity) {
        };
        this.wasCompacted = false;
        this.perfectHashFn = null;
        this.mWHashFn = null;
        this.cKeys = null;
        this.cValues = null;
        this.searchMode = SearchMode.MWHCF;
    }

    private void checkStatus(String method) {
        if (this.wasCompacted) {
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }

    @Override
    public Integer put(Integer key, Integer value) {
        // Appends without checking for an existing key and always returns null; before compaction
        // the last put for a key wins.
        checkStatus("put");
        this.keys.add(Long.valueOf(key));
        this.values.add(value);
        return null;
    }

    @Override
    public Integer get(Object k) {
        // A non-Integer argument throws ClassCastException, and null throws NullPointerException
        // on unboxing.
        final int key = (Integer) k;
        return get(key);
    }

    public Integer get(int key) {
        if (this.wasCompacted) {
            int position;
            switch (this.searchMode) {
                case BINARY_SEARCH:
                    // In this mode cKeys is sorted, so binarySearch gives the index or a negative
                    // number that the check below rejects.
                    position = Arrays.binarySearch(this.cKeys, key);
                    break;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong((long) key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong((long) key);
                    break;
                default:
                    position = -1;
                    break;
            }
            // The hash modes return some index even for absent keys, so the bounds check and the
            // stored-key comparison filter them.
            if (position < 0 || position >= this.cKeys.length || this.cKeys[position] != key) {
                return null;
            }
            return this.cValues[position];
        }
        final int pos = secSearch(key);
        if (pos == -1) {
            return null;
        }
        return this.values.get(pos);
    }

    private int secSearch(final int key) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.keys.get(ix).longValue() == key) {
                return ix;
            }
        }
        return -1;
    }

    @Override
    public boolean containsKey(Object k) {
        final Integer key = (Integer) k;
        return containsKey(key.intValue());
    }

    public boolean containsKey(int key) {
        if (this.wasCompacted) {
            int position;
            switch (this.searchMode) {
                case BINARY_SEARCH:
                    // binarySearch returns a negative number when the key is absent.
                    return Arrays.binarySearch(this.cKeys, key) >= 0;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong((long) key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong((long) key);
                    break;
                default:
                    position = -1;
                    break;
            }
            if (position >= 0 && position < this.size()) {
                return this.cKeys[position] == key;
            }
            return false;
        }
        return secSearch(key) >= 0;
    }

    @Override
    public Set<Map.Entry<Integer, Integer>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void compact(SearchMode searchMode) throws Exception {
        // Checked before assigning, so a compacted map keeps its mode; compact then checks again.
        checkStatus(COMPACT_STATUS);
        this.searchMode = searchMode;
        compact();
    }

    @Override
    @SuppressWarnings("empty-statement")
    public void compact() throws Exception {
        checkStatus(COMPACT_STATUS);
        this.keys.trimToSize();
        this.values.trimToSize();
        // In BINARY_SEARCH mode sorting ties equal keys by insertion order, so dedup keeps each
        // key's last put; the hash modes sort and dedup only if building the function throws
        // IllegalArgumentException.
        switch (this.searchMode) {
            case BINARY_SEARCH:
                this.sort();
                this.removeDuplicatedKeysSorted();
                break;
            case MPHF:
                try {
                    this.perfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.perfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }
                //Correctly order the keys according to the perfectHash function
                for (int i = 0; i < this.keys.size(); i++) {

                    // Cycle placement: while slot i holds a key hashing elsewhere, that pair is
                    // swapped into its own slot, so afterwards each key sits at its hash index.
                    int position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    while (position != i) {
                        swap(position, i);
                        position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    // The MWHC function maps each key to its list position, so no reordering
                    // follows.
                    this.mWHashFn = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.mWHashFn = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }
                break;
        }
        // Taken after any reordering, so index i of both arrays is one pair.
        this.cKeys = this.keys.toArray(new int[0]);
        this.cValues = this.values.toArray(new int[0]);
        this.wasCompacted = true;
        this.keys.clear();
        this.values.clear();
        this.keys = null;
        this.values = null;

    }

    /**
     * Sorts both lists by key; iniPos starts as current positions and breaks ties, so equal keys
     * keep their relative order.
     */
    private void sort() {
        if (!this.wasCompacted && !this.keys.isEmpty()) {
            final int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            quickSort(iniPos, 0, this.keys.size() - 1);
        }
    }

    /**
     * Hoare-style quicksort on (key, iniPos) pairs with the middle element as pivot; iniPos is
     * swapped with each pair.
     */
    private void quickSort(final int[] iniPos, final int sta, final int fin) {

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
        if (sta < iy) {
            quickSort(iniPos, sta, iy);
        }
        if (ix < fin) {
            quickSort(iniPos, ix, fin);
        }

    }

    /**
     * Equal or out-of-range indices are ignored; otherwise key and value are exchanged together.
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
     * One pass over sorted keys: each entry shifts left by the duplicates seen so far, so the last
     * of each run survives, and then the tail is cut.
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

    @Override
    public int size() {
        if (this.wasCompacted) {
            return this.cKeys.length;
        }
        return this.keys.size();
    }

    private String toPrint(final int key, final int value) {
        return String.format("%d => %d\n", key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb;
        if (this.wasCompacted) {
            sb = new StringBuilder(2 * this.cKeys.length);
            for (int i = 0; i < this.cKeys.length; i++) {
                sb.append(toPrint(this.cKeys[i], this.cValues[i]));
            }
        } else {
            sb = new StringBuilder(2 * this.keys.size());
            for (int i = 0; i < this.keys.size(); i++) {
                final long l = this.keys.get(i);
                sb.append(toPrint((int) l, this.values.get(i)));
            }
        }
        return sb.toString();
    }

}
