/*
 * Collects int values in a growable list of longs, then, on compact, freezes them into a plain int
 * array or an EfficientArray with one of three lookup schemes. Binary search mode sorts the keys
 * and removes repeats; MPHF mode builds a minimal perfect hash and moves each key to the slot it
 * returns; MWHCF mode builds an MWHC function over the keys in their current order. contains
 * answers from the list before compaction and from the chosen scheme afterwards, and adding is
 * refused once compacted.
 */
package com.comscore.collections.cds.set;

import com.comscore.collections.cds.CompactSet;
import com.comscore.collections.cds.array.ArrayUtils;
import com.comscore.collections.cds.array.EfficientArray;
import com.comscore.collections.dds.array.CSArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

public class IntSet extends AbstractSet<Integer> implements CompactSet<Integer>, Serializable {

    private static final long serialVersionUID = 3608299231123L;

    private static final int DEFAULT_SIZE = 10;


    private boolean compacted;
    private boolean memoryOptimization;
    private CSArrayList<Long> keys;
    private MinimalPerfectHashFunction<Long> mphf;
    private MWHCFunction<Long> mwhcf;
    private int[] data;
    private EfficientArray cData;
    private int size;
    /**
     * Tells contains which scheme to use; set only by compact.
     */
    private SearchMode searchMode;


    public IntSet() {
        this(DEFAULT_SIZE);
    }

    public IntSet(int capacity) {
        init(capacity);
    }

    private void init(int capacity) {
        this.compacted = false;
        this.memoryOptimization = false;
        this.keys = new CSArrayList<Long>(capacity) {};
        this.size = 0;
    }

    @Override
    public boolean add(Integer i) {
        if (this.compacted) {
            throw new UnsupportedOperationException("You can't add items to a compacted set.");
        }

        // size counts only the adds that the list reports as accepted.
        boolean b = this.keys.add((long) i);

        if (b) {
            this.size++;
        }

        return b;
    }

    @Override
    public void compact() throws Exception {
        compact(SearchMode.MPHF);
    }

    public void compact(SearchMode mode) throws Exception {
        compact(mode, false);
    }

    /**
     * A second call after compaction does nothing, even with a different mode.
     */
    public void compact(SearchMode mode, boolean memoryOptimization) throws Exception {
        if (this.compacted) {
            return;
        }

        switch (mode) {
            case BINARY_SEARCH:
                sort();
                removeDuplicatedKeys();
                break;
            case MPHF:
                try {
                    this.mphf = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();

                    this.mphf = new MinimalPerfectHashFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }

                // Reorder keys so each one sits at the position given by the hash function
                for (int i = 0; i < this.keys.size(); i++) {
                    int position = (int) this.mphf.getLong(this.keys.get(i));

                    // Each swap sends the key at i to its own slot, so the loop ends; with hashes
                    // a to 2, b to 0, c to 1 on [a, b, c], the list becomes [c, b, a], then [b, c,
                    // a].
                    while (position != i) {
                        swap(i, position);
                        position = (int) this.mphf.getLong(this.keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    this.mwhcf = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();
                    this.mwhcf = new MWHCFunction<Long>(this.keys, TransformationStrategies.fixedLong());
                }
                break;
        }

        // keys is dropped below, so every later read goes through data or cData.
        this.data = this.keys.toArray(new int[0]);
        if (memoryOptimization) {
            this.cData = new EfficientArray(this.data);
            this.data = null;
            this.memoryOptimization = true;
        }

        this.keys = null;
        this.compacted = true;
        this.searchMode = mode;
    }

    @Override
    public boolean contains(Object o) {
        // A non-Integer argument throws ClassCastException, and null throws NullPointerException
        // on unboxing.
        Integer ikey = (Integer) o;
        long lkey = ikey;

        if (!this.compacted) {
            return this.keys.contains(lkey);
        }
        int position = -1;
        switch (this.searchMode) {
            case BINARY_SEARCH:
                return this.memoryOptimization? ArrayUtils.binarySearch(this.cData, ikey) >= 0 : Arrays.binarySearch(this.data, ikey) >= 0;
            case MPHF:
                position = (int) this.mphf.getLong(lkey);
                break;
            case MWHCF:
                position = (int) this.mwhcf.getLong(lkey);
                break;
        }

        // The hash functions return some position even for absent values, so the value stored at
        // that slot must equal the key.
        if (position >= 0 && position < this.size()) {
            return this.memoryOptimization? this.cData.get(position) == ikey : this.data[position] == ikey;
        }

        return false;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int currentIndex;

            @Override
            public boolean hasNext() {
                return currentIndex < IntSet.this.size;
            }

            @Override
            public Integer next() {
                return get(currentIndex++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            private Integer get(int i) {
                if (IntSet.this.compacted) {
                    if (IntSet.this.memoryOptimization) {
                        return (int) IntSet.this.cData.get(i);
                    }
                    return (Integer) IntSet.this.data[i];
                }

                // Before compaction, values come back in insertion order.
                return keys.get(i).intValue();
            }
        };
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void clear() {
        // Resets to an empty, uncompacted set with a fresh list; the earlier lookup structures
        // stay in place but are not read while compacted is false.
        init(DEFAULT_SIZE);
    }

    private void sort() {
        if (!this.compacted && !this.keys.isEmpty()) {
            quickSort(0, this.keys.size() - 1);
        }
    }

    /**
     * Hoare-style partition around the middle element, then recursion on each side that still
     * holds more than one item.
     */
    private void quickSort(int sta, int fin) {
        int ix = sta;
        int iy = fin;
        long pivot = this.keys.get(sta + (fin - sta) / 2);

        while (ix < iy) {
            while (this.keys.get(ix) < pivot)
                ix++;

            while (this.keys.get(iy) > pivot)
                iy--;

            if (ix <= iy) {
                swap(ix, iy);
                ix++;
                iy--;
            }

        }

        if (sta < iy) {
            quickSort(sta, iy);
        }

        if (ix < fin) {
            quickSort(ix, fin);
        }
    }

    /**
     * Needs sorted keys: each value moves left by the number of repeats seen so far, so [1, 1, 2,
     * 3, 3] becomes [1, 2, 3] once the last two slots are cut. It takes size as the list length.
     */
    private void removeDuplicatedKeys() {
        int bad = 0;
        for (int ix = 1; ix < this.size; ix++) {
            if (this.keys.get(ix).longValue() == this.keys.get(ix - 1).longValue()) {
                bad++;
            }

            this.keys.set(ix - bad, this.keys.get(ix));
        }

        if (bad > 0) {
            this.keys.removeRange(this.size - bad, this.size);
            this.size -= bad;
        }
    }

    private void swap(int px, int py) {
        long temp = this.keys.get(py);
        this.keys.set(py, this.keys.get(px));
        this.keys.set(px, temp);
    }

    protected void setCompacted(boolean state) {
        this.compacted = state;
    }

    protected boolean getCompacted() {
        return this.compacted;
    }
}
