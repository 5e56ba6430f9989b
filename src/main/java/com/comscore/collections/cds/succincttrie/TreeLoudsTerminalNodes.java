package com.comscore.collections.cds.succincttrie;

import com.comscore.collections.cds.CompactLevel;
import com.comscore.collections.cds.Rank;

import it.unimi.dsi.bits.LongArrayBitVector;

import java.io.Serializable;

/**
 * Used this class to list the ordinal terminal positions of the terminal positions
 * in the list.<br>
 * <br>
 * When a terminal node is visited, we can know inmediatly his correct and unique ordinal
 * position with his rank in the terminal bit set.
 */
public class TreeLoudsTerminalNodes extends TreeLouds implements Serializable {

	private static final long serialVersionUID = 3L;

	/**
	 * Compact level of the terminalNodes.
	 */
	private final CompactLevel.CLevel terminalNodesCLevel;

	/**
	 * Rank array (TerminalNodes) used in navigation.
	 */
	private final Rank terminalNodes;

	/**
	 * Builder
	 * 
	 * @param topologyBitVector
	 *            Binary array with the topology like a BFS-LOUDS
	 * @param chars  Labels of each node
	 * @param terminalNodeBitVector Bit array that indicates terminal nodes.
	 * @param topologyCLevel Compactation level for the topology select
	 * @param terminalNodesCLevel   Compactation level for the rank of the terminal nodes
	 * @throws  Exception Generic exception
	 */
	public TreeLoudsTerminalNodes(final LongArrayBitVector topologyBitVector, final byte[] chars, final LongArrayBitVector terminalNodeBitVector,
			final CompactLevel.CLevel topologyCLevel, final CompactLevel.CLevel terminalNodesCLevel) throws Exception {
		super(topologyBitVector, chars, topologyCLevel);
		this.terminalNodesCLevel = terminalNodesCLevel;
		this.terminalNodes = new Rank(terminalNodeBitVector, terminalNodesCLevel);
	}


	/**
	 * Gives position in bit terminal bit array (1s positions only).
	 * 
	 * @param i Position of the node
	 * @return Position in the bit terminal array
	 */
	public int getPositionForTerminalNode(final int i) {
		// A terminal node's ordinal is its rank among the set bits of the terminal vector, giving
		// each terminal node a unique, dense number.
		switch (this.terminalNodes.getLevel()) {
			// At LEVEL0 and LEVEL1 the rank is returned without checking the node's own bit; only
			// a negative rank is mapped to -1.
			case LEVEL0:
				final int pos0 = this.terminalNodes.rank1(i);
				if (pos0 < 0) {
					return -1;
				}
				return pos0;
			case LEVEL1:
				final int pos1 = this.terminalNodes.rank1(i);
				if (pos1 < 0) {
					return -1;
				}
				return pos1;
			case LEVEL2:
				// At LEVEL2 a node whose terminal bit is clear yields -1 instead of a rank.
				if (this.terminalNodes.isSet(i)) {
					return this.terminalNodes.rank1(i);
				}
				return -1;
			default:
				// A level with no case here makes every lookup fail with this exception.
				throw new RuntimeException("compact level is not defined, " + this.terminalNodes.getLevel());
		}
	}

	/**
	 * Gets compactation level for Terminal Nodes Array.
	 * 
	 * @return Compactation level
	 */
	public CompactLevel.CLevel getTerminalNodesCLevel() {
		return terminalNodesCLevel;
	}

}
