/*
 * Cuts a closed polyline into rectangles and leftover pieces. SplitPolyline works through a queue
 * of pieces: FindAS lists corners whose turn is too large, the sort picks one,
 * GetNearestIntersectPt casts right-angle rays from it to where the outline is hit, and BreakPline
 * cuts the piece there into two that are queued again. Pieces of four vertices with no such corner
 * go to lstRect; others that cannot be cut go to lstElse.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class GSplitPline
{
	static void FindAS(GPolyline pl, ArrayList<AngleStruct> lstAS
		, boolean[] bIsLeft)
	{
		// getInOutPoint sets bIsLeft[0], which fixes the sign used to measure each turn.
		Point2d pt = new Point2d();
		bIsLeft[0] = false;
		pl.getInOutPoint(pt, bIsLeft, true);
		
		ArrayList<GSSeg> lstSeg = new ArrayList<GSSeg>();
		pl.CollectSegs(lstSeg);
		
		// Starting from the last segment pairs it with segment 0, so the AngleStruct for index i
		// describes the turn from segment i-1 into segment i.
		GSSeg pSeg1 = (GSSeg) lstSeg.get(lstSeg.size() - 1); //起点
		double dAngle1 = pSeg1.GetAngle(true);
		double dLen1 = pSeg1.length();
		
		for (int i = 0; i < lstSeg.size(); ++i)
		{
			GSSeg pSeg2 = (GSSeg) lstSeg.get((int)i);
			double dAngle2 = pSeg2.GetAngle(true);
			
			double dAng;
			if (bIsLeft[0])
				dAng = dAngle2 - dAngle1;
			else
				dAng = dAngle1 - dAngle2;
			
			// With bIsLeft true, a turn of -π/2 wraps to 3π/2 and is kept, while +π/2 is below π/2
			// + 0.1 and is not; a straight run gives 0.
			if (dAng < -0.01)
				dAng += Math.PI * 2.0;
			
			double dLen2 = pSeg2.length();
			
			if ((dAng - Math.PI / 2.0) > 0.1)
			{
				lstAS.add(new AngleStruct(i, dAng, dLen1, dLen2, dAngle1, dAngle2));
			}
			
			//下一个
			dAngle1 = dAngle2;
			dLen1 = dLen2;
		}
	}
	
	//获取交点..最后一个参数指明是否获取距离起点近的点
	static boolean GetNearestIntersectPt(AngleStruct pAS, boolean bIsLeft
		, GPolyline pl, Point3d ptResult, boolean bFirstShort)
	{
		Point3d pt = new Point3d();
		pl.getPointAt(pAS.m_nIndex, pt);
		
		double dMin = 1e8;
		double dMax = 1.0;
		
		int nNum = pl.numVerts();
		boolean bFind = false;
		
		// n is the number of quarter turns in the corner angle; for m_dAngle 3π/2, n is 3 and,
		// with bIsLeft true, the rays point along the incoming direction rotated by +π/2, 0 and
		// -π/2.
		int n = (int) ((pAS.m_dAngle * 2.0 + 0.001) / Math.PI);
		double dAngle = Math.PI + pAS.m_dAngle1;
		for (int i = 1; i <= n; ++i)
		{
			if (bIsLeft)
				dAngle -= Math.PI / 2.0;
			else
				dAngle += Math.PI / 2.0;
			
			Matrix3d mat = new Matrix3d();
			mat.setToRotation(dAngle, Vector3d.kZAxis);
			Vector3d vXDir = new Vector3d(1, 0, 0);
			
			vXDir.transformBy(mat);
			// The segment runs 1e8 units from the corner vertex so it reaches across the outline.
			GSSeg seg = new GSSeg(pt, pt.plus(vXDir.scale(1e8)));
			
			ArrayList<Point3d> pts = new ArrayList<Point3d>();
			if (pl.intersectWith(seg, pts, true))
			{
				for (int ii = 0; ii < pts.size(); ++ii)
				{
					Point3d pt1 = pts.get(ii);
					
					// Hits at the corner vertex or its two neighbours are skipped, since the rays
					// start there and run along the adjacent edges.
					int nIndex1 = pl.findAtNode(new Point2d(pt1.x,pt1.y), 0.01);
					if ((nIndex1 >= 0)
						&& ((nIndex1 == (pAS.m_nIndex + 1) % nNum)
						|| ((nIndex1 + 1) % nNum == pAS.m_nIndex)
						|| nIndex1 == pAS.m_nIndex))
					{
						continue;
					}
					
					double dDist = pt1.distanceTo(pt);
					// The nearest hit is kept when bFirstShort, else the farthest beyond 1.0;
					// bFind stays false if every hit was skipped.
					if (bFirstShort)
					{
						if (dDist < dMin)
						{
							dMin = dDist;
							ptResult.set(pt1);
							bFind = true;
						}
					}
					else
					{
						if (dDist > dMax)
						{
							dMax = dDist;
							ptResult.set(pt1);
							bFind = true;
						}
					}
				}
			}
		}
		return bFind;
	}
	
	static boolean BreakPline(GPolyline pl, AngleStruct pAS, Point3d ptResult, GPolyline plNew)
	{
		boolean bAtNode = true;
		
		//找到交点所在位置..点/段
		int nIndex = pl.findAtNode(new Point2d(ptResult.x, ptResult.y), 0.01);
		// A hit within 0.01 of a vertex reuses it; otherwise its segment index is found and the
		// point is inserted as a new vertex. If neither matches, pl is left unchanged and false is
		// returned.
		if (nIndex == -1)//在中部..不在节点位置
		{
			bAtNode = false;
			nIndex = pl.findAtSeg(new Point2d(ptResult.x, ptResult.y), 0.01);
		}
		
		if (nIndex == -1)
		{
			return false;
		}
		
		int nNum = pl.numVerts();
		int n = 0;
		
		// Unwrapping past the corner lets one forward loop walk round the ring. Example: 6
		// vertices, corner 4, hit on segment 1 gives index 7, plNew gets vertices 4, 5, 0, 1 and
		// the hit point, and pl becomes the hit point, 2, 3 and 4.
		if (nIndex < pAS.m_nIndex)
			nIndex += nNum;
		
		// 把nIndex和pAS->m_nIndex中间的节点抄入另一多段线
		Point2d pt2d = new Point2d();
		for (int i = pAS.m_nIndex; i <= nIndex; ++i)
		{
			pl.getPointAt(i % nNum, pt2d);
			
			plNew.addVertexAt(n++, pt2d, 0);
		}
		if (!bAtNode)
		{
			plNew.addVertexAt(n++, new Point2d(ptResult.x, ptResult.y), 0); //插入交点
		}
		plNew.setClosed(true);
		plNew.Optmize();
		
		// 把pl中nIndex到pAS->m_nIndex中间的节点抄入另一多段线
		GPolyline plOrg = new GPolyline(nIndex * 2);
		
		if (nIndex >= nNum)
			nIndex -= nNum;
		
		int nIndex1 = pAS.m_nIndex;
		if (nIndex1 < nIndex)
			nIndex1 += nNum;
		
		n = 0;
		for (int i = nIndex; i <= nIndex1; ++i)
		{
			if ((!bAtNode) && (i == nIndex))
			{
				pt2d.set(ptResult.x, ptResult.y); //插入交点
			}
			else
				pl.getPointAt(i % nNum, pt2d);
			
			plOrg.addVertexAt(n++, pt2d, 0);
		}
		plOrg.setClosed(true);
		plOrg.Optmize();
		
		// pl is replaced in place, so the caller's piece becomes the remaining part.
		pl.copyFrom(plOrg);
		
		return true;
	}

	//nSplitType & 4 决定取距离起点近的交点还是远的交点
	static boolean SplitPolyline(GPolyline pll
		, ArrayList<GPolyline> lstRect
		, ArrayList<GPolyline> lstElse
		, int nSplitType)
	{
		// An open polyline returns false before the output lists are cleared.
		if (!pll.isClosed()) //必须是封闭的
			return false;
		
		ArrayList<GPolyline> lstNeedDeal = new ArrayList<GPolyline>();
		// Works on a clone, so pll is not changed; the queue grows as pieces are cut and nIndex
		// walks it until every piece is handled.
		lstNeedDeal.add(pll.clone());
		
		int nIndex = 0;
		lstElse.clear();
		lstRect.clear();
		
		while (true)
		{
			GPolyline pl = lstNeedDeal.get(nIndex++);
			pl.Optmize();
			int nNum = pl.numVerts();
			
			if (nNum < 4) //无法再次分割
			{
				lstElse.add(pl.clone());
			}
			else
			{
				//弧形输入
				double bulge = 0.0;
				boolean bArc = false;
				for (int i = 0; i < nNum; ++i)
				{
					pl.getBulgeAt(i, bulge);
					if (Math.abs(bulge) > 1e-6)
					{
						lstElse.add(pl.clone());
						bArc = true;
						break;
					}
				}
				
				ArrayList<AngleStruct> lstAS = new ArrayList<AngleStruct>();
				boolean[] bIsLeft = new boolean[1];
				if (!bArc)
					FindAS(pl, lstAS, bIsLeft); //找出角度大的角(内)
				
				if (bArc) //already added to lstElse
				{
				}
				else if (lstAS.size() == 0)//无法再次分割
				{
					// Four vertices with no qualifying corner count as a rectangle; anything else
					// goes to lstElse.
					if (pl.numVerts() == 4)
						lstRect.add(pl.clone());
					else
						lstElse.add(pl.clone());
				}
				else
				{
					Collections.sort(lstAS, new SortCompare(nSplitType));
					
					// The corner sorted last is cut first; with bit 0x04 of nSplitType clear the
					// nearest hit is used, with it set the farthest.
					AngleStruct pAS = lstAS.get(lstAS.size() - 1);
					Point3d ptResult = new Point3d();
					boolean bFind = GetNearestIntersectPt(pAS, bIsLeft[0]
						, pl, ptResult, (nSplitType & 0x04) != 0x04);
					
					GPolyline plNew = new GPolyline(10);
					// A piece that cannot be broken is not queued again and goes into
					// lstElse.
					if (bFind && BreakPline(pl, pAS, ptResult, plNew))
					{
						lstNeedDeal.add(pl.clone());
						
						lstNeedDeal.add(plNew);
					}
					else
						lstElse.add(pl.clone());
				}
			}
			
			if (lstNeedDeal.size() <= nIndex)
				break;
		}
		
		Collections.sort(lstRect, new SortRectCompare(nSplitType));
		return true;
	}
}
