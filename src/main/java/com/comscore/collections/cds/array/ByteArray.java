package com.comscore.collections.cds.array;

import java.io.Serializable;

/**
 * Byte storage indexed by long, split into rows of MAX_ARRAY_SIZE. Element i lives at row i /
 * MAX_ARRAY_SIZE, column i % MAX_ARRAY_SIZE.
 */
public class ByteArray implements Serializable{
	private static final long serialVersionUID = 5968279164154575711L;
		
	//SOME UTIL VALUES TO AVOID TOO MUCH BIT MATH OVERHEAD
	private static final int MAX_ARRAY_SIZE       = Integer.MAX_VALUE - 8;
	/**
	 * The cast to long happens before the multiply, so the product does not overflow int.
	 */
	private static final long MAX_ELEMENTS        = MAX_ARRAY_SIZE * (long) MAX_ARRAY_SIZE;
	/**
	 * Equals 255. Masking with it reads a byte as unsigned, so (byte) 0xFF gives 255, not -1.
	 */
	private static final int MAX_NUMBER_IN_BYTE   = (1 << Byte.SIZE) - 1;
	//END ALL BASIC UTIL VARIABLES and CONSTANTS
	
	//HUGE ARRAY OF ARRAYS
	private byte[][] bytes;
	private final long elements;
		
	/**
	 * A negative count passes this check but fails in allocate with NegativeArraySizeException.
	 */
	public ByteArray(long elements) throws Exception{
		this.elements = elements;
		if (elements > MAX_ELEMENTS)
			throw new Exception("Can't allocate more than " + MAX_ELEMENTS + " elements");
		
		allocate();
	}
	
	private void allocate() {
		// Zero elements still gives one row of length 0, so getSizeOfLastRow returns 0 rather than
		// failing.
		if (elements <= MAX_ARRAY_SIZE) {
			bytes = new byte[1][(int) elements];
		}
		else {
			// For example, 2 * MAX_ARRAY_SIZE + 5 elements gives two full rows plus a last row of
			// 5.
			final int totalRows = (int) (elements / MAX_ARRAY_SIZE);
			final int sizeOfLastRow = (int) (elements % MAX_ARRAY_SIZE);
			
			if ( sizeOfLastRow == 0 ) {
				//the number of elements fills the rows exactly, so no partial last row is needed
				bytes = new byte[totalRows][];
				
				for (int i = 0; i < totalRows; i++) 
					bytes[i] = new byte[MAX_ARRAY_SIZE];
			}
			else { //normal allocation times				
				bytes = new byte[totalRows + 1][];
				for (int i = 0; i < totalRows; i++) 
					bytes[i] = new byte[MAX_ARRAY_SIZE];
				
				bytes[totalRows] = new byte[sizeOfLastRow];
			}			
		}
	}
	
	public int getTotalRows() {
		return bytes.length;
	}
	
	public int getSizeOfLastRow() {
		return bytes[bytes.length-1].length;
	}
	
	public long size() {
		return elements;
	}
	
	public byte get(long position) {
		rangeCheck(elements, position);
		
		// For example, position MAX_ARRAY_SIZE + 3 maps to row 1, index 3.
		int x = (int) (position / MAX_ARRAY_SIZE);
		int y = (int) (position % MAX_ARRAY_SIZE);
		
		return bytes[x][y];
	}
	
	public boolean set(long position, byte b) {
		rangeCheck(elements, position);
		
		int x = (int) (position / MAX_ARRAY_SIZE);
		int y = (int) (position % MAX_ARRAY_SIZE);
		
		bytes[x][y] = b;
		return true;
	}
	
