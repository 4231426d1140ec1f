/*
 * Keeps an ordered list of android Points together with a bounding box, for drawing a polyline or
 * polygon and for picking it. addPoint and updateLastPoint grow the box one point at a time, while
 * updateBounds and setRectangle rebuild it from all points. hitTest first rejects points outside
 * the box widened by the tolerance, then checks each pair of consecutive points as a segment.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class PolygonShape {
	public List<Point> points = new ArrayList<Point>();
	public BoundingBox bounds = new BoundingBox();
	public boolean closed = false;
	public Paint paint;


	/**
	 * 添加一个点到多边形列表
	 *
	 * @param point 添加点
	 */
	public void addPoint(Point point) {
		points.add(point);
		bounds.includePoint(point);
	}

	/**
	 * 更新最大和最小限制
	 */
	public void updateBounds() {
		// Sentinel extremes let the first includePoint set both corners; with no points the box
		// stays at these values.
		bounds.min.set(1.0E20,1.0E20,1.0E20);
		bounds.max.set(-1.0E20, -1.0E20, -1.0E20);

		for (int i = 0; i < points.size(); ++i) {
			bounds.includePoint(points.get(i));
		}
	}

	public IndexWeight hitTest(Vector32 worldPoint, double tolerance) {

		// Widened in x and y only, as a quick reject before the per-segment tests.
		BoundingBox expandedBounds = new BoundingBox(bounds.min, bounds.max);
		expandedBounds.expand(tolerance, tolerance, 0.0f);

		IndexWeight result = null;

		if (!expandedBounds.contains(worldPoint)) {
			return null;
		}

		if (points != null && points.size() > 0) {

			// Only edges from point i to i+1 are tested, so a closing edge counts only if the last
			// point repeats the first, as setRectangle does. The first segment within tolerance
			// wins, not the nearest, and the result index is always 1 with the distance as weight.
			for (int i = 0; i < points.size() - 1; ++i) {
				Vector32 a = new Vector32(points.get(i).x, points.get(i).y, 0);
				Vector32 b = new Vector32(points.get(i + 1).x, points.get(i + 1).y, 0);
				if (GeometryUtils.isNearSegment(worldPoint, a, b, tolerance)) {
					Vector32 temp = new Vector32();

					double dist = GeometryUtils.distanceToSegment(worldPoint, a, b, temp);

					result = new IndexWeight(1, dist);
					break;
				}
			}
		}

		return result;
	}
	public void updateLastPoint(Point inPoint) {

		// Rubber-band update: one point gains a second, two points move the second and rebuild the
		// box, other sizes are left unchanged.
		if (this.points.size() == 1) {
			this.points.add(inPoint);
			this.bounds.includePoint(inPoint);
		} else if (this.points.size() == 2) {
			this.points.get(1).set(inPoint.x, inPoint.y);

			this.bounds.min.set(1.0E20,1.0E20,1.0E20);
			this.bounds.max.set(-1.0E20, -1.0E20, -1.0E20);

			this.bounds.includePoint(points.get(0));
			this.bounds.includePoint(points.get(1));
		}

	}
	public void setRectangle(Point opposite1, Point opposite2) {

		points.clear();

		points.add(opposite1); // UL角

		Point p2 = new Point(opposite2.x, opposite1.y);
		points.add(p2);

		points.add(opposite2); // LR角

		Point p3 = new Point(opposite1.x, opposite2.y);
		points.add(p3);

		// A fifth point equal to the first closes the outline, so hitTest also sees the fourth
		// edge.
		points.add(new Point(opposite1.x, opposite1.y)); // UL 闭矩形

		updateBounds();
	}

	/**
	 * Shifts every point and both box corners by (i, i1) directly, without rebuilding the box.
	 */
	public void translate(int i, int i1) {

		for(int j =0; j<points.size();j++){
			Point p2 = points.get(j);
			points.get(j).set(p2.x+i, p2.y+i1);
		}

		Vector32 old = bounds.min;
		bounds.min.set(old.getX()+i,old.getY()+i1,0);

		Vector32 old2 = bounds.max;
		bounds.max.set(old2.getX()+i,old2.getY()+i1,0);

	}
}
