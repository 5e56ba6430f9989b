/*
 * Tests StringArrayList, which keeps its strings packed in one byte array with start offsets. It
 * covers add, get, set with a value of another length, replacement of characters outside Latin-1,
 * and remove followed by more edits, ending with a check of the packed bytes and offsets.
 */
package com.comscore.collections.dds.array;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.comscore.utils.StringUtils;

import org.junit.Test;

public class StringArrayListTest {

    private static StringArrayList listOf(String... words) {
        StringArrayList list = new StringArrayList(2);
        for (String word : words) {
            list.add(word);
        }
        return list;
    }

    @Test
    public void addsAndGetsStrings() {
        String[] words = { "pera", "manzana", "", "uva", "café" };
        StringArrayList list = listOf(words);
        assertEquals(words.length, list.size());
        for (int ix = 0; ix < words.length; ix++) {
            assertEquals(words[ix], list.get(ix));
        }
        assertArrayEquals(words, list.toArray());
    }

    @Test
    public void setOfAMiddleElementWithAnotherLength() {
        StringArrayList list = listOf("pera", "manzana", "a", "uva", "zz");
        assertEquals("manzana", list.set(1, "kiwi"));
        // Setting the same value returns the old one, equal to it.
        assertEquals("kiwi", list.set(1, "kiwi"));
        // A longer value in the middle, "banana" over "a", must not run into its neighbours.
        assertEquals("a", list.set(2, "banana"));
        assertArrayEquals(new String[] { "pera", "kiwi", "banana", "uva", "zz" }, list.toArray());
    }

    @Test
    public void setOfACharacterOutsideLatin1() {
        StringArrayList list = listOf("ab", "cd", "ef");
        // The surrogate pair is replaced by a single '?', so the stored value becomes "?x".
        list.set(0, "\uD83D\uDE00x");
        assertArrayEquals(new String[] { "?x", "cd", "ef" }, list.toArray());
    }

    @Test
    public void addAfterRemoveAndSet() {
        StringArrayList list = listOf("pera", "manzana", "a", "uva");
        assertEquals("manzana", list.remove(1));
        list.add("fin");
        list.set(0, "p");
        list.add("zz");
        // After remove(1), add, set(0, "p") and add, the list is p, a, uva, fin, zz.
        assertArrayEquals(new String[] { "p", "a", "uva", "fin", "zz" }, list.toArray());
        // The bytes are packed with no gap, and each offset is where a string starts: p at 0, a at
        // 1, uva at 2, fin at 5, zz at 8, ending at the tenth byte.
        assertArrayEquals(StringUtils.toBytes("pauvafinzz"), list.getBytes());
        assertArrayEquals(new int[] { 0, 1, 2, 5, 8 }, list.getOffsets());
    }
}
