/*
 * Keeps an axis-aligned box as two mutable corners, min and max. The box starts inverted, so the
 * first point added through include or includePoint sets both corners. fromPoints, the two-point
 * constructor and the include methods build a box. intersect, union, isSeparated, containsWithin,
 * contains and isEmpty work on x and y only, while expand, translate, getCenter and the includes
 * also cover z. The corners are public, and getMin, getMax and setBounds pass the live vectors
 * rather than copies.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;

import java.util.ArrayList;

// BoundingBox
public class BoundingBox {

    /**
     * The starting corners of 1E20 and -1E20 make any real coordinate win the min and max tests in
     * include. Until then isValid is false and getWidth is about -2E20.
     */
    public Vector32 min = new Vector32( 1E20, 1E20, 1E20);
    public Vector32 max = new Vector32( -1E20, -1E20, -1E20);

    /**
     * An empty list returns the inverted starting box unchanged.
     */
    static BoundingBox fromPoints(ArrayList<Vector32> v) {

        BoundingBox box = new BoundingBox();

        for(int i=0;i<v.size(); i++) {

            box.include(v.get(i));
        }

        return box;
    }

    // BoundingBox::intersect
    void intersect(BoundingBox r) {

        // When the boxes don't overlap, min ends up past max, which isValid then reports. For
        // example, x ranges [0,5] and [7,9] give min.x 7 and max.x 5. z is left as it was.
        min.x = Math.max(min.x, r.min.x);
        max.x = Math.min(max.x, r.max.x);
        min.y = Math.max(min.y, r.min.y);
        max.y = Math.min(max.y, r.max.y);
    }

    // BoundingBox::isValid
    boolean isValid() {
        return min.x <= max.x && min.y <= max.y;
    }

    // BoundingBox::isSeparated
    boolean isSeparated(BoundingBox box, double tolerance) {
        // Returns true when the gap on x or on y is larger than the tolerance. For example,
        // box.max.x 4 against min.x 5 with tolerance 0.5 gives 4 < 4.5, so the boxes are
        // separated.
        return box.max.x < min.x - tolerance || box.min.x > max.x + tolerance ||
                box.max.y < min.y - tolerance || box.min.y > max.y + tolerance;
    }

    // BoundingBox::containsWithin
    boolean containsWithin(BoundingBox box, double tolerance) {
        return box.min.x >= min.x - tolerance && box.max.x <= max.x + tolerance &&
                box.min.y >= min.y - tolerance && box.max.y <= max.y + tolerance;
    }

    // BoundingBox::union
    void union(BoundingBox r) {

        // Grows only x and y, so z keeps this box's own range.
        min.x = Math.min(min.x, r.min.x);
        max.x = Math.max(max.x, r.max.x);
        min.y = Math.min(min.y, r.min.y);
        max.y = Math.max(max.y, r.max.y);
    }
    // BoundingBox::getWidth
    public double getWidth() {

        return max.x - min.x;
    }

    // BoundingBox::getHeight
    public double getHeight() {

        return max.y - min.y;
    }

    public void includePoint(Point point) {

        // Point has int coordinates and no z, so z is widened to take in 0.
        min.set(
                Math.min(min.x, point.x),
                Math.min(min.y, point.y),
                Math.min(min.z, 0.0));
        max.set(
                Math.max(max.x, point.x),
                Math.max(max.y, point.y),
                Math.max(max.z, 0.0));
    }

    // BoundingBox::include
    void include(Vector32 v) {

        min.set(Math.min(min.x, v.x), Math.min(min.y, v.y), Math.min(min.z, v.z));
        max.set(Math.max(max.x, v.x), Math.max(max.y, v.y), Math.max(max.z, v.z));
    }

    public BoundingBox () {
    }

    // BoundingBox::BoundingBox
    public BoundingBox(Vector32 p1, Vector32 p2) {
        // Sorts each axis, so the corners may be given in any order.
        min = new Vector32(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.min(p1.z, p2.z));
        max = new Vector32(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), Math.max(p1.z, p2.z));
    }

    // BoundingBox::getCenter
    Vector32 getCenter() {

        return new Vector32((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
    }

    // BoundingBox::expand
    public void expand(double dx, double dy, double dz) {
        // A negative delta shrinks the box. If an axis would turn inside out, it collapses to its
        // midpoint: x range 0..10 with dx -6 gives 6..4, which becomes 5..5.
        min.x -= dx;
        min.y -= dy;
        min.z -= dz;
        max.x += dx;
        max.y += dy;
        max.z += dz;
        if( min.x > max.x ) min.x = max.x = 0.5 * (min.x + max.x);
        if( min.y > max.y ) min.y = max.y = 0.5 * (min.y + max.y);
        if( min.z > max.z ) min.z = max.z = 0.5 * (min.z + max.z);
    }

    // BoundingBox::translate
    void translate(Vector3 v) {

        // Moves both corners in place by the same vector.
        min.x += v.x;
        min.y += v.y;
        min.z += v.z;
        max.x += v.x;
        max.y += v.y;
        max.z += v.z;
    }

    // BoundingBox::toBox
    public Vector32 toBox() {
        return GeometryUtils.midpoint(min,max);
    }

    public boolean contains(Vector32 point) {

        // Edges count as inside, and z is not checked.
        if(point.x>=min.x && point.x<=max.x && point.y>=min.y && point.y<=max.y)
            return true;
        else
            return false;
    }

    /**
     * Returns the field itself, so changing the result moves this box.
     */
    Vector32 getMax() {
        return max;
    }

    Vector32 getMin() {
        return min;
    }

    void transform(Vector3 pos) {

        // Writes the sums back into the existing corner objects, so anything sharing those vectors
        // moves too.
        min.assign(min.plus(pos));
        max.assign(max.plus(pos));
    }

    void setBounds(Vector32 min, Vector32 max) {

        // Stores the given vectors, not copies, so the caller and this box share them from then
        // on.
        this.min = min;
        this.max = max;
    }

    public Vector32 centerPoint() {
        return new Vector32((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
    }

    /** A single point counts as empty; a box flat on only one axis does not, and z is ignored. */
    boolean isEmpty() {
        return min.x >= max.x && min.y >= max.y;
    }
}
