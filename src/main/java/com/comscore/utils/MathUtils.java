package com.comscore.utils;

/**
 * Sizes of packed elements.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * Gets the bits needed to hold a value.
	 * 
	 * @param maxValue
	 *            Greatest value to hold
	 * @return Number of bits, at least 1
	 */
	public static long getBitsPerElement(final long maxValue) {
		return Math.max(1, Long.SIZE - Long.numberOfLeadingZeros(maxValue));
	}

	/**
	 * Gets the bytes needed to hold a number of bits.
	 * 
	 * @param bits
	 *            Number of bits
	 * @return Number of bytes, from 1 to 8
	 */
	public static int getBytesPerElement(final long bits) {
		return (int) Math.min(Long.BYTES, Math.max(1, (bits + Byte.SIZE - 1) / Byte.SIZE));
	}
}