	/**
	 * Copies the continuous bytes in the range [from, to) into a new array.
	 * @param from 	index of the first element (inclusive) to be returned
	 * @param to 	index of the last element (exclusive) to be returned
	 */
	public byte[] getBytes(long from, long to) {		
		// Neither bound is checked against size(). The range is assumed to span at most two rows.
		int fromX = (int) (from / MAX_ARRAY_SIZE);
		int fromY = (int) (from % MAX_ARRAY_SIZE);
		
		int toX = (int) (to / MAX_ARRAY_SIZE);
		int toY = (int) (to % MAX_ARRAY_SIZE);
		
		if (fromX == toX) {
			byte[] src = bytes[fromX];
			int srcPos = fromY;
			int len = (int)(to-from);
			byte[] ret = new byte[len];		
			int destPos = 0;			
			
			// This throws with the requested position and the row length in the message.
			if (srcPos >= src.length) 
				throw new ArrayIndexOutOfBoundsException("getting: " + srcPos +" of " + src.length);
						
			System.arraycopy(src, srcPos, ret, destPos, len);
			return ret;
		}
		else {
			//need to join two MAX_ARRAY_SIZE arrays into one
			byte[] src = bytes[fromX];
			int srcPos = fromY;
			int len = (int)(to-from);
			byte[] ret = new byte[len];		
			int destPos = 0;					
			int len1 = src.length - srcPos;
			
			System.arraycopy(src, srcPos, ret, destPos, len1);
			
			// A `to` that lands exactly on a row boundary moves toX to the next row even though
			// every byte lies in row fromX. This exits before that row is touched.
			if (len1 == len) 
				return ret;
			
			src = bytes[toX];
			srcPos = 0;
			destPos = len1;
			int len2 = len - len1;
			
			System.arraycopy(src, srcPos, ret, destPos, len2);
			return ret;
		}
	}
	
	/**
	 * Reads b.length continuous bytes starting at from and returns them as a big-endian value.
	 * @param from 	index of the first element (inclusive) to be read
	 * @param to 	index of the last element (exclusive) to be read
	 * @param b 	array whose length is the number of bytes to read
	 */
	public long getBytes(long from, long to, byte[] b) {
		// `to` only decides whether the read crosses a row. b.length sets how many bytes are read,
		// and b's contents are ignored. With more than 8 bytes, only the last 8 remain in the
		// result.
		long ans = 0;
		int len = b.length;
				
		int fromX = (int) (from / MAX_ARRAY_SIZE);
		int fromY = (int) (from % MAX_ARRAY_SIZE);
		
		int toX = (int) (to / MAX_ARRAY_SIZE);
				
		byte[] src;
		if (fromX == toX) {
			src = bytes[fromX];	
			
			//unrolled read for up to 8 bytes
			if (len <= Byte.SIZE) 
				return get(src, fromY, len);
							
			if (fromY >= src.length) 
				throw new ArrayIndexOutOfBoundsException("getting: " + fromY +" of " + src.length);
			
			for (int ix = 0; ix < len; ix++) 			
				ans = (ans << 8) | (src[fromY + ix] & MAX_NUMBER_IN_BYTE);
																		
			return ans;
		}
		else {			
			//need to join two MAX_ARRAY_SIZE arrays into one			
			src = bytes[fromX];
			
			int srcPos = fromY;
			// len1 comes from the tail of row fromX and len2 from the start of row toX. For
			// example, from = R - 2 in a row of length R with b.length 5 gives len1 2 and len2 3.
			int len1 = src.length - srcPos;
			int len2 = len - len1;						
			
			for (int ix = 0; ix < len1; ix++) { 			
				ans = (ans << 8) | (src[srcPos + ix] & MAX_NUMBER_IN_BYTE);
			}
			
			// The read ended exactly at the row boundary.
			if (len2 == 0) 
				return ans;
			
			src = bytes[toX];
			for (int ix = 0; ix < len2; ix++) { 			
				ans = (ans << 8) | (src[ix] & MAX_NUMBER_IN_BYTE);
			}			
			return ans;
		}
	}
	
	//reads len (1..8) bytes as a big-endian value; other lengths give Long.MIN_VALUE
	private long get(byte[] src, int fromY, int len) {
		long ans = Long.MIN_VALUE;	
		
		switch (len) {
			case 1:
				return src[fromY] & MAX_NUMBER_IN_BYTE;
			case 2:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 3:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 4:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+3] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 5:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+3] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+4] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 6:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+3] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+4] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+5] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 7:
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+3] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+4] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+5] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+6] & MAX_NUMBER_IN_BYTE);
				return ans;
				
			case 8:				
				ans = (src[fromY] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+1] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+2] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+3] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+4] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+5] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+6] & MAX_NUMBER_IN_BYTE);
				ans = (ans << 8) | (src[fromY+7] & MAX_NUMBER_IN_BYTE);
				return ans;
		}
		return ans;
	}
	
	/**
	 * Valid positions are 0 through length - 1.
	 */
	private void rangeCheck(long length, long position) {
        if (position < 0)
            throw new ArrayIndexOutOfBoundsException(String.valueOf(position));
        
        if (position >= length)
            throw new ArrayIndexOutOfBoundsException(String.valueOf(position));
    }
}
