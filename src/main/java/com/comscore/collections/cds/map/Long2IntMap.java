/*
 * Stores long-to-int pairs in two parallel lists while filling, then freezes them into primitive
 * arrays with a lookup structure chosen by the search mode. Before compaction, put appends without
 * checking keys and lookups scan the lists from the end, so the latest value for a repeated key
 * wins. compact() is called once after all puts: it either sorts the pairs for binary search,
 * builds a minimal perfect hash and moves each pair to its hash slot, or builds an MWHC function
 * over the list order, then copies into cKeys and cValues and drops the lists. After that, put and
 * compact throw IllegalStateException, and each lookup checks the stored key at the computed slot.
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
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Compact Implementation of Map&lt;Long,Integer&gt;.
 * </p>
 * Original method to use to compress: This {@link Map} does not check
 * duplicated keys.
 *
 *
 */
public class Long2IntMap extends AbstractMap<Long, Integer> implements CompactMap<Long, Integer>, Cloneable, Serializable {

    private static final long serialVersionUID = 5406285271667L;
    public static final int DEFAULT_SIZE = 10;
    private static final String COMPACT_STATUS = "compact";
    /**
     * Parallel lists where index i of keys pairs with index i of values; both become null once
     * compaction finishes.
     */
    private CSArrayList<Long> keys;
    private CSArrayList<Integer> values;
    private boolean wasCompacted;
    /**
     * At most one of the two hash functions is built, the one matching searchMode; the other stays
     * null.
     */
    private MinimalPerfectHashFunction<Long> perfectHashFn;
    private MWHCFunction<Long> mWHashFn;
    /**
     * Compacted copies aligned by index; once wasCompacted is true these arrays are the only data
     * the map reads.
     */
    private long[] cKeys;
    private int[] cValues;
    /**
     * Decides both how compact() arranges the data and how get and containsKey find a slot;
     * defaults to MWHCF.
     */
    private CompactMap.SearchMode searchMode;

    public Long2IntMap() {
        this(DEFAULT_SIZE);
    }

    public Long2IntMap(int capacity) {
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

    /**
     * After compaction the lists are gone, so put and compact fail fast here with an
     * IllegalStateException that names the caller.
     */
    private void checkStatus(String method) {
        if (this.wasCompacted) {
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }

    /**
     * Appends without looking for the key, so repeats add to size and the result is always null
     * rather than a previous value; repeats are resolved later by lookup order or by compaction.
     */
    @Override
    public Integer put(Long key, Integer value) {
        this.checkStatus("put");
        this.keys.add(key);
        this.values.add(value);
        return null;
    }

    @Override
    public Integer get(Object k) {
        // Unboxing means a non-Long argument throws ClassCastException and null throws
        // NullPointerException.
        long key = (Long) k;
        return this.get(key);
    }
    
    public Integer get(long key){
        if (this.wasCompacted) {
            int position;
            // Each strategy only proposes a slot: binary search gives a negative number on a miss,
            // and the hash functions return some number even for keys they were not built from.
            switch (searchMode) {
                case BINARY_SEARCH:
                    position = Arrays.binarySearch(this.cKeys, key);
                    break;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong(key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong(key);
                    break;
                default:
                    position = -1;
            }
            // The range check rejects negative or oversized slots, and the key comparison rejects
            // foreign keys that land on an occupied slot, so only an exact match returns a value.
            if (position >= 0 && position < this.cKeys.length) {
                if (this.cKeys[position] == key) {
                    return this.cValues[position];
                } else {
                    return null;
                }
            }
            return null;
        } else {
            // Before compaction this is a linear scan whose cost grows with every put, repeats
            // included.
            int pos = this.secSearch(key);
            if (pos == -1) {
                return null;
            } else {
                return this.values.get(pos);
            }
        }
    }
    
    /**
     * Scans from the last index down, so after puts (7,1) then (7,2) it returns index 1 and get(7)
     * gives 2, the same pair that compaction keeps.
     */
    private int secSearch(long key) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.keys.get(ix) == key) {
                return ix;
            }
        }
        return -1;
    }

    @Override
    public boolean containsKey(Object k) {
        Long key = (Long) k;
        return this.containsKey(key.longValue());
    }

