package com.comscore.collections.dds.array;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable list of primitive bytes, without boxing.
 */
public class ByteArrayList implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SIZE = 10;

	private static final int ENSURE_CAPACITY_MULT = 3;

	private static final int ENSURE_CAPACITY_DIV = 2;

	private final int initialCapacity;

	private int size;

	private byte[] byteArray;

	/**
	 * Construct an empty array list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            Initial capacity size
	 * @throws IllegalArgumentException
	 *             If size is less than zero
	 */
	public ByteArrayList(final int initialCapacity) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		}
		this.initialCapacity = initialCapacity;
		this.size = 0;
		this.byteArray = new byte[initialCapacity];
	}

	/**
	 * Construct an empty array list with initial default capacity.
	 */
	public ByteArrayList() {
		this(DEFAULT_SIZE);
	}

	/**
	 * Trim the size of the array to the current array length
	 * 
	 * Use this operation to minimize the storage of object
	 */
	public void trimToSize() {
		if (this.size < this.byteArray.length) {
			this.byteArray = Arrays.copyOf(this.byteArray, this.size);
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacity(final int minCapacity) {
		final int oldCapacity = this.byteArray.length;
		if (minCapacity > oldCapacity) {
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.byteArray = Arrays.copyOf(this.byteArray, newCapacity);
		}
	}

	/**
	 * @return Number of elements in this list
	 */
	public int size() {
		return this.size;
	}

	/**
	 * Add an element in the end of this list
	 * 
	 * @param element
	 *            Element to be added
	 */
	public void add(final byte element) {
		this.ensureCapacity(this.size + 1);
		this.byteArray[this.size++] = element;
	}

	/**
	 * Add all elements of the array in the end of this list
	 * 
	 * @param a
	 *            Elements to be added
	 * @return true If the list changed
	 */
	public boolean addAll(final byte[] a) {
		return this.addAll(this.size, a);
	}

	/**
	 * Insert all elements of the array in the position given, moving the
	 * following elements after them
	 * 
	 * @param index
	 *            Position where the first element is inserted
	 * @param a
	 *            Elements to be inserted
	 * @return true If the list changed
	 */
	public boolean addAll(final int index, final byte[] a) {
		if (index < 0 || index > this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
		this.ensureCapacity(this.size + a.length);
		System.arraycopy(this.byteArray, index, this.byteArray, index + a.length, this.size - index);
		System.arraycopy(a, 0, this.byteArray, index, a.length);
		this.size += a.length;
		return a.length != 0;
	}

	/**
	 * @param index
	 *            Position of the element
	 * @return The element in the position given
	 */
	public byte get(final int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
		return this.byteArray[index];
	}

	/**
	 * @param offset
	 *            Index of the first element
	 * @param length
	 *            Number of elements
	 * @return An array with the elements of the range given
	 */
	public byte[] get(final int offset, final int length) {
		if (offset < 0 || length < 0 || offset + length > this.size) {
			throw new IndexOutOfBoundsException("From index: " + offset + ", to index: " + (offset + length) + ", Size: " + this.size);
		}
		return Arrays.copyOfRange(this.byteArray, offset, offset + length);
	}

	/**
	 * Remove the elements from {@code fromIndex}, inclusive, to {@code toIndex}, exclusive
	 * 
	 * @param fromIndex
	 *            Index of the first element removed
	 * @param toIndex
	 *            Index after the last element removed
	 */
	public void removeRange(final int fromIndex, final int toIndex) {
		if (fromIndex < 0 || toIndex < fromIndex || toIndex > this.size) {
			throw new IndexOutOfBoundsException("From index: " + fromIndex + ", To index: " + toIndex + ", Size: " + this.size);
		}
		System.arraycopy(this.byteArray, toIndex, this.byteArray, fromIndex, this.size - toIndex);
		this.size -= toIndex - fromIndex;
	}

	/**
	 * Remove all elements of this list
	 */
	public void clear() {
		this.size = 0;
		this.byteArray = new byte[this.initialCapacity];
	}

	/**
	 * @return An array with the elements of this list
	 */
	public byte[] toArray() {
		return Arrays.copyOf(this.byteArray, this.size);
	}
}
