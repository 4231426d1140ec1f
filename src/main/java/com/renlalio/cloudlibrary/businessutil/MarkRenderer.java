/*
 * Draws photo annotations onto Android canvases and packs room folders into zip archives with
 * those annotations burned into the JPEGs. The zip methods walk a folder tree recursively and
 * rename folders whose name is a room id to the room's display name. For each .jpg they parse a
 * sibling .xml with parseMarkXml into markers and freehand shapes, decode the image, double the
 * coordinates for .big.jpg files, and re-encode the result through writeAnnotatedJpeg, which picks
 * a scale from the bitmap width and calls drawMarks. drawMarks sends each marker, by its kind
 * code, to drawLabelledLine, drawLabel or drawArrow, then strokes the shapes. parseRoomLabel,
 * buildResourceMap and listAudioFiles are separate lookups that share no state with the rest.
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

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.drawing.Marker;
import com.renlalio.cloudlibrary.drawing.PolygonShape;
import com.renlalio.cloudlibrary.drawing.Vector3;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.ZipUtils;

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

/**
 * 照片标注（箭头、尺寸线、文字、涂鸦）的绘制，以及带标注的房间文件夹压缩
 */
public class MarkRenderer {
	/**
	 * Draws a yellow arrow with a black border. Its filled triangular head has its tip at
	 * marker.startPoint, and its shaft runs to marker.endPoint; the text label is drawn near the
	 * end point. The head reaches length*scaleRatio along the start-to-end direction. The shaft
	 * begins at 0.3 of that distance, which lies inside the head, so no gap shows between them.
	 */
	public static void drawArrow(Canvas g, Marker marker, float length, float scaleRatio) {
		Path arrowHead = new Path();
		float arrowRatio = 0.32f;
		double baseRatio = 0.3;
		float startX = marker.startPoint.x;
		float startY = marker.startPoint.y;
		float endX = marker.endPoint.x;
		float endY = marker.endPoint.y;
		Vector3 direction = new Vector3(endX - startX, endY - startY, 0.0).normalize();
		// headX/headY is the centre of the triangle's base; with length 20 and scaleRatio 1 it
		// lies 20 px from the start point, and baseX/baseY lies 6 px from it.
		double headX = (float) (startX + direction.x * length * scaleRatio);
		double headY = (float) (startY + direction.y * length * scaleRatio);
		float baseX = (float) (startX + direction.x * length * scaleRatio * baseRatio);
		float baseY = (float) (startY + direction.y * length * scaleRatio * baseRatio);
		// Each branch traces the same segment between the shaft base and the end point; only the
		// end the path starts from differs.
		if (startX == endX) {
			if (startY < endY) {
				arrowHead.moveTo(endX, endY);
				arrowHead.lineTo(baseX, baseY);
			} else {
				arrowHead.moveTo(baseX, baseY);
				arrowHead.lineTo(endX, endY);
			}
		} else if (startX < endX) {
			arrowHead.moveTo(baseX, baseY);
			arrowHead.lineTo(endX, endY);
		} else {
			arrowHead.moveTo(endX, endY);
			arrowHead.lineTo(baseX, baseY);
		}
		Vector3 a = direction.perpendicular();
		Path aPath = new Path();
		aPath.moveTo(startX, startY);
		// The two base corners lie on the perpendicular through the head point,
		// 0.32*length*scaleRatio to each side (6.4 px for length 20 and ratio 1), truncated to
		// whole pixels; closing back to the start makes the triangle.
		aPath.lineTo((int) (headX + a.x * length * scaleRatio * arrowRatio), (int) (headY + a.y * length * scaleRatio * arrowRatio));
		aPath.lineTo((int) (headX - a.x * length * scaleRatio * arrowRatio), (int) (headY - a.y * length * scaleRatio * arrowRatio));
		aPath.close();
		double baseSize = 4.0F * scaleRatio;
		// Line width is 4*scaleRatio² once 4*scaleRatio reaches 2, else 2*scaleRatio: ratio 1
		// gives 4, 1.6 gives 10.24, 0.64 gives 1.6384, 0.4 gives 0.8.
		float lineWidth = baseSize < 2.0 ? scaleRatio * 2.0F : (float) (baseSize * scaleRatio);
		Paint borderPaint = createStrokePaint(lineWidth + 2.0F, Color.BLACK);
		// The black pass is 2 px wider and drawn first, so the yellow pass on top leaves a black
		// rim around the shaft and the head.
		g.drawLine(baseX, baseY, endX, endY, borderPaint);
		g.drawPath(aPath, borderPaint);

		Paint linePaint = createStrokePaint(lineWidth, Color.YELLOW);
		g.drawPath(arrowHead, linePaint);
		// The shaft is stroked with round joins; the same paint is then switched to fill with
		// mitre joins so the head triangle is filled solid.
		linePaint.setStrokeJoin(Paint.Join.MITER);
		linePaint.setStyle(Paint.Style.FILL);
		g.drawPath(aPath, linePaint);

		// label
		if (endY > startY) {
			// bottom
			drawLabel(g, endX, endY + 40 * scaleRatio, marker.text, scaleRatio);
		} else {
			// When the end point is not below the start, the label baseline sits on the end point;
			// the other branch moves it 40*scaleRatio down (40 px at ratio 1) so the text lies
			// under the end point.
			drawLabel(g, endX, endY, marker.text, scaleRatio);
		}
	}

