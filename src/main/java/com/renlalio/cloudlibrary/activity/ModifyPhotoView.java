package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.drawing.IndexWeight;
import com.renlalio.cloudlibrary.drawing.Marker;
import com.renlalio.cloudlibrary.drawing.PolygonShape;
import com.renlalio.cloudlibrary.drawing.Vector32;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.PictureUtil;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo editor's picture: one of the room's photos, fitted to the view, with its marks
 * (dimension lines and labels, Marker) and graffiti (PolygonShape) drawn over it by MarkRenderer.
 * Marks are kept in the photo's pixel coordinates in the mark file beside it (a.jpg, a.xml, read by
 * MarkRenderer.parseMarkXml); saving writes that file, the photo with the brightness filter applied
 * and the marked picture (a.thumb, which the photo wall shows). Modes: 0 view (a horizontal swipe
 * turns the page), 1 marking, 2 graffiti, 3 brightness.
 */
public class ModifyPhotoView extends View {

    public interface Callback {
        /** The picture was saved and shows without a filter again. */
        void onDirty();

        /** index counts from 1. */
        void onPageChanged(int index, int totalNum);

        void onClear();

        void onSelectionChanged(int selectionCount);

        void onUndoStateChanged(boolean allowUndo);
    }

    /** Touch reach around a mark's ends and line, in screen pixels. */
    private static final float TOUCH_RADIUS = 40;

    private final List<String> paths = new ArrayList<>();
    private int index;
    private Callback callback;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private Paint bitPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint tuPaint = MarkRenderer.createStrokePaint(6, Color.YELLOW);

    final ArrayList<Marker> markers = new ArrayList<>();
    final List<PolygonShape> shapes = new ArrayList<>();
    private Marker selected;
    /** The part of the selected mark being dragged: 1 the line, 2 its start, 3 its end. */
    private int dragPart;
    private boolean creating;
    private PolygonShape stroke;
    private Point downPoint, lastPoint;
    private float downX;

    private int mode;
    private int tuyamode;
    private boolean dirty;
    private AlertDialog labelEditor;
    private EditText labelInput;

    public ModifyPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * paths are the room's photos (the Files RoomListStore.getResourceFiles gives); filePath is the
     * one to show first, added when the room does not list it yet.
     */
    public void setImages(List<?> paths, String filePath, String roomId, String cid, boolean temp) {
        this.paths.clear();
        if (paths != null) {
            for (Object path : paths) {
                this.paths.add(String.valueOf(path));
            }
        }
        if (filePath != null && !this.paths.contains(filePath)) {
            this.paths.add(0, filePath);
        }
        this.index = Math.max(0, this.paths.indexOf(filePath));
        loadImage();
    }

    /** Sets the callback and reports the page shown. */
    public void setCallback(Callback callback) {
        this.callback = callback;
        callback.onPageChanged(index + 1, paths.size());
    }

    private void loadImage() {
        markers.clear();
        shapes.clear();
        selected = null;
        dirty = false;
        bitmap = paths.isEmpty() ? null : BitmapFactory.decodeFile(getCurrentFilePath());
        if (!paths.isEmpty()) {
            MarkRenderer.parseMarkXml(markPath("xml"), markers, shapes);
        }
        fitImage();
        invalidate();
    }

    private String markPath(String suffix) {
        return BusinessUtil.replaceSuffix(getCurrentFilePath(), "jpg", suffix);
    }

    private void fitImage() {
        matrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.invert(inverse);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** The mark scale MarkRenderer.writeAnnotatedJpeg picks for this photo, so the screen matches the saved picture. */
    private float markScale() {
        int width = bitmap.getWidth();
        return width > 1200 ? 1.6f : (width == 768 || width == 1024) ? 0.64f : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, bitPaint);
        MarkRenderer.drawMarks(canvas, markers, shapes, markScale());
        if (selected != null) {
            Paint ring = MarkRenderer.createStrokePaint(3 * markScale(), Color.CYAN);
            canvas.drawCircle(selected.startPoint.x, selected.startPoint.y, 16 * markScale(), ring);
            canvas.drawCircle(selected.endPoint.x, selected.endPoint.y, 16 * markScale(), ring);
        }
        canvas.restore();
    }

