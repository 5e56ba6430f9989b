/*
 * Maps long keys to int arrays in two phases. Before compaction, put appends each key to keys and
 * its ints to the shared values list, recording where they start in offsets and how many there are
 * in lengths; lookups scan backwards, so the latest put for a key wins. compact drops all but the
 * last entry of every repeated key, arranges the entries for the chosen SearchMode, and moves the
 * lists into plain arrays. After that, put throws and lookups go through a binary search or a hash
 * function. swap moves an entry's key, offset and length together, so values never move when
 * entries are reordered.
 */
package com.comscore.collections.cds.mmap;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.dds.array.CSArrayList;
import com.comscore.collections.dds.array.IntArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Space efficient Map Long as key, Array int values just like Map<Long,int[]>
 * This data structure is compactable using immutable minimal perfect hash
 * function, to compact a data structure just call compact method
 *
 *
 */
public class Long2IntMultiMap implements CompactMap<Long, int[]>, Serializable {

    private static final long   serialVersionUID = 449821315454668L;
    public static final int     DEFAULT_SIZE     = 10;

    private CSArrayList<Long>   keys;

    /**
     * Parallel with keys: entry i owns values[offsets[i]] through values[offsets[i]+lengths[i]-1].
     * compact sets all of these lists to null.
     */
    private IntArrayList        offsets,
            values,
            lengths;

    private boolean             isSorted,
            isCompacted;
    /**
     * Next free index in values, equal to the sum of all lengths put so far; after putting arrays
     * of 2 and 3 ints it is 5.
     */
    private int                 offsetIndex;

    /**
     * compact builds only the function for the mode it is given; the other stays null.
     */
    private MWHCFunction<Long>  mwhcf;
    private MinimalPerfectHashFunction<Long> mphf;

    /**
     * compact fills these from the lists in their final order, so index i of each array describes
     * the same entry.
     */
    private long[]              cKeys;
    private int[]               cOffsets,
            cLengths,
            cValues;

    /**
     * Counts every put, duplicates included, until removeDuplicated sets it to the number of
     * distinct keys.
     */
    private int                 size;

    /**
     * Read only once isCompacted is true; compact replaces this initial value with the mode it
     * used.
     */
    private SearchMode searchMode;


    public Long2IntMultiMap() {
        this(DEFAULT_SIZE);
    }


