/*
 * Static searches over sorted values held in an IArray or in int and byte arrays. The IArray
 * searches are binary searches that read each element through get(int) and cast it to the width of
 * the key. The array searches are interpolation-style searches that guess the probe position from
 * the key's place between the two end values. Range overloads check [fromIndex, toIndex) with
 * rangeCheck before delegating, while whole-array overloads pass 0 and the size directly. Binary
 * searches return the match index or -(insertion point + 1); adaptive searches return the match
 * index or -1, with no insertion point.
 */
package com.comscore.collections.cds.array;

public class ArrayUtils {

    /**
     * Searches the specified array for the specified key using the binary
     * search algorithm. The array must be sorted into ascending order.
     */
    public static int binarySearch(IArray a, long key) {
        return binarySearch0(a, 0, a.size(), key);
    }

    public static int binarySearch(IArray a, int key) {
        return binarySearch0(a, 0, a.size(), key);
    }

    public static int binarySearch(IArray a, short key) {
        return binarySearch0(a, 0, a.size(), key);
    }

    public static int binarySearch(IArray a, byte key) {
        return binarySearch0(a, 0, a.size(), key);
    }

    public static int binarySearch(IArray a, int fromIndex, int toIndex, long key) {
        rangeCheck(a.size(), fromIndex, toIndex);
        return binarySearch0(a, fromIndex, toIndex, key);
    }

    public static int binarySearch(IArray a, int fromIndex, int toIndex, int key) {
        rangeCheck(a.size(), fromIndex, toIndex);
        return binarySearch0(a, fromIndex, toIndex, key);
    }

    public static int binarySearch(IArray a, int fromIndex, int toIndex, short key) {
        rangeCheck(a.size(), fromIndex, toIndex);
        return binarySearch0(a, fromIndex, toIndex, key);
    }

    public static int binarySearch(IArray a, int fromIndex, int toIndex, byte key) {
        rangeCheck(a.size(), fromIndex, toIndex);
        return binarySearch0(a, fromIndex, toIndex, key);
    }

