/*
 * Declares tree navigation by integer node index, including degree queries and finding a child by
 * byte label.
 */
package com.comscore.collections.cds.succincttrie;

public interface Tree {

	public int getFirstChild(int nodeIdx);

	public int getDegree(int nodeIdx);

	public int getChild(int nodeIdx, int nodeDegree);

	public int getDegree(int nodeIdx, int nodePos);

	public int getChildWithLabel(int nodeIdx, byte label);

}
