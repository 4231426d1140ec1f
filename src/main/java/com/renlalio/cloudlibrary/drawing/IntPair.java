/*
 * Package-visible pair of grid indices; the constructor takes column before row.
 */
package com.renlalio.cloudlibrary.drawing;

public class IntPair
{
	int row;
	int column;
	IntPair(int column,int row)
	{
		this.column = column;
		this.row = row;
	}
}
