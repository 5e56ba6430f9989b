/*
 * Checks that a trie shares common prefixes, adds nothing for a repeated word and keeps children
 * sorted, by walking its nodes and comparing words and node count.
 */
package com.comscore.collections.dds.trie;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TrieTest {

    private static void collect(TrieNode node, String prefix, List<String> words) {
        // Each word is recorded before recursing into its children, so "in" precedes "inn";
        // sibling order gives "tea" before "ten".
        for (TrieNode child = node.getChild(); child != null; child = child.getSibling()) {
            String word = prefix + (char) child.getBChar();
            if (((TrieNodeTerminal) child).isTerminal()) {
                words.add(word);
            }
            collect(child, word, words);
        }
    }

    @Test
    public void insertsWordsSharingPrefixesInSortedOrder() {
        Trie<TrieNodeTerminal> trie = new Trie<>(TrieNodeTerminal.class);
        // The second "ten" reuses existing nodes.
        for (String word : new String[] { "ten", "to", "tea", "in", "inn", "a", "ten" }) {
            trie.insert(word).setTerminal(true);
        }
        List<String> words = new ArrayList<>();
        collect(trie.getHead(), "", words);
        assertEquals(Arrays.asList("a", "in", "inn", "tea", "ten", "to"), words);
        // head, a, i, n, n, t, e, a, n, o
        assertEquals(10, trie.getSize());
    }
}