    /**
     * Uses the same slot logic as get; for binary search a non-negative result already proves
     * presence because it is an exact match in the sorted array.
     */
    public boolean containsKey(long key) {
        if (this.wasCompacted) {
            int position;
            switch (searchMode) {
                case BINARY_SEARCH:
                    return Arrays.binarySearch(this.cKeys, key) >= 0;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong(key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong(key);
                    break;
                default:
                    position = -1;
            }
            // Here size() is cKeys.length, so this is the same bound that get uses.
            if (position >= 0 && position < this.size()) {
                return this.cKeys[position] == key;
            }
            return false;
        } else {
            return (this.secSearch(key) >= 0);
        }
    }

    /**
     * 
     * @param mode strategy used to search in a {@link Map}. Default is MWHCF.
     * @throws IOException
     */
    @Override
    public void compact(SearchMode mode) throws IOException {
        // Checked before searchMode changes, so a compacted map keeps the mode its arrays were
        // built for.
        this.checkStatus(COMPACT_STATUS);
        this.searchMode=mode;
        this.compact();
    }

    /**
     * Eliminates unused spaces and enable spaces saving space consumptions.
     */
    @Override
    public void compact() throws IOException {
        this.checkStatus(COMPACT_STATUS);
        this.keys.trimToSize();
        this.values.trimToSize();
       
        switch (searchMode) {
            // Binary search needs ascending keys with no repeats; sorting and then dropping
            // repeats keeps the last-put value for each key.
            case BINARY_SEARCH:
                this.sort();
                this.removeDuplicatedKeysSorted();
                break;
            case MPHF:
                try {
                    // The minimal perfect hash maps the n keys one-to-one onto 0..n-1 using their
                    // fixed 64-bit encoding; on IllegalArgumentException the pairs are sorted,
                    // repeated keys are dropped and the build is retried.
                    this.perfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.perfectHashFn = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }
                // Move every entry to the position given by its hash
                for (int i = 0; i < this.keys.size(); i++) {
                    int position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    // Cycle placement: each swap sends the pair at i to its hash slot and brings
                    // another pair to i. Example: with hashes [2,0,1], at i=0 swap with 2 giving
                    // [1,0,2], then swap with 1 giving [0,1,2]; afterwards the key at index i
                    // hashes to i.
                    while (position != i) {
                        this.swap(position, i);
                        position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    // An MWHC function built without values returns each key's index in the list,
                    // so no reordering is needed; the fallback sorts, drops repeated keys and
                    // rebuilds over the new order.
                    this.mWHashFn = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.mWHashFn = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }
        }
        // Copying must come after any reordering above so that array index i still matches the
        // slot each hash or binary search yields.
        this.cKeys = this.keys.toArray(new long[0]);
        this.cValues = this.values.toArray(new int[0]);
        // From here size, get and containsKey read only the arrays, which is what lets the lists
        // be released.
        this.wasCompacted = true;
        this.keys.clear();
        this.values.clear();
        this.keys = null;
        this.values = null;
    }

    /**
     * Sorts keys ascending and carries values along through swap; iniPos records original
     * positions so that equal keys keep their put order.
     */
    private void sort() {
        if (!this.wasCompacted && !this.keys.isEmpty()) {
            int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            this.quickSort(iniPos, 0, this.keys.size() - 1);
        }
    }

    /**
     * Partition-exchange quicksort over sta..fin. Comparing (key, original position) pairs makes
     * every element distinct, so the result equals a stable sort and repeats end up in put order,
     * which removeDuplicatedKeysSorted relies on to keep the latest.
     */
    private void quickSort(int[] iniPos, int sta, int fin) {
        int ix = sta;
        int iy = fin;
        int piv = sta + ((fin - sta) / 2);
        long pivot = this.keys.get(piv);
        long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.keys.get(ix) < pivot || (this.keys.get(ix) == pivot && iniPos[ix] < inipiv)) {
                ix++;
            }
            while (this.keys.get(iy) > pivot || (this.keys.get(iy) == pivot && iniPos[iy] > inipiv)) {
                iy--;
            }
            if (ix <= iy) {
                this.swap(ix, iy);
                int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;
                ix++;
                iy--;
            }
        }
        if (sta < iy) {
            this.quickSort(iniPos, sta, iy);
        }

        if (ix < fin) {
            this.quickSort(iniPos, ix, fin);
        }
    }

    /**
     * Swaps a pair in both lists together; equal or out-of-range indices do nothing, and because
     * set returns the old element one line performs each exchange.
     */
    private void swap(int indexA, int indexB) {
        if (indexA == indexB || indexA >= this.size() || indexB >= this.size() || indexA < 0 || indexB < 0) {
            return;
        }
        this.keys.set(indexA, this.keys.set(indexB, this.keys.get(indexA)));
        this.values.set(indexA, this.values.set(indexB, this.values.get(indexA)));
    }

    /**
     * Works in place over a sorted list: bad counts the repeats seen so far and every element
     * shifts left by that count, so a repeat overwrites its earlier copy. Keys [5,5,8] with values
     * [1,2,3] become [5,8] with [2,3], and then the tail of length bad is cut off.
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
        // After compaction the lists are null, so the size must come from the array.
        if (this.wasCompacted) {
            return this.cKeys.length;
        } else {
            return this.keys.size();
        }
    }

    private String toPrint(long key, int value) {
        return String.format("%d => %d\n", key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb;
        if (this.wasCompacted) {
            // Each pair prints as "key => value" on its own line, in array order after compaction
            // and in put order before it.
            sb = new StringBuilder(2 * this.cKeys.length);
            for (int i = 0; i < this.cKeys.length; i++) {
                sb.append(this.toPrint(this.cKeys[i], this.cValues[i]));
            }
        } else {
            sb = new StringBuilder(2 * this.keys.size());
            for (int i = 0; i < this.keys.size(); i++) {
                long l = this.keys.get(i);
                sb.append(this.toPrint(l, this.values.get(i)));
            }
        }
        return sb.toString();
    }

    @Override
    public Set<Entry<Long, Integer>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
