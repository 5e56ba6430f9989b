/*
 * Holds string-to-int pairs that can be looked up in both directions, by key and by value. While
 * the map fills, put appends to parallel lists, widening values to long, and lookups scan from the
 * end. compact() is called once: it arranges the keys for the chosen search mode, then builds an
 * MWHC function over the values in their final order so one index serves both directions, and
 * copies everything into a StringArray and an int array. If the value function cannot be built,
 * pairs sharing a value are reduced to one and compaction starts over. After compaction, put and
 * compact throw until clear() resets the map.
 */
package com.comscore.collections.cds.map;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.sarray.StringArray;
import com.comscore.collections.dds.array.CSArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * <b>Bi</b>directional Compact Implementation of Map&lt;String,Integer&gt;.
 * </p>
 * Original method to use to compress: This {@link Map} does not check
 * duplicated keys.
 *
 *
 */
public class String2IntBiMap extends AbstractMap<String, Integer> implements CompactMap<String, Integer>, Cloneable, Serializable {

    private static final long serialVersionUID = -7662310297685342970L;
    public static final int DEFAULT_SIZE = 10;
    private static final String COMPACT_STATUS = "compact";
    private CSArrayList<String> keys;
    /**
     * Values are held as Long so that the value hash function can use the fixed 64-bit encoding.
     */
    private CSArrayList<Long> values;
    private boolean isCompacted;
    private MinimalPerfectHashFunction<String> keyPerfectHashFn;
    private MWHCFunction<String> keyMWHCHashFn;
    /**
     * Maps each value to its list index; it is built over the final order, so that index also
     * locates the paired key in cKeys.
     */
    private MWHCFunction<Long> valuesMWHCHashFn;
    private StringArray cKeys;
    private int[] cValues;
    private SearchMode searchMode;

    public String2IntBiMap() {
        this(DEFAULT_SIZE);
    }

    public String2IntBiMap(int capacity) {
        this.keys = new CSArrayList<String>(capacity) {
        };
        this.values = new CSArrayList<Long>(capacity) {
        };
        this.isCompacted = false;
        this.keyPerfectHashFn = null;
        this.valuesMWHCHashFn = null;
        this.cKeys = null;
        this.cValues = null;
        this.searchMode = SearchMode.MWHCF;
    }

