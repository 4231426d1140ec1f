/*
 * Draws measurement annotations on a canvas in one of three kinds chosen by the kind field. Kind 0
 * is plain text at an anchor point. Kind 1 is text laid along an edge between two leader lines,
 * with a dot at the start and an arrow head at the end. Kind 2 is a dimension line shifted off a
 * start–end span along a direction, labelled with the span's rounded length. draw converts world
 * points to screen points through ViewState.toScreen, then uses drawTextBackground and
 * buildTextPath to put a shaded box and the text in the gap between the lines. For kind 2 the
 * anchor is set only inside draw, so isWithin relies on an earlier draw.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

class MeasureLabel {
    /**
     * 0 is plain text, 1 is an edge label, 2 is an offset dimension line; the constructors set it
     * and draw branches on it.
     */
    int kind = 0;
    String text = null;
    /**
     * World point that kinds 0 and 1 draw at; kind 2 recomputes it on every draw as the midpoint
     * of the offset line.
     */
    Vector32 anchor = null;
    Vector32 start = null;
    Vector32 end = null;
    /**
     * Offset direction for kind 2; draw scales it by baseLength + extraLength, so its own length
     * multiplies the offset too.
     */
    Vector3 direction = null;
    /**
     * Kind 2 offset in the same world units as start and end; setOffsets overwrites it together
     * with extraLength.
     */
    double baseLength = 400;
    double extraLength = 0;
    /**
     * Chooses how buildTextPath orders the path ends: false runs left to right, true runs top to
     * bottom.
     */
    boolean reversed = false;

    /**
     * Returns a straight path for drawTextOnPath, ordered so it runs left to right, or top to
     * bottom when reversed. It measures this.text rather than the text argument, and it may move
     * the caller's start and end Points in place.
     */
    Path buildTextPath(String text, Paint paint, Point start, Point end, boolean reversed) {
        // Sums the per-character advance widths to get the full text width in pixels.
        float[] fArr = new float[this.text.length()];
        int textWidths = paint.getTextWidths(this.text, fArr);
        double textWidth = 0;
        for (int i = 0; i < textWidths; i++) {
            textWidth += fArr[i];
        }
        double distance = Math.sqrt(((start.x - end.x) * (start.x - end.x)) + ((start.y - end.y) * (start.y - end.y)));
        // When the text is wider than the segment, each end is pushed outward by the text width.
        // For example, distance 50 and width 80 scale the direction (length 50) by 1.6 to length
        // 80, giving a 210-pixel path.
        if (textWidth > distance) {
            Vector3 direction = new Vector3(end.x - start.x, end.y - start.y, 0);
            Vector3 offsetVector;
            if (distance > 0) {
                offsetVector = direction.scale(textWidth / distance);
            } else {
                offsetVector = direction.normalize().scale(textWidth);
            }
            start.x = (int) (start.x - offsetVector.x);
            start.y = (int) (start.y - offsetVector.y);
            end.x = (int) (end.x + offsetVector.x);
            end.y = (int) (end.y + offsetVector.y);
        }
        Path path = new Path();
        // Not reversed: run from the smaller x to the larger. On a vertical segment, run from the
        // larger y to the smaller, which is upward on a canvas where y grows downward.
        if (!reversed) {
            if (start.x < end.x) {
                path.moveTo(start.x, start.y);
                path.lineTo(end.x, end.y);
            } else if (start.x > end.x) {
                path.moveTo(end.x, end.y);
                path.lineTo(start.x, start.y);
            } else if (start.y < end.y) {
                path.moveTo(end.x, end.y);
                path.lineTo(start.x, start.y);
            } else {
                path.moveTo(start.x, start.y);
                path.lineTo(end.x, end.y);
            }
        } else if (start.y < end.y) {
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
        } else if (start.y > end.y) {
            path.moveTo(end.x, end.y);
            path.lineTo(start.x, start.y);
        } else if (start.x < end.x) {
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
        } else if (start.x > end.x) {
            path.moveTo(end.x, end.y);
            path.lineTo(start.x, start.y);
        }
        return path;
    }

    /**
     * Paints the label for its kind; z picks the highlight colour for both text and lines. It
     * changes the renderer's shared textPaint size and alignment while measuring, and puts the
     * size back afterwards.
     */
    public void draw(CanvasRenderer canvasRenderer, ViewState viewState, boolean z) {
        ViewState viewState2 = viewState;
        Point point = new Point();
        if (this.kind != 2) {
            viewState2.toScreen(this.anchor.x, this.anchor.y, point);
        }
        // Text grows as the view zooms in: unitsPerPixel 10 gives 18 + 2 = 20 pixels.
        float textSize = ((float) (180.0d / canvasRenderer.viewTransform.getUnitsPerPixel())) + 2.0f;
        CanvasRenderer canvasRenderer2 = canvasRenderer;
        Canvas canvas2 = canvasRenderer2.canvas;
        Paint paint = new Paint(canvasRenderer2.textPaint);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint paint2 = new Paint(canvasRenderer2.strokePaint);
        int textColor = DrawRoomSettings.textBlack;
        int lineColor = DrawRoomSettings.fillSilver;
        if (z) {
            textColor = DrawRoomSettings.highlightRed;
            lineColor = textColor;
        }
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint2.setColor(lineColor);
        if (this.kind == 0) {
            canvas2.drawText(this.text, point.x, point.y, paint);
        } else if (this.kind == 1) {
            Point point4 = new Point();
            Point point5 = new Point();
            Point point6 = new Point();
            viewState2.toScreen(this.start.x, this.start.y, point4);
            viewState2.toScreen(this.end.x, this.end.y, point5);
            paint2.setStrokeWidth(0.0f);
            // Bounds are measured at 3 pixels larger than the drawn size, leaving a margin around
            // the text, and the shared paint's size is restored right after.
            canvasRenderer2.textPaint.setTextSize(3.0f + textSize);
            Rect rect = new Rect();
            canvasRenderer2.textPaint.getTextBounds(this.text, 0, this.text.length(), rect);
            canvasRenderer2.textPaint.setTextSize(textSize);
            // Length of each leader line is half of what remains once the text width is taken from
            // the screen length. For example, 200 px with 60 px text gives 70 px on each side and
            // a centred 60 px gap.
            double sqrt = (Math.sqrt(((double) (((point4.x - point5.x) * (point4.x - point5.x)) + ((point4.y - point5.y) * (point4.y - point5.y))))) - ((double) rect.width())) / 2.0d;
            Vector3 normalize = new Vector3(point5.x - point4.x, point5.y - point4.y, 0).normalize();
            Vector3 perpendicular = normalize.perpendicular();
            // Inner ends of the two leader lines; they bound the gap that holds the background and
            // the text.
            Point point7 = new Point((int) (((double) point4.x) + (normalize.x * sqrt)), (int) (((double) point4.y) + (normalize.y * sqrt)));
            Point point8 = new Point((int) (((double) point5.x) - (normalize.x * sqrt)), (int) (((double) point5.y) - (normalize.y * sqrt)));
            canvas2.drawLine((float) point4.x, (float) point4.y, (float) point7.x, (float) point7.y, paint2);
            canvas2.drawLine((float) point5.x, (float) point5.y, (float) point8.x, (float) point8.y, paint2);
            drawTextBackground(canvasRenderer2, point7, point8, rect.height(), perpendicular, paint2);
            // buildTextPath may move point7 and point8 outward; the background was already drawn
            // from their earlier values.
            Path buildTextPath = buildTextPath(this.text, canvasRenderer2.textPaint, point7, point8, this.reversed);
            canvasRenderer2.textPaint.setTextAlign(Paint.Align.CENTER);
            // Shifts the text by 0.4 of its height so the glyphs sit about centred on the line
            // instead of above it.
            canvas2.drawTextOnPath(this.text, buildTextPath, 0.0f, (((float) rect.height()) - (((float) rect.height()) * 0.2f)) / 2.0f, paint);
            paint2.setStrokeWidth(6.0f);
            // A thick dot marks the start point; the stroke width goes back to 0 (hairline) for
            // the arrow.
            canvas2.drawPoint((float) point4.x, (float) point4.y, paint2);
            paint2.setStrokeWidth(0.0f);
            // Arrow head at the end point
            Vector32 minus = this.end.minus(normalize.scale(300.0d));
            // Barbs are built in world units, 300 back from end along the screen-space direction
            // and then 150 to either side. Each barb is joined to the end's screen point, and
            // point4 is reused for one barb.
            Vector32 plus = minus.plus(perpendicular.scale(150.0d));
            Vector32 minus2 = minus.minus(perpendicular.scale(150.0d));
            viewState2.toScreen(plus.x, plus.y, point4);
            viewState2.toScreen(minus2.x, minus2.y, point6);
            canvas2.drawLine((float) point4.x, (float) point4.y, (float) point5.x, (float) point5.y, paint2);
            canvas2.drawLine((float) point6.x, (float) point6.y, (float) point5.x, (float) point5.y, paint2);
        } else if (this.kind == 2) {
            // Kind 2 offset distance; for example, baseLength 400 plus extraLength 100 moves both
            // ends 500 along direction.
            double d = this.baseLength + this.extraLength;
            Vector32 plus2 = this.start.plus(this.direction.scale(d));
            Vector32 plus3 = this.end.plus(this.direction.scale(d));
            // The anchor follows the offset line's midpoint so isWithin hits the label where it is
            // drawn.
            this.anchor = GeometryUtils.midpoint(this.start, this.end).plus(this.direction.scale(d));
            canvasRenderer2.textPaint.setTextSize(textSize + 3.0f);
            Rect rect2 = new Rect();
            canvasRenderer2.textPaint.getTextBounds(this.text, 0, this.text.length(), rect2);
            canvasRenderer2.textPaint.setTextSize(textSize);
            Point point9 = new Point();
            Point point10 = new Point();
            Point point11 = new Point();
            Point point12 = new Point();
            viewState2.toScreen(this.start.x, this.start.y, point9);
            viewState2.toScreen(this.end.x, this.end.y, point10);
            viewState2.toScreen(plus2.x, plus2.y, point11);
            viewState2.toScreen(plus3.x, plus3.y, point12);
            paint2.setStrokeWidth(0.0f);
            // Extension lines run from the measured points out to the offset dimension line.
            canvas2.drawLine((float) point9.x, (float) point9.y, (float) point11.x, (float) point11.y, paint2);
            canvas2.drawLine((float) point10.x, (float) point10.y, (float) point12.x, (float) point12.y, paint2);
            canvasRenderer2.textPaint.setTextAlign(Paint.Align.CENTER);
            // Same gap split as kind 1, applied to the offset line between point11 and point12.
            double sqrt2 = (Math.sqrt(((double) (((point11.x - point12.x) * (point11.x - point12.x)) + ((point11.y - point12.y) * (point11.y - point12.y))))) - ((double) rect2.width())) / 2.0d;
            Vector3 normalize2 = new Vector3(point12.x - point11.x, point12.y - point11.y, 0).normalize();
            Vector3 perpendicular2 = normalize2.perpendicular();
            Point point13 = new Point((int) (((double) point11.x) + (normalize2.x * sqrt2)), (int) (((double) point11.y) + (normalize2.y * sqrt2)));
            Point point14 = new Point((int) (((double) point12.x) - (normalize2.x * sqrt2)), (int) (((double) point12.y) - (sqrt2 * normalize2.y)));
            canvas2.drawLine((float) point11.x, (float) point11.y, (float) point13.x, (float) point13.y, paint2);
            canvas2.drawLine((float) point12.x, (float) point12.y, (float) point14.x, (float) point14.y, paint2);
            drawTextBackground(canvasRenderer2, point13, point14, rect2.height(), perpendicular2, paint2);
            // The text path uses the full offset-line ends, not the gap ends that the background
            // used.
            canvas2.drawTextOnPath(this.text, buildTextPath(this.text, canvasRenderer2.textPaint, point11, point12, this.reversed), 0.0f, (((float) rect2.height()) - (((float) rect2.height()) * 0.2f)) / 2.0f, paint);
        }
    }

    /**
     * Outlines and fills a band around the segment point–point2, reaching half of i on each side
     * along perpendicular. With a unit perpendicular, the band is i pixels tall.
     */
    void drawTextBackground(CanvasRenderer canvasRenderer, Point point, Point point2, int i, Vector3 perpendicular, Paint paint) {
        Point point3 = point;
        Point point4 = point2;
        double d = (double) i;
        Point point5 = new Point((int) (((double) point3.x) - ((d * perpendicular.x) / 2.0d)), (int) (((double) point3.y) - ((d * perpendicular.y) / 2.0d)));
        Point point6 = new Point((int) (((double) point3.x) + ((d * perpendicular.x) / 2.0d)), (int) (((double) point3.y) + ((d * perpendicular.y) / 2.0d)));
        Point point7 = new Point((int) (((double) point4.x) - ((d * perpendicular.x) / 2.0d)), (int) (((double) point4.y) - ((d * perpendicular.y) / 2.0d)));
        Point point8 = new Point((int) (((double) point4.x) + ((d * perpendicular.x) / 2.0d)), (int) (((double) point4.y) + ((d * perpendicular.y) / 2.0d)));
        Canvas canvas = canvasRenderer.canvas;
        // The outline uses the caller's stroke paint; the fill is painted after it, and draw
        // paints the text later on top.
        canvas.drawLine((float) point5.x, (float) point5.y, (float) point6.x, (float) point6.y, paint);
        canvas.drawLine((float) point6.x, (float) point6.y, (float) point8.x, (float) point8.y, paint);
        canvas.drawLine((float) point8.x, (float) point8.y, (float) point7.x, (float) point7.y, paint);
        canvas.drawLine((float) point7.x, (float) point7.y, (float) point5.x, (float) point5.y, paint);
        Path path = new Path();
        path.moveTo((float) point5.x, (float) point5.y);
        path.lineTo((float) point6.x, (float) point6.y);
        path.lineTo((float) point8.x, (float) point8.y);
        path.lineTo((float) point7.x, (float) point7.y);
        path.lineTo((float) point5.x, (float) point5.y);
        // A fresh Paint fills the band with light grey whatever the highlight state.
        Paint paint2 = new Paint();
        paint2.setColor(Color.rgb(225, 225, 225));
        canvas.drawPath(path, paint2);
    }

    /**
     * Hit test in world units: true within margin of the anchor, or, for kind 1, anywhere near the
     * measured edge.
     */
    public boolean isWithin(Vector32 vector32, double margin) {
        if (this.anchor.distance(vector32) < margin) {
            return true;
        }
        if (this.kind == 1 && GeometryUtils.isNearSegment(vector32, this.start, this.end, margin)) {
            return true;
        }
        return false;
    }

    /**
     * Kind 0: text shown at the anchor.
     */
    MeasureLabel(Vector32 vector32, String str) {
        this.anchor = new Vector32(vector32);
        this.text = new String(str);
        this.kind = 0;
    }

    /**
     * Kind 1: measures along the edge's endpoints, and z sets reversed.
     */
    MeasureLabel(Vector32 vector32, String str, Edge edge, boolean z) {
        this.start = new Vector32(edge.start);
        this.end = new Vector32(edge.end);
        this.anchor = new Vector32(vector32);
        this.text = new String(str);
        this.kind = 1;
        this.reversed = z;
    }

    /**
     * Sets the span and the offset direction and resets the text to the span length, so calling it
     * again re-measures a kind 2 label.
     */
    void configure(Vector32 vector32, Vector32 vector322, Vector3 vector3) {
        this.start = new Vector32(vector32);
        this.end = new Vector32(vector322);
        this.direction = new Vector3(vector3);
        // Length rounded to a whole number, e.g. 1234.6 gives "1235"; String.format uses the
        // default locale.
        this.text = String.format("%.0f", new Object[]{Double.valueOf(this.start.distance(this.end))});
    }

    /**
     * draw adds the two values together for kind 2, so only their sum changes the drawing.
     */
    public void setOffsets(double d, double d2) {
        this.baseLength = d;
        this.extraLength = d2;
    }

    /**
     * Kind 2: dimension line for the span start–end, offset along the given direction.
     */
    MeasureLabel(Vector32 vector32, Vector32 vector322, Vector3 vector3) {
        configure(vector32, vector322, vector3);
        this.kind = 2;
    }
}
