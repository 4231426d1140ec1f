/*
 * Mutable 2D point of doubles with copy, set, a per-axis near-equality test and Euclidean
 * distance.
 */
package com.renlalio.cloudlibrary.drawing;

public class Vector2 {

    double x, y;

    Vector2() {
        x = 0.0;
        y = 0.0;
    }

    Vector2(double x0, double y0) {
        x = x0;
        y = y0;
    }

    public Vector2(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    void set(double x0, double y0) {
        x = x0;
        y = y0;
    }

    public void copyFrom(Vector2 v) {
        x = v.x;
        y = v.y;
    }


    /**
     * Both coordinates must differ by less than 1e-06, e.g. (0, 0) and (5e-07, 2e-06) are not near
     * because y is off by 2e-06.
     */
    public boolean isNear(Vector2 v1) {
        boolean nearly = false;

        if ((Math.abs(x - v1.x) < 1e-06) &&
                (Math.abs(y - v1.y) < 1e-06)) {
            nearly = true;
        }

        return nearly;
    }

    double distanceTo(Vector2 v) {
        return Math.sqrt((x - v.x) * (x - v.x) + (y - v.y) * (y - v.y));
    }
}
