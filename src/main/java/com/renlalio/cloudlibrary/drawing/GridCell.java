/*
 * Holds a grid position as an integer column and row pair.
 */
package com.renlalio.cloudlibrary.drawing;

class GridCell {
   int col;
   int row;

   GridCell(int c, int r) {
      this.col = c;
      this.row = r;
   }
}