	/**
	 * Draws text centred horizontally on x with its baseline at baseY, in yellow at 56*scaleRatio.
	 * The text must be non-null, since its length is read for the bounds.
	 */
	public static void drawLabel(Canvas g, float x, float baseY, String text, float scaleRatio) {
		Paint paint = createTextPaint(56 * scaleRatio, Color.YELLOW);

		// 文本宽度
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();
		int height = bounds.height();

		// 文本换行
		int stringSepate = 1;
		boolean flag = false;
		String stringTmp[] = null;
		// Splits into two lines when the centred text would start within 20*scaleRatio of the left
		// edge or run past the canvas's right edge; width/2 is integer division.
		if (x - width / 2 < 20 * scaleRatio || x + width / 2 > g.getWidth()) {
			// The split is at length/2, so the second half gets the extra character: "abcde"
			// becomes "ab" and "cde".
			stringTmp = new String[] {text.substring(0, text.length() / 2), text.substring(text.length() / 2, text.length())};
			stringSepate = stringTmp.length;
			flag = true;
		} else {
			stringTmp = new String[] {text};
		}

		for (int i = 0; i < stringSepate; ++i) {
			if (flag) {
				// Two-line text is raised by one text height: the first half sits at baseY -
				// height and the second at baseY, so the block ends on the same baseline as a
				// single line.
				g.drawText(stringTmp[i], x, baseY - height + i * height, paint);
			} else {
				g.drawText(stringTmp[i], x, baseY + i * height, paint);
			}
		}
	}

