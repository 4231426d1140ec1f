/*
 * Represents a vertex where edge endpoints meet within a tolerance, and holds its incident edges
 * ordered by the parameter each edge reports at this end. MeshBuilder fills cells through addEdge,
 * then walks that ordering to turn from one edge to its cyclic neighbour while tracing regions.
 * mergeFrom and relaxOthers work the other way round: they snap edge endpoints onto the centre,
 * move each edge along, and can push a shared coordinate to the cell at the far end of an aligned
 * edge.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;

import java.util.ArrayList;

public class Cell {
    Vector32 center;
    /**
     * Kept sorted ascending by parameterAt for this end, so the indices on either side of an edge
     * (with wrap-around) give its rotational neighbours, which neighborEdge and the region walk
     * rely on.
     */
    ArrayList<Edge> edges;
    int order;
    boolean visited = false;
    public final static int KIND_NONE = 0;
    public final static int KIND_START = 1;
    public final static int KIND_END = 2;
    public final static int KIND_BOTH = 3;
    public final static int KIND_SPLIT = 4;
    public final static int KIND_MERGE = 5;
    public Cell(Vector32 pt) {
        center = new Vector32(pt);
        edges = new ArrayList<Edge>();
        order = 0;
        visited = false;
    }
    Cell(Vector32 pt, int i) {
        center = new Vector32(pt);
        edges = new ArrayList<Edge>();
        order = i;
        visited = false;
    }

    void relinkEdges(Edge curEdge, Edge anEdge, Edge bnEdge) {
        int count=edges.size();
        int i=0;
        for (; i<count; i++) {
            Edge edge=edges.get(i);
            if (curEdge == edge) {
                break;
            }
        }
        if (count <= 0 || i==count) {
            return;
        }
        // Indices wrap around the list; with count 4, i = 3 gives 0 after it and i = 0 gives 3
        // before it.
        int curIndex = (i + 1) >= count ? (i + 1 - count) : (i + 1);
        anEdge = edges.get(curIndex);
        curIndex = (i - 1) < 0 ? (i - 1 + count) : (i - 1);
        bnEdge = edges.get(curIndex);
    }

     public Edge neighborEdge(Edge curEdge, RoomOutline pArea) {
        Edge pEdge=null;
        for (int i = 0; i<edges.size(); i++) {
            pEdge=edges.get(i);
            if (curEdge == pEdge) {
                // The following edge is checked before the preceding one, so the following edge
                // wins when both border pArea; null comes back if curEdge is absent or neither
                // neighbour borders pArea.
                pEdge=edges.get((i + 1) % edges.size());
                if (pEdge.leftLoop == pArea || pEdge.rightLoop == pArea) {
                    return pEdge;
                }
                pEdge=edges.get((i - 1 + edges.size()) % edges.size());
                if (pEdge.leftLoop == pArea || pEdge.rightLoop == pArea) {
                    return pEdge;
                }
            }
        }
        return null;
    }

    // insert an edge to its corresponding edges
    void addEdge(Edge edge, double tolerance) {
        // The end of the edge that lies within tolerance of the centre decides which side this
        // cell becomes, and that endpoint is then snapped exactly onto the centre so shared
        // vertices coincide.
        boolean isStart = (edge.start.distance(center) < tolerance);
        if (isStart) {
            edge.startSide = this;
            edge.start.assign(center);
        } else {
            edge.endSide = this;
            edge.end.assign(center);
        }

        double par = edge.parameterAt(isStart);
        int i = 0;

        // Insertion keeps the list sorted: the edge goes before the first one with a larger
        // parameter, and an equal or largest parameter places it after the existing ones.
        for (; i < edges.size(); i++) {
            RouteLayer e1 = (RouteLayer) edges.get(i);
            double par1 = e1.parameterAt(e1.start.distance(center) < tolerance);
            if ( par < par1 ) {
                edges.add(i, edge);
                return;
            } else if (Math.abs(par - par1) < tolerance) {
            }
        }

        edges.add(edge);
    }

    /**
     * align 2 copies only x from cell and align 1 copies only y; any other value leaves the centre
     * as it is but still re-snaps every incident edge.
     */
    public void mergeFrom(Cell cell, int align) {
        if (align == 2) {
            center.x = cell.center.x;
        } else if (align == 1) {
            center.y = cell.center.y;
        }

        for (int i = 0; i<edges.size(); i++) {
            Vector3 vector;
            RouteLayer v = (RouteLayer) edges.get(i);
            boolean start;

            // startSide tells which end of the edge sits here; moveAlong receives false after the
            // start was snapped and true after the end was.
            if (v.startSide == this) { // move the start end of the wall.
                vector=(center.minus(v.start));
                v.start.assign(center);
                start = false;
            } else { // move the end point of the wall
                vector=(center.minus(v.end));
                v.end.assign(center);
                start = true;
            }
            v.moveAlong(vector, start);
        }
    }

    /**
     * Every incident edge except v is snapped to the centre, the same way mergeFrom does it.
     */
    public void relaxOthers(RouteLayer v) {
        for (int i = 0; i<edges.size(); i++) {
            RouteLayer v1 = (RouteLayer) edges.get(i);
            if (v1 == v) {
                continue;
            }

            int align=v1.orientation;
            Vector3 vector;
            boolean start;

            if (v1.startSide == this) {
                Vector32 dp=new Vector32(v1.start);
                vector=(center.minus(v1.start));
                v1.start.assign(center);
                start = false;
            } else {
                Vector32 dp=new Vector32(v1.end);
                vector=(center.minus(v1.end));
                v1.end.assign(center);
                start = true;
            }
            v1.moveAlong(vector, start);

            // When an orientation-1 edge still has endpoint y values more than 1e-6 apart after
            // the snap, the cell at its far end takes this cell's y; orientation 2 does the same
            // with x, and that merge can move further edges down the chain.
            if (align == 1) {
                if (Math.abs(v1.start.y - v1.end.y) > 1e-6) {
                    Cell pairedCell=v1.getPairedSide(this);
                    pairedCell.mergeFrom(this, align);
                }
            }
            if (align == 2) {
                if (Math.abs(v1.start.x - v1.end.x) > 1e-6) {
                    Cell pairedCell=v1.getPairedSide(this);
                    pairedCell.mergeFrom(this, align);
                }
            }
        }

    }

    void draw(ViewState view,CanvasRenderer dc) {
        // Draws a yellow marker of grid size at the centre.
        dc.drawMarker(center.x,
                center.y,
                DrawRoomSettings.gridSize,
                Color.rgb(255, 255, 0),
                4 );
    }

    RouteLayer findOther(RouteLayer v) {
        RouteLayer v1=null;
        int i = 0;

        for (; i < edges.size(); i++) {
            v1 = (RouteLayer)edges.get(i);
            // Returns the first edge other than v whose two sides belong to different loops, or
            // null when there is none.
            if (v1 != v && v1.leftLoop != v1.rightLoop) {
                return v1;
            }
        }
        return null;
    }

    /**
     * True as soon as any incident edge is flagged dirty; false for a cell with no edges.
     */
    public boolean hasMarked() {
        int i = 0;

        for (; i < edges.size(); i++) {
            RouteLayer v = (RouteLayer)edges.get(i);
            if (v.dirty) {
                return true;
            }
        }

        return false;
    }
}
