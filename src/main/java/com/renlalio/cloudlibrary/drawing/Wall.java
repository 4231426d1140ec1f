/*
 * Describes one wall-attached element of a plan: a start point, the track it runs along, an end
 * vector, a type code and markers. Its footprint runs height/2 each way from start along the track
 * direction, and for types 1, 2 and 6 it also extends along end. getBounds, intersect and contains
 * rebuild this footprint on every call instead of storing it. Marker handling matches Furniture's:
 * add appends, while find and remove match the parent by reference.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Wall {

    static final int STATE_9 = 9;
    static final int STATE_8 = 8;
    static final int STATE_7 = 7;
    static final int STATE_6 = 6;
    static final int STATE_5 = 5;
    static final int STATE_4 = 4;
    static final int STATE_3 = 3;
    static final int STATE_2 = 2;
    static final int STATE_1 = 1;
    static final int STATE_0 = 0;

    /**
     * Used here as the full length of the footprint along the track, half on each side of start.
     */
    public double      height = 900.0;
    public int         thickness = 1;
    public int         type = 1;
    public double      elevation = 0.0;
    public Vector32    start;
    /**
     * Vector that getBounds and intersect scale by offset or height to give the footprint its
     * depth; computeEnds uses its perpendicular when track is null.
     */
    public Vector3     end;
    public double      length = 2000.0;
    public int         flags = 0;
    public double      offset;
    public int         state = STATE_0;
    public boolean     locked = false;
    public int         selected = 0;
    /**
     * getBounds needs this set; while it is null, intersect returns false and computeEnds falls
     * back to end.
     */
    public RouteLayer  track;
    Path2   owner = null;
    ArrayList<Annotation> markers = new ArrayList<Annotation>();
    public int         order = 0;

    /**
     * Leaves track null, so getBounds must wait until a track is assigned.
     */
    Wall() {
        this.start = new Vector32();
        this.end = new Vector3();
        this.track = null;
    }

    /**
     * Stores new vectors built from start and end rather than the caller's objects; thickness,
     * offset and elevation keep their field defaults.
     */
    Wall(Vector32 start, Vector3 end, double height, int type, RouteLayer track) {
        this.start = new Vector32(start);
        this.end = new Vector3(end);
        this.track = track;
        this.type = type;
        this.height = height;
        owner = null;
    }
    
    /**
     * The copied start takes its z from "startZ", not from the argument. This constructor also sets
     * offset to 0 and elevation to 90, replacing the field defaults.
     */
    public Wall(Vector32 start, double height, Vector3 end, double length, int type, int thickness, double startZ, int flags) {
        this.start = new Vector32(start);
        this.height = height;
        this.end = new Vector3(end);
        this.length = length;
        this.type = type;
        this.thickness = thickness;
        this.start.z = startZ;
        this.flags = (flags);
        this.offset = 0.0f;
        this.elevation = 90.0f;
    }

    /**
     * Returns 0 whatever the track or end.
     */
    public double getAngle() { return 0.0f; }

    /** The plan file keeps only whether an opening has a cover (haveCover), not its width, so the cover adds no clearance. */
    double GetDWCoverWidth() { return 0.0; }

    /** Puts into "outA" and "outB" the start point moved backwards and
     * forwards along the track direction (or along the perpendicular of
     * "end" when there is no track) by half the height plus "ext",
     * with z set to 0.
     * @param ext
     * @param outA
     * @param outB */
    public void computeEnds(double ext, Vector32 outA, Vector32 outB) {
        Vector3 dir = new Vector3();

        if (track == null) {
            dir = end.perpendicular();
        } else
            dir = track.direction();

        // With height 900, ext 0, a direction of (1,0,0) and start at the origin, the ends land at
        // x -450 and x 450.
        outA.assign(start.minus(dir.scale(height/2.0f + ext)));
        outB.assign(start.plus(dir.scale(height/2.0f + ext)));

        outB.z = 0;
        outA.z = 0;
    }

    
    /**
     * Appends even when an equal marker already exists.
     */
    public Annotation addMarker(String text, int type, Vector32 point) {
        Annotation a = new Annotation(type, text, point);
        markers.add(a);
        return a;
    }

    public Annotation findMarker(Cell what) {
        for (int ii = 0; ii < markers.size(); ++ii) {
            Annotation note = markers.get(ii);
            if (note.parent == what)
                return note;
        }
        return null;
    }

    /**
     * Widens boundingBox and never resets it, so callers can gather several walls into one box.
     * Types 1 and 2 extend the footprint along end by height, type 6 by offset, and every other
     * type adds only the two ends.
     */
    public void getBounds(BoundingBox boundingBox) {
        Vector3 dir = track.direction();

        // These are the same ends computeEnds gives with ext 0, but always taken along the track
        // direction.
        Vector32  endA = start.minus(dir.scale(this.height / 2.0f));
        Vector32  endB = start.plus(dir.scale(this.height / 2.0f));

        endB.z = 0;
        endA.z = 0;

        switch (type) {
        case 6:
            boundingBox.include(endA.plus(end.scale(offset)));
            boundingBox.include(endB.plus(end.scale(offset)));
            break;

        case 1:
        case 2:
            boundingBox.include(endA.plus(end.scale(height)));
            boundingBox.include(endB.plus(end.scale(height)));
            break;
        }

        boundingBox.include(endA);
        boundingBox.include(endB);
    }

    /**
     * For types 1, 2 and 6 the test is point-in-quadrilateral with tolerance range, and a hit
     * reports start at z 0 as result rather than the nearest point. Other types run the segment
     * reach test twice: first targetPoint within range, then the reported point within 10 of the
     * segment.
     */
    public boolean intersect(Vector32 targetPoint, Vector32 result, double range) {

        if (track == null) {
            return false;
        }

        Vector3 dir = track.direction();

        Vector32  endA = start.minus(dir.scale(this.height / 2.0f));
        Vector32  endB = start.plus(dir.scale(this.height / 2.0f));

        endB.z = 0;
        endA.z = 0;

        // The corners are listed as endA, endA plus extent, endB plus extent, endB, so the quad's
        // sides do not cross.
        ArrayList<Vector32> accum = new ArrayList<Vector32>();
        accum.add(endA);

        Segment seg;

        switch (type) {
        case 6:
            accum.add(endA.plus(end.scale(offset)));
            accum.add(endB.plus(end.scale(offset)));
            accum.add(endB);
            break;

        case 1:
        case 2:
            accum.add(endA.plus(end.scale(height)));
            accum.add(endB.plus(end.scale(height)));
            accum.add(endB);
            break;

        default:
            seg = new Edge(endA, endB);
            
            // initial check, is the targetPoint anywhere near the wall?
            if (seg.isWithinReach(targetPoint, result, range)) {
                // second check, does the generated point "result" lie within 10 of the wall?
                return seg.isWithinReach(result, new Vector32(), (double)10);
            }
            return false;
        }

        int k = GeometryUtils.pointInPolygon(accum, targetPoint, range);

        if (k != 0) {
            result.set(start.x, start.y, 0.0f);
            return true;
        }

        return false;
    }

    /**
     * Returns false for types 0, 6, 7 and 8 and true for every other value, so an unknown type
     * such as 3 or -1 counts as an opening.
     */
    public boolean isOpening() {

        switch (type) {
            case 0: return false;
            case 6: return false;
            case 7: return false;
            case 8: return false;
            case 1:
            case 2:
            default:
                return true;
        }
    }

    /**
     * Goes through computeEnds, so unlike getBounds it works without a track; points within 10 of
     * the flat segment count as contained.
     */
    public boolean contains(Vector32 targetPoint) {
        Vector32 endA = new Vector32();
        Vector32 endB = new Vector32();
        
        computeEnds(0.0f, endA, endB);
        endB.z = 0;
        endA.z = 0;
        
        return GeometryUtils.isNearSegment(targetPoint, endA, endB, 10.0);
    }

    /**
     * Removes only the first marker whose parent is what, matched by reference, and reports
     * whether one was found.
     */
    public boolean removeMarker(Cell what) {
        Annotation note = findMarker(what);
        if (note != null) {
            markers.remove(note);
            return true;
        }
        return false;
    }

}
