package com.comscore.collections.cds.array;

import com.comscore.utils.BytesUtils;

/**
 * Stores integers bit-packed in a long[], blockSize bits per element. Each element is kept as a
 * non-negative offset from the bound on its sign's side. When both signs occur, the top bit of a
 * block flags a negative. Only the constructors write data, so the bounds in the fields must match
 * the stored elements.
 */
public class EfficientArray implements IArray {

	private static final long serialVersionUID = 2L;

	private long data[];

	// Invariant: all of the bits with index >= size*blockSize must be 0.
	private int size;
	private byte blockSize; // invariant: between 1 and 64.
	/**
	 * Top bit of one block. In mixed-sign arrays it marks a negative element.
	 */
	private long blockMask;
	/**
	 * The low blockSize bits set, used to cut one block out of a word. It is only read when
	 * blockSize < 64.
	 */
	private long significantBits;
	/**
	 * Zero counts as positive. Stored positives are value - minPositive.
	 */
	private long minPositive, maxPositive;
	/**
	 * maxNegative is the negative closest to zero. Stored negatives are |value| + maxNegative, so
	 * maxNegative itself stores 0.
	 */
	private long minNegative, maxNegative;
	private boolean hasPositives, hasNegatives;

	/**
	 * Array needs an array of longs to be constructed. This constructor
	 * populates the needed hidden attributes manually through an overflow-safe
	 * search.
	 * 
	 * @param array
	 */
	public EfficientArray(final long[] array) {
		// analyze must run first, because init reads the bounds and flags it fills in.
		analyze(array);
		init(array);
	}

	/**
	 * Similar to the long[] constructor, but for ints.
	 * 
	 * @param array
	 */
	public EfficientArray(final int[] array) {
		analyze(array);
		init(array);
	}

	/**
	 * Similar to the long[] constructor, but for shorts.
	 * 
	 * @param array
	 */
	public EfficientArray(final short[] array) {
		analyze(array);
		init(array);
	}

	/**
	 * Similar to the long[] constructor, but for bytes. Allows the user to
	 * designate whether the bytes are read as unsigned values.
	 * 
	 * @param array
	 */
	public EfficientArray(final byte[] array, boolean unsigned) {
		analyze(array, unsigned);
		init(array, unsigned);
	}

	/**
	 * Array needs an array of longs/ints/shorts/bytes to be constructed. This
	 * constructor populates the needed hidden attributes manually through an
	 * overflow-safe search. It assumes that the array is defined as an array of
	 * signed values.
	 * 
	 * @param array
	 */
	public EfficientArray(final byte[] array) {
		this(array, false);
	}

	// Similar to the analyzing constructors, but this time you are passing the
	// parameters directly.
	public EfficientArray(final long[] array, final boolean hasPositives,
			final long minPositive, final long maxPositive,
			final boolean hasNegatives, final long minNegative,
			final long maxNegative) {
		// The explicit-bounds constructors take the bounds as given. Every element must lie inside
		// them, or get returns a different number than was passed in.
		logicCheck(array.length, hasPositives, minPositive, maxPositive,
				hasNegatives, minNegative, maxNegative);
		this.hasPositives = hasPositives;
		this.minPositive = minPositive;
		this.maxPositive = maxPositive;
		this.hasNegatives = hasNegatives;
		this.minNegative = minNegative;
		this.maxNegative = maxNegative;
		init(array);
	}

	// Similar to the analyzing constructors, but this time you are passing the
	// parameters directly.
	public EfficientArray(final int[] array, final boolean hasPositives,
			final long minPositive, final long maxPositive,
			final boolean hasNegatives, final long minNegative,
			final long maxNegative) {
		logicCheck(array.length, hasPositives, minPositive, maxPositive,
				hasNegatives, minNegative, maxNegative);
		this.hasPositives = hasPositives;
		this.minPositive = minPositive;
		this.maxPositive = maxPositive;
		this.hasNegatives = hasNegatives;
		this.minNegative = minNegative;
		this.maxNegative = maxNegative;
		init(array);
	}

