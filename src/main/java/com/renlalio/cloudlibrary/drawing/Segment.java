package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * A straight line from start to end, or an arc about center from start to end (counterclockwise
 * unless clockwise). Edge and ShapeItem build on it. Intersection modes are bit flags: 1 lets this
 * line run past its ends, 2 lets the other one.
 */
public class Segment {
    Vector32 start = new Vector32();
    Vector32 end = new Vector32();
    Vector32 center = new Vector32();
    boolean isLine = true;
    boolean clockwise = false;

    Segment() {
    }

    Segment(Vector32 start, Vector32 end) {
        setLine(start, end);
    }

    Segment(Vector32 start, Vector32 end, Vector32 center, boolean clockwise) {
        setArc(start, end, center, clockwise);
    }

    Segment(Segment other) {
        start = new Vector32(other.start);
        end = new Vector32(other.end);
        center = new Vector32(other.center);
        isLine = other.isLine;
        clockwise = other.clockwise;
    }

    @Override
    protected Segment clone() {
        return new Segment(this);
    }

    void setLine(Vector32 s, Vector32 e) {
        start = new Vector32(s);
        end = new Vector32(e);
        isLine = true;
    }

    void setArc(Vector32 s, Vector32 e, Vector32 c, boolean cw) {
        start = new Vector32(s);
        end = new Vector32(e);
        center = new Vector32(c);
        isLine = false;
        clockwise = cw;
    }

    void setEnds(Vector32 s, Vector32 e) {
        start.assign(s);
        end.assign(e);
    }

    double radius() {
        return center.distance2D(start);
    }

    /** Swept angle of an arc, in (0, 2π]. */
    double sweep() {
        double sa = GeometryUtils.directionAngle(center, start);
        double ea = GeometryUtils.directionAngle(center, end);
        double s = clockwise ? sa - ea : ea - sa;
        while (s <= 1e-12) s += 2 * Math.PI;
        return s;
    }

    /** Unit vector from start to end. */
    public Vector3 direction() {
        return end.minus(start).normalize();
    }

    public double length() {
        return isLine ? start.distance(end) : radius() * sweep();
    }

    double lengthSquared() {
        double l = length();
        return l * l;
    }

    public Vector32 midpoint() {
        if (isLine) return GeometryUtils.midpoint(start, end);
        return pointAtAngle(GeometryUtils.directionAngle(center, start) + (clockwise ? -1 : 1) * sweep() / 2);
    }

    private Vector32 pointAtAngle(double a) {
        double r = radius();
        return new Vector32(center.x + r * Math.cos(a), center.y + r * Math.sin(a), start.z);
    }

    /** Direction angle (0..2π) of the way along the segment at its start or at its end. */
    public double angleAt(boolean atStart) {
        if (isLine) return GeometryUtils.directionAngle(start, end);
        double a = GeometryUtils.directionAngle(center, atStart ? start : end) + (clockwise ? -Math.PI / 2 : Math.PI / 2);
        return normalizeAngle(a);
    }

    /** Direction angle at the end. */
    public double tangentAngle() {
        return angleAt(false);
    }

    /** Angle of the way out of the segment from the given end, used to order edges about a node. */
    double parameterAt(boolean atStart) {
        return atStart ? angleAt(true) : normalizeAngle(angleAt(false) + Math.PI);
    }

    private static double normalizeAngle(double a) {
        while (a < 0) a += 2 * Math.PI;
        while (a >= 2 * Math.PI) a -= 2 * Math.PI;
        return a;
    }

    public void transform(Matrix4x4 m) {
        start.transform(m);
        end.transform(m);
        center.transform(m);
        if (!isLine && GeometryUtils.isMirrored(m)) clockwise = !clockwise;
    }

    public void translate(Vector3 v) {
        start.add(v);
        end.add(v);
        center.add(v);
    }

    /** 1 when p lies left of the way from start to end, -1 right of it, 0 on the line. */
    public int side(Vector32 p) {
        double c = (end.x - start.x) * (p.y - start.y) - (end.y - start.y) * (p.x - start.x);
        if (Math.abs(c) < 1e-9) return 0;
        return c > 0 ? 1 : -1;
    }

    public void getBounds(BoundingBox bb) {
        bb.min.set(1E20, 1E20, 1E20);
        bb.max.set(-1E20, -1E20, -1E20);
        ArrayList<Vector32> pts = new ArrayList<Vector32>();
        tessellate(pts, 32);
        for (Vector32 p : pts) bb.include(p);
    }

    /** Appends points from start to end; an arc is split into at least minPoints - 1 pieces. */
    public void tessellate(ArrayList<Vector32> out, int minPoints) {
        if (isLine) {
            out.add(new Vector32(start));
            out.add(new Vector32(end));
            return;
        }
        int n = Math.max(minPoints - 1, (int) Math.ceil(sweep() / (Math.PI / 18)));
        if (n < 1) n = 1;
        double sa = GeometryUtils.directionAngle(center, start), sw = (clockwise ? -1 : 1) * sweep();
        out.add(new Vector32(start));
        for (int i = 1; i < n; i++) out.add(pointAtAngle(sa + sw * i / n));
        out.add(new Vector32(end));
    }

