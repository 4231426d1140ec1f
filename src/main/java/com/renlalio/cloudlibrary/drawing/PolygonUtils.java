/*
 * Computes shape metrics for polygons given as point lists whose last point repeats the first:
 * area, perimeter, centroid, shape ratios and corner statistics. Most loops stop one point before
 * the end, so the repeated point closes the ring without a modulo, and the corner loops wrap from
 * the last edge back to index 1. polygonArea divides by 1,000,000 and elongation multiplies that
 * back. orientation decides by a vote of turn directions, and ensureCounterClockwise reverses the
 * list in place.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class PolygonUtils {
    /**
     * Fans triangles from the first point, so signed areas cancel for concave shapes; the absolute
     * total is then divided by 1,000,000. A closed square with sides of 1000 gives 1.0.
     */
    public static double polygonArea(ArrayList<Vector32> arrayList) {
        double d = 0.0d;
        for (int i = 0; i < arrayList.size() - 1; i++) {
            d += triangleArea(arrayList.get(0), arrayList.get(i), arrayList.get(i + 1));
        }
        return (d < 0.0d ? -d : d) / 1000000.0d;
    }

    /**
     * Computes 4π·d over d2·d3; with d2 and d3 both the perimeter, this is 1 for a circle and
     * smaller for other shapes.
     */
    public static double shapeFactor(double d, double d2, double d3) {
        return (12.566370614359172d * d) / (d2 * d3);
    }

    /**
     * Counts corners whose triangle centroid gets 1 from pointInPolygon against the ring with that
     * corner removed. The last corner takes index 1 as its third point, since the final point
     * equals the first.
     */
    public static int countCentroidInside(ArrayList<Vector32> arrayList) {
        int i = 0;
        int i2 = 0;
        while (i < arrayList.size() - 1) {
            ArrayList arrayList2 = new ArrayList();
            arrayList2.add(arrayList.get(i));
            int i3 = i + 1;
            arrayList2.add(arrayList.get(i3));
            if (i == arrayList.size() - 2) {
                arrayList2.add(arrayList.get(1));
            } else {
                arrayList2.add(arrayList.get(i + 2));
            }
            Vector32 vector32 = new Vector32((((Vector32) arrayList2.get(0)).x + ((Vector32) arrayList2.get(1)).x + ((Vector32) arrayList2.get(2)).x) / 3.0d, (((Vector32) arrayList2.get(0)).y + ((Vector32) arrayList2.get(1)).y + ((Vector32) arrayList2.get(2)).y) / 3.0d, 0.0d);
            ArrayList arrayList3 = new ArrayList();
            arrayList3.addAll(arrayList);
            arrayList3.remove(arrayList3.size() - 1);
            if (i == arrayList.size() - 2) {
                // Here the middle point is the closing point, so its copy at index 0 is removed
                // instead.
                arrayList3.remove(0);
            } else {
                arrayList3.remove(i3);
            }
            // Re-closes the reduced ring.
            arrayList3.add(arrayList3.get(0));
            if (GeometryUtils.pointInPolygon(arrayList3, vector32, 1.0E-6d) == 1) {
                i2++;
            }
            i = i3;
        }
        return i2;
    }

    /**
     * Sum of edge lengths; a closed list gives the full perimeter.
     */
    public static double perimeter(ArrayList<Vector32> arrayList) {
        double d = 0.0d;
        for (int i = 0; i < arrayList.size() - 1; i++) {
            d += Math.sqrt(Math.pow(arrayList.get(i).x - arrayList.get(i + 1).x, 2.0d) + Math.pow(arrayList.get(i).y - arrayList.get(i + 1).y, 2.0d));
        }
        return d;
    }

    /**
     * Math.pow(..., 0) is 1, so each double loop reduces to a point count times a sum of squared
     * offsets from the centroid along one axis.
     */
    public static double inertia(ArrayList<Vector32> arrayList) {
        Vector32 centroid = centroid(arrayList);
        double d2 = 0.0d;
        for (int i = 0; i < arrayList.size() - 1; i++) {
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                d2 += Math.pow(arrayList.get(i).x - centroid.x, 0.0d) * Math.pow(arrayList.get(i2).y - centroid.y, 2.0d);
            }
        }
        double d3 = 0.0d;
        for (int i3 = 0; i3 < arrayList.size() - 1; i3++) {
            for (int i4 = 0; i4 < arrayList.size(); i4++) {
                d3 += Math.pow(arrayList.get(i3).x - centroid.x, 2.0d) * Math.pow(arrayList.get(i4).y - centroid.y, 0.0d);
            }
        }
        return d3 + d2;
    }

    /**
     * Shoelace centroid: sums (xi + xi+1)·cross and divides by six times the signed area. For the
     * closed square (0,0),(2,0),(2,2),(0,2), the x sum is 24, and 24 / (6·4) = 1.
     */
    public static Vector32 centroid(ArrayList<Vector32> arrayList) {
        Vector32 vector32 = new Vector32(Vector32.ORIGIN);
        // Signed area in raw units, so its sign and scale match the raw sums.
        double polygonArea = 0.0d;
        for (int i = 0; i < arrayList.size() - 1; i++) {
            polygonArea += triangleArea(arrayList.get(0), arrayList.get(i), arrayList.get(i + 1));
        }
        for (int i = 0; i < arrayList.size() - 1; i++) {
            vector32.x += (arrayList.get(i).x + arrayList.get(i + 1).x) * ((arrayList.get(i).x * arrayList.get(i + 1).y) - (arrayList.get(i).y * arrayList.get(i + 1).x));
            vector32.y += (arrayList.get(i).y + arrayList.get(i + 1).y) * ((arrayList.get(i).x * arrayList.get(i + 1).y) - (arrayList.get(i).y * arrayList.get(i + 1).x));
        }
        vector32.x /= polygonArea * 6.0d;
        vector32.y /= polygonArea * 6.0d;
        return vector32;
    }

    /**
     * Ratio of polygon area to the smallest bounding-box area found over rotations from 0° to 80°
     * in 10° steps. The rotations act on the new Vector32 objects built from the input.
     */
    public static double elongation(ArrayList<Vector32> arrayList) {
        ArrayList<Vector32> arrayList2 = new ArrayList<>();
        for (Vector32 point : arrayList) {
            arrayList2.add(new Vector32(point));
        }
        double d = 0.0d;
        for (int i = 0; i < 9; i++) {
            Vector32 vector32 = new Vector32();
            boundingDiagonal(arrayList2, vector32);
            double d2 = vector32.x * vector32.y;
            // d < 0.001 takes the first box; later boxes replace it only when they are smaller.
            if (d2 < d || d < 0.001d) {
                d = d2;
            }
            Matrix4x4 matrix4x4 = new Matrix4x4();
            // Turns the points 10° about the origin after each measurement, so the ninth rotation
            // is never measured.
            matrix4x4.setRotationAround(0.17453292519943295d, Vector32.ORIGIN, Vector3.UNIT_Z);
            for (int i2 = 0; i2 < arrayList2.size(); i2++) {
                arrayList2.get(i2).transform(matrix4x4);
            }
        }
        // Multiplying by 1,000,000 undoes polygonArea's scaling, and rotation leaves the area
        // unchanged.
        return (polygonArea(arrayList2) * 1000000.0d) / d;
    }

    /**
     * Combines the variance of edge lengths with the summed squared deviation of corner angles,
     * and returns the square root of the sum of their squares. It counts only corners that pass
     * the same centroid test as countCentroidInside.
     */
    public static double angleDeviation(ArrayList<Vector32> arrayList) {
        int i = 0;
        double d = 0.0d;
        int i2 = 0;
        while (i2 < arrayList.size() - 1) {
            d += arrayList.get(i2).distance(arrayList.get(i2 + 1));
            i2++;
        }
        // Mean edge length; size2 below is the variance around it.
        double size = d / (arrayList.size() - 1);
        double d3 = 0.0d;
        int i3 = 0;
        while (i3 < arrayList.size() - 1) {
            d3 += Math.pow(arrayList.get(i3).distance(arrayList.get(i3 + 1)) - size, 2.0d);
            i3++;
        }
        double size2 = d3 / (arrayList.size() - 1);
        ArrayList arrayList2 = new ArrayList();
        double d4 = 0.0d;
        int i4 = 0;
        int i5 = 0;
        i2 = 0;
        while (i2 < arrayList.size() - 1) {
            Vector32[] vector32Arr = new Vector32[3];
            vector32Arr[i] = arrayList.get(i2);
            int i6 = i2 + 1;
            vector32Arr[1] = arrayList.get(i6);
            if (i2 == arrayList.size() - 2) {
                vector32Arr[2] = arrayList.get(1);
            } else {
                vector32Arr[2] = arrayList.get(i2 + 2);
            }
            // Angle at the middle point by the law of cosines
            double acos = Math.acos((((vector32Arr[i].distanceSquared(vector32Arr[1]) + vector32Arr[1].distanceSquared(vector32Arr[2])) - vector32Arr[2].distanceSquared(vector32Arr[i])) / 2.0d) / vector32Arr[i].distance(vector32Arr[1]) / vector32Arr[1].distance(vector32Arr[2]));
            // Centroid of the corner triangle, tested against the ring with the middle point
            // removed.
            Vector32 vector32 = new Vector32(((vector32Arr[i].x + vector32Arr[1].x) + vector32Arr[2].x) / 3.0d, ((vector32Arr[i].y + vector32Arr[1].y) + vector32Arr[2].y) / 3.0d, 0.0d);
            ArrayList arrayList3 = new ArrayList();
            arrayList3.addAll(arrayList);
            arrayList3.remove(arrayList3.size() - 1);
            if (i2 == arrayList.size() - 2) {
                arrayList3.remove(i);
            } else {
                arrayList3.remove(i6);
            }
            arrayList3.add(arrayList3.get(i));
            if (GeometryUtils.pointInPolygon(arrayList3, vector32, 1.0E-6d) == 1) {
                arrayList2.add(Double.valueOf(acos));
                i5++;
                d4 += acos;
            }
            i2 = i6;
            i = 0;
        }
        // If no corner passes, i5 is 0 and this is NaN, but arrayList2 is then empty and d5 stays
        // 0.
        double size3 = d4 / i5;
        double d5 = 0.0d;
        while (i4 < arrayList2.size()) {
            d5 += Math.pow(((Double) arrayList2.get(i4)).doubleValue() - size3, 2.0d);
            i4++;
        }
        return Math.sqrt((size2 * size2) + (d5 * d5));
    }

    /**
     * A 400 by 100 box gives max(4, 0.25) = 4; a zero height alone gives infinity.
     */
    public static double aspectRatio(ArrayList<Vector32> arrayList) {
        BoundingBox fromPoints = BoundingBox.fromPoints(arrayList);
        double d = (fromPoints.max.x - fromPoints.min.x) / (fromPoints.max.y - fromPoints.min.y);
        double d2 = (fromPoints.max.y - fromPoints.min.y) / (fromPoints.max.x - fromPoints.min.x);
        return Math.max(d, d2);
    }

    /**
     * Votes on the turn direction at each consecutive triple, wrapping with modulo. A repeated
     * closing point adds a zero-length edge, so the turns next to it count for neither side.
     */
    public static int orientation(ArrayList<Vector32> polygon) {
        int n = polygon.size();

        if (n < 3) {
            return 0; // Not enough points to form a polygon
        }

        int area = 0;
        for (int i = 0; i < n; i++) {
            int nextIndex = (i + 1) % n;
            int thirdIndex = (i + 2) % n;
            double crossProduct = ((polygon.get(nextIndex).x - polygon.get(i).x) * (polygon.get(thirdIndex).y - polygon.get(nextIndex).y)) -
                    ((polygon.get(nextIndex).y - polygon.get(i).y) * (polygon.get(thirdIndex).x - polygon.get(nextIndex).x));
            if (crossProduct < 0) {
                area--;
            } else if (crossProduct > 0) {
                area++;
            }
        }
        if (area > 0) {
            return -1; // Counterclockwise
        } else if (area < 0) {
            return 1; // Clockwise
        } else {
            return 0; // Collinear or degenerate cases
        }
    }


    /**
     * Signed area by the shoelace formula, positive when the points turn counterclockwise in y-up
     * axes: (0,0),(1,0),(0,1) gives 0.5.
     */
    public static double triangleArea(Vector32 p1, Vector32 p2, Vector32 p3) {
        return ((p1.x * p2.y + p2.x * p3.y + p3.x * p1.y) - (p1.x * p3.y + p2.x * p1.y + p3.x * p2.y)) / 2.0d;
    }

    /**
     * Reverses the list in place only when orientation returns 1, and reports whether it did; a
     * degenerate result of 0 leaves the list as is.
     */
    public static boolean ensureCounterClockwise(ArrayList<Vector32> polygon) {
        if (orientation(polygon) == 1) {
            Collections.reverse(polygon);
            return true;
        }
        return false;
    }

    /**
     * Writes the box extents into diag instead of returning a new vector.
     */
    public static void boundingDiagonal(ArrayList<Vector32> list, Vector32 diag) {
        BoundingBox fromPoints = BoundingBox.fromPoints(list);
        diag.x = fromPoints.max.x - fromPoints.min.x;
        diag.y = fromPoints.max.y - fromPoints.min.y;
        diag.z = fromPoints.max.z - fromPoints.min.z;
    }

    /**
     * True when the angle at v2 is about 85° to 95°, i.e. its cosine is within ±0.087. A
     * zero-length side makes the cosine infinite or NaN, which gives false.
     */
    public static boolean isRightAngle(Vector32 v1, Vector32 v2, Vector32 v3) {
        double distance = v1.distance(v3);
        double distance2 = v1.distance(v2);
        double distance3 = v3.distance(v2);
        // Cosine of the angle at v2
        double d = ((distance3 * distance3) + (distance2 * distance2) - (distance * distance)) / ((distance3 * 2.0d) * distance2);
        return d < 0.087d && d > -0.087d;
    }
}