	// Similar to the analyzing constructors, but this time you are passing the
	// parameters directly.
	public EfficientArray(final short[] array, final boolean hasPositives,
			final long minPositive, final long maxPositive,
			final boolean hasNegatives, final long minNegative,
			final long maxNegative) {
		logicCheck(array.length, hasPositives, minPositive, maxPositive,
				hasNegatives, minNegative, maxNegative);
		this.hasPositives = hasPositives;
		this.minPositive = minPositive;
		this.maxPositive = maxPositive;
		this.hasNegatives = hasNegatives;
		this.minNegative = minNegative;
		this.maxNegative = maxNegative;
		init(array);
	}

	/**
	 * Similar to the analyzing constructors, but this time you are passing the
	 * parameters directly.
	 * 
	 * Bytes are considered signed, so reading is done on signed values.
	 * 
	 * @param array
	 * @param hasPositives
	 * @param minPositive
	 * @param maxPositive
	 * @param hasNegatives
	 * @param minNegative
	 * @param maxNegative
	 */
	public EfficientArray(final byte[] array, final boolean hasPositives,
			final long minPositive, final long maxPositive,
			final boolean hasNegatives, final long minNegative,
			final long maxNegative) {
		logicCheck(array.length, hasPositives, minPositive, maxPositive,
				hasNegatives, minNegative, maxNegative);
		this.hasPositives = hasPositives;
		this.minPositive = minPositive;
		this.maxPositive = maxPositive;
		this.hasNegatives = hasNegatives;
		this.minNegative = minNegative;
		this.maxNegative = maxNegative;
		init(array, false); // false = signed
	}

	/**
	 * Similar to the analyzing constructors, but this time you are passing the
	 * usual unsigned bytes parameters. Only read the array as an unsigned array.
	 * 
	 * @param array
	 * @param minPositive
	 * @param maxPositive
	 */
	public EfficientArray(final byte[] array, final int minPositive,
			final int maxPositive) {
		// Unsigned bytes span 0..255. hasNegatives stays false, so every block is a plain offset
		// from minPositive with no sign bit.
		if (minPositive < 0 || minPositive > 255 ||

		maxPositive > 255 || minPositive > maxPositive)
			throw new IllegalArgumentException(
					"The given parameters are not logical.");
		this.hasPositives = true;
		this.minPositive = minPositive;
		this.maxPositive = maxPositive;
		init(array, true); // true = unsigned
	}

	// An overflow-safe logical verification method;
	private void logicCheck(final int length, final boolean hasPositives,
			final long minPositive, final long maxPositive,
			final boolean hasNegatives, final long minNegative,
			final long maxNegative) {
		// Rejected cases: an empty array with either flag set; a non-empty array with neither
		// flag; a positive range that starts below 0 or is reversed; a negative range whose
		// minimum is not below 0 or is reversed.
		if (length == 0 && (hasPositives || hasNegatives)
				|| length > 0
				&& (!hasPositives && !hasNegatives || hasPositives
						&& (minPositive < 0 || minPositive > maxPositive)
						|| hasNegatives && (minNegative >= 0 || minNegative > maxNegative)))
			throw new IllegalArgumentException(
					"The given parameters are not logical.");
	}

	/**
	 * Searches the array for useful information. It populates the internal
	 * values: {hasPositives, hasNegatives, minPositive, maxPositive,
	 * minNegative, maxNegative }
	 * 
	 * @param array
	 */
	private void analyze(final long[] array) {
		// init needed information:
		hasPositives = false;
		hasNegatives = false;
		// Sentinels: the first value on each side replaces them. On an empty array both flags stay
		// false, and init returns before allocating data, leaving size 0.
		minPositive = Long.MAX_VALUE;
		maxPositive = Long.MIN_VALUE;
		minNegative = Long.MAX_VALUE;
		maxNegative = Long.MIN_VALUE;

		// Saves the minimums and maximums of positives and negatives. Also
		// checks if hasNegative and hasPositive are possible.
		for (final long value : array)
			if (value >= 0) {
				hasPositives = true;
				minPositive = value < minPositive ? value : minPositive;
				maxPositive = value > maxPositive ? value : maxPositive;
			} else {
				hasNegatives = true;
				minNegative = value < minNegative ? value : minNegative;
				maxNegative = value > maxNegative ? value : maxNegative;
			}
	}

