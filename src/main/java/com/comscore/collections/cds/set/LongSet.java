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

/**
 * The {@code LongSet} class implements the {@code CompactSet} interface.
 * <p>
 * This set allows the addition of new items until the set is compacted. After
 * being compacted the items cannot be added.
 * <p>
 * There are three options for search: 'binary search', 'MPHF' or 'MWHCF'
 * (the default is MPHF). If MPHF or MWHCF search is selected, it takes the
 * longs and gives them a number between 0 and compacted LongSet size.
 * <p>
 * The memory optimization flag stores the compacted values in an
 * {@code EfficientArray} instead of a plain long array.
 *
 * @see CompactSet
 * @see Serializable
 */
public class LongSet extends AbstractSet<Long> implements CompactSet<Long>, Serializable {

    // class variables
    private static final long serialVersionUID = -862377469005L;
    /**
     * Initial list capacity used by the no-argument constructor and by clear().
     */
    private static final int DEFAULT_SIZE = 10;
    // instance variables
    private boolean compacted;
    /**
     * After compaction only one of data or cData holds the values, chosen by this flag. keys holds
     * them only before compaction and is null afterwards.
     */
    private boolean memoryOptimization;
    private CSArrayList<Long> keys;
    private MinimalPerfectHashFunction<Long> mphf;
    private MWHCFunction<Long> mwhcf;
    private long[] data;
    private EfficientArray cData;
    /**
     * Counts adds that returned true, minus duplicates dropped during compaction. It bounds
     * iteration and the position check in contains().
     */
    private int size;
    private CompactSet.SearchMode searchMode;

    /**
     * Constructs an empty set with the default size (10).
     */
    public LongSet() {
        this(DEFAULT_SIZE);
    }

    /**
     * Constructs an empty set with the specified initial size.
     *
     * @param size of the list
     */
    public LongSet(int size) {
        init(size);
    }

    /**
     * The constructor and clear() both use this, so clearing returns the set to the uncompacted
     * state where add() works.
     */
    private void init(int size) {
        compacted = false;
        memoryOptimization = false;
        keys = new CSArrayList<Long>(size) {
        };
        this.size = 0;
    }

    /**
     * Adds a associated to the parameter passed to the set.
     * <p>
     * If this LongSet is already compacted, it throws {@link UnsupportedOperationException}.
     *
     * @param value to add into set
     * @return true if it added the value (the value wasn't on the set
     * previously), or false otherwise
     */
    @Override
    public boolean add(Long value) {
        if (compacted) {
            throw new UnsupportedOperationException("You can't add items to a compacted set.");
        }
        boolean added = keys.add(value.longValue());
        if (added) {
            size++;
        }
        return added;
    }

    /**
     * Compacts the {@code LongSet} giving to every long an associate value in
     * the range [0, n-1], where n = the number of keys contained in the set.
     * It uses the default method 'MPHF'.
     * <p>
     * This method does nothing if the LongSet is already compacted.
     * <p>
     * After this call, no changes are allowed on LongSet's structure.
     *
     * @throws Exception if the hash function cannot be built
     * @see MinimalPerfectHashFunction
     */
    @Override
    public void compact() throws Exception {
        compact(CompactSet.SearchMode.MPHF);
    }

    /**
     * Compacts the {@code LongSet} with the specific search method. The per-default
     * memoryOptimization value is set to false.
     *
     * @param mode indicates the search method which is used
     * @see #compact()
     */
    public void compact(CompactSet.SearchMode mode) throws Exception {
        compact(mode, false);
    }

