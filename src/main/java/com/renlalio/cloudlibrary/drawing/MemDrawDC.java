/*
 * Renders drawing geometry into an off-screen bitmap the size of the screen. Each draw call
 * converts world coordinates to pixel Points through TransformCoord.TransformPt, and converts
 * world lengths to pixels by dividing by GetPixelLength. onDraw clears the bitmap, draws the grid
 * lines, and then hands this object to ModelManager.Draw, which calls back into the Draw* methods.
 * Styled calls save the shared mPaint into mPaintBak, change color, width or style, draw, and
 * restore.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.renlalio.common.YFConfig;

import java.util.ArrayList;

public class MemDrawDC {
	Paint mBitmapPaint = null;
	Bitmap mBitmap = null;
	Canvas mCanvas = null;
	Paint mPaint = null;
	/**
	 * Single save slot for mPaint: a method that saves into it must not call another saving method
	 * before restoring, or the first saved state is overwritten.
	 */
	Paint mPaintBak = null;
	Paint mPaintText = null;
	Path mPath = null;
	int m_nBackColor = -1;

	Bitmap m_bmpHand = null;
	DrawGrid m_Grid;
	TransformCoord m_Trans;
	ModelManager m_Man;

	public void clear() {
		mPath.reset();
		mBitmap.eraseColor(m_nBackColor);
	}

	public void onDraw() {

		mBitmap.eraseColor(m_nBackColor);
		if (m_Man != null) {
			// To draw the grid
			ArrayList<Point> lstPt = new ArrayList<Point>();
			// GetGridPoints fills lstPt with endpoint pairs, so the loop steps by two and needs an
			// even count.
			m_Grid.GetGridPoints(m_Trans.GetPixelLength(), m_Trans.m_rect,
					m_Trans, lstPt);
			mPaintBak.set(mPaint);
			mPaint.setColor(m_Grid.GetGriderColor());
			mPaint.setStrokeWidth(0);
			for (int i = 0; i  < lstPt.size(); i+=2)
				mCanvas.drawLine(lstPt.get(i).x, lstPt.get(i).y,lstPt.get(i+1).x, lstPt.get(i+1).y, mPaint);
			
			mPaint.set(mPaintBak);
		
			m_Man.Draw(this);
		}
	}

	public MemDrawDC(DrawGrid grid, TransformCoord trans, ModelManager man) {
		m_Grid = grid;
		m_Trans = trans;
		m_Man = man;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFFFF00);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.MITER);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		// Default stroke is 1/40 of the shorter screen side in integer pixels, e.g. 1080 gives 27.
		int min = (DrawRoomActivity.screenWidth < DrawRoomActivity.screenHeight) ? DrawRoomActivity.screenWidth
				: DrawRoomActivity.screenHeight;
		mPaint.setStrokeWidth(min / 40);
		try {
			mBitmap = Bitmap.createBitmap(DrawRoomActivity.screenWidth,
					DrawRoomActivity.screenHeight, Bitmap.Config.ARGB_8888);
		} catch (Error e) {
			mBitmap = Bitmap.createBitmap(DrawRoomActivity.screenWidth,
					DrawRoomActivity.screenHeight, Bitmap.Config.RGB_565);
		}
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaintBak = new Paint();
		mPaintText = new Paint();
		mPaintText.setTextAlign(Align.CENTER);
		mPaintText.setTextSize(Preference.g_iTouchTolerence);
		mPaintText.setColor(Color.rgb(0, 255, 0));
	}

	@Override
	protected void finalize() {

	}

	public void DrawLine(double x1, double y1, double x2, double y2) {

		Point pt1 = new Point();
		Point pt2 = new Point();
		m_Trans.TransformPt(x1, y1, pt1);
		m_Trans.TransformPt(x2, y2, pt2);
		 mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
	}

	public void DrawLine(double x1, double y1, double x2, double y2, int nColor,
			double dWid) {
		// World width to pixels, with +0.5 rounding; a width of 0 gives a 0.5-pixel stroke.
		float fWid = (float)(dWid / m_Trans.GetPixelLength() + 0.5);
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		mPaint.setStrokeWidth(fWid);
		DrawLine(x1, y1, x2, y2);
		mPaint.set(mPaintBak);
	}

	/**
	 * pts holds interleaved x,y pairs and nSize counts points, so pts must have at least 2·nSize
	 * values. Point i is read at pts[2i], pts[2i+1], e.g. i=2 reads pts[4] and pts[5].
	 */
	public void DrawPolyline(double[] pts, int nSize) {
		if (nSize < 2)
			return;
		Point pt1 = new Point();
		Point pt2 = new Point();
		m_Trans.TransformPt(pts[0], pts[1], pt1);
		for (int i = 1; i < nSize; i++) {
			m_Trans.TransformPt(pts[i + i], pts[i + i +1], pt2);
		    mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
			pt1.x = pt2.x;
			pt1.y = pt2.y;
		}
	}
	void drawPolyline(ArrayList<Point3d> lstPt,  int nColor,
			double dWid, boolean bFill)
	{
		Path path = new Path();
		Point pt1 = new Point();
		Point pt2 = new Point();
		// Width is clamped to at least one pixel. The list must be non-empty because element 0 is
		// read unconditionally.
		float fWid = (float)(dWid / m_Trans.GetPixelLength() +0.5);
		if(fWid<1)
			fWid = 1;
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		mPaint.setStrokeWidth(fWid);
		m_Trans.TransformPt(lstPt.get(0).x, lstPt.get(0).y, pt1);
		path.moveTo(pt1.x, pt1.y);
		for(int i = 1; i < lstPt.size(); i++)
		{
			m_Trans.TransformPt(lstPt.get(i).x, lstPt.get(i).y, pt2);
			path.lineTo(pt2.x, pt2.y); 
			
		}
		// The path is always closed. When bFill is set, the shape is filled and then outlined in
		// the same color.
		path.close();
		if(bFill)
		{
			mPaint.setColor(nColor);
			mPaint.setStyle(Style.FILL);
			mCanvas.drawPath(path, mPaint);
		}
		mPaint.setStyle(Style.STROKE);
		mCanvas.drawPath(path, mPaint);
		mPaint.set(mPaintBak);
	}
	public void fillPolygon(double[] pts, int nSize, int offset) {
		if (pts == null || nSize == 0)
			return;

		Path path = new Path();
		Point pt1 = new Point();
		Point pt2 = new Point();
		m_Trans.TransformPt(pts[0], pts[1], pt1);
		path.moveTo(pt1.x, pt1.y);
		for (int i = 1; i < nSize; i++) {
			m_Trans.TransformPt(pts[i + i], pts[i + i + 1], pt2);
			path.lineTo(pt2.x, pt2.y);
		}
		// Draws with whatever style mPaint currently has, so the caller sets fill or stroke first.
		mCanvas.drawPath(path, mPaint);
	}

	public void DrawPolyline(double[] pts, int nSize, int nColor, int bFill) {
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		if (bFill == 1) {
			mPaint.setStyle(Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(0);
			fillPolygon(pts, nSize, 0);
		} else {
			DrawPolyline(pts, nSize);
		}
		mPaint.set(mPaintBak);
	}

	public void DrawPolyline(GPolyline pl, int nColor, double dWid, int nFill) {
		if (pl == null)
			return;

		if (pl.m_lstPt.size() < 2)
			return;
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		mPaint.setStrokeWidth((float)(dWid / m_Trans.GetPixelLength()));
		if (nFill == 1) {
			mPaint.setStyle(Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(0);
			Path path = new Path();
			Point pt1 = new Point();
			Point pt2 = new Point();
			m_Trans.TransformPt(pl.m_lstPt.get(0).x,
					pl.m_lstPt.get(0).y, pt1);
			path.moveTo(pt1.x, pt1.y);
			for (int i = 1; i < pl.m_lstPt.size(); i++) {
				m_Trans.TransformPt(pl.m_lstPt.get(i).x, pl.m_lstPt.get(i).y,
						pt2);
				path.lineTo(pt2.x, pt2.y);
			}
			// In the fill branch pt1 still holds the first point. A closing segment is added only
			// when the polyline is closed and its ends lie more than one world unit apart.
			if (pl.isClosed()	&& pl.m_lstPt.get(0).distanceTo(pl.m_lstPt.get(pl.m_lstPt.size() - 1)) > 1)
					path.lineTo(pt1.x, pt1.y);
			mCanvas.drawPath(path, mPaint);
		} else {
			Point pt1 = new Point();
			Point pt2 = new Point();
			m_Trans.TransformPt(pl.m_lstPt.get(0).x,
					pl.m_lstPt.get(0).y, pt1);
			for (int i = 1; i < pl.m_lstPt.size(); i++) {
				m_Trans.TransformPt(pl.m_lstPt.get(i).x, pl.m_lstPt.get(i).y,
						pt2);
				mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
				pt1.set(pt2.x, pt2.y);

			}
			// The stroke branch draws the closing segment from the last point (pt1) back to the
			// first.
			if (pl.isClosed()) {
				m_Trans.TransformPt(pl.m_lstPt.get(0).x,
						pl.m_lstPt.get(0).y, pt2);
				mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
			}

		}
		mPaint.set(mPaintBak);
	}

	public void DrawPolyline(ArrayList<Point3d> lstPt) {
		if (lstPt == null || lstPt.size() <= 1)
			return;

		Point pt1 = new Point();
		Point pt2 = new Point();
		m_Trans.TransformPt(lstPt.get(0).x, lstPt.get(0).y,
				pt1);
		for (int i = 1; i < lstPt.size(); i++) {
			m_Trans.TransformPt(lstPt.get(i).x, lstPt.get(i).y,
					pt2);
			mCanvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
			pt1.set(pt2.x, pt2.y);
		}

	}

	public void DrawCircle(double x, double y, double dRadius, int nColor,
			int bFill) {
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		if (bFill > 0) {
			mPaint.setStyle(Style.FILL);
		} else
			mPaint.setStrokeWidth(2);
		Point pt1 = new Point();
		m_Trans.TransformPt(x, y, pt1);
		float fPix = (float)(dRadius / m_Trans.GetPixelLength() + 0.5);
		mCanvas.drawCircle(pt1.x, pt1.y, fPix, mPaint);
		mPaint.set(mPaintBak);
	}

	public void DrawRect(double x, double y, double dX, double dY, int nColor,
			int bFill) {
		mPaintBak.set(mPaint);
		mPaint.setColor(nColor);
		if (bFill > 0) {
			mPaint.setStyle(Style.FILL);
		}
		Point pt1 = new Point();
		m_Trans.TransformPt(x, y, pt1);
		float fXPix = (float)(dX / m_Trans.GetPixelLength() + 0.5);
		float fYPix = (float)(dY / m_Trans.GetPixelLength() + 0.5);
		// (x, y) is the center and dX, dY are half-extents in world units, so the rectangle spans
		// twice each value.
		mCanvas.drawRect(pt1.x-fXPix, pt1.y-fYPix, pt1.x+fXPix, pt1.y+fYPix, mPaint);
		mPaint.set(mPaintBak);
	}

	public void DrawPoint(double x, double y, int nPixel, int nColor, int nType) {
	    int rel = 0;
		int density = YFConfig.instance().getInt("screen_density_dpi", DisplayMetrics.DENSITY_DEFAULT);
		// rel is 4 only at the default or high density. If GetPixelLength is not greater than rel,
		// rel is dropped so the size stays positive.
		if (density == DisplayMetrics.DENSITY_DEFAULT || density == DisplayMetrics.DENSITY_HIGH) {
			rel = 4; 
		} 
		if (m_Trans.GetPixelLength()-rel <= 0)
			rel = 0;
		// Size in world units; e.g. pixel length 10, rel 4 and nPixel 3 give 18, which DrawCircle
		// turns into a radius of 18/10+0.5 = 2.3 pixels.
		double dLen = nPixel * (m_Trans.GetPixelLength()-rel);
		// nType bits: 1 circle, 2 rectangle, 4 filled, 8 cross
		if ((nType & 1) != 0) {
			DrawCircle(x, y, dLen, nColor, (nType & 4));
		} else if ((nType & 2) != 0) {
			DrawRect(x, y, dLen, dLen, nColor, (nType & 4));
		}

		// The cross is drawn on top of any circle or rectangle, with arms reaching 2·dLen each
		// side of (x, y).
		if ((nType & 8) != 0) {
			DrawLine(x - 2 * dLen, y, x + 2 * dLen, y, nColor, 0);
			DrawLine(x, y - 2 * dLen, x, y + 2 * dLen, nColor, 0);
		}
	}
}