    private static int binarySearch0(IArray a, int fromIndex, int toIndex, long key) {
        int low = fromIndex;
        // high is inclusive, so an empty range (fromIndex == toIndex) skips the loop and returns
        // -(fromIndex + 1). Example: key 5 in [1, 3, 7]: mid 1 holds 3 < 5, so low = 2; mid 2
        // holds 7 > 5, so high = 1; the result is -(2 + 1) = -3, meaning insertion point 2.
        int high = toIndex - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int mid = (low + high) >>> 1;
            long midValue = a.get(mid);

            if (midValue < key) {
                low = mid + 1;
            }
            else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    private static int binarySearch0(IArray a, int fromIndex, int toIndex, int key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            // The stored value is cast to int before comparing, so stored values beyond the int
            // range are compared by their low 32 bits.
            int midValue = (int) a.get(mid);

            if (midValue < key) {
                low = mid + 1;
            }
            else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    private static int binarySearch0(IArray a, int fromIndex, int toIndex, short key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            short midValue = (short) a.get(mid);

            if (midValue < key) {
                low = mid + 1;
            }
            else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    private static int binarySearch0(IArray a, int fromIndex, int toIndex, byte key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            byte midValue = (byte) a.get(mid);

            if (midValue < key) {
                low = mid + 1;
            }
            else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    public static int adaptiveBinarySearch(int[] a, int key) {
        return adaptiveBinarySearch0(a, 0, a.length, key);
    }

    public static int adaptiveBinarySearch(int[] a, int fromIndex, int toIndex, int key) {
        rangeCheck(a.length, fromIndex, toIndex);
        return adaptiveBinarySearch0(a, fromIndex, toIndex, key);
    }

    public static int adaptiveBinarySearch0(int[] a, int fromIndex, int toIndex, int key) {
        int low = fromIndex;
        int high = toIndex - 1;

        // An empty range returns -1 at once, before a[low] could be read.
        if (low > high) {
            return -1;
        }

        int fVal = a[low];
        int eVal = a[high];

        int steps = 0;
        // The loop probes only while the key lies strictly between the current end values; keys at
        // or beyond either end are settled by the checks after the loop.
        while ( fVal < key && key < eVal) {

            int pivot;
            // The first three probes interpolate; every later probe takes the midpoint, which
            // limits the cost when values are unevenly spread.
            if ( steps > 2 ) {
                pivot = low + (high - low) / 2;
            }
            else {
                // The weight is the key's fraction of the way from fVal to eVal. Example: for [0,
                // 10, 20, 30, 40] and key 25, the weight is 25/40 = 0.625 and the pivot is 0 +
                // (int)(0.625 * 4) = 2. Since 20 < 25, low becomes 3 and high becomes 3, and 30
                // matches neither end, so the result is -1.
                float fweight = ((float) key - fVal) / ((float) eVal - fVal);

                // When float rounding gives exactly 1, the weight is recomputed in double, which
                // separates int values that float cannot tell apart.
                if (fweight == 1) {
                    double dweight = ((double) key - fVal) / ((double) eVal - fVal);
                    pivot = low + (int) (dweight * (high - low));
                }
                else {
                    pivot = low + (int) (fweight * (high - low));
                }

                steps++;
            }

            int val = a[pivot];

            if (val < key) {
                low = pivot + 1;
                // high can also shrink because a[high] was eVal, and the loop condition proves
                // that eVal is greater than the key.
                high--;
            }
            else if (val > key) {
                high = pivot - 1;
                // low can also advance because a[low] was fVal, which the loop condition proves is
                // less than the key.
                low++;
            }
            else {
                return pivot;
            }

            // The end values are refreshed for the next loop test and for the end checks below.
            fVal = a[low];
            eVal = a[high];
        }

        // The loop has stopped with the key at or outside one of the end values, so only an exact
        // match at either end can be found here.
        if (fVal == key) {
            return low;
        }

        if (eVal == key) {
            return high;
        }

        return -1;
    }

    public static int adaptiveBinarySearch(byte[] a, byte key) {
        return adaptiveBinarySearch0(a, 0, a.length, key);
    }

    public static int adaptiveBinarySearch(byte[] a, int fromIndex, int toIndex, byte key) {
        rangeCheck(a.length, fromIndex, toIndex);
        return adaptiveBinarySearch0(a, fromIndex, toIndex, key);
    }

    /**
     * This mirrors the int version; the byte values widen to int for the weight and comparison
     * math.
     */
    public static int adaptiveBinarySearch0(byte[] a, int fromIndex, int toIndex, byte key) {
        int low = fromIndex;
        int high = toIndex - 1;

        if (low > high) {
            return -1;
        }

        int fVal = a[low];
        int eVal = a[high];

        int steps = 0;
        while ( fVal < key && key < eVal) {

            int pivot;
            if ( steps > 2 ) {
                pivot = low + (high - low) / 2;
            }
            else {
                float fweight = ((float) key - fVal) / ((float) eVal - fVal);

                if (fweight == 1) {
                    double dweight = ((double) key - fVal) / ((double) eVal - fVal);
                    pivot = low + (int) (dweight * (high - low));
                }
                else {
                    pivot = low + (int) (fweight * (high - low));
                }

                steps++;
            }

            int val = a[pivot];

            if (val < key) {
                low = pivot + 1;
                high--;
            }
            else if (val > key) {
                high = pivot - 1;
                low++;
            }
            else {
                return pivot;
            }

            fVal = a[low];
            eVal = a[high];
        }

        if (fVal == key) {
            return low;
        }

        if (eVal == key) {
            return high;
        }

        return -1;
    }

    /**
     * An empty range with fromIndex == toIndex passes. An inverted range is reported as an
     * IllegalArgumentException before either bound is checked.
     */
    private static void rangeCheck(int arrayLen, int fromIndex, int toIndex) {
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(
                    "fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }

        if (fromIndex < 0) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }

        if (toIndex > arrayLen) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
    }

    private ArrayUtils(){}
}
