/*
 * Splits a set of edges into closed regions and picks one of them. findIntersections and splitEdge
 * first cut the edges where they cross. prune or addToCells then group endpoints into Cell
 * vertices. startRegion, walk and tryEdge trace loops by turning at each cell to the next or
 * previous incident edge, committing each closed loop to regions and marking each edge's left or
 * right loop. pickBest chooses among the regions, and findNearest builds on it to find the
 * smallest region holding a point and the regions nested in that region. The walk methods share
 * the field active as the loop under construction.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class MeshBuilder {
  ArrayList<Edge> edges = new ArrayList<Edge>();
  /**
   * Walk results: DONE closes the loop, STOP abandons the current branch, RESTART reports that an
   * inner cycle was split off and committed, and CONTINUE tells the caller to try its next
   * candidate.
   */
  static final int STOP = 5001;
  static final int RESTART = 5002;
  static final int DONE = 5000;
  static final int CONTINUE = 0;
  ArrayList<Loop> regions = new ArrayList<Loop>();
  ArrayList<Cell> cells = new ArrayList<Cell>();
  Loop selected;
  Loop active;
  /**
   * Distance under which points count as one vertex or an edge counts as too short; region
   * containment checks use it too.
   */
  double tolerance = 1.0;

  MeshBuilder() {
    selected = null;
    active = null;
    tolerance = 1.0;
  }

  /**
   * The tag set by walk decides the side: tag 1 claims the edge's right side for active and tag 0
   * its left side, so later walks skip sides already taken.
   */
  void commitRegion() {
    regions.add(active);
    for (int i = 0; i < active.edges.size(); i++) {
      Edge edge = active.edges.get(i);
      if (edge.tag != 0) {
        edge.rightLoop = active;
      } else {
        edge.leftLoop = active;
      }
    }
  }

  /**
   * Compares every ordered pair of edges; pieces appended by splitEdge are visited as well,
   * because the outer bound reads edges.size() on each pass. A crossing closer than tolerance to
   * either end of segment does not split it, so edges that merely meet stay whole.
   */
  void findIntersections() {
    Vector32 startPoint = new Vector32();
    Vector32 endPoint = new Vector32();
    for (int i = 0; i < edges.size(); i++) {
      Edge segment = edges.get(i);
      int m = edges.size();
      for (int j = 0; j < m; j++) {
        if (j == i) continue;
        int[] intersectNumber = new int[1];
        Edge compare = edges.get(j);

        if (segment.intersect(compare, startPoint, endPoint,
                intersectNumber, 2)) {
          ArrayList<Vector32> intersections = new ArrayList<>();
          Vector32 inter = new Vector32();
          // A single crossing on compare cuts segment in two. With two crossings, each point that
          // lies on compare and away from segment's ends is kept, and the edge is cut only if at
          // least one point survives.
          if (intersectNumber[0] == 1) {
            if (compare.isWithinReach(startPoint, inter, tolerance)) {
              if (startPoint.distance(segment.start) < tolerance) {
              }
              else if (startPoint.distance(segment.end) < tolerance) {

              }
              else {
                intersections.add(startPoint);
                splitEdge(segment,intersections);
              }
            }
          }
          else {
            if (compare.isWithinReach(startPoint, inter, tolerance)) {
              if (startPoint.distance(segment.start) > tolerance &&
                startPoint.distance(segment.end) > tolerance) {
                intersections.add(startPoint);
              }
            }
            if (compare.isWithinReach(endPoint, inter, tolerance)) {
              if (endPoint.distance(segment.start) > tolerance &&
                  endPoint.distance(segment.end) > tolerance) {
                intersections.add(endPoint);
              }
            }
            if (intersections.size() == 0) continue;
            splitEdge(segment, intersections);
          }
        }
      }
    }
  }
  /**
   * segment keeps its start and is shortened, while the cut-off parts are appended to edges. With
   * one point p on a line, segment becomes start–p and the clone starts at p. With two points, in1
   * is the one nearer the start: segment is cut at in1, newEdge1 runs from in2 to the original
   * end, and newEdge2 spans in1 to in2.
   */
  void splitEdge(Edge segment, ArrayList<Vector32> intersections) {
    if (segment.isLine) {
      if (intersections.size() == 1) {
        Segment clone = segment.clone();
        segment.end.assign(intersections.get(0));
        clone.start.assign(intersections.get(0));
        ((ArrayList) edges).add(clone);
      } else {
        Vector32 in1 = intersections.get(0);
        Vector32 in2 = intersections.get(1);
        Vector32 arcStartPoint = segment.start;
        if (arcStartPoint.distance(in1) > arcStartPoint.distance(in2)) {
          in1 = intersections.get(1);
          in2 = intersections.get(0);
        }
        // create the first edge
        Segment newEdge1 = segment.clone();
        newEdge1.end.assign(segment.end);
        newEdge1.start.assign(in2);
        segment.end.assign(in1);
        ((ArrayList) edges).add(newEdge1);
        // create the second edge
        Segment newEdge2 = segment.clone();
        newEdge2.start.assign(in1);
        newEdge2.end.assign(in2);
        ((ArrayList) edges).add(newEdge2);
      }
    }
    else {
      if (intersections.size() == 1) {
        Segment clone = segment.clone();
        clone.end.assign(segment.end);
        clone.start.assign(intersections.get(0));
        segment.end.assign(intersections.get(0));
        ((ArrayList) edges).add(clone);
      } else {
        Vector32 in1 = intersections.get(0);
        Vector32 in2 = intersections.get(1);
        // For arcs the two points are ordered by direction angle about the centre. Angles above
        // the end angle a1 are lowered by 2π, and the smaller angle becomes in1. For example, with
        // a1 = 1.0, b0 = 0.5 and b1 = 5.0, b1 becomes about -1.28 and the points swap.
        Vector32 c = segment.center;
        Vector32 arcStartPoint = segment.start;
        Vector32 arcendPoint = segment.end;
        double a0 = GeometryUtils.directionAngle(c, arcStartPoint);
        double a1 = GeometryUtils.directionAngle(c, arcendPoint);
        double b0 = GeometryUtils.directionAngle(c, in1);
        double b1 = GeometryUtils.directionAngle(c, in2);
        if (b0 > a1) {
          b0 = b0 - 2 * Math.PI;
        }
        if (b1 > a1) {
          b1 = b1 - 2 * Math.PI;
        }
        if (b0 > b1) {
          in1 = intersections.get(1);
          in2 = intersections.get(0);
        }
        Segment newEdge1 = segment.clone();
        newEdge1.end.assign(segment.end);
        segment.end.assign(in1);
        newEdge1.start.assign(in2);
        ((ArrayList) edges).add(newEdge1);
        Segment newEdge2 = segment.clone();
        newEdge2.start.assign(in1);
        newEdge2.end.assign(in2);
        ((ArrayList) edges).add(newEdge2);
      }
    }
  }

  /**
   * Edges shorter than tolerance stay in edges but get no cells, so they have no startSide, and
   * the region walks never start from them or reach them.
   */
  void prune(boolean twoSided) {
    int n = edges.size();
    for (int i = 0; i < n; i++) {
      Edge edge = edges.get(i);
      if (edge.length() < tolerance) {
        continue;
      }
      addToCells(edge);
    }
    if (!twoSided) {
      return;
    }
    // Two-sided mode strips dangling edges repeatedly: newCells grows while it is scanned, because
    // each removed edge appends its other cell for a recheck. For a tail A–B–C hanging off a cycle
    // at C, removing A–B leaves B with one edge, so B–C goes next, and C keeps its cycle edges.
    ArrayList<Cell> newCells = new ArrayList<>();
    newCells.addAll(cells);
    for (int j = 0; j < newCells.size(); j++) {
      Cell cell = newCells.get(j);
      if (cell.edges.size() == 1) {
        Edge edge = cell.edges.get(0);
        edges.remove(edge);
        cell.edges.clear();
        Cell oppSide = edge.startSide;
        if (oppSide == cell) {
          oppSide = edge.endSide;
        }
        oppSide.edges.remove(edge);
        edge.endSide = null;
        edge.startSide = null;
        newCells.add(oppSide);
      }
    }
    // Cells emptied by the stripping are dropped.
    newCells.clear();
    for (int k = 0; k < cells.size(); k++) {
      Cell cell = cells.get(k);
      if (cell.edges.size() > 0)
        newCells.add(cell);
    }
    cells.clear();
    cells.addAll(newCells);
  }
  /**
   * With exactly two regions, the first edge of the first region is probed. A point nudged off the
   * edge's midpoint by length/100 along the perpendicular is located against the region offset by
   * 0.2. A result of 0 picks the edge's left loop, a positive one its right loop, and a negative
   * one leaves null.
   */
  Loop pickBest() {
    Loop best = null;
    int n = regions.size();
    if (n == 2) {
      Loop reg = regions.get(0);
      Edge edge = reg.edges.get(0);
      Vector32 p = GeometryUtils.midpoint(edge.start, edge.end);
      p.assign(p.plus(edge.direction().perpendicular().scale(edge.length() / 100.0)));
      PolygonModel region = reg.buildOffset(0.2);
      int ci = region.locateOnPolygon(new Vector2(p.x, p.y), 0.2);
      if (ci == 0) {
        best = edge.leftLoop;
        selected = best;
      } else if (ci > 0) {
        best = edge.rightLoop;
        selected = best;
      }
    } else {
      // Otherwise the region with the largest absolute area wins. On an exact tie, a region
      // replaces the current best when its probe point is not inside it; the probe is shifted
      // length/1000 along the perpendicular, flipped when the region is the edge's right loop.
      double ba = 0.0;
      for (int i = 0; i < n; i++) {
        Loop reg = regions.get(i);
        double a = reg.area();
        if (Math.abs(a) > ba) {
          ba = Math.abs(a);
          best = reg;
        } else if (Math.abs(a) == ba) {
          Edge edge = reg.edges.get(0);
          Vector32 p = GeometryUtils.midpoint(edge.start, edge.end);
          Vector3 v = edge.direction().perpendicular();
          if (reg == edge.rightLoop) {
            v = v.negate();
          }
          p.assign(p.plus(v.scale(edge.length() / 1000.0)));
          if (!reg.containsPoint(p, 1.0)) {
            best = reg;
          }
        }
      }
    }
    return best;
  }

  /**
   * Clears the flag of every other flagged region none of whose chain points gets a 0 result from
   * pointInPolygon against pts, then clears reg's own flag; flags is indexed like regions.
   */
  void excludeRegions(Loop reg, ArrayList<Vector32> pts, boolean[] flags) {
    for (int i = 0; i < flags.length; i++) {
      if (!flags[i]) continue;
      Loop reg1 = regions.get(i);
      if (reg1 == reg) continue;
      ArrayList<Vector32> aloop = new ArrayList<Vector32>();
      reg1.collectChain(aloop, 16);
      int j = 0;
      for (; j < aloop.size(); j++) {
        if (GeometryUtils.pointInPolygon(pts,aloop.get(j),1e-6) == 0) {
          break;
        }
      }
      if (j >= aloop.size()) {
        flags[i] = false;
      }
    }
    for (int i = 0; i < regions.size(); i++) {
      if (regions.get(i) == reg) {
        flags[i] = false;
        break;
      }
    }
  }

  /**
   * Linear search that returns the first cell within tolerance of pt, so when two cells lie close
   * together the earlier one takes the point.
   */
  Cell findCell(ArrayList<Cell> cells, Vector32 pt) {
    for (int i = 0; i < cells.size(); i++) {
      Cell cell = cells.get(i);
      if (cell.center.distance(pt) < tolerance) {
        return cell;
      }
    }
    return null;
  }

  /**
   * Each end joins an existing cell within tolerance or starts a new one; addEdge then sets the
   * matching side field and snaps the endpoint onto the cell centre.
   */
  void addToCells(Edge edge) {
    for (int i = 0; i < 2; i++) {
      Vector32 p;
      if (i == 1) {
        p = edge.end;
      } else {
        p = edge.start;
      }
      Cell cell = findCell(cells, p);
      if (cell != null) {
        cell.addEdge(edge, tolerance);
      } else {
        Cell c2;
        if (i == 1) {
          c2 = new Cell(edge.end);
        } else {
          c2 = new Cell(edge.start);
        }
        c2.addEdge(edge, tolerance);
        cells.add(c2);
      }
    }
  }

  /**
   * On first use, builds cells without stripping dangling edges. It then tries to close a loop on
   * each free side of every edge that has cells; a side that already holds a loop is skipped.
   */
  Loop nextRegion() {
    if (edges.size() == 0) {
      return null;
    }
    if (cells.size() == 0) {
      prune(false);
    }
    int n = edges.size();
    if (n == 0) {
      return null;
    }
    for (int i = 0; i < n; i++) {
      Edge edge = edges.get(i);
      Cell sp = edge.startSide;
      if (sp != null) {
        active = null;
        if (edge.leftLoop == null) {
          startRegion(edge, sp, false);
        }
        if (edge.rightLoop == null) {
          startRegion(edge, edge.startSide, true);
        }
      }
    }
    selected = pickBest();
    return selected;
  }

  /**
   * Moves from start across edge to its far cell. rs is the side of edge the loop lies on for this
   * travel direction. The walk stops if that side already belongs to a loop or if the far cell is
   * missing.
   */
  int walk(Cell start, Edge edge, boolean ccw) {
    if (active == null) {
      return STOP;
    }
    Cell cell = edge.startSide;
    boolean rs;
    if (start == cell) {
      cell = edge.endSide;
      rs = ccw;
    } else {
      rs = !ccw;
    }
    if ((edge.rightLoop != null && rs)
       || (edge.leftLoop != null && !rs)) {
      return STOP;
    }
    edge.tag = rs ? 1 : 0;
    if (cell == null) {
      return STOP;
    }
    // Neighbours are tried in list order after edge when ccw and before it otherwise, wrapping
    // around and skipping edges whose two sides are both taken; the first result other than
    // CONTINUE normally ends the search.
    int n = cell.edges.size();
    int i;
    for (i = 0; i < n; i++) {
      Edge e1 = cell.edges.get(i);
      if (edge == e1) {
        break;
      }
    }
    if (ccw) {
      for (int j = 1; j < n; j++) {
        int k = i + j;
        if (k >= n) {
          k -= n;
        }
        Edge nx = cell.edges.get(k);
        if (nx.leftLoop != null && nx.rightLoop != null) {
          continue;
        }
        int ret = tryEdge(cell, nx, true);
        if (ret != CONTINUE) {
          if (ret != RESTART) {
            return ret;
          } else {
            // After a RESTART, active holds only the prefix that tryEdge cut off. If edge is still
            // its last entry, the walk goes on from this cell with the next neighbour; otherwise
            // the RESTART passes up the recursion.
            if (active.edges.get(active.edges.size() -1) != edge) {
              return ret;
            }
          }
        }
      }
    } else {
      for (int j = 1; j < n; j++) {
        int k = i - j;
        if (k < 0) {
          k += n;
        }
        Edge nx = cell.edges.get(k);
        if (nx.leftLoop != null && nx.rightLoop != null) {
          continue;
        }
        int ret = tryEdge(cell, nx, false);
        if (ret != CONTINUE) {
          if (ret != RESTART) {
            return ret;
          } else {
            if (active.edges.get(active.edges.size() -1) != edge) {
              return ret;
            }
          }
        }
      }
    }
    // No neighbour closed a loop, so tryEdge pops edge and its caller moves on to the next
    // candidate.
    return STOP;
  }

  /**
   * A null edge is passed over. Coming back to the loop's first edge closes the loop; that first
   * edge is dropped when the walk arrives at a cell other than its startSide.
   */
  int tryEdge(Cell cell, Edge edge, boolean ccw) {
    if (edge == null) {
      return CONTINUE;
    }
    if (edge == active.edges.get(0)) {
      if (cell == active.edges.get(0).startSide) {
        return DONE;
      }
      active.edges.remove(0);
      return DONE;
    } else {
      // Meeting an edge already in the loop means the path crossed itself. Edges from that one to
      // the end form a cycle and are committed, the earlier prefix becomes the new active loop,
      // and RESTART is returned. ai is at least 1 here because index 0 was handled above.
      if (active.edges.contains(edge)) {
        int ai;
        for (ai = 0; ai < active.edges.size(); ai++) {
          Edge ae = active.edges.get(ai);
          if (ae == edge) break;
        }
        ArrayList<Edge> oe = new ArrayList<Edge>();
        Edge aNext = active.edges.get(ai - 1);
        // cp is the cell that the preceding loop edge shares with edge; when the walk arrived at a
        // different cell, edge itself also moves to the prefix.
        Cell cp = aNext.startSide;
        if (cp == edge.startSide || cp == edge.endSide){

        } else {
          cp = aNext.endSide;
        }
        while (active.edges.get(0) != edge) {
          oe.add(active.edges.get(0));
          active.edges.remove(0);
        }
        if (cell != cp) {
          oe.add(active.edges.get(0));
          active.edges.remove(0);
        }
        commitRegion();
        active = new Loop();
        active.edges.addAll(oe);
        return RESTART;
      }
      // Otherwise edge is pushed and walked from. Any result other than DONE, CONTINUE or RESTART
      // pops it again and returns CONTINUE, so the calling walk tries its next neighbour.
      active.edges.add(edge);
      int rc = walk(cell, edge, ccw);
      if (rc != DONE && rc != CONTINUE) {
        if (rc == RESTART) {
          return rc;
        }
        active.edges.remove(active.edges.size() - 1);
        return CONTINUE;
      }
      return rc;
    }
  }

  /**
   * Starts a fresh active loop at edge and walks from its start cell. Only DONE commits here; a
   * failed walk commits nothing, though cycles split off by RESTART were already committed inside
   * tryEdge.
   */
  void startRegion(Edge edge, Cell cell, boolean ccw) {
    active = new Loop();
    active.edges.add(edge);
    int rc = walk(edge.startSide, edge, ccw);
    if (rc == DONE) {
      commitRegion();
    }
  }

  /**
   * Like nextRegion, but strips dangling edges first and starts loops only from the edges of the
   * leftmost cell: lowest x, with ties within 1e-10 broken by lower y.
   */
  Loop nextRegionByCell() {
    if (edges.size() == 0) {
      return null;
    }
    if (cells.size() == 0) {
      prune(true);
    }
    if (edges.size() == 0) {
      return null;
    }

    Cell left = cells.get(0);
    for (int i = 1; i < cells.size(); i++) {
      Cell cell = cells.get(i);
      if (cell.center.x < left.center.x ||
         (Math.abs(cell.center.x - left.center.x) < 1e-10) &&
           cell.center.y < left.center.y) {
        left = cell;
      }
    }
    for (int i = 0; i < left.edges.size(); i++) {
      Edge edge = left.edges.get(i);
      Cell sp = edge.startSide;
      if (sp != null) {
        active = null;
        if (edge.leftLoop == null) {
          startRegion(edge, sp, false);
        }
        if (edge.rightLoop == null) {
          startRegion(edge, edge.startSide, true);
        }
      }
    }
    selected = pickBest();
    return selected;
  }

  /**
   * Runs nextRegion, then picks the region other than selected that contains pt and has the
   * smallest area below twice the area of selected; returns null if there is none.
   */
  Loop findNearest(Vector32 pt,
                          ArrayList<Loop> special, boolean two) {
    Loop region = nextRegion();
    if (region == null) {
      return null;
    }
    Loop best = null;
    double ba = selected.area() * 2;
    double[] aas = new double[regions.size()];
    for (int i = 0; i < regions.size(); i++) {
      Loop reg = regions.get(i);
      aas[i] = reg.area();
      if (reg != selected &&
          reg.containsPoint(pt, tolerance)
          && aas[i] < ba) {
        ba = aas[i];
        best = reg;
      }
    }
    if (best == null) {
      return best;
    }
    // With two set, every region smaller than best is a candidate. Each pass takes the largest
    // remaining candidate and adds it to special when all its chain points lie inside best.
    // excludeRegions then drops that candidate and every candidate none of whose points tests as 0
    // against it.
    if (!two) {
      return best;
    }
    boolean[] used = new boolean[regions.size()];
    for (int i = 0; i < regions.size(); i++) {
      if (aas[i] < ba) {
        used[i] = true;
      } else {
        used[i] = false;
      }
    }

    for (int i = 0; i < regions.size(); i++) {
      boolean picked = false;
      double ca = 0;
      int k = 0;
      for (int j = 0; j < regions.size(); j++) {
        if (used[j]) {
          if (aas[j] > ca
             && aas[j] < ba) {
            ca = aas[j];
            k = j;
            picked = true;
          }
        }
      }
      if (picked) {
        Loop pout = regions.get(k);
        ArrayList<Vector32> aloop = new ArrayList<Vector32>();
        pout.collectChain(aloop, 16);
        boolean ok = true;
        for (int j = 0; j < aloop.size(); j++) {
          if (!best.containsPoint(aloop.get(j), tolerance)) {
            ok = false;
            break;
          }
        }
        excludeRegions(pout, aloop, used);
        if (ok) {
          special.add(pout);
        }
      }
    }
    return best;
  }

  void setTolerance(double t) {
    tolerance = t;
  }

  /**
   * Copies the incoming list into this builder's own edges list, so splitting and pruning leave
   * the membership of edgesIn unchanged, though the Edge objects are shared.
   */
  MeshBuilder(ArrayList<Edge> edgesIn) {
    edges.addAll(edgesIn);
    selected = null;
    active = null;
    tolerance = 1.0;
  }
}
