/*
 * Stores a byte trie as three parallel lists indexed by node number. Each node holds one byte, the
 * index of its first child and the index of its next sibling. Integer.MAX_VALUE means "no node"
 * and also stands for the root. Words are inserted one byte at a time through insertNode, which
 * walks a parent's sibling chain and either reuses a matching child or appends a new node at index
 * numElements and links it in. Nodes are only ever appended, so indexes stay valid until clear,
 * and TrieNodeView handles from getNode are how callers navigate.
 */
package com.comscore.collections.dds.trie;

import com.comscore.collections.dds.array.ByteArrayList;
import com.comscore.collections.dds.array.IntArrayList;
import com.comscore.utils.StringUtils;

import java.util.Arrays;

public class ArrayTrie {
	// ArrayList of the first Child. Here the parent's index is the same as in the Value List
	private IntArrayList firstChild = new IntArrayList();
	
	// ArrayList of the nextSiblings. Here the current index is the same as in the Value List
	private IntArrayList nextSibling = new IntArrayList();
	
	// ArrayList of the value
	private ByteArrayList value = new ByteArrayList();
	
	// Index of the first element
	private int firstElement = Integer.MAX_VALUE;
	
	// Number of elements in the Trie
	private int numElements = 0;

	public TrieNodeView insert(String word) {
		byte[] chars = StringUtils.toBytes(word);
		return insert(chars);
	}
	
	
	/**
	 * Starts at the root view and reuses or creates one child per byte in sorted sibling order,
	 * returning the node of the last byte; an empty array returns the root view with index
	 * MAX_VALUE.
	 */
	public TrieNodeView insert(byte[] bytes) {
		int parent = Integer.MAX_VALUE;
		TrieNodeView retVal = getNode(parent);

		int wordLen = bytes.length;
		for (int currentChar=0; currentChar < wordLen; currentChar++) {
			retVal = insertNode(retVal, bytes[currentChar]);
		}
		return retVal;
	}
	
	/**
	 * Inserts a child with the given value under the node, keeping siblings sorted by value.
	 * @param node parent node
	 * @param ch value of the child
	 * @return the existing or newly inserted child node.
	 */
	protected TrieNodeView insertSorted(TrieNodeView node, byte ch) {
		TrieNodeView retVal = node;
		
		int parent = node.getIndex();
		int previousNode = Integer.MAX_VALUE;
		int currentNode = (parent == Integer.MAX_VALUE)
				? firstElement
				: firstChild.get(parent);
		
		// Skip the siblings with a smaller value
		while ( (currentNode != Integer.MAX_VALUE) && (value.get(currentNode) < ch)) {
			previousNode = currentNode;
			currentNode = nextSibling.get(currentNode);
		}
		
		// No child matches, so a node is appended whose next sibling is currentNode; in the
		// example node 2 gets nextSibling 1, and node 0 is relinked to 2, giving the chain a, b,
		// c.
		if ( !((currentNode != Integer.MAX_VALUE) && (value.get(currentNode) == ch)) ) {
			firstChild.add(Integer.MAX_VALUE);
			nextSibling.add(currentNode);
			value.add(ch);
			
			// The new node goes before the old head, so it becomes the parent's first child, or
			// the root's first element.
			if (previousNode == Integer.MAX_VALUE) {
				if (parent != Integer.MAX_VALUE) {
					firstChild.set(parent, numElements);					
				}
				else {
					firstElement = numElements;
				}
			} else {
				nextSibling.set(previousNode, numElements);
			}
			
			retVal = getNode(numElements);
			parent = numElements;
			numElements++;
		} else {
			parent = currentNode;
			
			retVal = getNode(currentNode);
		}		

		return retVal;
	}
	
	/**
	 * Matches by equality along the whole chain and appends a missing child at the chain's end, so
	 * siblings keep the order in which they were first inserted.
	 */
	public TrieNodeView insertRetainingInsertionOrder(TrieNodeView node, byte ch) {
		TrieNodeView retVal = node;
		
		int parent = node.getIndex();
		int previousNode = Integer.MAX_VALUE;
		int currentNode = (parent == Integer.MAX_VALUE)
				? firstElement
				: firstChild.get(parent);

		while ( (currentNode != Integer.MAX_VALUE) && (value.get(currentNode) != ch)) {
			previousNode = currentNode;
			currentNode = nextSibling.get(currentNode);
		}
		
		if( currentNode == Integer.MAX_VALUE ) {
			firstChild.add(Integer.MAX_VALUE);
			nextSibling.add(Integer.MAX_VALUE);
			value.add(ch);

			if( previousNode != Integer.MAX_VALUE ) {
				nextSibling.set(previousNode, numElements);				
			}
			else {
				if( parent != Integer.MAX_VALUE ) {
					firstChild.set(parent, numElements);				
				}
				else {
					firstElement = numElements;
				}
			}
			
			retVal = getNode(numElements);
			numElements++;
		} else {
			retVal = getNode(currentNode);
		}
		
		return retVal;
	}
	
	public TrieNodeView insertNode(TrieNodeView node, byte ch) {
		return insertNode(node, ch, true);
	}
	
	/**
	 * The cast keeps only the low 8 bits of the char, so characters above 255 collide with lower
	 * ones.
	 */
	public TrieNodeView insertNode(TrieNodeView node, char ch) {
		return insertNode(node, (byte) ch, true);
	}

	public TrieNodeView insertNode(TrieNodeView node, byte ch, boolean sorted) {
		if(sorted) {
			return insertSorted(node, ch);
		} else {
			return insertRetainingInsertionOrder(node, ch);
		}
	}

	public void clear() {
		firstElement = Integer.MAX_VALUE;	// Same as Root

		firstChild.clear();
		nextSibling.clear();
		value.clear();
		numElements = 0;	
	}
	
	/**
	 * Counts nodes, not inserted words.
	 */
	public long getSize() {
		return numElements;
	}
	
	public void fit() {
		firstChild.trimToSize();
		nextSibling.trimToSize();
		value.trimToSize();
	}
	
	public void print() {
		printNode(firstElement);
	}
	
	private void printNode( int nodeIdx ) {
		printNode(nodeIdx, 0);
	}
	
	/**
	 * Depth-first dump that prints each node, then its children indented two more spaces, then its
	 * siblings at the same indent; recursion also follows sibling chains, so stack depth grows
	 * with chain length.
	 */
	private void printNode( int nodeIdx, int indent ) {
		if( nodeIdx == Integer.MAX_VALUE ) return;
	
		if( indent > 0 ) {
			char[] bytes = new char[indent];
			Arrays.fill(bytes, ' ');
			System.out.print(new String(bytes));
		}
		System.out.println(getNode(nodeIdx));

		printNode(firstChild.get(nodeIdx), indent + 2);
		
		printNode(nextSibling.get(nodeIdx), indent);
	}
	
	public TrieNodeView getNode(int index) {
		return new TrieNodeView(this, index, TrieNodeView.InstanceType.ARRAY_TRIE);
	}
	
	public TrieNodeView getHead() {
		return getNode(firstElement);
	}

	protected IntArrayList getFirstChild() {
		return firstChild;
	}

	protected IntArrayList getNextSibling() {
		return nextSibling;
	}

	protected ByteArrayList getValue() {
		return value;
	}

	/**
	 * The replacement list must hold one byte per existing node so its indexes stay aligned with
	 * firstChild and nextSibling.
	 */
	public void setValue(ByteArrayList value) {
		this.value = value;
	}
}
