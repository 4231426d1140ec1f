/*
 * Holds an integer type and length together as one value.
 */
package com.renlalio.cloudlibrary.drawing;

class SegPair {
	int	type, length;
	SegPair(int _t, int _l)
	{
		type = _t;
		length = _l;
	}
}
