/*
 * Orders PolygonModel objects by area(), ascending when bit 2 of flags is set and descending
 * otherwise; areas are compared as returned, sign included.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.Comparator;

class ValueComparator implements Comparator<Object> {
    int flags;
    ValueComparator(int f) {
        flags = f;
    }
    @Override
    public int compare(Object o1, Object o2) {
        PolygonModel b1 = (PolygonModel)o1;
        PolygonModel b2 = (PolygonModel)o2;
        double v1= b1.area();
        double v2= b2.area();
        if ((flags & 2) == 2) {
            return Double.compare(v1, v2);
        } else {
            return Double.compare(v2, v1);
        }
    }
}
