package com.comscore.collections.dds.array;

import com.comscore.utils.StringUtils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * <pre>
 * This is an optimized implementation of an {@link List} of {@link String}s that uses less memory than standard
 * implementations.  The default datatype for {@link Character} in Java is 16 bits wide, usage of that type and expanding that in {@link ArrayList} means that
 * there will be 2 extra bytes for each character added to the {@link List}.
 * This {@link List} stores each {@link String} as a contiguous range of bytes in an underlying {@link ByteArrayList}.  In order to store many
 * small {@link String}s without so much array copying it also stores an underlying {@link IntArrayList} of offsets.
 * Each {@link String} in the {@link StringArrayList} is represented as the range between offset[i] (i is the index of the element) and offset[i+1].
 * If you have a {@link StringArrayList} instance it is worth wedding your application to provided a version of each {@link String} instead of
 * with {@link Iterable#iterator()}.  During a call to {@link Iterator#next()} the {@link Iterator} unpacks the underlying {@link ByteArrayList}
 * as a {@link String}.  This generates an additional attempt at garbage collection since those intermediary {@link String} objects are not needed more
 * than once.
 * </pre>
 */
public class StringArrayList extends AbstractList<String> implements List<String>, RandomAccess, Cloneable, Serializable {
	private static final long serialVersionUID = 981868345258112289L;

	private static final int DEFAULT_SIZE = 10;

	private static final int DEFAULT_SIZE_OF_ELEMENT = 5;

	private final ByteArrayList bytes;

	/**
	 * Invariant: offsets.get(i) is where element i starts in bytes. The element ends at
	 * offsets.get(i + 1), or at bytes.size() for the last one, and offsets has exactly size
	 * entries.
	 */
	private final IntArrayList offsets;

	private int size;

	/**
	 * Constructs a {@link StringArrayList} with {@link #DEFAULT_SIZE} elements initially, each element defaulting to {@link #DEFAULT_SIZE_OF_ELEMENT} bytes.
	 */
	public StringArrayList() {
		this(DEFAULT_SIZE);
	}

	/**
	 * Constructs a {@link StringArrayList} with {@link #DEFAULT_SIZE_OF_ELEMENT} bytes per element, defaulting to initialCapacity bytes.
	 * 
	 * @param initialCapacity Initial capacity size
	 * @throws IllegalArgumentException If initial capacity is negative
	 */
	public StringArrayList(final int initialCapacity) {
		this(initialCapacity, DEFAULT_SIZE_OF_ELEMENT);
	}

	/**
	 * Constructs a {@link StringArrayList} with initialCapacity default elements, defaulting to sizeOfElement bytes per element.
	 * 
	 * @param initialCapacity Initial capacity size
	 * @param sizeOfElement Size of each element
	 * @throws IllegalArgumentException If initial capacity is negative
	 */
	public StringArrayList(final int initialCapacity, final int sizeOfElement) {
		super();
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		}
		// The byte buffer starts at sizeOfElement * initialCapacity bytes, e.g. 10 * 5 = 50 by
		// default. This is only a starting capacity, not a limit.
		this.bytes = new ByteArrayList(sizeOfElement * initialCapacity);
		this.offsets = new IntArrayList(initialCapacity);
		this.size = 0;
	}

	@Override
	public boolean add(final String string) {
		final byte[] temp = StringUtils.toBytes(string);
		// The offset is recorded before the bytes are appended, so it is the start of the new
		// element.
		this.offsets.add(this.bytes.size());
		this.bytes.addAll(temp);
		this.size++;
		return true;
	}

	@Override
	public String get(final int i) {
		final int offset = this.offsets.get(i);
		final int end;
		if (i + 1 == this.size) {
			end = this.bytes.size();
		} else {
			end = this.offsets.get(i + 1);
		}

		final int len = end - offset;
		final byte[] ret = this.bytes.get(offset, len);

		return StringUtils.toString(ret);
	}

	@Override
	public String set(final int index, final String element) {
		final byte[] temp = StringUtils.toBytes(element);

		final int offset = this.offsets.get(index);
		final int end;
		if (index + 1 == this.size) {
			end = this.bytes.size();
		} else {
			end = this.offsets.get(index + 1);
		}

		// The old value must be read while offsets still hold start positions; once
		// offsetsToLengths runs, get would read wrong ranges.
		final String oldElement = this.get(index);
		// Offsets become lengths so bytes can be removed and inserted without shifting every later
		// offset. The new length then replaces the old one, and the starts are rebuilt.
		this.offsetsToLengths();

		this.bytes.removeRange(offset, end);

		this.bytes.addAll(offset, temp);

		this.offsets.set(index, temp.length);

		this.lengthsToOffset();

		return oldElement;
	}

	@Override
	public void removeRange(final int fromIndex, final int toIndex) {
		// AbstractList removes the elements one at a time through its list iterator, and each
		// removal goes through remove(int).
		super.removeRange(fromIndex, toIndex);
	}

	@Override
	public String remove(final int i) {
		final String ret = this.get(i);

		final int offset = this.offsets.get(i);
		final int nextOffset;
		if (i + 1 == this.size) {
			nextOffset = this.bytes.size();
		} else {
			nextOffset = this.offsets.get(i + 1);
		}

		this.offsetsToLengths();

		this.bytes.removeRange(offset, nextOffset);

		// Dropping the removed element's length keeps the sum of lengths equal to bytes.size(),
		// which lengthsToOffset relies on.
		this.offsets.remove(i);

		this.lengthsToOffset();

		this.size--;

		return ret;
	}

	@Override
	public boolean remove(final Object o) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Returns all bytes in this {@link StringArrayList}.
	 * 
	 * @return Get byte array of this {@link StringArrayList}
	 */
	public byte[] getBytes() {
		return this.bytes.toArray();
	}

	/**
	 * Returns all offsets in this {@link StringArrayList}.
	 * 
	 * @return Array of offsets in this {@link StringArrayList}
	 */
	public int[] getOffsets() {
		return this.offsets.toArray();
	}

	/**
	 * Produces an array of {@link String}s as they are represented in the backing {@link ByteArrayList}.
	 * 
	 * @return Array of strings in which this {@link StringArrayList} is associated
	 */
	@Override
	public String[] toArray() {
		final String[] ret = new String[this.size];
		int i = 0;
		// Each element is decoded from bytes as it is reached, so every call builds new strings.
		for (final String s : this) {
			ret[i++] = s;
		}
		return ret;
	}

	/**
	 * The conversion must run front to back, because offsets.get(i + 1) must still be a start when
	 * element i is converted. For example, offsets [0, 3] with 5 bytes become lengths [3, 2].
	 */
	private void offsetsToLengths() {
		final int bytesLength = this.bytes.size();
		for (int i = 0; i < this.offsets.size(); i++) {
			final int actual = this.offsets.get(i);
			final int next;
			if (i + 1 == this.offsets.size()) {
				next = bytesLength;
			} else {
				next = this.offsets.get(i + 1);
			}
			this.offsets.set(i, next - actual);
		}
	}

	/**
	 * The conversion runs back to front. The last start is bytes.size() minus its length, and each
	 * earlier start is the next start minus its own length, so lengths [3, 2] with 5 bytes give
	 * [0, 3]. bytes must already hold exactly the sum of the lengths.
	 */
	private void lengthsToOffset() {
		final int bytesLength = this.bytes.size();
		for (int i = this.offsets.size() - 1; i >= 0; i--) {
			final int actual = this.offsets.get(i);
			final int last;
			if (i == this.offsets.size() - 1) {
				last = bytesLength;
			} else {
				last = this.offsets.get(i + 1);
			}
			this.offsets.set(i, last - actual);
		}
	}
}
