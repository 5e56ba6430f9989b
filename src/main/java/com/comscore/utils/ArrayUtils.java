package com.comscore.utils;

import com.comscore.collections.dds.array.StringArrayList;

import java.util.Collection;

/**
 * Conversions of collections to primitive arrays, and order checks.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Converts a collection of {@link Byte}s to a byte array.
	 * 
	 * @param c
	 *            Collection to convert
	 * @return Array with the values of the collection, in its order
	 */
	public static byte[] convertByteCollectionToPrimitiveByteArray(final Collection<?> c) {
		final byte[] ret = new byte[c.size()];
		int i = 0;
		for (final Object o : c) {
			ret[i++] = (Byte) o;
		}
		return ret;
	}

	/**
	 * Converts a collection of {@link Integer}s to an int array.
	 * 
	 * @param c
	 *            Collection to convert
	 * @return Array with the values of the collection, in its order
	 */
	public static int[] convertIntegerCollectionToPrimitiveArray(final Collection<?> c) {
		final int[] ret = new int[c.size()];
		int i = 0;
		for (final Object o : c) {
			ret[i++] = (Integer) o;
		}
		return ret;
	}

	/**
	 * Converts a collection of {@link Long}s to a long array.
	 * 
	 * @param c
	 *            Collection to convert
	 * @return Array with the values of the collection, in its order
	 */
	public static long[] convertLongCollectionToPrimitiveLongArray(final Collection<?> c) {
		final long[] ret = new long[c.size()];
		int i = 0;
		for (final Object o : c) {
			ret[i++] = (Long) o;
		}
		return ret;
	}

	/**
	 * Checks whether a list is sorted in {@link String#compareTo(String)} order.
	 * 
	 * @param list
	 *            List to check
	 * @return true if no element is greater than the next one
	 */
	public static boolean isSorted(final StringArrayList list) {
		for (int i = 1; i < list.size(); i++) {
			if (list.get(i - 1).compareTo(list.get(i)) > 0) {
				return false;
			}
		}
		return true;
	}
}
