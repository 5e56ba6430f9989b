package com.comscore.collections.dds.array;

import com.comscore.utils.ArrayUtils;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * Elements live in exactly one backing array, chosen from the type argument. Byte, Integer and
 * Long lists keep unboxed primitives, and any other type uses an Object array. Only the chosen
 * array is ever allocated, so every operation switches on the same type.
 */
public abstract class CSArrayList<E> extends AbstractList<E> implements List<E>, RandomAccess, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private enum Type {
		BYTE, INT, LONG, OBJ
	}

	private static final int DEFAULT_SIZE = 10;

	private static final int ENSURE_CAPACITY_MULT = 3;

	private static final int ENSURE_CAPACITY_DIV = 2;

	private final Type initialized;

	private int initialCapacity;

	private int size;

	private byte[] byteArray;

	private int[] intArray;

	private long[] longArray;

	private Object[] objectArray;

	/**
	 * Construct an empty array list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            Initial capacity size
	 * @throws IllegalArgumentException
	 *             If size is less than zero
	 */
	public CSArrayList(final int initialCapacity) {
		super();
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		}
		this.initialCapacity = initialCapacity;
		this.size = 0;
		// The element type comes from the concrete subclass's declaration. That subclass must
		// extend CSArrayList directly with a concrete argument such as Integer, or getGenericClass
		// cannot read the intended type.
		final Class<E> cls = this.getGenericClass();
		if (cls == Byte.class) {
			this.initialized = Type.BYTE;
		} else if (cls == Integer.class) {
			this.initialized = Type.INT;
		} else if (cls == Long.class) {
			this.initialized = Type.LONG;
		} else {
			this.initialized = Type.OBJ;
		}
		this.init();
	}

	/**
	 * Construct an empty array list with initial default capacity.
	 */
	public CSArrayList() {
		this(DEFAULT_SIZE);
	}

	/** Body for initialization */
	private void init() {
		switch (this.initialized) {
			case BYTE:
				this.byteArray = new byte[this.initialCapacity];
				break;
			case INT:
				this.intArray = new int[this.initialCapacity];
				break;
			case LONG:
				this.longArray = new long[this.initialCapacity];
				break;
			default:
				this.objectArray = new Object[this.initialCapacity];
				break;
		}
	}

	/**
	 * Gets the class of the generic data.
	 * 
	 * @return Data class.
	 */
	@SuppressWarnings("unchecked")
	private Class<E> getGenericClass() {
		// This works only because the type argument is fixed in a class declaration. A raw
		// subclass, whose superclass is not a ParameterizedType, makes this cast throw
		// ClassCastException.
		return (Class<E>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Trim the size of the array to the current array length
	 * 
	 * Use this operation to minimize the storage of object
	 */
	public void trimToSize() {
		// modCount is bumped even when nothing is trimmed. After trimming an empty list the
		// capacity is 0, and the next add grows it to 1.
		this.modCount++;
		switch (this.initialized) {
			case BYTE:
				if (this.size < this.byteArray.length) {
					this.byteArray = Arrays.copyOf(this.byteArray, this.size);
				}
				break;
			case INT:
				if (this.size < this.intArray.length) {
					this.intArray = Arrays.copyOf(this.intArray, this.size);
				}
				break;
			case LONG:
				if (this.size < this.longArray.length) {
					this.longArray = Arrays.copyOf(this.longArray, this.size);
				}
				break;
			default:
				if (this.size < this.objectArray.length) {
					this.objectArray = Arrays.copyOf(this.objectArray, this.size);
				}
				break;
		}
	}

	/**
	 * Increase the size of the array if need it (if {@code minCapacity} is
	 * greater as array length)
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected
	 */
	public void ensureCapacity(final int minCapacity) {
		switch (this.initialized) {
			case BYTE:
				this.ensureCapacityByte(minCapacity);
				break;
			case INT:
				this.ensureCapacityInt(minCapacity);
				break;
			case LONG:
				this.ensureCapacityLong(minCapacity);
				break;
			default:
				this.ensureCapacityObject(minCapacity);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	public int size() {
		return this.size;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractCollection#isEmpty()
	 */
	public boolean isEmpty() {
		return this.size == 0;
	}

	/**
	 * Convert this ist in integer array.
	 * 
	 * @param a
	 *            An array that can be an optimized size buffer to use in this
	 *            operation (this is the result if there is enough space)
	 * @return An array of integers with the data of this list
	 */
	public int[] toArray(final int[] a) {
		int[] ret = a;
		switch (this.initialized) {
			case BYTE:
				throw new UnsupportedOperationException("Not yet implemented");
			case INT:
				if (a.length < this.size) {
					// Make a new array of a's runtime type, but my contents:
					ret = Arrays.copyOf(this.intArray, this.size);
				} else {
					System.arraycopy(this.intArray, 0, a, 0, this.size);
					if (a.length > this.size) {
						// Like Collection.toArray(T[]), a larger buffer gets a marker right after
						// the last element. MIN_VALUE takes the place null has for object arrays,
						// and it cannot be told apart from a stored MIN_VALUE.
						a[this.size] = Integer.MIN_VALUE;
					}
				}
				return ret;
			case LONG:
				if (a.length < this.size) {
					// Make a new array of a's runtime type, but my contents:
					final int[] newInt = new int[this.size];
					for (int i = 0; i < newInt.length; i++) {
						// Each long is narrowed to its low 32 bits; for example, 4294967297L
						// becomes 1.
						newInt[i] = (int) this.longArray[i];
					}
					return newInt;
				} else {
					for (int i = 0; i < this.size; i++) {
						a[i] = (int) this.longArray[i];
					}
					if (a.length > this.size) {
						a[this.size] = Integer.MIN_VALUE;
					}
				}
				return a;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}
	}

	/**
	 * Convert this ist in long array
	 * 
	 * @param a
	 *            An array that can be an optimized size buffer to use in this
	 *            operation (this is the result if there is enough space)
	 * @return An array of integers with the data of this list
	 */
	public long[] toArray(final long[] a) {
		// Only long lists can be copied out as long[]; every other type throws.
		if (this.initialized != Type.LONG) {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		long[] ret = a;
		if (a.length < this.size) {
			// Make a new array of a's runtime type, but my contents:
			ret = Arrays.copyOf(this.longArray, this.size);
		} else {
			System.arraycopy(this.longArray, 0, a, 0, this.size);
			if (a.length > this.size) {
				a[this.size] = Long.MIN_VALUE;
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractCollection#add(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	public boolean add(final E element) {
		this.ensureCapacity(this.size + 1); // Increments modCount!!
		switch (this.initialized) {
			case BYTE:
				// In the primitive cases the element is unboxed, so a null element throws
				// NullPointerException. Only the object case accepts null.
				this.byteArray[this.size++] = (byte) element;
				break;
			case INT:
				this.intArray[this.size++] = (int) element;
				break;
			case LONG:
				this.longArray[this.size++] = (long) element;
				break;
			default:
				this.objectArray[this.size++] = element;
				break;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public E set(final int index, final E element) {
		Object ret = null;
		this.rangeCheck(index);

		this.ensureCapacity(index);
		this.modCount--; // set is no structural change: undo ensureCapacity's modCount++
		switch (this.initialized) {
			case BYTE:
				ret = this.byteArray[index];
				this.byteArray[index] = (byte) element;
				break;
			case INT:
				ret = this.intArray[index];
				this.intArray[index] = (int) element;
				break;
			case LONG:
				ret = this.longArray[index];
				this.longArray[index] = (long) element;
				break;
			default:
				ret = this.objectArray[index];
				this.objectArray[index] = element;
				break;
		}
		return (E) ret;
	}

	@SuppressWarnings("unchecked")
	public E get(final int index) {
		this.rangeCheck(index);
		switch (this.initialized) {
			case BYTE:
				return (E) (Byte) this.byteArray[index];
			case INT:
				return (E) (Integer) this.intArray[index];
			case LONG:
				return (E) (Long) this.longArray[index];
			default:
				return (E) this.objectArray[index];
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacityByte(final int minCapacity) {
		// modCount changes on every call, whether or not the array grows, so add and every addAll
		// count as structural changes.
		this.modCount++;
		final int oldCapacity = this.byteArray.length;
		if (minCapacity > oldCapacity) {
			// Growth is 1.5 times plus one: capacity 10 becomes 16, and 0 becomes 1. If
			// oldCapacity * 3 overflows, the result is negative and minCapacity is used instead.
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.byteArray = Arrays.copyOf(this.byteArray, newCapacity);
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacityInt(final int minCapacity) {
		this.modCount++;
		final int oldCapacity = this.intArray.length;
		if (minCapacity > oldCapacity) {
			// Same growth rule as ensureCapacityByte.
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.intArray = Arrays.copyOf(this.intArray, newCapacity);
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacityLong(final int minCapacity) {
		this.modCount++;
		final int oldCapacity = this.longArray.length;
		if (minCapacity > oldCapacity) {
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.longArray = Arrays.copyOf(this.longArray, newCapacity);
		}
	}

	/**
	 * Increase the capacity of this as need.
	 * 
	 * @param minCapacity
	 *            Minimum capacity expected for this list
	 */
	private void ensureCapacityObject(final int minCapacity) {
		this.modCount++;
		final int oldCapacity = this.objectArray.length;
		if (minCapacity > oldCapacity) {
			int newCapacity = (oldCapacity * ENSURE_CAPACITY_MULT) / ENSURE_CAPACITY_DIV + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			this.objectArray = Arrays.copyOf(this.objectArray, newCapacity);
		}
	}

	/**
	 * Add all object of the list to this list in the end of the current list
	 * 
	 * @param c
	 *            Objects to be added
	 * @return true If the list belongs
	 */
	public boolean addAll(final Collection<? extends E> c) {
		final int numNew;
		switch (this.initialized) {
			case BYTE:
				// The collection is converted to a primitive array first, so capacity grows once
				// for the whole batch. The result is true only when at least one element was
				// added.
				final byte[] a_byte = ArrayUtils.convertByteCollectionToPrimitiveByteArray(c);
				numNew = a_byte.length;
				this.ensureCapacity(this.size + numNew); // Increments modCount

				System.arraycopy(a_byte, 0, this.byteArray, this.size, numNew);
				this.size += numNew;
				return numNew != 0;
			case INT:
				final int[] a_int = ArrayUtils.convertIntegerCollectionToPrimitiveArray(c);
				numNew = a_int.length;
				this.ensureCapacity(this.size + numNew); // Increments modCount

				System.arraycopy(a_int, 0, this.intArray, this.size, numNew);
				this.size += numNew;
				return numNew != 0;
			case LONG:
				final long[] a_long = ArrayUtils.convertLongCollectionToPrimitiveLongArray(c);
				numNew = a_long.length;
				this.ensureCapacity(this.size + numNew); // Increments modCount

				System.arraycopy(a_long, 0, this.longArray, this.size, numNew);
				this.size += numNew;
				return numNew != 0;
			default:
				final Object[] a_obj = c.toArray();
				numNew = a_obj.length;
				this.ensureCapacity(this.size + numNew); // Increments modCount

				System.arraycopy(a_obj, 0, this.objectArray, this.size, numNew);
				this.size += numNew;
				return numNew != 0;
		}
	}

	/**
	 * Add all object of the list to this list in the end of the list
	 * 
	 * @param a
	 *            Objects to be added
	 * @return true If the list belongs
	 */
	public boolean addAll(final int[] a) {
		final int numNew;
		if (this.initialized == Type.INT) {
			// Only int lists take an int[]; a long list must use addAll(long[]).
			numNew = a.length;
			this.ensureCapacity(this.size + numNew); // Increments modCount

			System.arraycopy(a, 0, this.intArray, this.size, numNew);
			this.size += numNew;
			return numNew != 0;
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}
	}

	/**
	 * Add all object of the list to this list in the end of the list
	 * 
	 * @param a
	 *            Objects to be added
	 * @return true If the list belongs
	 */
	public boolean addAll(final long[] a) {
		final int numNew;
		if (this.initialized == Type.LONG) {
			numNew = a.length;
			this.ensureCapacity(this.size + numNew); // Increments modCount

			System.arraycopy(a, 0, this.longArray, this.size, numNew);
			this.size += numNew;
			return numNew != 0;
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}
	}

	/**
	 * Checks if the given index is in range. If not, throws an appropriate
	 * runtime exception. This method does *not* check if the index is negative:
	 * It is always used immediately prior to an array access, which throws an
	 * ArrayIndexOutOfBoundsException if index is negative.
	 */
	private void rangeCheck(final int index) {
		if (index >= this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.AbstractCollection#clear()
	 */
	public void clear() {
		this.modCount++;
		this.size = 0;
		// Fresh arrays of the initial capacity replace the old ones instead of being zeroed, so
		// capacity gained by growth is released.
		this.init();
	}

	/**
	 * Remove an object from this list in the position given
	 * 
	 * @param index
	 *            Position of the object that will be removed
	 * @return Object removed
	 */
	@SuppressWarnings("unchecked")
	public E remove(final int index) {
		this.rangeCheck(index);

		this.modCount++;
		Object oldValue = null;
		int numMoved = 0;
		switch (this.initialized) {
			case BYTE:
				oldValue = this.byteArray[index];
				numMoved = this.size - index - 1;
				if (numMoved > 0) {
					System.arraycopy(this.byteArray, index + 1, this.byteArray, index, numMoved);
				}
				// The vacated last slot is reset, so the array past size holds only zeros.
				this.byteArray[--this.size] = 0;
				break;
			case INT:
				oldValue = this.intArray[index];
				numMoved = this.size - index - 1;
				if (numMoved > 0) {
					System.arraycopy(this.intArray, index + 1, this.intArray, index, numMoved);
				}
				this.intArray[--this.size] = 0;
				break;
			case LONG:
				oldValue = this.longArray[index];
				numMoved = this.size - index - 1;
				if (numMoved > 0) {
					System.arraycopy(this.longArray, index + 1, this.longArray, index, numMoved);
				}
				this.longArray[--this.size] = 0;
				break;
			default:
				oldValue = this.objectArray[index];
				numMoved = this.size - index - 1;
				if (numMoved > 0) {
					System.arraycopy(this.objectArray, index + 1, this.objectArray, index, numMoved);
				}
				this.objectArray[--this.size] = null; // Let gc do its work
				break;
		}
		return (E) oldValue;
	}

	public void removeRange(final int fromIndex, final int toIndex) {
		// fromIndex is checked only for a non-empty range, so fromIndex == toIndex == size is
		// accepted and changes nothing.
		if (fromIndex < toIndex) {
			this.rangeCheck(fromIndex);
		}

		if (toIndex < fromIndex || toIndex > this.size) {
			throw new IndexOutOfBoundsException("From index: " + fromIndex + ", To index: " + toIndex + ", Size: " + this.size);
		}
		this.modCount++;
		final int numMoved;
		final int newSize;
		switch (this.initialized) {
			case BYTE:
				numMoved = this.size - toIndex;
				if (numMoved > 0) {
					System.arraycopy(this.byteArray, toIndex, this.byteArray, fromIndex, numMoved);
				}

				// Slots from newSize up to the old size are cleared as size drops. For example,
				// size 10 with range [2, 5) moves 5 elements down and clears slots 9, 8 and 7.
				newSize = this.size - (toIndex - fromIndex);
				while (this.size != newSize) {
					this.byteArray[--this.size] = 0;
				}
				break;
			case INT:
				numMoved = this.size - toIndex;
				if (numMoved > 0) {
					System.arraycopy(this.intArray, toIndex, this.intArray, fromIndex, numMoved);
				}

				newSize = this.size - (toIndex - fromIndex);
				while (this.size != newSize) {
					this.intArray[--this.size] = 0;
				}
				break;
			case LONG:
				numMoved = this.size - toIndex;
				if (numMoved > 0) {
					System.arraycopy(this.longArray, toIndex, this.longArray, fromIndex, numMoved);
				}

				newSize = this.size - (toIndex - fromIndex);
				while (this.size != newSize) {
					this.longArray[--this.size] = 0;
				}
				break;
			default:
				numMoved = this.size - toIndex;
				if (numMoved > 0) {
					System.arraycopy(this.objectArray, toIndex, this.objectArray, fromIndex, numMoved);
				}

				// Let gc do its work
				newSize = this.size - (toIndex - fromIndex);
				while (this.size != newSize) {
					this.objectArray[--this.size] = 0;
				}
				break;
		}
	}

	/**
	 * Convert this in and array of Strings from the start position and the size
	 * provided
	 * 
	 * @param from
	 *            Index from where will be copied
	 * @param size
	 *            Size of the array to be copied
	 * @return The array copied
	 */
	public String[] toArrayRange(final int from, final int size) {
		String[] ret = null;
		switch (this.initialized) {
			case BYTE:
				throw new UnsupportedOperationException("Not yet implemented");
			case INT:
				throw new UnsupportedOperationException("Not yet implemented");
			case LONG:
				throw new UnsupportedOperationException("Not yet implemented");
			default:
				// Only object lists can be copied out as strings. The range [from, from + size)
				// must lie inside the list, and every element in it must be a String, or the copy
				// into String[] throws ArrayStoreException.
				this.rangeCheck(from);
				if (from + size > this.size) {
					throw new IndexOutOfBoundsException("From index: " + from + ", to index: " + (from + size) + ", Size: " + this.size);
				}
				ret = Arrays.copyOfRange(this.objectArray, from, from + size, String[].class);
				break;
		}
		return ret;
	}
}
