/*
 * Pairs a ShapeItem with a side and flip flag, taken from a DrawCommand's order or from
 * linkCount's low bits.
 */
package com.renlalio.cloudlibrary.drawing;

class WallHandle {
   ShapeItem owner;
   int side;
   boolean flipped;

   WallHandle(DrawCommand h) {
      this.owner = h.owner;
      this.side = h.order;
      this.flipped = false;
   }

   WallHandle(ShapeItem w) {
      this.owner = w;
      this.side = w.linkCount & 3;
      this.flipped = (w.linkCount & 4) == 4;
   }
}
