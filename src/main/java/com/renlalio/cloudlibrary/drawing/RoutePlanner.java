/*
 * Turns the editor's walls and openings into an encoded LayoutTemplate. splitIntoTwoChains groups
 * the walls into two region loops and keeps the one not returned first by MeshBuilder in group.
 * rebuildLinks reattaches each opening to its nearest wall. calculate then walks group's edges
 * counter-clockwise from a chosen start edge, emitting GridCell command lists with corner angles,
 * replays them to get a bounding box and fills the area and size metrics. The methods share group,
 * layout and editor. computeRoute, fillMetrics, classifyShape and getTypeCode dereference group
 * without a null check, so it must be set first.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class RoutePlanner {
	String code;
	String title;
	double scale;
	
	/**
	 * Created once per planner and filled in place by computeRoute, fillMetrics and setWeight.
	 */
	LayoutTemplate layout = null;
	/**
	 * Midpoint of group's bounds, set by fillMetrics.
	 */
	Vector32 center = null;
	RoomOutline group = null;
	/**
	 * The region that MeshBuilder.nextRegion returns in splitIntoTwoChains.
	 */
	RoomOutline secondaryGroup = null;
	BoundingBox bounds = null;
	FloorPlanEditor editor;

	RoutePlanner(FloorPlanEditor editor) {
		this.editor = editor;
		layout = new LayoutTemplate();
	}

	/**
	 * Openings are copied aside and every wall's node list is cleared before reattaching, so each
	 * opening ends up on at most one wall. An opening for which findNearestWall returns null is
	 * dropped from editor.openings. Always returns true.
	 */
	boolean rebuildLinks() {
		Vector32 hit = new Vector32();
		ArrayList<Wall> items = new ArrayList<>();
		
		items.addAll(editor.openings);
		editor.openings.clear();
		
		for (int j = 0; j < editor.walls.size(); j++) {
            RouteLayer layer = editor.walls.get(j);
			layer.nodes.clear();
		}
		
		for (int j = 0; j < items.size(); j++) {
            Wall opening = items.get(j);
			RouteLayer carrier = DrawingHelper.findNearestWall(editor.walls, opening.start, hit);
			if (carrier != null) {
				opening.track = carrier;
				carrier.nodes.add(opening);
				editor.openings.add(opening);
			}
		}

		// Node order is sorted only on group's edges, and the step is skipped while group is null.
		if (group != null) {
			for (int j = 0; j < group.edges.size(); j++) {
                RouteLayer seg = (RouteLayer) group.edges.get(j);
				seg.sortNodesBySide();
			}
		}
		return true;
	}

	
	/**
	 * Chooses the edge whose node starts the route, fills start and returns that edge's index, or
	 * returns -1 with start untouched. Type 8 nodes are never chosen. With exactly one opening
	 * counted, only openings are searched. Otherwise, with exactly one non-opening, only those are
	 * searched. Otherwise the first node of the lowest type 1..5 that occurs exactly once wins,
	 * and failing that, the first node whose end nearly equals its edge's buildTransform(s).
	 * Example: counts of two type 2 nodes and one type 3 node select the type 3 node.
	 */
	int pickStartVertex(RoomOutline s, IndexedValue start) {
        ArrayList<Wall> items = new ArrayList<>();
		// The counts come from collectEdges, while the searches below scan each edge's nodes list.
		s.collectEdges(items);
		
		int openingCount = 0;
		int normalCount = 0;
		
		for (int k = 0; k < items.size(); k++) {
            Wall o = items.get(k);
			if (o.type == 8) {
				continue;
			}
			if (o.isOpening()) {
				openingCount++;
			} else {
				normalCount++;
			}
		}
		
		if (openingCount == 1) {
			for (int k = 0; k < s.edges.size(); k++) {
                RouteLayer v = (RouteLayer) s.edges.get(k);
				for (int m = 0; m < v.nodes.size(); m++) {
                    Wall o = v.nodes.get(m);
					if (o.type != 8) {
						if (o.isOpening()) {
							start.value = o;
							start.index = k;
							return k;
						}
					}
				}
			}
		} else if (normalCount == 1) {
			for (int k = 0; k < s.edges.size(); k++) {
                RouteLayer v = (RouteLayer) s.edges.get(k);
				for (int m = 0; m < v.nodes.size(); m++) {
                    Wall o = v.nodes.get(m);
					if (o.type != 8) {
						if (!o.isOpening()) {
							start.value = o;
							start.index = k;
							return k;
						}
					}
				}
			}
		} else {
			// Indexed directly by type, so slot 0 stays unused and types outside 1..5 are not
			// counted.
			int[] types = {0,0,0,0,0,0};
			
			for (int k = 0; k < s.edges.size(); k++) {
                RouteLayer v = (RouteLayer) s.edges.get(k);
				for (int m = 0; m < v.nodes.size(); m++) {
                    Wall o = v.nodes.get(m);
					if (o.type >= 1 && o.type <= 5) {
						types[o.type]++;
					}
				}
			}
			
			for (int k = 1; k < 6; k++) {
				if (types[k] == 1) {
					for (int m = 0; m < s.edges.size(); m++) {
                        RouteLayer v = (RouteLayer) s.edges.get(m);
						for (int n = 0; n < v.nodes.size(); n++) {
                            Wall o = v.nodes.get(n);
							if (o.type == 8) {
								continue;
							}
							if (o.type == k) {
								start.value = o;
								start.index = m;
								return m;
							}
						}
					}
				}
			}
			
			for (int k = 0; k < s.edges.size(); k++) {
                RouteLayer v = (RouteLayer) s.edges.get(k);
				for (int m = 0; m < v.nodes.size(); m++) {
                    Wall o = v.nodes.get(m);
					if (o.type == 8) {
						continue;
					}
					if (o.end.nearlyEqual(v.buildTransform(s))) {
						start.value = o;
						start.index = k;
						return k;
					}
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * Fails when no start edge exists. Otherwise it records the start point, start angle, the
	 * longest node-free edge length and the step counts to the next edges that carry nodes. It
	 * then encodes every edge once, beginning at the start edge.
	 */
	boolean computeRoute() {
        IndexedValue startVertex = new IndexedValue();
		int startIdx = pickStartVertex(group, startVertex);
		
		if (startIdx < 0) {
			return false;
		}
		
		// 无开洞墙体的最大长度
		int totalWalls = group.edges.size();
		double totalLen = 0.0;
		
		// totalLen ends as the longest edge without nodes, or 0 when every edge has nodes.
		for (int j=0; j<totalWalls; j++) {
            RouteLayer seg = (RouteLayer) group.edges.get(j);
			if (seg.nodes.size() == 0) {
				if (totalLen < seg.length()) {
					totalLen = seg.length();
				}
			}
		}
		
		// 窗洞数
		int offset = startIdx;
		int doorStep = 0;
		int windowStep = 0;
		
		offset++;
		// doorStep counts edges from the one after the start up to and including the first edge
		// with nodes. Example with 6 edges, start 0 and nodes on edges 3 and 5: doorStep becomes 3
		// and windowStep 2, and since 3+2 < 6, doorWindowStepScale is 2.
		for (int j=offset; j<startIdx+totalWalls; j++) {
			doorStep++;
			doorStep = (short)doorStep;
			if (((RouteLayer) group.edges.get(j%totalWalls)).nodes.size() > 0) {
				break;
			}
		}
		// From totalWalls-1 upward the scale is 0. The window loop may wrap around to the start
		// edge, which always carries the picked node.
		if (doorStep < totalWalls-1) {
			offset += doorStep;
			for (int j=offset; j<=startIdx+totalWalls; j++) {
				windowStep++;
				windowStep = (short)windowStep;
				if (((RouteLayer) group.edges.get(j % totalWalls)).nodes.size() > 0) {
					break;
				}
			}
			if (doorStep+windowStep < totalWalls) {
				layout.doorWindowStepScale = (short)windowStep;
			} else {
				layout.doorWindowStepScale = (short)0;
			}
		} else {
			layout.doorWindowStepScale = (short)0;
		}
		
		layout.maxIdleLength = (float)totalLen;
		
		// 编码模板
        ArrayList<GridCell> cmds = new ArrayList<>();
		RouteLayer startSeg = (RouteLayer) group.edges.get(startIdx);
		
		// 起点
		layout.startPoint[0] = (float)startSeg.start.x;
		layout.startPoint[1] = (float)startSeg.start.y;
		
		// 初始方向
		layout.startAngle = (float)startSeg.angleAt(true);
		layout.doorWindowStepCount = (short)doorStep;
		
		// 逆时针方向
		int maxOffset = startIdx + totalWalls;
		
		// 角点间距
		while (startIdx < maxOffset) {
			RouteLayer sideSeg = (RouteLayer) group.edges.get(startIdx%totalWalls);
            ArrayList<GridCell> spans = buildCommands(sideSeg, 1);
			
			cmds.addAll(spans);
			startIdx++;
			
			// 检测夹角, 逆时针方向
			RouteLayer nextSeg = (RouteLayer) group.edges.get(startIdx%totalWalls);
            Vector3 dv0 = sideSeg.direction();
            Vector3 dv1 = nextSeg.direction();
            Vector3 vAxisZ = Vector3.UNIT_Z;
			double angle = dv0.signedAngle(dv1, vAxisZ);
			// Radians become hundredths of a degree, so pi/2 gives 9000; magnitudes up to 18000
			// fit in a short.
			short ccwAngle = (short)Math.round(angle * 18000.0 / Math.PI);
			GridCell ucangle = new GridCell(-3, ccwAngle);
			cmds.add(ucangle);

			// 反向夹角
			angle = dv1.signedAngle(dv0.negate(), vAxisZ);
			short cwAngle = (short)Math.round(angle * 18000.0 / Math.PI);
			GridCell dcangle = new GridCell(-4, cwAngle);
			cmds.add(dcangle);
		}
		
		// The box is measured from the replayed commands, so relateWidth and relateHeight are in
		// the command frame that starts at the origin heading along +x, not in wall coordinates.
		BoundingBox aabb = new BoundingBox(); 
		applyCommands(cmds, aabb);
		layout.buildSegString(cmds);
		layout.countSegments(cmds);
		
		layout.relateWidth = (float)aabb.getWidth();
		layout.relateHeight = (float)aabb.getHeight();
		
		return true;
	}
		
	/**
	 * Needs group. Width and height come from group's vertex bounds, and center is their midpoint.
	 */
	void fillMetrics() {
		Vector32 minPoint = new Vector32(); 
		Vector32 maxPoint = new Vector32(); 
		
		layout.area = group.measureArea(false);
		layout.relateArea = group.measureArea(true);
		layout.cornerWindowCount = (short)editor.paths.size();
		layout.wallCount = (short)group.edges.size();
		
		group.buildBounds(minPoint, maxPoint);
		layout.width = (float)(maxPoint.x - minPoint.x);
		layout.height = (float)(maxPoint.y - minPoint.y);
		
		center = GeometryUtils.midpoint(minPoint, maxPoint);
	}
	
	/**
	 * Metrics are filled only after a successful route, so a failed calculate leaves them as they
	 * were.
	 */
	boolean calculate() {
		boolean result = true;
		
		// 版本号
		layout.version = 6;
		
		result = computeRoute();
		if (result) {
			fillMetrics();
		}
		return result;
	}
	
	/**
	 * Replays cells from the origin with heading +x. A -1 cell moves forward by row, and a -3 cell
	 * turns the heading by row hundredths of a degree about z. A cell with col 0..10 also skips
	 * the four cells after it. -2 and -4 cells change nothing. Returns false only for an empty
	 * list.
	 */
	boolean applyCommands(ArrayList<GridCell> cmds, BoundingBox aabb) {
		GridCell cmd;
		int cmdLen = 0;
		int size = cmds.size();
		int count = cmds.size();

		if (size == 0) {
			return false;
		}
		
		cmd = cmds.get(0);
		
		cmdLen = cmds.size();
		
		Vector32 currentPos = new Vector32();
		Vector32 nextPos = new Vector32();
		Vector3 dv = new Vector3(1.0, 0.0, 0.0);
		
		// 计算边界
		aabb.include(currentPos);
		
		ArrayList<IndexedValue> dryPoints = new ArrayList<>();
		
		for (int j=0; j<count; j++) {
			cmd = cmds.get(j);
			if (cmd.col == -1) {
				// 墙体正向+
                Vector3 vhead = dv.scale(cmd.row);
				currentPos.assign(currentPos.add(vhead));
				aabb.include(currentPos);
				continue;
			}
			if (cmd.col == -3) {
				// 逆时针
				double angle = cmd.row * Math.PI / (18000.0);
                Matrix4x4 mat = new Matrix4x4();
				mat.setRotation(angle, Vector3.UNIT_Z);
				dv.transform(mat);
				continue;
			}
			if (cmd.col >= 0 && cmd.col <= 10) {
                Vector3 vhead = dv.scale(cmd.row);
				currentPos.add(vhead);

				// Skips the four detail cells, cols 21 to 24, that buildCommands places after each
				// wall cell.
				j += 4;
				aabb.include(currentPos);
			}
		}
		
		return true;
	}
	
	void setWeight(int weight) {
		// Stored truncated to a short.
		layout.type = (short)weight;
	}
	
	int getTypeCode() {
		// Maps group.count 0 to 10 through the table below. Counts 2, 3 and 10 share a code, and
		// any other count keeps the default.
		int typeCode = 73;
		
		switch (group.count) {
		case 0:
			typeCode = 0;
			break;
		case 1:
			typeCode = 65;
			break;
		case 2:
		case 3:
			typeCode = 69;
			break;
		case 4:
			typeCode = 67;
			break;
		case 5:
			typeCode = 68;
			break;
		case 6:
			typeCode = 66;
			break;
		case 7:
			typeCode = 71;
			break;
		case 8:
			typeCode = 72;
			break;
		case 9:
			typeCode = 76;
			break;
		case 10:
			typeCode = 69;
			break;
		}
		return typeCode;
	}

	
	/**
	 * Encodes one edge's segment items in order, reversed when dir is negative, and always ends
	 * with a -2 cell holding the truncated edge width. Kind 0 and kind 2 items become -1 advance
	 * cells, merged into a preceding -1 cell when there is one. A kind 1 item becomes five cells:
	 * the wall type with its height, then 21 start z, 22 offset, 23 length and 24 angle. Items of
	 * other kinds are ignored.
	 */
	ArrayList<GridCell> buildCommands(RouteLayer s, int dir) {
        ArrayList<GridCell> cmds = new ArrayList<>();

        ArrayList<ShapeItem> items = new ArrayList<>();
		s.collectSegments(items, editor); 
		if (dir < 0) {
            ArrayList<ShapeItem> temp = new ArrayList<>();
			temp.addAll(items);
			items.clear();
			for (int j=temp.size()-1; j>=0; j--) {
				items.add(temp.get(j));
			}
		}
		for (int j=0; j<items.size(); j++) {
			ShapeItem info = items.get(j);
			
			// 漏盖
			if (info.kind == 0) {
				if (cmds.size() > 0) {
					GridCell previous = cmds.get(cmds.size()-1);
					if (previous.col == -1) {
						previous.row += info.length()+0.1;
						continue;
					}
				}
				// Adding 0.5 before the int cast rounds non-negative lengths, so 12.6 becomes 13.
				GridCell cmd = new GridCell(-1, (int)(info.length()+0.5));
				cmds.add(cmd);
				continue;
			}
			
			// 编码墙体
			if (info.kind == 1) {
                Wall wall = info.handle;
				GridCell tmp1 = new GridCell(wall.type, (int)(wall.height+0.5));
				cmds.add(tmp1);
				
				GridCell tmp2 = new GridCell(21, (int)(wall.start.z+0.5));
				cmds.add(tmp2);
				
				double v3 = 0.0;
				// The offset is kept for type 6 always and for type 8 only when positive. It is
				// truncated, not rounded.
				if (wall.type == 6) {
					v3 = wall.offset;
				} else {
					if (wall.type == 8 && wall.offset > 0.0) {
						v3 = wall.offset;
					} else {
						v3 = 0.0;
					}
				}
				GridCell tmp3 = new GridCell(22, (int)(v3));
				cmds.add(tmp3);
				
				GridCell tmp4 = new GridCell(23, (int)(wall.length+0.5));
				cmds.add(tmp4);
				
				GridCell tmp5 = new GridCell(24, (int)(wall.getAngle()+0.5));
				cmds.add(tmp5);
				continue;
			}
			
			// 漏盖, 间隔
			if (info.kind == 2) {
				if (cmds.size() > 0) {
					GridCell previous = cmds.get(cmds.size()-1);
					if (previous.col == -1) {
						previous.row += info.length()+0.5;
					} else {
						// A gap directly followed by a kind 0 item emits nothing. Instead, that
						// item's position is set to the gap length along its direction.
						if (items.size() > j+1) {
                            ShapeItem item2 = items.get(j+1);
							if (item2.kind == 0) {
                                Vector3 vStep = item2.direction();
								Vector3 vhead = vStep.scale(info.length());
								item2.position.copyFrom(vhead);
								continue;
							}
						}
						GridCell jump = new GridCell(-1, (int)(info.length()+0.5));
						cmds.add(jump);
					}
				} else {
					if (items.size() > j+1) {
                        ShapeItem item2 = items.get(j+1);
						if (item2.kind == 0) {
                            Vector3 vStep = item2.direction();
							Vector3 vhead = vStep.scale(info.length());
							item2.position.copyFrom(vhead);
							continue;
						}
					}
					GridCell jump = new GridCell(-1, (int)(info.length()+0.5));
					cmds.add(jump);
				}
				continue;
			}
		}
		
		GridCell cmd = new GridCell(-2, (int)(s.width));
		cmds.add(cmd);
		
		return cmds;
	}
	
	/**
	 * An edge without nodes becomes one -1 cell for its full length and a closing -2 cell.
	 * Otherwise each node, in reverse order when dir is -1, yields a -1 cell for the gap up to its
	 * near side and a type cell for its height; values are truncated. Example: an edge from (0,0)
	 * to (1000,0) with one node starting at (500,0) and height 200 gives -1 400, type 200, then -1
	 * 400 and -2 0.
	 */
	void emitVertexCommands(RouteLayer s, ArrayList<GridCell> cmds, int dir) {
		if (s.nodes.size() == 0) {
			cmds.add(new GridCell(-1, (int)(s.length())));
			cmds.add(new GridCell(-2, 0));
			return;
		}
		
		GridCell cmd;
		
		// 绝对位置
		Vector32 curPos = new Vector32(s.start); 
		Vector32 endPos = new Vector32(s.end);
		Vector3 dirVec = s.direction();
		
		ArrayList<Wall> items = new ArrayList<>();
		items.addAll(s.nodes);
		
		if (dir == -1) {
			curPos = new Vector32(s.end);
			endPos = new Vector32(s.start);
			dirVec = dirVec.negate();
			if (items.size() > 1) {
				Collections.reverse(items);
			}
		}
		
		for (int j=0; j<items.size(); j++) {
            Wall next = items.get(j);
            Vector32 nextPos = new Vector32(next.start.x, next.start.y, 0.0);
			// A node's start is treated as its centre, so the gap ends half its height earlier; z
			// is dropped.
			nextPos.assign(nextPos.minus(dirVec.scale(next.height/2.0)));
			
			double cost = curPos.distance(nextPos);
			
			cmd = new GridCell(-1, (int)(cost));
			cmds.add(cmd);
			
			cmd = new GridCell(next.type, (int)(next.height));
			cmds.add(cmd);
			
			cost = cost + next.height;
			curPos.assign(curPos.plus(dirVec.scale(cost)));
		}
		double cost = curPos.distance(endPos);
		cmd = new GridCell(-1, (int)(cost));
		cmds.add(cmd);
		
		cmd = new GridCell(-2, 0);
		cmds.add(cmd);
	}
	
	/**
	 * Four edges give 0, six give 1 and any other count gives 7. Any failed right-angle test among
	 * consecutive vertices then forces 7.
	 */
	int classifyShape() {
		int classify = 7;
		
		switch (group.edges.size()) {
		case 4:
			classify = 0;
			break;
		case 6:
			classify = 1;
			break;
		default:
			classify = 7;
			break;
		}
		
		int count = group.vertices.size();
		for (int j=0; j<count-1; j++) {
			if (j < count-2) {
				if (!PolygonUtils.isRightAngle(group.vertices.get(j), group.vertices.get((j+1)%count), group.vertices.get((j+2)%count))) {
					classify = 7;
				}
			} else {
				if (!PolygonUtils.isRightAngle(group.vertices.get(j), group.vertices.get((j+1)%count), group.vertices.get(1))) {
					classify = 7;
				}
			}
		}
		
		return classify;
	}
	
	boolean splitIntoTwoChains() {
		MeshBuilder alg = new MeshBuilder();
		
		// 清除接点
		editor.clearWallJoints();
		
		for (int j=0; j<editor.walls.size(); j++) {
            RouteLayer v = editor.walls.get(j);
			alg.edges.add(v);
		}
		
		alg.setTolerance(120.0);
        Loop minChain = alg.nextRegion();
		
		// Exactly two regions are required. On failure the wall joints are already cleared, but
		// walls, group and secondaryGroup keep their previous values.
		if (minChain == null || alg.regions.size() != 2) {
			return false;
		}
		
		for (int j=0; j<alg.regions.size(); j++) {
            Loop chain = alg.regions.get(j);
			if (chain == minChain) {
				secondaryGroup = new RoomOutline(chain.edges);
				secondaryGroup.replaceNeighbor(chain);
			} else {
				group = new RoomOutline(chain.edges);
				group.replaceNeighbor(chain);
			}
		}
		
		// 逆时针方向
        group.collectChain(group.vertices, 16);
		
		// When ensureCounterClockwise returns true, the edge list is reversed as well.
		if (PolygonUtils.ensureCounterClockwise(group.vertices)) {
			Collections.reverse(group.edges);
		}
		
		group.normalizeOrder();
		
		// 重置可编辑图形
		editor.walls.clear();
		for (int j=0; j<alg.edges.size(); j++) {
            RouteLayer v = (RouteLayer) alg.edges.get(j);
			editor.walls.add(v);
		}
		
		return true;
	}
}
