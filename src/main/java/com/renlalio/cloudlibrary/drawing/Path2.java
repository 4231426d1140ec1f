/*
 * Models a polyline of points that can rest on RouteLayer edges, turns its segments into walls and
 * refits them when edges move. buildSegments creates one Wall per segment owned by this path.
 * adjustForEdges and attachEdge later find those walls on an edge by type 8 and owner and rewrite
 * their position and length. collectConnected uses attachToEdge to gather the edges the segments
 * lie on. locate uses that list to map a picked point to an edge, through sorted segments in mode
 * 0 or through a band outline built from computeNormal. Several methods move or re-level the
 * shared Vector32 objects in points in place.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Path2 {

    /**
     * offset and maxLength give this path's z range [offset, offset + maxLength], which
     * attachToEdge compares with each edge's range; width is the side distance used for outlines
     * and wall offsets.
     */
    double maxLength = 1800.0;
    double offset = 400.0;
    double width = 600.0;
    /**
     * Mode 0 treats the path as a bare line in locate and getBounds; any other value treats it as
     * a band.
     */
    int mode;
    /**
     * When false, computeNormal negates every normal it returns, and adjustEnds swaps its outputs
     * whenever the winding test disagrees with this flag.
     */
    boolean closed = false;
    public ArrayList<Vector32> points = new ArrayList<Vector32>();
    ArrayList<Annotation> items = new ArrayList<Annotation>();
    boolean selected = false;
    int index = 0;
    int count = 0;

    Path2() {
        mode = 0;
    }

    /**
     * addAll copies references, so both paths share the same Vector32 and Annotation objects and
     * in-place edits such as emit show in both; selected, index and count are not copied.
     */
    Path2(Path2 other) {
        points.addAll(other.points);
        this.mode = other.mode;
        this.items.addAll(other.items);
        this.maxLength = other.maxLength;
        this.offset = other.offset;
        this.width = other.width;
        this.closed = other.closed;
    }

    public Annotation addItem(String text, int subType, Vector32 startPoint) {
        Annotation e = new Annotation(subType, text, startPoint);
        items.add(e);
        return e;
    }

    public Annotation findItem(Cell parent) {
        for (int i = 0; i < items.size(); i++) {
            Annotation item = items.get(i);
            if (item.parent == parent) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds one Wall per consecutive point pair, at the segment midpoint, with the segment's length
     * and facing its perpendicular; fewer than two points add nothing. The wall's offset field is
     * then replaced by this path's width, and owner lets later lookups find it again.
     */
    public void buildSegments(ArrayList<Wall> walls) {
        for (int i = 0; i < this.points.size() - 1; i++) {
            Vector32 m = GeometryUtils.midpoint(points.get(i), points.get(i + 1));
            Vector3 direction = points.get(i + 1).minus(points.get(i));
            double length = direction.length();
            direction = direction.normalize();
            direction = direction.perpendicular();

            Wall e = new Wall(m, length, direction, maxLength,
                    8, 1, offset, 1);
            e.offset = width;
            e.owner = this;

            walls.add(e);
        }
    }

    /**
     * Each segment goes in before the first entry with a strictly greater squared length, giving a
     * shortest-first order in which ties keep insertion order; e.g. with squared lengths [4, 9], a
     * new 9 lands at index 2.
     */
    public void sortSegments(ArrayList<Edge> edges) {
        for (int i = 0; i < this.points.size() - 1; i++) {
            Edge segment = new Edge(points.get(i), points.get(i + 1));
            double length = segment.lengthSquared();
            int j = 0;
            for (j = 0; j < edges.size(); j++) {
                if (edges.get(j).lengthSquared() > length) {
                    break;
                }
            }
            edges.add(j, segment);
        }
    }

    void emit(Matrix4x4 transform) {
        for (int i = 0; i < this.points.size(); i++) {
            points.get(i).transform(transform);
        }
    }

    /**
     * Left points lie along each normal from computeNormal, scaled by width; right points lie
     * against it, scaled by length / 2 + offset, where the parameter shadows the field. The 120
     * and 10 used by locate and getBounds give a factor of 70. Always returns true.
     */
    boolean offsetPoints(double length, double offset, ArrayList<Vector32> leftPoints,
                         ArrayList<Vector32> rightPoints) {
        double bottom = length / 2.0 + offset;

        for (int i = 0; i < this.points.size(); i++) {
            Vector3 direction = computeNormal(i);
            Vector32 origin = this.points.get(i);
            leftPoints.add(origin.plus(direction.scale(width)));
            rightPoints.add(origin.minus(direction.scale(bottom)));
        }
        return true;
    }

    /**
     * Needs at least two points. start and end are placed width + 200 to either side of the first
     * point across the first segment (800 with the default width) and flattened to z 0. They are
     * swapped when the clockwise test on start differs from closed.
     */
    void adjustEnds(Vector32 start, Vector32 end) {
        Vector3 direction = points.get(1).minus(points.get(0));
        direction = direction.normalize();

        Vector3 perp = direction.perpendicular();
        start.assign(points.get(0).plus(perp.scale(width + 200.0)));
        end.assign(points.get(0).minus(perp.scale(width + 200.0)));
        end.z = 0.0;
        start.z = 0.0;

        boolean behind = GeometryUtils.isClockwise(points.get(0), direction, start);

        if (behind != closed) {
            Vector32 temp = new Vector32(end);
            end.assign(start);
            start.assign(temp);
        }
    }

    /**
     * Returns the edge under the first segment only when every segment lies on some dirty,
     * parallel RouteLayer (cross length below 0.001) with both ends within half its width. A
     * single unmatched segment, or fewer than two points, gives null. The z of each tested segment
     * is set to the edge's start z before the reach test, even when that test then fails.
     */
    RouteLayer findFirstBoundary(ArrayList<RouteLayer> edges) {
        RouteLayer targetEdge = null;

        int i = 0;

        while (i < this.points.size() - 1) {
            boolean found = false;
            Vector32 startPoint = points.get(i);
            Vector32 endPoint = points.get(i + 1);
            Vector3 direction = endPoint.minus(startPoint);
            direction.normalize();

            for (int j = 0; j < edges.size(); j++) {
                RouteLayer edge = edges.get(j);

                if (edge.dirty && edge.direction().cross(direction).length() < 0.001) {

                    startPoint.z = endPoint.z = edge.start.z;
                    Vector32 foot1 = new Vector32();
                    Vector32 foot2 = new Vector32();

                    if (edge.isWithinReach(startPoint, foot1, edge.width / 2.0) &&
                            edge.isWithinReach(endPoint, foot2, edge.width / 2.0)) {
                        found = true;

                        if (i == 0) {
                            targetEdge = edge;
                        }
                        break;
                    }
                }
            }

            if (!found) {
                targetEdge = null;
                break;
            }

            ++i;
        }

        return targetEdge;
    }

    void offsetBothSides(double length, ArrayList<Vector32> leftPoints,
                         ArrayList<Vector32> rightPoints) {
        length = length / 2.0;

        for (int i = 0; i < this.points.size(); i++) {
            Vector3 direction = computeNormal(i);
            Vector32 origin = this.points.get(i);
            leftPoints.add(origin.minus(direction.scale(length)));
            rightPoints.add(origin.plus(direction.scale(length)));
        }
    }

    /**
     * At either end the normal is the perpendicular of the single adjoining segment. At an
     * interior point it is the vector to where the two neighbouring segments meet after each is
     * shifted by its unit normal. It falls back to the mean of the two unit normals when they do
     * not meet. Needs at least two points.
     */
    Vector3 computeNormal(int index) {
        Vector3 direction = null;
        Vector3 normal = null;

        if (index == 0) {
            direction = points.get(1).minus(points.get(0));
        } else if (index == (this.points.size() - 1)) {
            direction = points.get(index).minus(points.get(index - 1));
        }

        if (direction != null) {
            direction = direction.normalize();
            normal = direction.perpendicular();

            if (closed == false) {
                normal.set(-normal.x, -normal.y, -normal.z);
            }
            return normal;

        } else {
            Vector3 vector1 = this.points.get(index).minus(this.points.get(index - 1));
            Vector3 vector2 = this.points.get(index + 1).minus(this.points.get(index));

            vector1 = vector1.normalize();
            vector2 = vector2.normalize();

            Vector3 normal1 = vector1.perpendicular();
            Vector3 normal2 = vector2.perpendicular();

            if (closed == false) {
                normal1.set(-normal1.x, -normal1.y, -normal1.z);
                normal2.set(-normal2.x, -normal2.y, -normal2.z);
            }

            // Offset both adjacent segments and use their intersection as the miter point
            Edge edge1 = new Edge();
            Edge edge2 = new Edge();

            edge1.start = this.points.get(index).plus(normal1);
            edge1.end = this.points.get(index - 1).plus(normal1);

            edge2.start = this.points.get(index).plus(normal2);
            edge2.end = this.points.get(index + 1).plus(normal2);

            Vector32 p = new Vector32();
            Vector32 u = new Vector32();
            int result[] = new int[1];

            // The meeting point lies on lines one unit from the point, so this vector is at least
            // 1 long and widens outlines at corners.
            if (edge1.intersect(edge2, p, u, result, 3)) {
                normal = p.minus(this.points.get(index));
            } else {
                normal = new Vector3((normal1.x + normal2.x) / 2.0, (normal1.y + normal2.y) / 2.0,
                        (normal1.z + normal2.z) / 2.0);
            }

            return normal;
        }
    }

    /**
     * Returns the first edge whose interior holds a path point, as found by findPointOnEdge, that
     * lies within 1 unit of either end of segment, or null.
     */
    private RouteLayer findMatchingEdge(ArrayList<RouteLayer> edges, Edge segment) {
        RouteLayer matchedEdge = null;

        for (int i = 0; i < edges.size(); i++) {
            RouteLayer edge = edges.get(i);
            Vector32 point = findPointOnEdge(edge);
            if (point == null) {
                continue;
            }

            if ((segment.start.distance(point) < 1.0) ||
                    (segment.end.distance(point) < 1.0)) {
                matchedEdge = edge;
                break;
            }
        }

        return matchedEdge;
    }

    boolean attachToEdge(RouteLayer edge, Vector32 point1, Vector32 point2) {
        boolean found = false;

        if (edge.dirty == false) {
            return false;
        }

        // The do/while(false) lets break jump straight to the return.
        do {
            double startOffset = edge.start.z;
            double endOffset = edge.start.z + edge.maxLength;
            Vector3 edgeDir = edge.direction();

            // Ranges that only touch count as disjoint, e.g. the path range [400, 2200] against an
            // edge whose start z is 2200 is rejected.
            if (((offset + maxLength) <= startOffset) || (offset >= endOffset)) {
                break;
            }

            for (int i = 0; i < (this.points.size() - 1); i++) {
                Vector32 p1 = this.points.get(i);
                Vector32 p2 = this.points.get(i + 1);
                Vector32 foot1 = new Vector32();
                Vector32 foot2 = new Vector32();

                Vector3 direction = p2.minus(p1);
                direction.normalize();

                Vector3 crossProduct = edgeDir.cross(direction);
                if (crossProduct.length() < 0.001) {
                    // p1 and p2 are live entries of points, so re-levelling them to the edge z
                    // changes the path even when the reach test fails.
                    p1.z = p2.z = edge.start.z;

                    if (edge.isWithinReach(p1, foot1, edge.width / 2.0) == true &&
                            edge.isWithinReach(p2, foot2, edge.width / 2.0) == true) {
                        found = true;

                        // Only the first parallel segment in reach is used; its feet on the edge
                        // become point1 and point2.
                        point1.assign(foot1);
                        point2.assign(foot2);
                        break;
                    }
                }
            }
        } while (false);

        return found;
    }

    /**
     * Works only on a three-point path, whose middle point is moved to point2; returns true for
     * any such path. For each edge of parent one arm is adjusted, its outer point is set back from
     * point2 by that arm, and this path's type 8 walls on that edge are recentred and resized to
     * it.
     */
    boolean adjustForEdges(Cell parent, Vector32 point1, Vector32 point2) {
        if (points.size() != 3) {
            return false;
        }

        // d0 and d2 are reused across the edge loop, so an arm shortened for one edge stays
        // shortened for later edges.
        Vector3 d0 = points.get(1).minus(points.get(0));
        Vector3 d2 = points.get(1).minus(points.get(2));
        Vector3 normal = d0.normalize();
        Vector3 normal1 = d2.normalize();
        points.get(1).assign(point2);

        for (int i = 0; i < parent.edges.size(); i++) {
            RouteLayer edge1 = (RouteLayer) parent.edges.get(i);
            double length;
            Vector32 middle;
            double crossProduct1 = normal.cross(edge1.direction()).length();
            double crossProduct2 = normal1.cross(edge1.direction()).length();

            // The arm more parallel to the edge is chosen. If the edge is shorter than the arm
            // plus half the edge width, the arm is cut to the edge length minus half the width,
            // e.g. an edge of 1000 with width 200 against an arm of 1000 gives 900.
            if (crossProduct1 < crossProduct2) {
                double length2 = edge1.length();
                double length3 = d0.length();
                if (length2 < length3 + edge1.width / 2.0) {
                    d0 = d0.scale((length2 - edge1.width / 2.0) / d0.length());
                }
                points.get(0).assign(point2.minus(d0));
                length = d0.length();
                middle = GeometryUtils.midpoint(points.get(0), points.get(1));
            } else {
                double length2 = edge1.length();
                double length3 = d2.length();
                if (length2 < length3 + edge1.width / 2.0) {
                    d2 = d2.scale((length2 - edge1.width / 2.0) / d2.length());
                }
                points.get(2).assign(point2.minus(d2));
                length = d2.length();
                middle = GeometryUtils.midpoint(points.get(2), points.get(1));
            }

            for (int j = 0; j < edge1.nodes.size(); j++) {
                Wall wall = edge1.nodes.get(j);
                if ((wall.type == 8) &&
                        (wall.owner == this)) {
                    wall.start.set(middle.x, middle.y, wall.start.z);
                    wall.length = length;
                }
            }
        }

        return true;
    }

    /**
     * Refits this path after edge1's end at point1 has moved to point2. p1 is the path point on an
     * end of edge1, or else on an end of a clone with that end moved. p2 is the path point on
     * edge1's interior. Both are live entries of points, so assigning them moves the path. Returns
     * false when either point cannot be found.
     */
    public boolean attachEdge(RouteLayer edge1, Vector32 point1, Vector32 point2) {
        boolean attached = false;
        Vector32 p1 = findNearPoint(edge1);

        do {
            if (p1 == null) {
                RouteLayer copy = edge1.clone();

                if (copy.start.distance(point1) < 1.0) {
                    copy.start.assign(point2);
                } else {
                    copy.end.assign(point2);
                }
                p1 = findNearPoint(copy);

                if (p1 == null) {
                    break;
                }
            }
            Vector32 p2 = findPointOnEdge(edge1);
            if (p2 == null) {
                break;
            }
            double length1 = p1.distance(p2);
            Vector3 normal = p2.minus(p1);
            normal = normal.normalize();

            if (p1.distance(point1) < 1.0) {
                p1.assign(point2);
            }
            double length2;
            Vector3 normal1;
            // normal1 runs along the moved edge from its start toward its end, and length2 is the
            // moved edge's length from point2 to the end that stayed.
            if (edge1.start.distance(point1) < 1.0) {
                normal1 = edge1.end.minus(point2);
                normal1 = normal1.normalize();
            } else {
                normal1 = point2.minus(edge1.start);
                normal1 = normal1.normalize();
            }

            if (point1.distance(edge1.start) < 1.0) {
                length2 = point2.distance(edge1.end);
            } else {
                length2 = point2.distance(edge1.start);
            }

            // A span longer than the moved edge is cut to length2 - 105, or to 65 if that is
            // negative; e.g. length2 500 gives 395 and length2 80 gives 65.
            if (length1 > length2) {
                length1 = length2 - 105.0;
                if (length1 < 0.0) {
                    length1 = 65.0;
                }
            }

            // p2 is laid along normal1 from p1, reversed when the old p1-to-p2 direction opposes
            // normal1, so it stays on the same side.
            double dot = normal.dot(normal1);
            if (dot > 0.0) {
                p2.assign(p1.plus(normal1.scale(length1)));
            } else {
                p2.assign(p1.minus(normal1.scale(length1)));
            }

            for (int i = 0; i < edge1.nodes.size(); i++) {
                Wall wall = edge1.nodes.get(i);
                if (wall.type == 8 &&
                        wall.owner == this) {
                    Vector32 m = GeometryUtils.midpoint(p2, p1);
                    wall.start.set(m.x, m.y, wall.start.z);
                    wall.length = p2.distance(p1);
                }
            }

            attached = true;
        } while (false);

        return attached;
    }

    /**
     * Returns true only when the accepted edges number exactly one per segment, e.g. two edges for
     * a three-point path; the feet written into point1 and point2 are thrown away.
     */
    boolean collectConnected(ArrayList<RouteLayer> edges,
                             ArrayList<RouteLayer> connected) {
        boolean makeSense = true;
        Vector32 point1 = new Vector32();
        Vector32 point2 = new Vector32();

        for (int i = 0; i < edges.size(); i++) {
            if (attachToEdge(edges.get(i), point1, point2)) {
                connected.add(edges.get(i));
            }
        }

        if (connected.size() != (this.points.size() - 1)) {
            makeSense = false;
        }
        return makeSense;
    }

    /**
     * Returns the first point farther than 1 unit from both edge ends yet within 60 of the edge,
     * so it rests on the interior, or null.
     */
    public Vector32 findPointOnEdge(RouteLayer edge) {
        for (int i = 0; i < this.points.size(); i++) {
            Vector32 point = this.points.get(i);

            double length = point.distance(edge.start);
            if (length > 1.0) {
                length = point.distance(edge.end);
                if (length > 1.0) {
                    if (edge.isWithinReach(point, new Vector32(), 60.0)) {
                        return point;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first point within 1 unit of either edge end, or null.
     */
    public Vector32 findNearPoint(RouteLayer edge) {
        for (int i = 0; i < this.points.size(); i++) {
            Vector32 point = this.points.get(i);

            if ((point.distance(edge.start) < 1.0) || (point.distance(edge.end) < 1.0)) {
                return point;
            }
        }
        return null;
    }

    public boolean removeItem(Cell parent) {
        Annotation extend = findItem(parent);
        boolean removed = false;

        if (extend != null) {
            removed = true;
            this.items.remove(extend);
        }

        return removed;
    }

    /**
     * Maps point1 to one of the edges collectConnected accepts, or returns null; the boolean from
     * collectConnected is not checked.
     */
    public RouteLayer locate(Vector32 point1, Vector32 point2, double radius, ArrayList<RouteLayer> edges) {
        RouteLayer targetEdge = null;

        do {
            ArrayList<RouteLayer> connected = new ArrayList<RouteLayer>();
            collectConnected(edges, connected);

            if (mode == 0) {
                ArrayList<Edge> segments = new ArrayList<Edge>();
                // In mode 0 the segments are scanned shortest first, and the first one
                // isWithinReach accepts for point1, point2 and radius is matched to an edge.
                sortSegments(segments);
                Edge segment = null;

                for (int i = 0; i < segments.size(); i++) {
                    segment = segments.get(i);

                    if (segment.isWithinReach(point1, point2, radius)) {
                        targetEdge = findMatchingEdge(connected, segment);
                        break;
                    }
                }
            } else {
                ArrayList<Vector32> leftPoints = new ArrayList<Vector32>();
                ArrayList<Vector32> rightPoints = new ArrayList<Vector32>();

                // The left points in order, followed by the right points reversed, form a closed
                // band outline that runs down one side and back along the other.
                if (offsetPoints(120.0, 10.0, leftPoints, rightPoints)) {
                    for (int i = rightPoints.size() - 1; i >= 0; i--) {
                        leftPoints.add(rightPoints.get(i));
                    }

                    // This local array shadows the field, which is why this.points is written out
                    // below.
                    Vector32[] points = new Vector32[leftPoints.size()];
                    leftPoints.toArray(points);

                    if (GeometryUtils.pointInPolygonArray(points, leftPoints.size(), point1, 100.0) > 0) {
                        int nearestIndex = -1;
                        double nearest = 1000000.0;
                        Vector32 foot = new Vector32();

                        // Among segments where projectOntoSegment returns 1, the one with the
                        // smallest params[0] wins, and its foot is copied into point2.
                        for (int i = 0; i < (this.points.size() - 1); i++) {
                            double params[] = new double[1];
                            Vector32 p1 = this.points.get(i);
                            Vector32 p2 = this.points.get(i + 1);
                            if (GeometryUtils.projectOntoSegment(point1, p1, p2, params, foot) == 1) {
                                if (params[0] < nearest) {
                                    nearest = params[0];
                                    nearestIndex = i;
                                    point2.assign(foot);
                                }
                            }
                        }

                        if (nearestIndex >= 0) {
                            Edge segment = new Edge(this.points.get(nearestIndex), this.points.get(nearestIndex + 1));
                            targetEdge = findMatchingEdge(connected, segment);
                            break;
                        }

                        // When no segment takes the projection, the search falls back to the same
                        // shortest-first scan used in mode 0.
                        ArrayList<Edge> segments = new ArrayList<Edge>();
                        sortSegments(segments);
                        Edge segment = null;

                        for (int i = 0; i < segments.size(); i++) {
                            segment = segments.get(i);

                            if (segment.isWithinReach(point1, point2, radius)) {
                                targetEdge = findMatchingEdge(connected, segment);
                                break;
                            }
                        }
                    }
                }
            }
        } while (false);

        return targetEdge;
    }

    /**
     * Mode 0 grows the box by the raw points; other modes grow it by the same band outline that
     * locate builds.
     */
    public void getBounds(BoundingBox drawingBounds) {
        if (mode == 0) {
            for (int i = 0; i < points.size(); i++) {
                drawingBounds.include(points.get(i));
            }
        } else {
            ArrayList<Vector32> leftPoints = new ArrayList<Vector32>();
            ArrayList<Vector32> rightPoints = new ArrayList<Vector32>();

            if (offsetPoints(120.0, 10.0, leftPoints, rightPoints)) {
                for (int i = rightPoints.size() - 1; i >= 0; i--) {
                    leftPoints.add(rightPoints.get(i));
                }

                for (int i = 0; i < leftPoints.size(); i++) {
                    drawingBounds.include(leftPoints.get(i));
                }
            }
        }
    }
}
