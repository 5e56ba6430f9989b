/*
 * Checks StringSTSet with words that are prefixes of one another: add reports whether a word was
 * new, size counts distinct words before and after compact, and compact makes the set refuse adds.
 */
package com.comscore.collections.cds.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringSTSetTest {

    @Test
    public void containsWordsThatArePrefixesOfEachOther() throws Exception {
        StringSTSet set = new StringSTSet();
        assertTrue(set.add("zorros"));
        assertTrue(set.add("zorro"));
        assertTrue(set.add("zo"));
        assertTrue(set.add("tea"));
        // A second add of the same word returns false and leaves the size at 4.
        assertFalse(set.add("zorro"));
        assertEquals(4, set.size());
        set.compact();
        for (String word : new String[] { "zorros", "zorro", "zo", "tea" }) {
            assertTrue(word, set.contains(word));
        }
        // "z" and "zor" lie on the path of "zorro" without being words, and "zorrosa" runs past
        // "zorros", so membership needs a whole word.
        for (String absent : new String[] { "z", "zor", "zorrosa", "te", "x", "" }) {
            assertFalse(absent, set.contains(absent));
        }
        assertEquals(4, set.size());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void addAfterCompactThrows() throws Exception {
        StringSTSet set = new StringSTSet();
        set.add("a");
        set.compact();
        // Adding after compact must throw UnsupportedOperationException.
        set.add("b");
    }

    @Test
    public void emptyStringCounts() throws Exception {
        StringSTSet set = new StringSTSet();
        // The empty string is a member like any other word and counts toward the size.
        assertTrue(set.add(""));
        assertTrue(set.add("a"));
        assertFalse(set.add(""));
        assertEquals(2, set.size());
        set.compact();
        assertTrue(set.contains(""));
        assertTrue(set.contains("a"));
    }
}