    public Long2IntMultiMap(int initialCapacity) {
        keys        = new CSArrayList<Long>(initialCapacity) {
        };
        values      = new IntArrayList(initialCapacity);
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
     * Guards mutators, because compact sets the lists to null and a later add would have nowhere
     * to go.
     */
    private void checkStatus(String method){
        if(isCompacted){
            throw new IllegalStateException("Can't call " + method + " method if instance was already compacted.");
        }
    }


    /**
     * Appends without looking for an existing key, so a repeated key keeps both entries until
     * compact. vals must not be null, since its length is read. Returns vals itself, not a
     * previous value.
     */
    public  int[] put(Long key, int[] vals){
        checkStatus("put");
        keys.add(key);
        values.addAll(vals);
        offsets.add(offsetIndex);
        lengths.add(vals.length);
        offsetIndex += vals.length;
        isSorted    = false;
        ++size;
        return vals;
    }


    /**
     * The cast unboxes keyObj, so a non-Long argument throws ClassCastException and null throws
     * NullPointerException. Every call returns a fresh copy of the ints.
     */
    public int[] get(Object keyObj) {
        long key = (Long)keyObj;
        int[] ret;

        if (isCompacted) {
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

            // A hash function returns some value even for a key that was never put, so this range
            // check and the key comparison below turn such results into null.
            if (position < 0 || position >= size) {
                return null;
            }

            if (cKeys[position] != key) {
                return null;
            }
            ret = new int[cLengths[position]];
            System.arraycopy(cValues, cOffsets[position], ret, 0, cLengths[position]);
        } else {
            int index = secSearchKey(key);
            if (index < 0) {
                return null;
            }
            ret = new int[lengths.get(index)];
            values.toArrayRange(ret, offsets.get(index), lengths.get(index));
        }
        return ret;
    }


    public boolean isEmpty() {
        return isCompacted ? (cKeys.length == 0 ) : keys.isEmpty();
    }


    /**
     * Builds a new HashSet on each call, so changing it does not affect the map; before compact,
     * repeated keys collapse into one element.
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
     * Scans from the newest entry back, so for a repeated key it finds the last put, the same
     * entry removeDuplicated keeps; the cost grows linearly with the number of puts.
     */
    private int secSearchKey(long key){
       for(int ix = keys.size()-1 ; ix >= 0 ; --ix){
           if(keys.get(ix) == key){
               return ix;
           }
       }
       return -1;
    }


    /**
     * Meaningful only after compact in BINARY_SEARCH mode, when cKeys is sorted; a negative result
     * from Arrays.binarySearch means the key is absent.
     */
    private int[] binarySearch(long key) {
        int position = Arrays.binarySearch(cKeys, key);
        if (position >= 0 && position <= size) {
            int currentOffset = cOffsets[position];
            int currentLength = cLengths[position];
            int[] ret = new int[currentLength];
            System.arraycopy(cValues, currentOffset, ret, 0, currentLength);
            return ret;
        }
        return null;
    }


    public boolean containsKey(Object keyObj) {
        long key = (Long)keyObj;

        int position = -1;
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
     * Hoare-style partition over the parallel lists that compares the whole (key, offset, length)
     * triple. Offsets grow with each put, so the entries of one key end up in put order with the
     * latest last. The length tie-break matters only for an empty array, which shares its offset
     * with the next entry put.
     */
    private void quickSort(int sta, int fin) {
        int ix  = sta;
        int iy  = fin;
        int piv = sta + (fin-sta)/2;    //nunca tunar piv = sta + fin/2.... wtf!!

        long pivot      = keys.get(piv);
        long offpiv     = offsets.get(piv);
        int lenpiv      = lengths.get(piv);

        while(ix < iy){
            while (keys.get(ix) < pivot ||
                    (keys.get(ix) == pivot && (offsets.get(ix) < offpiv ||
                            offsets.get(ix) == offpiv && lengths.get(ix) < lenpiv))) {
                ++ix;
            }
            while (keys.get(iy) > pivot ||
                    (keys.get(iy) == pivot && (offsets.get(iy) > offpiv ||
                            offsets.get(iy) == offpiv && lengths.get(iy) > lenpiv))) {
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

        // Equal keys must be adjacent for the marking loop below to see them.
        if(!isSorted){
            sort();
        }

        int  duplicates = 0;

        // Marks every entry whose successor has the same key, i.e. all but the last of each run,
        // by storing ~length; this is negative even for length 0, and applying ~ again recovers
        // the length.
        for(int ix = 0 ; ix<keys.size()-1 ; ++ix){
            if(keys.get(ix).longValue() == keys.get(ix+1).longValue()){
                lengths.set(ix, ~lengths.get(ix)); //son duplicadas!
                ++duplicates;
            }
        }
        if(duplicates == 0){
            return;
        }

        // Puts entries in offset order so the loop below can walk values from left to right,
        // copying each int before anything overwrites it; isSorted is cleared because entries are
        // no longer in key order.
        quickSortOff(0, offsets.size()-1);
        isSorted = false;

        // bad counts dropped entries and marks counts their dropped ints; each kept entry moves
        // left by bad slots and its ints by marks. Example: puts 5→[1,2], 7→[3], 5→[4] give, in
        // offset order, (5,0,~2),(7,2,1),(5,3,1). The first entry is skipped, making marks 2, then
        // ints 3 and 4 move to indexes 0 and 1 with offsets 0 and 1.
        int bad   = 0;
        int marks = 0;
        int vpos  = 0;
        for(int ix = 0 ; ix<offsets.size() ; ++ix){
            if(lengths.get(ix)>=0){
                for(; vpos < offsets.get(ix)+lengths.get(ix) ; ++vpos){
                    values.set(vpos-marks, values.get(vpos));
                }
                lengths.set(ix-bad, lengths.get(ix));
                keys.set   (ix-bad, keys.get(ix));
                offsets.set(ix-bad, offsets.get(ix)-marks);
            }else{              //va a venir uno valido, tengo que desstrozar las keys no valiadas
                marks += ~lengths.get(ix);
                vpos  += ~lengths.get(ix);
                ++bad;
            }
        }

        // The kept data now fills the front of each list, so the last bad entries and the last
        // marks ints are stale and are cut off.
        int len = lengths.size();
        lengths.removeRange(len-bad, len);
        offsets.removeRange(len-bad, len);
        keys.removeRange(len-bad, len);

        int vlen = values.size();
        values.removeRange(vlen-marks, vlen);
        size = keys.size();
    }


    /**
     * Same partition scheme as quickSort, but ordered by offset.
     */
    private void quickSortOff(int sta, int fin) {
        int ix  = sta;
        int iy  = fin;
        int piv = sta + (fin-sta)/2;    //nunca tunar piv = sta + fin/2.... wtf!!

        // at one offset, empty entries were put first; a removed entry's length is ~length
        int lenpiv      = Math.max(lengths.get(piv), ~lengths.get(piv));
        long offpiv     = offsets.get(piv);

        while(ix < iy){
            while (offsets.get(ix) < offpiv ||
                    (offsets.get(ix) == offpiv && Math.max(lengths.get(ix), ~lengths.get(ix)) < lenpiv)) {
                ++ix;
            }
            while (offsets.get(iy) > offpiv ||
                    (offsets.get(iy) == offpiv && Math.max(lengths.get(iy), ~lengths.get(iy)) > lenpiv)) {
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

    @Override
    public void compact() throws IOException {
        // The no-argument form always uses the minimal perfect hash.
        compact(SearchMode.MPHF);
    }

    /**
     * Returns at once if already compacted, even when called with a different mode.
     */
    public void compact(SearchMode mode) throws IOException {
        if(isCompacted){
            return;
        }

        // Runs first so the hash functions are built over distinct keys, which a minimal perfect
        // hash requires.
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
                    // Cycle sort: each swap sends entry i to the slot the function assigns its
                    // key, then retries with whatever entry landed at i. Afterwards entry i sits
                    // at mphf(keys[i]), so get can index the arrays directly.
                    int position = (int) mphf.getLong(keys.get(i));
                    while(position != i) {
                        swap(i, position);
                        position = (int) mphf.getLong(keys.get(i));
                    }
                }
                break;
            case MWHCF:
                // No entries move here, so get depends on mwhcf mapping each key to its index in
                // keys, the order that cKeys keeps below.
                mwhcf = new MWHCFunction<Long>(keys,
                    TransformationStrategies.fixedLong());
                break;
            default:
                sort();
                break;
        }

        // Each list is copied to an array, then cleared and nulled to free its memory; from here
        // on only the arrays hold data.
        cKeys = keys.toArray(new long[0]);
        keys.clear();
        keys = null;

        cValues = values.toArray(new int[0]);
        values.clear();
        values = null;

        cOffsets = offsets.toArray(new int[0]);

        offsets.clear();
        offsets = null;

        cLengths = lengths.toArray(new int[0]);
        lengths.clear();
        lengths = null;

        isCompacted = true;
        // Recorded only now, so lookups take the branch that matches how cKeys was arranged.
        searchMode = mode;
    }


    public int size() {
        return size;
    }


    /**
     * values stay in place because each entry reaches its ints through its offset; swapping an
     * index with itself returns at once.
     */
    private void swap(int aIndex, int bIndex){
        if(aIndex == bIndex){
            return;
        }
        long keyAux = keys.get(bIndex);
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


    public int[] remove(Object key) {
        throw new UnsupportedOperationException("remove() not supported yet");
    }


    public void putAll(Map<? extends Long, ? extends int[]> m) {
        throw new UnsupportedOperationException("putAll() not supported yet");
    }


    public void clear() {
        throw new UnsupportedOperationException("clear() not supported yet");
    }


    public Collection<int[]> values() {
        throw new UnsupportedOperationException("values() not supported yet");
    }


    public Set<Map.Entry<Long, int[]>> entrySet() {
        throw new UnsupportedOperationException("entrySet() not supported yet");
    }
}
