/*
 * Trie node carrying a boolean terminal flag that stays false until setTerminal sets it.
 */
package com.comscore.collections.dds.trie;

public class TrieNodeTerminal extends TrieNode {
	private boolean terminal = false;
	
	public TrieNodeTerminal() {
		super();
	}
	
	public TrieNodeTerminal(byte bchar) {
		super(bchar);
	}

	public boolean isTerminal() {
		return terminal;
	}

	public void setTerminal(boolean terminal) {
		this.terminal = terminal;
	}

	
}
