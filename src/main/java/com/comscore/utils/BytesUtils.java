package com.comscore.utils;

/**
 * Conversions between bytes and ints.
 */
public final class BytesUtils {

	private static final int BYTE_MASK = 0xFF;

	private BytesUtils() {
	}

	/**
	 * Reads a byte as unsigned.
	 * 
	 * @param b
	 *            Byte to read
	 * @return Its value from 0 to 255
	 */
	public static int unsignedByteToInt(final byte b) {
		return b & BYTE_MASK;
	}

	/**
	 * Splits an int into four bytes, the most significant first.
	 * 
	 * @param value
	 *            Value to split
	 * @return The four bytes of the value
	 */
	public static byte[] getBytesFromInt(final int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Joins four bytes, the most significant first, into an int.
	 * 
	 * @return The value of the four bytes
	 */
	public static int getIntFromBytes(final byte b0, final byte b1, final byte b2, final byte b3) {
		return (b0 & BYTE_MASK) << 24 | (b1 & BYTE_MASK) << 16 | (b2 & BYTE_MASK) << 8 | (b3 & BYTE_MASK);
	}
}