	// Similar to analyze(long[]) but for int[].
	private void analyze(final int[] array) {
		// init needed information:
		hasPositives = false;
		hasNegatives = false;
		minPositive = Long.MAX_VALUE;
		maxPositive = Long.MIN_VALUE;
		minNegative = Long.MAX_VALUE;
		maxNegative = Long.MIN_VALUE;

		// Saves the minimums and maximums of positives and negatives. Also
		// checks if hasNegative and hasPositive are possible.
		for (final int value : array)
			if (value >= 0) {
				hasPositives = true;
				minPositive = value < minPositive ? value : minPositive;
				maxPositive = value > maxPositive ? value : maxPositive;
			} else {
				hasNegatives = true;
				minNegative = value < minNegative ? value : minNegative;
				maxNegative = value > maxNegative ? value : maxNegative;
			}
	}

	// Similar to analyze(long[]) but for short[].
	private void analyze(final short[] array) {
		// init needed information:
		hasPositives = false;
		hasNegatives = false;
		minPositive = Long.MAX_VALUE;
		maxPositive = Long.MIN_VALUE;
		minNegative = Long.MAX_VALUE;
		maxNegative = Long.MIN_VALUE;

		// Saves the minimums and maximums of positives and negatives. Also
		// checks if hasNegative and hasPositive are possible.
		for (final short value : array)
			if (value >= 0) {
				hasPositives = true;
				minPositive = value < minPositive ? value : minPositive;
				maxPositive = value > maxPositive ? value : maxPositive;
			} else {
				hasNegatives = true;
				minNegative = value < minNegative ? value : minNegative;
				maxNegative = value > maxNegative ? value : maxNegative;
			}
	}

	/**
	 * Similar to the analyze method for ints and shorts, but allow you to
	 * designate if the model is signed or unsigned.
	 * 
	 * @param array
	 * @param unsigned
	 */
	private void analyze(final byte[] array, boolean unsigned) {
		// init needed information:
		hasPositives = false;
		hasNegatives = false;
		minPositive = Long.MAX_VALUE;
		maxPositive = Long.MIN_VALUE;
		minNegative = Long.MAX_VALUE;
		maxNegative = Long.MIN_VALUE;

		if (unsigned) {
			// Every unsigned byte, 0..255, goes to the positive side.
			hasPositives = true; // unsigned values are never negative.
			for (final byte value : array) {
				int absValue = BytesUtils.unsignedByteToInt(value);
				minPositive = absValue < minPositive ? absValue : minPositive;
				maxPositive = absValue > maxPositive ? absValue : maxPositive;
			}
		} else
			// Saves the minimums and maximums of positives and negatives. Also
			// checks if hasNegative and hasPositive are possible.
			for (final byte value : array)
				if (value >= 0) {
					hasPositives = true;
					minPositive = value < minPositive ? value : minPositive;
					maxPositive = value > maxPositive ? value : maxPositive;
				} else {
					hasNegatives = true;
					minNegative = value < minNegative ? value : minNegative;
					maxNegative = value > maxNegative ? value : maxNegative;
				}
	}

