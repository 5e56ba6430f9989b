/*
 * Maps long keys to String arrays in two phases. Before compaction, each put adds its key, the
 * offset of its strings in the shared values list and their count, and lookups scan backwards so
 * the newest put wins. compact drops older entries of repeated keys and arranges the entries for
 * the chosen SearchMode. It then moves keys, offsets and lengths into arrays and the strings into
 * a StringArray. After that, put throws and get reads slices of that StringArray found through a
 * binary search or a hash function.
 */
package com.comscore.collections.cds.mmap;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.sarray.StringArray;
import com.comscore.collections.dds.array.CSArrayList;
import com.comscore.collections.dds.array.IntArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Space efficient Map Long as key, Array String values just like Map<Long,String[]>
 *  This data structure is compactable using immutable minimal perfect hash
 *  function, to compact a data structure just call compact method
 */
public class Long2StringMultiMap implements CompactMap<Long, String[]>, Serializable {

    private static final long   serialVersionUID = 449821315454668L;
    public static final int     DEFAULT_SIZE     = 10;

    private CSArrayList<Long>   keys;

    /**
     * Parallel with keys: entry i's strings start at values index offsets[i] and number
     * lengths[i].
     */
    private IntArrayList        offsets,
            lengths;
    private CSArrayList<String> values;

    private boolean             isSorted,
            isCompacted;

    /**
     * Index in values where the strings of the next put will start.
     */
    private int                 offsetIndex;

    private MWHCFunction<Long>  mwhcf;
    private MinimalPerfectHashFunction<Long> mphf;

    private long[]              cKeys;
    private int[]               cOffsets,
            cLengths;
    /**
     * Holds all strings after compact; get copies slices out of it by start and end index.
     */
    private StringArray         cValues;


    /**
     * Counts every accepted put until removeDuplicated sets it to the number of distinct keys.
     */
    private int                 size;

    private SearchMode searchMode;

    public Long2StringMultiMap() {
        this(DEFAULT_SIZE);
    }


    public Long2StringMultiMap(int initialCapacity) {
        keys        = new CSArrayList<Long>(initialCapacity) {
        };
        values      = new CSArrayList<String>(initialCapacity) {
        };
        offsets     = new IntArrayList(initialCapacity);
        lengths     = new IntArrayList(initialCapacity);

        isSorted    = false;
        isCompacted = false;
        size        = 0;
        offsetIndex = 0;

        mwhcf = null;
        mphf = null;

        searchMode = SearchMode.MWHCF;
    }


