/*
 * Lightweight handle that pairs a trie with a node index, so nodes can be walked and read without
 * touching the parallel lists. Index Integer.MAX_VALUE marks a null view. Navigation goes through
 * the trie's getNode, so returned views keep the trie's instance type. That type decides whether
 * terminal queries are allowed.
 */
package com.comscore.collections.dds.trie;

public class TrieNodeView {
	public enum InstanceType {
		ARRAY_TRIE,
		ARRAY_TRIE_TERMINALS
	}

	protected int index;
	
	protected final ArrayTrie instance;
	
	protected InstanceType type;
	
	/**
	 * Builds a null view with no backing trie, on which only isNull, getIndex and toString can be
	 * used.
	 */
	protected TrieNodeView() {
		index = Integer.MAX_VALUE;
		instance = null;
		type = InstanceType.ARRAY_TRIE;
	}
	
	public TrieNodeView(ArrayTrie trie, int index, InstanceType type) {
		this.index = index;
		this.instance = trie;
		this.type = type;
	}
	
	/**
	 * The returned view is null when this node is the last sibling.
	 */
	public TrieNodeView getNextSibling() {
		if(!isNull()) {
			return instance.getNode(instance.getNextSibling().get(index));
		}
		throw new RuntimeException("Trying to get a TrieNodeView from a null reference.");
	}
	
	public TrieNodeView getFirstChild() {
		if(!isNull()) {
			return instance.getNode(instance.getFirstChild().get(index));
		}
		throw new RuntimeException("Trying to get a TrieNodeView from a null reference.");
	}
	
	public byte getValue() {
		return instance.getValue().get(index);
	}
	
	public int getIndex() {
		return index;
	}

	public boolean isNull() {
		return index == Integer.MAX_VALUE;
	}
	
	/**
	 * Views of type ARRAY_TRIE_TERMINALS are cast to ArrayTrieTerminals, so the type given to the
	 * constructor must match the instance.
	 */
	public boolean isTerminal() {
		if(type == InstanceType.ARRAY_TRIE) {
			throw new RuntimeException("ArrayTrie instance does not have terminal node information.");
		}
		
		return ((ArrayTrieTerminals) instance).isTerminal(index);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		if( isNull() ) {
			sb.append("TrieNode(null)");
		} else {
			// The byte is masked to 0-255 for the character but printed signed in parentheses, so
			// 0xE9 shows as é(-23).
			sb.append(String.format("TrieNode(%d): value: %c(%d)", getIndex(), (char) (getValue() & 0xFF), (int) getValue()));
			if(type == InstanceType.ARRAY_TRIE_TERMINALS) {
				sb.append(String.format(" terminal(%s)", (isTerminal() ? "true" : "false")));
			}
		}
		
		return sb.toString();
	}
}
