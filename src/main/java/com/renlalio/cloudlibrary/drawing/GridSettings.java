/*
 * Converts grid spacing and an origin, given in the same millimetre units as the view's world
 * coordinates, into screen-space line endpoints for a renderer to draw in the stored color.
 * generatePoints appends endpoints in pairs, each pair being one full-width horizontal or one
 * full-height vertical line. setParams and setGridType decide what it produces.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class GridSettings {
    private double spacingX = 1000, spacingY = 1000;
    private double originX = -3000, originY = 0;
    /**
     * With 0 no lines are produced, and any value other than 1 also produces none; only 1 draws
     * the rectangular grid.
     */
    private int gridType = 1;
    private int color = Color.rgb(96, 96, 96);

    GridSettings() {
    }

    public void generatePoints(double scaledMmPerPixel, Rect clientRect, ViewState viewState,
                               ArrayList<Point> points) {

        if (gridType == 0) return;

        // Rounds the world spacing to whole pixels, e.g. 1000 at 10 mm per pixel gives 100. A
        // result of 0 would stop the loops below from ever advancing, which is why the method
        // returns early.
        int dx = (int) ((double) spacingX / scaledMmPerPixel + 0.5);
        int dy = (int) ((double) spacingY / scaledMmPerPixel + 0.5);

        if (dx == 0 || dy == 0) return;

        Point origin = new Point();
        viewState.toScreen(originX, this.originY, origin);

        if (gridType != 1) {
            return;
        }

        // Rows are stepped outward from the origin's screen row in both directions. The upward
        // loop includes the origin row and the downward loop starts one step past it, so no line
        // repeats; columns are handled the same way below.
        for (int y = origin.y; y > 0; y -= dy) {
            points.add(new Point(0, y));
            points.add(new Point(clientRect.right, y));
        }
        for (int y = origin.y + dy; y < clientRect.bottom; y += dy) {
            points.add(new Point(0, y));
            points.add(new Point(clientRect.right, y));
        }

        for (int x = origin.x; x > 0; x -= dx) {
            points.add(new Point(x, 0));
            points.add(new Point(x, clientRect.bottom));
        }
        for (int x = origin.x + dx; x < clientRect.right; x += dx) {
            points.add(new Point(x, 0));
            points.add(new Point(x, clientRect.bottom));
        }

    }

    public int getColor() {

        return color;
    }

    public int getGridType() {
        return gridType;
    }

    public void setParams(int spacingX, int spacingY, int originX, int originY, int color) {

        this.spacingX = spacingX;
        this.spacingY = spacingY;

        this.originX = originX;
        this.originY = originY;

        this.color = color;
    }

    public void setGridType(int gridType) {

        this.gridType = gridType;
    }
}
