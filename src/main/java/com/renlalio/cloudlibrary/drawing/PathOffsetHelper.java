package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

// PathOffsetHelper
public class PathOffsetHelper {

    /**
     * Splits poly at the corner. trimpoly receives the vertices from corner.index up to the edge
     * point. poly is replaced by the ring running from the edge point back round to the corner.
     * Returns false, leaving both unchanged, when edgePoint is within 0.01 of no vertex or edge.
     */
    static boolean trimPath ( PolygonModel poly, AngleStruct corner,  Vector32 edgePoint, PolygonModel trimpoly) {

        boolean vertex = false;
        // A vertex match is tried first; the edge lookup is only a fallback.
        int endvertex = poly.findVertexIndex ( new Vector2( edgePoint.x, edgePoint.y ) , 0.01 );
        if ( endvertex == -1 ) {
            endvertex = poly.findEdgeIndex ( new Vector2( edgePoint.x, edgePoint.y ) , 0.01 );
            vertex = false; // the point lies on an existing edge, not on a vertex
        } else {
            vertex = true;
        }
        if ( endvertex == -1 )
            return false;
        int numV = poly.pointCount();
        // Unwrap the end index past the corner so the loop runs forward; points are read modulo
        // numV. Example: numV 6, corner 4, end 1 gives endv 7 and reads 4, 5, 0, 1.
        int endv = endvertex; if ( endvertex < corner.index ) endv += numV;

        // trim off from start of corner to insert vertex
        Vector2 vp = new Vector2();
        int count = 0;
        for ( int i = corner.index; i <= endv; ++i, ++count ) {
            poly.readPoint(i%numV, vp );
            trimpoly.addVertex(count, vp, 0.0);
        }
        // An edge hit is not an existing vertex, so it is appended to close the cut exactly there.
        if ( !vertex ) {
            trimpoly.addVertex(count, new Vector2( edgePoint.x, edgePoint.y ) , 0.0);
        }
        trimpoly.setClosed ( true );
        trimpoly.removeCollinear();

        // trim off from end of corner to insert vertex
        PolygonModel trimpoly1 = new PolygonModel( endv*2 );
        if ( endvertex >= numV ) endvertex -= numV;
        // Unwrap the corner index past the new start in the same way as above.
        int endv1 = corner.index; if ( corner.index < endvertex ) endv1 += numV;
        for ( int i = endvertex, c = 0; i <= endv1; ++i, ++c ) {
            // use the edge point itself as the first vertex
            if ( !vertex && i == endvertex )
                vp.set( edgePoint.x, edgePoint.y );
            else
                poly.readPoint(i%numV, vp );
            trimpoly1.addVertex ( c, vp, 0.0);
        }
        trimpoly1.setClosed(true);
        trimpoly1.removeCollinear();

        poly.copyFrom(trimpoly1);
        return true;
    }

    /**
     * Adds a AngleStruct for each segment whose turn from the previous one exceeds π/2 + 0.1 radians.
     * The previous angles are seeded from the last segment so the first vertex's turn wraps round.
     * dir[0], set by getStartPoint, fixes the sign of the turn.
     */
    static void collectCorners(PolygonModel poly, ArrayList< AngleStruct > corners, boolean[] dir) {

        dir[0] = false;
        Vector2 startpt = new Vector2();
        poly.getStartPoint(startpt, dir, true);
        ArrayList<Segment> segs = new ArrayList<Segment>();

        poly.collectSegments(segs );
        Segment cs = segs.get( segs.size()- 1 );
        double dev3P = cs.angleAt(true);
        double dev3PT = cs.tangentAngle();
        for ( int i = 0; i < segs.size(); ++i ) {
            cs = segs.get(i);
            double dev3 = cs.angleAt( true );
            double devcurve = dir[0] ? dev3 - dev3P : dev3P - dev3;
            // Slightly negative turns, down to -0.01, are kept as they are; lower ones wrap into
            // 0..2π.
            if ( devcurve < -0.01 ) devcurve += Math.PI * 2;
            double dev3T = cs.tangentAngle();
            if ( devcurve - Math.PI / 2 > 0.1 ) { // list corners which curve more than this around
                AngleStruct corner = new AngleStruct(i, devcurve,dev3PT,dev3T,dev3P,dev3);
                corners.add( corner );
            }
            dev3P = dev3;
            dev3PT = dev3T;
        }
    }

