/*
 * Holds one annotation for a drawing and paints it onto a MemDrawDC canvas. It can be a plain text
 * label (type 0), a labelled segment with a dot at its start and an arrowhead at its end (type 1),
 * or a distance measurement whose line is pushed sideways away from the measured points (type 2).
 * Geometry is stored in drawing coordinates, and draw converts it to screen pixels through
 * TransformCoord, choosing its branch by m_nType. Both line types leave a gap in the screen line
 * as wide as the label, fill that gap with a light grey box via drawRect, and lay the text along a
 * path from createTextPath. hitTest reads m_ptText, which a type 2 dimension only gets once draw
 * has run.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

class GDimension
{
	int m_nType = 0; // 0: only text, 1: dimension between, 2: dimension of distance
	String m_sInfo = null;
	Point3d m_ptText = null;
	Point3d m_ptStart = null;
	Point3d m_ptEnd = null;
	Vector3d m_vTextDir = null; // for distance dimension
	/**
	 * Sideways offset of a type 2 dimension line from the measured points, in the units of
	 * m_vTextDir; draw adds m_dAddLen to it.
	 */
	double m_dPixLen = 400;
	double m_dAddLen = 0;
	boolean m_bRotate = false; // false: text on left-right direction, true: text on up-down direction


	/**
	 * The label is the measured length, and the text position is left for draw to compute.
	 */
	GDimension(Point3d ptS, Point3d ptE, Vector3d vText)
	{
		set(ptS, ptE, vText);
		m_nType = 2;
	}

	GDimension(Point3d pt, String s)
	{
		m_ptText = new Point3d(pt);
		m_sInfo = new String(s);
		m_nType = 0;
	}

	/**
	 * Only the segment's end points are copied from seg; pt is used for hit testing, while draw
	 * places the text along the segment itself.
	 */
	GDimension(Point3d pt, String s, GSPathSeg seg, boolean bRotate)
	{
		m_ptStart = new Point3d(seg.m_ptStart);
		m_ptEnd = new Point3d(seg.m_ptEnd);
		m_ptText = new Point3d(pt);
		m_sInfo = new String(s);
		m_nType = 1;
		m_bRotate = bRotate;
	}

	// set paras without text pos
	void set(Point3d ptS, Point3d ptE, Vector3d vText)
	{
		m_ptStart = new Point3d(ptS);
		m_ptEnd = new Point3d(ptE);
		m_vTextDir = new Vector3d(vText);
		// Rounds to a whole number, e.g. a distance of 1234.6 gives the label "1235".
		m_sInfo = String.format("%.0f", m_ptStart.distanceTo(m_ptEnd));
	}

	/**
	 * Builds a band of height nHeight centred on the screen segment ptS-ptE by offsetting each end
	 * by half the height both ways along the unit normal vPer. It outlines the band with
	 * paintLine, then fills the same quad in light grey so the label sits on a plain background.
	 */
	void drawRect(MemDrawDC mView, Point ptS, Point ptE, int nHeight, Vector3d vPer, Paint paintLine)
	{
		Point ptt1 = new Point((int)(ptS.x - vPer.x * nHeight / 2), (int)(ptS.y - vPer.y * nHeight / 2));
		Point ptt2 = new Point((int)(ptS.x + vPer.x * nHeight / 2), (int)(ptS.y + vPer.y * nHeight / 2));
		Point ptt4 = new Point((int)(ptE.x - vPer.x * nHeight / 2), (int)(ptE.y - vPer.y * nHeight / 2));
		Point ptt3 = new Point((int)(ptE.x + vPer.x * nHeight / 2), (int)(ptE.y + vPer.y * nHeight / 2));
		// draw rect of text backgound
		mView.mCanvas.drawLine(
				(float)ptt1.x, (float)ptt1.y,
				(float)ptt2.x, (float)ptt2.y, paintLine);
		mView.mCanvas.drawLine(
				(float)ptt2.x, (float)ptt2.y,
				(float)ptt3.x, (float)ptt3.y, paintLine);
		mView.mCanvas.drawLine(
				(float)ptt3.x, (float)ptt3.y,
				(float)ptt4.x, (float)ptt4.y, paintLine);
		mView.mCanvas.drawLine(
				(float)ptt4.x, (float)ptt4.y,
				(float)ptt1.x, (float)ptt1.y, paintLine);
		Path path = new Path(); //创建Path
		path.moveTo(ptt1.x,ptt1.y);
		path.lineTo(ptt2.x,ptt2.y);
		path.lineTo(ptt3.x,ptt3.y);
		path.lineTo(ptt4.x,ptt4.y);
		path.lineTo(ptt1.x,ptt1.y);
		//创建画笔
		Paint p=new Paint();
		p.setColor(Color.rgb(225,225,225));//设置画笔颜色为浅灰色
		mView.mCanvas.drawPath(path, p);
	}

	public void draw(MemDrawDC mView, TransformCoord mTrans, boolean bCurrent)
	{
		Point ptMin = new Point();
		if (m_nType != 2)
			mTrans.TransformPt(m_ptText.x, m_ptText.y, ptMin);
		// Text size in pixels falls as the pixel length grows, e.g. a pixel length of 2 gives
		// 180/2 + 2 = 92.
		float fTextHeight = (float)((180.0) / (mView.m_Trans.GetPixelLength())) +2;
		Paint paintText = new Paint(mView.mPaintText);
		paintText.setTextAlign(Paint.Align.CENTER);
		Paint paintLine = new Paint(mView.mPaint);

		int nColorCurTextColor = Preference.g_nColorDimText;
		int nColorCurLineColor = Preference.g_nColorDimLine;
		if (bCurrent)
		{
			nColorCurTextColor = Preference.g_nColorCurrent;
			nColorCurLineColor = Preference.g_nColorCurrent;
		}
		paintText.setColor(nColorCurTextColor);
		paintText.setTextSize(fTextHeight);
		paintLine.setColor(nColorCurLineColor);
		if (m_nType == 0)
		{
			mView.mCanvas.drawText(m_sInfo, (float)ptMin.x, (float)ptMin.y, paintText);
		}
		else if (m_nType == 1)
		{
			Point pt1 = new Point();
			Point pt2 = new Point();
			Point pt3 = new Point();
			mTrans.TransformPt(m_ptStart.x, m_ptStart.y, pt1);
			mTrans.TransformPt(m_ptEnd.x, m_ptEnd.y, pt2);

			paintLine.setStrokeWidth(0);

			// Measures the label at a size 3 larger than the drawn size, so the gap and the
			// background box get a small margin, then restores the size on the shared paint.
			mView.mPaintText.setTextSize(3 + fTextHeight);
			Rect bounds = new Rect();
			mView.mPaintText.getTextBounds(m_sInfo, 0, m_sInfo.length(), bounds);
			mView.mPaintText.setTextSize(fTextHeight);

			double dLen = Math.sqrt((pt1.x - pt2.x)*(pt1.x - pt2.x) + (pt1.y - pt2.y)*(pt1.y - pt2.y));
			// This is half of what is left of the screen line after the label width. For a 300 px
			// line and a 100 px label, dDist is 100, so the lines cover 0-100 and 200-300 from pt1
			// and the label fills the middle.
			double dDist = (dLen - bounds.width()) / 2;
			Vector3d vDir = new Vector3d(pt2.x - pt1.x, pt2.y - pt1.y, 0).normalize();
			Vector3d vPer = vDir.perpVector();
			Point ptS = new Point((int)(pt1.x + vDir.x * dDist),
					(int)(pt1.y + vDir.y * dDist));
			Point ptE = new Point((int)(pt2.x - vDir.x * dDist),
					(int)(pt2.y - vDir.y * dDist));

			mView.mCanvas.drawLine(pt1.x, pt1.y, ptS.x, ptS.y, paintLine);
			mView.mCanvas.drawLine(pt2.x, pt2.y, ptE.x, ptE.y, paintLine);
			// draw rect of text backgound
			drawRect(mView, ptS, ptE, bounds.height(), vPer, paintLine);
			// draw text
			Path pp = createTextPath(m_sInfo, mView.mPaintText, ptS, ptE, m_bRotate);
			mView.mPaintText.setTextAlign(Paint.Align.CENTER);
			// The vertical offset of 0.4 times the text height drops the baseline below the path,
			// so the text sits roughly centred in the grey box.
			mView.mCanvas.drawTextOnPath(m_sInfo, pp, 0, (bounds.height() - bounds.height() * 0.2F) / 2.0F, paintText);
			// draw start point and end arrow
			paintLine.setStrokeWidth(6);
			mView.mCanvas.drawPoint(pt1.x, pt1.y, paintLine);
			paintLine.setStrokeWidth(0);
			// The arrowhead is sized in drawing units. Its base point lies 300 back from m_ptEnd
			// along the screen direction, with wings 150 either side; each wing is converted to
			// screen and joined to pt2, reusing pt1 and pt3 as outputs.
			dDist = 300;
			Point3d ptTemp = m_ptEnd.subtract(vDir.scale(dDist));
			Point3d ptTemp1 = ptTemp.plus(vPer.scale(dDist/2));
			Point3d ptTemp2 = ptTemp.subtract(vPer.scale(dDist/2));
			mTrans.TransformPt(ptTemp1.x, ptTemp1.y, pt1);
			mTrans.TransformPt(ptTemp2.x, ptTemp2.y, pt3);
			mView.mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paintLine);
			mView.mCanvas.drawLine(pt3.x, pt3.y, pt2.x, pt2.y, paintLine);
		}
		else if (m_nType == 2)
		{
			// Both ends are pushed along m_vTextDir by the same offset. The midpoint, shifted the
			// same way, becomes m_ptText, which hitTest later reads.
			double dPixLen = m_dPixLen + m_dAddLen;
			Point3d pt1 = m_ptStart.plus(m_vTextDir.scale(dPixLen));
			Point3d pt2 = m_ptEnd.plus(m_vTextDir.scale(dPixLen));
			Point3d ptMid = GGeFunc.MidPoint(m_ptStart, m_ptEnd);
			m_ptText = ptMid.plus(m_vTextDir.scale(dPixLen));
			mView.mPaintText.setTextSize(3 + fTextHeight);
			Rect bounds = new Rect();
			mView.mPaintText.getTextBounds(m_sInfo, 0, m_sInfo.length(), bounds);
			mView.mPaintText.setTextSize(fTextHeight);
			Point ptt1 = new Point();
			Point ptt2 = new Point();
			Point ptt3 = new Point();
			Point ptt4 = new Point();
			mTrans.TransformPt(m_ptStart.x, m_ptStart.y, ptt1);
			mTrans.TransformPt(m_ptEnd.x, m_ptEnd.y, ptt2);
			mTrans.TransformPt(pt1.x, pt1.y, ptt3);
			mTrans.TransformPt(pt2.x, pt2.y, ptt4);

			paintLine.setStrokeWidth(0);

			// Extension lines run from each measured point out to the offset dimension line.
			mView.mCanvas.drawLine(ptt1.x, ptt1.y, ptt3.x, ptt3.y, paintLine);
			mView.mCanvas.drawLine(ptt2.x, ptt2.y, ptt4.x, ptt4.y, paintLine);

			// draw text
			mView.mPaintText.setTextAlign(Paint.Align.CENTER);
			double dLen = Math.sqrt((ptt3.x - ptt4.x)*(ptt3.x - ptt4.x) + (ptt3.y - ptt4.y)*(ptt3.y - ptt4.y));
			double dDist = (dLen - bounds.width()) / 2;
			Vector3d vDir = new Vector3d(ptt4.x - ptt3.x, ptt4.y - ptt3.y, 0).normalize();
			Vector3d vPer = vDir.perpVector();
			Point ptS = new Point((int)(ptt3.x + vDir.x * dDist),
					(int)(ptt3.y + vDir.y * dDist));
			Point ptE = new Point((int)(ptt4.x - vDir.x * dDist),
					(int)(ptt4.y - vDir.y * dDist));

			mView.mCanvas.drawLine(ptt3.x, ptt3.y, ptS.x, ptS.y, paintLine);
			mView.mCanvas.drawLine(ptt4.x, ptt4.y, ptE.x, ptE.y, paintLine);

			drawRect(mView, ptS, ptE, bounds.height(), vPer, paintLine);

			// The full offset line is passed rather than the gap ends, so a label wider than the
			// line stretches the path around the offset ends.
			Path pp = createTextPath(m_sInfo, mView.mPaintText, ptt3, ptt4, m_bRotate);
			mView.mCanvas.drawTextOnPath(m_sInfo, pp, 0, (bounds.height() - bounds.height() * 0.2F) / 2.0F, paintText);
		}
	}

	/**
	 * Returns a straight path for drawTextOnPath, ordered so the text reads left to right, or top
	 * to bottom on screen when bRotate is set. The two Point arguments are changed in place when
	 * the text does not fit.
	 */
	Path createTextPath(String sText, Paint paint, Point ptt3, Point ptt4, boolean bRotate)
	{
		Path pp = new Path();
		float[] widths = new float[m_sInfo.length()]; //计算每个文字的宽度
		int n = paint.getTextWidths(m_sInfo, widths);
		double dTotal = 0;
		for (int i=0; i < n; i++)
			dTotal += widths[i];
		// check if need extend the start-end points
		double dLen = Math.sqrt((ptt3.x - ptt4.x)*(ptt3.x - ptt4.x) + (ptt3.y - ptt4.y)*(ptt3.y - ptt4.y));
		// When the summed glyph widths exceed the segment, each end is pushed out by the full text
		// width; e.g. a 50 px segment with 80 px of text becomes 210 px long. The int fields
		// truncate the double offsets.
		if (dTotal > dLen)
		{
			Vector3d vDir = new Vector3d(ptt4.x - ptt3.x, ptt4.y - ptt3.y, 0);
			if (dLen > 0)
				vDir = vDir.scale(dTotal / dLen);
			else
				vDir = vDir.normalize().scale(dTotal);
			ptt3.x -= vDir.x;
			ptt3.y -= vDir.y;
			ptt4.x += vDir.x;
			ptt4.y += vDir.y;
		}
		if (!bRotate)
		{ // make text on left-right direction
			if (ptt3.x < ptt4.x)
			{
				pp.moveTo(ptt3.x, ptt3.y);
				pp.lineTo(ptt4.x, ptt4.y);
			}
			else if (ptt3.x > ptt4.x)
			{
				pp.moveTo(ptt4.x, ptt4.y);
				pp.lineTo(ptt3.x, ptt3.y);
			}
			else if (ptt3.y < ptt4.y)
			{ // x same
				pp.moveTo(ptt4.x, ptt4.y);
				pp.lineTo(ptt3.x, ptt3.y);
			}
			else
			{
				pp.moveTo(ptt3.x, ptt3.y);
				pp.lineTo(ptt4.x, ptt4.y);
			}
		}
		else
		{ // make text on up-down direction
			// If both ends coincide while bRotate is set, no branch matches and the path stays
			// empty.
			if (ptt3.y < ptt4.y)
			{
				pp.moveTo(ptt3.x, ptt3.y);
				pp.lineTo(ptt4.x, ptt4.y);
			}
			else if (ptt3.y > ptt4.y)
			{
				pp.moveTo(ptt4.x, ptt4.y);
				pp.lineTo(ptt3.x, ptt3.y);
			}
			else if (ptt3.x < ptt4.x)
			{ // make text on left-right direction
				pp.moveTo(ptt3.x, ptt3.y);
				pp.lineTo(ptt4.x, ptt4.y);
			}
			else if (ptt3.x > ptt4.x)
			{
				pp.moveTo(ptt4.x, ptt4.y);
				pp.lineTo(ptt3.x, ptt3.y);
			}
		}
		return pp;
	}

	public boolean hitTest(Point3d ptCoord, double dTol)
	{
		// Type 0 and type 2 are hit only near m_ptText, while type 1 also counts any point within
		// dTol of its segment.
		return (m_ptText.distanceTo(ptCoord) < dTol
				|| (m_nType == 1 && GGeFunc.IsPointOnLineSeg(ptCoord, m_ptStart, m_ptEnd, dTol)));
	}

	/**
	 * Takes effect on the next draw of a type 2 dimension, where the two values are summed.
	 */
	public void setPixlen(double nPix, double dAddLen) {
		m_dPixLen = nPix;
		m_dAddLen = dAddLen;
	}
}