	// Inits the values of the array given a sample of the amount of numbers
	private void init(final long[] array) {
		// Needed information is stored in hidden attributes.
		if (hasPositives && !hasNegatives) {// All positive numbers.
			// amount of positives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minPositive, maxPositive);
		} else if (!hasPositives && hasNegatives) {// All negative numbers.
			// amount of negatives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minNegative, maxNegative);
		} else if (hasPositives && hasNegatives) {// Positives and Negatives.
			// need the sign and the given block for range to hold every value.
			blockSize = (byte) (Math.max(
					getBitsPerElement(minPositive, maxPositive),
					getBitsPerElement(minNegative, maxNegative)) + 1);
		} else // no possibility.
			return;// array.length==0

		// These values (pun intended) need a blocksize to work.
		blockMask = 1L << (blockSize - 1);// first bit active.
		// For blockSize 5 this is 0x1F. At blockSize 64 the shift count wraps to 0 and the result
		// is 0, which is why get bypasses it.
		significantBits = ~(-1l << blockSize);// blockSize bits active.
		size = array.length;
		// Words needed for all blocks, rounded up. For example, 100 elements of 5 bits are 500
		// bits, so 8 longs.
		data = new long[(int) Math.ceil((double) blockSize * size / 64)];
		// 64-bit blocks arise only here, from a mixed long array needing 63 bits plus the sign
		// bit. They are copied raw, and get reads them by index.
		if (blockSize < 64) {
			// Only mixed-sign arrays set the sign bit on negatives.
			long mask = hasPositives && hasNegatives ? blockMask : 0;
			for (int i = 0, range = array.length; i < range; i++) {
				// Example: a mixed array with positives 0..10 and negatives -3..-1 gives blockSize
				// 5 and blockMask 16. Then 7 stores 7, and -3 stores 3 + 16 - 1 = 18.
				long value = Math.abs(array[i]);
				// get rid of sign bit from value, but not the first bit:
				// Don't worry, the mask has the first bit active (if needed).
				value = array[i] < 0 ? value + mask + maxNegative : value
						- minPositive;
				// Long arithmetic is used because index times blockSize can exceed the int range
				// for large arrays.
				long bits = i * (long) blockSize;
				int position = (int) (bits / 64);
				// The block ends past the first word.
				if (bits + blockSize > 64) {
					// Bits of this block that spill into the next word. 0 means the block ends
					// exactly on a word boundary.
					long rem = (bits + blockSize) & 63;
					if (rem > 0 && rem < blockSize) {// value is broken into 2
						// parts
						// complete first value:
						long right = blockSize - rem;
						// Split example with blockSize 5 at bit 62: rem is 3 and right is 2. The
						// low 2 bits go to the top of this word, and the high 3 bits go to the
						// bottom of the next.
						data[position] ^= value << (64 - right);
						// complete second value:
						data[position + 1] ^= value >> right;
					} else {
						value <<= bits - 64 * position;
						// Words start at zero and each bit range is written once, so XOR acts as
						// OR.
						data[position] ^= value;
					}
				} else {
					// Here bits < 64, so it is already the offset within word 0.
					value <<= bits;
					data[position] ^= value;
				}
			}
		} else
			System.arraycopy(array, 0, data, 0, array.length);
	}

	// Similar to the same method but for ints.
	private void init(final int[] array) {
		// Needed information is stored in hidden attributes.
		if (hasPositives && !hasNegatives) {// All positive numbers.
			// amount of positives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minPositive, maxPositive);
		} else if (!hasPositives && hasNegatives) {// All negative numbers.
			// amount of negatives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minNegative, maxNegative);
		} else if (hasPositives && hasNegatives) {// Positives and Negatives.
			// need the sign and the given block for range to hold every value.
			blockSize = (byte) (Math.max(
					getBitsPerElement(minPositive, maxPositive),
					getBitsPerElement(minNegative, maxNegative)) + 1);
		} else // no possibility.
			return;// array.length==0

		// These values (pun intended) need a blocksize to work.
		blockMask = 1L << (blockSize - 1);// first bit active.
		significantBits = ~(-1l << blockSize);// blockSize bits active.
		size = array.length;
		data = new long[(int) Math.ceil((double) blockSize * size / 64)];
		// Same encoding as init(long[]). No 64-bit case is needed, because an int range takes at
		// most 32 bits plus the sign bit.
		long mask = hasPositives && hasNegatives ? blockMask : 0;
		for (int i = 0, range = array.length; i < range; i++) {
			long value = Math.abs((long) array[i]);
			// get rid of sign bit from value, but not the first bit:
			// Don't worry, the mask has the first bit active (if needed).
			value = array[i] < 0 ? value + mask + maxNegative : value
					- minPositive;
			long bits = i * (long) blockSize;
			int position = (int) (bits / 64);
			if (bits + blockSize > 64) {
				long rem = (bits + blockSize) & 63;
				if (rem > 0 && rem < blockSize) {// value is broken into 2 parts
					// complete first value:
					long right = blockSize - rem;
					data[position] ^= value << (64 - right);
					// complete second value:
					data[position + 1] ^= value >> right;
				} else {
					value <<= bits - 64 * position;
					data[position] ^= value;
				}
			} else {
				value <<= bits;
				data[position] ^= value;
			}
		}
	}