    /** Nearest point of the segment to p in foot, and the distance in dist[0]. */
    public boolean nearestPoint(Vector32 p, Vector32 foot, double[] dist) {
        if (isLine) {
            double t = GeometryUtils.lineParameter(p, start, end);
            t = Math.max(0, Math.min(1, t));
            foot.set(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, start.z + (end.z - start.z) * t);
        } else {
            double a = GeometryUtils.directionAngle(center, p);
            if (onArc(a)) {
                foot.assign(pointAtAngle(a));
            } else {
                foot.assign(p.distance2D(start) <= p.distance2D(end) ? start : end);
            }
        }
        if (dist != null && dist.length > 0) dist[0] = p.distance2D(foot);
        return true;
    }

    /** True when p is within tolerance of the segment; foot gets the nearest point. */
    public boolean isWithinReach(Vector32 p, Vector32 foot, double tolerance) {
        double[] d = new double[1];
        nearestPoint(p, foot, d);
        return d[0] <= tolerance;
    }

    public boolean nearestPoint(Vector32 p, Vector32 foot, double tolerance) {
        return isWithinReach(p, foot, tolerance);
    }

    /**
     * foot gets p's projection onto the line (or circle) the segment lies on; true when that
     * projection falls on the segment, its ends widened by tolerance.
     */
    public boolean projectPoint(Vector32 p, Vector32 foot, double tolerance) {
        if (isLine) {
            GeometryUtils.projectOntoLine(p, start, end, foot);
            double len = start.distance(end);
            double t = GeometryUtils.lineParameter(p, start, end) * len;
            return t >= -tolerance && t <= len + tolerance;
        }
        double a = GeometryUtils.directionAngle(center, p);
        foot.assign(pointAtAngle(a));
        return onArc(a) || foot.distance2D(start) <= tolerance || foot.distance2D(end) <= tolerance;
    }

    private boolean onArc(double a) {
        double sa = GeometryUtils.directionAngle(center, start);
        double d = clockwise ? sa - a : a - sa;
        d = normalizeAngle(d);
        return d <= sweep() + 1e-9;
    }

    /**
     * Intersections with other: count in n[0], the points in p1 and p2. mode bit 1 extends this
     * line past its ends, bit 2 the other one; arcs are never extended.
     */
    public boolean intersect(Segment other, Vector32 p1, Vector32 p2, int[] n, int mode) {
        n[0] = 0;
        if (isLine && other.isLine) {
            double dx1 = end.x - start.x, dy1 = end.y - start.y;
            double dx2 = other.end.x - other.start.x, dy2 = other.end.y - other.start.y;
            double den = dx1 * dy2 - dy1 * dx2;
            double l1 = Math.hypot(dx1, dy1), l2 = Math.hypot(dx2, dy2);
            if (l1 < 1e-12 || l2 < 1e-12 || Math.abs(den) < 1e-10 * l1 * l2) return false;
            double t = ((other.start.x - start.x) * dy2 - (other.start.y - start.y) * dx2) / den;
            double u = ((other.start.x - start.x) * dy1 - (other.start.y - start.y) * dx1) / den;
            double e1 = 1e-9, e2 = 1e-9;
            if ((mode & 1) == 0 && (t < -e1 || t > 1 + e1)) return false;
            if ((mode & 2) == 0 && (u < -e2 || u > 1 + e2)) return false;
            p1.set(start.x + dx1 * t, start.y + dy1 * t, start.z);
            n[0] = 1;
            return true;
        }
        int r;
        if (isLine || other.isLine) {
            Segment line = isLine ? this : other, arc = isLine ? other : this;
            double sa = arc.clockwise ? GeometryUtils.directionAngle(arc.center, arc.end) : GeometryUtils.directionAngle(arc.center, arc.start);
            double ea = arc.clockwise ? GeometryUtils.directionAngle(arc.center, arc.start) : GeometryUtils.directionAngle(arc.center, arc.end);
            r = GeometryUtils.intersectLineArc(line.start, line.end, arc.center, arc.radius(), sa, ea, p1, p2);
            if (r < 0) return false;
            boolean lineFree = (mode & (isLine ? 1 : 2)) != 0;
            boolean ok1 = (r & 2) != 0 && (lineFree || (r & 1) != 0);
            boolean ok2 = (r & 8) != 0 && (lineFree || (r & 4) != 0);
            return keep(ok1, ok2, p1, p2, n);
        }
        r = GeometryUtils.intersectArcs(center, radius(), arcFrom(), arcTo(), other.center, other.radius(), other.arcFrom(), other.arcTo(), p1, p2);
        if (r < 0) return false;
        return keep((r & 3) == 3, (r & 12) == 12, p1, p2, n);
    }

    private double arcFrom() {
        return GeometryUtils.directionAngle(center, clockwise ? end : start);
    }

    private double arcTo() {
        return GeometryUtils.directionAngle(center, clockwise ? start : end);
    }

    private static boolean keep(boolean ok1, boolean ok2, Vector32 p1, Vector32 p2, int[] n) {
        if (ok1 && ok2) {
            n[0] = p1.distance2D(p2) < 1e-9 ? 1 : 2;
        } else if (ok1) {
            n[0] = 1;
        } else if (ok2) {
            p1.assign(p2);
            n[0] = 1;
        }
        return n[0] > 0;
    }

    /**
     * Puts this segment into pl as edge index: the vertex it is walked from (start when fromStart,
     * else end) and the edge's bulge, 0 for a line and negative for a clockwise walk.
     */
    void addToPolyline(PolygonModel pl, int index, boolean fromStart) {
        Vector32 from = fromStart ? start : end;
        double bulge = 0;
        if (!isLine) {
            bulge = Math.tan(sweep() / 4);
            if (clockwise == fromStart) bulge = -bulge;
        }
        pl.insertPoint(index, new Vector2(from.x, from.y), bulge);
    }
}
