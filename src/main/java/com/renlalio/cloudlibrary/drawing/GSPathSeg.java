/*
 * A GSSeg that also holds start and end node records and the cells on its left and right. The copy
 * constructor, and so clone, passes only to GSSeg, leaving those references null in the copy.
 */
package com.renlalio.cloudlibrary.drawing;

public class GSPathSeg extends GSSeg
{
	GMSegOnPt		m_pStartNode = null;
	GMSegOnPt		m_pEndNode = null;			//端点,所出的线及端点匹配位置(NodeA or NodeB)
	
	GSCell			m_pLCell = null;		//左边cell引用,如果cell==NULL则不存在
	GSCell			m_pRCell = null;		//右边cell引用
											
	public int		m_nCurSide = 0;		//暂时不考虑

	@Override
	protected GSPathSeg clone()
	{
		GSPathSeg seg = new GSPathSeg(this);
		return seg;
	}
	
	GSPathSeg()
	{
	}
	
	GSPathSeg(Point3d ptS, Point3d ptE)
	{
		super(ptS, ptE);
	}
	
	GSPathSeg(Point3d ptS, Point3d ptE, Point3d ptCen, boolean bIsCW)
	{
		super(ptS, ptE, ptCen, bIsCW);
	}
	
	GSPathSeg(GSPathSeg pSeg)
	{
		super(pSeg);
	}
	
	
}
