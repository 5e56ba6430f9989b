/*
 * Maps strings to integers through a byte trie: each key's path ends in a child labelled 0, whose
 * own children carry the four bytes of the value. Puts go to the pointer-based Trie. compact then
 * encodes that trie level by level into a LOUDS bit vector plus a label array held by TreeLouds,
 * and clears the trie. get and containsKey work only after compaction, walking the key's bytes
 * from node 0 and then the 0 label. After compaction, put and a second compact throw
 * IllegalStateException.
 */
package com.comscore.collections.cds.map;

import com.comscore.collections.cds.CompactLevel;
import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.succincttrie.TreeLouds;
import com.comscore.collections.dds.trie.Trie;
import com.comscore.collections.dds.trie.TrieNode;
import com.comscore.utils.BytesUtils;
import com.comscore.utils.StringUtils;

import it.unimi.dsi.bits.LongArrayBitVector;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class String2IntSTMap
        extends AbstractMap<String, Integer>
        implements CompactMap<String, Integer>,
        Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    private static final int FIRST = 0;
    private static final int SECOND = 1;
    private static final int THIRD = 2;
    private static final int FOURTH = 3;
    private static final String COMPACT_STATUS = "compact";
    private static final char FINAL_MARKER = (char)0;
    private static final byte FINAL_MARKER_BYTE = 0;
    /**
     * Transient, so it is not serialized. build empties it during compaction.
     */
    private transient Trie<TrieNode> trie;
    private boolean wasCompacted = false;
    private TreeLouds succinctTrie;
    /**
     * Counts distinct keys: put increments it only when no earlier value was replaced.
     */
    private int size;

    public String2IntSTMap() {
        this(1);
    }

    public String2IntSTMap(int capacity) {
        this.trie = new Trie<>(TrieNode.class);
        this.size = 0;
    }

    private void checkStatus(String method) {
        if (this.wasCompacted) {
            throw new IllegalStateException("Can't call " + method
                    + " method if instance was already compacted.");
        }
    }

    /**
     * Inserts the key followed by a terminator node whose children hold the
     * four bytes of the value. An existing value of the key is replaced.
     *
     * @param key the key
     * @param value the value
     * @return the previous value of the key, or null if there was none
     */
    @Override
    public Integer put(String key, Integer value) {

        this.checkStatus("put");
        Integer oldValue = null;
        
        //If the key was already present, the child of this node has the terminator label
        TrieNode node = this.trie.insert(key);
        
        // Only the first child is checked for the terminator. If it is found, its value is read,
        // and the terminator with its byte children is unlinked by pointing the node at the next
        // sibling, so the new terminator below replaces it.
        if (node.getChild() != null && node.getChild().getBChar() == FINAL_MARKER_BYTE) {
            oldValue = getValueTrie(node.getChild());
            node.setChild(node.getChild().getSibling());
        }

        node = this.trie.insertNode(node, FINAL_MARKER);
        byte[] bytes = BytesUtils.getBytesFromInt(value);
        
        // The four bytes become children of the terminator in this order, which both value readers
        // decode back into one int.
        this.trie.insertNode(node, bytes[0], false);
        this.trie.insertNode(node, bytes[1], false);
        this.trie.insertNode(node, bytes[2], false);
        this.trie.insertNode(node, bytes[3], false);

        if (oldValue == null) {
            size++;
        }
        return oldValue;
    }

    @Override
    public Integer get(Object k) {

        if (!this.wasCompacted) {
            throw new UnsupportedOperationException("You can't search items if is not compacted");
        }

        String sKey = (String) k;
        byte[] bytes = StringUtils.toBytes(sKey);
        int actual = 0;
        for (byte c : bytes) {
            // Node 0 is the root. Each step follows the child labelled with the next byte, and a
            // negative index means no stored key has this prefix.
            final int pos = this.succinctTrie.getChildWithLabel(actual, c);
            if (pos < 0) {
                return null;
            }
            actual = pos;
        }

        // A matching path is a stored key only if its end node has the 0-labelled terminator
        // child. Bare prefixes of stored keys lack it.
        int pos = this.succinctTrie.getChildWithLabel(actual, FINAL_MARKER_BYTE);

        if (pos < 0) {
            return null;
        }
        
        actual = pos;

        return this.getValueSuccinctTrie(actual);
    }

    /**
     * Rebuilds the int big-endian from the terminator's children: each sibling shifts the total
     * left 8 bits and ORs in its byte. Masking with 0xff stops a byte such as -1 from filling the
     * high bits, so it contributes 255.
     */
    private int getValueTrie(TrieNode n) {
        TrieNode actual = n.getChild();
        int value = 0xff & actual.getBChar();
        actual = actual.getSibling();
        
        while (actual != null) {
            byte b = actual.getBChar();
            value = value << 8 | 0xff & b;
            actual = actual.getSibling();
        }
        return value;
    }

    /**
     * build writes all children of a node consecutively into the label array, so the four value
     * bytes sit at the terminator's first child index and the three slots after it.
     */
    private int getValueSuccinctTrie(int actual) {

        int begin = this.succinctTrie.getFirstChild(actual);

        byte b[] = this.succinctTrie.getCharArray();

        return BytesUtils.getIntFromBytes(b[begin + FIRST], b[begin + SECOND], b[begin + THIRD], b[begin + FOURTH]);
    }

    @Override
    public boolean containsKey(Object key) {

        if (!this.wasCompacted) {
            throw new UnsupportedOperationException("You can't search items if is not compacted");
        }

        String sKey = (String) key;
        byte[] bytes = StringUtils.toBytes(sKey);
        int actual = 0;

        for (byte c : bytes) {
            final int pos = this.succinctTrie.getChildWithLabel(actual, c);
            if (pos < 0) {
                return false;
            }
            actual = pos;
        }
        int pos = this.succinctTrie.getChildWithLabel(actual, FINAL_MARKER_BYTE);

        if (pos < 0) {
            return false;
        }
        return true;
    }

    @Override
    public void compact() throws Exception {
        this.compact(CompactLevel.CLevel.LEVEL2);
    }

    public void compact(CompactLevel.CLevel level) throws Exception {

        this.checkStatus(String2IntSTMap.COMPACT_STATUS);

        this.succinctTrie = this.build(this.trie, level);
        this.wasCompacted = true;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public Set<Map.Entry<String, Integer>> entrySet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void print() {
        this.trie.print();
    }

    /**
     * Emits LOUDS in level order: for each node, one false bit per child followed by a true bit,
     * after a 01 prefix for a super-root. Labels go into chars in the same order, with slot 0 for
     * the root. For a root with children a and b, where a has child c, the bits are 01 001 01 1 1
     * and the labels are 0 a b c.
     */
    private TreeLouds build(Trie<TrieNode> t, CompactLevel.CLevel level) throws Exception {
        TrieNode head = t.getHead();
        LongArrayBitVector topologyBitVector = LongArrayBitVector.getInstance();
        int charsActualPosition = 0;
        byte chars[] = new byte[t.getSize()];
        topologyBitVector.add(false);
        topologyBitVector.add(true);
        chars[charsActualPosition++] = 0;

        TrieNode actualNode = head.getChild();
        // children holds the first child of each sibling group on the current level, and
        // childrenTmp collects the groups of the next level.
        List<TrieNode> children = new ArrayList<>();
        List<TrieNode> childrenTmp = new ArrayList<>();
        children.add(actualNode);
        while (actualNode != null) {
            topologyBitVector.add(false);
            actualNode = actualNode.getSibling();
        }

        topologyBitVector.add(true);

        for (int i = 0; i < children.size(); i++) {
            actualNode = children.get(i);
            while (actualNode != null) {
                chars[charsActualPosition++] = actualNode.getBChar();

                TrieNode actualChild = actualNode.getChild();

                if (actualChild != null) {
                    childrenTmp.add(actualChild);
                }
                while (actualChild != null) {
                    topologyBitVector.add(false);
                    actualChild = actualChild.getSibling();
                }
                topologyBitVector.add(true);

                actualNode = actualNode.getSibling();
                // After the last node of the last group on a level, the next level becomes current
                // and i is reset to -1 so the loop restarts at 0. An empty next level ends the
                // loop.
                if (actualNode == null && i + 1 == children.size()) {
                    children.clear();
                    children.addAll(childrenTmp);
                    childrenTmp.clear();
                    i = -1;
                }
            }
        }
        t.clear();
        return new TreeLouds(topologyBitVector, chars, level);
    }

    @Override
    public void compact(CompactMap.SearchMode searchMode) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
