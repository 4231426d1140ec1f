/*
 * Renders photo annotations and packages room folders into zip archives. It also loads tag
 * resources, parses tag XML into a RoomLabel and lists voice recordings. Each public zip entry
 * point opens one ZipArchiveOutputStream and hands each child to a recursive overload. That
 * overload renames folders that match a RoomBean id and, for a .jpg with a parsable sibling .xml,
 * calls getLabelAndTuyaFromXML. It then calls savePhoto, which runs reDrawBitmap to dispatch each
 * annotation to JudgeDrawArrow, DrawSelectedLabel or DrawExtText. All members are static and share
 * no state; every archive entry is put before its bytes are written and closed after them.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.drawing.PathMaps;
import com.renlalio.cloudlibrary.drawing.TuyaPath;
import com.renlalio.cloudlibrary.drawing.Vector3d;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.FileOperateUtil;
import com.renlalio.common.utils.FileUtil;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CloudLibUtil {

	/**
	 * Builds a map keyed "r", "p", "p_id", "s", "s_id", "m" and "m_id" from string-array
	 * resources. Only "r" depends on roomType; the price, style and material keys are filled the
	 * same way for every room type.
	 */
	public static HashMap<String, String[]> getTagArray(Context context,int roomType) {

		HashMap<String, String[]> data = new HashMap<>();

		String[] tag = null;
		// Room types not listed here leave tag null, so the map then holds "r" with a null value
		// rather than omitting the key.
		switch (roomType) {
			case 65:
				tag = context.getResources().getStringArray(R.array.tag_65);
				break;
			case 66:
				tag = context.getResources().getStringArray(R.array.tag_66);
				break;
			case 67:
				tag = context.getResources().getStringArray(R.array.tag_67);
				break;
			case 68:
				tag = context.getResources().getStringArray(R.array.tag_68);
				break;
			case 69:
				tag = context.getResources().getStringArray(R.array.tag_69);
				break;
			case 70:
				tag = context.getResources().getStringArray(R.array.tag_70);
				break;
			case 73:
				tag = context.getResources().getStringArray(R.array.tag_73);
				break;
			default:
				break;
		}
		data.put("r", tag);
		tag = context.getResources().getStringArray(R.array.price);
		data.put("p", tag);
		tag = context.getResources().getStringArray(R.array.price_id);
		data.put("p_id", tag);
		tag = context.getResources().getStringArray(R.array.style);
		data.put("s", tag);
		tag = context.getResources().getStringArray(R.array.style_id);
		data.put("s_id", tag);
		// With no stored "userBrand" the default "sp" applies. The comparison ignores case, and
		// any other value selects the wy material arrays.
		if(YFConfig.instance().getString("userBrand", "sp").equalsIgnoreCase("sp")) {
			tag = context.getResources().getStringArray(R.array.material_sp);
			data.put("m", tag);
			tag = context.getResources().getStringArray(R.array.material_sp_id);
			data.put("m_id", tag);
		}
		else
		{
			tag = context.getResources().getStringArray(R.array.material_wy);
			data.put("m", tag);
			tag = context.getResources().getStringArray(R.array.material_wy_id);
			data.put("m_id", tag);
		}
		return data;

	}

	/**
	 * Reads the file at tag_xml and pulls-parses it into a RoomLabel. It returns null when the
	 * text is empty or when any parse step throws, so a partly filled label is never returned.
	 */
	public static RoomLabel getTag(Context context, String tag_xml) {
		String tyXml = FileUtil.readTextFromInput(tag_xml);
		if (!TextUtils.isEmpty(tyXml)) {
			try {
				RoomLabel rl = new RoomLabel();
				// t records which group is open: 1 base, 2 price, 3 style, 4 material, 0 none.
				// Base items accumulate in a list, but the other groups use setters, so the last
				// item in a price, style or material group wins.
				int t = 0;

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(tyXml));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if ("group".equals(xpp.getName())) {
							// Group names are matched against localized string resources. A group
							// whose name matches none of them leaves t at 0 from the previous
							// group end, and its items fall through the switch and are dropped.
							if (context.getString(R.string.common_base).equals(xpp.getAttributeValue(null, "name"))) {
								t = 1;
							} else if (context.getString(R.string.common_price).equals(xpp.getAttributeValue(null, "name"))) {
								t = 2;
							} else if (context.getString(R.string.common_style).equals(xpp.getAttributeValue(null, "name"))) {
								t = 3;
							} else if (context.getString(R.string.common_material).equals(xpp.getAttributeValue(null, "name"))) {
								t = 4;
							}
						} else if ("item".equals(xpp.getName())) {
							switch (t) {
								case 1:
									rl.getTag_r().add(xpp.nextText());
									break;
								case 2:
									rl.setTag_p(xpp.nextText());
									break;
								case 3:
									rl.setTag_s(xpp.nextText());
									break;
								case 4:
									rl.setTag_m(xpp.nextText());
									break;
							}
						} else if ("comment".equals(xpp.getName())) {
							// The comment element is read whatever group is open, and a later
							// comment element overwrites an earlier one.
							rl.setTag_comment(xpp.nextText());
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// Resetting t at each group end keeps items that follow a group from being
						// assigned to it.
						if ("group".equals(xpp.getName())) {
							t = 0;
						}
					}
					eventType = xpp.next();
				}
				return rl;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the files directly in roomPath whose absolute path ends in lowercase ".amr" or
	 * ".mp3". A missing path yields null, and File.listFiles also yields null for an existing
	 * non-directory.
	 */
	public static File[] getRecord(String roomPath) {
		File root = new File(roomPath);
		if (root.exists()) {
			return root.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					String name = pathname.getAbsolutePath();
					return name.endsWith(".amr") || name.endsWith(".mp3");
				}
			});
		} else {
			return null;
		}
	}

	/**
	 * Draws the annotations onto a mutable copy of the photo and writes it as a JPEG at quality 70
	 * into outputStream. The stream is left open, so the caller can keep writing zip entries.
	 * originBmp itself is never recycled here, so the caller must free it.
	 */
	public static void savePhoto(Bitmap originBmp, OutputStream outputStream, ArrayList<PathMaps> mPathMap, List<TuyaPath> lstTy) {

		// 原图未压缩前
		if (originBmp == null || originBmp.isRecycled()) {
			return;
		}

		int wid = originBmp.getWidth();
		Bitmap bmpOut;
		try {
			// The ARGB_8888 copy is tried first, and any Error (such as running out of memory)
			// falls back to RGB_565, which uses half the bytes per pixel.
			bmpOut = originBmp.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Error e) {
			bmpOut = originBmp.copy(Bitmap.Config.RGB_565, true);
		}
		if (bmpOut != null) {

			Canvas can = new Canvas(bmpOut);

			// 根据原图 尺寸与下面定义矢量图的像素差画箭头等元素
			float asp = 1;
			// A width of exactly 1024 or 768 scales every stroke, arrow and font size by 0.64. Any
			// other width draws at scale 1.
			if (wid == 1024 || wid == 768) {
				asp = 0.64f;
			}
			reDrawBitmap(can, mPathMap, lstTy, asp);

			try {
				bmpOut.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
				bmpOut.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Draws a dimension line with an arrowhead at each end and the label along the line. vDir1 is
	 * the unit direction from start to end and vDir is its perpendicular. With arrowLen 20, each
	 * head's base sits 20 px inside its tip and its wings stand 6.4 px either side, truncated to
	 * int. arrowLen is used unscaled here, while DrawExtText multiplies it by the scale.
	 */
	public static void JudgeDrawArrow(Canvas canvas, float x1, float y1, float x2, float y2, float arrowLen, String label, float aspectScale) {

		Path ph = new Path();
		boolean bNeedReverse = false;

		Vector3d vDir, vDir1;
		vDir = new Vector3d(x2 - x1, y2 - y1, 0);

		vDir1 = vDir.normalize();
		vDir = vDir1.perpVector();

		float exx, eyy, elaX, elaY, eraX, eraY;
		float sxx, syy, slaX, slaY, sraX, sraY;

		exx = (float) (x2 - vDir1.x * arrowLen);
		eyy = (float) (y2 - vDir1.y * arrowLen);
		elaX = (int) (exx + vDir.x * arrowLen * 0.32f);
		elaY = (int) (eyy + vDir.y * arrowLen * 0.32f);
		eraX = (int) (exx - vDir.x * arrowLen * 0.32f);
		eraY = (int) (eyy - vDir.y * arrowLen * 0.32f);

		// The shaft ends are moved to 0.3 × arrowLen from each tip, 6 px for arrowLen 20, so the
		// shaft stops inside the heads instead of poking through the points.
		exx = (float) (x2 - vDir1.x * arrowLen * 0.3);
		eyy = (float) (y2 - vDir1.y * arrowLen * 0.3);

		sxx = (float) (x1 + vDir1.x * (arrowLen));
		syy = (float) (y1 + vDir1.y * (arrowLen));
		slaX = (int) (sxx + vDir.x * arrowLen * 0.32f);
		slaY = (int) (syy + vDir.y * arrowLen * 0.32f);
		sraX = (int) (sxx - vDir.x * arrowLen * 0.32f);
		sraY = (int) (syy - vDir.y * arrowLen * 0.32f);

		sxx = (float) (x1 + vDir1.x * arrowLen * 0.3);
		syy = (float) (y1 + vDir1.y * arrowLen * 0.3);

		// Makes ph run left to right, or bottom to top for a vertical line, because drawTextOnPath
		// lays text along the path's direction. bNeedReverse records when ph runs from the end
		// point back to the start.
		if (x1 == x2) {
			if (y1 < y2) {
				ph.moveTo(exx, eyy);
				ph.lineTo(sxx, syy);
				bNeedReverse = true;
			} else {
				ph.moveTo(sxx, syy);
				ph.lineTo(exx, eyy);
			}

		} else if (x1 < x2) {
			ph.moveTo(sxx, syy);
			ph.lineTo(exx, eyy);

		} else {
			ph.moveTo(exx, eyy);
			ph.lineTo(sxx, syy);
			bNeedReverse = true;
		}

		// At scale 1, lw is 4 and the width is 4 × 1 = 4. At 0.64, lw is 2.56 and the width is
		// 2.56 × 0.64 ≈ 1.64. The 2 × scale branch only applies below a scale of 0.5.
		float bgLineWidth;
		double lw = 4.0f * aspectScale;
		if (lw < 2) {
			bgLineWidth = 2.0f * aspectScale;
		} else {
			bgLineWidth = (float) (lw * aspectScale);
		}
		// The black paint is 2 px wider than the yellow one. It is drawn first, so a 1 px black
		// outline shows around the yellow shaft and heads.
		Paint mPaintBack = CloudLibUtil.createLinePaint(bgLineWidth + 2, Color.BLACK);
		Path ps = new Path();
		Path pe = new Path();
		ps.moveTo(x1, y1);
		ps.lineTo(slaX, slaY);
		ps.lineTo(sraX, sraY);
		ps.close();

		pe.moveTo(x2, y2);
		pe.lineTo(elaX, elaY);
		pe.lineTo(eraX, eraY);
		pe.close();

		canvas.drawLine(sxx, syy, exx, eyy, mPaintBack);
		canvas.drawPath(ps, mPaintBack);
		canvas.drawPath(pe, mPaintBack);

		float fRadius = (float) (lw < 2 ? 2.0f * aspectScale : lw * aspectScale);
		Paint mp = CloudLibUtil.createLinePaint(fRadius, 0xffffff00);
		canvas.drawPath(ph, mp);
		// The same yellow paint that stroked the shaft is switched to fill, so the arrowhead
		// triangles are drawn solid.
		mp.setStrokeJoin(Paint.Join.MITER);
		mp.setStyle(Paint.Style.FILL);
		canvas.drawPath(ps, mp);
		canvas.drawPath(pe, mp);

		Rect textDims = new Rect();
		// The font size is 50 at scale 1 and 32 at scale 0.64.
		float fontradius = 50* aspectScale;
		Paint mpt = CloudLibUtil.createTextPaint(fontradius, 0xffffff00);
		mpt.getTextBounds(label, 0, label.length(), textDims);
		final int wid = textDims.width();

		double dRealDist = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		Vector3d v = new Vector3d(x2 - x1, y2 - y1, 0);
		v = v.normalize();
		if (bNeedReverse) {
			v.set(-v.x, -v.y, -v.z);
		}
		// When the text is wider than the segment, ph is rebuilt to extend wid past both ends
		// along v. v is flipped when bNeedReverse is set, so the text keeps the direction chosen
		// above. Example: a 30 px line with 60 px text gives a 150 px path. ph has already been
		// stroked by then, so only the text uses the longer path.
		if (wid > dRealDist) {
			ph.reset();
			ph.moveTo((int) (x1 - v.x * wid), (int) (y1 - v.y * wid));
			ph.lineTo((int) (x2 + v.x * wid), (int) (y2 + v.y * wid));
		}

		final Paint mPaintTextBack = CloudLibUtil.createTextPaint((float) (fontradius + 0.7), 0xff000000);
		// Draws the label eight times in black at ±2 px offsets around its position, then once in
		// yellow on top. This gives the text an outline that stays readable on any photo. The -8 ×
		// scale vertical offset lifts the text above the line.
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				if (x == 0 && y == 0) {
					continue;
				}
				canvas.drawTextOnPath(label, ph, x * 2, y * 2 -8 * aspectScale, mPaintTextBack);
			}
		}

		canvas.drawTextOnPath(label, ph, 0, -8* aspectScale, mpt);
	}

	/**
	 * Returns an anti-aliased stroke paint with round joins and caps. Round ends keep the short
	 * shafts and freehand segments free of square corners.
	 */
	public static Paint createLinePaint(float width, int Color) {
		Paint pPaint = new Paint();
		pPaint.setAntiAlias(true);
		pPaint.setDither(true);
		pPaint.setColor(Color);
		pPaint.setStyle(Paint.Style.STROKE);
		pPaint.setStrokeJoin(Paint.Join.ROUND);
		pPaint.setStrokeCap(Paint.Cap.ROUND);
		pPaint.setStrokeWidth(width);
		return pPaint;
	}

	/**
	 * Center alignment makes the x passed to drawText the horizontal middle of the text, which
	 * DrawSelectedLabel's edge checks rely on.
	 */
	public static Paint createTextPaint(float size, int color) {
		Paint pPaint = new Paint();
		pPaint.setColor(color);
		pPaint.setAntiAlias(true);
		pPaint.setTextAlign(Paint.Align.CENTER);
		pPaint.setTextSize(size);
		return pPaint;
	}

	/**
	 * Draws label with its center at x and its baseline at y, in yellow at 50 × asp size.
	 */
	public static void DrawSelectedLabel(Canvas canvas, float x, float y, String label, float asp) {
		float fmX = x, fmY = y;
		float fontradius = 50* asp;
		Paint mpt = createTextPaint(fontradius, 0xffffff00);
		Rect textDims = new Rect();
		mpt.getTextBounds(label, 0, label.length(), textDims);
		final int wid = textDims.width() / 2;
		final int height = textDims.height();

		String[] labels;
		// The label is split in two when its left half would start within 20 × asp of the left
		// edge or its right half would pass the canvas width. The split is at label.length()/2, so
		// "abcde" becomes "ab" and "cde". The first line is raised by one text height, and both
		// lines stay centered on x.
		if (fmX - wid < 20 * asp || wid + fmX > canvas.getWidth()) {
			labels = new String[]{label.substring(0, label.length() / 2), label.substring(label.length() / 2, label.length())};
			fmY -= height;
		} else {
			labels = new String[]{label};
		}

		for (int i = 0; i < labels.length; i++) {
			canvas.drawText(labels[i], fmX, i * height + fmY, mpt);
		}
	}

	/**
	 * Draws a leader: one arrowhead at the start point, a line to the end point and the label at
	 * the end. Unlike JudgeDrawArrow, arrowLen is multiplied by asp. At 0.64, 20 becomes 12.8, and
	 * the head wings stand about 4.1 px either side.
	 */
	public static void DrawExtText(Canvas canvas, PathMaps pDim, float arrowLen, float asp) {

		Path ph = new Path();

		float x1 = pDim.ptStart.x;
		float y1 = pDim.ptStart.y;
		float x2 = pDim.ptEnd.x;
		float y2 = pDim.ptEnd.y;

		Vector3d vDir, vDir1;
		vDir = new Vector3d(x2 - x1, y2 - y1, 0);

		vDir1 = vDir.normalize();
		vDir = vDir1.perpVector();

		float sxx, syy, slaX, slaY, sraX, sraY;

		sxx = (float) (x1 + vDir1.x * arrowLen * asp);
		syy = (float) (y1 + vDir1.y * arrowLen * asp);
		slaX = (int) (sxx + vDir.x * arrowLen * asp * 0.32f);
		slaY = (int) (syy + vDir.y * arrowLen * asp * 0.32f);
		sraX = (int) (sxx - vDir.x * arrowLen * asp * 0.32f);
		sraY = (int) (syy - vDir.y * arrowLen * asp * 0.32f);

		sxx = (float) (x1 + vDir1.x * arrowLen * asp * 0.3);
		syy = (float) (y1 + vDir1.y * arrowLen * asp * 0.3);

		Path ps = new Path();
		ps.moveTo(x1, y1);
		ps.lineTo(slaX, slaY);
		ps.lineTo(sraX, sraY);
		ps.close();
		// ph is only stroked and never carries text, so the direction chosen here does not change
		// what appears.
		if (x1 == x2) {
			if (y1 < y2) {
				ph.moveTo(x2, y2);
				ph.lineTo(sxx, syy);
			} else {
				ph.moveTo(sxx, syy);
				ph.lineTo(x2, y2);
			}
		} else if (x1 < x2) {
			ph.moveTo(sxx, syy);
			ph.lineTo(x2, y2);
		} else {
			ph.moveTo(x2, y2);
			ph.lineTo(sxx, syy);
		}

		float bgLineWidth;
		double lw = 4.0f * asp;
		if (lw < 2) {
			bgLineWidth = 2.0f * asp;
		} else {
			bgLineWidth = (float) (lw * asp);
		}
		// Draws the same black-under-yellow outline as JudgeDrawArrow, with widths computed the
		// same way from asp.
		Paint mPaintBack = CloudLibUtil.createLinePaint(bgLineWidth + 2, Color.BLACK);
		canvas.drawLine(sxx, syy, x2, y2, mPaintBack);
		canvas.drawPath(ps, mPaintBack);

		float fRadius = (float) (lw < 2 ? 2.0f * asp : lw * asp);
		Paint mp = CloudLibUtil.createLinePaint(fRadius, 0xffffff00);
		canvas.drawPath(ph, mp);
		mp.setStrokeJoin(Paint.Join.MITER);
		mp.setStyle(Paint.Style.FILL);
		canvas.drawPath(ps, mp);

		// 终点在起点下方时，文字下移
		if (y2 > y1) {
			// The 40 × asp shift is 40 px at scale 1 and 25.6 px at 0.64.
			y2 += 40 * asp;
		}
		DrawSelectedLabel(canvas, x2, y2, pDim.label, asp);
	}

	/**
	 * Draws every annotation onto the canvas. Each PathMaps entry is dispatched on isOnlyLabel: 0
	 * or 4 draws a double arrow, 1 draws a bare label at the start point, and any other value
	 * draws a leader. Every entry's m_bCurrent is cleared as a side effect on the caller's list.
	 */
	public static void reDrawBitmap(Canvas view, ArrayList<PathMaps> lstDim, List<TuyaPath> lstTy, float aps) {

		for (int key = 0; key < lstDim.size(); key++) {
			PathMaps pDim = lstDim.get(key);
			float arrowLen = 20;
			pDim.m_bCurrent = false;
			Point ptS = pDim.ptStart;
			Point ptE = pDim.ptEnd;
			if (pDim.isOnlyLabel == 0 || pDim.isOnlyLabel == 4) {
				JudgeDrawArrow(view, ptS.x, ptS.y, ptE.x, ptE.y, arrowLen, pDim.label, aps);
			} else if (pDim.isOnlyLabel == 1) {
				DrawSelectedLabel(view, pDim.ptStart.x, pDim.ptStart.y, pDim.label, aps);
			} else {

				DrawExtText(view, pDim, arrowLen, aps);
			}
		}
		if (lstTy.size() > 0) {
			for (TuyaPath t : lstTy) {
				// 画图的路线
				Path path = new Path();
				// A freehand path with no points gives an empty Path, which draws nothing. The
				// first point is both moved to and lined to, so the path starts with a zero-length
				// segment.
				if (t.ps != null && t.ps.size() > 0) {
					path.moveTo(t.ps.get(0).x, t.ps.get(0).y);
					for (Point pp : t.ps) {
						path.lineTo(pp.x, pp.y);
					}
				}
				// The stroke width is scaled only for this draw and then restored, so rendering
				// the same TuyaPath again does not compound the scale. The cleared path effect is
				// not restored.
				t.paint.setPathEffect(null);
				float bak = t.paint.getStrokeWidth();
				t.paint.setStrokeWidth(bak * aps);
				view.drawPath(path, t.paint);
				t.paint.setStrokeWidth(bak);
			}
		}
	}

	/**
	 * Parses the annotation XML into mPathMap and tuyaPaths, appending to both. It returns true
	 * whenever the file text is non-empty, even if parsing stopped on an exception. Freehand paths
	 * finished before the failure are kept, and label items collected before it are still
	 * converted below.
	 */
	public static boolean getLabelAndTuyaFromXML(String xmlPath, ArrayList<PathMaps> mPathMap, List<TuyaPath> tuyaPaths) {
		String tyXml = FileUtil.readTextFromInput(xmlPath);
		if (!TextUtils.isEmpty(tyXml)) {

			List<PathMaps.Item> items = null;
			PathMaps.Item item = null;

			TuyaPath tp = null;

			List<Point> ps = null;
			try {
				Paint mTuPaint = new Paint();

				mTuPaint.setAntiAlias(true);
				mTuPaint.setDither(true);
				mTuPaint.setColor(0xffffff00);
				mTuPaint.setStyle(Paint.Style.STROKE);
				mTuPaint.setStrokeJoin(Paint.Join.ROUND);
				mTuPaint.setStrokeCap(Paint.Cap.ROUND);
				mTuPaint.setStrokeWidth(6);

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(tyXml));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					// START_DOCUMENT is the first event, so items exists before any tag is
					// handled.
					if (eventType == XmlPullParser.START_DOCUMENT) {
						items = new ArrayList<>();
					} else if (eventType == XmlPullParser.START_TAG) {
						if ("item".equals(xpp.getName())) {
							// A "graffiti" item opens a TuyaPath whose colour comes from its r, g
							// and b attributes. Any other item becomes a PathMaps.Item built from
							// its start and end coordinates, text and type.
							if ("graffiti".equals(xpp.getAttributeValue(null, "type"))) {
								tp = new TuyaPath();
								tp.paint = new Paint(mTuPaint);
								tp.paint.setColor(Color.rgb(Integer.parseInt(xpp.getAttributeValue(null, "r")), Integer.parseInt(xpp.getAttributeValue(null, "g")), Integer.parseInt(xpp.getAttributeValue(null, "b"))));
								ps = new ArrayList<>();
							} else {
								item = new PathMaps.Item();
								item.startX = Integer.parseInt(xpp.getAttributeValue(null, "start_x"));
								item.startY = Integer.parseInt(xpp.getAttributeValue(null, "start_y"));
								item.endX = Integer.parseInt(xpp.getAttributeValue(null, "end_x"));
								item.endY = Integer.parseInt(xpp.getAttributeValue(null, "end_y"));
								item.text = xpp.getAttributeValue(null, "text");
								item.type = xpp.getAttributeValue(null, "type");
							}
						} else if ("pt".equals(xpp.getName())) {
							Point p = new Point();
							p.x = Integer.parseInt(xpp.getAttributeValue(null, "x"));
							p.y = Integer.parseInt(xpp.getAttributeValue(null, "y"));
							// Each pt overwrites the path's stroke width, so the last pt's w
							// decides the width of the whole path. A pt with no open graffiti item
							// dereferences a null tp, and the catch then ends parsing.
							tp.paint.setStrokeWidth(Float.parseFloat(xpp.getAttributeValue(null, "w")));
							ps.add(p);
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						if ("item".equals(xpp.getName())) {
							// A non-null tp marks the end of a graffiti item. Clearing it lets the
							// next item end go to the label list.
							if (tp != null) {
								tp.ps = ps;
								tp.calExtent();
								tuyaPaths.add(tp);
								tp = null;
							} else {
								items.add(item);
							}
						}
					}
					eventType = xpp.next();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (items != null && items.size() > 0) {
				for (PathMaps.Item it : items) {
					PathMaps p = new PathMaps(it.startX, it.startY, it.endX, it.endY);
					p.label = it.text;
					// The item type maps text to 1, dimension to 0 and unmark to 4. Every other
					// type maps to 2, which reDrawBitmap draws as a leader.
					if (it.type.equals("text")) {
						p.isOnlyLabel = 1;
					} else if (it.type.equals("dimension")) {
						p.isOnlyLabel = 0;
					} else if (it.type.equals("unmark")) {
						p.isOnlyLabel = 4;
					} else {
						p.isOnlyLabel = 2;
					}
					mPathMap.add(p);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 压缩文件夹成zip
	 * @param srcFile
	 * @param zipFilePath
	 * @param rootpath
	 * @return zip文件路径
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String zipFileExcludeFile(File srcFile, String zipFilePath, String rootpath, HouseBean houseBean, ZipUtil.ExcludeFileCallback excludeFileCallback) throws FileNotFoundException, IOException {
		// Writes every child of srcFile, but not srcFile itself, into a new archive at
		// zipFilePath. Entry names use the GBK charset. It creates missing parent folders, closes
		// the stream in finally even on failure, and returns the archive's absolute path. srcFile
		// must be a listable directory, because its listing is iterated directly.
		File zipFile = new File(zipFilePath);
		if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdirs();
		}
		ZipArchiveOutputStream zipout = new ZipArchiveOutputStream(new FileOutputStream(zipFilePath));
		try {
			File[] files = srcFile.listFiles();
			for (File file : files) {
				zipFileExcludeFile(file, zipout, rootpath, houseBean, "GBK", excludeFileCallback);
			}
		} finally {
			zipout.close();
		}
		return zipFile.getAbsolutePath();
	}

	/**
	 * 递归函数，
	 * @param srcFile       原始文件
	 * @param zipout        文件输出ZIP输出流
	 * @param rootpath      ZIP内部的文件夹
	 * @param charset       Name字符集
	 * @throws IOException
	 */
	public static void zipFileExcludeFile(File srcFile, ZipArchiveOutputStream zipout, String rootpath, HouseBean houseBean, String charset,
										  ZipUtil.ExcludeFileCallback excludeFileCallback) throws FileNotFoundException, IOException {
		// 设置Name字符集
		zipout.setEncoding(charset);

		if (rootpath == null || "".equals(rootpath.trim())) {
			rootpath = "";
		}
		if(!FileOperateUtil.notEmptyAndEndWithFileSeparate(rootpath)) {
			rootpath += File.separator;
		}

		String srcFileName = srcFile.getName();
		// Any file or folder, at any depth, whose name equals a room_id is stored under that
		// room's name instead. When the room name is the literal 未命名, the id is kept. Only the
		// first matching room is used.
		if(houseBean.getRoomList() != null) {
			for (RoomBean nroom : houseBean.getRoomList()) {
			if (nroom.room_id.equals(srcFileName)) {
					if ("未命名".equals(nroom.room_name)) {
						srcFileName = nroom.room_id;
					} else {
						srcFileName = nroom.room_name;
					}
					break;
			}
			}
		}

		String ZipEntryName = rootpath + srcFileName;
		// Folders recurse with their entry name as the new root. An empty folder gets an explicit
		// entry ending in a separator, provided rootpath is not empty.
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			if (files.length > 0) {
				for (File file : files) {
					zipFileExcludeFile(file, zipout, ZipEntryName, houseBean, charset, excludeFileCallback);
				}
			} else {
				if (!"".equals(rootpath)) {
					zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName + File.separator));
					zipout.closeArchiveEntry();
				}
			}
		} else {
				// The callback sees the renamed entry path, not the disk path. Returning true
				// skips the file, and no entry is written for it.
				if (excludeFileCallback != null) {
					if (excludeFileCallback.excludeFile(ZipEntryName)) {
			// 跳过不在ZIP包的文件
			return;
		}
				}
			// The entry is opened before its content is chosen. The content is either the
			// re-rendered JPEG or the file's raw bytes, and the sidecar .xml is also archived
			// unless the callback skips it.
			zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName));

			ArrayList<PathMaps> mPathMap = new ArrayList<>();
			List<TuyaPath> tuyaPaths = new ArrayList<>();

			if (srcFile.getAbsolutePath().endsWith(".jpg") && getLabelAndTuyaFromXML(srcFile.getAbsolutePath().replace(".jpg", ".xml"), mPathMap, tuyaPaths)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Bitmap m_Bitmap_dst;
				try {
					m_Bitmap_dst = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
				} catch (Exception | OutOfMemoryError e) {
					// A failed decode is retried once with inSampleSize 2, which halves each
					// dimension. If decoding returns null, savePhoto writes nothing and the entry
					// stays empty.
					options.inSampleSize *= 2;
					m_Bitmap_dst = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
				}

				savePhoto(m_Bitmap_dst, zipout, mPathMap, tuyaPaths);
				if (m_Bitmap_dst != null && !m_Bitmap_dst.isRecycled()) {
					m_Bitmap_dst.recycle();
				}
			} else {
				IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(srcFile), zipout, 1024 * 1024, true, false);
			}

			zipout.flush();
			zipout.closeArchiveEntry();
		}

	}


	/**
	 * 压缩文件夹成zip
	 * @param roomBeanList
	 * @param customerDataRoot
	 * @param isCancel
	 * @param zipFilePath
	 * @return zip文件路径
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String zipFileExcludeFile(List<RoomBean> roomBeanList, String customerDataRoot, StringBuilder isCancel, String zipFilePath, ZipUtil.ExcludeFileCallback excludeFileCallback) throws FileNotFoundException, IOException {
		// Zips each room's folder, found at customerDataRoot/room_id, into one archive and renames
		// it by that room's name. The stream is closed in finally and the archive path is
		// returned.
		File zipFile = new File(zipFilePath);
		if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdirs();
		}
		ZipArchiveOutputStream zipout = new ZipArchiveOutputStream(new FileOutputStream(zipFilePath));

		try {
			for (RoomBean roomBean : roomBeanList) {

				// Before each room, a builder whose content starts with "cancel" stops the loop.
				// The room already written stays, and the partial archive is still closed and its
				// path returned.
				if (isCancel.indexOf("cancel") == 0) {
					break;
				}

				File srcFile = new File(customerDataRoot + File.separator + roomBean.room_id);
				CloudLibUtil.zipFileExcludeFile(srcFile, zipout, roomBeanList, null, "GBK", excludeFileCallback);
			}
		} finally {
			zipout.close();
		}
		return zipFile.getAbsolutePath();
	}

	/**
	 * 递归函数，
	 * @param srcFile 原始文件
	 * @param zipout  文件输出ZIP输出流
	 * @param rootpath ZIP内部的文件夹
	 * @param charset  Name字符集
	 * @throws IOException
	 */
	public static void zipFileExcludeFile(File srcFile, ZipArchiveOutputStream zipout, List<RoomBean> roomBeanList, String rootpath, String charset, ZipUtil.ExcludeFileCallback excludeFileCallback) throws IOException {
		// 设置Name字符集
		zipout.setEncoding(charset);

		// This overload renames only from roomBeanList. It gives every empty folder an entry
		// whatever rootpath is, and it catches IOException per file so one unreadable file does
		// not abort the archive.
		if (rootpath == null || "".equals(rootpath.trim())) {
			rootpath = "";
		}
		if(!FileOperateUtil.notEmptyAndEndWithFileSeparate(rootpath)) {
			rootpath += File.separator;
		}

		String srcFileName = srcFile.getName();
		for (RoomBean nroom : roomBeanList) {
			if (nroom.room_id.equals(srcFileName)) {
					if ("未命名".equals(nroom.room_name)) {
						srcFileName = nroom.room_id;
					} else {
						srcFileName = nroom.room_name;
					}
					break;
			}
			}

		String ZipEntryName = rootpath + srcFileName;
		// Folders recurse with their entry name as the new root. Empty folders always get a
		// separator-terminated entry here.
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			if (files.length > 0) {
				for (File file : files) {
					zipFileExcludeFile(file, zipout, roomBeanList, ZipEntryName, charset, excludeFileCallback);
				}
			} else {
					zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName + File.separator));
					zipout.closeArchiveEntry();
			}
		} else {
				if (excludeFileCallback != null) {
					if (excludeFileCallback.excludeFile(ZipEntryName)) {
						// 跳过不在ZIP包的文件
						return;
					}
				}
			zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName));

			ArrayList<PathMaps> mPathMap = new ArrayList<>();
			List<TuyaPath> tuyaPaths = new ArrayList<>();

			// A failure inside this try is printed and skipped, and the walk goes on with the next
			// file.
			try {
				if (srcFile.getAbsolutePath().endsWith(".jpg") && getLabelAndTuyaFromXML(srcFile.getAbsolutePath().replace(".jpg", ".xml"), mPathMap, tuyaPaths)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap m_Bitmap_dst;
					try {
						m_Bitmap_dst = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
					} catch (Exception | OutOfMemoryError e) {
						options.inSampleSize *= 2;
						m_Bitmap_dst = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
					}

					savePhoto(m_Bitmap_dst, zipout, mPathMap, tuyaPaths);
					if (m_Bitmap_dst != null && !m_Bitmap_dst.isRecycled()) {
						m_Bitmap_dst.recycle();
					}
				} else {
					IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(srcFile), zipout, 1024 * 1024, true, false);
				}

				zipout.flush();
				zipout.closeArchiveEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