    private Point toImage(MotionEvent event) {
        float[] pt = {event.getX(), event.getY()};
        inverse.mapPoints(pt);
        return new Point(Math.round(pt[0]), Math.round(pt[1]));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Point p = toImage(event);
        if (mode == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 4f) {
                turnPage(event.getX() < downX ? 1 : -1);
            }
        } else if (mode == 1) {
            touchMark(event.getAction(), p);
        } else if (mode == 2) {
            touchGraffiti(event.getAction(), p);
        }
        lastPoint = p;
        invalidate();
        return true;
    }

    /** A touch on a mark selects it and drags the part touched; elsewhere it draws a new dimension line. */
    private void touchMark(int action, Point p) {
        if (action == MotionEvent.ACTION_DOWN) {
            float radius = inverse.mapRadius(TOUCH_RADIUS);
            selected = null;
            double best = Double.MAX_VALUE;
            for (Marker marker : markers) {
                IndexWeight hit = marker.hitTest(new Vector32(p.x, p.y, 0.0), radius);
                if (hit != null && hit.weight < best) {
                    best = hit.weight;
                    selected = marker;
                    dragPart = hit.index;
                }
            }
            creating = selected == null;
            if (creating) {
                selected = new Marker(new Point(p), new Point(p));
                markers.add(selected);
                dragPart = 3;
            }
        } else if (action == MotionEvent.ACTION_MOVE && selected != null) {
            if (dragPart == 2) {
                selected.startPoint.set(p.x, p.y);
            } else if (dragPart == 3) {
                selected.endPoint.set(p.x, p.y);
            } else {
                selected.startPoint.offset(p.x - lastPoint.x, p.y - lastPoint.y);
                selected.endPoint.offset(p.x - lastPoint.x, p.y - lastPoint.y);
            }
            markDirty();
        } else if (action == MotionEvent.ACTION_UP && selected != null) {
            if (creating) {
                selected.endPoint.set(p.x, p.y);
            }
            // A tap on no mark only clears the selection.
            if (creating && Math.hypot(p.x - selected.startPoint.x, p.y - selected.startPoint.y) < inverse.mapRadius(TOUCH_RADIUS)) {
                markers.remove(selected);
                selected = null;
            }
            if (callback != null) {
                callback.onSelectionChanged(selected == null ? 0 : 1);
            }
            if (creating && selected != null && PreferenceStore.get().getBoolean("CONTINUOUS_LABEL_MODE", true)) {
                showLabelEditor();
            }
        }
    }

    /** Graffiti in the pen's colour and width: free hand (tuyamode 0), a straight line (1) or a rectangle (2). */
    private void touchGraffiti(int action, Point p) {
        if (action == MotionEvent.ACTION_DOWN) {
            stroke = new PolygonShape();
            stroke.paint = new Paint(tuPaint);
            stroke.addPoint(p);
            downPoint = p;
            shapes.add(stroke);
        } else if (stroke == null) {
            return;
        } else if (tuyamode == 1) {
            stroke.updateLastPoint(p);
        } else if (tuyamode == 2) {
            stroke.setRectangle(new Point(downPoint), p);
        } else {
            stroke.addPoint(p);
        }
        if (action == MotionEvent.ACTION_UP) {
            if (stroke.points.size() < 2) {
                shapes.remove(stroke);
            } else {
                markDirty();
            }
            stroke = null;
            if (callback != null) {
                callback.onUndoStateChanged(!shapes.isEmpty());
            }
        }
    }

    private void turnPage(int step) {
        int next = index + step;
        if (next < 0 || next >= paths.size()) {
            return;
        }
        if (dirty) {
            saveRoomAndImage(false);
        }
        index = next;
        loadImage();
        if (callback != null) {
            callback.onPageChanged(index + 1, paths.size());
        }
    }

    /** A typed value or a meter reading: the text of the selected mark. */
    public void onInputText(String text) {
        if (selected == null || text == null) {
            return;
        }
        selected.text = text.trim();
        markDirty();
        invalidate();
        if (labelEditor != null && labelEditor.isShowing()) {
            labelEditor.dismiss();
        }
    }

    /** A box for the selected mark's text; OK hands it to onInputText. */
    public void showLabelEditor() {
        if (selected == null) {
            return;
        }
        labelInput = new EditText(getContext());
        labelInput.setSingleLine();
        labelInput.setText(selected.text);
        labelInput.setSelection(labelInput.getText().length());
        labelEditor = new AlertDialog.Builder(getContext())
                .setTitle(R.string.photo_mark_value)
                .setView(labelInput)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onInputText(labelInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        showInputMethod(true);
    }

    /** Shows or hides the keyboard of the open label box. */
    public void showInputMethod(boolean show) {
        if (labelEditor == null || !labelEditor.isShowing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            labelInput.requestFocus();
            imm.showSoftInput(labelInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
        }
    }

    public void deleteLabel() {
        if (selected != null) {
            markers.remove(selected);
            selected = null;
            markDirty();
            invalidate();
            if (callback != null) {
                callback.onSelectionChanged(0);
            }
        }
    }

    public void clearLabelSelection() {
        selected = null;
        invalidate();
    }

    public boolean hasSelection() {
        return selected != null;
    }

    /** Drops the last graffiti stroke. */
    public void deleteGraffiti() {
        if (!shapes.isEmpty()) {
            shapes.remove(shapes.size() - 1);
            markDirty();
            invalidate();
        }
    }

    public void clearGraffiti() {
        if (!shapes.isEmpty()) {
            shapes.clear();
            markDirty();
            invalidate();
        }
        if (callback != null) {
            callback.onUndoStateChanged(false);
        }
    }

    /** Leaves graffiti mode, keeping the strokes. */
    public void cancelGraffiti() {
        setViewMode(0);
    }

    /**
     * Writes the mark file, the photo (and its .big.jpg) through the brightness filter when one is
     * set, and the marked picture. Unless the screen is closing, the view then shows the saved
     * photo without a filter and tells the callback (onDirty).
     */
    public void saveRoomAndImage(boolean closing) {
        if (bitmap == null) {
            return;
        }
        Bitmap shown = bitmap;
        try {
            if (bitPaint.getColorFilter() != null) {
                bitmap = filtered(bitmap);
                PictureUtil.writeBitmapByToDisk(bitmap, getCurrentFilePath(), 80);
                String bigPath = markPath("big.jpg");
                if (new File(bigPath).exists()) {
                    PictureUtil.writeBitmapByToDisk(filtered(BitmapFactory.decodeFile(bigPath)), bigPath, 80, 0f);
                }
            }
            writeMarkFile();
            FileOutputStream out = new FileOutputStream(markPath("thumb"));
            try {
                MarkRenderer.writeAnnotatedJpeg(bitmap, out, markers, shapes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = shown;
            return;
        }
        dirty = false;
        if (!closing) {
            setBitPaint(null);
            invalidate();
            if (callback != null) {
                callback.onDirty();
            }
        }
    }

    private Bitmap filtered(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, 0, 0, bitPaint);
        return result;
    }

    /** The mark file in the form parseMarkXml reads; none when the photo has no marks. */
    private void writeMarkFile() throws IOException {
        File file = new File(markPath("xml"));
        if (markers.isEmpty() && shapes.isEmpty()) {
            file.delete();
            return;
        }
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "marks");
        for (Marker marker : markers) {
            xml.startTag(null, "item");
            xml.attribute(null, "type", marker.kind == 0 ? "dimension" : marker.kind == 1 ? "text" : marker.kind == 4 ? "unmark" : "arrow");
            xml.attribute(null, "start_x", String.valueOf(marker.startPoint.x));
            xml.attribute(null, "start_y", String.valueOf(marker.startPoint.y));
            xml.attribute(null, "end_x", String.valueOf(marker.endPoint.x));
            xml.attribute(null, "end_y", String.valueOf(marker.endPoint.y));
            xml.attribute(null, "text", marker.text);
            xml.endTag(null, "item");
        }
        for (PolygonShape shape : shapes) {
            int color = shape.paint.getColor();
            xml.startTag(null, "item");
            xml.attribute(null, "type", "graffiti");
            xml.attribute(null, "r", String.valueOf(Color.red(color)));
            xml.attribute(null, "g", String.valueOf(Color.green(color)));
            xml.attribute(null, "b", String.valueOf(Color.blue(color)));
            for (Point point : shape.points) {
                xml.startTag(null, "pt");
                xml.attribute(null, "x", String.valueOf(point.x));
                xml.attribute(null, "y", String.valueOf(point.y));
                xml.attribute(null, "w", String.valueOf(shape.paint.getStrokeWidth()));
                xml.endTag(null, "pt");
            }
            xml.endTag(null, "item");
        }
        xml.endTag(null, "marks");
        xml.endDocument();
        // Written under an exclusive lock, as BusinessUtil.readLocked reads it under a shared one.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.getChannel().lock();
            out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public String getCurrentFilePath() {
        return paths.get(index);
    }

    public boolean isSingleImage() {
        return paths.size() == 1;
    }

    /** Drops the photo shown (after its deletion) and shows the next one. */
    public void removeCurrentImage() {
        paths.remove(index);
        index = Math.min(index, paths.size() - 1);
        loadImage();
        if (callback != null) {
            callback.onPageChanged(index + 1, paths.size());
        }
    }

    public Paint getBitPaint() {
        return bitPaint;
    }

    /** null shows the photo without a filter. */
    public void setBitPaint(Paint paint) {
        bitPaint = paint == null ? new Paint(Paint.FILTER_BITMAP_FLAG) : paint;
    }

    public Paint getTuPaint() {
        return tuPaint;
    }

    public void setViewMode(int mode) {
        this.mode = mode;
        if (mode != 1) {
            selected = null;
        }
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public void setTuyamode(int tuyamode) {
        this.tuyamode = tuyamode;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
