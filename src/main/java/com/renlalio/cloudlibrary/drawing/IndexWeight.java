/*
 * Pairs an index with a weight; mark starts at -1.
 */
package com.renlalio.cloudlibrary.drawing;

public class IndexWeight {
    public int index;
    public double weight;
    public int mark;
    public IndexWeight(int i, double w) {
        index = i;
        weight = w;
        mark = -1;
    }
}
