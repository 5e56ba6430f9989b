/*
 * Stores a fixed number of integer values in a BigArray, each as a big-endian run of bytes whose
 * width is derived from the largest allowed value. Each constructor fixes maxValue, bits and bytes
 * once; put encodes a value into the scratch buffer arr and passes it to bigArray.add, while get
 * and getInt read it back by position. Writes above maxValue are rejected.
 */
package com.comscore.collections.cds.array;

import com.comscore.utils.MathUtils;

/**
 * Array of values packed into the fewest bytes per element that fit the maximum value.
 */
public class EArray {
	private final BigArray bigArray;
	
	private final long elements;
	private long maxValue;
	
	private final long bits;
	private final int bytes;
	
	/**
	 * Scratch buffer exactly bytes long, reused by every put and read on this instance.
	 */
	private byte[] arr;	
	
	public EArray(long maxValue, long elements) throws Exception {
		this.maxValue = maxValue;
		this.elements = elements;
		
		this.bits = MathUtils.getBitsPerElement(maxValue);
		this.bytes = MathUtils.getBytesPerElement(bits);
		
		this.arr = new byte[bytes];
		
		bigArray = new BigArray(bytes, elements);
	} 
	
	public EArray(int[] arr) throws Exception {
		// Scans for the largest element so the byte width fits every value; an empty array keeps
		// Integer.MIN_VALUE as the maximum.
		this.maxValue = Integer.MIN_VALUE;
		
		this.elements = arr.length;
		
		for (int ix = 0; ix < elements; ix++) {
			if (this.maxValue < arr[ix]) {
				this.maxValue = arr[ix];
			}
		}
		
		this.bits = MathUtils.getBitsPerElement(maxValue);
		this.bytes = MathUtils.getBytesPerElement(bits);
		
		this.bigArray = new BigArray(bytes, elements);
		
		this.arr = new byte[bytes];		
		for (int ix = 0; ix < elements; ix++) {
			put(ix, arr[ix]);
		}
	}
	
	public EArray(long[] arr) throws Exception {
		this.maxValue = Long.MIN_VALUE;
		
		this.elements = arr.length;
		
		for (int ix = 0; ix < elements; ix++) {
			if (this.maxValue < arr[ix]) {
				this.maxValue = arr[ix];
			}
		}
		
		this.bits = MathUtils.getBitsPerElement(maxValue);
		this.bytes = MathUtils.getBytesPerElement(bits);
		
		this.bigArray = new BigArray(bytes, elements);
		
		this.arr = new byte[bytes];		
		for (int ix = 0; ix < elements; ix++) {
			put(ix, arr[ix]);
		}
	}
	
	public final void put(long position, int e) {
		valueCheck(e);
		
		// Fills from the last byte backwards, so the low byte lands last: with two bytes, 300
		// becomes {0x01, 0x2C}.
		for (int ix = arr.length - 1; ix >= 0; ix--) {
			arr[ix] = (byte) (e  & 0xFF);
			e >>>= 8;
		}
		
		bigArray.add(position, arr);
	}
	
	public final void put(long position, long e) {		
		valueCheck(e);
		
		for (int ix = arr.length - 1; ix >= 0; ix--) {
			arr[ix] = (byte) ((e  & 0xFF));
			e >>>= 8;
		}
		
		bigArray.add(position, arr);
	}
	
	public long get(long position) {		
		return bigArray.get(position, arr);
	}
	
	public int getInt(long position) {
		// An element wider than four bytes cannot fit an int, so such arrays must use get.
		if (bytes > Integer.BYTES) 
			throw new RuntimeException("Can't return an int from a EArray<long>");
		
		arr = bigArray.get(position);
		
		int ans = 0;
		for (int ix = 0; ix < bytes; ix++) {
			// Reassembles the bytes put wrote: {0x01, 0x2C} gives (1 << 8) | 44 = 300; & 0xFF
			// stops each byte from sign-extending.
			ans = (ans << 8) | (arr[ix] & 0xFF);
		}
		return ans;
	} 
	
	public long size() {
		return elements;
	}
	
	private void valueCheck(long value) {
		// Only the upper bound set at construction is checked.
		if (value > maxValue) 
			throw new RuntimeException("Max value possible: " + maxValue);
	}
	
	public long getBits() {
		return bits;
	}
	
	public int getBytes() {
		return bytes;
	}
	
	public long getMaxValue() {
		return maxValue;
	}
}