	/**
	 * Same encoding as init(long[]). A short range takes at most 17 bits with the sign bit.
	 */
	private void init(final short[] array) {
		// Needed information is stored in hidden attributes.
		if (hasPositives && !hasNegatives) {// All positive numbers.
			// amount of positives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minPositive, maxPositive);
		} else if (!hasPositives && hasNegatives) {// All negative numbers.
			// amount of negatives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minNegative, maxNegative);
		} else if (hasPositives && hasNegatives) {// Positives and Negatives.
			// need the sign and the given block for range to hold every value.
			blockSize = (byte) (Math.max(
					getBitsPerElement(minPositive, maxPositive),
					getBitsPerElement(minNegative, maxNegative)) + 1);
		} else // no possibility.
			return;// array.length==0

		// These values (pun intended) need a blocksize to work.
		blockMask = 1L << (blockSize - 1);// first bit active.
		significantBits = ~(-1l << blockSize);// blockSize bits active.
		size = array.length;
		data = new long[(int) Math.ceil((double) blockSize * size / 64)];
		long mask = hasPositives && hasNegatives ? blockMask : 0;
		for (int i = 0, range = array.length; i < range; i++) {
			long value = Math.abs((long) array[i]);
			// get rid of sign bit from value, but not the first bit:
			// Don't worry, the mask has the first bit active (if needed).
			value = array[i] < 0 ? value + mask + maxNegative : value
					- minPositive;
			long bits = i * (long) blockSize;
			int position = (int) (bits / 64);
			if (bits + blockSize > 64) {
				long rem = (bits + blockSize) & 63;
				if (rem > 0 && rem < blockSize) {// value is broken into 2 parts
					// complete first value:
					long right = blockSize - rem;
					data[position] ^= value << (64 - right);
					// complete second value:
					data[position + 1] ^= value >> right;
				} else {
					value <<= bits - 64 * position;
					data[position] ^= value;
				}
			} else {
				value <<= bits;
				data[position] ^= value;
			}
		}
	}

