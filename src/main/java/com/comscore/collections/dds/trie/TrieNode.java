/*
 * Holds one byte plus links to its first child and next sibling, so a node's children form a
 * singly linked list.
 */
package com.comscore.collections.dds.trie;

public class TrieNode {
	private byte b;
	private TrieNode child;
	private TrieNode sibling;
	
	public TrieNode() {
	}
	
	public TrieNode(byte bchar) {
		b = bchar;		
	}
	
	public void setBChar(byte bchar) {
		b = bchar;
	}
	
	public byte getBChar() {
		return b;
	}
	
	public TrieNode getChild() {
		return child;
	}
	
	public TrieNode getSibling() {
		return sibling;
	}
	
	public void setChild(TrieNode child) {
		this.child = child;
	}
	
	public void setSibling(TrieNode sibling) {
		this.sibling = sibling;
	}
	
	public String toString() {
		return toStringByteChar();		
	}
	
	/**
	 * A tab prints as (\t); other bytes print as value then char, e.g. 97(a).
	 */
	public String toStringByteChar() {
		if(b == (byte)'\t') {
			return String.format("(%s)", "\\t");
		}
		
		return b + "(" + (char)b + ")";
	}
}
