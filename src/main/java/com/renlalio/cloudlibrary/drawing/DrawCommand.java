/*
 * Holds a ShapeItem, a kind and its own Vector3 built from the given position; apply forwards that
 * position to the item's transform only for kinds 1, 2 and 3.
 */
package com.renlalio.cloudlibrary.drawing;

class DrawCommand {
   ShapeItem owner;
   int kind;
   Vector3 position;
   int order = 0;

   DrawCommand(ShapeItem p, int t, Vector3 c, int fl) {
      this.owner = p;
      this.kind = t;
      this.position = new Vector3(c);
      this.order = fl;
   }

   public void apply() {
      ShapeItem w = this.owner;
      RouteLayer s = w.owner;
      if (this.kind == 3) {
         w.transform(this.position, 3);
      } else if (this.kind == 1) {
         w.transform(this.position, 1);
      } else if (this.kind == 2) {
         w.transform(this.position, 2);
      }

   }
}
