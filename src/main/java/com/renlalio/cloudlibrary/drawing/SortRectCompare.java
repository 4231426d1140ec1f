/*
 * Orders GPolyline objects by getArea. When bit 2 of the flag is set the order is ascending, and
 * otherwise it is descending.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

class SortRectCompare implements Comparator<Object> {
	int m_bSmall;
    SortRectCompare(int bSmall) {
        m_bSmall = bSmall;
    }
	
	public int compare(Object obj1, Object obj2) {
		// The casts are unchecked, so every element being sorted must be a GPolyline or compare
		// throws ClassCastException.
		GPolyline As1 = (GPolyline)obj1;
		GPolyline As2 = (GPolyline)obj2;
		double dVal1,dVal2;
		dVal1 = As1.getArea();
		dVal2 = As2.getArea();
		
        if ((m_bSmall & 2) == 2){ //小到大
            return Double.compare(dVal1, dVal2);
        }else {
        	//大到小
            return Double.compare(dVal2, dVal1);
		}
	}
}
