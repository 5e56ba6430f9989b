package com.comscore.collections.cds.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactSet.SearchMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StringSetTest {

    private static final String[] WORDS = { "pera", "manzana", "kiwi2", "pera", "a", "banana", "uva", "a", "zorro", "ñandú" };

    @Test
    public void compactsInEachModeWithAndWithoutMemoryOptimization() throws Exception {
        Set<String> expected = new HashSet<>(Arrays.asList(WORDS));
        for (SearchMode mode : SearchMode.values()) {
            for (boolean optimize : new boolean[] { false, true }) {
                String label = mode + " " + optimize;
                StringSet set = new StringSet(2);
                for (String word : WORDS) {
                    set.add(word);
                }
                assertTrue(set.contains("kiwi2"));
                set.compact(mode, optimize);
                assertEquals(label, expected.size(), set.size());
                Set<String> iterated = new HashSet<>();
                for (String word : set) {
                    iterated.add(word);
                }
                assertEquals(label, expected, iterated);
                for (String word : WORDS) {
                    assertTrue(label + " " + word, set.contains(word));
                }
                for (String absent : new String[] { "kiwi", "zorros", "", "b", "águila" }) {
                    assertFalse(label + " " + absent, set.contains(absent));
                }
                try {
                    set.add("fresa");
                    fail("add after compact must throw");
                } catch (UnsupportedOperationException e) {
                    // expected
                }
            }
        }
    }
}
