/*
 * Pairs a cell with an offset vector built from the one passed in.
 */
package com.renlalio.cloudlibrary.drawing;

class AnchorOffset {
    Cell cell;
    Vector3 offset;

    AnchorOffset(Cell cell, Vector3 vector3) {
        this.cell = cell;
        this.offset = new Vector3(vector3);
    }
}
