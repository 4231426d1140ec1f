/*
 * Holds one placed piece of furniture: its placement (insertion point, 4x4 matrix, target size,
 * saved angle), its markers, and world-space geometry derived from a shared ModelDefinition.
 * parseModel and writeModel read and write the same children of a "Model" node. bindSource then
 * attaches the definition by id. rebuild scales and places the definition's outlines, three guide
 * segments, bounds, pin point and rotated texture, which draw, hitTest and findNearestEdge read.
 * Moves such as applyMatrix, rotateAbout and adjustToWall change matrix and insertPoint;
 * adjustToWall then carries the cached geometry along with translate or updateAfterMove instead of
 * rebuilding it.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.renlalio.common.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Furniture {

    /**
     * Key into the definition map given to bindSource, and written back as the "id" child.
     */
    int id = 0;
    /**
     * In this class it is only read from and written to the "autonear" child; it stays 1 when the
     * file has no such child.
     */
    int autoNear = 1;
    Vector32 insertPoint = new Vector32();
    /**
     * Model-to-world placement. rebuild combines it with the size scale, and applyMatrix,
     * rotateAbout, rotateBy and setPos all change it.
     */
    Matrix4x4 matrix = new Matrix4x4();
    /**
     * Shared definition set by bindSource; while it is null, rebuild and setPosition return at
     * once.
     */
    ModelDefinition source = null;
    /**
     * Copy of the definition's texture that rebuild rotates to the placement angle; draw skips the
     * texture pass while it is null.
     */
    Bitmap texture = null;
    /**
     * World-space copies of the definition's dockingPoints. They are the only polygons hitTest
     * checks and the ones drawn with a 2-pixel stroke.
     */
    ArrayList<PolygonModel> edges = new ArrayList<PolygonModel>();
    /**
     * World-space copies of the definition's innerPoints, filled only when rebuild runs with flat
     * false.
     */
    ArrayList<PolygonModel> subEdges = new ArrayList<PolygonModel>();
    /**
     * Stays null until the first rebuild, and hitTest returns false while it is.
     */
    BoundingBox bounds = null;
    ArrayList<Annotation> markers = new ArrayList<Annotation>();
    String name = null;
    /**
     * Pin point below the outline where draw puts the selection bitmap; it is not the bounds
     * centre.
     */
    Vector32 center = new Vector32();
    /**
     * Target size in x and y; rebuild divides it by the definition's dimension to get the scale.
     */
    Vector32 size = new Vector32();
    /**
     * Placed copies of the definition's baseLine, leftEdge and rightEdge (curveA, curveB, curveC),
     * used by findNearestEdge and adjustToWall to find room edges and fit against them.
     */
    Segment curveA = null;
    Segment curveB = null;
    Segment curveC = null;
    /**
     * Running total of rotateBy turns, saved as "anglebak"; rebuild works with a local angle of
     * its own, not with this field.
     */
    double angle = 0.0;

    Furniture() {
    }

    
    /**
     * Returns null when the node is not named "Model". Children with other names are ignored, and
     * a missing child leaves the field default, so an empty Model yields id 0 and autoNear 1.
     * source is not set here, so bindSource and then rebuild must follow before the result can be
     * drawn or hit-tested.
     */
    static Furniture parseModel(Node node) {
    	Furniture thing = null;
    	
    	if (!node.getName().equals("Model"))
    		return null;
    	
    	thing = new Furniture();
    	
    	int n = node.size();
    	for (int i = 0; i < n; i++) {
    		Node child = node.getChildAt(i);
    		String name = child.getName();
    		
    		if (name.equals("id")) {
    			thing.id = Utils.parseIntSafe(child.getValue(null));
    			
    		} else if (name.equals("inspt")) {
    			thing.insertPoint.x = Utils.parseDoubleSafe(child.getValue("x"));
    			thing.insertPoint.y = Utils.parseDoubleSafe(child.getValue("y"));
    			thing.insertPoint.z = Utils.parseDoubleSafe(child.getValue("z"));
    			
    		} else if (name.equals("size")) {
    			thing.size.x = Utils.parseDoubleSafe(child.getValue("x"));
    			thing.size.y = Utils.parseDoubleSafe(child.getValue("y"));
    			thing.size.z = Utils.parseDoubleSafe(child.getValue("z"));
    			
    		} else if (name.equals("matrix")) {
    			Utils.parseMatrix(child, thing.matrix);
       			
    		} else if (name.equals("autonear")) {
     			thing.autoNear = Utils.parseIntSafe(child.getValue(null));
     			
    		} else if (name.equals("anglebak")) {
    			thing.angle = Utils.parseDoubleSafe(child.getValue(null));
     			
    		} else if (name.equals("Infos")) {
    			Utils.parseInfos(child, thing.markers);
    			
    		} else if (name.equals("name")) {
    			thing.name = child.getValue(null);
    		}
    	}
		return thing;   
    }
    
    /**
     * Writes, under a new "Model" child, the children parseModel reads. Points and sizes keep one
     * decimal, so a size of 45.67 reads back as 45.7, while anglebak keeps six. Locale.US keeps a
     * point as the decimal separator, and the Infos child is left out when there are no markers.
     */
    static void writeModel(Node node, Furniture furniture) {
    	Node child = node.addChild("Model", true), c2;
    	
    	c2 = child.addChild("id", false);
    	c2.putValue(null, String.format("%d", furniture.id));
    	
    	c2 = child.addChild("name", false);
    	c2.putValue(null, furniture.name);
    	
		c2 = child.addChild("inspt", false);
		c2.putValue("x", String.format(Locale.US, "%.1f", furniture.insertPoint.x));
		c2.putValue("y", String.format(Locale.US, "%.1f", furniture.insertPoint.y));
		c2.putValue("z", String.format(Locale.US, "%.1f", furniture.insertPoint.z));
    	 
		c2 = child.addChild("size", false);
		c2.putValue("x", String.format(Locale.US, "%.1f", furniture.size.x));
		c2.putValue("y", String.format(Locale.US, "%.1f", furniture.size.y));
		c2.putValue("z", String.format(Locale.US, "%.1f", furniture.size.z));
		
		c2 = child.addChild("matrix", false);
		Utils.writeMatrix(c2, furniture.matrix);

		c2 = child.addChild("autonear", false);
		c2.putValue(null, String.format("%d", furniture.autoNear));

		c2 = child.addChild("anglebak", false);
		c2.putValue(null, String.format(Locale.US, "%.6f", furniture.angle));
		
		if (furniture.markers.size() != 0)
			Utils.writeInfos(child, furniture.markers);
    }

    /**
     * Appends without checking for a marker that already has the same name or point.
     */
    public Annotation addMarker(String name, int type, Vector32 point) {
        Annotation a = new Annotation(type, name, point);
        markers.add(a);
        return a;
    }

    /**
     * Turns and moves the furniture to stand against track at point, and point itself is
     * overwritten with the snapped position. If the current z rotation is within 0.1 radian of the
     * angle the wall needs, the move is a pure translation; otherwise buildMatrix gives a
     * turn-and-move. A moved copy of curveA is then checked against the route and its colliders,
     * and a reported overlap adds a further shift.
     */
    public void adjustToWall(RouteLayer track, Vector32 point, FloorPlanEditor plan) {
        // "track" is the route that we want this thing to conform to.

        ArrayList<ShapeItem> colliders = new ArrayList<ShapeItem>();

        // colliders starts empty and is handed to buildSegmentAt, then to computeAdjacentOffset
        // below.
        ShapeItem route = track.buildSegmentAt(plan, colliders, point);

        Vector3 normal = track.buildTransform(plan.room);
        Matrix4x4 transform;

        Vector32 inter = new Vector32();
        GeometryUtils.projectOntoLine(point, track.start, track.end, inter);

        // The snapped point is the projection onto the track line pushed out by half the track
        // width along normal; for a width of 20 it ends up 10 units off the centre line.
        point.assign(inter.plus(normal.scale(track.width / 2.0f)));

        double exist = GeometryUtils.getZRotation(matrix);
        // wanted is the signed angle about z from the -y axis to normal, so a wall whose normal is
        // -y gives 0.
        double wanted = new Vector3(0,-1,0).signedAngle(normal, Vector3.UNIT_Z);
        double delta = exist - wanted;

        // 0.1 radian is about 5.7 degrees; below that the current rotation is kept.
        if (Math.abs(delta) < 0.1) {

            // normal is reused here: from this point on in this branch it holds the move from
            // insertPoint to point, and that is the vector computeAdjacentOffset receives.
            normal = point.minus(this.insertPoint);
            transform = new Matrix4x4();
            transform.setTranslation(normal);

        } else {

            transform = buildMatrix(point, wanted);

        }
        // The test runs on a moved copy, so curveA itself changes only through translate or
        // updateAfterMove below.
        Segment other = new Segment(this.curveA);
        other.transform(transform);

        boolean overlap = GeometryUtils.computeAdjacentOffset(other, route, colliders, normal);

        if (Math.abs(delta) < 0.1) {

            Vector3 dir = point.minus(this.insertPoint);

            if (overlap)
                dir.addInPlace(normal);

            // Moves of 1 unit or less are dropped, so a piece already in place is not nudged. A
            // larger move goes to matrix, insertPoint and markers through applyMatrix, and
            // translate shifts the cached geometry by the same vector, so no rebuild is needed.
            if (dir.length() > 1.0f) {
                transform.setTranslation(dir);
                applyMatrix(transform);
                translate(dir);
            }

        } else {

            if (overlap) {
                // The setback is composed with transform, so the extra shift along normal is part
                // of the single matrix applied below.
                Matrix4x4 setback = new Matrix4x4();
                setback.setTranslation(normal);
                Matrix4x4 other4 = setback.multiplyBy(transform);
                transform.copyFrom(other4);
            }

            applyMatrix(transform);
            // updateAfterMove carries edges, curves, bounds and pin through the same transform
            // instead of calling rebuild.
            updateAfterMove(transform);
        }
    }

    /**
     * Does nothing without a plan or a room. The search uses a zero shift, so curveA is tested
     * where it stands. When an edge is found, pick holds the point findNearestEdge projected onto
     * it, and adjustToWall moves the furniture there.
     */
    public void snapToWall(FloorPlanEditor plan, double maxDistance) {

        Vector32 pick = new Vector32();

        if (plan != null && plan.room != null) {

            Vector3 up = new Vector3(0.0, 0.0, 0.0);
            RouteLayer nearest = findNearestEdge(plan.room, up, pick, maxDistance);

            if (nearest != null) {
                adjustToWall(nearest, pick, plan);
            }
        }
    }

    /**
     * Draws in three passes: outlines, then label and pin, then texture. Nothing is drawn while
     * edges is empty, as it is before the first rebuild.
     */
    public void draw(CanvasRenderer renderer, int color, boolean selected, DrawRoomActivity drawRoom) {

        if (edges.size() == 0)
            return;

        for (int k = 0; k < edges.size(); ++k) {
            // The stroke width is 2 pixels converted to world units, so it looks the same at any
            // zoom; inner outlines use width 0.
            renderer.drawPolygon(edges.get(k), color, renderer.viewTransform.getUnitsPerPixel() * (2.0), 0);
        }

        for (int k = 0; k < subEdges.size(); ++k) {
            renderer.drawPolygon(subEdges.get(k), color, 0.0, 0);
        }

        // The label is centred on the bounds centre, not on the pin point.
        if (!Utils.isEmptyString(name)) {
            Vector32 nameP = bounds.getCenter();

            Point point = new Point();

            renderer.viewTransform.toScreen(nameP.x, nameP.y, point);
            renderer.textPaint.setTextAlign(Paint.Align.CENTER);
            renderer.canvas.drawText(name, point.x, point.y, renderer.textPaint);
        }

        if (selected) {
            // The pin is drawn only for a selected piece while the plan's mode is 3.
            if (drawRoom.plan.mode == 3) {

                Point pointsc = new Point();

                renderer.viewTransform.toScreen(center.x, center.y, pointsc);

                Paint paint = new Paint(Paint.DITHER_FLAG);

                if (selected)
                    paint.setAlpha(255);
                else
                    paint.setAlpha(150);

                Rect rectClip = new Rect();

                // The pin bitmap is scaled into a square of 2 * gridSize screen pixels per side,
                // centred on the pin point.
                rectClip.set(pointsc.x - DrawRoomSettings.gridSize, pointsc.y - DrawRoomSettings.gridSize,
                             pointsc.x + DrawRoomSettings.gridSize, pointsc.y + DrawRoomSettings.gridSize);

                Rect rectSrc = new Rect();

                rectSrc.set(0, 0, drawRoom.bitmapPin.getWidth(), drawRoom.bitmapPin.getHeight());
                renderer.canvas.drawBitmap(drawRoom.bitmapPin, rectSrc, rectClip, paint);
            }
        }

        if (texture == null)
            return;

        Point ptmin = new Point();
        Point ptmax = new Point();

        renderer.viewTransform.toScreen(bounds.min.x, bounds.min.y, ptmin);
        renderer.viewTransform.toScreen(bounds.max.x, bounds.max.y, ptmax);

        // The screen rectangle takes its top from the max corner's y and its bottom from the min
        // corner's y, and the texture is stretched to fill it.
        Rect rectClip = new Rect(ptmin.x, ptmax.y, ptmax.x, ptmin.y);

        Paint paint = new Paint(Paint.DITHER_FLAG);
        // Alpha 120 of 255 lets the outlines show through the texture.
        paint.setAlpha(120);

        Rect rectSrc = new Rect(0, 0, texture.getWidth(), texture.getHeight());
        renderer.canvas.drawBitmap(texture, rectSrc, rectClip, paint);

    }

    /**
     * Compares parent by reference and returns the first match, or null when no marker has that
     * parent.
     */
    public Annotation findMarker(Cell what) {
        for (int ii = 0; ii < markers.size(); ++ii) {
            Annotation note = markers.get(ii);
            if (note.parent == what)
                return note;
        }
        return null;
    }

    // Chooses among the nearest parallel edge, the nearest edge crossed by curveA,
    // and the nearest edges hit by curveB or curveC; "point" receives the projection.
    public RouteLayer findNearestEdge(RoomOutline room, Vector3 shift, Vector32 point, double maxDistance) {

        // hitA and hitB are scratch points shared by every edge; each projection or
        // connectSegments call overwrites them.
        Vector32 hitA = new Vector32();
        Vector32 hitB = new Vector32();

        // The tests run on copies of the guide segments moved by shift, so the furniture's own
        // curves are left as they are.
        Segment siteA = new Segment(this.curveA);
        siteA.translate(shift);

        Vector3 direction = siteA.direction();

        // Each kind of candidate keeps its own best distance, and every one starts at maxDistance,
        // so an edge farther away than that is never chosen.
        double closeB = maxDistance;
        double closeC = maxDistance;
        int ii = 0;
        RouteLayer closestA = null;
        RouteLayer closestB = null;
        RouteLayer closestC = null;
        double closeA = closeC;
        RouteLayer closest = null;
        double closest2 = maxDistance;

        for (ii = 0; ii < room.edges.size(); ++ii) {
            RouteLayer test = (RouteLayer) room.edges.get(ii);
            Vector3 more = test.direction();

            Vector3 cross = more.cross(direction);

            // Edges count as parallel when the cross product of the two directions is shorter than
            // 0.0001.
            if (Math.abs(cross.length()) < 0.0001) {
                // parallel direction
                Vector32 mid = GeometryUtils.midpoint(siteA.start, siteA.end);
                double t = GeometryUtils.projectOntoLine(mid, test.start, test.end, hitA);
                // A parallel edge is skipped when the midpoint of the base segment projects past
                // either end, that is when t falls outside 0 to 1.
                if ((t < 0.0) || (t > 1.0))
                    continue;
                // Subtracting half the width measures to the edge's face: a midpoint 50 from the
                // centre line of an edge 20 wide is 40 away.
                double dist = mid.distance(hitA) - test.width / 2.0;

                if (dist < closest2) {
                    closest2 = dist;
                    closest = test;
                } else {
                    // Only a parallel edge that does not beat the best parallel distance so far is
                    // tried against the side segments curveB and curveC.
                    Segment siteB = new Segment(this.curveB);
                    siteB.translate(shift);
                    if (GeometryUtils.connectSegments(siteB, test, hitA, hitB) == 0) {
                        double len2 = hitA.distance(hitB);
                        if (len2 < closeB) {
                            closestB = test;
                            closeB = len2;
                        }
                    }
                    Segment siteC = new Segment(this.curveC);
                    siteC.translate(shift);
                    if (GeometryUtils.connectSegments(siteC, test, hitA, hitB) == 0) {
                        double len3 = hitA.distance(hitB);
                        if (len3 < closeC) {
                            closestC = test;
                            closeC = len3;
                        }
                    }
                }
            } else if (GeometryUtils.connectSegments(siteA, test, hitA, hitB) == 0) {
                // For a non-parallel edge that connectSegments accepts (return 0), the distance
                // between the two returned points ranks the edges met by the base segment.
                double len = hitA.distance(hitB);
                if (len < closeA) {
                    closestA = test;
                    closeA = len;
                }
            }
        }

        // Order of choice: a crossing edge alone wins. A parallel edge alone goes straight to the
        // final projection. With both, the parallel edge wins when projectOntoSegment returns 1
        // for the insertion point, otherwise the crossing edge does. With neither, the nearest
        // curveB edge is taken, then the nearest curveC edge, else null.
        if (closestA != null || closest == null) {
            if (closestA != null && closest == null) {
                closest = closestA;
            } else if (closestA != null || closest != null) {
                double[] u = new double[2];
                if (GeometryUtils.projectOntoSegment(insertPoint.plus(shift), closest.start, closest.end, u, point) == 1)
                    return closest;
                return closestA;
            } else if (closestB != null) {
                closest = closestB;
            } else {
                if (closestC == null) return null;
                closest = closestC;
            }
        }

        // point receives the projection of the shifted insertion point onto the chosen edge's
        // line.
        GeometryUtils.projectOntoLine(insertPoint.plus(shift), closest.start, closest.end, point);

        return closest;
    }

    /**
     * Rebuilds all derived geometry from source, the placement matrix and size, and does nothing
     * while source is null. flat leaves out the inner outlines, and viewport only sets the pin's
     * screen-based gap.
     */
    void rebuild(boolean flat, ViewState viewport) {

        if (source == null)
            return;

        // Scale changes only x and y: a definition 100 wide with size.x 150 gives xratio 1.5,
        // while z keeps a scale of 1.
        double xratio = size.x / source.dimension.x;
        double yratio = size.y / source.dimension.y;
        Matrix4x4 scaleTransform = new Matrix4x4();
        Matrix4x4 transform = new Matrix4x4(this.matrix);

        scaleTransform.setScale(xratio, yratio, 1.0, Vector32.ORIGIN);
        transform.multiplyBy(scaleTransform);
        // Old geometry is cleared first, so repeated calls do not pile up outlines.
        edges.clear();
        subEdges.clear();
        bounds = new BoundingBox();

        for (int ii = 0; ii < source.dockingPoints.size(); ++ii) {
            PolygonModel edge = source.dockingPoints.get(ii);
            // Works on clone() results, so the definition's own polygons are not transformed.
            PolygonModel clonedEdge = edge.clone();
            clonedEdge.transform(transform);
            // Bounds grow from the placed outer outlines only.
            clonedEdge.getBounds(bounds);
            edges.add(clonedEdge);
        }

        // Bounds are flattened to z 0, so the centre and the pin lie in the plan plane.
        bounds.min.z = 0;
        bounds.max.z = 0;
        center = bounds.getCenter();

        // The pin goes below the outline by half its height plus two grid cells measured in screen
        // pixels. With height 80, 0.5 units per pixel and gridSize 20, it sits 40 + 20 = 60 units
        // under the centre.
        center.y -= bounds.getHeight() / 2 + viewport.getUnitsPerPixel() * DrawRoomSettings.gridSize * 2;
        center.z = 0;

        curveA = new Segment(source.baseLine);
        curveA.transform(transform);
        curveB = new Segment(source.leftEdge);
        curveB.transform(transform);
        curveC = new Segment(source.rightEdge);
        curveC.transform(transform);

        if (!flat) {
            for (int ii = 0; ii < source.innerPoints.size(); ++ii) {
                PolygonModel edge = source.innerPoints.get(ii);
                PolygonModel clonedEdge = edge.clone();
                clonedEdge.transform(transform);
                subEdges.add(clonedEdge);
            }
        }

        // computeAngle's result is treated as radians and turned into degrees below, and the
        // texture is rotated by its negative.
        double angle = Utils.computeAngle(transform);

        // When the definition has no texture, this early return leaves any texture from an earlier
        // rebuild in place.
        if (source.texture == null) {
            return;
        }

        int width = source.texture.getWidth();
        int height = source.texture.getHeight();
        Matrix matrixB = new Matrix();
        matrixB.postRotate((float) (-angle * 180.0 / Math.PI));
        texture = Bitmap.createBitmap(source.texture, 0, 0, width, height, matrixB, true);
    }

    /**
     * Builds the change that takes the current placement to one at point, turned by angle about z,
     * with scale factors read from the current matrix by extractPoint. The factors are chained as
     * translation, rotation, scale and then the inverse of the current matrix. That last factor
     * cancels the placement already present when the result is applied on top of it.
     */
    Matrix4x4 buildMatrix(Vector32 point, double angle) {
        Matrix4x4 transform;

        Vector32 extracted = new Vector32();
        GeometryUtils.extractPoint(this.matrix, extracted);

        transform = new Matrix4x4();
        Matrix4x4 step1 = new Matrix4x4();
        Matrix4x4 step2 = new Matrix4x4();

        step1.setScale(extracted.x, extracted.y, extracted.z, Vector32.ORIGIN);
        step2.setRotation(angle, Vector3.UNIT_Z);

        transform.setTranslation(point.toOffset());
        step2.multiplyBy(step1);
        transform.multiplyBy(step2);
        transform.multiplyBy(this.matrix.inverse());

        return transform;
    }

    /**
     * Returns false before the first rebuild. A bounds check first rejects far points; then the
     * point is tested in x and y against each outer outline with tolerance rpixel, and on a hit
     * vscr receives v. Inner outlines are not tested.
     */
    public boolean hitTest(Vector32 v, Vector32 vscr, double rpixel) {
        if (bounds == null) return false;

        Vector2 flatPoint = new Vector2(v.x, v.y);

        if (!bounds.contains(v))
            return false;

        for (int ii = 0; ii < edges.size(); ++ii) {
            if (edges.get(ii).locateOnPolygon(flatPoint, rpixel) > 0) {
                vscr.assign(v);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks source up by id; on a miss it returns false and leaves any existing source in place.
     */
    public boolean bindSource(HashMap<Integer, ModelDefinition> sources) {

        ModelDefinition obj = sources.get(new Integer(id));

        if (obj == null)
            return false;

        source = obj;
        return true;
    }

    Furniture(int shapeId) {
        this.id = shapeId;
    }

    /**
     * Moves bounds, outlines, pin and guide segments by amount without touching matrix or
     * insertPoint; adjustToWall pairs it with applyMatrix. All of these must exist, so rebuild
     * must have run first.
     */
    void translate(Vector3 amount) {
        bounds.transform(amount);
        for (int ii = 0; ii < edges.size(); ++ii)
            edges.get(ii).translate(amount);
        center.assign(center.plus(amount));
        for (int ii = 0; ii < subEdges.size(); ++ii)
            subEdges.get(ii).translate(amount);

        curveA.translate(amount);
        curveB.translate(amount);
        curveC.translate(amount);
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

    /**
     * The center parameter hides the field of the same name. matrix and markers take the
     * transform, and insertPoint moves to center, but outlines and bounds are not updated here;
     * the returned transform lets the caller move them.
     */
    public Matrix4x4 rotateAbout(Vector32 center, double angle) {
        Matrix4x4 transform = buildMatrix(center, angle);
        Matrix4x4 other = this.matrix;
        other.copyFrom(transform.multiplyBy(other));

        insertPoint.assign(center);

        Utils.transformInfos(markers, transform);

        return transform;
    }

    public void rotateBy(double angle) {
        // Adds the turn to the saved total, then applies a z rotation to matrix through
        // multiplyBy; outlines stay as they were until rebuild.
        this.angle += angle;

        // The total resets to 0 only when it lands within 0.001 of plus or minus 2π, as after four
        // quarter turns; a total of 3π is kept as it is.
        if (Math.abs(Math.abs(this.angle) - 2.0f * Math.PI) < 0.001)
            this.angle = 0.0f;

        Matrix4x4 transform = new Matrix4x4();
        transform.setRotation(angle, Vector3.UNIT_Z);
        this.matrix.multiplyBy(transform);
    }

    /**
     * Writes x and y into size, the target size that rebuild scales to. The call is ignored while
     * no source is bound, and nothing changes on screen until rebuild runs.
     */
    public void setPosition(double x, double y) {

        if (source == null)
            return;

        size.x = x;
        size.y = y;

    }

    /**
     * Cached outlines, curves and bounds are not touched; callers follow with translate or
     * updateAfterMove.
     */
    public void applyMatrix(Matrix4x4 transform) {

        insertPoint.transform(transform);

        this.matrix.copyFrom(Matrix4x4.multiply(transform, this.matrix));

        Utils.transformInfos(markers, transform);
    }

    void updateAfterMove(Matrix4x4 transform) {
        // Transforms the outlines and curves and rebuilds the bounds,
        // keeping the center at the same distance below the bounds.

        double dy = bounds.getCenter().distance(center) - bounds.getHeight() / 2;

        // The gap was measured against the old bounds, so it has to be taken before this reset;
        // for a pin 60 units from the centre of bounds 80 high it is 20.
        bounds = new BoundingBox();

        for (int ii = 0; ii < edges.size(); ++ii) {
            PolygonModel poly = edges.get(ii);
            poly.transform(transform);
            poly.getBounds(bounds);
        }

        // Unlike rebuild, the new bounds also take in the inner outlines.
        for (int ii = 0; ii < subEdges.size(); ++ii) {
            PolygonModel poly = subEdges.get(ii);
            poly.transform(transform);
            poly.getBounds(bounds);
        }

        curveA.transform(transform);
        curveB.transform(transform);
        curveC.transform(transform);

        Vector3 offset = new Vector3(0.0, -bounds.getHeight()/2 - dy, 0.0);

        // The distance behind dy carries no sign, so the pin is always put below, at lower y.
        center = bounds.getCenter().plus(offset);
    }

    /**
     * Places the furniture at point, turned by angle about z: its placement becomes that turn
     * followed by the move to point.
     */
    void setPos(Vector32 point, double angle) {
        Matrix4x4 turn = new Matrix4x4();
        turn.setRotation(angle, Vector3.UNIT_Z);
        Matrix4x4 move = new Matrix4x4();
        move.setTranslation(point.toOffset());
        // The old matrix is replaced outright, so any scale it held is dropped; outlines and
        // markers are not moved here.
        matrix.copyFrom(Matrix4x4.multiply(move, turn));
        insertPoint.assign(point);
    }
}
