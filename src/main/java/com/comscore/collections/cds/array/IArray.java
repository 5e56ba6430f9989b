/*
 * Declares a serializable, read-only sequence of long values read by int index and sized by count.
 */
package com.comscore.collections.cds.array;

import java.io.Serializable;

public interface IArray extends Serializable {
	long get(int index);
	int size();
}
