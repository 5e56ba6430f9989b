/*
 * Contract for approximate distinct-count estimators that are fed one string element at a time.
 */
package com.comscore.collections.cardinalityestimators;

public interface ICounter {

    double getEstimatedSize();

    double getLoadFactor();

    int getCardinality();

    void set(String element);
}
