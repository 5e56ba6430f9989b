/*
 * Tests StringArray and StringArrayWithAlphabet, built from sorted words, from bytes with a fixed
 * length, or from bytes with start offsets. assertFindsEach is the common check: size, get by
 * index, and binarySearch finding each word at its own index, which needs the words in sorted
 * order. Other cases cover misses, repeated compact, a size argument larger than the data, empty
 * strings, characters that turn into '?', and bytes above ASCII.
 */
package com.comscore.collections.cds.sarray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.comscore.utils.StringUtils;

import org.junit.Test;

public class StringArrayTest {

    private static final String[] ACCENTED = { "avestruz", "zorro", "águila", "ému", "ñandú" };

    private static void assertFindsEach(IStringArray array, String[] words) {
        assertEquals(words.length, array.size());
        for (int ix = 0; ix < words.length; ix++) {
            assertEquals(words[ix], array.get(ix));
            assertEquals(words[ix], ix, array.binarySearch(words[ix]));
        }
    }

    @Test
    public void stringArrayOfEqualAndUnequalLengths() throws Exception {
        String[] unequal = { "a", "kiwi", "pera", "uva", "zz" };
        StringArray array = new StringArray(unequal);
        assertFindsEach(array, unequal);
        // A miss returns -1, both for a word between entries and for one past the last.
        assertEquals(-1, array.binarySearch("banana"));
        assertEquals(-1, array.binarySearch("zzz"));
        assertArrayEquals(unequal, array.toStringArray());
        // Compact runs twice in a row, and the array must answer the same afterwards.
        array.compact();
        array.compact();
        assertFindsEach(array, unequal);

        String[] equal = { "ab", "cd", "ef" };
        StringArray fixed = new StringArray(equal);
        assertFindsEach(fixed, equal);
        assertEquals(-1, fixed.binarySearch("cc"));
        // With fixed length 2 the six bytes "abcdef" split into "ab", "cd" and "ef".
        assertArrayEquals(equal, new StringArray(StringUtils.toBytes("abcdef"), 2).toStringArray());
    }

    @Test(expected = Exception.class)
    public void fixedLengthThatDoesNotDivideTheDataThrows() throws Exception {
        // Five bytes do not split into strings of length 2, so the constructor must throw.
        new StringArray(StringUtils.toBytes("abcde"), 2);
    }

    @Test
    public void stringArrayWithAlphabet() throws Exception {
        String[] words = { "a", "kiwi", "pera", "uva", "zz" };
        StringArrayWithAlphabet array = new StringArrayWithAlphabet(words);
        assertFindsEach(array, words);
        assertEquals(-1, array.binarySearch("b"));
        // The five words use ten distinct characters: a, k, i, w, p, e, r, u, v and z.
        assertEquals(10, array.dictSize());
    }

    @Test
    public void estimatedSizeLargerThanTheData() throws Exception {
        String[] words = { "ab", "c" };
        // The second argument, 10, is larger than the three bytes the two words need.
        assertFindsEach(new StringArray(words, 10), words);
        assertFindsEach(new StringArrayWithAlphabet(words, 10), words);
    }

    @Test
    public void lengthsComeFromTheBytes() throws Exception {
        String[] expected = { "?", "ab" };
        String[] words = { "\uD83D\uDE00", "ab" };
        // The surrogate pair comes back as a single "?", so each length has to follow the encoded
        // bytes, not the two chars of the Java string.
        assertArrayEquals(expected, new StringArray(words).toStringArray());
        StringArrayWithAlphabet alphabet = new StringArrayWithAlphabet(words);
        assertEquals("?", alphabet.get(0));
        assertEquals("ab", alphabet.get(1));
    }

    @Test
    public void emptyStrings() throws Exception {
        // Offsets {0, 0} make the first string empty and the second span both bytes.
        assertFindsEach(new StringArray(StringUtils.toBytes("ab"), new int[] { 0, 0 }), new String[] { "", "ab" });
        assertEquals(0, new StringArray(new byte[0], new int[0]).size());
        StringArray empties = new StringArray(new String[] { "", "" });
        // Comparing the second stored empty string with "" gives 0.
        assertEquals(0, empties.compare(1, ""));
        assertEquals(-1, empties.binarySearch("a"));
    }

    @Test
    public void bytesAboveAsciiSortAfterAscii() throws Exception {
        // The accented words sort after "zorro", so bytes must compare unsigned: in Latin-1 'á' is
        // 0xE1, 225, above 'z' at 122, but -31 as a signed Java byte.
        assertFindsEach(new StringArray(ACCENTED), ACCENTED);
        assertFindsEach(new StringArrayWithAlphabet(ACCENTED), ACCENTED);
    }
}
