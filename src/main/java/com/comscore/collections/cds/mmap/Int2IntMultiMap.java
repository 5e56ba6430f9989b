/*
 * Stores int keys mapped to int arrays in two phases. While open, each put appends the key to a
 * list and its values to one shared int list, recording where that entry's slice starts and how
 * long it is; lookups scan from the newest entry, so the latest put for a key wins. Compaction
 * keeps only that latest entry per key, packs the values, builds the chosen lookup structure, then
 * moves everything into plain arrays and discards the lists. Afterwards put is rejected, and get,
 * containsKey, isEmpty and keySet read only the arrays.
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

public class Int2IntMultiMap implements CompactMap<Integer, int[]>,
         Serializable {

	private static final long serialVersionUID = 449821315454668L;
	public static final int DEFAULT_SIZE = 10;
	/**
	 * Keys widened to long. Index i of keys, offsets and lengths describes one entry, so any
	 * reorder must move all three together, as swap does.
	 */
	private CSArrayList<Long> keys;
	/**
	 * Start of each entry's slice in values.
	 */
	private IntArrayList offsets;
	private IntArrayList values;
	/**
	 * During duplicate removal, a dropped entry's length is held as its bitwise complement, so
	 * even length 0 turns negative (~0 is -1).
	 */
	private IntArrayList lengths;

	private boolean isSorted;
	private boolean isCompacted;

	/**
	 * Running total of values appended, which is the offset the next put receives.
	 */
	private int offsetIndex;
	private MWHCFunction<Long> mwhcf;
	private MinimalPerfectHashFunction<Long> mphf;

	/**
	 * Filled only by compact, in lookup order; cKeys[i] owns cLengths[i] items of cValues starting
	 * at cOffsets[i].
	 */
	private int[] cKeys;
	private int[] cOffsets;
	private int[] cLengths;
	private int [] cValues;

	/**
	 * Counts every put, repeated keys included, until compaction resets it to the number of
	 * distinct keys.
	 */
	private int size;

	private SearchMode searchMode;

	public Int2IntMultiMap() {
		this(DEFAULT_SIZE);
	}

	public Int2IntMultiMap(int initialCapacity) {
		this.keys = new CSArrayList<Long>(initialCapacity) {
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
		// Read only once compacted, and compact overwrites it with the mode it actually built.
		this.searchMode = SearchMode.MWHCF;

	}

	private void checkStatus(String method) {
		if (isCompacted) {
			throw new IllegalStateException("Can't call " + method + " method "
					+ "if instance was already compacted.");
		}
	}

	@Override
	public int[] put(Integer key, int[] vals) {
		checkStatus("put");
		this.keys.add((long) key);
		this.values.addAll(vals);
		// The offset is taken before offsetIndex grows, so the slice starts right after the
		// previous entry's values.
		this.offsets.add(offsetIndex);
		this.lengths.add(vals.length);
		this.offsetIndex += vals.length;
		this.isSorted = false;
		size++;
		return vals;
	}

	@Override
	public int[] get(Object keyObject) {
		int key = (Integer)keyObject;
		long longKey = key;
		int[] ret;

		if (isCompacted) {

			int position = -1;

			switch (searchMode) {
			case BINARY_SEARCH:
				return binarySearch(key);
			case MPHF:
				position = (int) mphf.getLong(longKey);
				break;
			case MWHCF:
				position = (int) mwhcf.getLong(longKey);
				break;
			}
			// A hash function yields some position even for a key it was not built from, so only
			// this range check and the key comparison reject absent keys.
			if (position < 0 || position >= size) {
				return null;
			} else if (cKeys[position] != key) {
				return null;
			} else {

				// Copies into a new array, so changes by the caller do not reach the stored
				// values.
				ret = new int[cLengths[position]];
				System.arraycopy(cValues, cOffsets[position], ret, 0, cLengths[position]);

			}

		} else {
			int index = secSearchKey(longKey);
			if (index < 0) {
				return null;
			}
			ret = new int[lengths.get(index)];
			values.toArrayRange(ret, offsets.get(index), lengths.get(index));
			return ret;
		}

		return ret;
	}

	@Override
	public boolean isEmpty() {
		return isCompacted ? cKeys.length == 0 : this.keys.isEmpty();
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("containsValue() not supported yet");
	}

	@Override
	public Set<Integer> keySet() {
		Set<Integer> keySet = new HashSet<Integer>();

		if (isCompacted) {

			for (int i = 0; i < cKeys.length; i++) {
				keySet.add(cKeys[i]);
			}

		} else {
			for (Long key : this.keys) {
				int k = (int) ((long) key);
				keySet.add(k);
			}
		}
		return keySet;
	}

	/**
	 * Scans from the newest entry back, so with repeated keys the last put wins, the same entry
	 * removeDuplicated keeps.
	 */
	private int secSearchKey(long key) {
		for (int ix = keys.size() - 1; ix >= 0; ix--) {
			if (keys.get(ix) == key) {
				return ix;
			}
		}
		return -1;
	}

	private int [] binarySearch(int key) {

		// cKeys is sorted only in BINARY_SEARCH mode, the only mode that calls this.
		int position = Arrays.binarySearch(cKeys, key);

		if (position < 0){
			return null;
		} else if (position > size){
			return null;
		}

		int currentOffset = cOffsets[position];
		int currentLength = cLengths[position];

		int [] ret = new int[currentLength];
		System.arraycopy(cValues, currentOffset, ret, 0, currentLength);

		return ret;
	}

	@Override
	public boolean containsKey(Object keyObject) {

		int key = (Integer)keyObject;
		long longKey = (long) key;
		int position = -1;

		if (isCompacted) {

			switch (searchMode) {
			case BINARY_SEARCH:
				return Arrays.binarySearch(cKeys, key) >= 0;
			case MPHF:
				position = (int) mphf.getLong(longKey);
				break;
			case MWHCF:
				position = (int) mwhcf.getLong(longKey);
				break;
			}

			if (position < 0 || position >= cKeys.length) {
				return false;
			} else {
				return cKeys[position] == key;
			}
		}
		return secSearchKey(longKey) >= 0;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear() not supported yet");
	}

	/**
	 * Orders entries by key, then offset, then length; because offsets grow with put order, equal
	 * keys end up oldest first.
	 */
	public void sort() {
		if (!isSorted && !keys.isEmpty()) {
			quickSort(0, keys.size() - 1);

			isSorted = true;
		}
	}

	private void quickSort(int sta, int fin) {
		int ix = sta;
		int iy = fin;
		// Hoare-style partition around the middle entry's (key, offset, length); ix and iy cross,
		// then each side recurses.
		int piv = sta + (fin - sta) / 2;
		long pivot = keys.get(piv);
		long offpiv = offsets.get(piv);
		int lenpiv = lengths.get(piv);

		while (ix < iy) {
			while (((keys.get(ix) < pivot) || (keys.get(ix) == pivot && (offsets.get(ix) < offpiv
					|| offsets.get(ix) == offpiv && lengths.get(ix) < lenpiv)))) {
				ix++;
			}
			while ((keys.get(iy) > pivot) || (keys.get(iy) == pivot && (offsets.get(iy) > offpiv
					|| offsets.get(iy) == offpiv && lengths.get(iy) > lenpiv))) {
				iy--;
			}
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
	 * Keeps only the newest entry per key and closes the gaps that dropped entries leave in
	 * values.
	 */
	private void removeDuplicated() {

		if (!this.isSorted) {
			sort();
		}

		int duplicates = 0;
		// After the key sort, any entry followed by one with the same key is older, so it is
		// marked; only the last of each run survives.
		for (int ix = 0; ix < keys.size() - 1; ix++) {

			if (keys.get(ix).longValue() == keys.get(ix + 1).longValue()) {
				lengths.set(ix, ~lengths.get(ix));
				duplicates++;
			}
		}

		if (duplicates == 0) {
			return;
		}

		// Offset order lets the values be packed in one forward pass, and because entries are no
		// longer in key order, isSorted is cleared.
		quickSortOff(0, offsets.size() - 1);

		this.isSorted = false;

		int bad = 0;
		int marks = 0;
		int vpos = 0;

		// marks counts values dropped so far and bad counts entries dropped; kept entries and
		// their values shift down by those amounts. Example: puts (5,[1,2]), (7,[3]), (5,[4]) give
		// offsets 0,2,3. The first entry is marked, so marks=2 and bad=1. Then (7) moves to index
		// 0 with offset 0, and (5,[4]) moves to index 1 with offset 1, leaving values [3,4].
		for (int ix = 0; ix < offsets.size(); ix++) {

			if (lengths.get(ix) >= 0) {
				while (vpos < offsets.get(ix) + lengths.get(ix)) {
					values.set(vpos - marks, values.get(vpos));
					vpos++;
				}
				lengths.set(ix - bad, lengths.get(ix));
				keys.set(ix - bad, keys.get(ix));
				offsets.set(ix - bad, offsets.get(ix) - marks);
			} else {
				marks += ~lengths.get(ix);
				vpos += ~lengths.get(ix);

				bad++;
			}
		}

		// The survivors now fill the front of every list, so only the tails are cut.
		int len = lengths.size();
		lengths.removeRange(len - bad, len);
		offsets.removeRange(len - bad, len);
		keys.removeRange(len - bad, len);

		int vlen = values.size();
		values.removeRange(vlen - marks, vlen);

		size = keys.size();
	}

	private void quickSortOff(int sta, int fin) {
		int ix = sta;
		int iy = fin;
		int piv = sta + (fin - sta) / 2;
		// at one offset, empty entries were put first; a removed entry's length is ~length
		int lenpiv = Math.max(lengths.get(piv), ~lengths.get(piv));
		long offpiv = offsets.get(piv);

		while (ix < iy) {
			while ((offsets.get(ix) < offpiv)
					|| (offsets.get(ix) == offpiv && Math.max(lengths.get(ix), ~lengths.get(ix)) < lenpiv)) {
				ix++;
			}
			while ((offsets.get(iy) > offpiv)
					|| (offsets.get(iy) == offpiv && Math.max(lengths.get(iy), ~lengths.get(iy)) > lenpiv)) {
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
	public void compact() throws IOException {
		compact(SearchMode.MPHF);
	}

	@Override
	public void compact(SearchMode mode) throws IOException {

		if (isCompacted) {
			return;
		}

		// Keys must be distinct before a minimal perfect hash or MWHC function is built over them.
		removeDuplicated();

		switch (mode) {
		case BINARY_SEARCH: {
			sort();
			break;
		}
		case MPHF: {
			this.mphf = new MinimalPerfectHashFunction<Long>(this.keys,
					TransformationStrategies.fixedLong());

			// Cycles entries until each key sits at the index the hash assigns it, so get can read
			// cKeys at the hashed position directly. Each swap settles one entry in its final
			// slot, and the hash maps the keys one-to-one onto 0..n-1, so the loop ends.
			for (int i = 0; i < this.keys.size(); i++) {

				int position = (int) this.mphf.getLong(this.keys.get(i));

				while (position != i) {
					this.swap(i, position);
					position = (int) this.mphf.getLong(this.keys.get(i));
				}

			}
			break;
		}
		case MWHCF: {
			// No reordering here: built over the list without values, the function maps each key
			// to its index in that list.
			this.mwhcf = new MWHCFunction<Long>(this.keys,
					TransformationStrategies.fixedLong());
			break;
		}
		default:
			sort();
		}

		// Once the lists are dropped, only the c-arrays hold data and checkStatus blocks put.
		this.cKeys = this.keys.toArray(new int[0]);
		this.keys.clear();
		this.keys  = null;

		this.cValues = this.values.toArray(new int[0]);
		this.values.clear();
		this.values = null;

		this.cOffsets = this.offsets.toArray(new int[0]);
		this.offsets.clear();
		this.offsets = null;

		this.cLengths = this.lengths.toArray(new int[0]);
		this.lengths.clear();
		this.lengths = null;

		this.isCompacted = true;
		this.searchMode = mode;
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Moves only entry metadata; values stay in place because each entry finds them through its
	 * offset.
	 */
	private void swap(int aIndex, int bIndex) {
		if (aIndex == bIndex) {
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

	@Override
	public int[] remove(Object key) {
		throw new UnsupportedOperationException("remove() not supported yet");
	}

	@Override
	public void putAll(Map<? extends Integer, ? extends int[]> m) {
		throw new UnsupportedOperationException("putAll() not supported yet");
	}

	@Override
	public Collection<int[]> values() {
		throw new UnsupportedOperationException("values() not supported yet");
	}

	@Override
	public Set<Map.Entry<Integer, int[]>> entrySet() {
		throw new UnsupportedOperationException("entrySet() not supported yet");
	}
}
