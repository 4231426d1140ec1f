/*
 * Draws a floor plan into an offscreen, screen-sized bitmap through an Android Canvas, converting
 * world coordinates to pixels with the shared ViewState. render() erases the bitmap, draws the
 * grid lines supplied by GridSettings, then hands itself to the FloorPlanEditor so the editor can
 * call the drawing primitives. Several primitives change the single shared strokePaint after
 * copying it into savedPaint, and copy it back at the end. Because of this, a method that has
 * saved the paint must not call another saving method before it restores. World lengths such as
 * widths, radii and half sizes become pixel lengths by dividing by the view's units per pixel.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.renlalio.common.PreferenceStore;

import java.util.ArrayList;

/**
 * 画图
 * <p>
 * 使用Canvas画图。
 */
public class CanvasRenderer {
  /**
   * Receives this renderer in render() and draws its content after the grid; when null, render()
   * only erases the bitmap.
   */
  FloorPlanEditor callback;
  /**
   * Maps world coordinates to screen pixels through toScreen and supplies the units-per-pixel
   * scale used by every length conversion here.
   */
  ViewState viewTransform;
  /**
   * Supplies the grid line endpoints and the grid color that render() draws first.
   */
  GridSettings model;

  @Override
  protected void finalize() {
  }

  Paint bitmapPaint = null;
  /**
   * Offscreen target sized to the screen; canvas draws into it, and both clear() and render()
   * erase it.
   */
  Bitmap bitmap = null;
  Canvas canvas = null;
  Paint strokePaint = null;
  /**
   * Scratch copy of strokePaint taken before a method changes its color, width or style and copied
   * back when that method finishes; shared by all such methods.
   */
  Paint savedPaint = null;
  Paint textPaint = null;
  /**
   * Only reset by clear(); the drawing methods build their own local Path objects instead.
   */
  Path path = null;
  /**
   * As an ARGB int, -1 is opaque white, the color that clear() and render() erase to.
   */
  int clearColor = -1;

  Bitmap backupBitmap = null;

  public CanvasRenderer(GridSettings model, ViewState vt, FloorPlanEditor callback_
  ) {
    this.model = model;
    viewTransform = vt;
    callback = callback_;

    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setDither(true);
    strokePaint.setColor(0xffffff00);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.MITER);
    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
    // The default stroke width is a fortieth of the shorter screen side, computed in integer
    // arithmetic; for example, a 1080x1920 screen gives 27 px.
    int width = Math.min(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight);
    strokePaint.setStrokeWidth(width / 40);
    //全彩
    try {
      // Tries a 32-bit bitmap first; if that allocation throws an Error, it falls back to RGB_565,
      // which uses half the memory and has no alpha channel.
      bitmap = Bitmap.createBitmap(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight, Bitmap.Config.ARGB_8888);
    } catch (Error e) {
      //半彩
      bitmap = Bitmap.createBitmap(DrawRoomActivity.screenWidth, DrawRoomActivity.screenHeight, Bitmap.Config.RGB_565);
    }

    canvas = new Canvas(bitmap);
    path = new Path();
    bitmapPaint = new Paint(Paint.DITHER_FLAG);
    savedPaint = new Paint();

