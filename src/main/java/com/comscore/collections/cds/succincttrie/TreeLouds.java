package com.comscore.collections.cds.succincttrie;

import com.comscore.collections.cds.CompactLevel;
import com.comscore.collections.cds.Select;

import it.unimi.dsi.bits.LongArrayBitVector;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class implements a succintcion of the trees method for navigation used in membersihp query (contains) and prefix list (startsWith).
 */
public class TreeLouds implements Serializable, Tree {

	private static final long serialVersionUID = 3L;

	/**
	 * Compact level of topologySelect
	 */
	private final CompactLevel.CLevel topologyCLevel;

	/**
	 * Select array (topologySelect) used in navigation.
	 */
	private final Select topologySelect;

	/**
	 * Characters array, in other words, the nodes.
	 */
	private final byte[] chars;

	/**
	 * Builder
	 * 
	 * @param topologyBitVector
	 *            Vector with the tree topology applied BFS
	 * @param chars
	 *            Label nodes that parallel with topology
	 * @param topologyCLevel
	 *            Compactation level of the select
	 * @throws Exception Generic exception
	 */
	public TreeLouds(final LongArrayBitVector topologyBitVector, final byte[] chars, final CompactLevel.CLevel topologyCLevel) throws Exception {
		this.topologyCLevel = topologyCLevel;
		// The label array is kept as given, not copied. Its order must match the BFS node
		// numbering of the topology.
		this.chars = chars;
		// This class keeps no field for the bit vector; navigation reads only the select structure
		// built here.
		this.topologySelect = new Select(topologyBitVector, topologyCLevel);
	}

	/**
	 * Gets already ordered index of the children
	 * 
	 * @param actual Actual position
	 * @param child Position of the child (BFS postion) 
	 * @return Ordered index of the child
	 */
	@Override
	public int getChild(final int actual, final int child) {
		// Children of one node have contiguous ordinals, so the k-th child is the first child plus
		// k. k is not checked against the degree.
		return getFirstChild(actual) + child;
	}

	/**
	 * Gets the first position in the topology binary vector of the first child.
	 * 
	 * @param actual Actual position 
	 * @return Position in the binary array
	 */
	@Override
	public int getFirstChild(final int actual) {
		// Subtracting actual turns the selected bit position into a node ordinal, and that ordinal
		// is used directly as an index into chars.
		return this.topologySelect.selectOne(actual + 1) - actual;
	}

	@Override
	public int getDegree(final int actual) {
		// Siblings sit in one contiguous run, so the degree is the gap between this node's first
		// child and the next node's first child.
		return getFirstChild(actual + 1) - getFirstChild(actual);
	}

	@Override
	public int getDegree(final int actual, final int firstChild) {
		// Same as getDegree(actual), but it reuses a first child the caller already has, which
		// saves one select.
		return getFirstChild(actual + 1) - firstChild;
	}

	/**
	 * Gets the position of the child with the particular label using binary search.
	 * 
	 * @param actual Posicion actual
	 * @param label Label to search
	 * @return Ordinal position of the child
	 */
	@Override
	public int getChildWithLabel(final int actual, final byte label) {
		return this.getChildWithSearch(actual, label, false);
	}

	/**
	 * Gets the position of the child with the particular label using sequential search.
	 * 
	 * @param actual Posicion actual
	 * @param label Label to search
	 * @return Ordinal position of the child
	 */
	public int getChildWithLabelSequential(final int actual, final byte label) {
		return this.getChildWithSearch(actual, label, true);
	}

	/**
	 * Gets the position of the child with the particular label.
	 * 
	 * @param actual Position of the node in the BFS-tree
	 * @param label Label to search
	 * @param isSequential Indicate if the search will be sequential (or binary)
	 * @return Ordinal position of the child
	 */
	private int getChildWithSearch(final int actual, final byte label, final boolean isSequential) {
		final int f_child = getFirstChild(actual);
		final int degree = getDegree(actual, f_child);
		// A leaf has no children. Returning early also keeps both searches from reading chars at
		// f_child when the range is empty.
		if (degree == 0) {
			return -1;
		}
		// The sibling range is [f_child, end), with end exclusive.
		final int end = f_child + degree;
		if (isSequential) {
			return searchCharSequential(f_child, end, label);
		} else {
			// Arrays.binarySearch needs sibling labels in ascending signed-byte order. When the
			// label is absent it returns a negative insertion code, not necessarily -1.
			return searchChar(f_child, end, label);
		}
	}

	/**
	 * Gets the label value.
	 * 
	 * @param i Position of the node
	 * @return Label
	 */
	public byte getCharByte(final int i) {
		return this.chars[i];
	}

	/**
	 * Gets node array.
	 * 
	 * @return Array os nodes
	 */
	public byte[] getCharArray() {
		// Returns the backing array itself, so writes through it change the labels every search
		// sees.
		return this.chars;
	}

	/**
	 * Binary search
	 * 
	 * @param begin Full array begin 
	 * @param end Full array end
	 * @param wanted Wanted label
	 * @return Ordinal position of the node
	 */
	public int searchChar(final int begin, final int end, final byte wanted) {
		return Arrays.binarySearch(this.chars, begin, end, wanted);
	}

	/**
	 * Sequential search
	 * 
	 * @param begin Node begin
	 * @param end Node end
	 * @param wanted Label desired
	 * @return Position in the tree
	 */
	public int searchCharSequential(final int begin, final int end, final byte wanted) {
		// The first sibling is read without a bound check, so begin must be below end.
		// getChildWithSearch ensures this by rejecting degree 0.
		if (this.chars[begin] == wanted) {
			return begin;
		}
		int i = begin + 1;
		// The scan stops at the first label not less than wanted, which relies on siblings being
		// in ascending signed-byte order, e.g. (byte) 0x80 sorts before 0.
		while (i < end && this.chars[i] < wanted) {
			i++;
		}
		if (i >= end) { // research without results
			return -1;
		} else if (this.chars[i] == wanted) { // wanted child is found
			return i;
		} else { // Not such sequence in siblings
			return -1;
		}
	}

	/**
	 * Gets compactation level for the select array.
	 * 
	 * @return Select array compactation level
	 */
	public CompactLevel.CLevel getTopologyCLevel() {
		return topologyCLevel;
	}

}
