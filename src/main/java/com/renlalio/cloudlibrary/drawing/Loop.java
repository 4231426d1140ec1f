/*
 * An ordered list of straight or curved Edges bounding a closed region, where each edge may be
 * stored in either direction. collectChain orients each edge by which of its ends lies nearer the
 * chain built so far. The resulting point list is what area and containsPoint measure, and
 * buildOffset makes a similar pass into a PolygonModel. Both rely on consecutive edges sharing an
 * end.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Loop {
	ArrayList<Edge> edges = new ArrayList<Edge>();

	Loop() {
	}
	
	Loop(ArrayList<Edge> edges) {
		this.edges.addAll(edges);
	}

	double area() {
		ArrayList<Vector32> list = new ArrayList<Vector32>();
		this.collectChain(list, 16);
		double a = GeometryUtils.polygonArea(list);
		return a / 1000000.;
	}

	/**
	 * Needs at least two edges, because the second edge orients the first; returns null when fewer
	 * than two points survive removeCollinear.
	 */
	PolygonModel buildOffset(double minDist) {
		int edgeCount = this.edges.size();
		PolygonModel pl = new PolygonModel(edgeCount + 1);

		Edge edgeA = this.edges.get(0);
		Edge edgeB = this.edges.get(1);
		Vector32 p00 = edgeA.start;
		Vector32 p01 = edgeA.end;
		Vector32 p10 = edgeB.start;
		Vector32 p11 = edgeB.end;

		// the first point
		Vector32 prevPoint = null;

		// The first edge's flag depends on whether its start lies within minDist of either end of
		// the second edge; prevPoint then holds the end that meets that edge.
		if (p00.distance(p10) < minDist || p00.distance(p11) < minDist) {
			// use endpoint as first point
			edgeA.addToPolyline(pl, 0, false);
			prevPoint = p00; // used as previous point
		} else {
			// use startpoint as first point
			edgeA.addToPolyline(pl, 0, true);
			prevPoint = p01; // used as previous point
		}

		// rest of points
		for (int i = 1; i < edgeCount; ++i) {
			Edge edge = this.edges.get(i);
			Vector32 epa = edge.start;
			Vector32 epb = edge.end;

			// Each later edge is oriented against prevPoint, which then moves to that edge's far
			// end.
			if (epa.distance(prevPoint) < minDist) {
				// use endpoint
				edge.addToPolyline(pl, i, true);
				prevPoint = epb;
			} else {
				// use startpoint
				edge.addToPolyline(pl, i, false);
				prevPoint = epa;
			}
		}

		pl.setClosed(true);

		pl.removeCollinear();

		if (pl.pointCount() < 2)
			return null;; // not enough points

		return pl;
	}

	void collectChain(ArrayList<Vector32> list, int precision) {
		list.clear();

		for (int i = 0; i < this.edges.size(); ++i) {
			Edge edge = this.edges.get(i);
			int listCount = list.size();

			if (edge.isLine == true) // linear
			{
				if (listCount > 0) // 当前已有点列，要判断首尾连接的方向
				{
					Vector32 ptA = edge.start;
					Vector32 ptB = edge.end;
					Vector32 ptL = list.get(listCount - 1); // tail
					double dA = ptL.distance(ptA);
					double dB = ptL.distance(ptB);
					// Appends only the end farther from the tail, since the nearer end repeats the
					// last point; with tail (0,0) and an edge from (10,0) to (0,0), it appends
					// (10,0).
					if (dA < dB)
						list.add(new Vector32(edge.end)); // from a to b
					else
						list.add(new Vector32(edge.start)); // from b to a
				} else // first edge
				{
					list.add(new Vector32(edge.start));
					list.add(new Vector32(edge.end));
				}
			} else {
				ArrayList<Vector32> list2 = new ArrayList<Vector32>();
				edge.tessellate(list2, precision);

				if (listCount == 0) // 当前无点
				{
					list.addAll(list2);
				} else {
					double d1 = list.get(listCount - 1).distance(list2.get(0));
					double d2 = list.get(listCount - 1).distance(
							list2.get(list2.size() - 1));

					// Skips the shared joint point, which is index 0 or the last point, and copies
					// the rest forward or backward.
					if (d1 < d2) // is from a to b
					{
						for (int ii = 1; ii < list2.size(); ++ii)
							list.add(new Vector32(list2.get(ii)));
					} else // is from b to a
					{
						for (int ii = list2.size() - 2; ii >= 0; --ii)
							list.add(new Vector32(list2.get(ii)));
					}
				}
			}
		}
	}

	boolean containsPoint(Vector32 pt, double tolerance)
	{
		ArrayList<Vector32> list = new ArrayList<Vector32>();
		collectChain(list, 16);
		
		if(list.size() > 0)
		{
			// A closed chain ends on its start point, so a last point within 1 unit of the first
			// is dropped before the test.
			if(list.get(0).distance(list.get(list.size() - 1)) < 1)
				list.remove(list.size() - 1); // remove duplicated end point
		}
		
		int result = GeometryUtils.pointInPolygon(list, pt, tolerance);
		
		if(result > 0)
			return true;
		else
			return false;
	}
	
	public void replaceNeighbor(Loop loop)
	{
		// Each edge has only one side repointed to this loop, and the right side is checked first.
		for(int i = 0; i < this.edges.size(); ++i)
		{
			Edge edge = this.edges.get(i);
			
			if(edge.rightLoop == loop)
			{
				edge.rightLoop = this;
			}
			else if(edge.leftLoop == loop)
			{
				edge.leftLoop = this;
			}
		}
	}
}
