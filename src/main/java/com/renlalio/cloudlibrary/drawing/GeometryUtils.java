/*
 * Stateless geometry helpers for the drawing code: projecting points onto lines and segments,
 * nearness tests with a tolerance, line–arc and arc–arc intersection, polygon area and point
 * containment, conversion between bulge values and arc centers, and measuring or stripping the
 * scale and Z rotation of a Matrix4x4. Many methods write their results into caller-supplied
 * Vector32 or array outputs and return a status code or bit mask. Angles share one convention:
 * safeAtan2 and directionAngle give directions about a center, and normalizeAngles turns a start
 * and end into a counterclockwise sweep whose end is not below its start. The arc intersection
 * tests, arcBounds and bulgeFromArc all compare against that sweep. The only shared state is the
 * tolerance and PI constants.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class GeometryUtils {
    /**
     * EPSILON is the coarser tolerance, used for segment lengths, polygon edges and
     * segment-membership products; EPSILON_FINE is used for radii, distances and angle comparisons
     * on arcs.
     */
    static final double EPSILON = 1.0E-6d;
    static final double EPSILON_FINE = 1.0E-8d;
    static final double PI = 3.141592653589793d;
    static final double TWO_PI = 6.283185307179586d;

    /**
     * Moves from point by distance along the direction radians, measured counterclockwise from +X
     * in the XY plane, and keeps z; result may be point itself, since each coordinate reads only
     * its own component of point before being written.
     */
    public static void pointAtAngle(Vector32 point, double radians, double distance, Vector32 result) {
        result.x = point.x + (Math.cos(radians) * distance);
        result.y = point.y + (distance * Math.sin(radians));
        result.z = point.z;
    }

    // atan2 in [0, 2*PI) that stays stable for extremely small or extremely unbalanced components
    public static double safeAtan2(double dy, double dx) {
        // Magnitudes below 1e-300 count as zero. Both zero gives 0, while a zero dx, or a dy more
        // than 300 decimal orders above dx, skips Math.atan2 and returns PI/2 or -PI/2 by the sign
        // of dy.
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        if (ax < 1.0E-300d) {
            if (ay < 1.0E-300d) {
                return 0.0d;
            }
        } else if (!(ay >= 1.0E-300d) || !(Math.log10(ay) - Math.log10(ax) > 300.0d)) {
            double a = Math.atan2(dy, dx);
            // Negative results are shifted by TWO_PI, e.g. dy -1 and dx 1 give -PI/4 and return
            // 7*PI/4.
            return a < 0.0d ? a + TWO_PI : a;
        }
        // A negative dy yields -PI/2 here; the callers in this class pass the angle through
        // normalizeAngles, which maps it to 3*PI/2.
        return dy > 0.0d ? PI / 2 : -PI / 2;
    }

    // Returns 1 if the projection lies on the segment, 0 if outside, -1 for a degenerate segment, -2 for null input
    public static short projectOntoSegment(Vector32 point, Vector32 segmentStart, Vector32 segmentEnd, double[] distanceReturn, Vector32 projectionReturn) {
        // The scratch vectors are locals and the outputs are written only at the end, so the -2
        // and -1 returns leave projectionReturn and distanceReturn as the caller passed them.
        Vector32 direction = new Vector32();
        Vector32 segmentToPoint = new Vector32();
        Vector32 projection = new Vector32();
        Vector32 temp = new Vector32();
        if (point == null || segmentStart == null || segmentEnd == null) {
            return -2;
        }
        direction.x = segmentEnd.x - segmentStart.x;
        direction.y = segmentEnd.y - segmentStart.y;
        direction.z = segmentEnd.z - segmentStart.z;
        segmentToPoint.x = point.x - segmentStart.x;
        segmentToPoint.y = point.y - segmentStart.y;
        segmentToPoint.z = point.z - segmentStart.z;
        double tmp = Math.sqrt((segmentToPoint.x * segmentToPoint.x) + (segmentToPoint.y * segmentToPoint.y) + (segmentToPoint.z * segmentToPoint.z));
        double lineLength = Math.sqrt((direction.x * direction.x) + (direction.y * direction.y) + (direction.z * direction.z));
        // This guard comes before the divisions by lineLength; the projection set here is never
        // copied out.
        if (lineLength == 0.0d) {
            projection.x = segmentStart.x;
            projection.y = segmentStart.y;
            projection.z = segmentStart.z;
            return -1;
        }
        direction.x /= lineLength;
        direction.y /= lineLength;
        direction.z /= lineLength;
        // scalar is the signed distance of the foot from segmentStart along the unit direction, so
        // the foot is start + direction*scalar.
        double scalar = ((segmentToPoint.x * direction.x) + (segmentToPoint.y * direction.y)) + (segmentToPoint.z * direction.z);
        projection.x = segmentStart.x + (direction.x * scalar);
        projection.y = segmentStart.y + (direction.y * scalar);
        projection.z = segmentStart.z + (scalar * direction.z);
        temp.x = point.x - projection.x;
        temp.y = point.y - projection.y;
        temp.z = point.z - projection.z;
        // dist is the perpendicular distance to the infinite line, reported even when the foot
        // falls outside the segment and 0 is returned.
        double dist = Math.sqrt((temp.x * temp.x) + (temp.y * temp.y) + (temp.z * temp.z));
        short intersects = 0;
        double ay = Math.abs(direction.y);
        double ax = Math.abs(direction.x);
        // Membership is judged on the axis along which the direction changes most, so a segment
        // nearly parallel to another axis isn't tested on a coordinate that barely varies; ties
        // favour x over y, and either over z.
        char max = ay > ax ? (char) 1 : (char) 0;
        if (max == 0 ? Math.abs(direction.z) > Math.abs(direction.x) : Math.abs(direction.z) > Math.abs(direction.y)) {
            max = 2;
        }
        switch (max) {
            case 0:
                // The foot is inside when its differences to both endpoints have opposite signs or
                // one is zero; segment (0,0,0)-(10,0,0) with point (12,3,0) gives foot (12,0,0)
                // and product 12*2 = 24 > 0, so 0 is returned with distance 3.
                if ((projection.x - segmentStart.x) * (projection.x - segmentEnd.x) <= 0.0d) {
                    intersects = 1;
                }
                break;
            case 1:
                if ((projection.y - segmentStart.y) * (projection.y - segmentEnd.y) <= 0.0d) {
                    intersects = 1;
                }
                break;
            case 2:
                if ((projection.z - segmentStart.z) * (projection.z - segmentEnd.z) <= 0.0d) {
                    intersects = 1;
                }
                break;
            default:
                intersects = -2;
                break;
        }
        if (projectionReturn != null) {
            projectionReturn.x = projection.x;
            projectionReturn.y = projection.y;
            projectionReturn.z = projection.z;
        }
        if (distanceReturn != null) {
            distanceReturn[0] = dist;
        }
        return intersects;
    }

    private static double updateNearestPoint(Vector32 a, double bestDistance, Vector32 b, Vector32 nearestPointB, Vector32 nearestPointA) {
        // Returns the smaller of the running best and the a–b distance. Both output points are
        // overwritten only on a strict improvement, so on ties the earlier pair is kept.
        double distance = a.distance(b);
        if (distance < bestDistance) {
            nearestPointB.assign(b);
            nearestPointA.assign(a);
            return distance;
        }
        return bestDistance;
    }

    public static void removeZRotation(Matrix4x4 h) {
        // Measures the signed angle about +Z from the X axis to its image under h, then multiplies
        // h by a rotation of the opposite angle about Z.
        Vector3 v1 = new Vector3(Vector3.UNIT_X).transform(h);
        double angle = new Vector3(Vector3.UNIT_X).signedAngle(v1, Vector3.UNIT_Z);
        Matrix4x4 lm = new Matrix4x4();
        lm.setRotation(-angle, Vector3.UNIT_Z);
        h.multiplyBy(lm);
    }

    public static double[] toXYArray(ArrayList<Vector32> points) {
        // Interleaves x and y and drops z: points (1,2,z) and (3,4,z) give [1, 2, 3, 4], and an
        // empty list gives an empty array.
        double[] coords = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            int index = i * 2;
            coords[index] = points.get(i).x;
            coords[index + 1] = points.get(i).y;
        }
        return coords;
    }

    public static boolean computeAdjacentOffset(Segment cedge, ShapeItem wedge, ArrayList<ShapeItem> othersede, Vector3 ret) {
        Vector3 offset3D = new Vector3();
        Vector32 previousNearest = new Vector32();
        Vector32 previousNeighbor = new Vector32();
        // tof1 and tof2 are the parameters of cedge's endpoints on the infinite line through
        // wedge, 0 at wedge.start and 1 at wedge.end; previousNearest and previousNeighbor receive
        // the feet.
        double tof1 = projectOntoLine(cedge.start, wedge.start, wedge.end, previousNearest);
        double tof2 = projectOntoLine(cedge.end, wedge.start, wedge.end, previousNeighbor);
        // 1e10 marks "no candidate", so it never wins a Math.min against a real gap under the 150
        // threshold.
        double d2 = 1.0E10d;
        boolean adjCollision = true;
        // Both feet lie within wedge. Each foot is matched to the wedge endpoint nearer in
        // parameter, and its gap to that endpoint is measured; a foot at exactly parameter 0.5
        // gets no candidate.
        if (tof1 >= 0.0d && tof1 <= 1.0d && tof2 >= 0.0d && tof2 <= 1.0d) {
            double d1;
            if (Math.abs(tof1) < Math.abs(1.0d - tof1)) {
                d1 = previousNearest.distance(wedge.start);
            } else if (Math.abs(tof1) > Math.abs(1.0d - tof1)) {
                d1 = previousNearest.distance(wedge.end);
            } else {
                d1 = 1.0E10d;
            }
            if (Math.abs(tof2) < Math.abs(1.0d - tof2)) {
                d2 = previousNeighbor.distance(wedge.start);
            } else if (Math.abs(tof2) > Math.abs(1.0d - tof2)) {
                d2 = previousNeighbor.distance(wedge.end);
            }
            // The offset runs from the cedge endpoint with the smaller gap to its matched wedge
            // endpoint, not from the foot; if neither gap is under 150, false is returned.
            if (Math.min(d1, d2) < 150.0d) {
                if (d1 < d2) {
                    if (Math.abs(tof1) < Math.abs(1.0d - tof1)) {
                        offset3D = wedge.start.minus(cedge.start);
                    } else {
                        offset3D = wedge.end.minus(cedge.start);
                    }
                } else {
                    if (Math.abs(tof2) < Math.abs(1.0d - tof2)) {
                        offset3D = wedge.start.minus(cedge.end);
                    } else {
                        offset3D = wedge.end.minus(cedge.end);
                    }
                }
            } else {
                adjCollision = false;
            }
        } else {
            double d1;
            boolean endCollision;
            // Exactly one foot overshoots an end of wedge while the other lies strictly inside.
            // The gap runs from the overshooting foot to the end it passed, and the other distance
            // stays 1e10, so the comparison below picks this endpoint.
            if (tof1 < 0.0d && tof2 > 0.0d && tof2 < 1.0d) {
                d1 = previousNearest.distance(wedge.start);
                endCollision = true;
            } else if (tof1 > 1.0d && tof2 > 0.0d && tof2 < 1.0d) {
                d1 = previousNearest.distance(wedge.end);
                endCollision = true;
            } else if (tof2 < 0.0d && tof1 > 0.0d && tof1 < 1.0d) {
                d2 = previousNeighbor.distance(wedge.start);
                d1 = 1.0E10d;
                endCollision = true;
            } else if (tof2 > 1.0d && tof1 > 0.0d && tof1 < 1.0d) {
                d2 = previousNeighbor.distance(wedge.end);
                d1 = 1.0E10d;
                endCollision = true;
            } else {
                d1 = 1.0E10d;
                endCollision = false;
            }
            // With exactly one item in othersede the end match is accepted at any distance; with
            // several it needs a gap under 150, and an empty list always goes to the scan below.
            if (endCollision && (othersede.size() == 1 || (othersede.size() > 1 && Math.min(d1, d2) < 150.0d))) {
                if (d1 <= d2) {
                    offset3D = tof1 < 0.0d ? wedge.start.minus(cedge.start) : wedge.end.minus(cedge.start);
                } else if (d1 > d2) {
                    offset3D = tof2 < 0.0d ? wedge.start.minus(cedge.end) : wedge.end.minus(cedge.end);
                }
                adjCollision = endCollision;
            } else {
                // Fallback: the closest pair between either foot and any endpoint in othersede.
                // Under 500, the offset moves that foot onto that endpoint and true is returned;
                // otherwise the result takes endCollision's value.
                Vector32 nearestOther = new Vector32();
                Vector32 nearestOwn = new Vector32();
                double shortestDist = 1.0E10d;
                for (int i = 0; i < othersede.size(); i++) {
                    ShapeItem sdge = othersede.get(i);
                    shortestDist = updateNearestPoint(previousNearest, shortestDist, sdge.start, nearestOther, nearestOwn);
                    shortestDist = updateNearestPoint(previousNearest, shortestDist, sdge.end, nearestOther, nearestOwn);
                    shortestDist = updateNearestPoint(previousNeighbor, shortestDist, sdge.start, nearestOther, nearestOwn);
                    shortestDist = updateNearestPoint(previousNeighbor, shortestDist, sdge.end, nearestOther, nearestOwn);
                }
                if (shortestDist < 500.0d) {
                    offset3D = nearestOther.minus(nearestOwn);
                } else {
                    adjCollision = endCollision;
                }
            }
        }
        // ret is written only when true is returned.
        if (adjCollision) {
            ret.copyFrom(offset3D);
        }
        return adjCollision;
    }

    public static boolean isClockwise(Vector32 direction3d, Vector3 dirRef, Vector32 startptRef) {
        // True when dirRef points clockwise (viewed from +Z) of the unit direction from
        // direction3d to startptRef, i.e. their cross product has negative z; direction (1,0) with
        // dirRef (0,-1) gives z -1 and true.
        Vector3 Dir_vector3 = startptRef.minus(direction3d).normalize();
        return Dir_vector3.cross(dirRef).z < 0.0d;
    }

    static boolean isNearLine(Vector32 p, Vector32 v, Vector32 w, double tangentLength) {
        Vector32 pt = new Vector32();
        // Projects onto the unbounded line through v and w, so points beyond either end still
        // count when their perpendicular distance is within tangentLength.
        projectOntoLine(p, v, w, pt);
        return pt.distance(p) <= tangentLength;
    }

    static boolean isNearLineWithFoot(Vector32 point, Vector32 segStart, Vector32 segEnd, Vector32 foot, double tolerance) {
        // Same unbounded test as isNearLine, with the foot kept in the caller's vector.
        projectOntoLine(point, segStart, segEnd, foot);
        return foot.distance(point) <= tolerance;
    }

    public static boolean isNearSegment(Vector32 p, Vector32 a, Vector32 b, double tangentLength) {
        // The foot goes to a vector that is discarded.
        return isNearSegmentWithFoot(p, a, b, new Vector32(), tangentLength);
    }

    public static boolean isNearSegmentWithFoot(Vector32 point, Vector32 segStart, Vector32 segEnd, Vector32 foot, double tolerance) {
        Vector3 direction = segEnd.minus(segStart);
        double length = direction.length();
        // A segment shorter than EPSILON is treated as a point. The test becomes a strict distance
        // check against segStart, and foot is written only on success.
        if (length < EPSILON) {
            if (point.distance(segStart) < tolerance) {
                foot.assign(segStart);
                return true;
            }
            return false;
        }
        direction = direction.normalize();
        // Extending the segment by tolerance at both ends in parameter space: length 10 with
        // tolerance 1 accepts parameters -0.1 to 1.1. foot is filled in even when false is
        // returned.
        Vector32 extendedStart = segStart.subtract(direction.scale(tolerance));
        Vector32 extendedEnd = segEnd.plus(direction.scale(tolerance));
        double startParam = lineParameter(extendedStart, segStart, segEnd);
        double endParam = lineParameter(extendedEnd, segStart, segEnd);
        double footParam = projectOntoLine(point, segStart, segEnd, foot);
        // The parameter window and the perpendicular limit together accept a rectangle, not a
        // rounded capsule: with length 10 and tolerance 1, point (10.9, 0.9) passes even though it
        // is about 1.27 from the end.
        return footParam > startParam - 1.0E-10d && footParam <= endParam + 1.0E-10d && foot.distance(point) <= tolerance;
    }

    // Returns 0 when the segments were joined, 1 when they do not intersect, 2 when no join was possible
    static int connectSegments(Segment a, Segment b, Vector32 pta, Vector32 ptb) {
        Vector32 ipt = new Vector32();
        Vector32 ipt2 = new Vector32();
        Vector32 footOnB = new Vector32();
        Vector32 footOnA = new Vector32();
        // Only ipt is read below; ipt2 and the int array are scratch outputs that are discarded.
        if (!a.intersect(b, ipt, ipt2, new int[2], 3)) {
            return 1;
        }
        // If the intersection passes isWithinReach for both segments with reach 1.0, 0 is returned
        // at once, without the endpoint adjustment below.
        if (a.isWithinReach(ipt, pta, 1.0d) && b.isWithinReach(ipt, ptb, 1.0d)) {
            return 0;
        }
        // Each segment contributes its endpoint nearer the intersection; when the distances are
        // equal, the end is chosen.
        if (a.start.distance(ipt) < a.end.distance(ipt)) {
            pta.assign(a.start);
        } else {
            pta.assign(a.end);
        }
        if (b.start.distance(ipt) < b.end.distance(ipt)) {
            ptb.assign(b.start);
        } else {
            ptb.assign(b.end);
        }
        double[] t = new double[1];
        // Both projections are taken before either point moves, so each uses the original
        // endpoints; ona means pta's foot lies within b. The perpendicular distances written to t
        // are not used.
        boolean ona = projectOntoSegment(pta, b.start, b.end, t, footOnB) == 1;
        boolean onb = projectOntoSegment(ptb, a.start, a.end, t, footOnA) == 1;
        // If only pta projects inside b, ptb moves to pta's foot on b, and symmetrically the other
        // way, so the points end up on a common perpendicular. If both project inside, the shorter
        // perpendicular wins; if neither does, 2 is returned with pta and ptb already set to the
        // chosen endpoints.
        if (ona && !onb) {
            ptb.assign(footOnB);
        } else if (!ona && onb) {
            pta.assign(footOnA);
        } else {
            if (!ona || !onb) {
                return 2;
            }
            if (footOnB.distance(pta) < footOnA.distance(ptb)) {
                ptb.assign(footOnB);
            } else {
                pta.assign(footOnA);
            }
        }
        return 0;
    }

    public static Vector32 midpoint(Vector32 p1, Vector32 p2) {
        return new Vector32((p1.x + p2.x) / 2.0d, (p1.y + p2.y) / 2.0d, (p1.z + p2.z) / 2.0d);
    }

    public static double lineParameter(Vector32 p, Vector32 v, Vector32 w) {
        // Unclamped parameter of p's foot on the line v→w, 0 at v and 1 at w: p (5,3) with v (0,0)
        // and w (10,0) gives 50/100 = 0.5, and p (15,3) gives 1.5.
        Vector3 pv = p.minus(v);
        Vector3 vw = w.minus(v);
        return pv.dot(vw) / vw.lengthSquared();
    }

    public static double projectOntoLine(Vector32 p, Vector32 v, Vector32 w, Vector32 pt) {
        Vector3 pv = p.minus(v);
        Vector3 vw = w.minus(v);
        // Same parameter as lineParameter; pt gets v + t(w - v) without clamping, e.g. (15,0) for
        // t 1.5 on the line above.
        double t = pv.dot(vw) / vw.lengthSquared();
        Vector3 tvw = vw.scale(t);
        Vector32 temp = v.plus(tvw);
        pt.assign(temp);
        return t;
    }

    public static double distanceToLine(Vector32 p, Vector32 v, Vector32 w, Vector32 pt) {
        double[] tt = new double[1];
        // Returns the perpendicular distance to the infinite line through v and w, which
        // projectOntoSegment reports whether or not the foot is inside. For null inputs or v equal
        // to w nothing is written, so 0 is returned and pt is left as passed.
        projectOntoSegment(p, v, w, tt, pt);
        return tt[0];
    }

    public static void scaleAbout(Matrix4x4 xm, double sx, double sy, double sz, Vector32 c1) {
        Matrix4x4 lm = new Matrix4x4();
        lm.matrix[0][0] = sx;
        lm.matrix[1][1] = sy;
        lm.matrix[2][2] = sz;
        // Each translation entry is (1 - s)*c, so the row maps x to sx*x + (1 - sx)*c1.x and c1
        // stays fixed: with sx 2 and c1.x 5, x 5 stays 5 and x 6 goes to 7.
        lm.matrix[0][3] = (1.0d - sx) * c1.x;
        lm.matrix[1][3] = (1.0d - sy) * c1.y;
        lm.matrix[2][3] = (1.0d - sz) * c1.z;
        // The axis scale that removeScale measures on xm is divided out before lm is multiplied
        // in.
        removeScale(xm);
        xm.multiplyBy(lm);
    }

    // Returns -1 when the circles do not meet; otherwise bit 1/2 = p1 on arc 1/2, bit 4/8 = p2 on arc 1/2
    public static int intersectArcs(Vector32 c1, double r1, double a1, double a2, Vector32 c2, double r2, double a3, double a4, Vector32 p1, Vector32 p2) {
        p1.z = c2.z;
        p2.z = c2.z;
        double x;
        double intr1 = 0.0d;
        double intr2 = 0.0d;
        double intr3 = 0.0d;
        double intr4 = 0.0d;
        if (r1 < 0.0d) {
            r1 = -r1;
        }
        if (r2 < 0.0d) {
            r2 = -r2;
        }
        double c1c2_x = c2.x - c1.x;
        double c1c2_y = c2.y - c1.y;
        double d = Math.sqrt((c1c2_x * c1c2_x) + (c1c2_y * c1c2_y));
        // Rejected cases: a radius below EPSILON_FINE, circles too far apart to touch, one circle
        // inside the other without contact, or concentric centers, where d near 0 would also make
        // the divisions below fail.
        if (r1 < EPSILON_FINE || r2 < EPSILON_FINE || r1 + r2 < d - EPSILON_FINE || Math.abs(r1 - r2) > d + EPSILON_FINE || d < EPSILON_FINE) {
            return -1;
        }
        // mu is (r1² + d² - r2²)/(2*d*r1), the cosine of the angle at c1 between c1c2 and the
        // intersection point (law of cosines); beyond ±1 plus a small slack there is no real
        // intersection.
        double mu = ((((r1 + d) + r2) * ((r1 + d) - r2)) / ((2.0d * d) * r1)) - 1.0d;
        if (Math.abs(mu) > 1.00000001d) {
            return -1;
        }
        // alpha is the distance from c1 along c1c2 to the common chord and x is half the chord; a
        // slightly negative alpha2 at tangency is clamped to 0, so both points coincide.
        double alpha = mu * r1;
        double dd1 = alpha / d;
        double alpha2 = (r1 * r1) - (alpha * alpha);
        if (alpha2 < 0.0d) {
            x = 0.0d;
        } else {
            x = Math.sqrt(alpha2);
        }
        double dd2 = x / d;
        // p1 lies counterclockwise (left) of c1→c2 and p2 clockwise. For c1 (0,0) r1 5 and c2
        // (8,0) r2 5: mu 0.8, alpha 4, x 3, giving p1 (4,3) and p2 (4,-3).
        p1.x = (c1.x + (dd1 * c1c2_x)) - (dd2 * c1c2_y);
        p2.x = c1.x + (dd1 * c1c2_x) + (dd2 * c1c2_y);
        p1.y = (c1.y + (dd1 * c1c2_y)) + (dd2 * c1c2_x);
        p2.y = (c1.y + (dd1 * c1c2_y)) - (dd2 * c1c2_x);
        double[] array1 = normalizeAngles(a1, a2);
        double ps = array1[0];
        double pe = array1[1];
        // Each point's angle about c1 is unwrapped so it is not below ps, and the point lies on
        // arc 1 when that angle is at most pe. An arc from 0 to PI/2 accepts angle 0.1 but rejects
        // 3*PI/2, and equal a1 and a2 give a zero sweep, not a full circle.
        double[] array2 = normalizeAngles(ps, safeAtan2(p1.y - c1.y, p1.x - c1.x));
        double newP1s = array2[0];
        double newP1e = array2[1];
        double[] array3 = normalizeAngles(newP1s, safeAtan2(p2.y - c1.y, p2.x - c1.x));
        double newP2s = array3[0];
        double newP2e = array3[1];
        if (newP1e >= newP2s - EPSILON_FINE && newP1e <= EPSILON_FINE + pe) {
            intr1 = 1.0d;
        }
        if (newP2e >= newP2s - EPSILON_FINE && newP2e <= EPSILON_FINE + pe) {
            intr2 = 1.0d;
        }
        double[] array4 = normalizeAngles(a3, a4);
        double ps2 = array4[0];
        double pe2 = array4[1];
        // Arc 2 is tested the same way, with angles taken about c2.
        double[] array5 = normalizeAngles(ps2, safeAtan2(p1.y - c2.y, p1.x - c2.x));
        double newP1s2 = array5[0];
        double newP1e2 = array5[1];
        double[] array6 = normalizeAngles(newP1s2, safeAtan2(p2.y - c2.y, p2.x - c2.x));
        double newP2s2 = array6[0];
        double newP2e2 = array6[1];
        if (newP1e2 >= newP2s2 - EPSILON_FINE && newP1e2 <= EPSILON_FINE + pe2) {
            intr3 = 1.0d;
        }
        if (newP2e2 >= newP2s2 - EPSILON_FINE && newP2e2 <= EPSILON_FINE + pe2) {
            intr4 = 1.0d;
        }
        int ret = 0;
        if (intr1 == 1.0d) {
            ret = 1;
        }
        if (intr3 == 1.0d) {
            ret |= 2;
        }
        if (intr2 == 1.0d) {
            ret |= 4;
        }
        if (intr4 == 1.0d) {
            ret |= 8;
        }
        return ret;
    }

    // Returns -1 when there is no intersection; otherwise bit 1/4 = int1/int2 on the segment, bit 2/8 = int1/int2 on the arc
    public static int intersectLineArc(Vector32 p1, Vector32 p2, Vector32 center, double radius, double startAngle, double endAngle, Vector32 int1, Vector32 int2) {
        Vector32 end2 = p2;
        Vector32 vf1 = new Vector32();
        double[] dist = new double[1];
        double root = 0.0d;
        // Both results lie in the XY plane with z 0, whatever the inputs' z.
        int2.z = 0.0d;
        int1.z = 0.0d;
        if (radius < 0.0d) {
            radius = -radius;
        }
        if (radius < EPSILON_FINE) {
            return -1;
        }
        // projectOntoSegment gives the center's foot vf1 on the infinite line p1-p2 and its
        // perpendicular distance dist[0]; a null or zero-length segment makes it return a negative
        // code, and -1 is returned.
        if (projectOntoSegment(center, p1, end2, dist, vf1) < 0) {
            return -1;
        }
        double det = (radius * radius) - (dist[0] * dist[0]);
        // The rejection threshold is scaled by radius², so near-tangent lines survive rounding; a
        // det in the small negative band keeps root 0, which makes both points the foot.
        if (det < -EPSILON_FINE * radius * radius) {
            return -1;
        }
        if (det >= 0.0d) {
            root = Math.sqrt(det);
        }
        double dx = end2.x - p1.x;
        double dy = end2.y - p1.y;
        // (vf1 - center) is perpendicular to the line with length dist, so turning it a quarter
        // turn and scaling by root/dist gives the half chord along the line. For the line from
        // (-10,3) to (10,3), center at the origin and radius 5: foot (0,3), root 4, int1 (-4,3),
        // int2 (4,3).
        if (dist[0] / radius > EPSILON_FINE) {
            double sum1x = vf1.x - center.x;
            double sum1y = vf1.y - center.y;
            double mixFactor = root / dist[0];
            int1.x = vf1.x - (sum1y * mixFactor);
            int2.x = vf1.x + (sum1y * mixFactor);
            int1.y = vf1.y + (mixFactor * sum1x);
            int2.y = vf1.y - (mixFactor * sum1x);
        } else {
            // When the line passes through the center, the points are center ± radius along the
            // unit direction of p1→p2.
            double scale = radius / Math.sqrt((dx * dx) + (dy * dy));
            int1.x = center.x + (dx * scale);
            int2.x = center.x - (dx * scale);
            int1.y = center.y + (dy * scale);
            int2.y = center.y - (dy * scale);
        }
        double cond1;
        double cond2;
        // Segment membership is tested on the dominant axis of p1→p2, with an absolute EPSILON
        // slack on the product regardless of coordinate size.
        if (Math.abs(dx) > Math.abs(dy)) {
            cond1 = (int1.x - p1.x) * (int1.x - end2.x) <= EPSILON ? 1.0d : 0.0d;
            cond2 = (int2.x - p1.x) * (int2.x - end2.x) <= EPSILON ? 1.0d : 0.0d;
        } else {
            cond1 = (int1.y - p1.y) * (int1.y - end2.y) <= EPSILON ? 1.0d : 0.0d;
            cond2 = (int2.y - p1.y) * (int2.y - end2.y) <= EPSILON ? 1.0d : 0.0d;
        }
        double[] array1 = normalizeAngles(startAngle, endAngle);
        double thisAngle = safeAtan2(int1.y - center.y, int1.x - center.x);
        double ps = array1[0];
        double pe = array1[1];
        // As in intersectArcs, each angle is unwrapped so it is not below the start, so only the
        // upper bound pe is tested; both points are measured from the same start.
        double[] array2 = normalizeAngles(ps, thisAngle);
        double newP1s = array2[0];
        double newP1e = array2[1];
        double[] array3 = normalizeAngles(newP1s, safeAtan2(int2.y - center.y, int2.x - center.x));
        double newP2e = array3[1];
        int result = 0;
        if (cond1 == 1.0d) {
            result = 1;
        }
        if (newP1e <= EPSILON_FINE + pe) {
            result |= 2;
        }
        if (cond2 == 1.0d) {
            result |= 4;
        }
        if (newP2e <= EPSILON_FINE + pe) {
            result |= 8;
        }
        return result;
    }

    public static double polygonArea(ArrayList<Vector32> polygon) {
        int n = polygon.size();
        // Fewer than three vertices return -1; real results are never negative, so a caller can
        // tell the two apart.
        if (n < 3) {
            return -1.0d;
        }
        double area = 0.0d;
        for (int i = 0; i < n; i++) {
            int p = (i + 1) % n;
            // Sums signed trapezoids under each edge, ignoring z, and the absolute value below
            // removes orientation: the unit square (0,0),(1,0),(1,1),(0,1) sums to -1 and returns
            // 1.
            area += ((polygon.get(p).x - polygon.get(i).x) * (polygon.get(i).y + polygon.get(p).y)) / 2.0d;
        }
        if (area < 0.0d) {
            return -area;
        }
        return area;
    }

    // Brings both angles into [0, 2*PI) and makes the end angle not smaller than the start angle
    public static double[] normalizeAngles(double sa, double ea) {
        // These loops strip multiples of 100000*TWO_PI and 1000*TWO_PI, so very large angles need
        // only a few single-TWO_PI steps afterwards.
        while (sa > 628318.5307179586d) {
            sa -= 628318.5307179586d;
        }
        while (sa < -628318.5307179586d) {
            sa += 628318.5307179586d;
        }
        while (sa > 6283.185307179586d) {
            sa -= 6283.185307179586d;
        }
        while (sa < -6283.185307179586d) {
            sa += 6283.185307179586d;
        }
        // The EPSILON_FINE slack leaves values just outside the range as they are: -1e-9 stays
        // negative, and exactly TWO_PI stays TWO_PI.
        if (sa + EPSILON_FINE < 0.0d) {
            do {
                sa += TWO_PI;
            } while (sa + EPSILON_FINE < 0.0d);
        } else if (sa - EPSILON_FINE >= TWO_PI) {
            do {
                sa -= TWO_PI;
            } while (sa - EPSILON_FINE >= TWO_PI);
        }
        while (ea > 628318.5307179586d) {
            ea -= 628318.5307179586d;
        }
        while (ea < -628318.5307179586d) {
            ea += 628318.5307179586d;
        }
        while (ea > 6283.185307179586d) {
            ea -= 6283.185307179586d;
        }
        while (ea < -6283.185307179586d) {
            ea += 6283.185307179586d;
        }
        if (ea + EPSILON_FINE < 0.0d) {
            do {
                ea += TWO_PI;
            } while (ea + EPSILON_FINE < 0.0d);
        } else if (ea - EPSILON_FINE >= TWO_PI) {
            do {
                ea -= TWO_PI;
            } while (ea - EPSILON_FINE >= TWO_PI);
        }
        // The end is lifted one turn when it lies before the start by more than EPSILON_FINE,
        // giving a counterclockwise sweep: sa 3*PI/2 with ea PI/2 returns ea 5*PI/2, and equal
        // angles keep a zero sweep.
        if (ea < sa && Math.abs(ea - sa) > EPSILON_FINE) {
            ea += TWO_PI;
        }
        return new double[]{sa, ea};
    }

    public static void removeScale(Matrix4x4 xm) {
        // Each axis scale is the length of the transformed unit axis, the same figure getScale
        // reports; xm is multiplied by the inverse of the diagonal matrix of those scales.
        Vector3 v1 = new Vector3(Vector3.UNIT_X).transform(xm);
        Vector3 v2 = new Vector3(Vector3.UNIT_Y).transform(xm);
        Vector3 v3 = new Vector3(Vector3.UNIT_Z).transform(xm);
        Matrix4x4 lm = new Matrix4x4();
        lm.matrix[0][0] = v1.length();
        lm.matrix[1][1] = v2.length();
        lm.matrix[2][2] = v3.length();
        xm.multiplyBy(lm.inverse());
    }

    public static boolean arcCenterFromBulge(Vector32 pt1, Vector32 pt2, double bulge, Vector32 centerPt) {
        double dx = pt2.x - pt1.x;
        double dy = pt2.y - pt1.y;
        double d = Math.sqrt((dx * dx) + (dy * dy));
        if (d == 0.0d) {
            return false;
        }
        // With bulge b taken as tan(sweep/4), as bulgeFromArc produces it, the radius is d(b +
        // 1/b)/4 and the center lies sqrt(R² - d²/4) from the chord midpoint. offset is that
        // distance divided by d, so (dx, dy)*offset is a perpendicular of the right length; a
        // slightly negative ad from rounding is clamped to 0.
        double D = (bulge + (1.0d / bulge)) * d;
        double R = Math.abs(D / 4.0d);
        double ad = (R * R) - ((d * d) / 4.0d);
        double offset = Math.sqrt(ad < 0.0d ? 0.0d : ad) / d;
        // Positive bulges below 1 and negative ones below -1 put the center left of pt1→pt2, all
        // others right. For pt1 (0,0), pt2 (2,0) and bulge 0.5: R 1.25, offset 0.375, center (1,
        // 0.75); bulge 1 gives center (1,0).
        if (bulge < -1.0d || (bulge > 0.0d && bulge < 1.0d)) {
            centerPt.x = ((pt1.x + pt2.x) / 2.0d) - (dy * offset);
            centerPt.y = ((pt1.y + pt2.y) / 2.0d) + (offset * dx);
        } else {
            centerPt.x = ((pt1.x + pt2.x) / 2.0d) + (dy * offset);
            centerPt.y = ((pt1.y + pt2.y) / 2.0d) - (offset * dx);
        }
        return true;
    }

    public static double getZRotation(Matrix4x4 inputMat) {
        // The result is the signed angle about +Z from the X axis to its image under inputMat.
        // Only a copy is transformed, since isMirrored relies on transform changing its receiver
        // and UNIT_X is shared.
        Vector3 v1 = Vector3.UNIT_X;
        Vector3 v2 = new Vector3(v1).transform(inputMat);
        return v1.signedAngle(v2, Vector3.UNIT_Z);
    }

    public static void getScale(Matrix4x4 inputMat, Vector32 scale) {
        // Each axis scale is the length of that unit axis after transformation, the same figures
        // removeScale divides out.
        Vector3 v1 = new Vector3(Vector3.UNIT_X).transform(inputMat);
        Vector3 v2 = new Vector3(Vector3.UNIT_Y).transform(inputMat);
        Vector3 v3 = new Vector3(Vector3.UNIT_Z).transform(inputMat);
        scale.x = v1.length();
        scale.y = v2.length();
        scale.z = v3.length();
    }

    static boolean isMirrored(Matrix4x4 m) {
        Vector3 v1 = new Vector3(1.0d, 0.0d, 0.0d);
        Vector3 v2 = new Vector3(0.0d, 1.0d, 0.0d);
        v1.transform(m);
        v2.transform(m);
        // The z of cross(image of X, image of Y) is -1 for a flipped XY frame with unit axes. The
        // check is against -1 within 1e-5, so a flip combined with scale 2 on X and Y (z -4)
        // returns false.
        Vector3 v3 = v1.cross(v2);
        double z = Vector3.UNIT_Z.dot(v3);
        return Math.abs(z + 1.0d) < 1.0E-5d;
    }

    public static int pointInPolygon(ArrayList<Vector32> polygon, Vector32 test, double tangentLength) {
        // Copies the list into an array and treats every vertex as part of one closed ring.
        Vector32[] polygonArray = new Vector32[polygon.size()];
        polygon.toArray(polygonArray);
        return pointInPolygonArray(polygonArray, polygon.size(), test, tangentLength);
    }

    public static double bulgeFromArc(Vector32 start, Vector32 end, Vector32 centerPt) {
        // The sweep runs counterclockwise from start to end about centerPt within one turn, and
        // the bulge is tan(sweep/4): start (1,0) and end (0,1) about the origin give sweep PI/2
        // and about 0.414, while equal directions give 0.
        double a1 = directionAngle(centerPt, end);
        double a2 = directionAngle(centerPt, start);
        double[] array1 = normalizeAngles(a2, a1);
        double a1New = array1[0];
        double a2New = array1[1];
        return Math.tan((a2New - a1New) / 4.0d);
    }

    public static double directionAngle(Vector32 cen, Vector32 pt1) {
        // Null points, or points within EPSILON_FINE of cen on both axes, give 0 instead of an
        // undefined direction; otherwise the angle lies in [0, TWO_PI).
        if (cen == null || pt1 == null) {
            return 0.0d;
        }
        double dx = pt1.x - cen.x;
        double dy = pt1.y - cen.y;
        if (Math.abs(dx) < EPSILON_FINE && Math.abs(dy) < EPSILON_FINE) {
            return 0.0d;
        }
        double a = Math.atan2(dy, dx);
        if (a < 0.0d) {
            a += TWO_PI;
        }
        return a;
    }

    // Returns 2 when the point lies on an edge, 1 when inside, 0 when outside
    public static int pointInPolygonArray(Vector32[] polygon, int polyLength, Vector32 test, double tangentLength) {
        // Only the first polyLength vertices form the ring, which closes back to vertex 0; edges
        // shorter than EPSILON are skipped in this boundary pass.
        for (int i = 0; i < polyLength; i++) {
            int j = (i + 1) % polyLength;
            double k = polygon[i].distance(polygon[j]);
            // An edge within tangentLength, using isNearSegment's rectangle test, returns 2 before
            // the inside test runs.
            if (!(k < EPSILON) && isNearSegment(test, polygon[i], polygon[j], tangentLength)) {
                return 2;
            }
        }
        int i2 = 0;
        int j2 = polyLength - 1;
        for (int i4 = 0; i4 < polyLength; i4++) {
            // Even-odd rule with a ray toward +x. An edge counts when test.y falls in its
            // half-open y range, so a vertex shared by two edges is counted once and horizontal
            // edges never count, which also keeps the division below away from zero.
            if ((polygon[i4].y <= test.y && test.y < polygon[j2].y) || (polygon[j2].y <= test.y && test.y < polygon[i4].y)) {
                if (test.x < (polygon[j2].x - polygon[i4].x) * (test.y - polygon[i4].y) / (polygon[j2].y - polygon[i4].y) + polygon[i4].x) {
                    i2 ^= 1;
                }
            }
            // j2 trails i4; it starts at the last vertex, so the closing edge is tested first.
            j2 = i4;
        }
        return i2;
    }

    // Axis-aligned bounds of an arc: startpt receives the minimum corner, endpt the maximum corner
    public static void arcBounds(Vector32 center, double radius, double sa, double ea, Vector32 startpt, Vector32 endpt) {
        Vector32[] pts = {new Vector32(), new Vector32()};
        if (radius < 0.0d) {
            radius = -radius;
        }
        double[] array1 = normalizeAngles(sa, ea);
        final double nsa = array1[0];
        final double nea = array1[1];
        pts[0].x = center.x + (Math.cos(nsa) * radius);
        pts[0].y = center.y + (Math.sin(nsa) * radius);
        pts[1].x = center.x + (Math.cos(nea) * radius);
        pts[1].y = center.y + (Math.sin(nea) * radius);
        // topIdx picks the endpoint with the larger x and rightIdx the one with the larger y; the
        // other endpoint supplies the minima when no extreme direction lies inside the sweep.
        short topIdx = (short) (pts[1].x > pts[0].x ? 1 : 0);
        short rightIdx = (short) (pts[1].y > pts[0].y ? 1 : 0);
        // An extreme direction counts as crossed when its first occurrence at or after nsa comes
        // before nea: TWO_PI for max x, PI/2 or 5*PI/2 for max y, PI or 3*PI for min x, 3*PI/2 or
        // 7*PI/2 for min y.
        endpt.x = nea > TWO_PI ? center.x + radius : pts[topIdx].x;
        double d_invert_y = nea > (1.5707963267948966d < nsa ? 7.853981633974483d : 1.5707963267948966d) ? center.y + radius : pts[rightIdx].y;
        endpt.y = d_invert_y;
        startpt.x = nea > (PI < nsa ? 9.42477796076938d : PI) ? center.x - radius : pts[topIdx == 1 ? 0 : 1].x;
        // Center at the origin, radius 1, sa 0, ea PI/2: no threshold is passed, giving startpt
        // about (0,0) and endpt (1,1). With sa PI/4 and ea 3*PI/4 the sweep passes PI/2, so
        // endpt.y becomes center.y + radius; the z of both outputs is left as is.
        startpt.y = nea > (4.71238898038469d < nsa ? 10.995574287564276d : 4.71238898038469d) ? center.y - radius : pts[rightIdx == 1 ? 0 : 1].y;
    }

    /** Distance from p to the segment a-b; foot gets the nearest point of the segment. */
    public static double distanceToSegment(Vector32 p, Vector32 a, Vector32 b, Vector32 foot) {
        // Endpoints closer than 1e-10 count as one point, so foot is a. Otherwise the line
        // parameter is clamped to [0, 1]: p (15,3) on (0,0)-(10,0) gives t 1.5 clamped to 1, foot
        // (10,0) and distance about 5.83.
        double t = a.distanceSquared(b) < 1e-20 ? 0 : lineParameter(p, a, b);
        t = Math.max(0, Math.min(1, t));
        foot.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
        return p.distance(foot);
    }

    public static Vector3 midpoint(Vector3 p1, Vector3 p2) {
        return new Vector3((p1.x + p2.x) / 2.0d, (p1.y + p2.y) / 2.0d, (p1.z + p2.z) / 2.0d);
    }

    /** The point the matrix moves the origin to: its translation. */
    public static void extractPoint(Matrix4x4 m, Vector32 point) {
        point.set(m.matrix[0][3], m.matrix[1][3], m.matrix[2][3]);
    }
}
