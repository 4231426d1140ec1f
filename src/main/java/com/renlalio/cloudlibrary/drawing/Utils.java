/*
 * Static entry points that forward unchanged to DrawingHelper. They cover number and path parsing,
 * date formatting and the storage check, matrix and annotation reading and writing, drawing of
 * annotation bitmaps and point icons, and wall lookup. Several entry points carry names that
 * differ from the helper they reach, and matrix, annotation and drawing calls stay
 * package-private.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import com.renlalio.common.Node;

import java.util.ArrayList;
import java.util.Date;

/**
 * The name callers use for the helpers that DrawingHelper holds; each call is passed on to it.
 */
public final class Utils {

    /**
     * Behaviour on null or malformed text is entirely DrawingHelper's; nothing is added here.
     */
    public static double parseDoubleSafe(String text) { return DrawingHelper.parseDoubleSafe(text); }

    public static int parseIntSafe(String text) { return DrawingHelper.parseIntSafe(text); }

    public static boolean isEmptyString(String text) { return DrawingHelper.isEmptyString(text); }

    public static boolean isNumeric(String text) { return DrawingHelper.isNumeric(text); }

    public static String joinPath(String parent, String path) { return DrawingHelper.joinPath(parent, path); }

    public static String formatTimestamp(Date date) { return DrawingHelper.formatTimestamp(date); }

    public static String formatLocalDateTime(Context ctx, Date date) { return DrawingHelper.formatLocalDateTime(ctx, date); }

    /** Checks the external storage before a file under the root path is used. */
    public static void checkExternalStorage() throws Exception { DrawingHelper.checkExternalStorage(); }

    /**
     * Package-private, like the annotation and drawing forwards below, unlike the parsing and
     * formatting ones.
     */
    static double computeAngle(Matrix4x4 mat) { return DrawingHelper.computeAngle(mat); }

    static void parseMatrix(Node node, Matrix4x4 mat) { DrawingHelper.parseMatrix(node, mat); }

    static void writeMatrix(Node node, Matrix4x4 mat) { DrawingHelper.writeMatrix(node, mat); }

    static void parseInfos(Node node, ArrayList<Annotation> infos) { DrawingHelper.parseInfos(node, infos); }

    static void writeInfos(Node node, ArrayList<Annotation> infos) { DrawingHelper.writeInfos(node, infos); }

    static void transformInfos(ArrayList<Annotation> infos, Matrix4x4 mat) { DrawingHelper.transformInfos(infos, mat); }

    /**
     * True when either of two DrawingHelper name checks accepts name.
     */
    public static boolean ilDevice(String name) { return DrawingHelper.isIldm30(name) || DrawingHelper.isIldmLargeModel(name); }

    public static boolean isMileseeyDevice(String name) { return DrawingHelper.isMileseeyDevice(name); }

    /**
     * Reaches drawInfoBitmaps under a different name; focus is passed through as is.
     */
    static void drawThumInfo(ArrayList<Annotation> infos, ViewState viewport, CanvasRenderer renderer, Annotation focus) { DrawingHelper.drawInfoBitmaps(infos, viewport, renderer, focus); }

    /**
     * Reaches drawPointIcon, with isStart and highlighted passed in the same order.
     */
    static void drawState(Vector32 point, boolean isStart, boolean highlighted, ViewState viewport, CanvasRenderer renderer, DrawRoomActivity parent) { DrawingHelper.drawPointIcon(point, isStart, highlighted, viewport, renderer, parent); }

    /**
     * Reaches findWallAtPoint and returns its RouteLayer result as is.
     */
    static RouteLayer DWinPtFindWall(ArrayList<RouteLayer> walls, Vector32 pos, Vector32 wallPos) { return DrawingHelper.findWallAtPoint(walls, pos, wallPos); }
}
