package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

/**
 * Orders AngleStruct items: bit 1 of flags compares the longer of each item's two lengths,
 * otherwise the shorter; bit 2 sorts ascending, otherwise descending.
 */
class SortCompare implements Comparator<Object>{
	int flags;
	SortCompare(int flags){
		 this.flags = flags;
	}
	public int compare(Object obj1, Object obj2){
		AngleStruct As1 = (AngleStruct)obj1;
                AngleStruct As2 = (AngleStruct)obj2;
                double dVal1,dVal2;
                if ((flags & 1) == 1){
                    dVal1 = Math.max(As1.m_dLen1, As1.m_dLen2);
                    dVal2 = Math.max(As2.m_dLen1, As2.m_dLen2);
                }else{
                    dVal1 = Math.min(As1.m_dLen1, As1.m_dLen2);
                    dVal2 = Math.min(As2.m_dLen1, As2.m_dLen2);
                }

                if ((flags & 2) == 2){
                    return Double.compare(dVal1, dVal2);
                }else {
                    return Double.compare(dVal2, dVal1);
		}
	   }
}
