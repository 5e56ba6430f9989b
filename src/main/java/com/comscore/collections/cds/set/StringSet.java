package com.comscore.collections.cds.set;

import com.comscore.collections.cds.CompactSet;
import com.comscore.collections.cds.sarray.IStringArray;
import com.comscore.collections.cds.sarray.StringArray;
import com.comscore.collections.cds.sarray.StringArrayWithAlphabet;
import com.comscore.collections.dds.array.StringArrayList;
import com.comscore.utils.ArrayUtils;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The {@code StringSet} class implements the {@code CompactSet} interface. <p>
 * This set allows the addition of new items until the set is compacted. After
 * being compacted the items cannot be added. </p>
 * <p>
 * There are three options for string search: 'binary search','MWHCF' or
 * 'MPHF'(the default is MWHCF). If MPHF or MWHCF search
 * is selected, it takes the strings and gives them a number between 0 and
 * compacted StringSet size. </p>
 * <p>
 * The memory optimization flag allows reduce the amount of bits used for the
 * strings. A new array of bytes which contains all the strings compacted is
 * built. </p>
 *
 * @see CompactSet
 * @see Serializable
 */
public class StringSet extends AbstractSet<String> implements CompactSet<String>, Serializable {

    //class variables
    private static final Logger LOGGER = Logger.getLogger(StringSet.class.getName());
    private static final long serialVersionUID = 3608248712399231123L;
    private static final int DEFAULT_SIZE = 10;
    /**
     * Average bytes per element, used to presize the list's byte storage.
     */
    private static final int DEFAULT_SIZE_OF_ELEMENT = 5;
    //instance variables
    private boolean compacted;
    private boolean memoryOptimization;
    /**
     * Set only through setSorted(). When true, binary-search compaction skips sorting, but the
     * hash retry paths still sort.
     */
    private boolean sorted;
    /**
     * Set only through setUniq(). When true, binary-search compaction skips deduplication, so
     * callers must guarantee distinct keys.
     */
    private boolean uniq;
    private StringArrayList keys;
    private MWHCFunction<String> mwhcf;
    private MinimalPerfectHashFunction<String> mphf;
    /** Strings stored after compaction */
    private IStringArray stringArray;
    private int size;
    private CompactSet.SearchMode searchMode;

    /**
     * Constructs an empty set with the default size (10).
     */
    public StringSet() {
        this(DEFAULT_SIZE, DEFAULT_SIZE_OF_ELEMENT);
    }

    /**
     * Constructs an empty set with the specified initial size.
     *
     * @param size size of the list
     */
    public StringSet(int size) {
        this(size, DEFAULT_SIZE_OF_ELEMENT);
    }

    /**
     * sizeOfElement is the expected bytes per string, not a character count.
     */
    public StringSet(int size, int sizeOfElement) {
        init(size, sizeOfElement);
    }

