/*
 * Keeps an axis-aligned bounding box as a minimum and a maximum corner, grown point by point with
 * addPoint and queried for size, centre, containment and overlap. The default box starts inverted
 * at plus and minus 1e20, so the first added point sets both corners. The comparison and merge
 * methods look only at x and y.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;

import java.util.ArrayList;

public class GExtents
{
	public Point3d m_ptMin;
	public Point3d m_ptMax;

	public GExtents()
	{
		m_ptMin = new Point3d(1.0e+20, 1.0e+20, 1.0e+20);
		m_ptMax = new Point3d(-1.0e+20, -1.0e+20, -1.0e+20);
	}

	public GExtents(Point3d pt1, Point3d pt2)
	{
		m_ptMin = new Point3d(Math.min(pt1.x, pt2.x), Math.min(pt1.y, pt2.y), Math.min(pt1.z, pt2.z));
		m_ptMax = new Point3d(Math.max(pt1.x, pt2.x), Math.max(pt1.y, pt2.y), Math.max(pt1.z, pt2.z));
	}

	/**
	 * An empty list yields the inverted default box, which IsEmpty reports as empty.
	 */
	static GExtents getExtents(ArrayList<Point3d> lstPt)
	{
		GExtents ext = new GExtents();
		for (int i = 0; i < lstPt.size(); i++)
			ext.addPoint(lstPt.get(i));
		return ext;
	}

	Point3d maxPoint()
	{
		return m_ptMax;
	}

	Point3d minPoint()
	{
		return m_ptMin;
	}

	Point3d centerPoint()
	{
		return new Point3d((m_ptMin.x+m_ptMax.x)/2, (m_ptMin.y+m_ptMax.y)/2, (m_ptMin.z+m_ptMax.z)/2);
	}

	boolean IsEmpty()
	{
		// True only when neither the x nor the y range has positive width, so a single point
		// counts as empty but a row of points along x does not.
		return m_ptMin.x >= m_ptMax.x && m_ptMin.y >= m_ptMax.y;
	}

	void addPoint(Point3d pt)
	{
		m_ptMin.set(
				Math.min(m_ptMin.x, pt.x),
				Math.min(m_ptMin.y, pt.y),
				Math.min(m_ptMin.z, pt.z));
		m_ptMax.set(
				Math.max(m_ptMax.x, pt.x),
				Math.max(m_ptMax.y, pt.y),
				Math.max(m_ptMax.z, pt.z));
	}

	/**
	 * Screen points have no depth, so the z range is widened to include 0.
	 */
	public void addPoint(Point pt)
	{
		m_ptMin.set(
				Math.min(m_ptMin.x, pt.x),
				Math.min(m_ptMin.y, pt.y),
				Math.min(m_ptMin.z, 0));
		m_ptMax.set(
				Math.max(m_ptMax.x, pt.x),
				Math.max(m_ptMax.y, pt.y),
				Math.max(m_ptMax.z, 0));
	}

	/**
	 * Stores the given objects rather than copies, so later in-place edits such as expandBy or
	 * enlarge change the caller's points too.
	 */
	void set(Point3d ptMin, Point3d ptMax)
	{
		m_ptMin = ptMin;
		m_ptMax = ptMax;
	}

	/**
	 * Moves both corners by vec, which translates the box without changing its size.
	 */
	void expandBy(Vector3d vec)
	{
		m_ptMin.x += vec.x;
		m_ptMin.y += vec.y;
		m_ptMin.z += vec.z;
		m_ptMax.x += vec.x;
		m_ptMax.y += vec.y;
		m_ptMax.z += vec.z;
	}

	void offset(Vector3d vDir)
	{
		m_ptMin.set(m_ptMin.plus(vDir));
		m_ptMax.set(m_ptMax.plus(vDir));
	}

	/**
	 * Grows each side by the given amount, and negative amounts shrink it. An axis that would turn
	 * inside out collapses to its midpoint, e.g. x from 0 to 10 enlarged by -6 becomes 5 to 5.
	 */
	public void enlarge(double x, double y, double z)
	{
		m_ptMin.x -= x;
		m_ptMin.y -= y;
		m_ptMin.z -= z;
		m_ptMax.x += x;
		m_ptMax.y += y;
		m_ptMax.z += z;
		if (m_ptMin.x > m_ptMax.x)
			m_ptMin.x = m_ptMax.x = (m_ptMin.x + m_ptMax.x) / 2;
		if (m_ptMin.y > m_ptMax.y)
			m_ptMin.y = m_ptMax.y = (m_ptMin.y + m_ptMax.y) / 2;
		if (m_ptMin.z > m_ptMax.z)
			m_ptMin.z = m_ptMax.z = (m_ptMin.z + m_ptMax.z) / 2;
	}

	public double XLen()
	{
		return m_ptMax.x - m_ptMin.x;
	}

	public double YLen()
	{
		return m_ptMax.y - m_ptMin.y;
	}

	boolean IsRectIn(GExtents ext, double dFuzz)
	{
		return (ext.m_ptMin.x >= m_ptMin.x - dFuzz && ext.m_ptMax.x <= m_ptMax.x + dFuzz
				&& ext.m_ptMin.y >= m_ptMin.y - dFuzz && ext.m_ptMax.y <= m_ptMax.y + dFuzz);
	}

	/**
	 * Returns true when ext lies wholly beyond one side of this box by more than dFuzz, that is,
	 * when the two boxes are apart.
	 */
	boolean IsIntersect(GExtents ext, double dFuzz)
	{
		return (ext.m_ptMax.x < m_ptMin.x - dFuzz || ext.m_ptMin.x > m_ptMax.x + dFuzz
				|| ext.m_ptMax.y < m_ptMin.y - dFuzz || ext.m_ptMin.y > m_ptMax.y + dFuzz);
	}

	/**
	 * Clips x and y to the overlap and leaves z untouched; boxes that do not overlap leave min
	 * above max.
	 */
	void Intersect(GExtents rect)
	{
		m_ptMin.x = Math.max(m_ptMin.x, rect.m_ptMin.x);
		m_ptMax.x = Math.min(m_ptMax.x, rect.m_ptMax.x);
		m_ptMin.y = Math.max(m_ptMin.y, rect.m_ptMin.y);
		m_ptMax.y = Math.min(m_ptMax.y, rect.m_ptMax.y);
	}

	/**
	 * Grows x and y to cover rect, and z is not changed.
	 */
	void Union(GExtents rect)
	{
		m_ptMin.x = Math.min(m_ptMin.x, rect.m_ptMin.x);
		m_ptMax.x = Math.max(m_ptMax.x, rect.m_ptMax.x);
		m_ptMin.y = Math.min(m_ptMin.y, rect.m_ptMin.y);
		m_ptMax.y = Math.max(m_ptMax.y, rect.m_ptMax.y);
	}

	public Point3d getCenter()
	{
		return GGeFunc.MidPoint(m_ptMin, m_ptMax);
	}

	public boolean isPointIn(Point3d ptOn)
	{
		// Min edges are inclusive. The max x and max y edges are inclusive too.
		return (ptOn.x >= m_ptMin.x && ptOn.x <= m_ptMax.x
				&& ptOn.y >= m_ptMin.y && ptOn.y <= m_ptMax.y);
	}
}
