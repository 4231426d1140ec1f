/*
 * A wall segment that can be tied to a door/window (type 1), a column (type 2) or nothing (type
 * 0), with each constructor fixing the type and setting m_nSure to 2 when the referenced element's
 * m_nSurePos is positive. checkOffset tests whether moving an end keeps the segment's direction,
 * and offset then moves the ends and drags the referenced element along. equal matches segments by
 * ends within 1.0 or by a shared reference, and draw paints the stored outline and dimension.
 */
package com.renlalio.cloudlibrary.drawing;

public class GMWallInnerSeg extends GSSeg {
	int m_nType = 0;
	int m_nSure = 0;
	GMDWin m_pRefDWin = null;
	GMColu m_pRefColu = null;
	GMWall m_pWall = null;
	
	GPolyline m_plShape = null;
	GDimension m_pDim = null;
	
	public GMWallInnerSeg(GMWallInnerSeg pSeg) {
		super(pSeg);
		m_pRefColu = pSeg.m_pRefColu;
		m_nType = pSeg.m_nType;
		m_nSure = pSeg.m_nSure;
		m_pWall = pSeg.m_pWall;
		m_pRefDWin = pSeg.m_pRefDWin;
		// The shape and dimension are assigned by reference, so both segments point at the same
		// objects.
		m_plShape = pSeg.m_plShape;
		m_pDim = pSeg.m_pDim;
	}
	GMWallInnerSeg(Point3d ptS, Point3d ptE, GMColu pColu, GMWall pWall) {
		super(ptS, ptE);
		m_pRefColu = pColu;
		m_nType = 2;
		if (pColu != null && pColu.m_nSurePos > 0)
			m_nSure = 2;
		else m_nSure = 0;
	    m_pWall = pWall;
	}
	GMWallInnerSeg(Point3d ptS, Point3d ptE, GMDWin pDWin, GMWall pWall) {
		super(ptS, ptE);
		m_pRefDWin = pDWin;
		m_nType = 1;
		if (pDWin != null && pDWin.m_nSurePos > 0)
			m_nSure = 2;
		else m_nSure = 0;
	   	m_pWall = pWall;
	}
	GMWallInnerSeg(Point3d ptS, Point3d ptE, GMWall pWall) {
		super(ptS, ptE);
		m_nType = 0;
		m_nSure = 0;
		m_pWall = pWall;
	}
	
	
public boolean checkOffset(Vector3d vOffset, int nOffsetType) {
	boolean bRet = true;
	// Segments shorter than 1 pass without any direction test.
	if (length() < 1)
		return true;
	Vector3d vDir = Direct();
	// Bit 1 tests the start; the end is tested only when bit 1 is clear, so type 3 checks the
	// start alone. A move fails when the span left after it projects onto Direct() at no more than
	// 0.1, as when the start reaches or passes the end.
	if ((nOffsetType & 1) == 1) //start
	{
		Vector3d v1;		
		Point3d pt = m_ptStart.plus(vOffset);
		v1 = m_ptEnd.SubPoint(pt);
		if (v1.dotProduct(vDir) > 0.1) {
			;
		} else {
			return false;
		}
	} else if ((nOffsetType & 2) == 2) //end
	{
		Vector3d v1;
		Point3d pt = m_ptEnd.plus(vOffset);
		v1 = pt.SubPoint(m_ptStart);
		if (v1.dotProduct(vDir) > 0.1)
			;
		else {
			return false;
		}
	}
	return bRet;
}


public boolean offset(Vector3d vOffset, int nOffsetType) {
	if ((nOffsetType & 1) == 1) {
		m_ptStart = m_ptStart.plus(vOffset);
	}
	if ((nOffsetType & 2) == 2) {
		m_ptEnd = m_ptEnd.plus(vOffset);
	}
	// Moving both ends (3) shifts the element by the full offset. Moving one end shifts its centre
	// by half, keeping it midway, and a door/window also takes the new length as its width.
	if (m_nType == 1) {
		if (nOffsetType == 3) {
			m_pRefDWin.m_ptPosition = m_pRefDWin.m_ptPosition.plus(vOffset);
			DrawUtil.transformInfo(m_pRefDWin.m_lstInfo, vOffset);
		} else {
			m_pRefDWin.m_ptPosition = m_pRefDWin.m_ptPosition.plus(vOffset
					.scale(0.5));
			DrawUtil.transformInfo(m_pRefDWin.m_lstInfo, vOffset.scale(0.5));
			m_pRefDWin.m_dWidth = length();
			// For kind 8 the corner window's point on this wall follows the moved end: the start
			// for type 1, the end otherwise.
			if (m_pRefDWin.m_DwKind == 8) {
				GMCorWin pCor = m_pRefDWin.m_pRef;
				if (nOffsetType == 1)
				{
					Point3d pt = pCor.getPointAtWall(m_pRefDWin.m_pWall);
					if( pt != null )
						pt.set(m_ptStart);
				}
				else
				{
					Point3d pt = pCor.getPointAtWall(m_pRefDWin.m_pWall);
					if( pt != null )
					pt.set(m_ptEnd);
				}
			}
		}
	} else if (m_nType == 2) {
		if (nOffsetType == 3) {
			m_pRefColu.m_ptPosition = m_pRefColu.m_ptPosition.plus(vOffset);
			DrawUtil.transformInfo(m_pRefColu.m_lstInfo, vOffset);
		} else {
			m_pRefColu.m_ptPosition = m_pRefColu.m_ptPosition.plus(vOffset
					.scale(0.5));
			DrawUtil.transformInfo(m_pRefColu.m_lstInfo, vOffset.scale(0.5));
		}
		// The column's outline points are rebuilt from its new position.
		m_pRefColu.genPolyPt();
	}
	return true;
}

public Point3d midPoint() {
	return GGeFunc.MidPoint(m_ptStart, m_ptEnd);
}

public boolean equal(GMWallInnerSeg seg) {
	boolean bRet = true;
	// A different type or line flag never matches, even with the same ends.
	if (seg.m_nType != m_nType || seg.m_bIsLine != m_bIsLine)
		return false;

	// same end points, in either direction
	if ((seg.m_ptStart.distanceTo(m_ptStart) < 1.0
			&& seg.m_ptEnd.distanceTo(m_ptEnd) < 1.0)
			|| (seg.m_ptStart.distanceTo(m_ptEnd) < 1.0 && seg.m_ptEnd
					.distanceTo(m_ptStart) < 1.0))
		return bRet;

	// otherwise equal only when referring to the same door/window or column
	if (seg.m_nType == 1) {
		// Null references never count as shared.
		if (seg.m_pRefDWin != null && seg.m_pRefDWin == m_pRefDWin)
			return bRet;
	} else if (seg.m_nType == 2) {
		if (seg.m_pRefColu != null && seg.m_pRefColu == m_pRefColu)
			return bRet;
	}
	return false;
}

public void draw(MemDrawDC view, int nColor, int nFill, boolean bCurrent,
		boolean bDrawDim) {
	if (m_plShape != null)
		view.DrawPolyline(m_plShape, nColor, 0.0, nFill);
	if (bDrawDim && m_pDim != null)
		m_pDim.draw(view, view.m_Trans, bCurrent);
}

}
