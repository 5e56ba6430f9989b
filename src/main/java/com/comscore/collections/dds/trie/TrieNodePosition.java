/*
 * Trie node carrying an integer position, which reads -1 until setPos assigns one.
 */
package com.comscore.collections.dds.trie;

public class TrieNodePosition extends TrieNode {
	private int positionValue = -1;
	
	public TrieNodePosition() {
		super();
	}
	
	public TrieNodePosition(byte bchar) {
		super(bchar);
	}
	
	public int getPos() {
		return positionValue;
	}
	
	public void setPos( int p ) {
		positionValue = p;
	}
	
}
