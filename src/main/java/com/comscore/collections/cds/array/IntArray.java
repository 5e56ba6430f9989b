/*
 * Stores ints as four bytes each, most significant first, in a BigArray of 4-byte elements; put
 * encodes into the reused arr buffer before calling bigArray.add, and get decodes the bytes
 * bigArray.get returns.
 */
package com.comscore.collections.cds.array;

public class IntArray 
{
	private BigArray bigArray;
	private long elements;
	private byte arr[];
	
	public IntArray(long n) throws Exception
	{
		this.elements = n;
		this.arr = new byte[4];
		this.bigArray = new BigArray(4, n);
	}
	
	public IntArray(int arr[]) throws Exception
	{
		this.elements = arr.length;
		this.arr = new byte[4];
		this.bigArray = new BigArray(4, this.elements);
		
		for(long ix=0; ix<this.elements; ix++)
			this.put(ix, arr[(int)ix]);
	}

	public final void put(long position, int value) 
	{		
		for (int ix=3; ix>=0; ix--) 
		{
			// Fills from the last byte backwards, so 258 (0x102) becomes 0, 0, 1, 2.
			this.arr[ix] = (byte)(value & 255) ;
			value >>>= 8;
		}
		
		this.bigArray.add(position, this.arr);
	}

	public int get(long position) 
	{
		this.arr = this.bigArray.get(position);
				
		int ans = 0;
		for (int ix=0; ix<4; ix++) {
			ans <<= 8;
			// The & 255 drops sign extension so each byte adds 0 to 255.
			ans |= (this.arr[ix] & 255);
		}
		return ans;
	}
	
	public long size() 
	{
		return this.elements;
	}
	
}
