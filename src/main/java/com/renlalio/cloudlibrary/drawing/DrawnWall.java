/*
 * Models a wall drawn as a thick line: an Edge centerline with a width, attached annotations and
 * the route layers linked at each end. Its methods derive offset sides and corner rings from the
 * centerline, measure and slide the wall against the corner edge that computeCornerPair finds on
 * the start link, and intersect the room-facing sides of two walls. measureGap, layoutEnds and
 * slideAlong need startLink set, and slideAlong also needs endLink.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class DrawnWall extends Edge {
   double width = 200.0;
   double maxLength = 2600.0;
   boolean flipped = false;
   ArrayList<Annotation> items = new ArrayList();
   RouteLayer startLink = null;
   RouteLayer endLink = null;

   public Annotation addItem(String text, int type, Vector32 point) {
      Annotation w = new Annotation(type, text, point);
      this.items.add(w);
      return w;
   }

   @Override
   protected DrawnWall clone() {
      return new DrawnWall(this);
   }

   public Annotation findItem(Cell parent) {
      for(int i = 0; i < this.items.size(); ++i) {
         Annotation w = this.items.get(i);
         if (w.parent == parent) {
            return w;
         }
      }

      return null;
   }

   /**
    * Corners run start plus half-width offset, end plus, end minus, start minus, as x,y pairs with
    * the first repeated in slots 8 and 9 to close the ring; z is dropped.
    */
   public double[] corners() {
      double[] results = new double[10];
      Vector3 per = this.direction().perpendicular();
      Vector32 c00 = this.start.plus(per.scale(this.width / 2.0D));
      Vector32 c01 = this.end.plus(per.scale(this.width / 2.0D));
      Vector32 c10 = this.end.minus(per.scale(this.width / 2.0D));
      Vector32 c11 = this.start.minus(per.scale(this.width / 2.0D));
      results[0] = c00.x;
      results[1] = c00.y;
      results[2] = c01.x;
      results[3] = c01.y;
      results[4] = c10.x;
      results[5] = c10.y;
      results[6] = c11.x;
      results[7] = c11.y;
      results[8] = results[0];
      results[9] = results[1];
      return results;
   }

   /**
    * Distance from this wall's start, projected onto the start link's corner edge, to that edge's
    * nearer end, less half this wall's width; 0 when no corner edge exists.
    */
   double measureGap(RoomOutline loop) {
      double Gap = 0.0D;
      Segment cross = new Edge();
      RouteLayer seq = this.startLink;
      Vector32 me = this.start;
      if (seq.computeCornerPair(loop, cross)) {
         Vector32 tween = new Vector32();
         cross.projectPoint(me, tween, seq.width);
         double d1 = tween.distance(cross.start);
         double d2 = tween.distance(cross.end);
         double d = d1 < d2 ? d1 : d2;
         Gap = d - this.width / 2.0D;
         // Results just below zero count as rounding noise: a nearest distance of 59.5 with width
         // 120 gives -0.5, clamped to 0.
         if (Gap < 0.0D && Math.abs(Gap) < 1.0D) {
            Gap = 0.0D;
         }
      }

      return Gap;
   }

   /**
    * st must be startLink or endLink, or vc stays null and the next line throws. The cross-section
    * centre sits half of st's width in from the matching end, and v0 and v1 lie half this wall's
    * width either side of it along st.
    */
   public void layoutEnds(RouteLayer st, Vector32 v0, Vector32 v1) {
      Vector3 dir = st.direction();
      Vector32 vc = null;
      if (this.startLink == st) {
         vc = this.start.plus(this.direction().scale(st.width / 2.0D));
      } else if (this.endLink == st) {
         vc = this.end.minus(this.direction().scale(st.width / 2.0D));
      }

      v0.assign(vc.minus(dir.scale(this.width / 2.0D)));
      v1.assign(vc.plus(dir.scale(this.width / 2.0D)));
   }

   public boolean checkFit(Vector32 pmin, Vector32 pmax, double gap) {
      return this.projectPoint(pmin, pmax, gap);
   }

   public boolean removeItem(Cell parent) {
      Annotation w = this.findItem(parent);
      if (w != null) {
         this.items.remove(w);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the whole wall along its start link so the gap to the nearer corner becomes dx, keeping
    * the move only if both moved ends pass projectPoint on their links with tolerance 50.
    */
   public boolean slideAlong(double dx, RoomOutline loop) {
      Segment cross = new Edge();
      if (this.startLink.computeCornerPair(loop, cross)) {
         Vector32 ds = new Vector32();
         Vector32 de = new Vector32();
         Vector32 s0 = new Vector32();
         Vector32 s1 = new Vector32();
         this.layoutEnds(this.startLink, ds, de);
         GeometryUtils.distanceToSegment(ds, cross.start, cross.end, s0);
         GeometryUtils.distanceToSegment(de, cross.start, cross.end, s1);
         double gs = 0.0D;
         double ge = 0.0D;
         // Gaps are signed: positive when the foot point projects onto the corner edge, negative
         // when it falls outside.
         if (cross.projectPoint(s0, ds, 1.0D)) {
            gs = ds.distance(cross.start);
         } else {
            gs = -ds.distance(cross.start);
         }

         if (cross.projectPoint(s1, de, 1.0D)) {
            ge = de.distance(cross.end);
         } else {
            ge = -de.distance(cross.end);
         }

         Vector3 dir = null;
         Vector32 outside = new Vector32();
         cross.projectPoint(this.start, outside, this.startLink.width);
         double gmin = 0.0D;
         // The end closer to its corner sets the direction, and gmin is the travel needed: gs 30
         // with dx 100 moves 70 away from cross.start.
         if (gs < ge) {
            dir = outside.minus(cross.start);
            gmin = dx - gs;
         } else {
            dir = outside.minus(cross.end);
            gmin = dx - ge;
         }

         Vector3 dnorm = dir.normalize();
         Vector3 out = dnorm.scale(gmin);
         Vector32 ta = this.start.plus(out);
         Vector32 tb = this.end.plus(out);
         if (this.startLink.projectPoint(ta, outside, 50.0D) && this.endLink.projectPoint(tb, outside, 50.0D)) {
            this.start = ta;
            this.end = tb;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * s0 and s1 get the ends of one side line, half the width off the centerline; lorr false takes
    * the other side.
    */
   public void computeOffsets(boolean lorr, Vector32 s0, Vector32 s1) {
      Vector3 dir = this.direction();
      dir.normalize();
      Vector3 per = dir.perpendicular();
      if (!lorr) {
         per.x = -per.x;
         per.y = -per.y;
         per.z = -per.z;
      }

      double gap = this.width * 0.5D;
      s0.set(this.start.x + per.x * gap, this.start.y + per.y * gap, this.start.z + per.z * gap);
      s1.set(this.end.x + per.x * gap, this.end.y + per.y * gap, this.end.z + per.z * gap);
   }

   /**
    * Each wall's side is chosen by whether loop is its left or right loop; returns false if either
    * wall borders neither.
    */
   public boolean connectsTo(DrawnWall ww, RoomOutline loop, Vector32 out0, Vector32 out1) {
      boolean l0 = false;
      boolean l1 = false;
      if (this.leftLoop == loop) {
         l0 = true;
      } else {
         if (this.rightLoop != loop) {
            return false;
         }

         l0 = false;
      }

      if (ww.leftLoop == loop) {
         l1 = true;
      } else {
         if (ww.rightLoop != loop) {
            return false;
         }

         l1 = false;
      }

      return this.intersectSides(ww, out0, out1, l0, l1);
   }

   public boolean intersectSides(DrawnWall ww, Vector32 out0, Vector32 out1, boolean l0, boolean l1) {
      Vector32 a0 = new Vector32();
      Vector32 a1 = new Vector32();
      Vector32 b0 = new Vector32();
      Vector32 b1 = new Vector32();
      this.computeOffsets(l0, a0, a1);
      Segment edge0 = new Edge(a0, a1);
      ww.computeOffsets(l1, b0, b1);
      Edge edge1 = new Edge(b0, b1);
      int[] out = new int[1];
      Vector32 t = new Vector32();
      // When an endpoint lies within 1e-6 of one of the other side's ends, it is returned in out1
      // directly and no intersection is computed.
      if (!(a0.distance(b0) < 1.0E-6D) && !(a0.distance(b1) < 1.0E-6D)) {
         if (!(a1.distance(b0) < 1.0E-6D) && !(a1.distance(b1) < 1.0E-6D)) {
            return edge0.intersect(edge1, out1, t, out, 3);
         } else {
            out1.assign(a1);
            return true;
         }
      } else {
         out1.assign(a0);
         return true;
      }
   }

   DrawnWall(Vector32 pa, Vector32 pb) {
      super(pa, pb);
      this.width = 120.0D;
   }

   DrawnWall(DrawnWall w) {
      super(w);
      this.width = w.width;
      this.maxLength = w.maxLength;
   }

   DrawnWall() {
      this.width = 120.0D;
   }
}
