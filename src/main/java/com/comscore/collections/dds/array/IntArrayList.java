package com.comscore.collections.dds.array;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable list of primitive ints, without boxing.
 */
public class IntArrayList implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SIZE = 10;

	private static final int ENSURE_CAPACITY_MULT = 3;

	private static final int ENSURE_CAPACITY_DIV = 2;

	private final int initialCapacity;

	private int size;

	private int[] intArray;

	/**
	 * Construct an empty array list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            Initial capacity size
	 * @throws IllegalArgumentException
	 *             If size is less than zero
	 */
	public IntArrayList(final int initialCapacity) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		}
		this.initialCapacity = initialCapacity;
		this.size = 0;
		this.intArray = new int[initialCapacity];
	}

	/**
	 * Construct an empty array list with initial default capacity.
	 */
	public IntArrayList() {
		this(DEFAULT_SIZE);
	}

	/**
	 * Trim the size of the array to the current array length
	 * 
	 * Use this operation to minimize the storage of object
	 */
	public void trimToSize() {
		if (this.size < this.intArray.length) {
			this.intArray = Arrays.copyOf(this.intArray, this.size);
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacity(final int minCapacity) {
		final int oldCapacity = this.intArray.length;
		if (minCapacity > oldCapacity) {
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.intArray = Arrays.copyOf(this.intArray, newCapacity);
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
	public void add(final int element) {
		this.ensureCapacity(this.size + 1);
		this.intArray[this.size++] = element;
	}

	/**
	 * Add all elements of the array in the end of this list
	 * 
	 * @param a
	 *            Elements to be added
	 * @return true If the list changed
	 */
	public boolean addAll(final int[] a) {
		this.ensureCapacity(this.size + a.length);
		System.arraycopy(a, 0, this.intArray, this.size, a.length);
		this.size += a.length;
		return a.length != 0;
	}

	/**
	 * @param index
	 *            Position of the element
	 * @return The element in the position given
	 */
	public int get(final int index) {
		this.rangeCheck(index);
		return this.intArray[index];
	}

	/**
	 * Replace the element in the position given
	 * 
	 * @param index
	 *            Position of the element
	 * @param element
	 *            New element
	 * @return The element that was in the position
	 */
	public int set(final int index, final int element) {
		this.rangeCheck(index);
		final int ret = this.intArray[index];
		this.intArray[index] = element;
		return ret;
	}

	/**
	 * Remove an element from this list in the position given
	 * 
	 * @param index
	 *            Position of the element that will be removed
	 * @return Element removed
	 */
	public int remove(final int index) {
		this.rangeCheck(index);
		final int oldValue = this.intArray[index];
		this.removeRange(index, index + 1);
		return oldValue;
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
		System.arraycopy(this.intArray, toIndex, this.intArray, fromIndex, this.size - toIndex);
		this.size -= toIndex - fromIndex;
	}

	/**
	 * Remove all elements of this list
	 */
	public void clear() {
		this.size = 0;
		this.intArray = new int[this.initialCapacity];
	}

	/**
	 * @return An array with the elements of this list
	 */
	public int[] toArray() {
		return Arrays.copyOf(this.intArray, this.size);
	}

	/**
	 * Convert this list in integer array.
	 * 
	 * @param a
	 *            An array that can be an optimized size buffer to use in this
	 *            operation (this is the result if there is enough space)
	 * @return An array of integers with the data of this list
	 */
	public int[] toArray(final int[] a) {
		if (a.length < this.size) {
			return this.toArray();
		}
		System.arraycopy(this.intArray, 0, a, 0, this.size);
		if (a.length > this.size) {
			a[this.size] = Integer.MIN_VALUE;
		}
		return a;
	}

	/**
	 * Copy the elements from the position given into the start of an array
	 * 
	 * @param dest
	 *            Array where the elements are copied
	 * @param from
	 *            Index of the first element copied
	 * @param length
	 *            Number of elements copied
	 */
	public void toArrayRange(final int[] dest, final int from, final int length) {
		if (from < 0 || length < 0 || from + length > this.size) {
			throw new IndexOutOfBoundsException("From index: " + from + ", to index: " + (from + length) + ", Size: " + this.size);
		}
		System.arraycopy(this.intArray, from, dest, 0, length);
	}

	/**
	 * Checks if the given index is in range. If not, throws an appropriate
	 * runtime exception.
	 */
	private void rangeCheck(final int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
	}
}
