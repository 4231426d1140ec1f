/*
 * Holds grid spacing, origin and colour in drawing units and turns them into screen line endpoints
 * for a given scale. GetGridPoints appends points in pairs, each pair one full-width horizontal or
 * full-height vertical line, stepping outward from the origin mapped through TransformCoord. Type
 * 0 hides the grid and produces no points.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class DrawGrid {

	private double m_xGrider = 1000;
	private double m_yGrider = 1000;
	private double m_xGriderOrg = -3000;
	private double m_yGriderOrg = 0;
	private int m_nGriderType = 1; // 1小网格，0不显示
	private int m_nGriderColor = Color.rgb(96, 96, 96);

	DrawGrid() {
	}

	public void SetGrider(int x, int y, int xOrg, int yOrg, int color) {
		m_xGrider = x;
		m_yGrider = y;
		m_xGriderOrg = xOrg;
		m_yGriderOrg = yOrg;
		m_nGriderColor = color;
	}

	public int GetGriderColor() {
		return m_nGriderColor;
	}

	public void SetGriderType(int GriderType) {
		m_nGriderType = GriderType;
	}

	public int GetGriderType() {
		return m_nGriderType;
	}

	public void GetGridPoints(double dPix, Rect rect, TransformCoord trans,
			ArrayList<Point> lstPt) {
		if (m_nGriderType == 0) {
			return;
		}

		// Spacing in pixels, rounded to nearest: 1000 units at dPix 10 gives 100; a zero step
		// would never advance the loops below, so it returns instead.
		int nXPix = (int) (m_xGrider / dPix + 0.5);
		int nYPix = (int) (m_yGrider / dPix + 0.5);
		if (nXPix == 0 || nYPix == 0) {
			return;
		}

		Point ptOrg = new Point();
		trans.TransformPt(m_xGriderOrg, m_yGriderOrg, ptOrg);
		// Only type 1 adds lines; any other nonzero type produces nothing.
		if (m_nGriderType == 1) {
			int y;
			// The first loop walks up from the origin line, inclusive; the second starts one step
			// below it so that line is not added twice. Lines exactly at the edge coordinate 0 are
			// skipped.
			for (y = ptOrg.y; y > 0; y -= nYPix) {
				lstPt.add(new Point(0, y));
				lstPt.add(new Point(rect.right, y));
			}
			for (y = ptOrg.y + nYPix; y < rect.bottom; y += nYPix) {
				lstPt.add(new Point(0, y));
				lstPt.add(new Point(rect.right, y));
			}
			int x;
			for (x = ptOrg.x; x > 0; x -= nXPix) {
				lstPt.add(new Point(x, 0));
				lstPt.add(new Point(x, rect.bottom));
			}
			for (x = ptOrg.x + nXPix; x < rect.right; x += nXPix) {
				lstPt.add(new Point(x, 0));
				lstPt.add(new Point(x, rect.bottom));
			}
		}
	}
}
