package com.comscore.collections.dds.array;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringArrayListTest {

    @Test
    public void addsAndGetsStrings() {
        StringArrayList list = new StringArrayList(2);
        String[] words = { "pera", "manzana", "", "uva", "café" };
        for (String word : words) {
            list.add(word);
        }
        assertEquals(words.length, list.size());
        for (int ix = 0; ix < words.length; ix++) {
            assertEquals(words[ix], list.get(ix));
        }
        assertArrayEquals(words, list.toArray());
    }
}
