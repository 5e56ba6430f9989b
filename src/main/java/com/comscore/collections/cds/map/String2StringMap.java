/*
 * Maps strings to strings in two phases: put appends to parallel key and value lists that are
 * scanned linearly, until compact freezes them into two StringArrays, laid out for the chosen
 * search mode. Binary search over sorted keys, a minimal perfect hash, or an MWHC function (the
 * default) gives a slot, and a compacted lookup trusts the slot only when the key stored there
 * matches. After compact the lists are released, reads use the StringArrays, and put or another
 * compact throw IllegalStateException.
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
import java.util.Map;
import java.util.Set;

public class String2StringMap
        extends AbstractMap<String, String>
        implements CompactMap<String, String>,
        Cloneable, Serializable {

    private static final long serialVersionUID = 454546684498498L;
    private static final int DEFAULT_SIZE = 10;
    private static final String COMPACT_STATUS = "compact";
    private CSArrayList<String> keys;
    private CSArrayList<String> values;
    /**
     * Set at the end of compact. It selects the storage reads use and blocks further put and
     * compact calls.
     */
    private boolean wasCompacted;
    private MinimalPerfectHashFunction<String> perfectHashFn;
    private MWHCFunction<String> mWHashFn;
    private StringArray cKeys;
    private StringArray cValues;
    /**
     * Must not change after compact, because get and containsKey interpret the stored order by it.
     */
    private CompactMap.SearchMode searchMode;

    public String2StringMap() {
        this(DEFAULT_SIZE);
    }

    public String2StringMap(int capacity) {
        this.keys = new CSArrayList<String>(capacity) {
        };

        this.values = new CSArrayList<String>(capacity) {

        };
        this.wasCompacted = false;
        this.perfectHashFn = null;
        this.mWHashFn = null;
        this.cKeys = null;
        this.cValues = null;
        this.searchMode = CompactMap.SearchMode.MWHCF;
    }

    private void checkStatus(String method) {
        if (this.wasCompacted) {
            throw new IllegalStateException("Can't call " + method
                    + " method if instance was already compacted.");
        }
    }

    @Override
    public String put(String key, String value) {
        // Appends without checking for an existing key and always returns null. Until compaction
        // the later entry of a duplicated key is the one found.
        this.checkStatus("put");
        this.keys.add(key);
        this.values.add(value);
        return null;
    }

    @Override
    public String get(Object k) {
        String key = (String) k;
        int position;
        if (this.wasCompacted) {
            // The hash modes may produce a slot for an unknown key, and the default yields -1. The
            // bounds check and key comparison below turn both cases into null.
            switch (this.searchMode) {
                case BINARY_SEARCH:
                    position = this.cKeys.binarySearch(key);
                    break;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong(key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong(key);
                    break;
                default:
                    position = -1;
                    break;
            }

            if ((position < 0) || (position >= this.cKeys.size())
                    || (this.cKeys.compare(position, key) != 0)) {
                return null;
            }
            return this.cValues.get(position);
        } else {
            int pos = secSearch(key);
            if (pos == -1) {
                return null;
            }
            return this.values.get(pos);
        }
    }

    /**
     * Walks from the last entry down, so the newest duplicate is found first. It returns -1 when
     * nothing matches.
     */
    private int secSearch(String key) {
        for (int ix = this.size() - 1; ix >= 0; ix--) {
            if (this.keys.get(ix).compareTo(key) == 0) {
                return ix;
            }
        }
        return -1;
    }

    @Override
    public boolean containsKey(Object k) {
        String key = (String) k;
        // Calls the String overload, since key is statically a String, so this does not recurse.
        return this.containsKey(key);
    }

    public boolean containsKey(String key) {
        int position;
        if (this.wasCompacted) {
            switch (this.searchMode) {
                case BINARY_SEARCH:
                    return this.cKeys.binarySearch(key) >= 0;
                case MPHF:
                    position = (int) this.perfectHashFn.getLong(key);
                    break;
                case MWHCF:
                    position = (int) this.mWHashFn.getLong(key);
                    break;
                default:
                    position = -1;
                    break;
            }

            if ((position < 0) || (position >= this.size())) {
                return false;
            }
            return this.cKeys.get(position).compareTo(key) == 0;

        } else {
            return this.secSearch(key) >= 0;
        }
    }

    @Override
    public void compact(CompactMap.SearchMode mode) throws Exception {
        this.checkStatus(String2StringMap.COMPACT_STATUS);
        this.searchMode = mode;
        this.compact();
    }

    @Override
    public void compact() throws Exception {
        // Unlike an empty-key shortcut, this runs for an empty map too, leaving empty key and
        // value arrays and marking the map compacted.
        this.checkStatus(String2StringMap.COMPACT_STATUS);
        this.keys.trimToSize();
        this.values.trimToSize();

        switch (this.searchMode) {
            case BINARY_SEARCH:
                this.sort();
                this.removeDuplicatedKeysSorted();
                break;
            case MPHF:
                // On IllegalArgumentException the keys are sorted and deduplicated, then the
                // function is rebuilt over that list.
                try {
                    this.perfectHashFn
                            = new MinimalPerfectHashFunction<String>(this.keys,
                                    TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.perfectHashFn
                    = new MinimalPerfectHashFunction<String>(this.keys,
                            TransformationStrategies.utf16());
                }

                //Now sorting original key/values according to hash
                for (int i = 0; i < this.keys.size(); i++) {
                    // Each swap moves key i into the slot it hashes to, so the loop ends with
                    // every entry j hashing to j. With hashes [1,0] the single swap at i=0
                    // finishes it.
                    int position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    while (position != i) {
                        this.swap(position, i);
                        position = (int) this.perfectHashFn.getLong(this.keys.get(i));
                    }
                }
                break;
            case MWHCF:
                try {
                    // Without explicit values, the MWHC function returns each key's index in the
                    // list it was built from, so no reordering is needed.
                    this.mWHashFn
                            = new MWHCFunction<String>(this.keys, TransformationStrategies.utf16());
                } catch (IllegalArgumentException e) {
                    this.sort();
                    this.removeDuplicatedKeysSorted();
                    this.mWHashFn
                            = new MWHCFunction<String>(this.keys, TransformationStrategies.utf16());
                }
                break;
            default:
                break;
        }

        // Key and value arrays are built from the same final order, keeping slot i paired across
        // both.
        this.cKeys = new StringArray(this.keys.toArray(new String[0]));
        this.cKeys.compact();
        this.cValues = new StringArray(this.values.toArray(new String[0]));
        this.cValues.compact();
        this.wasCompacted = true;
        this.keys.clear();
        this.values.clear();
        this.keys = null;
        this.values = null;
    }

    /**
     * Orders entries by key with ties kept in put order, which lets the duplicate removal keep the
     * most recent value.
     */
    private void sort() {
        //If compact() was called, this method won't have any effect
        if (this.wasCompacted || this.keys.isEmpty()) {
            return;
        }
        int[] iniPos = new int[this.size()];
        for (int ix = 0; ix < this.size(); ix++) {
            iniPos[ix] = ix;
        }
        quickSort(iniPos, 0, this.keys.size() - 1);
    }

    private void quickSort(int[] iniPos, int sta, int fin) {
        int ix = sta;
        int iy = fin;
        int tmp;
        int piv = sta + (fin - sta) / 2;
        String pivot = this.keys.get(piv);
        // The pivot's original index is captured before swaps move the pivot entry, and it breaks
        // ties between equal keys.
        long inipiv = iniPos[piv];
        while (ix < iy) {
            while (this.keys.get(ix).compareTo(pivot) < 0
                    || ((this.keys.get(ix).compareTo(pivot) == 0)
                    && (iniPos[ix] < inipiv))) {
                ix++;
            }
            while (this.keys.get(iy).compareTo(pivot) > 0
                    || ((this.keys.get(iy).compareTo(pivot) == 0)
                    && (iniPos[iy] > inipiv))) {
                iy--;
            }
            if (ix <= iy) {
                this.swap(ix, iy);
                tmp = iniPos[ix];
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
     * Swaps key and value together, using the element returned by List.set. It does nothing for
     * equal or out-of-range indices.
     */
    private void swap(int indexA, int indexB) {
        if ((indexA == indexB) || (indexA >= this.size()) || (indexB >= this.size())
                || (indexA < 0) || (indexB < 0)) {
            return;
        }

        this.keys.set(indexA, this.keys.set(indexB, this.keys.get(indexA)));
        this.values.set(indexA, this.values.set(indexB, this.values.get(indexA)));
    }

    /**
     * Each entry moves left by the count of duplicates already passed, so only the last entry of
     * an equal run remains. For example, [a,a,a] with values [x,y,z] becomes [a] with [z].
     */
    private void removeDuplicatedKeysSorted() {
        if (this.keys.size() < 2) {
            return;
        }
        int bad = 0;
        for (int ix = 1; ix < this.size(); ix++) {
            if (this.keys.get(ix).compareTo(this.keys.get(ix - 1)) == 0) {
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
        // Before compaction this counts every put, duplicates included.
        if (this.wasCompacted) {
            return this.cKeys.size();
        }
        return this.keys.size();
    }

    private String toPrint(String key, String value) {
        return String.format("%s => %s\n", key, value);
    }

    /**
     * Writes one "key => value" line per entry in storage order. After compaction that is sorted
     * order or hash-slot order, depending on the mode.
     */
    @Override
    public String toString() {
        StringBuilder sb;
        if (this.wasCompacted) {
            sb = new StringBuilder(this.cKeys.size());
            for (int i = 0; i < this.cKeys.size(); i++) {
                sb.append(this.toPrint(this.cKeys.get(i), this.cValues.get(i)));
            }
        } else {
            sb = new StringBuilder(this.keys.size());
            for (int i = 0; i < this.keys.size(); i++) {
                sb.append(this.toPrint(this.keys.get(i), this.values.get(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Unsupported, so AbstractMap operations that rely on entrySet, such as equals and hashCode,
     * throw UnsupportedOperationException.
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
