/*
 * Orders AngleStruct intervals by one endpoint. Bit 1 of flags picks the larger of from and to
 * instead of the smaller, and bit 2 sorts ascending instead of descending.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

class IntervalComparator implements Comparator<Object> {
    int flags;
    IntervalComparator(int flag) {
        flags = flag;
    }
    @Override
    public int compare(Object o1, Object o2) {
        double v1=0, v2=0;
        AngleStruct b1 = (AngleStruct)o1;
        AngleStruct b2 = (AngleStruct)o2;
        // With flags 3, the intervals (5,2) and (1,4) are compared by 5 and 4, so (1,4) sorts
        // first.
        if ((flags & 1) == 1) {
            v1 = Math.max(b1.from, b1.to);
            v2 = Math.max(b2.from, b2.to);
        } else {
            v1 = Math.min(b1.from, b1.to);
            v2 = Math.min(b2.from, b2.to);
        }
        if ((flags & 2) == 2) {
            return Double.compare(v1, v2);
        } else {
            return Double.compare(v2, v1);
        }
    }
}
