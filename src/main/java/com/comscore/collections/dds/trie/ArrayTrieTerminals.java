/*
 * Extends the array trie to record which nodes end an inserted word, numbering each distinct word
 * by the order of its first insertion. Overriding getNode makes every view carry the terminal
 * type, including the views created inside the inherited insert, so isTerminal works on them.
 * Example: inserting "ab", "a", "ab" gives "ab" ordinal 0 and "a" ordinal 1, and the repeat
 * changes nothing.
 */
package com.comscore.collections.dds.trie;

import com.comscore.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ArrayTrieTerminals extends ArrayTrie {
	protected boolean sortedVector = false;
	
	// Maps the node index of each terminal to its terminal ordinal
	protected Map<Integer, Integer> terminals = new HashMap<Integer, Integer>();
	
	public TrieNodeView insert(String word) {
		return insert(StringUtils.toBytes(word));
	}
	
	public TrieNodeView insert(byte[] bytes) {
		TrieNodeView terminalNode = super.insert(bytes);
		if(!terminalNode.isTerminal()) {
			// The count is read before the put, so the new ordinal equals the number of earlier
			// terminals.
			terminals.put(terminalNode.getIndex(), getTerminalsCount());
		}
		return terminalNode;
	}
	
	public int getTerminalsCount() {
		return terminals.size();
	}
	
	public TrieNodeView getNode(int index) {
		return new TrieNodeView(this, index, TrieNodeView.InstanceType.ARRAY_TRIE_TERMINALS);
	}

	public boolean isTerminal(int index) {
		int tIndex = getTerminalIndex(index); 
		
		return (0 <= tIndex && tIndex < terminals.size());
	}
	
	public void sortTerminals() {
		sortedVector = true;
	}
	
	public void clear() {
		super.clear();
		terminals.clear();
		sortedVector = false;
	}
	
	public void fit() {
		super.fit();
	}
	
	
	/**
	 * A non-terminal gets terminals.size(), one past the last ordinal, which the range check in
	 * isTerminal rejects.
	 */
	public int getTerminalIndex(int index) {
		Integer position = terminals.get(index);
		if( position == null ) {
			return terminals.size();
		}
		return position;
	}
}
