/*
 * Represents a room as a closed Loop of RouteLayer edges and turns it into polygons for bounds and
 * area. buildLoop walks the edges in order, meets each with the next through computeSideEnds to
 * collect corners, then fills a PolygonModel with straight or bulged vertices; rebuild caches an
 * outline from buildOffset in vertices, which buildBounds reads. pickWall and findNearestWall
 * search the edges for the wall nearest a point or first hit by a ray.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class RoomOutline extends Loop {
   public static final int KIND_NONE = 0;
   public static final int KIND_WALL = 1;
   public static final int KIND_DOOR = 2;
   public static final int KIND_WINDOW = 3;
   public static final int KIND_STAIR = 4;
   public static final int KIND_PILLAR = 5;
   public static final int KIND_BEAM = 6;
   public static final int KIND_ROOF = 7;
   public static final int KIND_FLOOR = 8;
   public static final int KIND_CEILING = 9;
   public static final int KIND_OTHER = 10;
   public int count;
   public ArrayList<Vector32> vertices = new ArrayList();
   public ArrayList<RouteLayer> extraWalls = new ArrayList();
   /** The room type chosen on the drawing screen. */
   int roomType = 0;

   public void collectEdges(ArrayList<Wall> targets) {
      for(int i = 0; i < this.edges.size(); ++i) {
         RouteLayer st = (RouteLayer)this.edges.get(i);
         targets.addAll(st.nodes);
      }

   }

   public boolean rebuild() {
      PolygonModel poly = this.buildOffset(10.0D);
      if (poly != null) {
         this.vertices.clear();
         poly.getOutline(this.vertices, 16);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the Loop's area when area is true; otherwise the corner polygon's area divided by
    * 1,000,000, so 12,000,000 square units reads as 12, or 0 if the polygon cannot be built.
    */
   public float measureArea(boolean area) {
      float a = 0.0F;
      if (area) {
         a = (float)this.area();
      } else {
         PolygonModel poly = this.buildLoop(10.0D);
         if (poly != null) {
            a = (float)(poly.area() / 1000000.0D);
         }
      }

      return a;
   }

   public void buildBounds(Vector32 pmin, Vector32 pmax) {
      // vertices is rebuilt only when empty; if rebuild fails, pmin and pmax are left untouched.
      if (this.vertices.size() != 0 || this.rebuild()) {
         pmin.assign(this.vertices.get(0));
         pmax.assign(this.vertices.get(0));

         for(int i = 1; i < this.vertices.size(); ++i) {
            pmin.minWith(this.vertices.get(i));
            pmax.maxWith(this.vertices.get(i));
         }

      }
   }

   /**
    * Builds a segment from start to start plus dir times 900000 and returns the edge, other than
    * skipSeg, whose intersection lies closest to start, writing that point into p; null, with p
    * untouched, when nothing is hit.
    */
   RouteLayer findNearestWall(Vector32 start, Vector3 dir, RouteLayer skipSeg, Vector32 p) {
      Segment ray = new Edge(start, start.plus(dir.scale(900000.0D)));
      Vector32 t = new Vector32();
      Vector32 ipc = new Vector32();
      Vector32 ncp = new Vector32();
      int[] out = new int[2];
      RouteLayer near = null;
      double dmin = 1.0E20D;

      for(int i = 0; i < this.edges.size(); ++i) {
         RouteLayer st = (RouteLayer)this.edges.get(i);
         if (st != skipSeg && ray.intersect(st, t, ipc, out, 1)) {
            new Edge(start, t);
            double dn = start.distance(t);
            if (dn < dmin) {
               p.set(t.x, t.y, t.z);
               dmin = dn;
               near = st;
            }
         }
      }

      return near;
   }

   /**
    * Sets pc's z to 0 in the caller's vector, then keeps the edge (and, when strict, extra wall)
    * nearest within tolerance; each hit lowers tolerance, so later ones must be strictly closer.
    * cp finally moves to whichever face of that wall, half its width off the centerline, is nearer
    * pc.
    */
   RouteLayer pickWall(Vector32 pc, Vector32 cp, double tolerance, boolean strict) {
      pc.z = 0.0D;
      RouteLayer find = null;
      double[] result = new double[2];
      Vector32 proj = new Vector32();

      int i;
      for(i = 0; i < this.edges.size(); ++i) {
         RouteLayer st = (RouteLayer)this.edges.get(i);
         if (st.nearestPoint(pc, proj, result) && result[0] < tolerance) {
            tolerance = result[0];
            find = st;
            cp.assign(proj);
         }
      }

      if (strict) {
         for(i = 0; i < this.extraWalls.size(); ++i) {
            if (this.extraWalls.get(i).nearestPoint(pc, proj, result) && result[0] < tolerance) {
               tolerance = result[0];
               find = this.extraWalls.get(i);
               cp.assign(proj);
            }
         }
      }

      if (find != null) {
         Vector3 m = find.direction().perpendicular();
         Vector32 pc1 = cp.plus(m.scale(find.width / 2.0D));
         Vector32 pc2 = cp.minus(m.scale(find.width / 2.0D));
         if (pc.distance(pc1) < pc.distance(pc2)) {
            cp.assign(pc1);
         } else {
            cp.assign(pc2);
         }
      }

      return find;
   }

   /**
    * Flips edges so each edge's end meets the next edge's start, swapping left and right loops and
    * start and end sides along with the endpoints; the first edge is flipped when its start lies
    * within 10 of either end of the second.
    */
   public void normalizeOrder() {
      Vector32 tmp = new Vector32();

      for(int i = 0; i < this.edges.size() - 1; ++i) {
         RouteLayer s0 = (RouteLayer)this.edges.get(i);
         RouteLayer s1 = (RouteLayer)this.edges.get(i + 1);
         if (i == 0) {
            double d00 = s0.start.distance(s1.start);
            double d01 = s0.start.distance(s1.end);
            if (d00 < 10.0D || d01 < 10.0D) {
               tmp.assign(s0.start);
               s0.start.assign(s0.end);
               s0.end.assign(tmp);
               Loop to = s0.leftLoop;
               s0.leftLoop = s0.rightLoop;
               s0.rightLoop = to;
               Cell dc = s0.startSide;
               s0.startSide = s0.endSide;
               s0.endSide = dc;
            }
         }

         double d1 = s0.end.distance(s1.end);
         if (d1 < 10.0D) {
            tmp = s1.start;
            s1.start = s1.end;
            s1.end = tmp;
            Loop to = s1.leftLoop;
            s1.leftLoop = s1.rightLoop;
            s1.rightLoop = to;
            Cell dc = s1.startSide;
            s1.startSide = s1.endSide;
            s1.endSide = dc;
         } else {
            d1 = s0.end.distance(s1.start);
         }
      }

   }

   /**
    * Needs at least two edges, since edges 0 and 1 are read up front; the last edge wraps around
    * to pair with the first.
    */
   PolygonModel buildLoop(double tolerance) {
      PolygonModel poly = null;
      int count = this.edges.size();
      RouteLayer st = (RouteLayer)this.edges.get(0);
      Vector32 e = st.start;
      Vector32 start = st.end;
      st = (RouteLayer)this.edges.get(1);
      Vector32 a1 = st.start;
      Vector32 b1 = st.end;
      // begin at the end of the first edge that joins the second one
      if (!(e.distance(a1) < 1.0E-6D) && !(e.distance(b1) < 1.0E-6D)) {
         e = start;
      }

      ArrayList<Vector32> oe = new ArrayList();
      Vector32 corner = new Vector32();

      for(int i = 0; i < count; ++i) {
         RouteLayer s0 = (RouteLayer)this.edges.get(i);
         int ni = i + 1;
         if (ni == count) {
            ni = 0;
         }

         RouteLayer s1 = (RouteLayer)this.edges.get(ni);
         a1 = s1.start;
         b1 = s1.end;
         if (!s0.computeSideEnds(s1, this, e, corner)) {
            return poly;
         }

         // A corner more than 100 times tolerance from the running endpoint aborts with null, so
         // beyond 1000 for tolerance 10.
         if (corner.distance(e) > 100.0D * tolerance) {
            return poly;
         }

         // The wrap-around corner goes to the front, so oe[i] ends up as the corner where edge i
         // begins.
         if (i + 1 == count) {
            oe.add(0, new Vector32(corner));
         } else {
            oe.add(new Vector32(corner));
         }

         // The next running endpoint is whichever end of the next edge was not just reached.
         if (a1.distance(e) < tolerance) {
            e = b1;
         } else {
            e = a1;
         }
      }

      poly = new PolygonModel(count);

      double factor;
      int ni;
      int i;
      for(i = 0; i < count; ++i) {
         RouteLayer s0 = (RouteLayer)this.edges.get(i);
         factor = 0.0D;
         // Straight edges get bulge 0; arcs get a bulge from their center, negated when the corner
         // sits nearer the arc's end and again when the arc runs clockwise.
         if (s0.isLine) {
            factor = 0.0D;
            poly.insertPoint(i, new Vector2(oe.get(i).x, oe.get(i).y), factor);
         } else {
            if (oe.get(i).distance(s0.start) < oe.get(i).distance(s0.end)) {
               ni = i + 1;
               if (ni == count) {
                  ni = 0;
               }

               factor = GeometryUtils.bulgeFromArc(oe.get(i), oe.get(ni), s0.center);
            } else {
               ni = i + 1;
               if (ni == count) {
                  ni = 0;
               }

               factor = GeometryUtils.bulgeFromArc(oe.get(ni), oe.get(i), s0.center);
            }

            if (((Vector32)oe.get(i)).distance(s0.start) > ((Vector32)oe.get(i)).distance(s0.end)) {
               factor = -factor;
            }

            if (s0.clockwise) {
               factor = -factor;
            }

            poly.insertPoint(i, new Vector2(((Vector32)oe.get(i)).x, ((Vector32)oe.get(i)).y), factor);
         }
      }

      poly.setClosed(true);
      poly.removeCollinear();
      // Fewer than two points after dropping collinear ones leaves no usable outline, so null is
      // returned.
      if (poly.pointCount() < 2) {
         poly = null;
      }

      return poly;
   }

   public RoomOutline(ArrayList<Edge> edges) {
      super(edges);
   }

   RoomOutline() {
   }
}
