/*
 * Represents a closed region bounded by an ordered list of path segments, lines or arcs, whose
 * ends meet one after another. GetCellSplitPoints chains the segments into one outline of points,
 * flipping each to follow on from the last point and dividing arcs into pieces, and IsPointInCell
 * and CellArea work on that outline. GetCellPoly builds a closed polyline by the same end
 * matching, and Remap points segments' left or right cell references at this cell.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class GSCell
{
	ArrayList<GSPathSeg> m_lstSeg = new ArrayList<GSPathSeg>();

	GSCell()
	{
	}
	
	GSCell(ArrayList<GSPathSeg> lstSeg)
	{
		// Only the list is copied; the segment objects are shared with the caller.
		m_lstSeg.addAll(lstSeg);
	}
	
	/*****************************************************************************
	FUNCTION	  : CCELL :: IsPointInCell.
	DESCRIPTION	  : 点是否在cell中
	*****************************************************************************/	
	boolean IsPointInCell(Point3d point, double dPrecision)
	{
		ArrayList<Point3d> lstPt = new ArrayList<Point3d>();
		GetCellSplitPoints(lstPt, 16);
		
		// The outline may end on its start point; that closing duplicate, within 1.0 unit, is
		// dropped before the containment test.
		if ((lstPt.size() > 0) && (lstPt.get(0).distanceTo(lstPt.get(lstPt.size()-1)) < 1.0))
			lstPt.remove(lstPt.size()-1);
		
		return GGeFunc.IsPointIn(lstPt, point, dPrecision) > 0;
	}
	
	double  CellArea()
	{
		ArrayList<Point3d> lstPt = new ArrayList<Point3d>();
		GetCellSplitPoints(lstPt, 16);
		return GGeFunc.Zllarea(lstPt)/1000000;
	}
	
	GPolyline GetCellPoly(double dPrecision)
	{
		int nNum = m_lstSeg.size();
		GPolyline pl = new GPolyline(nNum+1);
		
		// Needs at least two segments; the first one's direction is chosen by which of its ends
		// touches the second segment within dPrecision.
		GSPathSeg pWall0 = m_lstSeg.get(0);
		GSPathSeg pWall1 = m_lstSeg.get(1);
		
		Point3d ptS1 = pWall0.m_ptStart;
		Point3d ptE1 = pWall0.m_ptEnd;
		Point3d ptS2 = pWall1.m_ptStart;
		Point3d ptE2 = pWall1.m_ptEnd;
		
		Point3d ptCur;
		
		if ((ptS1.distanceTo(ptS2) < dPrecision) || (ptS1.distanceTo(ptE2) < dPrecision))
		{
			// false walks this segment end to start, leaving ptCur at its start; the loop passes
			// true when a segment's start meets ptCur, so ptCur always moves to the far end.
			pWall0.AddPointToPline(pl, 0, false);
			ptCur = ptS1;
		}
		else
		{
			assert ptE1.distanceTo(ptS2) < dPrecision || ptE1.distanceTo(ptE2) < dPrecision;
			pWall0.AddPointToPline(pl, 0, true);
			ptCur = ptE1;
		}
		
		for (int i=1; i<nNum; ++i)
		{
			GSPathSeg pWall1x = m_lstSeg.get(i);
			ptS2 = pWall1x.m_ptStart;
			ptE2 = pWall1x.m_ptEnd;
			
			if (ptS2.distanceTo(ptCur) < dPrecision)
			{
				pWall1x.AddPointToPline(pl, i, true);
				ptCur = ptE2;
			}
			else
			{
				// The assert only runs when assertions are enabled; otherwise a segment that does
				// not touch ptCur is still added reversed.
				assert ptE2.distanceTo(ptCur) < dPrecision;
				pWall1x.AddPointToPline(pl, i, false);
				ptCur = ptS2;
			}
		}
		pl.setClosed(true);
		pl.Optmize();
		
		// Fewer than two vertices after Optmize gives null, so callers must check the result.
		if (pl.numVerts() < 2)
			pl = null;
		
		return pl;
	}
	
	/*******************************************************************************
	FUNCTION	  : CCELL::GetCellSplitPoints
	DESCRIPTION   : 取得cell的外观点.曲线按nDivide等分逼近
	*******************************************************************************/
	void GetCellSplitPoints(ArrayList<Point3d> lstPt, int nDivide)
	{
		lstPt.clear();
		for (int i=0; i<m_lstSeg.size(); ++i)
		{
			GSPathSeg pSeg = m_lstSeg.get(i);
			
			int nLen = lstPt.size();
			// A first line adds both ends; a later line adds only the end farther from the last
			// point, the nearer end being taken as shared.
			if (pSeg.m_bIsLine)
			{
				if(nLen > 0)
				{
					double dDist1 = lstPt.get(nLen-1).distanceTo(pSeg.m_ptStart);
					double dDist2 = lstPt.get(nLen-1).distanceTo(pSeg.m_ptEnd);
					if(dDist1 < dDist2)
						lstPt.add(new Point3d(pSeg.m_ptEnd));
					else
						lstPt.add(new Point3d(pSeg.m_ptStart));
				}
				else
				{
					lstPt.add(new Point3d(pSeg.m_ptStart));
					lstPt.add(new Point3d(pSeg.m_ptEnd));
				}
			}
			else
			{
				ArrayList<Point3d> lstPts = new ArrayList<Point3d>();
				pSeg.GetSplitPoints(lstPts, nDivide);

				if (nLen == 0)
					lstPt.addAll(lstPts);
				else
				{
					double dDist1 = lstPt.get(nLen-1).distanceTo(lstPts.get(0));
					double dDist2 = lstPt.get(nLen-1).distanceTo(lstPts.get(lstPts.size()-1));
					// An arc whose start is nearer the last point is added in order, else in
					// reverse; either way its shared end point is skipped.
					if(dDist1 < dDist2)
					{
						for (int ii = 1; ii < lstPts.size(); ii++)	//第一点的数据是重复的,所以从1开始
							lstPt.add(new Point3d(lstPts.get(ii)));
					}
					else
					{
						for (int ii = lstPts.size()-2; ii >= 0; --ii)
							lstPt.add(new Point3d(lstPts.get(ii)));
					}
				}
			}
		}
	}
	
	public void Remap(GSCell pCell)
	{
		for (int i=0; i<m_lstSeg.size(); ++i)
		{
			GSPathSeg pSeg = m_lstSeg.get(i);
			// Only one side changes per segment: if both sides held pCell, only m_pLCell is
			// redirected.
			if (pSeg.m_pLCell == pCell)
				pSeg.m_pLCell = this;
			else if (pSeg.m_pRCell == pCell)
				pSeg.m_pRCell = this;
		}
	}
}
