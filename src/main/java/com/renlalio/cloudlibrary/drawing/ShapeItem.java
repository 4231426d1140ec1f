/*
 * A segment of a route layer that stands for a wall (kind 1), a dimension line (kind 2) or a plain
 * line (kind 0), with links back to the wall or frame it came from. transform moves its endpoints
 * and carries the linked wall or frame along. hitTest checks that a proposed endpoint move keeps
 * the start behind the end, and isDuplicate matches segments by endpoints or by a shared link.
 */
package com.renlalio.cloudlibrary.drawing;

public class ShapeItem extends Segment {
    int kind;
    /**
     * Set to 2 when the linked wall is selected or the frame's index is positive, otherwise 0.
     */
    int linkCount;
    Wall handle;
    Frame dimension;
    RouteLayer owner;
    PolygonModel label;
    MeasureLabel annotation;
    /** The step a route command takes along this segment (direction scaled by its length). */
    Vector3 position = new Vector3();

    // wall line
    ShapeItem(Vector32 ps, Vector32 pe, Wall w, RouteLayer wl) {
        super(ps, pe);
        handle = null;
        dimension = null;
        owner = null;
        label = null;
        annotation = null;
        handle = w;
        kind = 1;
        if (w != null && w.selected > 0) {
            linkCount = 2;
        } else {
            linkCount = 0;
        }
        owner = wl;
    }

    // dimension line
    ShapeItem(Vector32 ps, Vector32 pe, Frame line, RouteLayer wl) {
        super(ps, pe);
        handle = null;
        dimension = null;
        owner = null;
        label = null;
        annotation = null;
        dimension = line;
        kind = 2;
        if (line != null && line.index > 0) {
            linkCount = 2;
        } else {
            linkCount = 0;
        }
        owner = wl;
    }

    // ordinary line
    ShapeItem(Vector32 ps, Vector32 pe, RouteLayer wl) {
        super(ps, pe);
        handle = null;
        dimension = null;
        owner = null;
        label = null;
        annotation = null;
        kind = 0;
        linkCount = 0;
        owner = wl;
    }

    /**
     * Copy constructor; the links are shared with item, not duplicated.
     */
    public ShapeItem(ShapeItem item) {
        super(item);
        handle = null;
        dimension = null;
        owner = null;
        label = null;
        annotation = null;
        kind = 0;
        linkCount = 0;
        dimension = item.dimension;
        kind = item.kind;
        linkCount = item.linkCount;
        owner = item.owner;
        handle = item.handle;
        label = item.label;
        annotation = item.annotation;
    }

    /**
     * Bit 1 of w moves the start by v and bit 2 moves the end; the method always returns true.
     */
    public boolean transform(Vector3 v, int w) {
        if ((w & 1) == 1) {
            start = start.plus(v);
        }
        if ((w & 2) ==2) {
            end = end.plus(v);
        }
        // For a wall, moving both ends shifts its start and markers by all of v. Moving one end
        // shifts them by half of v, which is how far the segment's midpoint moves, and sets the
        // wall height to the new segment length.
        if (kind == 1) {
            if (w == 3) {
                handle.start = handle.start.plus(v);
                DrawingHelper.transformInfoPoints(handle.markers, v);
            } else {
                handle.start = handle.start.plus(v.scale(0.5));
                DrawingHelper.transformInfoPoints(handle.markers,v.scale(0.5));
                handle.height  = length();
                // For type-8 walls, the matching point on the owner path is set to the moved end:
                // the start when w is 1, the end for any other w.
                if (handle.type == 8) {
                    Vector32 cp;
                    Path2 path = handle.owner;
                    if (w == 1) {
                        cp=path.findPointOnEdge(handle.track);
                        if (cp != null) {
                            cp.assign(start);
                        }
                    } else {
                        cp=path.findPointOnEdge(handle.track);
                        if (cp != null) {
                            cp.assign(end);
                        }
                    }
                }
            }
        } else if (kind == 2) {
            if (w == 3) {
                dimension.origin = dimension.origin.plus(v);
                DrawingHelper.transformInfoPoints(dimension.items, v);
            } else {
                dimension.origin = dimension.origin.plus(v.scale(0.5));
                DrawingHelper.transformInfoPoints(dimension.items, v.scale(0.5));
            }
            dimension.rebuildPoints();
        }
        return true;
    }

    /**
     * Checks a proposed move np of one end. With bit 1, it is true only while the end still lies
     * more than 0.1 ahead of the moved start along the current direction; with bit 2, the same
     * check applies to the moved end past the start. Segments shorter than 1, and w with neither
     * bit set, always pass.
     */
    public boolean hitTest(Vector3 np, int w) {
        Vector32 pe;
        double l = length();
        if (l < 1.0) {
            return true;
        }
        Vector3 v = direction();
        if ((w & 1) == 1) {
            pe=(start.plus(np));
            return end.minus(pe).dot(v) > 0.1;
        } else  if ((w & 2) == 2) {
            pe=(end.plus(np));
            return (pe.minus(start)).dot(v) > 0.1;
        } else {
            return true;
        }
    }

    /**
     * The label polygon is drawn whenever it is present, the annotation only when sel is set.
     */
    public void draw(CanvasRenderer dc, int layer, int flags
            , boolean state, boolean sel) {
        if (label != null) {
            dc.drawPolygon(label, layer,0.0, flags);
        }
        if (sel && annotation != null) {
            annotation.draw(dc,dc.viewTransform,state);
        }
    }

    /**
     * Requires equal kind and clockwise. Endpoints matching within 1.0 in either order, or the
     * same linked wall (kind 1) or frame (kind 2), then count as duplicates. For example, start
     * (0,0) to end (10,0) matches a segment from (10.5,0) to (0,0.5).
     */
    public boolean isDuplicate(ShapeItem a) {
        if (a.kind == kind && a.clockwise == clockwise) {
            if (    a.start.distance(start) < 1.0 &&
                    a.end.distance(end) < 1.0
                    || a.start.distance(end) < 1.0 &&
                    a.end.distance(start) < 1.0) {
                return true;
            } else {
                if (a.kind == 1 && a.handle != null) {
                    if (a.handle == handle) {
                        return true;
                    }
                }
                if (a.kind == 2 && a.dimension != null) {
                    if (a.dimension == dimension) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Vector32 getCenter() {
        return GeometryUtils.midpoint(start, end);
    }
}
