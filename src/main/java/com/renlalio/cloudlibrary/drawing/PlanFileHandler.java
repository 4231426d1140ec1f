/*
 * Reads and writes plan files as a tree of named nodes, moving data between that tree and the
 * collections of the FloorPlanEditor it was built with. loadPlan parses the file, checks the root
 * name and version, resets the editor and fills walls, pillars, spans, bay windows, labels and
 * other lists from matching child nodes. It then links the loaded objects to each other in a fixed
 * order. savePlan starts from an XML template in the app assets, appends general settings and one
 * child per object, and writes the tree out. Both sides store span heights relative to
 * plan.offset.
 */
package com.renlalio.cloudlibrary.drawing;

import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PlanFileHandler {
    FloorPlanEditor plan;

    PlanFileHandler(FloorPlanEditor plan) {
        this.plan = plan;
    }

    /**
     * Returns the stored work mode, or 0 when the root is not MData, the version is not 2, the
     * file is not found or the stored mode is negative. transcode chooses between XOR-decoding the
     * file's characters in memory and reading the raw bytes.
     */
    public int loadPlan(String filePath, boolean transcode) {

        // NODE语法解析器
        Node node = null;
        InputStream inputStream = null;
        int workmode = 0;

        try {
            // 转码 or 不转码
            if (transcode) {
                String trancodeFile = BusinessUtil.xorToString(BusinessUtil
                        .readFileChars(filePath));
                inputStream = new ByteArrayInputStream(trancodeFile.getBytes());
            } else {
                inputStream = new FileInputStream(filePath);
            }

            node = NodeFactory.read(inputStream);

            // These returns happen before resetState, so a rejected file leaves the current plan
            // as it was; the finally block still closes the stream.
            if (!node.getName().equals("MData")) {
                return 0;
            }

            if (!node.getValue("version").equals("2")) {
                return 0;
            }

            plan.resetState();

            // 遍历树,加载数据
            int j, m;
            // Set from GeneralSet; it stays 0 when that node is absent, so no room is rebuilt.
            int hasRoom = 0;
            Node second;
            j = node.size();
            // Children are dispatched by name, so their order in the file does not matter and
            // unknown names are skipped. Linking between objects waits until every child has been
            // read.
            for (int i = 0; i < j; i++) {
                second = node.getChildAt(i);

                String nodeName = second.getName();
                // 加载墙体节点
                if (nodeName.equals("EWall")) {
                    RouteLayer wall = DrawingHelper.parseWall(second);

                    if (wall != null) {
                        plan.walls.add(wall);
                        // A wall's nodes also go into the editor-wide openings list, which
                        // savePlan does not write on its own, so the list is rebuilt from walls
                        // and bay windows on each load.
                        plan.openings.addAll(wall.nodes);
                    }
                }
                // 加载柱节点
                else if (nodeName.equals("EPillar")) {
                    Frame fframe = DrawingHelper.parseBeam(second);
                    plan.dimensions.add(fframe);

                }
                // 罗盘
                else if (nodeName.equals("ECompass")) {
                    Parameter compass = new Parameter();
                    compass.value = (float) DrawingHelper.parseDoubleSafe(second
                            .getValue("angle"));
                    plan.compass = compass;

                }
                // 尺度线
                else if (nodeName.equals("EGirder")) {
                    DrawnWall scaleLine = DrawingHelper.parseWallLine(second);
                    plan.spans.add(scaleLine);

                }
                // 通用设置
                else if ("GeneralSet".equals(nodeName)) {
                    // If several GeneralSet nodes appear, the last one wins.
                    plan.editMode = workmode = DrawingHelper.parseIntSafe(second
                            .getValue("workmode"));
                    plan.roomType = DrawingHelper.parseIntSafe(second.getValue("roomtype"));
                    plan.activity.editState = DrawingHelper.parseIntSafe(second.getValue("IsSure"));
                    plan.offset = DrawingHelper.parseDoubleSafe(second.getValue("roomheight"));
                    hasRoom = DrawingHelper.parseIntSafe(second.getValue("hasroom"));
                }
                // 标注、说明
                else if ("Infos".equals(nodeName)) {
                    DrawingHelper.parseInfos(second, plan.textLabels);

                }
                // 匹配数据
                else if ("MatchData".equals(nodeName)) {
                    plan.snapshotIndex = DrawingHelper
                            .parseMatches(second, plan.snapshots);

                }
                // 缩放级别
                else if ("ZoomData".equals(nodeName)) {
                    DrawingHelper.applyZoomData(second, plan.viewport);

                }
                // 转角窗
                else if ("ECornerWin".equals(nodeName)) {
                    Path2 bayWindow = DrawingHelper.parseBay(second);
                    if (bayWindow != null) {
                        plan.paths.add(bayWindow);

                        // 放入窗户节点
                        ArrayList<Wall> tmpNodes = new ArrayList<Wall>();
                        // The bay window's segments are built into a temporary list and added to
                        // openings in the same way as wall nodes.
                        bayWindow.buildSegments(tmpNodes);
                        plan.openings.addAll(tmpNodes);
                    }
                } else if (nodeName.equals("EFurns")) {
                    DrawingHelper.parseModels(second, plan.furnitures);
                }
            }

            plan.setDirty(false);
            plan.attachLabelJoints();

            // 恢复墙顶
            for (int i = 0; i < plan.spans.size(); ++i) {
                DrawnWall scaleLine = plan.spans.get(i);
                scaleLine.maxLength = plan.offset
                        - plan.spans.get(i).maxLength;
            }
            RouteLayer pWall;
            Frame fframe;
            // Pillars are matched to walls here because this needs every wall already loaded.
            for (int i = 0; i < plan.dimensions.size(); i++) {
                fframe = plan.dimensions.get(i);
                // 搜索梁附近的墙
                fframe.startEdge = DrawingHelper.findWallNearBeam(plan.walls, fframe);
                // 重建梁点
                fframe.rebuildPoints();
            }
            // 判断尺度线所在的墙体
            for (int i = 0; i < plan.spans.size(); i++) {
                DrawnWall scaleLine = plan.spans.get(i);
                Vector32 point = new Vector32();

                // 查找距离尺度线起点、终点最近的墙体
                scaleLine.startLink = DrawingHelper.findNearestWall(plan.walls, scaleLine.start, point);
                scaleLine.endLink = DrawingHelper.findNearestWall(plan.walls, scaleLine.end, point);

            }

            // 关联墙段与墙上节点、柱
            Vector32 tmpPt = new Vector32();
            for (int n = 0; n < plan.walls.size(); n++) {
                pWall = plan.walls.get(n);
                int k;
                ShapeItem segment;
                for (k = 0; k < pWall.segments.size(); k++) {
                    segment = pWall.segments.get(k);
                    // Every segment gets its owning wall as a back-reference, whatever its kind.
                    segment.owner = pWall;
                    switch (segment.kind) {
                        // 关联墙上节点
                        case 1: {
                            for (int nodeIndex = 0; nodeIndex < pWall.nodes.size(); ++nodeIndex) {
                                Wall wallNode = pWall.nodes.get(nodeIndex);
                                // The node's start is copied with z set to 0 so the reach test
                                // works in the floor plane. The wall width is the tolerance, and
                                // the first node within reach is taken.
                                Vector32 pt = new Vector32(wallNode.start);
                                pt.z = 0;
                                if (segment.isWithinReach(pt, tmpPt, pWall.width)) {
                                    segment.handle = wallNode;
                                    // This break leaves only the node loop; the break after the
                                    // loop ends the switch case.
                                    break;
                                }
                            }
                            break;
                        }
                        // 关联柱
                        case 2:
                            for (m = 0; m < plan.dimensions.size(); ++m) {
                                fframe = plan.dimensions.get(m);
                                // The tolerance is half the combined wall width and pillar height
                                // plus 5, e.g. width 240 and height 400 give 325. The first pillar
                                // within that distance is linked.
                                if (segment.isWithinReach(fframe.origin, tmpPt,
                                        (pWall.width + fframe.height)
                                                / 2.0 + 5.0)) {
                                    segment.dimension = fframe;
                                    break;
                                }
                            }
                            break;
                    }

                }
            }

            // 重建房间
            if (hasRoom == 1) {
                plan.tryBuildRoom();
            }

            // Segments are rebuilt last, after the room rebuild and all the links set above.
            for (int rr = 0; rr < plan.walls.size(); rr++) {
                plan.walls.get(rr).rebuildSegments(plan);
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } finally {
            IOstreamUtil.closeIOStream(inputStream);
        }

        if (workmode >= 0)
            return workmode;
        else
            return 0;

    }

    // 保存图纸文件
    void savePlan(String filePath, String customid, String roomno) {
        // Any failure, such as a missing template or an unwritable path, is only printed, so the
        // caller gets no signal that nothing was written.
        try {
            // 读取模板
            InputStream templ = plan.activity.getResources().getAssets()
                    .open("xtdtempl.xml");
            Node fileroot;
            try {
                // The template supplies the root node and everything below is appended to it; the
                // stream is closed even if parsing fails.
                fileroot = NodeFactory.read(templ);
            } finally {
                templ.close();
            }

            // General
            Node node = fileroot.addChild("GeneralSet", false);
            node.putValue("workmode", String.format("%d", plan.editMode));
            node.putValue("roomtype", String.format("%d", plan.roomType));
            node.putValue("IsSure", String.format("%d", plan.activity.editState));
            // Locale.US makes the written decimal separator a period whatever the device locale
            // is.
            node.putValue("roomheight", String.format(Locale.US, "%f", plan.offset));
            // Records whether a room exists, which loadPlan uses to decide whether to call
            // tryBuildRoom.
            node.putValue("hasroom", String.format("%d", plan.room != null ? 1 : 0));
            node.putValue("customid", customid);
            node.putValue("roomno", roomno);
            // Demo values are written when preferences hold no user name or brand.
            node.putValue(
                    "username",
                    PreferenceStore.get().getString("userName",
                            "demo_user"));
            node.putValue(
                    "brand",
                    PreferenceStore.get().getString("userBrand",
                            "demo_brand"));

            // 添加标注、说明
            if (plan.textLabels.size() != 0)
                DrawingHelper.writeInfos(fileroot, plan.textLabels);

            // 添加匹配数据
            if (plan.snapshots.size() != 0)
                DrawingHelper.writeMatches(fileroot, plan.textInput,
                        plan.snapshots, plan.snapshotIndex);

            // 添加缩放级别
            DrawingHelper.writeZoomData(fileroot, plan.viewport);

            for (int i = 0; i < plan.walls.size(); i++) {
                RouteLayer pWall = plan.walls.get(i);
                node = fileroot.addChild("EWall", true);
                DrawingHelper.writeWall(node, pWall);

            }
            for (int i = 0; i < plan.dimensions.size(); i++) {
                Frame cfframe = plan.dimensions.get(i);
                node = fileroot.addChild("EPillar", true);
                DrawingHelper.writeBeam(node, cfframe);
            }
            for (int i = 0; i < plan.paths.size(); i++) {
                Path2 cbayWindow = plan.paths.get(i);
                node = fileroot.addChild("ECornerWin", true);
                DrawingHelper.writeBay(node, cbayWindow);

            }

            for (int i = 0; i < plan.spans.size(); i++) {
                DrawnWall cscaleline = plan.spans.get(i);
                // Writes the span height relative to offset and then restores the in-memory value.
                // For example, offset 2800 and height 300 are saved as 2500, and the span keeps
                // 300 after saving.
                double oldh = cscaleline.maxLength;
                cscaleline.maxLength = plan.offset - oldh;
                node = fileroot.addChild("EGirder", true);
                DrawingHelper.writeWallLine(node, cscaleline);
                cscaleline.maxLength = oldh;
            }

            if (plan.compass != null) {
                // 添加罗盘
                node = fileroot.addChild("ECompass", false);
                // The angle is written with one decimal place.
                node.putValue("angle",
                        String.format(Locale.US, "%.1f", plan.compass.getValue()));
            }

            if (plan.furnitures.size() != 0) {
                DrawingHelper.writeFurns(fileroot, plan.furnitures);

            }

            // 写入文件
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                NodeFactory.write(fileroot, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
