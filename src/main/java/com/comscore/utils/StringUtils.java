package com.comscore.utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between {@link String}s and bytes, one byte per character (ISO-8859-1), so that the byte count of a
 * string equals its character count.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Converts a string to its bytes, one per character.
	 * 
	 * @param string
	 *            String to convert
	 * @return The bytes of the string
	 */
	public static byte[] toBytes(final String string) {
		return string.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Converts bytes, one per character, to a string.
	 * 
	 * @param bytes
	 *            Bytes to convert
	 * @return The string of the bytes
	 */
	public static String toString(final byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Converts a range of bytes, one per character, to a string.
	 * 
	 * @param bytes
	 *            Bytes to convert
	 * @param offset
	 *            Index of the first byte
	 * @param length
	 *            Number of bytes
	 * @return The string of the range
	 */
	public static String toString(final byte[] bytes, final int offset, final int length) {
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}
}
