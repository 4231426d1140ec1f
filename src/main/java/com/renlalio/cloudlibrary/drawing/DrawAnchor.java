/*
 * Captures a pickable drawing element and its midpoint so that applyTo can make it the editor's
 * selection. Each constructor computes the midpoint once; applyTo moves the editor cursor there
 * and picks the selection field and editor mode from this anchor's mode and the item's kind.
 */
package com.renlalio.cloudlibrary.drawing;

public class DrawAnchor {
   int mode;
   ShapeItem source = null;
   DrawnWall sourceShape = null;
   Vector32 anchor = null;

   void applyTo(FloorPlanEditor host) {
      host.cursor.assign(this.anchor);
      if (this.mode == 2) {
         host.selectedDrawnWall = this.sourceShape;
         host.mode = 17;
      } else {
         host.selectedSegment = this.source;
         // Kinds other than 0, 1 and 2 set only the cursor and selected segment, and leave the
         // editor mode unchanged.
         if (this.source.kind == 0) {
            host.selectedWall = this.source.owner;
            host.mode = 11;
         } else if (this.source.kind == 1) {
            Wall w = this.source.handle;
            if (w.type == 8) {
               host.selectedPassage = w.owner;
               host.mode = 16;
            } else {
               host.selectedOpening = w;
               host.mode = w.isOpening() ? 12 : 13;
            }
         } else if (this.source.kind == 2) {
            host.selectedFrame = this.source.dimension;
            host.mode = 15;
         }
      }

   }

   DrawAnchor(ShapeItem it) {
      this.source = it;
      this.mode = 1;
      this.anchor = GeometryUtils.midpoint(this.source.start, this.source.end);
   }

   DrawAnchor(DrawnWall span) {
      this.sourceShape = span;
      this.mode = 2;
      this.anchor = GeometryUtils.midpoint(this.sourceShape.start, this.sourceShape.end);
   }
}
