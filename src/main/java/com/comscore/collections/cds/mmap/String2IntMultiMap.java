/*
 * Maps string keys to int arrays in two phases. While the map is open, put appends each key with
 * an offset and length into one shared flat value list, and get scans backwards, so the latest put
 * for a key wins. compact sorts the entries by key, drops all but the latest entry per key,
 * squeezes their ints out of the flat list, builds the lookup structure for the chosen SearchMode
 * and moves everything into plain arrays. After compaction put throws, and get and containsKey go
 * through the stored mode.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class String2IntMultiMap implements CompactMap<String, int[]>, Serializable {

	private static final long serialVersionUID = 449821315454668L;

	public static final int DEFAULT_SIZE = 10;

	/**
	 * Entry i has key keys[i] and owns the ints values[offsets[i]] up to offsets[i]+lengths[i];
	 * compact nulls all four lists.
	 */
	private CSArrayList<String> keys;
	private IntArrayList offsets;
	private IntArrayList values;
	private IntArrayList lengths;

	/**
	 * True only while entries are in key, offset, length order; put and the offset reordering in
	 * removeDuplicated clear it.
	 */
	private boolean isSorted;
	private boolean isCompacted;
	/**
	 * Running total of ints appended, and so the offset the next put gets; after puts of lengths 2
	 * and 1 it is 3.
	 */
	private int offsetIndex;

	private MWHCFunction<String> mwhcf;
	private MinimalPerfectHashFunction<String> mphf;

	// Compact data
	private StringArray cKeys;
	/**
	 * Compacted arrays in the order compact leaves them: hash slot order for MPHF, key order for
	 * BINARY_SEARCH, otherwise the order left after duplicate removal.
	 */
	private int[] cOffsets;
	private int[] cLengths;
	private int[] cValues;

	private int size;

	/**
	 * Read only once compacted; compact overwrites the constructor's MWHCF.
	 */
	private SearchMode searchMode;

	public String2IntMultiMap() {
		this(DEFAULT_SIZE);
	}

	public String2IntMultiMap(int initialCapacity) {
		this.keys = new CSArrayList<String>(initialCapacity) {
		};
		this.values = new IntArrayList(initialCapacity);
		this.offsets = new IntArrayList(initialCapacity);
		this.lengths = new IntArrayList(initialCapacity);
		this.isSorted = false;
		this.isCompacted = false;
		this.size = 0;
		this.offsetIndex = 0;
		this.mwhcf = null;
		this.mphf = null;
		this.searchMode = SearchMode.MWHCF;
	}

	private void checkStatus(String method) {
		if (isCompacted) {
			throw new IllegalStateException("Can't call "+method+" method if instance was already compacted.");
		}
	}

	@Override
	public int[] put(String key, int[] vals) {
		// A repeated key is never replaced here: it adds a new entry, which the backward search
		// and removeDuplicated resolve. The argument itself is returned, not any earlier value.
		checkStatus("put");
		keys.add(key);
		values.addAll(vals);
		offsets.add(offsetIndex);
		lengths.add(vals.length);
		offsetIndex += vals.length;
		isSorted = false;
		size++;
		return vals;
	}

	@Override
	public int[] get(Object key0) {
		String key = (String)key0;
		int[] ret;
		if(isCompacted){
			int position = -1;
			switch(searchMode){
			case BINARY_SEARCH:
				return binarySearch(key);
			case MPHF:
				position = (int)mphf.getLong(key);
				break;
			case MWHCF:
				position = (int)mwhcf.getLong(key);
				break;
			default:
				break;
			}
			// Hash functions return some value even for absent keys, so the range check and the
			// key comparison decide membership; an unknown mode leaves -1 and gives null.
			if(position < 0 || position >= size){
				return null;
			}
			if(cKeys.get(position).compareTo(key) != 0){
				return null;
			}	
			// The result is a fresh copy, so callers cannot change the stored ints.
			ret = new int[cLengths[position]];
			System.arraycopy(cValues, cOffsets[position], ret, 0,cLengths[position]);
		} else {
			int index = secSearchKey(key);
			if(index < 0) return null;
			ret = new int[lengths.get(index)];
			values.toArrayRange(ret,offsets.get(index),lengths.get(index));
		}
		return ret;
	}

	@Override
	public boolean isEmpty() {
		return isCompacted? cKeys.size() == 0:keys.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		// A new set is built on each call; repeated keys before compaction collapse to one
		// element.
		Set<String> keySet  = new HashSet<String>();
		if(isCompacted){
			for(int i=0;i<cKeys.size();i++){
				keySet.add(cKeys.get(i));
			}
		} else {
			for(String key:keys){
				keySet.add(key);
			}
		}
		return keySet;
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("containsValue() not supported yet");
	}

	/**
	 * Linear search from the end, so the most recently added entry for a key is found.
	 * 
	 * @param key
	 * @return index of the entry, or -1 if the key is absent
	 */
	private int secSearchKey(String key) {
		for (int ix = keys.size() - 1; ix >= 0; ix--) {
			if (keys.get(ix).compareTo(key) == 0) {
				return ix;
			}
		}
		return -1;
	}

	/**
	 * Needs cKeys in key order, which compact(BINARY_SEARCH) ensures by sorting again.
	 */
	private int[] binarySearch(String key){
		int position = cKeys.binarySearch(key);
		if(position < 0){
			return null;
		}
		int currentOffset = cOffsets[position];
		int currentLength = cLengths[position];
		int[] ret = new int[currentLength];
		System.arraycopy(cValues, currentOffset, ret, 0,currentLength);
		return ret;
	}

	@Override
	public boolean containsKey(Object key0) {
		String key = (String)key0;
		int position = -1;
		if(isCompacted){
			switch(searchMode){
			case BINARY_SEARCH:
				return cKeys.binarySearch(key) >= 0;
			case MPHF:
				position = (int)mphf.getLong(key);
				break;
			case MWHCF:
				position = (int)mwhcf.getLong(key);
				break;
			default:
				break;
			}
			// Same confirmation as in get, since a hash value alone does not prove the key is
			// present.
			if(position < 0 || position >= cKeys.size()){
				return false;
			}
			return cKeys.get(position).compareTo(key) == 0;
		}
		return secSearchKey(key) >= 0;
	}

	/**
	 * Complexity: n Log n.
	 */
	public void sort() {
		if (!isSorted && !keys.isEmpty()) {
			quickSort(0, keys.size() - 1);
			isSorted = true;
		}
	}

	/**
	 * Hoare-style partition ordering entries by key, then offset, then length; the offset
	 * tie-break puts earlier puts of a key first, so removeDuplicated keeps the last. Only the
	 * index lists move; values stay put.
	 */
	private void quickSort(int sta, int fin) {
		int ix = sta;
		int iy = fin;
		int piv = sta + (fin - sta) / 2;
		String pivot = keys.get(piv);
		long offpiv = offsets.get(piv);
		int lenpiv = lengths.get(piv);

		while (ix < iy) {
			while (keys.get(ix).compareTo(pivot) < 0 || (keys.get(ix).compareTo(pivot) == 0 && (offsets.get(ix) < offpiv
					|| offsets.get(ix) == offpiv && lengths.get(ix) < lenpiv)))
				ix++;

			while (keys.get(iy).compareTo(pivot) > 0 || (keys.get(iy).compareTo(pivot) == 0 && (offsets.get(iy) > offpiv
					|| offsets.get(iy) == offpiv && lengths.get(iy) > lenpiv)))
				iy--;

			if (ix <= iy) {
				swap(ix, iy);
				ix++;
				iy--;
			}
		}

		if (sta < iy)
			quickSort(sta, iy);
		if (ix < fin)
			quickSort(ix, fin);
	}

	private void removeDuplicated() {
		if (!isSorted) {
			sort();
		}
		int duplicates = 0;
		for (int ix = 0; ix < keys.size() - 1; ix++) {
			if (keys.get(ix).compareTo(keys.get(ix + 1)) == 0) {
				// Each entry followed by an equal key is marked by storing ~length, which is
				// negative even for length 0 since ~0 is -1, so only the last of each run
				// survives.
				lengths.set(ix, ~lengths.get(ix));
				duplicates++;
			}
		}
		if (duplicates == 0) {
			return;
		}
		int vpos;
		// In offset order one forward pass can compact values in place, because every kept block
		// only moves left.
		quickSortOff(0, offsets.size() - 1);
		isSorted = false;

		int bad = 0;
		int marks = 0;
		vpos = 0;
		int ix = 0;
		// Example: a:[1,2] at 0, b:[3] at 2, a:[4,5,6] at 3; the first a is marked, marks becomes
		// 2, b moves to offset 0 and the last a to offset 1, leaving values [3,4,5,6] after
		// trimming.
		while (ix < offsets.size()) {
			if (lengths.get(ix) >= 0) {
				while (vpos < offsets.get(ix) + lengths.get(ix)) {
					values.set(vpos - marks, values.get(vpos));
					vpos++;
				}
				lengths.set(ix - bad, lengths.get(ix));
				keys.set(ix - bad, keys.get(ix));
				offsets.set(ix - bad, offsets.get(ix) - marks);
			} else {
				// ~ of a marked length gives back its size, which is skipped in values and added
				// to the left shift.
				marks = marks + ~lengths.get(ix);
				vpos = vpos + ~lengths.get(ix);
				bad++;
			}
			ix++;
		}
		int len = lengths.size();
		// Kept entries were packed to the front, so the last bad entries and the last marks ints
		// are leftovers.
		lengths.removeRange(len-bad, len);
		offsets.removeRange(len-bad, len);
		keys.removeRange(len-bad, len);
		
		int vlen = values.size();
		values.removeRange(vlen - marks, vlen);
		
		size = keys.size();
	}

	/**
	 * Orders by offset; two entries can only share an offset when the earlier ones are empty.
	 */
	private void quickSortOff(int sta, int fin) {
		int ix = sta;
		int iy = fin;
		int piv = sta + (fin - sta) / 2;
		// at one offset, empty entries were put first; a removed entry's length is ~length
		int lenpiv = Math.max(lengths.get(piv), ~lengths.get(piv));
		long offpiv = offsets.get(piv);

		while (ix < iy) {
			while (offsets.get(ix) < offpiv || (offsets.get(ix) == offpiv && Math.max(lengths.get(ix), ~lengths.get(ix)) < lenpiv)) {
				ix++;
			}
			while (offsets.get(iy) > offpiv || (offsets.get(iy) == offpiv && Math.max(lengths.get(iy), ~lengths.get(iy)) > lenpiv)) {
				iy--;
			}
			if (ix <= iy) {
				swap(ix, iy);
				ix++;
				iy--;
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
	public int[] remove(Object key) {
		throw new UnsupportedOperationException("remove() not supported yet");
	}

	@Override
	public void putAll(Map<? extends String, ? extends int[]> m) {
		throw new UnsupportedOperationException("putAll() not supported yet");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear() not supported yet");
	}

	@Override
	public void compact() throws Exception {
		// The no-argument form uses MPHF.
		compact(SearchMode.MPHF);
	}

	@Override
	public void compact(SearchMode mode) throws Exception {
		// A second call does nothing, whatever mode is passed.
		if(isCompacted){
			return;
		}

		// Call sort and remove duplicated values.
		removeDuplicated();

		// Construct static structure.
		switch(mode){
		case BINARY_SEARCH:
			// When duplicates were removed the entries are in offset order, so key order is
			// restored here for binary search.
			sort();
			break;

		case MPHF:
			// The minimal perfect hash needs distinct keys, which removeDuplicated provides.
			mphf = new MinimalPerfectHashFunction<String>(keys, TransformationStrategies.utf16());
			for (int i = 0; i < keys.size(); i++) {
				int position = (int) mphf.getLong(keys.get(i));
				// Each swap sends the entry at slot i to its final slot, so the total number of
				// swaps is at most the entry count; if slot 0 holds a key hashing to 2, slots 0
				// and 2 swap and the new key at 0 is checked.
				while (position != i) {
					swap(i, position);
					position = (int) mphf.getLong(keys.get(i));
				}
			}
			break;

		case MWHCF:
			// Entries keep their current order; get and containsKey use the function's value
			// directly as an index into cKeys and confirm it by comparing keys.
			mwhcf = new MWHCFunction<String>(keys, TransformationStrategies.utf16());
			break;
		default:
			sort();
			break;
		}

		// Copy the remaining data into the corresponding arrays.
		cKeys = new StringArray(keys.toArray(new String[0]));
		// The builder lists are cleared and nulled, so isCompacted must route every later access
		// to the compact arrays.
		this.keys.clear();
		this.keys = null;

		cValues = values.toArray(new int[0]);
		this.values.clear();
		this.values = null;

		cOffsets = offsets.toArray(new int[0]);
		this.offsets.clear();
		this.offsets = null;

		cLengths = lengths.toArray(new int[0]);
		this.lengths.clear();
		this.lengths = null;

		this.isCompacted = true;

		// Store SearchMode for use in get,containsKey queries.
		searchMode = mode;
	}

	@Override
	public int size() {
		// Counts every put until compaction removes duplicates, so a repeated key is counted more
		// than once before compact.
		return size;
	}

	/**
	 * Moves key, offset and length together; values are not moved, because the offsets still point
	 * at them.
	 */
	private void swap(int aIndex, int bIndex) {

		if (aIndex == bIndex) {
			return;
		}

		String keyAux = keys.get(bIndex);
		keys.set(bIndex,keys.get(aIndex));
		keys.set(aIndex,keyAux);

		int offsetAux = offsets.get(bIndex);
		offsets.set(bIndex,offsets.get(aIndex));
		offsets.set(aIndex,offsetAux);

		int lengthAux = lengths.get(bIndex);
		lengths.set(bIndex,lengths.get(aIndex));
		lengths.set(aIndex,lengthAux);

	}

	@Override
	public Collection<int[]> values() {
		throw new UnsupportedOperationException("values() not supported yet");
	}

	@Override
	public Set<Entry<String, int[]>> entrySet() {
		throw new UnsupportedOperationException("entrySet() not supported yet");
	}

}
