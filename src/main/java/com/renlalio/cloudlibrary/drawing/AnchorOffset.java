package com.renlalio.cloudlibrary.drawing;

/**
 * Pairs a cell with its own copy of an offset vector.
 */
class AnchorOffset {
    Cell context;
    Vector3 offset;

    AnchorOffset(Cell cell, Vector3 vector3) {
        this.context = cell;
        this.offset = new Vector3(vector3);
    }
}