	/**
	 * Similar to any other method for populating the Array, but this time
	 * designate if we're reading the bytes as signed or unsigned.
	 * 
	 * @param array
	 *            : the array of bytes with values.
	 * @param unsigned
	 *            : if the array of bytes is to be read as unsigned values.
	 */
	private void init(final byte[] array, boolean unsigned) {
		// Needed information is stored in hidden attributes.
		if (hasPositives && !hasNegatives) {// All positive numbers.
			// amount of positives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minPositive, maxPositive);
		} else if (!hasPositives && hasNegatives) {// All negative numbers.
			// amount of negatives must be +1 to include the zero's bit.
			blockSize = (byte) getBitsPerElement(minNegative, maxNegative);
		} else if (hasPositives && hasNegatives) {// Positives and Negatives.
			// need the sign and the given block for range to hold every value.
			blockSize = (byte) (Math.max(
					getBitsPerElement(minPositive, maxPositive),
					getBitsPerElement(minNegative, maxNegative)) + 1);
		} else // no possibility.
			return;// array.length==0

		// These values (pun intended) need a blocksize to work.
		blockMask = 1L << (blockSize - 1);// first bit active.
		significantBits = ~(-1l << blockSize);// blockSize bits active.
		size = array.length;
		data = new long[(int) Math.ceil((double) blockSize * size / 64)];
		long mask = hasPositives && hasNegatives ? blockMask : 0;
		for (int i = 0, range = array.length; i < range; i++) {
			// get rid of sign bit from value, but not the first bit:
			// Don't worry, the mask has the first bit active (if needed).
			long value;
			if (unsigned)
				// Read the given value as an unsigned type.
				value = BytesUtils.unsignedByteToInt(array[i]) - minPositive;
			else {
				value = Math.abs((long) array[i]);
				value = array[i] < 0 ? value + mask + maxNegative : value
						- minPositive;
			}
			long bits = i * (long) blockSize;
			int position = (int) (bits / 64);
			if (bits + blockSize > 64) {
				long rem = (bits + blockSize) & 63;
				if (rem > 0 && rem < blockSize) {// value is broken into 2 parts
					// complete first value:
					long right = blockSize - rem;
					data[position] ^= value << (64 - right);
					// complete second value:
					data[position + 1] ^= value >> right;
				} else {
					value <<= bits - 64 * position;
					data[position] ^= value;
				}
			} else {
				value <<= bits;
				data[position] ^= value;
			}
		}
	}

	/**
	 * Get the number of bits needed to hold the size of the range between min
	 * and max.
	 */
	private int getBitsPerElement(final long min, final long max) {
		// Bit length of max - min + 1. Example: 3..10 gives 8, so 4 bits; -5..-2 gives 4, so 3
		// bits.
		long range = max - min + 1;// has to contain 0.
		// A span such as 0..Long.MAX_VALUE wraps range to Long.MIN_VALUE, and that span needs 63
		// bits.
		if (range == Long.MIN_VALUE)
			return 63;

		int bits = 0;
		while (range > 0) {
			range >>= 1;
			bits++;
		}
		return bits;
	}

	@Override
	public long get(final int index) {
		if (index < 0)
			throw new IndexOutOfBoundsException("Trying to get a negative index: " + index + ".");
		if (index >= size)
			throw new IndexOutOfBoundsException("Trying to get an index bigger than the size of the Array.");
		if (blockSize < 64) {
			// Long product, for the same reason as in init.
			long bits = index * (long) blockSize;
			int position = (int) (bits / 64);
			int offset = (int) (bits & 63);
			int rem = 64 - offset; // amount of bits of the value held in the
									// first element.
			long value;
			if (bits + blockSize > 64) {
				if (rem > 0 && rem < blockSize) {// value is broken into 2 parts
					// Java uses only the low 6 bits of a long shift count, so shifting by bits
					// equals shifting by offset.
					long lowPart = data[position] >>> (int) bits;// unsigned
																	// shift
					long highPart = data[position + 1] << rem;
					value = (highPart ^ lowPart) & significantBits;
				} else
					// value is all on the first element, but just not on the
					// first bit.
					value = (data[position] >>> offset)
							& significantBits;
			} else
				value = (data[position] >>> (int) bits) & significantBits;

			// Reverses the encoding in init. With the example there, 18 has the flag bit 16 set,
			// so it decodes to -(18 - 16 + 1) = -3.
			if (hasPositives && !hasNegatives)
				value += minPositive;
			else if (!hasPositives && hasNegatives)
				value = -(value - maxNegative);
			else if ((value & blockMask) == 0)
				value += minPositive;
			else
				value = -(value - blockMask - maxNegative);
			return value;
		}
		return data[index];
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		// The byte figure is size * blockSize / 8 in int arithmetic, rounded down.
		return "Array[length:" + size + "](size:" + (size * blockSize / 8)
				+ " bytes)<blockSize:" + blockSize + "><sigBits:"
				+ significantBits + "><hasPos:" + hasPositives + "><hasNeg:"
				+ hasNegatives + ">";
	}
}
