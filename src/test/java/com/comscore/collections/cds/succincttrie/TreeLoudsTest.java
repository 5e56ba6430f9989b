/*
 * Builds a small LOUDS trie by hand from a topology bit string, one label byte per node and one
 * terminal bit per node, and walks it at each CLevel. It checks child navigation, that the label
 * search and its sequential version agree, and that only word ends report a terminal position.
 */
package com.comscore.collections.cds.succincttrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comscore.collections.cds.CompactLevel.CLevel;
import com.comscore.collections.cds.Sux4jWrapper;

import it.unimi.dsi.bits.LongArrayBitVector;

import org.junit.Test;

public class TreeLoudsTest {

    /*
     * The words "in", "tea", "ten", "to" in breadth-first order: 0 root, 1 i, 2 t, 3 n, 4 e, 5 o, 6 a, 7 n.
     * Topology as the sets build it, flipped: "01", then for each node a 0 per child and a closing 1.
     */
    private static final String TOPOLOGY = "01" + "001" + "01" + "001" + "1" + "001" + "1" + "1" + "1";
    /**
     * Labels are indexed by node number; the root has no label, hence 0.
     */
    private static final byte[] CHARS = { 0, 'i', 't', 'n', 'e', 'o', 'a', 'n' };
    /**
     * Bits for nodes 0 to 7: nodes 3, 5, 6 and 7 end "in", "to", "tea" and "ten".
     */
    private static final String TERMINALS = "00010111";
    private static final String[] WORDS = { "in", "tea", "ten", "to" };

    @Test
    public void navigatesEachWordAtEveryLevel() throws Exception {
        for (CLevel level : CLevel.values()) {
            TreeLoudsTerminalNodes tree = new TreeLoudsTerminalNodes(Sux4jWrapper.stringToBitVector(TOPOLOGY), CHARS,
                    Sux4jWrapper.stringToBitVector(TERMINALS), level, level);
            // The root's first child is node 1 ('i'), it has two children, and child index 1 is
            // node 2 ('t'); node 3, the 'n' of "in", is a leaf.
            assertEquals(1, tree.getFirstChild(0));
            assertEquals(2, tree.getDegree(0));
            assertEquals(2, tree.getChild(0, 1));
            assertEquals(0, tree.getDegree(3));
            for (String word : WORDS) {
                int node = 0;
                for (int ix = 0; ix < word.length(); ix++) {
                    byte label = (byte) word.charAt(ix);
                    int child = tree.getChildWithLabel(node, label);
                    // The sequential search must find the same child as getChildWithLabel.
                    assertEquals(child, tree.getChildWithLabelSequential(node, label));
                    assertEquals(label, tree.getCharByte(child));
                    if (ix + 1 < word.length()) {
                        // Nodes inside a word are not terminal and give a negative position.
                        assertTrue(tree.getPositionForTerminalNode(child) < 0);
                    }
                    node = child;
                }
                // The last node of each word must give a position above 0.
                assertTrue(word, tree.getPositionForTerminalNode(node) > 0);
            }
            // Node 't' has no 'x' child, the leaf node 3 has no children at all, and node 4 ('e')
            // ends no word.
            assertTrue(tree.getChildWithLabel(2, (byte) 'x') < 0);
            assertTrue(tree.getChildWithLabelSequential(2, (byte) 'x') < 0);
            assertTrue(tree.getChildWithLabel(3, (byte) 'a') < 0);
            assertTrue(tree.getPositionForTerminalNode(4) < 0);
        }
    }

    @Test
    public void treeLoudsAloneFindsChildren() throws Exception {
        LongArrayBitVector topology = Sux4jWrapper.stringToBitVector(TOPOLOGY);
        // The plain tree, without terminal bits, is built at LEVEL2 only.
        TreeLouds tree = new TreeLouds(topology, CHARS, CLevel.LEVEL2);
        // From 't' (2) the 'e' child is node 4; from 'e' the 'n' child is node 7, its first child
        // is node 6 ('a'), and it has two children.
        assertEquals(4, tree.getChildWithLabel(2, (byte) 'e'));
        assertEquals(7, tree.getChildWithLabelSequential(4, (byte) 'n'));
        assertEquals(6, tree.getFirstChild(4));
        assertEquals(2, tree.getDegree(4));
    }
}
