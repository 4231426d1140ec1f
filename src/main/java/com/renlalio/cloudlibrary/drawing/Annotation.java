/*
 * Holds an annotation's kind code, its own copy of a label and origin position, and a parent Cell
 * that starts out null.
 */
package com.renlalio.cloudlibrary.drawing;

public class Annotation {
    static final int MODE_NONE=0,MODE_FIRST=1,MODE_SECOND=2,MODE_THIRD=3;
    Cell parent;
    int kind;
    String name;
    Vector32 origin=new Vector32();

    Annotation(int kind_, String label, Vector32 pos)
    {
        name=new String(label);
        origin.assign(pos);
        kind=kind_;
        parent=null;
    }
}
