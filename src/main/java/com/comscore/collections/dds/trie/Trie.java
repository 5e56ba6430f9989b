/*
 * Builds a byte trie stored as first-child/next-sibling links, with every node, head included,
 * made reflectively from the node class given to the constructor. insert descends one level per
 * byte through insertNode and returns the node for the last byte; size counts nodes created, not
 * strings stored.
 */
package com.comscore.collections.dds.trie;

import com.comscore.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Trie<N extends TrieNode> {

	private static final Logger LOGGER = Logger.getLogger(Trie.class.getName());

	private N head;

	private Class<N> nodeClass;

	private int size = 0;

	public Trie(Class<N> nodeClass) {
		this.nodeClass = nodeClass;
		this.head = createNewNode(nodeClass);
	}

	public void clear() {
		// Resetting before creating the new head leaves size at 1, as in a fresh trie.
		this.size = 0;
		head = createNewNode(nodeClass);
	}

	public N getHead() {
		return head;
	}

	public N insert(String s) {
		return insert(StringUtils.toBytes(s));
	}

	/**
	 * An empty array returns the head; a repeated string reuses its nodes, since sorted insertion
	 * returns existing bytes.
	 */
	public N insert(byte[] bytes) {
		N ref = this.head;
		for(int i = 0; i < bytes.length; i++) {
			ref = insertNode(ref, bytes[i]);
		}
		return ref;
	}

	/**
	 * The cast keeps the low 8 bits, so a char above 255 shares a node with its low byte.
	 */
	public N insertNode(N ref, char c) {
		return insertNode(ref, (byte)c);
	}

	public N insertNode(N ref, byte c ) {
		return insertNode(ref, c, true);	// insert sorted by default
	}

	public N insertNode(N ref, byte c, boolean sorted) {
		if(sorted) {
			return insertNodeSorted(ref, c);
		} else {
			return insertNodeRetainingInsertionOrder(ref, c);
		}
	}
	
	/**
	 * Appends after the last child without checking for an equal byte, so each call adds one node;
	 * null ref yields null.
	 */
	private N insertNodeRetainingInsertionOrder(N ref, byte c) {
		if(ref == null) {
			return null;
		}

		TrieNode refChild = ref.getChild();

		if(refChild == null) {
			TrieNode newNode = createNewNode(c);
			ref.setChild(newNode);
			return (N)ref.getChild();
		} else {
			TrieNode sibling = refChild.getSibling();

			if(sibling == null) {
				TrieNode newNode = createNewNode(c);
				refChild.setSibling(newNode);
				return (N)refChild.getSibling();
			} else {
				TrieNode actualNode = sibling;

				while(actualNode != null) {
					if(actualNode.getSibling() == null) {
						TrieNode newNode = createNewNode(c);
						actualNode.setSibling(newNode);
						return (N)actualNode.getSibling();
					} 

					actualNode = actualNode.getSibling();
				}
			}

		}

		return null;
	}
	
	/**
	 * Keeps children ordered by signed byte value and returns an existing match. With children
	 * b,d, inserting c passes b, finds c below d and links b->c->d. Bytes from 0x80 up are
	 * negative and sort first.
	 */
	private N insertNodeSorted(N ref, byte c ) {
		if( ref == null ) {
			return null;
		} else {
			TrieNode actualNode = ref.getChild();
			TrieNode sibling = null;

			if( actualNode == null ) {
				TrieNode newNode = createNewNode(c);
				ref.setChild(newNode);
				return (N)ref.getChild();
			}

			if(actualNode.getBChar() == c) {
				return (N)actualNode;
			} else {
				if(c < actualNode.getBChar()) {
					TrieNode tempNode = actualNode;
					N newNode = createNewNode(c);
					ref.setChild(newNode);
					actualNode = ref.getChild();
					actualNode.setSibling(tempNode);
					return (N)actualNode;
				} 

				if(c > actualNode.getBChar()) {
					if(actualNode.getSibling() == null) {
						TrieNode newNode = createNewNode(c);
						actualNode.setSibling(newNode);
						return (N)actualNode.getSibling();
					} else {
						sibling = actualNode.getSibling();
					}
				}
			}

			// actualNode trails sibling so a new node can be linked between them.
			while(sibling != null) {
				if(sibling.getBChar() == c ) {
					return (N)sibling;
				} else {
					if(c < sibling.getBChar()) {
						TrieNode tempNode = sibling;
						TrieNode newNode = createNewNode(c);
						actualNode.setSibling(newNode);
						actualNode = actualNode.getSibling();
						actualNode.setSibling(tempNode);
						return (N)actualNode;
					} 

					if(c > sibling.getBChar()) {
						if(sibling.getSibling() == null) {
							actualNode = sibling;
							TrieNode newNode = createNewNode(c);
							actualNode.setSibling(newNode);
							return (N)actualNode.getSibling();
						} else {
							actualNode = sibling;
							sibling = actualNode.getSibling();
						}
					}
				}
			}
		}

		return null;
	}

	public int getSize() {
		return this.size;
	}

	private N createNewNode(byte c) {
		N newNode = createNewNode(nodeClass);
		newNode.setBChar(c);
		return newNode;
	}

	/**
	 * On failure the exception is logged, null returned and size left unchanged.
	 */
	@SuppressWarnings("unchecked")
	private N createNewNode(Class<N> c) {
		N newNode = null;

		try {
			newNode = c.newInstance();
			size++;
		} catch(Exception ex) {
			LOGGER.fatal(ex.getMessage(), ex);
		}

		return newNode;
	}

	/**
	 * Prints one line per level: children holds the first child of each node on the current level,
	 * each walked along its sibling chain.
	 */
	public void print() {
		StringBuilder sb = new StringBuilder();

		sb.append("---\n");
		sb.append("*");
		sb.append("\n");

		N actualNode = (N)head.getChild();
		List<N> children = new ArrayList<N>();
		List<N> nextLevelChildren = new ArrayList<N>();
		sb.append("***");
		children.add(actualNode);

		while(actualNode != null) {
			actualNode = (N)actualNode.getSibling();
		}

		System.out.println(sb.toString());
		sb.setLength(0);

		for(int i=0; i<children.size(); i++) {
			actualNode = children.get(i);

			while(actualNode != null) {
				sb.append(actualNode).append(" ");

				N actualChild = (N)actualNode.getChild();

				if(actualChild != null) {
					nextLevelChildren.add(actualChild);
				}

				while(actualChild != null) {
					actualChild = (N)actualChild.getSibling();
				}

				actualNode = (N)actualNode.getSibling();

				// After a level's last chain, the gathered first children become the next level
				// and i=-1 restarts at 0; an empty level ends the loop.
				if(actualNode == null && i+1 == children.size()) {
					children.clear();
					children.addAll(nextLevelChildren);
					nextLevelChildren.clear();
					i=-1;
					System.out.println(sb.toString());
					sb.setLength(0);
				}
			}
		}
	}
}