    /**
     * Casts rays from the corner vertex at quarter-turn steps starting from startAngle + π. It
     * keeps either the nearest hit or the farthest hit beyond 1.0, ignoring the corner and its two
     * neighbours. Returns false when nothing qualifies, and edgePoint is then untouched.
     */
    static boolean findNearestEdge( AngleStruct corner, boolean ccw, PolygonModel poly, Vector32 edgePoint, boolean mindist) {

        Vector32 csp = new Vector32();

        poly.getVertex(corner.index,csp);

        double maxdist = 1.0; double mindist1 = 100000000.0;
        int numV = poly.pointCount();

        boolean done = false;

        // Whole quarter turns in the sweep; the +0.001 keeps an exact multiple from rounding down.
        // Example: sweep π gives (2π + 0.001) / π ≈ 2.0003, so 2 steps.
        int steps = (int)((corner.sweep * 2.0 + 0.001) / Math.PI);
        double angle = corner.startAngle+Math.PI;
        for ( int i = 1; i <= steps; ++i ) {

            if ( ccw ) angle -= Math.PI / 2;
            else

                angle += Math.PI / 2;

            Matrix4x4 matrix = new Matrix4x4();
            matrix.setRotation(angle,Vector3.UNIT_Z);
            Vector3 axis = new Vector3(1.0,0,0);
            axis.transform(matrix);

            // A long segment in place of a half-line; hits beyond 1e8 units are not found.
            Segment seg = new Segment(csp,csp.plus(axis.scale(100000000.0)));

            ArrayList<Vector32> pts = new ArrayList<Vector32>();
            if (poly.collectIntersections(seg, pts, true )) {
                for ( int j = 0; j < pts.size(); ++j ) {

                    Vector32 ept = pts.get(j);
                    int fvi = poly.findVertexIndex( new Vector2(ept.x,ept.y), 0.01 );
                    if ( fvi >= 0 && (( fvi == (corner.index+1)%numV ) || ( ( fvi + 1 ) % numV == corner.index) ) )
                        continue;
                    if ( fvi == corner.index )
                        continue;

                    double dist1 = ept.distance(csp);
                    if ( mindist ) {
                        if ( dist1 < mindist1 ) {
                            mindist1 = dist1;
                            edgePoint.assign(ept);
                            done = true;
                        }
                    } else {
                        if ( dist1 > maxdist ) {
                            maxdist = dist1;
                            edgePoint.assign(ept);
                            done = true;
                        }
                    }
                }
            }
        }
        return done;
    }

    /**
     * Repeatedly splits a closed polygon at its last-sorted corner until the pieces have none.
     * Four-point pieces go to holes and the rest to otherpolys. Open input returns false with both
     * lists untouched. order drives both sorts, and its bit 4 switches to the farthest hit.
     */
    static boolean decompose(PolygonModel poly_, ArrayList< PolygonModel > holes, ArrayList< PolygonModel > otherpolys, int order) {

        if ( !poly_.isClosed() ) return false;
        // decompose the profile into self-intersecting ones

        ArrayList< PolygonModel> polys = new ArrayList< PolygonModel>();
        polys.add(poly_.clone());
        otherpolys.clear();
        holes.clear();

        // polys works as a queue: c is the next piece, and the loop ends once no new pieces were
        // appended.
        int c = 0;
        do
        {
            PolygonModel poly = polys.get(c++);
            poly.removeCollinear();

            int numV = poly.pointCount();
            // Fewer than four points is not split further.
            if ( numV < 4 ) {
                otherpolys.add(poly.clone());
                continue;
            }
            // check if any segment is an arc, curve
            boolean arc = false;
            for ( int ts = 0; ts < numV; ++ts ) {
                double bulge_ = poly.bulges[ts];
                if ( Math.abs(bulge_) > 1e-06 ) {
                    otherpolys.add(poly.clone());
                    arc = true;
                    break;
                }
            }
            if ( arc ) continue;

            // split the profile into 2 where the greatest vertex outside the profile with lowest deviation apart
            ArrayList< AngleStruct > corners = new ArrayList< AngleStruct >();
            boolean[] dir = new boolean[1];
            PathOffsetHelper.collectCorners(poly, corners, dir );

            if ( corners.size() == 0 ) {
                if ( poly.pointCount() == 4 )
                    holes.add( poly.clone() );
                else
                    otherpolys.add( poly.clone() );
                continue;
            }
            Collections.sort(corners, new IntervalComparator(order));
            // After sorting, the last corner is the one split.
            AngleStruct corner = corners.get(corners.size()- 1);

            Vector32 edgePoint = new Vector32();
            // The piece is kept whole when no edge hit is found or trimPath rejects the edgePoint.
            boolean found = PathOffsetHelper.findNearestEdge(corner, dir[0], poly, edgePoint, (order & 4 ) != 4);

            // split to 2 at this vertex
            PolygonModel trimp = new PolygonModel(10);
            if ( found && PathOffsetHelper.trimPath(poly, corner, edgePoint, trimp)) {
                // poly now holds the remaining ring; both pieces are queued for further splitting.
                polys.add(poly.clone());
                polys.add(trimp);
            } else {
                otherpolys.add( poly.clone() );
            }

            // these 2 shapes may have more self intersections so put in list for processing
        } while (polys.size() > c);

        // sort the holes
        Collections.sort( holes, new ValueComparator(order));

        return true;
    }
}
