/*
 * Holds the state of one snap search around a cursor point. For each kind of target there is a
 * slot, and for most kinds a snap vector. Slots left null are ignored. reset moves the cursor and
 * clears every target slot. resolveSnap then measures the distance from the cursor to a reference
 * point on each target, picks the nearest, and writes its mode, selection and snapped cursor into
 * the FloorPlanEditor. hasSnap reports whether any slot is filled.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

// SnapSearch
public class SnapSearch {
    Vector32 cursor;//origin for searching
    /**
     * Each snap vector goes with one target, and resolveSnap copies it into model.cursor when that
     * target wins: endSnap with lineTarget, curveSnap with curveTarget, arcSnap with arcTarget,
     * polySnap with polylineTarget, nodeSnap with segmentTarget, midSnap with surfaceTarget,
     * pointSnap with pointTarget and vertexSnap with cornerTarget.
     */
    Vector32 endSnap;
    Vector32 curveSnap;
    Vector32 arcSnap;
    Vector32 polySnap;
    Vector32 nodeSnap;
    Vector32 midSnap;
    Vector32 pointSnap;
    Vector32 vertexSnap;
    RouteLayer lineTarget;
    Wall curveTarget;
    Frame arcTarget;
    Path2 polylineTarget;
    DrawnWall segmentTarget;
    Furniture surfaceTarget;
    Cell pointTarget;
    Cell cornerTarget;
    ShapeItem textTarget;

    // SnapSearch::reset
    void reset(Vector32 p) {
        // The snap vectors keep their old values. They are only read for a target that is set, so
        // whoever sets a target must also set its snap vector.
        cursor.assign(p);

        lineTarget = null;
        curveTarget = null;
        arcTarget = null;
        polylineTarget = null;
        segmentTarget = null;
        surfaceTarget = null;
        pointTarget = null;
        cornerTarget = null;
        textTarget = null;
    }

    // SnapSearch::resolveSnap
    void resolveSnap(FloorPlanEditor model) {
        // Starts far larger than any real distance, so the first target found always becomes the
        // best so far.
        double bestdist = 1.0E10;
        // clearSelection sets model.mode to 10, so with no target found the switch below takes
        // case 10.
        model.clearSelection();
        // lineTarget is checked first and takes mode 11 without any comparison. It is measured at
        // the midpoint of its start and end.
        if( this.lineTarget != null )
        {
            Vector32 pt = GeometryUtils.midpoint(this.lineTarget.start,this.lineTarget.end);
            double dist = pt.distance(this.cursor);
            bestdist = dist;

            model.mode = 11;
        }
        if( this.curveTarget != null ) {
            // Copies the start point before zeroing z, so the target itself isn't changed and its
            // height is ignored in the distance.
            Vector32 pt = new Vector32(this.curveTarget.start);
            pt.z = 0.0;
            double dist = pt.distance(this.cursor);
            if( dist < bestdist ) {
                bestdist = dist;
                if( this.curveTarget.isOpening() ) model.mode = 12;
                else model.mode = 13;
            }
        }
        if( this.arcTarget != null ) {
            Vector32 pt = new Vector32(this.arcTarget.origin);
            pt.z = 0.0;
            double dist = pt.distance(this.cursor);
            if( dist < bestdist ) {
                bestdist = dist;
                model.mode = 15;
            }
        }
        if( this.polylineTarget != null ) {
            // Measures the midpoint of each pair of neighbouring points. With fewer than two
            // points the loop does nothing. For example, points (0,0), (4,0) and (4,6) give
            // midpoints (2,0) and (4,3).
            for( int i = 0; i < this.polylineTarget.points.size() - 1; i++ ) {
                Vector32 mid = this.polylineTarget.points.get(i), mid2 = this.polylineTarget.points.get(i+1);
                Vector32 pt = GeometryUtils.midpoint(mid, mid2);
                pt.z = 0.0;
                double dist = pt.distance(this.cursor);
                if( dist < bestdist ) {
                    bestdist = dist;
                    model.mode = 16;
                }
            }
        }

        if( this.segmentTarget != null )
        {
            Vector32 pt = GeometryUtils.midpoint(this.segmentTarget.start,this.segmentTarget.end);
            pt.z = 0.0;
            double dist = pt.distance(this.cursor);
            if( dist < bestdist ) {
                bestdist = dist;
                model.mode = 17;
            }
        }

        if( this.surfaceTarget != null ) {
            // getCenter returns a new vector, so zeroing its z leaves the bounds as they are.
            Vector32 pt = this.surfaceTarget.bounds.getCenter();
            pt.z = 0.0;
            double dist = pt.distance(this.cursor);
            if( dist < bestdist ) {
                bestdist = dist;
                model.mode = 19;
            }
        }
        if( this.pointTarget != null ) {
            // Unlike the targets above, the joint centre keeps its z, so height adds to this
            // distance.
            Vector32 pt = this.pointTarget.center;
            double dist = this.cursor.distance(pt);
            if( dist < bestdist )
            {
                bestdist = dist;
                model.mode = 14;
            }
        }
        if( this.cornerTarget != null ) {
            Vector32 pt = this.cornerTarget.center;
            double dist = this.cursor.distance(pt);
            // A corner wins even when it is up to 1.0 farther than the best so far, and it does
            // not update bestdist. For example, with a point target at 3.0 and a corner at 3.8,
            // 3.8 <= 4.0, so the mode becomes 18.
            if( dist <= bestdist + 1.0 ) {
                model.mode = 18;
            }
        }

        // Each case sets the selection field for the winning target and moves model.cursor to its
        // snap vector. Mode 16 also sets selectedSegment from textTarget.
        switch( model.mode ) {
            case 10:
            model.clearSelection();
            break;
            case 11:
            model.selectedWall = this.lineTarget;
            model.cursor.assign(this.endSnap);
            break;
            case 12:
            case 13:
            model.selectedOpening = this.curveTarget;
            model.cursor.assign(this.curveSnap);
            // Finds the part of the opening's track that lies under the snapped point.
            model.selectedSegment = this.curveTarget.track.findSegmentAt(this.curveSnap);
            break;
            case 16:
            model.selectedPassage = this.polylineTarget;
            model.cursor.assign(this.polySnap);
            model.selectedSegment = this.textTarget;
            break;
            case 17:  // hovered room/path span
            model.selectedDrawnWall = this.segmentTarget;
            model.cursor.assign(this.nodeSnap);
            break;
            case 19:
            model.selectedFurniture = this.surfaceTarget;
            model.cursor.assign(this.midSnap);
            break;
            case 14:
            model.hoverJoint = this.pointTarget;
            model.cursor.assign(this.pointSnap);
            break;
            case 18:
            // The message is set only when a labelled item owns the joint. Otherwise the message
            // keeps whatever it held before.
            model.selectedLabel = model.findItemOwningJoint(this.cornerTarget);
            if( model.selectedLabel != null ) model.message = model.selectedLabel.name;
            model.hoverJoint = this.cornerTarget;
            model.cursor.assign(this.vertexSnap);
            break;
            case 15:
            model.selectedFrame = this.arcTarget;
            model.cursor.assign(this.arcSnap);
            model.selectedSegment = this.arcTarget.startEdge.findSegmentAt(this.arcSnap);
            break;
            default:
            break;
        }
    }

    // SnapSearch::SnapSearch
    SnapSearch() {

        // Every vector is allocated once here, because reset and resolveSnap only assign into them
        // and would fail on null.
        cursor = new Vector32();
        endSnap = new Vector32();
        curveSnap = new Vector32();
        arcSnap = new Vector32();
        polySnap = new Vector32();
        nodeSnap = new Vector32();
        midSnap = new Vector32();
        pointSnap = new Vector32();
        vertexSnap = new Vector32();

        lineTarget = null;
        curveTarget = null;
        arcTarget = null;
        polylineTarget = null;
        segmentTarget = null;
        surfaceTarget = null;
        pointTarget = null;
        cornerTarget = null;
        textTarget = null;
    }

    // SnapSearch::hasSnap
    public boolean hasSnap() {
        // Also counts textTarget, which resolveSnap never selects on its own. So when only
        // textTarget is set, this returns true while resolveSnap leaves the mode at 10.
        return this.lineTarget != null || this.curveTarget != null || this.arcTarget != null ||
                this.polylineTarget != null || this.segmentTarget != null || this.surfaceTarget != null ||
                this.pointTarget != null || this.cornerTarget != null || this.textTarget != null;
    }
}
