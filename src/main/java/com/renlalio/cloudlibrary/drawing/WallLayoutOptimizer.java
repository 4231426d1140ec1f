/*
 * Tidies a set of drawn walls. Endpoints that nearly coincide are grouped into shared Cell nodes,
 * nearby nodes are merged, node positions are moved to coordinates of their long adjoining walls,
 * overlapping parallel walls are merged and the result is split at intersections. optimize runs
 * the steps in order: linkWalls(true), a merge pass, a removal pass, linkWalls(false), then the
 * mesh split. During merging, leftLoop and rightLoop serve as marks (non-null leftLoop means
 * visited, non-null rightLoop means kept), so they are cleared before and after. minLength is both
 * the merge distance and the shortest wall kept.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WallLayoutOptimizer {

    /**
     * Working copy; walls are removed from it and their endpoints are reassigned in place.
     */
    ArrayList<RouteLayer> walls = new ArrayList<>();
    ArrayList<Wall> corners = new ArrayList<>();
    ArrayList<Frame> pillars = new ArrayList<>();
    double minLength = 200.0;
    /**
     * Shared non-null marker written into leftLoop and rightLoop; the shown code only tests those
     * fields for null.
     */
    static RoomOutline sentinel = new RoomOutline();

    /**
     * addAll copies references only, so optimize changes the caller's RouteLayer objects.
     */
    WallLayoutOptimizer(ArrayList<RouteLayer> walls,
                        ArrayList<Wall> corners, ArrayList<Frame> pillars, double snapThreshold) {
        this.walls.addAll(walls);

        this.corners.addAll(corners);

        this.pillars.addAll(pillars);

        this.minLength = snapThreshold;
    }

    /**
     * Attaches each wall end to a Cell using findOrCreateGroup with a 1.01 tolerance. After
     * sorting cells by wall count, it folds every later cell within minLength of an earlier one
     * into the earlier cell. Because the sort is ascending, the cell kept has fewer or equally
     * many walls. Folding makes wall.start or wall.end refer to the same Vector32 as the kept
     * cell's center, so moving that center later moves those endpoints too.
     */
    private void groupWalls(ArrayList<Cell> cells, boolean adjust) {
        for (int i = 0; i < walls.size(); i++) {
            RouteLayer wall = walls.get(i);

            //创建或搜索点关联的节点
            Cell cell1 = findOrCreateGroup(cells, wall.start, 1.0, 1);
            Cell cell2 = findOrCreateGroup(cells, wall.end, 1.0, 1);

            wall.startSide = cell1;
            wall.endSide = cell2;

            // A wall with both ends in one cell is not registered on that cell; linkWalls then
            // deletes it.
            if (cell1 != cell2) {
                cell1.edges.add(wall);
                if (adjust) {
                    // assign copies coordinates, snapping the endpoint onto the cell center
                    // without sharing the object.
                    wall.start.assign(cell1.center);
                }

                cell2.edges.add(wall);
                if (adjust) {
                    wall.end.assign(cell2.center);
                }
            }
        }


        //按连接墙的数量升序排列
        Collections.sort(cells, new Comparator<Cell>() {
            @Override
            public int compare(Cell o1, Cell o2) {
                if (o1.edges.size() != o2.edges.size()) {
                    return o1.edges.size() > o2.edges.size() ? 1 : -1;
                }

                return 0;
            }
        });


        for (int i = 0; i < cells.size(); i++) {
            Cell cell1 = cells.get(i);

            //对节点的邻接墙进行处理
            for (int j = cells.size() - 1; j > i; j--) {
                Cell cell2 = cells.get(j);
                Vector32 pt = cell2.center;

                //如果两个节点的中心距离很近,就删除其中一个(这里是删除后面的)
                if (pt.distance(cell1.center) < minLength) {
                    //把后一个节点的邻接墙改挂到cell1上
                    for (int k = 0; k < cell2.edges.size(); k++) {
                        RouteLayer wall = (RouteLayer) cell2.edges.get(k);
                        if (wall.startSide == cell2) {
                            wall.startSide = cell1;
                            wall.start = cell1.center;
                        }

                        if (wall.endSide == cell2) {
                            wall.endSide = cell1;
                            wall.end = cell1.center;
                        }
                        // A wall whose two ends now share one cell is not added again; linkWalls
                        // removes such walls.
                        if (wall.startSide != wall.endSide) {
                            cell1.edges.add(wall);
                        }
                    }

                    //删除后一个节点
                    cells.remove(j);
                }
            }
        }
    }

    /**
     * 调整只关联了一面墙的节点(当前为空实现)
     *
     * @param singleWall: 只关联了一面墙的节点
     * @param cells:      全部节点
     */
    private void absorbSmallGroups(ArrayList<Cell> singleWall, ArrayList<Cell> cells) {

    }

    /**
     * Returns the nearest cell whose center is strictly closer than lenLimit * 1.01, e.g. 1.01 for
     * a limit of 1.0. If none qualifies, it creates a cell at pt when create is non-zero and
     * otherwise returns null.
     */
    private Cell findOrCreateGroup(ArrayList<Cell> cells, Vector32 pt, double lenLimit, int create) {
        double len = lenLimit * 1.01;
        int index = -1;

        //定义墙的终点在一定范围内均可共享同一个Cell，此种情况可为相邻相连的墙
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            double overLen = cell.center.distance(pt);
            if (overLen < len) {
                len = overLen;
                index = i;
            }
        }

        Cell cell = null;
        if (index == -1 && create != 0) {
            cell = new Cell(pt, 1);
            cells.add(cell);
        } else if (index != -1) {
            cell = cells.get(index);
        }

        return cell;
    }

    /**
     * 链接墙体
     *
     * @param adjust: 为true时均衡节点位置并清除墙的关联数据
     */
    private void linkWalls(boolean adjust) {
        ArrayList<Cell> cells = new ArrayList<>();
        ArrayList<Cell> tmpCells = new ArrayList<>();

        //对墙邻接分组,按邻接墙的数量升序排列
        groupWalls(cells, !adjust);

        // Runs backwards so that removals do not skip walls.
        for (int index = walls.size() - 1; index >= 0; index--) {
            RouteLayer wall = walls.get(index);
            //删除首尾落在同一节点的墙
            if (wall.startSide == wall.endSide) walls.remove(index);
        }

        if (!adjust) {
            return;
        }

        //对节点进行整体位置调整
        averageEndpoints(cells);

        //调整点关联的墙
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).edges.size() == 1) {
                tmpCells.add(cells.get(i));
            }
        }
        if (tmpCells.size() != 0) {
            absorbSmallGroups(tmpCells, cells);
        }

        // Link fields are cleared so that optimize starts with every wall unvisited.
        for (int i = 0; i < walls.size(); i++) {
            RouteLayer wall = walls.get(i);
            wall.endSide = null;
            wall.startSide = null;
            wall.rightLoop = null;
            wall.leftLoop = null;
        }

    }

    private void mergeCollinear(RouteLayer wall, int index) {
        double len1, len2;
        double dist1, dist2, dist3, dist4;
        RouteLayer other;

        //计算投影点长度参数
        dist1 = GeometryUtils.lineParameter(wall.start, wall.start, wall.end);
        dist2 = GeometryUtils.lineParameter(wall.end, wall.start, wall.end);
        len1 = Math.min(dist1, dist2);
        len2 = Math.max(dist2, dist1);

        double angle = wall.angleAt(true);
        for (int i = index + 1; i < walls.size(); i++) {
            other = walls.get(i);
            // Skips walls that are already visited and walls flagged dirty.
            if (other.leftLoop != null || other.dirty) {
                continue;
            }

            double delta = other.angleAt(true) - angle;
            //端点角度不平行
            if (!(Math.abs(delta) < 0.1
                    || Math.abs(Math.abs(delta) - Math.PI) < 0.1
                    || Math.abs(Math.abs(delta) - Math.PI * 2) < 0.1)) {
                continue;
            }

            //端点不在墙的投影线上
            if (!GeometryUtils.isNearLine(other.start, wall.start, wall.end, minLength)
                    || !GeometryUtils.isNearLine(other.end, wall.start, wall.end, minLength)) {
                continue;
            }

            dist1 = GeometryUtils.lineParameter(other.start, wall.start, wall.end);
            dist2 = GeometryUtils.lineParameter(other.end, wall.start, wall.end);

            dist3 = Math.min(dist1, dist2);
            dist4 = Math.max(dist1, dist2);

            //投影点之间不相交
            if (dist3 > len2 + 0.0001 || dist4 < len1 - 0.0001) {
                continue;
            }

            // The other wall is now visited and, because rightLoop is null, optimize's removal
            // pass drops it.
            other.leftLoop = sentinel;
            //墙在投影线内部
            if (dist3 >= len1 - 0.0001 && dist4 <= len2 + 0.0001) {
                other.rightLoop = null;
                mergeCollinear(wall, i);
                return;
            } else {
                other.rightLoop = null;
            }

            //更新墙的顶点
            if (dist3 < len1) {
                // The endpoint whose parameter produced dist3 becomes the new start, and the wall
                // now shares that Vector32 with the dropped wall.
                wall.start = dist3 == dist1 ? other.start : other.end;
            }
            if (dist4 > len2) {
                wall.end = dist4 == dist1 ? other.start : other.end;
            }

            // Because the wall grew, walls passed over earlier may now overlap it, so the scan
            // restarts and recomputes the range.
            mergeCollinear(wall, 0);
            return;
        }
    }

    /**
     * 对接近水平或竖直的墙,合并其两端节点的坐标
     *
     * @param walls 待处理的墙
     */
    public static void assignDirections(ArrayList<RouteLayer> walls) {
        // A wall counts as near-vertical when dy is more than 4 times dx, e.g. dx 10 and dy 500,
        // and near-horizontal in the mirrored case. LINE_EPS excludes walls that are already
        // exactly aligned, and walls without both sides set are skipped.
        double LINE_EPS = 1e-6;

        for (int i = 0; i < walls.size(); i++) {
            RouteLayer wall = walls.get(i);

            double dx = Math.abs(wall.start.x - wall.end.x);
            double dy = Math.abs(wall.start.y - wall.end.y);

            if (wall.startSide == null || wall.endSide == null) {
                continue;
            }

            int edgeN = wall.startSide.edges.size();
            int edgeM = wall.endSide.edges.size();

            //y轴就近吸附
            if (dy > 4 * dx && dx > LINE_EPS) {
                // The side with more walls is passed to mergeFrom on the other side; mode 2 is
                // used in the near-vertical case and mode 1 in the near-horizontal case.
                if (edgeN > edgeM) {
                    wall.endSide.mergeFrom(wall.startSide, 2);
                } else {
                    wall.startSide.mergeFrom(wall.endSide, 2);
                }
            }

            //x轴就近吸附
            if (dx > 4 * dy && dy > LINE_EPS) {
                if (edgeN > edgeM) {
                    wall.endSide.mergeFrom(wall.startSide, 1);
                } else {
                    wall.startSide.mergeFrom(wall.endSide, 1);
                }
            }
        }
    }


    /**
     * 均衡点附近的墙体
     *
     * @param cells 全部节点
     */
    void averageEndpoints(ArrayList<Cell> cells) {
        // Cells with one wall are gathered here but not moved.
        ArrayList<Cell> singleWallCells = new ArrayList<>();
        RouteLayer wall;

        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);

            ArrayList<Vector32> endpts = new ArrayList<>();
            int[] sameDirCount = new int[cell.edges.size()];
            double[] maxWallLen = new double[cell.edges.size()];

            //只关联一面墙的节点单独收集
            if (cell.edges.size() == 1) {
                singleWallCells.add(cell);
                continue;
            }

            //记录每面邻接墙在该节点的端点、方向与长度
            for (int j = 0; j < cell.edges.size(); j++) {
                wall = (RouteLayer) cell.edges.get(j);
                Vector32 ept = wall.startSide == cell ? wall.start : wall.end;
                endpts.add(ept);

                // The result of updateOrientation selects the adjustment below: 1 takes the
                // endpoint's y and 2 takes its x.
                sameDirCount[j] = wall.updateOrientation();
                maxWallLen[j] = wall.start.distance(wall.end);
            }

            Vector32 center = new Vector32(cell.center);

            //存储坐标同值下的墙长度
            double wallY = 300;
            double wallX = 300;

            boolean isX = false, isY = false;
            //均衡节点
            for (int k = 0; k < sameDirCount.length; k++) {
                int value = sameDirCount[k];
                if (value == 1 && maxWallLen[k] > wallY) {
                    center.y = endpts.get(k).y;
                    wallY = maxWallLen[k];
                    isY = true;
                }
                if (value == 2 && maxWallLen[k] > wallX) {
                    center.x = endpts.get(k).x;
                    wallX = maxWallLen[k];
                    isX = true;
                }
            }

            // Every endpoint at this cell and the center itself are set to the adjusted point by
            // copying coordinates.
            if (isX || isY) {
                for (int j = 0; j < cell.edges.size(); j++) {
                    wall = (RouteLayer) cell.edges.get(j);
                    if (wall.startSide == cell) {
                        wall.start.assign(center);
                    } else {
                        wall.end.assign(center);
                    }
                }
                cell.center.assign(center);
            }
        }
    }

    /**
     * Appends the cleaned walls to finalWalls without clearing it; the input RouteLayer objects
     * are changed in place.
     */
    public void optimize(ArrayList<RouteLayer> finalWalls) {
        linkWalls(true);

        //合并邻接墙
        for (int i = 0; i < walls.size(); i++) {
            RouteLayer wall = walls.get(i);
            //startRoom为空表示该墙尚未处理
            if (wall.leftLoop == null) {
                wall.leftLoop = sentinel;
                //墙过短
                if (wall.length() < minLength) {
                    wall.rightLoop = null;
                } else {
                    //标记该墙保留
                    wall.rightLoop = sentinel;
                    //可吸附的墙才合并共线墙体
                    if (!wall.dirty) {
                        mergeCollinear(wall, i);
                    } else {
                        wall.rightLoop = sentinel;
                    }
                }
            }
        }

        //删除过短或已被合并的墙体
        for (int i = 0; i < walls.size(); i++) {
            RouteLayer wall = walls.get(i);
            if (wall.rightLoop == null) {
                walls.remove(i);
                i--;
            }
            wall.endSide = null;
            wall.startSide = null;
            wall.rightLoop = null;
            wall.leftLoop = null;
        }

        // This pass snaps endpoints onto shared cell centers and removes walls left with both ends
        // in one cell.
        linkWalls(false);

        //划分线段
        MeshBuilder lineSegmentMesh = new MeshBuilder();
        // 70 is the mesh's own tolerance, separate from minLength.
        lineSegmentMesh.setTolerance(70.0);

        for (int i = 0; i < walls.size(); i++) {
            lineSegmentMesh.edges.add(walls.get(i));
        }

        lineSegmentMesh.findIntersections();

        walls.clear();
        for (int i = 0; i < lineSegmentMesh.edges.size(); i++) {
            // The cast requires the mesh to hold only RouteLayer edges.
            RouteLayer segment = (RouteLayer) lineSegmentMesh.edges.get(i);
            // Pieces shorter than 90% of minLength are dropped, e.g. under 180 when minLength is
            // 200.
            if (segment.length() >= minLength * 0.9) {
                walls.add(segment);
            }
        }

        finalWalls.addAll(walls);
    }

    /**
     * With this constructor, corners and pillars stay empty.
     */
    WallLayoutOptimizer(ArrayList<RouteLayer> walls, double snapThreshold) {
        this.walls.addAll(walls);
        this.minLength = snapThreshold;
    }
}