	/**
	 * Draws a dimension line: filled heads with tips at both end points, a shaft between them, and
	 * text laid along the line. Unlike drawArrow, length is used as given here, not multiplied by
	 * scaleRatio.
	 */
	public static void drawLabelledLine(Canvas g, float startX, float startY, float endX, float endY, float length, final String text, float scaleRatio) {
		Path APath = new Path();
		float dx = endX - startX;
		float dy = endY - startY;
		Vector3 a = new Vector3(dx, dy, 0.0).normalize();
		Vector3 a_ = a.perpendicular();
		float BottomRatio = 0.32f;
		double BaseRatio = 0.3;
		// 两端箭头底边的中点
		double endHeadX = (float) (endX - a.x * length);
		double endHeadY = (float) (endY - a.y * length);
		double startHeadX = (float) (startX + a.x * length);
		double startHeadY = (float) (startY + a.y * length);
		// Corners 2 and 3 belong to the head at the end point, 1 and 4 to the head at the start
		// point; each lies 0.32*length off the axis and is truncated to whole pixels.
		float PathPt2_x = (int) (endHeadX + a_.x * length * BottomRatio);
		float PathPt2_y = (int) (endHeadY + a_.y * length * BottomRatio);
		float PathPt3_x = (int) (endHeadX - a_.x * length * BottomRatio);
		float PathPt3_y = (int) (endHeadY - a_.y * length * BottomRatio);
		float PathPt1_x = (int) (startHeadX + a_.x * length * BottomRatio);
		float PathPt1_y = (int) (startHeadY + a_.y * length * BottomRatio);
		float PathPt4_x = (int) (startHeadX - a_.x * length * BottomRatio);
		float PathPt4_y = (int) (startHeadY - a_.y * length * BottomRatio);
		// The shaft ends sit 0.3*length in from each tip, inside the heads.
		float B_x_start = (float) (startX + a.x * length * BaseRatio);
		float B_y_start = (float) (startY + a.y * length * BaseRatio);
		float B_x_end = (float) (endX - a.x * length * BaseRatio);
		float B_y_end = (float) (endY - a.y * length * BaseRatio);
		boolean flag = true;

		// APath carries the shaft and later the text, so its direction decides which way the text
		// reads. Every branch makes it run left to right, or upward for a vertical line, and flag
		// is true exactly when that means going from the end point back to the start.
		if (startX == endX) {
			if (startY < endY) {
				APath.moveTo(B_x_end, B_y_end);
				APath.lineTo(B_x_start, B_y_start);
				flag = true;
			} else {
				APath.moveTo(B_x_start, B_y_start);
				APath.lineTo(B_x_end, B_y_end);
				flag = false;
			}
		} else if (startX < endX) {
			APath.moveTo(B_x_start, B_y_start);
			APath.lineTo(B_x_end, B_y_end);
			flag = false;
		} else {
			APath.moveTo(B_x_end, B_y_end);
			APath.lineTo(B_x_start, B_y_start);
			flag = true;
		}

		// Same width rule as drawArrow: 4*scaleRatio² once 4*scaleRatio reaches 2, else
		// 2*scaleRatio.
		double baseSize = 4.0F * scaleRatio;
		float lineWidth = baseSize < 2.0 ? scaleRatio * 2.0F : (float) (scaleRatio * baseSize);
		Paint linePaint = createStrokePaint(lineWidth + 2.0F, Color.BLACK);
		Path pathcmp1 = new Path();
		Path pathcmp2 = new Path();
		pathcmp1.moveTo(startX, startY);
		pathcmp1.lineTo(PathPt1_x, PathPt1_y);
		pathcmp1.lineTo(PathPt4_x, PathPt4_y);
		pathcmp1.close();
		pathcmp2.moveTo(endX, endY);
		pathcmp2.lineTo(PathPt2_x, PathPt2_y);
		pathcmp2.lineTo(PathPt3_x, PathPt3_y);
		pathcmp2.close();
		// This black outline pass covers the shaft and both heads and is 2 px wider than the
		// yellow pass drawn over it.
		g.drawLine(B_x_start, B_y_start, B_x_end, B_y_end, linePaint);
		g.drawPath(pathcmp1, linePaint);
		g.drawPath(pathcmp2, linePaint);

		Paint linePoint = createStrokePaint(lineWidth, Color.YELLOW);
		g.drawPath(APath, linePoint);
		linePoint.setStrokeJoin(Paint.Join.MITER);
		linePoint.setStyle(Paint.Style.FILL);
		g.drawPath(pathcmp1, linePoint);
		g.drawPath(pathcmp2, linePoint);

		// label
		Rect bounds = new Rect();
		float fontSize = 56 * scaleRatio;
		Paint textPaint = createTextPaint(fontSize, Color.YELLOW);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();
		double pathLength = Math.sqrt(dx * dx + dy * dy);
		Vector3 textDirection = new Vector3(dx, dy, 0.0).normalize();
		// flag turns textDirection so it points the same way as APath.
		if (flag)	{
			textDirection.set(-textDirection.x, -textDirection.y, -textDirection.z);
		}
		// 文字比线长时，把文字路径向两端延长
		if (width > pathLength) {
			// When the text is wider than the line, APath is rebuilt from start -
			// width*textDirection to end + width*textDirection and keeps its reading direction.
			// For start (0,0), end (100,0) and width 150 it runs from -150 to 250; for start
			// (100,0), end (0,0) textDirection is (1,0), so it runs from -50 to 150.
			APath.reset();
			APath.moveTo((int) (startX - width * textDirection.x), (int) (startY - width * textDirection.y));
			APath.lineTo((int) (endX + width * textDirection.x), (int) (endY + width * textDirection.y));
		}
		// 文字描边
		Paint textStroke = createTextPaint((float) (fontSize + 0.7), Color.BLACK);
		// Eight black copies, offset 2 px in each direction around the final position and set in a
		// slightly larger font, form an outline; the yellow text is drawn last, on top. The
		// vertical offset -8*scaleRatio lifts the text above the line.
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				if (i != 0 || j != 0) {
					g.drawTextOnPath(text, APath, i * 2, j * 2 - 8 * scaleRatio, textStroke);
				}
			}
		}
		g.drawTextOnPath(text, APath, 0, -8 * scaleRatio, textPaint);
	}

	/**
	 * Gives an anti-aliased stroke paint with round joins and caps, so shaft ends and corners come
	 * out rounded.
	 */
	public static Paint createStrokePaint(float strokeWidth, int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		return paint;
	}

	/**
	 * Centre alignment makes the x passed to drawText the horizontal middle of the text.
	 */
	public static Paint createTextPaint(float size, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size);
		return paint;
	}

	/**
	 * Fills markers and shapeList from an annotation XML file. Returns false only when the file
	 * content is empty. Otherwise it returns true, even if parsing stopped on an exception, and
	 * keeps whatever was collected before the error. Shapes are added to shapeList as each item
	 * closes; markers are added only after parsing ends.
	 */
	public static boolean parseMarkXml(String path, ArrayList<Marker> markers, List<PolygonShape> shapeList) {
		String content = BusinessUtil.readLocked(path);
		if (TextUtils.isEmpty(content)) {
			return false;
		}

		List<Marker.Element> list = null;
		Marker.Element element = null;
		PolygonShape shape = null;
		List<Point> pts = null;

		// This is the template for freehand strokes: yellow, 6 px, with round joins and caps. Each
		// graffiti item gets its own copy, and its colour is then replaced.
		Paint _unitLinePaint = new Paint();
		_unitLinePaint.setAntiAlias(true);
		_unitLinePaint.setDither(true);
		_unitLinePaint.setColor(Color.YELLOW);
		_unitLinePaint.setStyle(Paint.Style.STROKE);
		_unitLinePaint.setStrokeJoin(Paint.Join.ROUND);
		_unitLinePaint.setStrokeCap(Paint.Cap.ROUND);
		_unitLinePaint.setStrokeWidth(6);

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(content));
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The element list is created at the document start, so it stays null if
						// an exception is thrown before that event.
						list = new ArrayList<Marker.Element>();
						break;
					case XmlPullParser.START_TAG:
						if ("item".equals(xmlPullParser.getName())) {
							// A graffiti item starts a freehand shape coloured from its r, g and b
							// attributes; any other item is a marker element.
							if ("graffiti".equals(xmlPullParser.getAttributeValue(null, "type"))) {
								shape = new PolygonShape();
								shape.paint = new Paint(_unitLinePaint);
								shape.paint.setColor(android.graphics.Color.rgb(Integer.parseInt(xmlPullParser.getAttributeValue(null, "r")), Integer.parseInt(xmlPullParser.getAttributeValue(null, "g")), Integer.parseInt(xmlPullParser.getAttributeValue(null, "b"))));
								pts = new ArrayList<Point>();
							} else {
								element = new Marker.Element();
								// end_x and end_y are stored in width and height and passed with
								// the start coordinates to the Marker constructor below.
								element.left = Integer.parseInt(xmlPullParser.getAttributeValue(null, "start_x"));
								element.top = Integer.parseInt(xmlPullParser.getAttributeValue(null, "start_y"));
								element.width = Integer.parseInt(xmlPullParser.getAttributeValue(null, "end_x"));
								element.height = Integer.parseInt(xmlPullParser.getAttributeValue(null, "end_y"));
								element.name = xmlPullParser.getAttributeValue(null, "text");
								element.label = xmlPullParser.getAttributeValue(null, "type");
							}
						} else if ("pt".equals(xmlPullParser.getName())) {
							Point pt = new Point();
							pt.x = Integer.parseInt(xmlPullParser.getAttributeValue(null, "x"));
							pt.y = Integer.parseInt(xmlPullParser.getAttributeValue(null, "y"));
							// Each pt sets the shape's stroke width, so the w of the last pt in an
							// item becomes the width of the whole stroke.
							shape.paint.setStrokeWidth(Float.parseFloat(xmlPullParser.getAttributeValue(null, "w")));
							pts.add(pt);
						}
						break;
					case XmlPullParser.END_TAG:
						// A closing pt ends this event's handling; a closing item finishes the
						// current shape or element.
						if ("pt".equals(xmlPullParser.getName())) {
							if (pts != null)
								break;
						}
						// A non-null shape means the closing item was graffiti. Its points are
						// attached and its bounds updated, and shape is reset so the next item is
						// judged afresh; otherwise the last element read is appended.
						if ("item".equals(xmlPullParser.getName())) {
							if (shape != null) {
								shape.points = pts;
								shape.updateBounds();
								shapeList.add(shape);
								shape = null;
							} else {
								list.add(element);
							}
						}
						break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			// Any parse or number error ends parsing here, and it is only printed.
			e.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			for (Marker.Element element_ : list) {
				Marker marker = new Marker(element_.left, element_.top, element_.width, element_.height);
				marker.text = element_.name;
				// Type codes: "text" gives 1, "dimension" 0, "unmark" 4, anything else 2.
				// drawMarks draws 0 and 4 as dimension lines, 1 as a label and the rest as arrows.
				// Every element needs a type attribute, since label is compared directly.
				if (element_.label.equals("text"))
					marker.kind = 1;
				else if (element_.label.equals("dimension"))
					marker.kind = 0;
				else if (element_.label.equals("unmark"))
					marker.kind = 4;
				else
					marker.kind = 2;
				markers.add(marker);
			}
		}
		return true;
	}

	/**
	 * Returns the .amr and .mp3 files directly inside dirPath, matched by a case-sensitive suffix
	 * on the absolute path, or null when the directory does not exist.
	 */
	public static File[] listAudioFiles(String dirPath) {
		File dir = new File(dirPath);
		File[] files = null;
		if (dir.exists()) {
			files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					String filePath = file.getAbsolutePath();
					return filePath.endsWith(".amr") || filePath.endsWith(".mp3");
				}
			});
		}
		return files;
	}

	/**
	 * Reads room tags from an XML file. Group elements are matched by their name attribute against
	 * four localized strings, and the items inside set the tags. Room items are all appended,
	 * while position, size and area items each overwrite one value, so the last one wins. Returns
	 * null for empty content or on any exception.
	 */
	public static RoomLabel parseRoomLabel(Context context, String path) {
		String content = FileTextUtils.readFileText(path);
	    if (TextUtils.isEmpty(content)) {
	    	return null;
	    }

	    try {
	    	RoomLabel roomLabel = new RoomLabel();

	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser;

			xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(content));

			// The current group is 0 for none, 1 room, 2 position, 3 size, 4 area; items read
			// while it is 0 are ignored.
			int group = 0;
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("group".equals(xmlPullParser.getName())) {
						if (context.getString(R.string.tag_group_room).equals(xmlPullParser.getAttributeValue(null, "name"))) {
							group = 1;
						} else if (context.getString(R.string.tag_group_position).equals(xmlPullParser.getAttributeValue(null, "name"))) {
							group = 2;
						} else if (context.getString(R.string.tag_group_size).equals(xmlPullParser.getAttributeValue(null, "name"))) {
							group = 3;
						} else if (context.getString(R.string.tag_group_area).equals(xmlPullParser.getAttributeValue(null, "name"))) {
							group = 4;
						}
					} else if ("item".equals(xmlPullParser.getName())) {
						if (group == 1) {
							// nextText reads the item's text and leaves the parser on its end tag.
							roomLabel.getTag_r().add(xmlPullParser.nextText());
						} else if (group == 2) {
							roomLabel.setTag_p(xmlPullParser.nextText());
						} else if (group == 3) {
							roomLabel.setTag_s(xmlPullParser.nextText());
						} else if (group == 4) {
							roomLabel.setTag_m(xmlPullParser.nextText());
						}
					} else if ("comment".equals(xmlPullParser.getName())) {
						roomLabel.setTag_comment(xmlPullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing a group resets the current group, so items after it are ignored
					// until the next known group opens.
					if (!"item".equals(xmlPullParser.getName())) {
						if ("group".equals(xmlPullParser.getName())) {
							group = 0;
						}
					}
					break;
				}
				eventType = xmlPullParser.next();
			}

			return roomLabel;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

		return null;
	}
	
	/**
	 * Maps keys to string arrays for mark editing: "r" holds room types by kind, "p"/"p_id"
	 * positions, "s"/"s_id" sizes, and "m"/"m_id" are chosen by the brand preference.
	 */
	public static HashMap<String, String[]> buildResourceMap(Context context, int roomKind) {
		HashMap<String, String[]> resMap = new HashMap<String, String[]>();
        String roomType[] = null;
        switch (roomKind) {
            case 'A':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_a);
                break;
            case 'B':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_b);
                break;
            case 'C':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_c);
                break;
            case 'D':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_d);
                break;
            case 'E':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_e);
                break;
            case 'F':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_f);
                break;
            case 'I':
                roomType = context.getResources().getStringArray(R.array.mark_room_key_i);
                break;
        }

		resMap.put("r", roomType);
		resMap.put("p",  context.getResources().getStringArray(R.array.mark_pos_key_x));
		resMap.put("p_id", context.getResources().getStringArray(R.array.mark_pos_key_x_value));
		resMap.put("s", context.getResources().getStringArray(R.array.mark_size_key_x));
		resMap.put("s_id", context.getResources().getStringArray(R.array.mark_size_key_x_value));

		// userBrand defaults to "sp". Any value equal to "sp", ignoring case, picks the
		// mark_room_value arrays; anything else picks the mark_tr_room_value arrays.
		if (PreferenceStore.get().getStringValue("userBrand", "sp").equalsIgnoreCase("sp")) {
			resMap.put("m", context.getResources().getStringArray(R.array.mark_room_value_x));
			resMap.put("m_id", context.getResources().getStringArray(R.array.mark_room_value_x_id));
		} else {
			resMap.put("m", context.getResources().getStringArray(R.array.mark_tr_room_value_x));
			resMap.put("m_id", context.getResources().getStringArray(R.array.mark_tr_room_value_x_id));
		}
		
		return resMap;
	}
	
	/**
	 * Draws all markers, then all freehand shapes, onto canvas. It clears each marker's selected
	 * flag as it goes, so the marker objects are changed.
	 */
	public static void drawMarks(Canvas canvas, ArrayList<Marker> markers, List<PolygonShape> paths, float scaleRatio) {
		for (int i = 0; i < markers.size(); i++) {
			Marker marker = markers.get(i);
			// Head length is 30 when scaleRatio exceeds 1 and 20 otherwise; drawArrow scales it
			// again, but drawLabelledLine does not.
			float length = scaleRatio > 1 ? 30 : 20;
			marker.selected = false;
			Point startPoint = marker.startPoint;
			Point endPoint = marker.endPoint;
			// 0：尺寸线，4：unmark，1：文字，其余：箭头
			if (marker.kind == 0 || marker.kind == 4) {
				drawLabelledLine(canvas, startPoint.x, startPoint.y, endPoint.x, endPoint.y, length, marker.text, scaleRatio);
			} else if (marker.kind == 1)	{
				drawLabel(canvas, startPoint.x, startPoint.y, marker.text, scaleRatio);
			} else {
				drawArrow(canvas, marker, length, scaleRatio);
			}
		}
		if (paths.size() > 0) {
			for (PolygonShape shape : paths) {
				Path path = new Path();
				List<Point> points = shape.points;
				// The path starts at the first point and then draws a line to every point, the
				// first included, so the first segment has zero length. Shapes with null or no
				// points draw an empty path.
				if (points != null && points.size() > 0) {
					path.moveTo(shape.points.get(0).x, shape.points.get(0).y);
					for (Point point : shape.points) {
						path.lineTo(point.x, point.y);
					}
				}
				// shape.paint belongs to the shape, so its path effect is cleared and its width
				// scaled only for this draw, then restored. Without the restore, a repeated call
				// would multiply the width again.
				shape.paint.setPathEffect(null);
				float oldWidth = shape.paint.getStrokeWidth();
				shape.paint.setStrokeWidth(oldWidth * scaleRatio);
				canvas.drawPath(path, shape.paint);
				shape.paint.setStrokeWidth(oldWidth);
			}
		}
	}
	
	/**
	 * Writes bitmap to stream as a JPEG at quality 70, with the marks drawn on a copy; the input
	 * bitmap is not drawn on. Null or recycled input writes nothing. The stream is not closed, so
	 * it can be a zip entry.
	 */
	public static void writeAnnotatedJpeg(Bitmap bitmap, OutputStream stream, ArrayList<Marker> markers, List<PolygonShape> paths) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		int originalWidth = bitmap.getWidth();
		Bitmap resultBitmap = null;
		try {
			// Canvas needs a mutable copy. If the ARGB_8888 copy throws an Error, such as running
			// out of memory, it retries as RGB_565, which uses 2 bytes per pixel instead of 4.
			resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Error e) {
			resultBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
	    }
		if (resultBitmap == null) {
			return;
		}

		Canvas canvas = new Canvas(resultBitmap);
		float scaleRatio = 1f;
		// The scale sets mark size by width: above 1200 px gives 1.6, exactly 768 or 1024 gives
		// 0.64, and any other width gives 1. A 4000 px photo gets 1.6; an 800 px one gets 1.
		if (originalWidth > 1200) {
			scaleRatio = 1.6f;
		} else if (originalWidth == 768 || originalWidth == 1024) {
			scaleRatio = 0.64f;
		}
		drawMarks(canvas, markers, paths, scaleRatio);
		try {
			// The copy is recycled only after it has been compressed.
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			resultBitmap.recycle();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Multiplies every marker end point and shape point in place and truncates to int: with ratio
	 * 2, (101, 37) becomes (202, 74). A ratio of exactly 1 changes nothing and returns early.
	 */
	private static void scaleMarks(ArrayList<Marker> markers, List<PolygonShape> paths, float scaleRatio) {
		if (scaleRatio == 1f) {
			return;
		}

		if (markers != null) {
			for (Marker mark : markers) {
				if (mark != null && mark.startPoint != null && mark.endPoint != null) {
		    		mark.startPoint.set((int) (mark.startPoint.x * scaleRatio), (int) (mark.startPoint.y * scaleRatio));
					mark.endPoint.set((int) (mark.endPoint.x * scaleRatio), (int) (mark.endPoint.y * scaleRatio));
				}
		    }
		}
		
		if (paths != null) {
			for (PolygonShape polygonShape : paths) {
				if (polygonShape != null && polygonShape.points != null) {
					for (Point point : polygonShape.points) {
						point.set((int) (point.x * scaleRatio), (int) (point.y * scaleRatio));
					}
				}
			}
		}
	}

	/**
	 * Writes one top-level folder per room, read from rootPath/room_id, with entry names encoded
	 * in GBK. When cancelLog starts with "cancel", the loop stops before the next room. The
	 * archive is still closed, and its path is returned holding the rooms done so far.
	 */
	public static String zipRooms(List<RoomBean> rooms, String rootPath, StringBuilder cancelLog, String zipPath, ZipUtils.ZipEntryFilter filter) throws FileNotFoundException, IOException {
		File zipFile = new File(zipPath);
		if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdirs();
		}
		// Creating the FileOutputStream replaces any file already at zipPath.
		ZipArchiveOutputStream zipStream = new ZipArchiveOutputStream(new FileOutputStream(zipPath));

		try {
			String encode = "GBK";
			for (RoomBean roomBean : rooms) {
				if (cancelLog.indexOf("cancel") == 0) {
					break;
				}
				File file = new File(rootPath + File.separator + roomBean.room_id);
				// A null baseName puts each room folder at the top level. The rooms list is passed
				// down so that folders named by a room_id get its room_name.
				addRoomToZip(file, zipStream, rooms, null, encode, filter);
			}
		} finally {
			zipStream.close();
		}
		return zipFile.getAbsolutePath();
	}

	/**
	 * Adds file to the archive under baseName and recurses into directories. A file or folder
	 * whose name equals a room_id is stored under that room's room_name, or under the id when the
	 * name is the default room name. A JPEG with a readable sibling XML is stored with its marks
	 * drawn on; any other file is copied as is.
	 */
	public static void addRoomToZip(File file, ZipArchiveOutputStream zipStream, List<RoomBean> rooms, String baseName, String encode, ZipUtils.ZipEntryFilter filter) throws IOException {
		// The entry name encoding is set on every call; callers pass "GBK".
		zipStream.setEncoding(encode);
		if (baseName == null) {
			baseName = "";
		} else if ("".equals(baseName.trim())) {
			baseName = "";
		}
		// When FileUtils.isDirPath rejects baseName, a separator is appended so the child name
		// nests under it.
		if (!FileUtils.isDirPath(baseName)) {
			baseName = baseName + File.separator;
		}

		String name = file.getName();
		
		// 转换压缩包中的文件夹名
		for (RoomBean room : rooms) {
			// Only the first room with a matching id is used.
			if (room.room_id.equals(name)) {
				String roomName = room.room_name;
				if (YfApplication.getStringRes(R.string.default_room_name).equals(roomName)) {
					roomName = room.room_id;				
				}
				name = roomName;
				break;
			}
		}
		name = baseName + name;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// A directory with no children still gets an entry, named with a trailing separator,
			// so empty folders appear in the archive.
			if (files.length > 0) {
				for (File sub : files) {
					addRoomToZip(sub, zipStream, rooms, name, encode, filter);
				}
			} else { // 空文件夹压缩
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(name + File.separator);
				zipStream.putArchiveEntry(zipEntry);
				zipStream.closeArchiveEntry();	
			}
		} else {
			// The filter lists files to leave out: when accept returns true, the file is skipped.
			if (filter != null && filter.accept(name)) {
				return;
			}
			try {
				// photo.jpg is skipped when photo.big.jpg exists beside it, so only the larger
				// image is stored.
				if (file.getAbsolutePath().endsWith(".jpg") && !file.getAbsolutePath().endsWith(".big.jpg")	 && new File(file.getAbsolutePath().replace(".jpg", ".big.jpg")).exists()) {
					return;
				}
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(name);
				zipStream.putArchiveEntry(zipEntry);
				ArrayList<Marker> markers = new ArrayList<>();
				List<PolygonShape> paths = new ArrayList<>();
				boolean isJpeg = false;
				String xmlPath = null;
				String imagePath = file.getAbsolutePath();
				if (imagePath.endsWith(".jpg") || imagePath.endsWith(".big.jpg")) {
					isJpeg = true;
				}
				if (imagePath.endsWith(".big.jpg")) {
					// Both photo.big.jpg and photo.jpg read their marks from photo.xml.
					xmlPath = imagePath.replace(".big.jpg", ".xml");
				} else if (imagePath.endsWith(".jpg")) {
					xmlPath = imagePath.replace(".jpg", ".xml");
				}

				if (!isJpeg || xmlPath == null || !parseMarkXml(xmlPath, markers, paths)) {
					// Without marks the file is copied unchanged into the entry through
					// IOstreamUtil.
					IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(file), zipStream, 1024 * 1024, true, false);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap bmp = null;
					// If decoding throws an exception or runs out of memory, it is retried with
					// inSampleSize 2, which halves the width and height.
					try {
						bmp = BitmapFactory.decodeFile(imagePath, options);
					} catch (Exception | OutOfMemoryError e) {
						options.inSampleSize *= 2;
						bmp = BitmapFactory.decodeFile(imagePath, options);
					}
					if (imagePath.endsWith(".big.jpg")) {
						// Mark coordinates are doubled for a .big.jpg image, since they are read
						// from the same XML as the smaller .jpg.
						scaleMarks(markers, paths, 2.0f);
					}
					// If decoding returned null, nothing is written and the entry stays empty.
					writeAnnotatedJpeg(bmp, zipStream, markers, paths);
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
				zipStream.flush();
				// The entry is closed after flushing. An IOException in this block is printed, and
				// the walk goes on with the next file.
				zipStream.closeArchiveEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Zips the children of folder under baseName, with entry names encoded in GBK, and uses
     * house's room list to name room folders. The archive is closed even when an entry fails, and
     * the zip's absolute path is returned.
     */
    public static String zipFolder(File folder, String zipPath, String baseName, HouseBean house, ZipUtils.ZipEntryFilter filter) throws FileNotFoundException, IOException {
        File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        ZipArchiveOutputStream zipStream = new ZipArchiveOutputStream(new FileOutputStream(zipPath));
        try {
            String encode = "GBK";
            // Only the children are added, so folder's own name does not appear in the archive.
            for (File file : folder.listFiles()) {
                addFileToZip(file, zipStream, baseName, house, encode, filter);
            }
        } finally {
            // closing the zip stream also closes the file stream under it, even when finishing fails
            zipStream.close();
        }
        return zipFile.getAbsolutePath();
    }

    /**
     * Walks the tree the same way addRoomToZip does, but takes room names from house and does not
     * catch IOExceptions. They reach zipFolder, which closes the archive before they propagate.
     */
    public static void addFileToZip(File file, ZipArchiveOutputStream out, String baseName, HouseBean house, String encode, ZipUtils.ZipEntryFilter filter) throws FileNotFoundException, IOException {
        out.setEncoding(encode);
        if (baseName == null) {
            baseName = "";
        } else if ("".equals(baseName.trim())) {
            baseName = "";
        }
        if (!FileUtils.isDirPath(baseName)) {
            baseName = baseName + File.separator;
        }

        String name = file.getName();
        // With a null room list this returns before adding anything, at every level of the walk.
        if (house.getRoomList() == null) {
            return;
        }
        for (RoomBean room : house.getRoomList()) {
            if (room.room_id.equals(name)) {
                String roomName = room.room_name;
                if (YfApplication.getStringRes(R.string.default_room_name).equals(roomName)) {
                    roomName = room.room_id;
                }
                name = roomName;
                break;
            }
        }
        name = baseName + name;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File sub : files) {
                    addFileToZip(sub, out, name, house, encode, filter);
                }
            } else if (!"".equals(baseName)) { // 空文件夹压缩
                // Empty directories get an entry only when baseName is not the empty string at
                // this point.
                ZipArchiveEntry zipEntry = new ZipArchiveEntry(name + File.separator);
                out.putArchiveEntry(zipEntry);
                out.closeArchiveEntry();
            }
        } else {
            if (filter != null && filter.accept(name)) {
                return;
            }
            // As in addRoomToZip, a .jpg with a .big.jpg sibling is left out.
            if (file.getAbsolutePath().endsWith(".jpg") && !file.getAbsolutePath().endsWith(".big.jpg") && new File(file.getAbsolutePath().replace(".jpg", ".big.jpg")).exists()) {
                return;
            }
            ZipArchiveEntry zipEntry = new ZipArchiveEntry(name);
            out.putArchiveEntry(zipEntry);
            ArrayList<Marker> markers = new ArrayList<>();
            List<PolygonShape> paths = new ArrayList<>();
            boolean isJpeg = false;
            String xmlPath = null;
            String imagePath = file.getAbsolutePath();
            if (imagePath.endsWith(".jpg") || imagePath.endsWith(".big.jpg")) {
                isJpeg = true;
            }
            if (imagePath.endsWith(".big.jpg")) {
                xmlPath = imagePath.replace(".big.jpg", ".xml");
            } else if (imagePath.endsWith(".jpg")) {
                xmlPath = imagePath.replace(".jpg", ".xml");
            }

            if (!isJpeg || xmlPath == null || !parseMarkXml(xmlPath, markers, paths)) {
                IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(file), out, 1024 * 1024, true, false);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bmp = null;
                try {
                    // A failed decode is retried once at inSampleSize 2, which halves width and
                    // height; a second failure propagates.
                    bmp = BitmapFactory.decodeFile(imagePath, options);
                } catch (Exception | OutOfMemoryError e) {
                    options.inSampleSize *= 2;
                    bmp = BitmapFactory.decodeFile(imagePath, options);
                }
                if (imagePath.endsWith(".big.jpg")) {
                    scaleMarks(markers, paths, 2.0f);
                }
                writeAnnotatedJpeg(bmp, out, markers, paths);
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            // Flushes and closes the entry before the next file is added.
            out.flush();
            out.closeArchiveEntry();
        }
    }
}