    /**
     * Compacts the {@code LongSet} with the specific method and memory optimization.
     *
     * @param mode                 Indicates the search method which is used
     * @param memoryOptimizationValue whether the LongSet should save memory or not
     * @throws Exception if the hash function cannot be built
     */
    public void compact(CompactSet.SearchMode mode, boolean memoryOptimizationValue) throws Exception {
        // A second call is ignored, even if it asks for a different mode or memory flag.
        if (compacted) {
            return;
        }
        // There is no default branch. A null mode throws NullPointerException when switched on.
        switch (mode) {
            case BINARY_SEARCH:
                // Binary search needs sorted, distinct values. Deduplication only finds adjacent
                // equal keys, so sorting must come first.
                sort();
                removeDuplicatedKeys();
                break;
            case MPHF:
                try {
                    // If the builder rejects the key list, the keys are sorted and deduplicated
                    // and construction is retried once. A second failure propagates.
                    mphf = new MinimalPerfectHashFunction<>(keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();
                    mphf = new MinimalPerfectHashFunction<>(keys, TransformationStrategies.fixedLong());
                }
                // Moves each key to the slot the function gives it, because contains() reads that
                // slot directly. Each swap sends the key at i to its own slot, until the key at i
                // belongs there. Example: with a→2, b→0, c→1, [a,b,c] becomes [c,b,a], then
                // [b,c,a].
                for (int i = 0; i < keys.size(); i++) {
                    int position = (int) mphf.getLong(keys.get(i));
                    while (position != i) {
                        swap(i, position);
                        position = (int) mphf.getLong(keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    // No reordering follows, so contains() relies on the returned value being the
                    // key's index in keys as built.
                    mwhcf = new MWHCFunction<>(keys, TransformationStrategies.fixedLong());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();
                    mwhcf = new MWHCFunction<>(keys, TransformationStrategies.fixedLong());
                }
        }
        // From here on the values live only in data or in cData.
        data = keys.toArray(new long[0]);
        if (memoryOptimizationValue) {
            cData = new EfficientArray(data);
            data = null;
            memoryOptimization = true;
        }
        keys = null;
        compacted = true;
        searchMode = mode;
    }

    /**
     * Returns true if the set contains the specified element.
     *
     * @param o <code>Long</code> element whose presence in the set is to be tested
     * @return <code>true</code> if the given key is present in the set;
     * <code>false</code> otherwise.
     */
    @Override
    public boolean contains(Object o) {
        Long key = (Long) o;
        // A null argument throws NullPointerException on unboxing. A non-Long argument throws
        // ClassCastException.
        long primitiveKey = (long) key;
        if (!compacted) {
            return keys.contains(primitiveKey);
        }
        int position = -1;
        switch (searchMode) {
            case BINARY_SEARCH:
                if (memoryOptimization) {
                    position = ArrayUtils.binarySearch(cData, key.longValue()); // Looks for values
                    return position >= 0;
                } else {
                    position = Arrays.binarySearch(data, key.longValue());
                    return position >= 0;
                }
            case MPHF:
                // The hashed position is only a candidate. Out-of-range values are rejected, and
                // the value stored there is compared with the key.
                position = (int) mphf.getLong(primitiveKey);
                break;
            case MWHCF:
                position = (int) mwhcf.getLong(primitiveKey);
                break;
        }
        if (position < 0 || position >= size()) {
            return false;
        }
        return (memoryOptimization) ? cData.get(position) == key.longValue() : data[position] == key.longValue();
    }

    /**
     * Returns an iterator over the elements of this set.
     *
     * @return an iterator over the {@code LongSet}
     */
    @Override
    public Iterator<Long> iterator() {
        return new Iterator<Long>() {
            private int currentIndex;

            public boolean hasNext() {
                return currentIndex < size;
            }

            public Long next() {
                return get(currentIndex++);
            }

            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            private Long get(int i) {
                if (compacted) {
                    // Compacted order is sorted for binary search and hash order for MPHF. For
                    // MWHCF it is insertion order unless the retry sorted the keys.
                    return ((memoryOptimization) ? cData.get(i) : data[i]);
                } else {
                    return keys.get(i);
                }
            }
        };
    }

    /**
     * Returns the number of elements in this no repeated list.
     *
     * @return the number of elements in this list
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * Removes all of the elements from this no repeated list. The list will
     * be empty after this call returns.
     */
    @Override
    public void clear() {
        // Only the flag and the list are reset. searchMode and any built function stay, but they
        // are unused until the next compact.
        init(DEFAULT_SIZE);
    }

    private void sort() {
        // This guard is needed because with no keys, quickSort(0, -1) would read index 0 of an
        // empty list.
        if (compacted || keys.isEmpty()) {
            return;
        }
        quickSort(0, keys.size() - 1);
    }

    private void quickSort(int start, int end) {
        int ix, iy;
        ix = start;
        iy = end;
        // The midpoint is written as start + (end - start) / 2 so the sum cannot overflow. For
        // example, start 2 and end 7 give index 4.
        long pivot = keys.get(start + (end - start) / 2);
        while (ix < iy) {
            while (keys.get(ix) < pivot) {
                ix++;
            }
            while (keys.get(iy) > pivot) {
                iy--;
            }
            if (ix <= iy) {
                swap(ix, iy);
                ix++;
                iy--;
            }
        }
        if (start < iy) {
            quickSort(start, iy);
        }
        if (ix < end) {
            quickSort(ix, end);
        }
    }

    /**
     * Requires sorted keys. bad counts the duplicates seen so far, and each key shifts left by
     * that count. Example: [1,1,2,3,3] becomes [1,2,3,3,3], then the last 2 entries are removed,
     * leaving [1,2,3].
     */
    private void removeDuplicatedKeys() {
        int bad = 0;
        // The bound uses size, so size must equal keys.size() here.
        for (int ix = 1; ix < size; ix++) {
            if (keys.get(ix).longValue() == keys.get(ix - 1).longValue()) {
                bad++;
            }
            keys.set(ix - bad, keys.get(ix));
        }
        if (bad > 0) {
            keys.removeRange(size - bad, size);
            size -= bad;
        }
    }

    private void swap(int px, int py) {
        long temp = keys.get(py);
        keys.set(py, keys.get(px));
        keys.set(px, temp);
    }

    /**
     * Flips only the flag. No function or array is built or released.
     */
    protected void setCompacted(boolean state) {
        compacted = state;
    }

    protected boolean getCompacted() {
        return compacted;
    }
}
