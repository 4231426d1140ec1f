package com.renlalio.cloudlibrary.drawing;

/**
 * Pairs an Wall with an integer index. The default is index 0 with no value.
 */
class IndexedValue {
    int index;
    Wall value;

    IndexedValue() {
        this.index = 0;
        this.value = null;
    }

    IndexedValue(int index, Wall value) {
        this.index = index;
        this.value = value;
    }
}
