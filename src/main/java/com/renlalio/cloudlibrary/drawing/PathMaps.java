/*
 * Holds one drawn entry in integer coordinates, either a segment from ptStart to ptEnd or a text
 * label anchored at ptStart. hitTest scores a touch point against it and returns a SelectNode
 * whose mode tells which part was hit. The nested Item, Paths and Graffiti classes are
 * public-field holders for a list of items, an image size and freehand paths.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class PathMaps {
	public Point ptStart;
	public Point ptEnd;
	/**
	 * 1 marks a label-only entry placed at ptStart. Any other value makes hitTest treat the entry
	 * as a segment.
	 */
	public int isOnlyLabel; 
	public String  label;
	public Boolean m_bCurrent=false;
	public PathMaps()
	{
		ptStart = new Point();
		ptEnd   = new Point();
		ptEnd.x     = ptEnd.y	  = 0;
		ptStart.x = ptStart.y = 0;
		isOnlyLabel = 0;
		label = "";
	}
	public PathMaps(int sX, int sY, int eX, int eY)
	{
		ptStart = new Point(sX, sY);
		ptEnd   = new Point(eX, eY);
		isOnlyLabel = 0;
		label = "";
	}
	/**
	 * Keeps the given Point objects themselves, so later changes to them also move this entry.
	 */
	public PathMaps(Point ptS, Point ptE) {
		this.ptStart = ptS;
		this.ptEnd   = ptE;
		isOnlyLabel = 0;
		label = "";
	}

	/**
	 * Mode 1 means the label or the segment body, 2 the start point and 3 the end point. The
	 * distance goes into the SelectNode, and null means nothing lay within dTol.
	 */
	public SelectNode hitTest(Point3d ptCoord, double dTol)
	{
		Point3d ptS,ptE;
		ptS=new Point3d(ptStart.x,ptStart.y,0);
		ptE=new Point3d(ptEnd.x,ptEnd.y,0);
		if (isOnlyLabel==1){ //only label
			// The label box is measured at text size 50 and centred on ptStart. For example, a 100
			// by 40 label with dTol 10 accepts points up to 55 away horizontally and 25 away
			// vertically.
			Paint mPaintText = new Paint();
			mPaintText.setTextSize(50);	
			Rect textDims = new Rect();
			mPaintText.getTextBounds(label,0, label.length(), textDims);	
			double dWid=textDims.width();
			double dHeight=textDims.height();
			if (Math.abs(ptS.getX() - ptCoord.getX()) < (dWid+dTol)/2.0
				&&  Math.abs(ptS.getY() - ptCoord.getY()) < (dHeight+dTol)/2.0)
			{
				double dDist = Math.min(Math.abs(Math.abs(ptS.getX() - ptCoord.getX()) - dWid),
											    Math.abs(Math.abs(ptS.getY() - ptCoord.getY()) - dHeight));
				
				SelectNode pSel = new SelectNode(1, dDist);
				return pSel;
			} 						
		}
		else {
			double dDistS = ptS.distanceTo2D(ptCoord);
			double dDistE = ptE.distanceTo2D(ptCoord);
			// When both ends are within tolerance the nearer one wins, and a tie goes to the start
			// point.
			if (dDistS < dTol) {
				if (dDistS <= dDistE) {
					SelectNode pSel = new SelectNode(2, dDistS);
					return pSel;
				} else if (dDistE < dDistS) {
					SelectNode pSel = new SelectNode(3, dDistE);
					return pSel;
				}
			} else if (dDistE < dTol) {
				SelectNode pSel = new SelectNode(3, dDistE);
				return pSel;
			}
			// Reached only when neither endpoint is within dTol. The distance to the projected
			// point becomes the score.
			if (GGeFunc.IsPointOnLineSeg(ptCoord, ptS, ptE, dTol)) {
				Point3d ptPrj = new Point3d();
				double dDist = GGeFunc.ProjectToLine(ptCoord, ptS, ptE, ptPrj);
				SelectNode pSel = new SelectNode(1, dDist);
				return pSel;
			}			
		}	
		return null;
	}
	
	public static class Item {				
		public int startX;
		public int startY;
		public int endX;
		public int endY;
		public String type;
		public String text;
		public boolean rotate = false;
	}
	
	public static class Paths{
		String version="2";
		int imagew;
		int imageh;
		public List<Item> items;
		public Graffiti graffiti;
		
		public List<Item> getItems() {
			return items;
		}
		public void setItems(List<Item> items) {
			this.items = items;
		}
		
	}
	public static class Graffiti{
		public List<TuyaPath> tt;
	}
}
