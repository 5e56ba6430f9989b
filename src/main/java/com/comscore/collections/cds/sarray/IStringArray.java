package com.comscore.collections.cds.sarray;

import java.util.Iterator;

/**
 * Represents the interface of a read only Array of Strings.
 *
 */
public interface IStringArray {

    /**
     * Returns this array size
     *
     * @return this array size
     */
    public int size();

    /**
     * Returns the string at a given position. If position is negative or not smaller than array size,
     * it throws an IndexOutOfBoundsException.
     *
     * @param i Position of the String to retrieve
     * @return String at a given position i
     */
    public String get(int i);

    /**
     * Performs a binary search on the array for an specific String key. If doesn't have sorted data, results are not
     * reliable.
     *
     * @param key String to search.
     * @return The position where the key was found, -1 if not found.
     */
    public int binarySearch(String key);

    /**
     * Returns an iterator for this String array, the iterator.remove() operation throw UnsupportedOperationException
     *
     * @return Iterator for this String array
     */
    public Iterator<String> iterator();


}
