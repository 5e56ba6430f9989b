package com.comscore.collections.cds.sarray;

import com.comscore.collections.cds.array.EfficientArray;
import com.comscore.utils.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Class to hold a read only array of Strings, this container is read only, that means can't insert, update
 * or remove String, the String array is defined in constructor and can't be changed later.
 *
 * If all Strings have the same length, no offsets are stored.
 *
 */
public class StringArray implements IStringArray, Serializable {

    /**
     * The serialized form depends on the fields below, so a change to them needs a new
     * serialVersionUID.
     */
    private static final long serialVersionUID = 375L;

    /**
     * Holds the encoded bytes of every string laid end to end with no separators. The boundaries
     * come from offsets, compactOffsets or fixedOffsetSize.
     */
    private byte[] data;

    // offsets keep the start position of each key,
    // the end of a key is the start of the next key.
    private int[] offsets;

    /**
     * This is the byte length shared by every string, or -1 when lengths differ and offsets are
     * needed. When it is not -1, string i starts at fixedOffsetSize * i.
     */
    private int fixedOffsetSize;

    private int size;

    /**
     * Holds the offsets after compact(). For varying lengths, exactly one of offsets and
     * compactOffsets is set.
     */
    private EfficientArray compactOffsets;


    /**
     * Constructor with an array of strings.
     *
     * Time complex: O(n) being n the array size.
     *
     * @param array Array of Strings
     */
    public StringArray(String[] array) {
        int dataSize = 0;
        for (int ix = 0, range = array.length; ix < range; ix++) {
            dataSize += array[ix].length();
        }

        init(array, dataSize);
    }

    /**
     * Constructor with an array of strings and estimated total size of bytes for these strings.
     * If expected data size is smaller than total bytes for array string size you could get a BufferOverflowException.
     *
     * Better performance in contrast with StringArray(array)
     *
     * Time complex: O(n) being n the array size.
     *
     * @param array Array of Strings
     * @param dataSize Estimated array bytes
     */
    public StringArray(String[] array, int dataSize) {
        init(array, dataSize);
    }

    public StringArray(byte[] data, int[] offsets) {
        // With offsets [0, 4, 8] and 12 bytes, firstLength is 4 and every offset is a multiple of
        // it, so the offsets are dropped and 4 becomes the fixed length. With zero or one offset,
        // the first string spans the whole data.
        int firstLength =  offsets.length <= 1? data.length : offsets[1];
        boolean fixedOffset = data.length == firstLength * offsets.length;
        for(int ix = 1; ix < offsets.length; ix++) {
            if(firstLength * ix != offsets[ix]) {
                fixedOffset = false;
                break;
            }
        }

        this.data = data;
        this.size = offsets.length;

        if (fixedOffset) {
            this.offsets = null;
            this.fixedOffsetSize = firstLength;
        } else {
            this.offsets = offsets;
            this.fixedOffsetSize = -1;
        }
    }

    /**
     * Simple constructor using bytes array.
     *
     * Time complex: O(1)
     *
     * @param data Bytes array
     * @param fixedOffsetsSize Length of every String in the bytes array
     * @throws Exception if the data length is not a multiple of fixedOffsetsSize
     */
    public StringArray(byte[] data, int fixedOffsetsSize) throws Exception {
        // fixedOffsetsSize must be positive, because zero throws ArithmeticException here.
        if(data.length % fixedOffsetsSize != 0) {
            throw new Exception("Data length mod fixedOffset != 0");
        }

        this.data = data;
        this.size = data.length / fixedOffsetsSize;
        this.offsets = null;
        this.fixedOffsetSize = fixedOffsetsSize;
    }

    /**
     * Private Constructor implementation.
     *
     * Time complex: O(n) being n the array size.
     *
     * @param array Array of Strings
     * @param dataSize Estimated array size
     */
    private void init(String[] array, int dataSize) {
        // Throws BufferOverflowException once the encoded bytes exceed dataSize.
        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        int[] tempOffsets = new int[array.length];
        int tempOffset = 0;

        if (array.length > 0) {
            // The seed is the first string's char count, which is then compared with each encoded
            // byte count. Any mismatch switches to stored offsets, which work for all inputs. An
            // empty array leaves it at 0 with size 0.
            this.fixedOffsetSize = array[0].length();
        }

        for (int ix = 0, range = array.length; ix < range; ix++) {
            byte[] bytes = StringUtils.toBytes(array[ix]);
            buffer.put(bytes);
            int actualLength = bytes.length;
            tempOffsets[ix] = tempOffset;
            tempOffset += actualLength;

            if(this.fixedOffsetSize != actualLength) {
                this.fixedOffsetSize = -1;
            }
        }

        // Trims the backing array when dataSize overestimated the bytes. When the buffer was
        // filled exactly, its array is used as is.
        this.data = buffer.hasRemaining() ? Arrays.copyOf(buffer.array(), buffer.position()) : buffer.array();


        // Offsets are kept only for varying lengths, since fixed-length data locates strings by
        // multiplication.
        if (this.fixedOffsetSize == -1) {
            this.offsets = tempOffsets;
        }

        this.size = array.length;
    }

    /**
     * Moves variable offsets into an EfficientArray, and later reads go through getOffset. Does
     * nothing for fixed-length data or when already compacted.
     */
    public void compact() {
        if (this.fixedOffsetSize == -1 && this.offsets != null) {
            this.compactOffsets = new EfficientArray(this.offsets);
            this.offsets = null;
        }
    }

    /**
     * Only valid when fixedOffsetSize is -1, since otherwise both offset fields may be null.
     */
    private int getOffset(int index) {
        if(this.offsets != null) {
            return this.offsets[index];
        }

        return (int) this.compactOffsets.get(index);
    }

