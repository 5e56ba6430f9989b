package com.comscore.collections.cds.array;

import java.io.Serializable;

public class BigArray implements Serializable{
	private static final long serialVersionUID = 5968279164154575722L;
		
	private final ByteArray byteArray;
	
	private final long elements;
	private final long bytesPerElement;	
	private final long bytesNeeded;
	
	public BigArray(int bytesPerElement, long elements) throws Exception {
		this.elements = elements;
		this.bytesPerElement = bytesPerElement;
		
		bytesNeeded = elements * bytesPerElement;
		byteArray = new ByteArray(bytesNeeded);
	}
	
	/**
	 * Writes the specified element at the given position.
	 *
	 * @param position index of the element to be written
	 * @param b bytes to be saved
	 * @return <tt>true</tt> if the bytes were written, <tt>false</tt> if b is null or b.length != bytesPerElement
	 * @throws ArrayIndexOutOfBoundsException if the specified index is out of range
	 *         (<tt>index < 0 || index >= size()</tt>)
	 */
	public boolean add(long position, byte[] b) {
		rangeCheck(elements, position);
		
		if (b == null)
			return false;
		
		if (b.length != bytesPerElement)
			return false;
					
		long realPos = position * bytesPerElement;
		
		for (int i = 0; i < b.length; i++) 
			byteArray.set(realPos + i, b[i]);
		
		return true;
	}
	
	/**
	 * Returns the bytes of the element at the specified position.
	 * <p> Note that this allocates a new array of bytesPerElement bytes on every call.
	 *
	 * @param pos index of the element
	 * @return the bytesPerElement bytes of the element
	 * @throws ArrayIndexOutOfBoundsException if the specified index is out of range
	 *         (<tt>index < 0 || index >= size()</tt>)
	 */
	public byte[] get(long pos) {
		rangeCheck(elements, pos);
		
		long from = pos * bytesPerElement;
		long to = from + bytesPerElement;
		return byteArray.getBytes(from, to);
	}
		
	/**
	 * Returns the element at the specified position as a big-endian value.
	 * The number of bytes read is given by the length of arr.
	 *
	 * @param pos index of the element
	 * @param arr array whose length is the number of bytes to read
	 * @return the element value
	 * @throws ArrayIndexOutOfBoundsException if the specified index is out of range
	 *         (<tt>index < 0 || index >= size()</tt>)
	 */
	public long get(long pos, byte[] arr) {
		rangeCheck(elements, pos);
		
		long from = pos * bytesPerElement;
		long to = from + bytesPerElement;
		
		if (to - from != bytesPerElement)
			throw new RuntimeException("Bytes per element do not match requested chunk length (to-from)");
		
		return byteArray.getBytes(from, to, arr);
	}
	
	public long size() {
		return elements;
	}
	
	public long getBytesNeeded() {
		return bytesNeeded;
	}
	
	private void rangeCheck(long length, long position) {
        if (position < 0)
            throw new ArrayIndexOutOfBoundsException(String.valueOf(position));
        
        if (position >= length)
            throw new ArrayIndexOutOfBoundsException(String.valueOf(position));
    }
}
