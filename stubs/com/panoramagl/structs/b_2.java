/*
 * Stand-in for PanoramaGL's struct interface (com.panoramagl.structs, not served), under the short
 * name the app's value types (app/geometry) implement: a() tells whether all values are zero,
 * reset() zeroes them, b(other) copies another's values in, clone() makes a copy.
 */
package com.panoramagl.structs;

public interface b_2<T> extends Cloneable {
    boolean a();

    T reset();

    T b(T other);

    T clone();
}
