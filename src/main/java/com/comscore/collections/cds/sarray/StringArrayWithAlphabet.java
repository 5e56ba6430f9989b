/*
 * Stores a read-only list of strings in packed form: each distinct byte of the encoded strings
 * gets a small code in first-seen order, and the codes of all strings lie end to end in one
 * EfficientArray. init builds the codes, the packed data, per-string start offsets (left out when
 * all strings have one length) and dict, which maps a code back to its byte. getBytes decodes one
 * string, and get, the iterator and binarySearch all read through it, so comparisons see the
 * original bytes, not the codes.
 */
package com.comscore.collections.cds.sarray;

import com.comscore.collections.cds.array.EfficientArray;
import com.comscore.utils.BytesUtils;
import com.comscore.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class StringArrayWithAlphabet implements IStringArray, Serializable {

    private static final long serialVersionUID = 146828997690524535L;


    /**
     * Holds -1 as a byte; dictCounter counts up from 0 and wraps from 127 to -128, so the check in
     * init fires once 255 codes (0 to 127 and -128 to -2) are in use.
     */
    private static final byte MAX_DICT_SIZE = (byte) 0xFF;

    private EfficientArray data;
    private EfficientArray offsets;
    /**
     * Byte length shared by every string, or -1 when lengths differ and offsets must be read.
     */
    private int fixedOffsets;
    private int size;

    /**
     * Reverse table from code to original byte, indexed by the code read as unsigned.
     */
    private byte[] dict;

    /**
     * Uses the sum of character counts as the buffer size.
     */
    public StringArrayWithAlphabet(String[] array) throws Exception {
        int dataSize = 0;
        for (int ix = 0, range = array.length; ix < range; ix++) {
            dataSize += array[ix].length();
        }

        init(array, dataSize);
    }

    public StringArrayWithAlphabet(String[] array, int dataSize) throws Exception {
        init(array, dataSize);
    }

    /**
     * fixedOffsets starts as the first string's character count and becomes -1 as soon as an
     * encoded length differs from it; for an empty array it stays 0 and size is 0.
     */
    private void init(String[] array, int dataSize) throws Exception {
        byte dictCounter = 0;
        int tempOffset = 0;

        Map<Byte, Byte> dictMap = new TreeMap<>();
        byte[] buffer = new byte[dataSize];
        int[] tempOffsets = new int[array.length];

        if (array.length > 0) {
            this.fixedOffsets = array[0].length();
        }


        for(int ix = 0, range = array.length; ix < range; ix++){
            tempOffsets[ix] = tempOffset;
            byte[] arrayBytes = StringUtils.toBytes(array[ix]);
            for ( byte c : arrayBytes) {
                byte charValue;
                if (dictMap.containsKey(c)) {
                    charValue = dictMap.get(c);
                } else {
                    if (dictCounter == MAX_DICT_SIZE) {
                        throw new Exception("Dictionary exceeds limits.");
                    }
                    charValue = dictCounter++;
                    dictMap.put(c, charValue);
                }

                // A write past dataSize throws ArrayIndexOutOfBoundsException, so the size given
                // must cover all encoded bytes.
                buffer[tempOffset] = charValue;
                tempOffset++;
            }

            int actualLength = arrayBytes.length;
            if (this.fixedOffsets != actualLength) {
                this.fixedOffsets = -1;
            }
        }

        if (this.fixedOffsets == -1) {
            this.offsets = new EfficientArray(tempOffsets);
        }
        this.data = new EfficientArray(tempOffset < dataSize ? Arrays.copyOf(buffer, tempOffset) : buffer, true);

        this.dict = new byte[dictMap.size()];

        // Inverts the byte-to-code map so that dict[code] gives the byte back.
        for(Map.Entry<Byte, Byte> entry : dictMap.entrySet()) {
            int v = BytesUtils.unsignedByteToInt(entry.getValue());
            this.dict[v] = entry.getKey();
        }

        this.size = array.length;
    }

    @Override
    public int size() {
        return this.size;
    }

    public int dictSize() {
        return this.dict.length;
    }

    public byte[] getBytes(int i) {
        if(i < 0) {
            throw new IndexOutOfBoundsException("Trying to get negative index: " + i);
        }

        if(i >= this.size) {
            throw new IndexOutOfBoundsException("Trying to get index bigger than size: " + i);
        }

        // In fixed mode string i starts at fixedOffsets * i; with length 3, string 2 starts at 6.
        int offset = this.fixedOffsets == -1? (int) this.offsets.get(i) : this.fixedOffsets * i;
        int length;

        // The last string runs to the end of data, so no extra offset is kept for it.
        if(i == this.size - 1) {
            length = this.data.size() - offset;
        } else {
            length = this.fixedOffsets == -1? (int) this.offsets.get(i + 1) - offset : this.fixedOffsets;
        }

        byte[] sb = new byte[length];
        for(int ix = 0; ix < length; ix++) {
            sb[ix] = this.dict[(int)this.data.get(offset + ix)];
        }

        return sb;
    }

    @Override
    public String get(int i) {
        return StringUtils.toString(getBytes(i));
    }

    /**
     * Orders by the first differing byte compared as unsigned, then by length, so "ab" against
     * "abc" gives 2 - 3 = -1.
     */
    private int comparePositionToBytes(int i, byte[] bytes) {
        if(i < 0) {
            throw new IndexOutOfBoundsException("Trying to get negative index: " + i);
        }

        if(i >= this.size) {
            throw new IndexOutOfBoundsException("Trying to get index bigger than size: " + i);
        }

        byte[] dataBytes = getBytes(i);

        if (dataBytes.length == bytes.length) {
            for (int ix = 0; ix < bytes.length; ++ix) {
                if (dataBytes[ix] != bytes[ix]) {
                    return (dataBytes[ix] & 0xFF) - (bytes[ix] & 0xFF);
                }
            }

            return 0;
        } else {
            int min = Math.min(dataBytes.length, bytes.length);
            for (int ix = 0; ix < min; ++ix) {
                if (dataBytes[ix] != bytes[ix]) {
                    return (dataBytes[ix] & 0xFF) - (bytes[ix] & 0xFF);
                }
            }

            return dataBytes.length - bytes.length;
        }
    }

    @Override
    public int binarySearch(String key) {
        int imin = 0;
        int imax = size - 1;

        byte[] keyBytes = StringUtils.toBytes(key);

        while(imin < imax) {
            // Midpoint without overflow: for imin 3 and imax 6, (3 & 6) + ((3 ^ 6) >> 1) = 2 + 2 =
            // 4. The loop narrows to the lowest index whose string is not less than the key; an
            // empty array leaves imax at -1, so the result is -1.
            int imid = (imin & imax) + ((imin ^ imax) >> 1);
            assert imid < imax;
            if(comparePositionToBytes(imid, keyBytes) < 0) {
                imin = imid + 1;
            } else {
                imax = imid;
            }
        }

        if(imax == imin && get(imin).equals(key)) {
            return imin;
        } else {
            return -1;
        }
    }

    @Override
    public Iterator<String> iterator() {
        Iterator<String> it = new Iterator<String>() {
            private int currentIndex;

            @Override
            public boolean hasNext() {
                return currentIndex < StringArrayWithAlphabet.this.size;
            }

            @Override
            public String next() {
                // Past the end, getBytes throws IndexOutOfBoundsException.
                return StringArrayWithAlphabet.this.get(currentIndex++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("You can't remove");
            }
        };
        return it;
    }
}