    /**
     * Once compacted the lists are released, so mutators must throw IllegalStateException instead
     * of touching them.
     */
    private void checkStatus(String method) {
        if (this.isCompacted) {
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }

    /**
     * The cast gives the argument the static type String, so the call below resolves to the String
     * overload instead of recursing into this method.
     */
    @Override
    public boolean containsKey(Object k) {
        String key = (String) k;
        return this.containsKey(key);
    }

    @Override
    public boolean containsValue(Object v) {
        // Unboxing means a null argument throws NullPointerException and a non-Integer throws
        // ClassCastException.
        Integer val = (Integer) v;
        return this.containsValue(val.intValue());
    }
        
    public boolean containsKey(String key) {
        if (this.isCompacted) {
            // Look up with the hash of the mode the map was compacted with
            return this.getByKey(key) != null;
        } else {
            return (this.secSearch(key) >= 0);
        }
    }

    /**
     * Widens the value to long to match how the value function was built, then confirms the stored
     * value at the proposed slot, because the function returns some number for any input.
     */
    public boolean containsValue(int value) {
        if (this.isCompacted) {
            int position = (int) this.valuesMWHCHashFn.getLong((long)(value));
            if (position >= 0 && position < this.size()) {
                return this.cValues[position] == value;
            }
            return false;
        } else {
            return (this.secSearchValue(value) >= 0);
        }
    }

    @Override
    public Integer get(Object key) {
        return getByKey((String) key);
    }

    /**
     * How the slot is proposed depends on the mode, but the confirmation is shared: the stored key
     * at that slot must compare equal to the argument, and a missed binary search gives a negative
     * slot that fails the range check.
     */
    public Integer getByKey(String key) {
        if (this.isCompacted) {
            int position;
            switch (this.searchMode) {
                case MPHF:
                    position = (int) this.keyPerfectHashFn.getLong(key);
                    break;
                case MWHCF:
                    position = (int) this.keyMWHCHashFn.getLong(key);
                    break;
                case BINARY_SEARCH:
                    position = this.cKeys.binarySearch(key);
                    break;
                default:
                    position = -1;
            }
            if (position >= 0 && position < this.cKeys.size()) {
                if (this.cKeys.compare(position, key) == 0) {
                    return this.cValues[position];
                } else {
                    return null;
                }
            }
            return null;
        } else {
            int pos = this.secSearch(key);
            if (pos == -1) {
                return null;
            } else {
                // Narrows the stored widened long back to int.
                return this.values.get(pos).intValue();
            }
        }
    }

    /**
     * Reverse lookup relies on cKeys and cValues sharing indices: the value function gives a slot,
     * the value there is checked, and the key at the same slot is returned. Before compaction the
     * backward scan returns the latest key put with that value.
     */
    public String getByValue(int value) {
        if (this.isCompacted) {
            int position = (int) this.valuesMWHCHashFn.getLong((long)value);
            if (position >= 0 && position < this.cValues.length) {
                if (this.cValues[position] == value) {
                    return this.cKeys.get(position);
                } else {
                    return null;
                }
            }
            return null;
        } else {
            int pos = this.secSearchValue(value);
            if (pos == -1) {
                return null;
            } else {
                return this.keys.get(pos);
            }
        }
    }

    @Override
    public Integer put(String key, Integer value) {
        this.checkStatus("put");
        this.keys.add(key);
        // Widening here is why values is a Long list; as in a plain append, the key is not looked
        // up and the result is always null.
        this.values.add(value.longValue());
        return null;
    }

    @Override
    public int size() {
        if (this.isCompacted) {
            return this.cKeys.size();
        } else {
            return this.keys.size();
        }
    }

    /**
     * 
     * @param mode strategy used to search in a {@link Map}. Default is MWHCF.
     * @throws Exception
     */
    @Override
    public void compact(SearchMode mode) throws Exception {
        // Checked before searchMode changes, so a compacted map keeps the mode its arrays were
        // built for.
        this.checkStatus(COMPACT_STATUS);
        this.searchMode=mode;
        this.compact();
    }

    @Override
    public void compact() throws Exception {
        this.checkStatus(COMPACT_STATUS);
        this.keys.trimToSize();
        this.values.trimToSize();
        
        switch (searchMode) {
            case MPHF:
                // MPHF mode first keeps one pair per value and then one pair per key, each time
                // the last put. Example: (a,1),(b,1),(a,2) becomes (b,1),(a,2) after the value
                // pass and then (a,2),(b,1) after the key sort.
                sortByValue();
                removeDuplicatedValuesSorted();
                sortByKey();
                removeDuplicatedKeysSorted();
                try {
                    // Builds over the UTF-16 form of each key; on IllegalArgumentException it
                    // sorts by key and retries.
                    this.keyPerfectHashFn = new MinimalPerfectHashFunction<String>(this.keys, TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    this.sortByKey();
                    this.keyPerfectHashFn = new MinimalPerfectHashFunction<String>(this.keys, TransformationStrategies.utf16());
                }
                // Move every entry to the position given by its hash
                for (int i = 0; i < this.keys.size(); i++) {
                    // Same cycle placement as in the long map: each swap sends the pair at i to
                    // its slot, and when the loop ends the key at index i hashes to i.
                    int position = (int) this.keyPerfectHashFn.getLong(this.keys.get(i));
                    while (position != i) {
                        this.swap(position, i);
                        position = (int) this.keyPerfectHashFn.getLong(this.keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    // Without values, the MWHC function maps each key to its list index, so pairs
                    // stay where they are; the fallback sorts, drops repeated keys and rebuilds.
                    this.keyMWHCHashFn = new MWHCFunction<String>(this.keys, TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    this.sortByKey();
                    this.removeDuplicatedKeysSorted();
                    this.keyMWHCHashFn = new MWHCFunction<String>(this.keys, TransformationStrategies.utf16());
                }
                break;
            case BINARY_SEARCH:
                // Binary search needs keys in ascending order with no repeats; the last-put value
                // of each key survives.
                this.sortByKey();
                this.removeDuplicatedKeysSorted();
                break;
        }
        try {
            // Built only after all key-side reordering, because it records current indices; any
            // later move would make getByValue return the wrong key.
            this.valuesMWHCHashFn = new MWHCFunction<Long>(this.values, TransformationStrategies.fixedLong());
        } catch (IllegalArgumentException e) {
            // Keys that share a value: keep one entry per value, as MPHF mode does, and compact again
            this.sortByValue();
            this.removeDuplicatedValuesSorted();
            // The nested call reruns the key phase on the reduced, value-sorted lists, rebuilding
            // the key structure for the new order; the return is required because that call has
            // already copied the lists and set them to null.
            this.compact();
            return;
        }
        
        // Copies into compact storage in the final order, so index i of cKeys and index i of
        // cValues form one pair.
        this.cKeys = new StringArray(this.keys.toArray(new String[0]));
        this.cValues = this.values.toArray(new int[0]);
        this.isCompacted = true;
        this.keys.clear();
        this.values.clear();
        this.keys = null;
        this.values = null;
    }

    /**
     * Sorts by key and carries values through swap; iniPos records the original positions that
     * decide ties.
     */
    private void sortByKey() {
        if (!this.isCompacted && !this.keys.isEmpty()) {
            int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            this.quickSortByKey(iniPos, 0, this.keys.size() - 1);
        }

    }

    /**
     * Sorts by value and carries keys through swap, keeping put order among equal values.
     */
    private void sortByValue() {
        if (!this.isCompacted && !this.values.isEmpty()) {
            int[] iniPos = new int[this.size()];
            for (int ix = 0; ix < this.size(); ix++) {
                iniPos[ix] = ix;
            }
            this.quickSortByValue(iniPos, 0, this.values.size() - 1);
        }
    }

    /**
     * Calls compareTo on stored keys, so keys must be non-null when sorting; ties are broken by
     * original position, which makes the order match a stable sort.
     */
    private void quickSortByKey(int[] iniPos, int sta, int fin) {
        int ix = sta;
        int iy = fin;
        int piv = sta + ((fin - sta) / 2);
        String pivot = this.keys.get(piv);
        long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.keys.get(ix).compareTo(pivot) < 0 || (this.keys.get(ix).compareTo(pivot) == 0 && iniPos[ix] < inipiv)) {
                ix++;
            }
            while (this.keys.get(iy).compareTo(pivot) > 0 || (this.keys.get(iy).compareTo(pivot) == 0 && iniPos[iy] > inipiv)) {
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
            this.quickSortByKey(iniPos, sta, iy);
        }

        if (ix < fin) {
            this.quickSortByKey(iniPos, ix, fin);
        }
    }

    /**
     * Same scheme as the key sort, comparing the unboxed long values with the original position as
     * the tie-breaker.
     */
    private void quickSortByValue(int[] iniPos, int sta, int fin) {
        int ix = sta;
        int iy = fin;
        int piv = sta + ((fin - sta) / 2);
        long pivot = this.values.get(piv);
        long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.values.get(ix) < pivot || (this.values.get(ix) == pivot && iniPos[ix] < inipiv)) {
                ix++;
            }
            while (this.values.get(iy) > pivot || (this.values.get(iy) == pivot && iniPos[iy] > inipiv)) {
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
            this.quickSortByValue(iniPos, sta, iy);
        }

        if (ix < fin) {
            this.quickSortByValue(iniPos, ix, fin);
        }
    }

    /**
     * Moves keys and values together so pairs stay aligned; equal or out-of-range indices do
     * nothing.
     */
    private void swap(int indexA, int indexB) {
        if (indexA == indexB || indexA >= this.size() || indexB >= this.size() || indexA < 0 || indexB < 0) {
            return;
        }
        this.keys.set(indexA, this.keys.set(indexB, this.keys.get(indexA)));
        this.values.set(indexA, this.values.set(indexB, this.values.get(indexA)));
    }

    /**
     * Same shift-left pass as for values, using equals, so the last put of each key overwrites its
     * earlier copies and the surplus tail is removed.
     */
    private void removeDuplicatedKeysSorted() {
        if (this.keys.size() < 2) {
            return;
        }
        int bad = 0;
        for (int ix = 1; ix < this.size(); ix++) {
            if (this.keys.get(ix).equals(this.keys.get(ix - 1))) {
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
     * Shift-left pass keyed on values: values [3,3,4] with keys [x,y,z] become [3,4] with [y,z],
     * so the pair put last wins.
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
     * Handles null keys explicitly and scans from the end so the latest put of a key is found
     * first.
     */
    private int secSearch(String key) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.keys.get(ix) == null ? key == null : this.keys.get(ix).equals(key)) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * The int argument is widened to long before comparison, matching the stored form.
     */
    private int secSearchValue(int value) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.values.get(ix).longValue() == value) {
                return ix;
            }
        }
        return -1;
    }

    @Override
    public Set<Entry<String, Integer>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Recreates the lists if compaction released them and clears the flag, so put and compact work
     * again; searchMode keeps whatever value it had.
     */
    @Override
    public void clear() {
        if (this.keys != null) {
            this.keys.clear();
        } else {
            this.keys = new CSArrayList<String>(DEFAULT_SIZE) {
            };
        }
        if (this.values != null) {
            this.values.clear();
        } else {
            this.values = new CSArrayList<Long>(DEFAULT_SIZE) {
            };
        }
        this.isCompacted = false;
        this.keyPerfectHashFn = null;
        this.valuesMWHCHashFn = null;
        this.cKeys = null;
        this.cValues = null;
    }

    @Override
    public Set<String> keySet() {
        Set<String> keySet;
        if (this.isCompacted) {
            // Builds a new HashSet from the current storage, so changes to the returned set do not
            // reach the map, and repeated keys before compaction appear once.
            keySet = new HashSet<String>(this.cKeys.size());
            for (int i = 0; i < this.cKeys.size(); i++) {
                keySet.add(this.cKeys.get(i));
            }
        } else {
            keySet = new HashSet<String>(this.keys.size());
            for (String key : this.keys) {
                keySet.add(key);
            }
        }
        return keySet;
    }

    /**
     * Builds a new set of values, narrowing the stored longs to int before compaction; repeated
     * values appear once.
     */
    public Set<Integer> valueSet() {
        Set<Integer> valueSet;
        if (this.isCompacted) {
            valueSet = new HashSet<Integer>(this.cValues.length);
            for (int i = 0; i < this.cValues.length; i++) {
                valueSet.add(this.cValues[i]);
            }
        } else {
            valueSet = new HashSet<Integer>(this.values.size());
            for (Long value : this.values) {
                valueSet.add(value.intValue());
            }
        }
        return valueSet;
    }
}