    /**
     * Initialize the internal data of the array
     *
     * @param size Initial capacity of the set
     * @param sizeOfElement Average size of each element on the bytes array
     */
    private void init(int size, int sizeOfElement) {
        compacted = false;
        memoryOptimization = false;
        sorted = false;
        uniq = false;
        keys = new StringArrayList(size, sizeOfElement);
        this.size = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(String s) {
        if (compacted) {
            throw new UnsupportedOperationException("You can't add items to a compacted set");
        }
        boolean res = keys.add(s);
        if (res) {
            size++;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compact() throws Exception {
        compact(CompactSet.SearchMode.MWHCF, false);
    }

    /**
     * Compacts the {@code StringSet} with the specific method and memory optimization.
     * <p>
     * The memoryOptimization flag determines if the StringSet will use less
     * memory than the original StringSet. The pre-default value is false. </p>
     *
     * @param mode Indicates the search method which is used
     * @param memoryOptimizationValue Whether the StringSet should save memory or not
     * @throws Exception if the hash function cannot be built
     */
    public void compact(CompactSet.SearchMode mode, boolean memoryOptimizationValue) throws Exception {
        if (compacted) {
            return;
        }
        LOGGER.info("Compacting using " + mode);
        switch (mode) {
            case BINARY_SEARCH:
                // Even when sorted is false, sort() first checks the order and only runs quicksort
                // if the keys are out of order.
                if (!sorted) {
                    sort();
                }
                if (!uniq) {
                    removeDuplicatedKeys();
                }
                break;
            case MPHF:
                try {
                    // If the builder rejects the key list, the keys are sorted and deduplicated
                    // and construction is retried once. A second failure propagates.
                    mphf = new MinimalPerfectHashFunction<>(keys, TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();
                    mphf = new MinimalPerfectHashFunction<>(keys, TransformationStrategies.utf16());
                }
                // Moves each key to the slot the function gives it, because contains() reads that
                // slot directly. Each swap places the key at i in its own slot, until the key at i
                // belongs there.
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
                    mwhcf = new MWHCFunction<>(keys, TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    sort();
                    removeDuplicatedKeys();
                    mwhcf = new MWHCFunction<>(keys, TransformationStrategies.utf16());
                }
        }
        // This check runs only with assertions enabled. Iteration and the position check use size,
        // so the two counts must agree.
        assert (size == keys.size());
        if (memoryOptimizationValue) {
            // The optimized path copies the strings into a String[] for StringArrayWithAlphabet.
            // The other path builds from the list's byte buffer and offsets.
            String[] sa = keys.toArray(new String[0]);
            stringArray = new StringArrayWithAlphabet(sa);
            sa = null;
            memoryOptimization = true;
        } else {
            stringArray = new StringArray(keys.getBytes(), keys.getOffsets());
        }
        keys = null;
        compacted = true;
        searchMode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(Object o) {
        // A non-String argument throws ClassCastException.
        return contains((String) o);
    }

    /**
     * Returns true if this set contains the specified element.
     */
    public boolean contains(String key) {
        // Null is never stored, so it is reported absent in every state.
        if (key == null) {
            return false;
        }
        if (!compacted) {
            return keys.contains(key);
        }
        int position = -1;
        switch (searchMode) {
            case BINARY_SEARCH:
                // This relies on the compacted strings being in sorted order.
                position = stringArray.binarySearch(key);
                return position >= 0;
            case MPHF:
                // The hashed position is only a candidate. Out-of-range values are rejected, and
                // the stored string is compared with the key.
                position = (int) mphf.getLong(key);
                break;
            case MWHCF:
                position = (int) mwhcf.getLong(key);
                break;
        }
        if (position < 0 || position >= size()) {
            return false;
        }
        return (stringArray.get(position).compareTo(key) == 0);
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private int currentIndex;

            @Override
            public boolean hasNext() {
                return currentIndex < size;
            }

            @Override
            public String next() {
                return get(currentIndex++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            private String get(int i) {
                if (compacted) {
                    return stringArray.get(i);
                } else {
                    return keys.get(i);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Only the flags and the list are reset. searchMode and any built function stay, but they
        // are unused until the next compact.
        init(DEFAULT_SIZE, DEFAULT_SIZE_OF_ELEMENT);
    }

    /**
     * For internal use only.
     *
     * @param s whether the keys are already sorted
     */
    public void setSorted(boolean s) {
        sorted = s;
    }

    /**
     * For internal use only.
     *
     * @param u whether the keys are already free of duplicates
     */
    public void setUniq(boolean u) {
        uniq = u;
    }

    private void sort() {
        if (compacted) {
            return;
        }
        LOGGER.info("checking if the keys are sorted");
        // The linear check avoids quicksort's work on input that is already ordered.
        boolean isSorted = ArrayUtils.isSorted(keys);
        if (isSorted) {
            LOGGER.info("sorted");
        } else {
            LOGGER.info("not sorted");
            LOGGER.info(String.format("Sorting %s keys", size));
            quickSort(0, keys.size() - 1);
        }
    }

    private void quickSort(int start, int end) {
        int ix, iy;
        ix = start;
        iy = end;
        // The midpoint is written as start + (end - start) / 2 so the sum cannot overflow. For
        // example, start 0 and end 9 give index 4.
        String pivot = keys.get(start + (end - start) / 2);
        while (ix < iy) {
            while (keys.get(ix).compareTo(pivot) < 0) {
                ix++;
            }
            while (keys.get(iy).compareTo(pivot) > 0) {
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
     * Requires sorted keys, since only adjacent duplicates are found. Example: [a,a,b] shifts to
     * [a,b,b], then 1 entry is removed from the end, leaving [a,b].
     */
    private void removeDuplicatedKeys() {
        LOGGER.info(String.format("Removing duplicates for %s keys", size));
        int bad = 0;
        for (int ix = 1; ix < size; ix++) {
            if (keys.get(ix).compareTo(keys.get(ix - 1)) == 0) {
                bad++;
            }
            // Writes are skipped until the first duplicate, because before that each key would be
            // rewritten onto itself.
            if (bad != 0) {
                keys.set(ix - bad, keys.get(ix));
            }
        }
        if (bad > 0) {
            keys.removeRange(size - bad, size);
            size -= bad;
        }
    }

    private void swap(int px, int py) {
        String temp = keys.get(py);
        keys.set(py, keys.get(px));
        keys.set(px, temp);
    }
}
