/*
 * Checks String2IntSTMap with keys that are prefixes of one another, after compact at each CLevel
 * and through the no-argument compact. It reuses CompactMapsTest.assertHolds for the last-put-wins
 * model, and adds two update cases: overwriting a key that lies inside a longer key, and an update
 * not raising the size.
 */
package com.comscore.collections.cds.map;

import static com.comscore.collections.cds.map.CompactMapsTest.assertHolds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.comscore.collections.cds.CompactLevel.CLevel;

import org.junit.Test;

public class String2IntSTMapTest {

    /**
     * "a" is put twice (2, then 3), so six distinct keys remain; "a", "ab" and "abc" form one
     * prefix chain.
     */
    private static final String[] KEYS = { "ab", "a", "abc", "b", "a", "zorro", "zo" };
    private static final Integer[] VALUES = { 1, 2, -300000, Integer.MIN_VALUE, 3, 0, Integer.MAX_VALUE };
    /**
     * Absent keys lie on the paths of present ones ("z" and "zor" inside "zorro", "" at the root)
     * or run past them ("abcd"), so a hit needs a whole key, not just a matching path.
     */
    private static final String[] ABSENT = { "", "abcd", "z", "zor", "c" };

    private static String2IntSTMap filled() {
        String2IntSTMap map = new String2IntSTMap();
        for (int ix = 0; ix < KEYS.length; ix++) {
            map.put(KEYS[ix], VALUES[ix]);
        }
        return map;
    }

    @Test
    public void compactsAtEachLevel() throws Exception {
        for (CLevel level : CLevel.values()) {
            String2IntSTMap map = filled();
            map.compact(level);
            // After compact the size must equal the six distinct keys.
            assertEquals(assertHolds(level.toString(), map, KEYS, VALUES, ABSENT), map.size());
        }
        String2IntSTMap map = filled();
        // The no-argument compact is checked too, after which a new key must be refused with
        // IllegalStateException.
        map.compact();
        assertEquals(assertHolds("compact()", map, KEYS, VALUES, ABSENT), map.size());
        try {
            map.put("x", 1);
            fail("put after compact must throw");
        } catch (IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void updateOfAPrefixKeyKeepsLongerKeys() throws Exception {
        String2IntSTMap map = new String2IntSTMap();
        map.put("ab", 1);
        map.put("a", 2);
        // put returns the value it replaces, here 2.
        assertEquals(Integer.valueOf(2), map.put("a", 3));
        map.compact();
        // Updating "a" must leave the longer key "ab" that runs through it intact.
        assertEquals(Integer.valueOf(1), map.get("ab"));
        assertEquals(Integer.valueOf(3), map.get("a"));
    }

    @Test
    public void updateIsNotCountedAsANewKey() throws Exception {
        String2IntSTMap map = new String2IntSTMap();
        map.put("x", 1);
        map.put("x", 2);
        map.compact();
        // Two puts of "x" make one key holding the later value.
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(2), map.get("x"));
    }
}