    /**
     * Blocks put after compact, when the lists have been set to null.
     */
    private void checkStatus(String method){
        if(isCompacted){
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }

    /**
     * An empty array is rejected by returning null and storing nothing, so every stored length is
     * positive; removeDuplicated relies on that when it marks entries by negating their length.
     */
    public String[] put(Long key, String[] vals) {
        checkStatus("put");

        if(vals.length <= 0){
            return null;
        }

        keys.add(key);
        values.addAll(Arrays.asList(vals));
        offsets.add(offsetIndex);
        lengths.add(vals.length);
        offsetIndex += vals.length;
        isSorted    = false;
        ++size;
        return vals;
    }


    /**
     * Any exception raised in the compacted branch is rethrown as IllegalArgumentException
     * carrying only its message. The result is always a new array.
     */
    public String[] get(Object keyObj) {
        Long key = (Long)keyObj;
        String[] ret;
        if (isCompacted) {
            try {
                int position = -1;
                switch (searchMode) {
                    case BINARY_SEARCH:
                        return binarySearch(key);
                    case MPHF:
                        position = (int) mphf.getLong(key);
                        break;
                    case MWHCF:
                        position = (int) mwhcf.getLong(key);
                        break;
                }
                // A hash result for an unknown key may point anywhere, so both the bounds test and
                // the key comparison are needed before reading the slice.
                if (position < 0 || position >= size) {
                    return null;
                }

                if (cKeys[position] == key) {
                    ret = cValues.toStringArrayRange(cOffsets[position], cOffsets[position] + cLengths[position]);
                } else {
                    return null;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        } else {
            int index = secSearchKey(key);
            if (index < 0) {
                return null;
            }
            // Here the second argument is a count, whereas toStringArrayRange above is given an
            // end index.
            ret = values.toArrayRange(offsets.get(index), lengths.get(index));
        }
        return ret;
    }


    public boolean isEmpty() {
        return isCompacted ? (cKeys.length == 0 ) : keys.isEmpty();
    }


    /**
     * Returns a new HashSet each time; before compact, repeated keys collapse into one element.
     */
    public Set<Long> keySet() {
        Set<Long> keySet = new HashSet<>();
        if (isCompacted) {
            for (int i=0; i < cKeys.length; i++) {
                keySet.add(cKeys[i]);
            }
        } else {
            for(Long key : keys) {
                keySet.add(key);
            }
        }
        return keySet;
    }


    /**
     * Walks from the newest entry back, so for a repeated key it returns the last put, the same
     * entry removeDuplicated keeps.
     */
    private int secSearchKey(long key){
        for(int ix = keys.size()-1 ; ix >= 0 ; --ix){
            if(keys.get(ix).longValue() ==  key){
                return ix;
            }
        }
        return -1;
    }


    /**
     * cKeys is sorted only when compact ran in BINARY_SEARCH mode; get wraps the checked exception
     * from StringArray.
     */
    private String[] binarySearch(long key) throws UnsupportedEncodingException {
        int position = Arrays.binarySearch(cKeys, key);
        if (position >= 0 && position <= size) {
            int currentOffset = cOffsets[position];
            int currentLength = cLengths[position];
            return cValues.toStringArrayRange(currentOffset, currentOffset + currentLength);
        }
        return null;
    }


    /**
     * Finds the position the same way as get but only compares the stored key, without reading any
     * strings.
     */
    public boolean containsKey(Object keyObj) {
        int position = -1;
        Long key = (Long)keyObj;

        if (isCompacted) {
            switch (searchMode) {
                case BINARY_SEARCH:
                    return Arrays.binarySearch(cKeys, key) >= 0;
                case MPHF:
                    position = (int) mphf.getLong(key);
                    break;
                case MWHCF:
                    position = (int) mwhcf.getLong(key);
                    break;
            }

            if (position < 0 || position >= cKeys.length) {
                return false;
            }

            return cKeys[position] == key;
        } else {
            return secSearchKey(key) >= 0;
        }
    }


    public void sort(){
        if(!isSorted && !keys.isEmpty()){
            quickSort(0, keys.size()-1);
            isSorted = true;
        }
    }


    /**
     * Sorts by key with offset as the tie-break. Every entry holds at least one string, so offsets
     * are distinct and the entries of one key end up in put order, with the latest last.
     */
    private void quickSort(int sta, int fin) {
        int ix  = sta;
        int iy  = fin;
        int piv = sta + (fin-sta)/2;    //nunca tunar piv = sta + fin/2.... wtf!!

        long pivot      = keys.get(piv).longValue();
        long offpiv     = offsets.get(piv);

        while(ix < iy){
            while (keys.get(ix).longValue() < pivot ||
                    (keys.get(ix).longValue() == pivot && offsets.get(ix) < offpiv)) {
                ++ix;
            }
            while (keys.get(iy).longValue() > pivot ||
                    (keys.get(iy).longValue() == pivot && offsets.get(iy) > offpiv)) {
                --iy;
            }
            if (ix <= iy) {
                this.swap(ix, iy);
                ++ix;
                --iy;
            }
        }

        if (sta < iy) {
            quickSort(sta, iy);
        }

        if (ix < fin) {
            quickSort(ix, fin);
        }
    }


    /** Drops the older entries of repeated keys, keeping the last one put,
     * and packs the values of the remaining entries together.
     */
    private void removeDuplicated(){

        if(!isSorted){
            sort();
        }

        int  duplicates = 0;

        // Marks all but the last entry of each run of equal keys by negating its length; -length
        // stays nonzero because lengths are positive.
        for(int ix = 0 ; ix<keys.size()-1 ; ++ix){
            if(keys.get(ix).longValue() == keys.get(ix+1).longValue()){
                lengths.set(ix, lengths.get(ix)*-1); //son duplicadas!
                ++duplicates;
            }
        }
        if(duplicates == 0){
            return;
        }

        // Offset order lets the packing loop read strings left to right, always ahead of where it
        // writes them; isSorted is cleared because key order is lost.
        quickSortOff(0, offsets.size()-1);
        isSorted = false;

        // Example: puts 3→{a}, 3→{b,c}, 9→{d} give, in offset order, (3,0,-1),(3,1,2),(9,3,1). The
        // first is skipped, setting marks and jump to 1. Then b, c and d move to indexes 0, 1 and
        // 2, and the kept entries become (3,0,2) and (9,2,1).
        int jump   = 0;
        int marks = 0;
        int vpos  = 0;
        for(int ix = 0 ; ix<offsets.size() ; ++ix){
            if(lengths.get(ix) > 0){
                for(; vpos < offsets.get(ix)+lengths.get(ix) ; ++vpos){
                    values.set(vpos-marks, values.get(vpos));
                }
                lengths.set(ix-jump, lengths.get(ix));
                keys   .set(ix-jump, keys.get(ix));
                offsets.set(ix-jump, offsets.get(ix)-marks);
            }else{              //va a venir uno valido, tengo que desstrozar las keys no valiadas
                marks += lengths.get(ix)*-1;
                vpos  += lengths.get(ix)*-1;
                ++jump;
            }
        }

        // Kept entries now fill the front, so the last jump entries and the last marks strings are
        // stale and are removed.
        int len = lengths.size();
        lengths.removeRange(len-jump, len);
        offsets.removeRange(len-jump, len);
        keys.removeRange(len-jump, len);

        int vlen = values.size();
        values.removeRange(vlen-marks, vlen);
        size = keys.size();
    }


    /**
     * Same partition as quickSort but ordered by offset first, which the packing loop in
     * removeDuplicated needs.
     */
    private void quickSortOff(int sta, int fin) {
        int ix  = sta;
        int iy  = fin;
        int piv = sta + (fin-sta)/2;    //nunca tunar piv = sta + fin/2.... wtf!!

        long pivot      = keys.get(piv);
        long offpiv     = offsets.get(piv);

        while(ix < iy){
            while (offsets.get(ix) < offpiv ||
                    (offsets.get(ix) == offpiv && keys.get(ix) < pivot)) {
                ++ix;
            }
            while (offsets.get(iy) > offpiv ||
                    (offsets.get(iy) == offpiv && keys.get(iy) > pivot)) {
                --iy;
            }
            if (ix <= iy) {
                this.swap(ix, iy);
                ++ix;
                --iy;
            }
        }
        if (sta < iy) {
            quickSortOff(sta, iy);
        }
        if (ix < fin) {
            quickSortOff(ix, fin);
        }
    }


    public void compact() throws Exception {
        // The no-argument form always uses the minimal perfect hash.
        compact(SearchMode.MPHF);
    }

    @Override
    public void compact(SearchMode mode) throws Exception {
        if(isCompacted){
            return;
        }

        // Runs first so the hash functions are built over distinct keys.
        removeDuplicated();

        switch(mode){
            case BINARY_SEARCH:
                sort();
                break;
            case MPHF:
                mphf = new MinimalPerfectHashFunction<>(keys,
                    TransformationStrategies.fixedLong());

                /** Swapping indexed arrays **/
                for(int i=0;i<keys.size();i++) {
                    // Cycle sort: each swap moves entry i to the slot mphf assigns its key, then
                    // rechecks the entry now at i, until every entry i sits at mphf(keys[i]).
                    int position = (int) mphf.getLong(keys.get(i));
                    while(position != i) {
                        swap(i, position);
                        position = (int) mphf.getLong(keys.get(i));
                    }
                }
                break;
            case MWHCF:
                // No entries move here, so get depends on mwhcf mapping each key to its index in
                // keys, the same order kept in cKeys.
                mwhcf = new MWHCFunction<Long>(keys,
                        TransformationStrategies.fixedLong());
                break;
            default:
                sort();
                break;
        }

        // Each list is copied out, then cleared and nulled so only the compact arrays remain.
        cKeys = keys.toArray(new long[0]);
        keys.clear();
        keys = null;

        // The strings go into a StringArray, from which get later reads index ranges.
        cValues = new StringArray(values.toArray(new String[0]));
        values.clear();
        values = null;

        cOffsets = offsets.toArray(new int[0]);

        offsets.clear();
        offsets = null;

        cLengths = lengths.toArray(new int[0]);
        lengths.clear();
        lengths = null;

        isCompacted = true;
        // Set last so lookups use the branch that matches how cKeys was arranged.
        searchMode = mode;
    }


    public int size() {
        return size;
    }


    /**
     * Only the key, offset and length move; the strings stay where they are, reached through the
     * offset.
     */
    private void swap(int aIndex, int bIndex){
        if(aIndex == bIndex){
            return;
        }

        long keyAux = keys.get(bIndex).longValue();
        keys.set(bIndex, keys.get(aIndex));
        keys.set(aIndex, keyAux);

        int offsetAux = offsets.get(bIndex);
        offsets.set(bIndex, offsets.get(aIndex));
        offsets.set(aIndex, offsetAux);

        int lengthAux = lengths.get(bIndex);
        lengths.set(bIndex, lengths.get(aIndex));
        lengths.set(aIndex, lengthAux);
    }


    /**
     * This and each method below throws UnsupportedOperationException both before and after
     * compact.
     */
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("containsValue() not supported yet");
    }


    public String[] remove(Object key) {
        throw new UnsupportedOperationException("remove() not supported yet");
    }


    public void putAll(Map<? extends Long, ? extends String[]> m) {
        throw new UnsupportedOperationException("putAll() not supported yet");
    }


    public void clear() {
        throw new UnsupportedOperationException("clear() not supported yet");
    }


    public Collection<String[]> values() {
        throw new UnsupportedOperationException("values() not supported yet");
    }


    public Set<Map.Entry<Long, String[]>> entrySet() {
        throw new UnsupportedOperationException("entrySet() not supported yet");
    }
}
