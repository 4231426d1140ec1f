/*
 * Describes a rectangle or circle placed at origin and facing along transform, sized by width and
 * height, with its own annotations and optional start and end route layers. rebuildPoints
 * regenerates the outline in points from these fields, so it has to be called again after any of
 * them change. hitTest, hasSnapPoint and positionEnds read the fields directly rather than points.
 * Annotations are created with addItem and looked up or removed by the Cell they reference.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Frame {

    public static final int MODE_RECT   = 0;
    public static final int MODE_CIRCLE = 1;

    public Vector32 origin = new Vector32();

    double maxLength = 3000;
    /**
     * Direction the frame faces; rebuildPoints rotates the outline toward it, and positionEnds
     * measures the width along it.
     */
    Vector3 transform = new Vector3();

    double width = 400.0;
    double height = 200.0;
    int mode = MODE_RECT;
    boolean closed = false;
    int index = 0;
    /** Edit state of the beam; a parsed beam starts at 0. */
    int state = 0;

    ArrayList<Annotation> items = new ArrayList<Annotation>();
    RouteLayer startEdge = null;
    RouteLayer endEdge = null;
    /**
     * Outline written by rebuildPoints; it stays empty until that method runs.
     */
    public ArrayList<Vector32> points = new ArrayList<Vector32>();

    Frame() {
    }

    Frame(Vector32 p, double width, double height, double maxLength, Vector3 dir) {
        origin.assign(p);
        this.width = width;
        this.height = height;
        this.maxLength = maxLength;
        this.transform.copyFrom(dir);
        mode = MODE_RECT;
    }

    /**
     * Takes the two ends of the frame, origin minus and plus transform times width / 2, against
     * the edge's segment; the returned distances are dropped, and p1 and p2 are passed in as the
     * destination points.
     */
    public void positionEnds(RouteLayer edge, Vector32 p1, Vector32 p2) {
        Vector32 start = origin.minus(transform.scale(width / 2.0));
        Vector32 end = origin.plus(transform.scale(width / 2.0));
        GeometryUtils.distanceToSegment(start, edge.start, edge.end, p1);
        GeometryUtils.distanceToSegment(end, edge.start, edge.end, p2);
    }

    public Annotation addItem(String text, int subType, Vector32 startPoint) {
        Annotation e = new Annotation(subType, text, startPoint);
        items.add(e);
        return e;
    }

    /**
     * Compares by reference and returns the first annotation whose parent is exactly this Cell, or
     * null.
     */
    public Annotation findItem(Cell parent) {
        for (int i = 0; i < items.size(); i++) {
            Annotation item = items.get(i);
            if (item.parent == parent) {
                return item;
            }
        }
        return null;
    }

    public void rebuildPoints() {
        Matrix4x4 rotation = new Matrix4x4();
        Matrix4x4 translate = new Matrix4x4();
        points.clear();

        if (mode == MODE_RECT) {
            // Five corners of a width by height rectangle centred on the local origin, with the
            // first corner repeated at the end to close the loop.
            points.add(new Vector32(-width / 2.0, -height / 2.0 - 0.0, 0.0));
            points.add(new Vector32(width / 2.0, -height / 2.0 - 0.0, 0.0));
            points.add(new Vector32(width / 2.0, height / 2.0, 0.0));
            points.add(new Vector32(-width / 2.0, height / 2.0, 0.0));
            points.add(new Vector32(-width / 2.0, -height / 2.0 - 0.0, 0.0));

            // When transform already lies along +X the rotation matrix is left as constructed;
            // otherwise the outline turns by the signed angle from +X to transform about Z.
            if (!transform.nearlyEqual(Vector3.UNIT_X)) {
                double angle = Vector3.UNIT_X.signedAngle(transform, Vector3.UNIT_Z);
                rotation.setRotationAround(angle, Vector32.ORIGIN, Vector3.UNIT_Z);
            }

            translate.setTranslation(origin.toOffset());
            translate.multiplyBy(rotation);

            for (int i = 0; i < 5; i++) {
                points.get(i).transform(translate);
            }
        } else if (mode == MODE_CIRCLE) {
            // Adds 17 points at 22.5 degree steps with width as the radius argument; i = 16
            // reaches 2π, repeating the angle of the first point. Any mode other than the two
            // constants leaves points empty.
            for (int i = 0; i <= 16; i++) {
                double angle = (i * 2.0 * Math.PI / 16.0);
                Vector32 point = new Vector32();
                GeometryUtils.pointAtAngle(origin, angle, width, point);
                points.add(point);
            }
        }
    }

    public boolean hitTest(Vector32 point, Vector32 foot, double radius) {
        boolean hit = false;
        double len = origin.distance(point);

        // The larger of width and height decides, e.g. width 400, height 200 and radius 20 give a
        // 210 threshold, so a point 150 away hits; foot is written only on a hit.
        if ((len < (width + radius) / 2.0) || (len < (height + radius) / 2.0)) {
            hit = true;
            foot.assign(origin);
        }

        return hit;
    }

    public boolean hasSnapPoint(RouteLayer edge) {
        Vector32 foot = new Vector32();
        // The reach is the larger frame side plus half the edge width, e.g. 400 and 200 with an
        // edge width of 100 gives 450.
        if (edge.isWithinReach(origin, foot, Math.max(this.width, this.height) + edge.width / 2.0)) {
            return true;
        }
        return false;
    }

    public boolean removeItem(Cell parent) {
        Annotation extend = findItem(parent);
        if (extend != null) {
            this.items.remove(extend);
            return true;
        }

        return false;
    }

}
