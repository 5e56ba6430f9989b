/*
 * Builds ArrayTrie and ArrayTrieTerminals from six words and checks them by walking nodes through
 * TrieNodeView and by capturing the printed tree. The walk lists words in child order, so the
 * expected sorted list shows that siblings are kept in byte order.
 */
package com.comscore.collections.dds.trie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ArrayTrieTest {

    /**
     * "ca" is a prefix of "car", "cart" and "café", so inner nodes must still be marked terminal.
     */
    private static final String[] WORDS = { "to", "café", "car", "tea", "cart", "ca" };

    private static void collect(TrieNodeView node, String prefix, List<String> words) {
        // Depth-first over each sibling chain: a terminal node's word is recorded before its
        // children, so "ca" comes before "café".
        for (TrieNodeView child = node; !child.isNull(); child = child.getNextSibling()) {
            // Masking with 0xFF turns the signed byte back into its Latin-1 char, so 'é' stored as
            // -23 becomes 0xE9.
            String word = prefix + (char) (child.getValue() & 0xFF);
            if (child.isTerminal()) {
                words.add(word);
            }
            collect(child.getFirstChild(), word, words);
        }
    }

    private static String print(ArrayTrie trie) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // print writes to System.out, so output is redirected into a buffer, and the old stream is
        // restored in finally even if print throws.
        System.setOut(new PrintStream(buffer));
        try {
            trie.print();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void insertsSortedWithTerminalsAndPrints() {
        ArrayTrieTerminals trie = new ArrayTrieTerminals();
        for (String word : WORDS) {
            trie.insert(word);
        }
        List<String> words = new ArrayList<>();
        collect(trie.getHead(), "", words);
        // "café" sorts before "car" because 'f' is below 'r'.
        assertEquals(Arrays.asList("ca", "café", "car", "cart", "tea", "to"), words);
        assertEquals(6, trie.getTerminalsCount());
        TrieNodeView c = trie.getHead();
        assertFalse(c.isTerminal());
        // The head is the 'c' node, which ends no word; its first child 'a' ends "ca".
        assertTrue(c.getFirstChild().isTerminal());

        String[] lines = print(trie).split("\n");
        // print emits one line per node, and a child line is indented by two more spaces than its
        // parent.
        assertEquals(trie.getSize(), lines.length);
        assertTrue(lines[0], lines[0].startsWith("TrieNode("));
        assertTrue(lines[1], lines[1].startsWith("  TrieNode("));
        // The 'é' node prints its char with the signed byte value -23.
        assertTrue(Arrays.toString(lines), Arrays.toString(lines).contains("value: é(-23) terminal(true)"));
    }

    @Test
    public void plainArrayTriePrintsOneLinePerNode() {
        ArrayTrie trie = new ArrayTrie();
        for (String word : WORDS) {
            trie.insert(word);
        }
        List<Byte> firstLevel = new ArrayList<>();
        for (TrieNodeView node = trie.getHead(); !node.isNull(); node = node.getNextSibling()) {
            firstLevel.add(node.getValue());
        }
        assertEquals(Arrays.asList((byte) 'c', (byte) 't'), firstLevel);
        // Ten nodes: c, a, f, é, r and t under "c", then t, o, e and a under "t".
        assertEquals(10, trie.getSize());
        assertEquals(10, print(trie).split("\n").length);
    }
}