    textPaint = new Paint();
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Text is centered on its x position and sized to the grid size from DrawRoomSettings.
    textPaint.setTextSize(DrawRoomSettings.gridSize);
    textPaint.setColor(Color.rgb(0, 0xff, 0));
  }

  //绘制圆点 (x,y) radius color bFilled
  public void drawCircle(double x, double y, double radius, int color, int flags) {
    savedPaint.set(this.strokePaint);
    this.strokePaint.setColor(color);
    // A positive flags value fills the circle; otherwise the circle is outlined with a fixed
    // 2-pixel stroke instead of the default width.
    if (flags > 0) {
      this.strokePaint.setStyle(Paint.Style.FILL);
    } else {
      this.strokePaint.setStrokeWidth(2);
    }

    Point center = new Point();
    viewTransform.toScreen(x, y, center);
    // Converts the radius from world units to pixels and adds half a pixel; for example, radius 10
    // at 4 units per pixel gives 3.0 px.
    float dd = (float) ((double) radius / viewTransform.getUnitsPerPixel() + 0.5);
    canvas.drawCircle(center.x, center.y, dd, strokePaint);
    this.strokePaint.set(savedPaint);
  }

  //绘制线段 (x1,y1) (x2,y2)
  public void drawLine(double x1, double y1, double x2, double y2) {
    Point p1 = new Point();
    Point p2 = new Point();
    viewTransform.toScreen(x1, y1, p1);
    viewTransform.toScreen(x2, y2, p2);
    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
  }

  //绘制具有宽度的线段 (x1,y1) (x2,y2) color width
  public void drawLineWithWidth(double x1, double y1, double x2, double y2, int color, double width) {
    // A width of 0 still yields a 0.5 px stroke because of the added half pixel, which is what the
    // cross lines in drawMarker get.
    float dd = (float) ((double) width / viewTransform.getUnitsPerPixel() + 0.5);
    savedPaint.set(strokePaint);
    strokePaint.setColor(color);
    strokePaint.setStrokeWidth(dd);
    drawLine(x1, y1, x2, y2);
    strokePaint.set(savedPaint);
  }

  //绘制Marker
  public void drawMarker(double x, double y, int radius, int color, int style) {
    double offset;
    // Reads the stored screen density, defaulting to 160 when absent; at 160 or 240 dpi the scale
    // factor below is reduced by 4 units per pixel.
    int density = PreferenceStore.get().getInt("screen_density_dpi", 160);
    if (density == 160 || density == 240)
      offset = 4;
    else offset = 0;

    // Drops the reduction when it would make the factor zero or negative, so the marker size stays
    // positive whenever units per pixel is positive.
    if (viewTransform.getUnitsPerPixel() - offset <= 0) {//边界判断
      offset = 0;
    }
    // radius is given in pixels and turned into world units, which drawCircle or drawRect then
    // convert back to pixels; for example, radius 5 at 10 units per pixel with offset 0 gives size
    // 50, drawn as a 5.5 px circle.
    double size = radius * (viewTransform.getUnitsPerPixel() - offset);
    // Style bits: 1 draws a circle, otherwise 2 draws a square; bit 4 is passed on as the fill
    // flag, and bit 8 adds a cross.
    if ((style & 1) > 0) {
      drawCircle(x, y, size, color, style & 4);
    } else if ((style & 2) > 0) {
      drawRect(x, y, size, size, color, style & 4);
    }
    if ((style & 8) > 0) {
      // The cross arms reach twice the shape size from the center in each direction.
      size *= 2;
      drawLineWithWidth(x - size, y, x + size, y, color, 0);
      drawLineWithWidth(x, y - size, x, y + size, color, 0);
    }
  }

  //绘制多边形
  public void drawPolygon(PolygonModel polygon, int color, double width, int mode) {
    // A polygon needs at least two points; anything less draws nothing.
    if (polygon == null || polygon.points.size() < 2)
      return;
    int i;
    savedPaint.set(strokePaint);
    strokePaint.setColor(color);
    // Unlike the other width conversions, this one adds no half pixel.
    float dd = (float) ((double) width / viewTransform.getUnitsPerPixel());
    strokePaint.setStrokeWidth(dd);

    // Mode 1 fills the outline as one path with zero stroke width; any other mode draws separate
    // segments using the converted width.
    if (mode == 1)//填充
    {
      strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      strokePaint.setStrokeWidth(0);
      Path pth = new Path();
      Point p1 = new Point();
      Point p2 = new Point();
      viewTransform.toScreen(polygon.points.get(0).x, polygon.points.get(0).y, p1);
      pth.moveTo(p1.x, p1.y);
      for (i = 1; i < polygon.points.size(); i++) {
        viewTransform.toScreen(polygon.points.get(i).x, polygon.points.get(i).y, p2);
        pth.lineTo(p2.x, p2.y);
      }
      // p1 still holds the first vertex because the loop writes only p2; a closed polygon gets an
      // explicit edge back to it only when its first and last points are more than 1 world unit
      // apart.
      if (polygon.isClosed()) {
        if (polygon.points.get(0).distanceTo(polygon.points.get(polygon.points.size() - 1)) > 1)
          pth.lineTo(p1.x, p1.y);
      }
      canvas.drawPath(pth, strokePaint);
    } else {
      Point p1 = new Point();
      Point p2 = new Point();
      viewTransform.toScreen(polygon.points.get(0).x, polygon.points.get(0).y, p1);

      for (i = 1; i < polygon.points.size(); i++) {
        viewTransform.toScreen(polygon.points.get(i).x, polygon.points.get(i).y, p2);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
        // p1 carries the previous vertex, so each segment starts where the last one ended.
        p1.set(p2.x, p2.y);
      }

      // In outline mode the closing segment is drawn whenever the polygon is closed, whatever the
      // distance between its ends.
      if (polygon.isClosed()) {
        viewTransform.toScreen(polygon.points.get(0).x, polygon.points.get(0).y, p2);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
      }
    }
    strokePaint.set(savedPaint);
  }

  //绘制折线
  public void drawPolyline(java.util.ArrayList<Vector32> points) {
    if (points == null || points.size() <= 1)
      return;
    int i;
    Point p1 = new Point();
    Point p2 = new Point();
    viewTransform.toScreen(points.get(0).x, points.get(0).y, p1);

    for (i = 1; i < points.size(); i++) {
      viewTransform.toScreen(points.get(i).x, points.get(i).y, p2);
      canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
      p1.set(p2.x, p2.y);
    }
  }

  //(列表,点数)绘制折线
  public void drawPolylineArray(double[] points, int len) {
    if (len < 2) return;

    int i;
    Point p1 = new Point();
    Point p2 = new Point();
    viewTransform.toScreen(points[0], points[1], p1);

    for (i = 1; i < len; i++) {
      viewTransform.toScreen(points[i + i], points[i + i + 1], p2);
      canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
      p1.x = p2.x;
      p1.y = p2.y;
    }
  }

  //(列表,点数,颜色，是否填充)
  public void drawArray(double[] points, int len, int color, int mode) {
    savedPaint.set(strokePaint);
    strokePaint.setColor(color);

    // Both branches read the same interleaved layout; mode 1 fills, any other value draws an open
    // polyline.
    if (mode == 1)//填充
    {
      strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      strokePaint.setStrokeWidth(0);
      drawPathFromArray(points, len, 0);
    } else {
      drawPolylineArray(points, len);
    }
    strokePaint.set(savedPaint);

  }

  //绘制矩形 x y 半宽 半高 颜色 是否填充
  public void drawRect(double x, double y, double dx, double dy, int color, int mode) {
    savedPaint.set(strokePaint);
    strokePaint.setColor(color);
    if (mode > 0) {
      strokePaint.setStyle(Paint.Style.FILL);
    }
    Point p1 = new Point();

    viewTransform.toScreen(x, y, p1);
    // For example, dx 8 at 4 units per pixel gives a half width of 2.5 px, so the rectangle spans
    // 5 px.
    float oldw = (float) ((double) dx / viewTransform.getUnitsPerPixel() + 0.5);
    float oldh = (float) ((double) dy / viewTransform.getUnitsPerPixel() + 0.5);
    canvas.drawRect(p1.x - oldw, p1.y - oldh, p1.x + oldw, p1.y + oldh, strokePaint);
    strokePaint.set(savedPaint);
  }


  //清空绘图
  public void clear() {
    path.reset();
    bitmap.eraseColor(clearColor);
  }

  //(点数组，颜色，宽度，是否填充)
  void drawClosedPath(java.util.ArrayList<Vector32> points, int color, double lineWidth, boolean bFilled) {
    Path path = new Path();
    Point pt1 = new Point();
    Point pt2 = new Point();
    float width=(float)((double)lineWidth/viewTransform.getUnitsPerPixel()+0.5);
    // The stroke width never drops below 1 px.
    if (width<1.0) width=1.0f;
    int i;
    savedPaint.set(strokePaint);
    strokePaint.setColor(color);
    strokePaint.setStrokeWidth(width);

    viewTransform.toScreen(points.get(0).x, points.get(0).y, pt1);
    path.moveTo(pt1.x, pt1.y);
    for (i = 1; i < points.size(); i++) {
      viewTransform.toScreen(points.get(i).x, points.get(i).y, pt2);
      path.lineTo(pt2.x, pt2.y);
    }
    path.close();
    // Filling before stroking keeps the outline on top; both passes use the same color.
    if (bFilled) {
      strokePaint.setColor(color);
      strokePaint.setStyle(Paint.Style.FILL);
      canvas.drawPath(path, strokePaint);
    }
    // The style is set back to STROKE for the outline whether or not the shape was filled.
    strokePaint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(path, strokePaint);
    strokePaint.set(savedPaint);
  }

  /*(列表，点数，是否填充)*/
  public void drawPathFromArray(double[] points, int count, int bfill) {
    // count is a point count over interleaved x,y pairs; a count of 1 still reads points[0] and
    // points[1] and only moves to that point.
    if (points == null || count == 0) return;
    Path path = new Path();
    Point pt1 = new Point();
    Point pt2 = new Point();

    viewTransform.toScreen(points[0], points[1], pt1);
    path.moveTo(pt1.x, pt1.y);
    int i;
    for (i = 1; i < count; i++) {
      viewTransform.toScreen(points[i + i], points[i + i + 1], pt2);
      path.lineTo(pt2.x, pt2.y);
    }
    canvas.drawPath(path, strokePaint);
  }

  //进行渲染
  public void render() {
    // Erasing first discards the previous frame.
    bitmap.eraseColor(clearColor);

    if (null != callback) {
      //普通绘图
      {
        ArrayList<Point> cellPoints = new ArrayList<Point>();
        // generatePoints fills cellPoints with screen points in pairs, each pair being the two
        // endpoints of one grid line.
        this.model.generatePoints(viewTransform.getUnitsPerPixel(), viewTransform.bounds, viewTransform, cellPoints);

        savedPaint.set(strokePaint);

        strokePaint.setColor(this.model.getColor());
        // On Android a stroke width of 0 draws a hairline that is one pixel wide at any scale.
        strokePaint.setStrokeWidth(0.0f);
        for (int i = 0; i < cellPoints.size(); i += 2) //画网格
        {
          canvas.drawLine(cellPoints.get(i).x, cellPoints.get(i).y, cellPoints.get(i + 1).x, cellPoints.get(i + 1).y, strokePaint);
        }
        strokePaint.set(savedPaint);
      }

      // The editor's content is drawn after the grid, so it appears on top.
      callback.draw(this);
    }
  }
}
