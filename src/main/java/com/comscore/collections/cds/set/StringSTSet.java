package com.comscore.collections.cds.set;

import com.comscore.collections.cds.CompactLevel;
import com.comscore.collections.cds.CompactSet;
import com.comscore.collections.cds.succincttrie.TreeLoudsTerminalNodes;
import com.comscore.collections.dds.trie.Trie;
import com.comscore.collections.dds.trie.TrieNodeTerminal;
import com.comscore.utils.StringUtils;

import it.unimi.dsi.bits.LongArrayBitVector;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The {@code StringSTSet} class implements the {@code CompactSet} interface.
 * The class implements the compacted set of strings using Succinct Trees.
 * <p>
 * This set allows the addition of new items until the set is compacted. After
 * being compacted the items cannot be added.
 * <p>
 *
 * @see CompactSet
 * @see Serializable
 */
public class StringSTSet extends AbstractSet<String> implements CompactSet<String>, Serializable {

    //class variables
    private static final long serialVersionUID = 3608248712399231123L;
    private Trie<TrieNodeTerminal> trie;
    private boolean compacted = false;
    /** Succinct trie built on compaction */
    private TreeLoudsTerminalNodes succinctTrie;
    private int size;

    /**
     * Constructs an empty set.
     */
    public StringSTSet() {
        trie = new Trie<>(TrieNodeTerminal.class);
        size = 0;
    }

    /**
     * Adds a associated to the parameter passed to the set.
     * <p>
     * If this StringSTSet is already compacted, it throws {@link UnsupportedOperationException}.
     */
    @Override
    public boolean add(String s) {
        if (compacted) {
            throw new UnsupportedOperationException("You can't add items to a compacted set");
        }
        TrieNodeTerminal node = trie.insert(s);
        if (!node.isTerminal()) {
            node.setTerminal(true);
            size++;
            return true;
        }
        return false;
    }

    /**
     * Compacts the {@code StringSTSet} into a succinct (LOUDS) trie.
     * <p>
     * This method does nothing if the StringSTSet is already compacted.
     * <p>
     * After this call, no changes are allowed on StringSTSet's structure.
     *
     * @throws Exception if the succinct trie cannot be built
     */
    @Override
    public void compact() throws Exception {
        if (compacted) {
            return;
        }
        int numberOfNodes = trie.getSize();
        int topologyBits = 2 * numberOfNodes + 1;
        int terminalNodeBits = numberOfNodes;
        byte[] chars = new byte[numberOfNodes];
        LongArrayBitVector topologyBitVector = LongArrayBitVector.getInstance(topologyBits);
        LongArrayBitVector terminalNodesBitVector = LongArrayBitVector.getInstance(terminalNodeBits);
        fill(topologyBitVector, chars, terminalNodesBitVector);
        topologyBitVector.flip();
        succinctTrie = new TreeLoudsTerminalNodes(topologyBitVector, chars, terminalNodesBitVector, CompactLevel.CLevel.LEVEL2,
                CompactLevel.CLevel.LEVEL2);
        trie = null;
        compacted = true;
    }

    /**
     * Returns true if this set contains the specified element.
     */
    @Override
    public boolean contains(Object o) {
        String s = (String) o;
        if (!compacted) {
            throw new UnsupportedOperationException("You can't search items if is not compacted");
        }
        byte[] bytes = StringUtils.toBytes(s);
        int actual = 0;
        for (byte c : bytes) {
            int begin = succinctTrie.getFirstChild(actual);
            int totalChildren = succinctTrie.getDegree(actual, begin);
            int end = begin + totalChildren;
            int pos = succinctTrie.searchChar(begin, end, c);
            if (pos < 0) {
                return false;
            }
            actual = pos;
        }
        int pos = succinctTrie.getPositionForTerminalNode(actual);
        if (pos < 0) {
            return false;
        }
        return true;
    }

    /**
     * Iteration is not supported by this set.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public Iterator<String> iterator() {
        throw new UnsupportedOperationException("You can't iterate");
    }

    /**
     * Returns the number of elements in this set.
     *
     * @return the number of elements in this set
     */
    @Override
    public int size() {
        return size;
    }

    private void fill(LongArrayBitVector bitVector, byte[] chars, LongArrayBitVector terminalNodesBitVector) {
        List<TrieNodeTerminal> children = new ArrayList<>();
        List<TrieNodeTerminal> nextLevelChildren = new ArrayList<>();

        int i, charCounter = 0;

        //Initialize setup;
        TrieNodeTerminal head = trie.getHead();
        TrieNodeTerminal actualNode = (TrieNodeTerminal) head.getChild();
        children.add(actualNode);
        bitVector.add(true);
        bitVector.add(false);
        chars[charCounter] = (byte) 0;
        charCounter++;
        terminalNodesBitVector.add(head.isTerminal());
        for (; actualNode != null; actualNode = (TrieNodeTerminal) actualNode.getSibling()) {
            bitVector.add(true);
        }
        bitVector.add(false);
        for (i = 0; i < children.size(); i++) {
            actualNode = children.get(i);
            while (actualNode != null) {
                chars[charCounter] = actualNode.getBChar();
                charCounter++;
                if (actualNode.isTerminal()) {
                    terminalNodesBitVector.add(true);
                } else {
                    terminalNodesBitVector.add(false);
                }
                TrieNodeTerminal actualChild = (TrieNodeTerminal) actualNode.getChild();
                if (actualChild != null) {
                    nextLevelChildren.add(actualChild);
                }
                while (actualChild != null) {
                    bitVector.add(true);
                    actualChild = (TrieNodeTerminal) actualChild.getSibling();
                }
                bitVector.add(false);
                actualNode = (TrieNodeTerminal) actualNode.getSibling();
                if (actualNode == null && i + 1 == children.size()) {
                    children.clear();
                    children.addAll(nextLevelChildren);
                    nextLevelChildren.clear();
                    i = -1;
                }
            }
        }
    }
}
