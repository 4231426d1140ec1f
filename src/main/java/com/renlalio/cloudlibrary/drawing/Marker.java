/*
 * Holds a line between two screen points, or a text label at startPoint when kind is 1, and
 * hit-tests a point against it. hitTest returns an IndexWeight built from a part code and a
 * weight: 1 for the body or label, 2 for the start and 3 for the end. It returns null when nothing
 * is within radius. Document and Element are plain data holders.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Marker {
    public Point startPoint;
    public Point endPoint;
    public int kind;
    public String text;

    public Marker(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.kind = 0;
        this.text = "";
    }

    public Marker(int x, int y, int x1, int y1) {
        this.startPoint = new Point(x, y);
        this.endPoint = new Point(x1, y1);
        this.kind = 0;
        this.text = "";
    }

    public static class Document {
        public List<Element> elements;
        public List<PolygonShape> anchors;
    }

    public static class Element {
        public String name;
        public boolean visible = false;
        public String label;
        public int width;
        public int height;
        public int left;
        public int top;
    }

    public Boolean selected = false;

    public IndexWeight hitTest(Vector32 point, double radius) {
        Vector32 from = new Vector32(this.startPoint.x, this.startPoint.y, 0.0);
        Vector32 to = new Vector32(this.endPoint.x, this.endPoint.y, 0.0);

        // Kind 1 ignores endPoint; the label box is the text measured at size 50 with a default
        // Paint, and the test treats it as centred on startPoint on both axes.
        if (kind == 1) {
            Paint paint = new Paint();
            paint.setTextSize(50.0F);
            Rect rect = new Rect();
            paint.getTextBounds(this.text, 0, this.text.length(), rect);
            double width = (double) rect.width();
            double height = (double) rect.height();
            if (Math.abs(from.getX() - point.getX()) < (width + radius) / 2.0 && Math.abs(from.getY() - point.getY()) < (height + radius) / 2.0) {
                // The weight is the smaller of the two gaps between each axis offset and the
                // matching text size, e.g. width 100 and an x offset of 30 give w1 = 70.
                double w1 = Math.abs(Math.abs(from.getX() - point.getX()) - width);
                double w2 = Math.abs(Math.abs(from.getY() - point.getY()) - height);
                double weight = Math.min(w1, w2);
                return new IndexWeight(1, weight);
            }
        } else {
            double p1 = from.distance2D(point);
            double p2 = to.distance2D(point);

            // When both ends are within radius the nearer one wins and a tie goes to the start,
            // e.g. radius 30 with distances 10 and 25 gives IndexWeight(2, 10).
            if (p1 < radius) {

                if (p1 <= p2) {
                    return new IndexWeight(2, p1);
                }
                if (p2 < p1) {
                    return new IndexWeight(3, p2);
                }
            } else if (p2 < radius) {
                return new IndexWeight(3, p2);
            }

            // Only when neither end is close enough does the segment body count, weighted by the
            // point's distance to the segment.
            if (GeometryUtils.isNearSegment(point, from, to, radius)) {
                Vector32 foot = new Vector32();

                double weight = GeometryUtils.distanceToSegment(point, from, to, foot);
                return new IndexWeight(1, weight);
            }
        }
        return null;
    }
}