    /**
     * Returns this array size
     *
     * Time complex: O(1)
     *
     * @return Size of the array.
     */
    @Override
    public int size() {
        return this.size;
    }

    /**
     * Returns the String located at an specific position. If the position is not between 0 and size, it
     * throws a IndexOutOfBoundsException.
     *
     * Time complex: O(l) being l the length of the String.
     *
     * @param index Position of the String requested.
     * @return The String at 'index' position on the array
     */
    @Override
    public String get(int index) {
        if(index < 0) {
            throw new IndexOutOfBoundsException("Trying to get negative index: " + index);
        }

        if(index >= this.size) {
            throw new IndexOutOfBoundsException("Trying to get index bigger than size: " + index);
        }

        int offset;
        int length;

        if (this.fixedOffsetSize == -1 ) {
            offset = getOffset(index);

            // Only starts are stored, so the last string runs to the end of data. With offsets [0,
            // 3, 5] and 9 bytes, the lengths are 3, 2 and 4.
            if(index == this.size -1) {
                length = this.data.length - offset;
            } else {
                length = getOffset(index + 1) - offset;
            }
        } else {
            offset = (this.fixedOffsetSize * index);
            length = this.fixedOffsetSize;
        }


        return StringUtils.toString(data, offset, length);
    }

    public int compare(int index, String other) {
        return comparePositionToBytes(index, StringUtils.toBytes(other));
    }

    private int comparePositionToBytes(int index, byte[] bytes) {
        if(index < 0) {
            throw new IndexOutOfBoundsException("Trying to get negative index: " + index);
        }

        if(index >= this.size) {
            throw new IndexOutOfBoundsException("Trying to get index bigger than size: " + index);
        }

        int offset;
        int length;

        if (this.fixedOffsetSize != -1 ) {
            offset = (this.fixedOffsetSize * index);
            length = this.fixedOffsetSize;
        } else {
            offset = getOffset(index);

            if (index == this.size - 1) {
                length = this.data.length - offset;
            } else {
                length = getOffset(index + 1) - offset;
            }
        }

        // Bytes compare as unsigned, so 0x80 and above sort after ASCII. binarySearch needs data
        // sorted in this same order.
        if (length == bytes.length) {
            for (int ix = 0; ix < bytes.length; ++ix) {
                if (this.data[offset + ix] != bytes[ix]) {
                    return (this.data[offset + ix] & 0xFF) - (bytes[ix] & 0xFF);
                }
            }

            return 0;
        } else {
            int min = Math.min(length, bytes.length);
            for (int ix = offset, jx = 0; jx < min; ++jx, ++ix) {
                if (this.data[ix] != bytes[jx]) {
                    return (this.data[ix] & 0xFF) - (bytes[jx] & 0xFF);
                }
            }

            // When the prefix is equal, the shorter sorts first: stored "ab" against "abc" gives
            // -1.
            return length - bytes.length;
        }
    }

    /**
     * Returns the index of an specific string by using a binary search.
     *
     * Time complex: O(log n) being n the size of the array.
     *
     * @param key String to search, if key is null a NullPointer exception could throw.
     * @return Index of a specific string.
     */
    @Override
    public int binarySearch(String key) {
        int imin = 0;
        // An empty array leaves imax at -1, so the loop is skipped and the final check returns -1
        // without calling get.
        int imax = size - 1;

        byte[] keyBytes = StringUtils.toBytes(key);

        while(imin < imax)
        {
            // This is the floor of the average without overflowing int: imin 5 and imax 8 give 0 +
            // (13 >> 1) = 6.
            int imid = (imin & imax) + ((imin ^ imax) >> 1);
            assert imid < imax;
            // Lower-bound search that converges on the first position not less than key. The
            // equality check below decides membership, and among duplicates the first is returned.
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

    /**
     * Returns an iterator for this String array, the iterator.remove() operation throw UnsupportedOperationException
     *
     * @return Iterator for this String array
     */
    @Override
    public Iterator<String> iterator() {
        Iterator<String> it = new Iterator<String>() {
            private int currentIndex;

            @Override
            public boolean hasNext() {
                return currentIndex < StringArray.this.size;
            }

            @Override
            public String next() {
                // Past the end, get throws IndexOutOfBoundsException.
                return get(currentIndex++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("You can't remove.");
            }
        };
        return it;
    }

    public String[] toStringArray() {
        String[] ret = new String[this.size];
        for(int ix = 0; ix < this.size; ix++) {
            int from;
            int length;
            if (this.fixedOffsetSize != -1) {
                from = (ix * this.fixedOffsetSize);
                length = this.fixedOffsetSize;
            } else {
                from = getOffset(ix);
                if(ix + 1 == this.size){
                    length = this.data.length - from;
                } else {
                    length = getOffset(ix + 1) - from;
                }
            }

            ret[ix] = StringUtils.toString(this.data, from, length);
        }

        return ret;
    }

    /**
     * from is inclusive and to is exclusive, and the result holds to - from strings.
     */
    public String[] toStringArrayRange(int from, int to) {
        String[] ret = new String[to - from];
        for(int ix = from; ix < to; ix++) {
            int pos;
            int length;
            if (this.fixedOffsetSize != -1) {
                pos = (ix * fixedOffsetSize);
                length = this.fixedOffsetSize;
            } else {
                pos = getOffset(ix);
                if(ix + 1 == this.size){
                    length = this.data.length - pos;
                } else {
                    length = getOffset(ix + 1) - pos;
                }
            }
            ret[ix - from] = StringUtils.toString(this.data, pos, length);
        }

        return ret;
    }
}
