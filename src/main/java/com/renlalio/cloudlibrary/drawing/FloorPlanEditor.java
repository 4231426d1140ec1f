package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import com.renlalio.cloudlib.R;
import java.util.ArrayList;

public class FloorPlanEditor {

    /**
     * Hit codes that mode holds after hitTest. hitIsNode, hitIsFurn, hitIsOther, hitIsInfo,
     * hitIsNone, getHitWall, getHitDWin, getHitColu, resetHit and appendFurn test or set the raw
     * numbers 10 to 19 rather than these names, so a value changed here no longer matches those
     * checks.
     */
    static final int HIT_NONE = 10;
    static final int HIT_WALL = 11;
    static final int HIT_DOOR = 12;
    static final int HIT_WIN = 13;
    static final int HIT_NODE = 14;
    static final int HIT_COLUMN = 15;
    static final int HIT_CORWIN = 16;
    static final int HIT_GIRDER = 17;
    static final int HIT_INFO = 18;
    static final int HIT_FURN = 19;
    static final int HIT_DIM = 20;
    static final int HIT_WALLDIM = 21;
    static final int HIT_DWINDIM = 22;
    static final int HIT_COLUMNDIM = 25;
    static final int HIT_OTHERDIM = 29;
    static final int HIT_ROOM = 30;

    /**
     * When true, DrawWall draws the dimension line of every wall and shows segment dimensions, and
     * in edit modes 1 and 3 Draw also prints the room area through drawRoom.
     */
    boolean dimensionsVisible;
    /**
     * Wall lines of the plan. Openings, columns and girders refer to these objects through track,
     * startEdge, startLink and endLink; deleteCurWall removes those dependents together with the
     * wall.
     */
    public ArrayList<RouteLayer> m_lstWall;
    /**
     * Openings, each tied to a wall by BuildWWRelate, which sets its track and adds it to that
     * wall's nodes. Entries of type 8 carry an owning Path2 (see autoMoveWallCorWin) and are
     * skipped by drawDWinNew, hitDWin, allOtherOk and hasRightDwin.
     */
    public ArrayList<Wall> m_lstDWin;
    /**
     * The closed outline found by searchRoom, or null while the walls do not close;
     * getInnerExtents, moveGirder and appendFurn read it without a null check.
     */
    public RoomOutline room;
    /**
     * Joints: Cells of order 1 merge wall ends lying within 120 units of each other
     * (InsAndSortSeg), Cells of order 4 mark label positions (addOneInfo, collectOtherNode). Both
     * kinds share this list, so every lookup passes the order it wants and clearSegOnPt removes
     * one kind at a time.
     */
    ArrayList<Cell> m_lstSegOnPt;
    /**
     * Frames; those attached to a wall through startEdge are hit-tested and dragged along it, free
     * ones move with the raw drag in moveColumn.
     */
    ArrayList<Frame> m_lstColumn;
    /**
     * Path2 polylines through a corner shared by two walls, built by appendCorWin; each also
     * places Wall entries into m_lstDWin through buildSegments.
     */
    ArrayList<Path2> m_lstCorWin;
    /**
     * DrawnWall spans between two walls, referenced by startLink and endLink; the spans and
     * drawnWalls aliases name this same list.
     */
    ArrayList<DrawnWall> m_lstGirder;
    /**
     * Set by hitInfo to the order-4 joint under the touch; moveWallNode and getRefWall read it as
     * the joint being worked on, and Draw marks it in edit mode 1.
     */
    public Cell hoverJoint = null;
    public Cell m_pBaseOn = null;
    /**
     * Current selections. hitWall writes selectedWall directly and the other hit passes report
     * targets to m_pHitSelect; resetHit clears all of them, and drawing, the cur*Ok checks, the
     * move* methods and the delete* methods act on whichever is set.
     */
    RouteLayer selectedWall = null;
    Wall selectedOpening = null;
    Frame selectedFrame = null;
    Path2 selectedPassage = null;
    DrawnWall selectedDrawnWall = null;
    ShapeItem selectedSegment = null;
    Furniture selectedFurniture = null;
    /**
     * Furniture selected before the last hitTest, kept because resetHit clears selectedFurniture;
     * hitFurn uses it so a touch near that piece's center keeps the same piece even when others
     * overlap.
     */
    Furniture m_pFurnBak = null;
    /**
     * Second group from the RoutePlanner; buildTransform(referenceRoom) supplies the across-wall
     * direction used to offset dimension lines, column probes and corner-window sides, and
     * GetWallNear picks the other room of a shared wall.
     */
    RoomOutline referenceRoom = null;
    /**
     * In edit mode 3 the cursor marker is drawn at half this size, 15 with the initial 30.
     */
    int m_nOsnapPre = 30;

    ViewState viewport = null;
    DrawRoomActivity activity = null;

    /**
     * Hit code of the last touch; resetHit sets 10, hitTest returns it after the hit pass, and
     * appendFurn sets 19 so the new piece follows the next drag.
     */
    int mode = HIT_NONE;
    /**
     * Point on the hit item; hitWall, hitDWin, hitColumn and hitCorWin write the foot of the touch
     * into it through their out parameter, and getHitWall and the other getHit* methods copy it
     * out.
     */
    Vector32 cursor = new Vector32();

    /**
     * Copied into room by searchRoom and into the saved layout's type by generateRoomFeature.
     */
    int roomType = 0;
    /**
     * Plan-level labels that belong to no wall, opening, column, corner window, girder or
     * furniture piece; addHitInfo appends here.
     */
    ArrayList<Annotation> m_lstInfo = new ArrayList<Annotation>();
    ArrayList<Furniture> m_lstFurn = new ArrayList<Furniture>();
    ArrayList<DrawingInfo> m_lstMatchData = new ArrayList<DrawingInfo>();
    // The names the plan file, the screen and the route planner read these lists under.
    ArrayList<RouteLayer> walls;
    /**
     * These names hold the same list objects as the m_lst fields: init points the non-final ones
     * at fresh lists and reset clears lists in place, so a change made through either name is seen
     * through the other.
     */
    ArrayList<Wall> openings;
    ArrayList<Frame> dimensions;
    ArrayList<Path2> paths;
    ArrayList<DrawnWall> spans;
    /**
     * Both spans and drawnWalls are set by init to m_lstGirder.
     */
    ArrayList<DrawnWall> drawnWalls;
    /**
     * Bound at construction to the lists created by the field initialisers above; m_lstInfo,
     * m_lstFurn and m_lstMatchData are cleared but never reassigned in this class, so these
     * aliases stay valid.
     */
    final ArrayList<Annotation> textLabels = m_lstInfo;
    final ArrayList<Furniture> furnitures = m_lstFurn;
    final ArrayList<DrawingInfo> snapshots = m_lstMatchData;
    String textInput = null;
    /**
     * Index into m_lstMatchData read by currentMatchData; reset sets it to -1.
     */
    int snapshotIndex = 0;
    // 0: room, 1: snap, 2: smart, 3: info
    int editMode = 0;
    /**
     * Set by setModified, appendWall and dealOtherWall, and through setModified by searchRoom and
     * BuildWWRelate; cleared by reset and by setDirty(false).
     */
    boolean m_bModified = false;
    double offset = 0;
    Annotation selectedLabel = null;

    /**
     * Collects the best target of each category during hitTest; reset is called with the touch
     * point before every pass and resolveSnap picks among the targets afterwards.
     */
    SnapSearch m_pHitSelect = new SnapSearch();
    public String lastImageFilePath = "";

    boolean isModified() {
        return m_bModified;
    }

    void setModified() {
        m_bModified = true;
    }

    /**
     * Leaves viewport and activity null, so Draw, hitTest, dealRoom, appendWall and zoomAll, which
     * dereference them, cannot be used on an editor built this way.
     */
    public FloorPlanEditor(){
        init();
    }

    /**
     * viewport converts pixels to plan units for every touch tolerance, and activity supplies
     * state icons, toasts, fitOnLoad and pendingPlacement.
     */
    public FloorPlanEditor(ViewState trans, DrawRoomActivity draw) {
        init();
        viewport = trans;
        activity = draw;
    }

    /**
     * Builds fresh lists and repoints the non-final aliases at them; it must run before any alias
     * is read, which both constructors ensure.
     */
    void init() {
        m_lstWall = new ArrayList<RouteLayer>();
        m_lstDWin = new ArrayList<Wall>();
        m_lstColumn = new ArrayList<Frame>();
        m_lstCorWin = new ArrayList<Path2>();
        m_lstGirder = new ArrayList<DrawnWall>();
        room = null;
        m_lstSegOnPt = new ArrayList<Cell>();
        walls = m_lstWall;
        openings = m_lstDWin;
        dimensions = m_lstColumn;
        paths = m_lstCorWin;
        spans = m_lstGirder;
        drawnWalls = m_lstGirder;
    }

    /**
     * Empties the plan without replacing any list object, so the aliases and any caller holding a
     * list keep seeing the live plan.
     */
    void reset() {
        m_lstWall.clear();
        m_lstDWin.clear();
        room = null;
        m_lstSegOnPt.clear();
        m_lstColumn.clear();
        m_lstGirder.clear();
        m_lstCorWin.clear();
        hoverJoint = null;
        referenceRoom = null;
        // viewport must be set, so a manager built with the no-arg constructor cannot be reset.
        viewport.reset();
        m_lstFurn.clear();
        // resetHit runs after m_lstSegOnPt is cleared, so its joint loop has nothing to unmark
        // here.
        resetHit();
        m_lstInfo.clear();
        m_lstMatchData.clear();
        m_bModified = false;
        offset = 0;
        // -1 marks that no snapshot is current; currentMatchData throws until the index is set
        // again.
        snapshotIndex = -1;
        editMode = 0;
    }

    // Room
    public boolean dealRoom() {
        // PreDeal logic
        WallLayoutOptimizer deal = new WallLayoutOptimizer(m_lstWall, m_lstDWin, m_lstColumn, 120.0);
        // The optimiser writes into a new list whose contents then replace those of m_lstWall in
        // place, so the walls alias keeps pointing at the cleaned walls.
        ArrayList<RouteLayer> lstWallOut = new ArrayList<RouteLayer>();
        deal.optimize(lstWallOut);
        m_lstWall.clear();
        m_lstWall.addAll(lstWallOut);
        // A closed plan needs none of the repair below.
        if (searchRoom())
            return true;
        // Special process here, for exceptional input
        MeshBuilder search = new MeshBuilder();
        // The mesh is built only from the cleaned walls; findIntersections and prune leave Cells
        // whose edge count shows how many walls meet there.
        for (int i = 0; i < lstWallOut.size(); i++)
            search.edges.add(lstWallOut.get(i));
        search.findIntersections();
        search.prune(false);
        ArrayList<RouteLayer> lstAlone = new ArrayList<RouteLayer>();
        ArrayList<Cell> lstSort = new ArrayList<Cell>();
        // A Cell with exactly one wall is a free end; its wall goes into lstAlone as a join target
        // and the Cell into lstSort for repair.
        for (int i = 0; i < search.cells.size(); i++) {
            Cell pOn = search.cells.get(i);
            if (pOn.edges.size() == 1) {
                lstAlone.add((RouteLayer) pOn.edges.get(0));
                lstSort.add(pOn);
            }
        }
        // Touch tolerance in pixels times plan units per pixel, so the fuzz follows the zoom: a
        // tolerance of 20 pixels at 5 units per pixel gives 100 units.
        double dFuzz = Preference.g_iTouchTolerence * viewport.getUnitsPerPixel();
        // Each free end is first shot across its wall to join another free wall, then along its
        // wall with bExt true to stretch or trim the end to the nearest free wall it meets.
        for (int i = 0; i < lstSort.size(); i++) {
            Cell pOn = lstSort.get(i);
            RouteLayer pWall = (RouteLayer) pOn.edges.get(0);
            Vector3 vDir = pWall.direction().perpendicular();
            IntWall(pWall, pOn, vDir, lstAlone, dFuzz, false);
            IntWall(pWall, pOn, pWall.direction(), lstAlone, dFuzz, true);
        }
        // The joins added to m_lstWall above take part in this second search.
        return searchRoom();
    }

    /**
     * Casts a long line through the free end pOn along vDir and tests it against each other free
     * wall. A crossing counts only when it lies more than dFuzz from pOn and is not within dFuzz
     * of both ends of the other wall; the kind of crossing then decides whether a joining wall is
     * added, the other wall is split, or, with bExt, pWall's own end is moved.
     */
    void IntWall(RouteLayer pWall, Cell pOn, Vector3 vDir, ArrayList<RouteLayer> lstAlone, double dFuzz, boolean bExt) {
        // 99999 units each way makes the probe longer than any plan edge, so every free wall in
        // that direction can be reached.
        Segment seg = new Segment(pOn.center.minus(vDir.scale(99999.0)), pOn.center.plus(vDir.scale(99999.0)));
        for (int j = 0; j < lstAlone.size(); j++) {
            RouteLayer pW = lstAlone.get(j);
            if (pW == pWall)
                continue;
            Vector32 ptInt1 = new Vector32(), ptInt2 = new Vector32();
            int[] num = new int[3];
            if (seg.intersect(pW, ptInt1, ptInt2, num, 1)) {
                // Rejects crossings at pOn itself and crossings on a wall no longer than twice
                // dFuzz, where the point would sit within dFuzz of both its ends.
                if (ptInt1.distance(pOn.center) > dFuzz)
                    if (ptInt1.distance(pW.start) > dFuzz || ptInt1.distance(pW.end) > dFuzz) {
                        // Without bExt a crossing near one end of pW joins pOn to that end, so no
                        // sliver of pW is cut off.
                        if (!bExt && ptInt1.distance(pW.start) <= dFuzz) {
                            // A crossing near an end of pW joins pOn to that end; pW is not split.
                            m_lstWall.add(new RouteLayer(pOn.center, pW.start));
                        } else if (!bExt && ptInt1.distance(pW.end) <= dFuzz) {
                            m_lstWall.add(new RouteLayer(pOn.center, pW.end));
                        } else if (!bExt) {
                            // A crossing inside pW splits it: one new wall runs from pOn to the
                            // crossing and another covers the far half of pW.
                            RouteLayer pW1 = new RouteLayer(pOn.center, ptInt1);
                            m_lstWall.add(pW1);
                            RouteLayer pW11 = new RouteLayer(ptInt1, pW.end);
                            m_lstWall.add(pW11);
                            // pW is shortened in place and stays in lstAlone, so later probes see
                            // only its first half.
                            pW.end = ptInt1;
                        } else {
                            // With bExt pWall is stretched or trimmed: the end whose Cell is pOn
                            // moves to the crossing. Every accepted crossing moves it again, so
                            // the last one in lstAlone order wins.
                            if (pWall.startSide == pOn)
                                pWall.start = ptInt1;
                            else
                                pWall.end = ptInt1;
                        }
                    }
            }
        }
    }

    /**
     * Drops each wall's links to its loops and end Cells, leaving bare lines for the next room
     * search to relink.
     */
    void clearWallData() {
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            pWall.leftLoop = null;
            pWall.rightLoop = null;
            pWall.endSide = null;
            pWall.startSide = null;
        }
    }

    /**
     * Scales the whole plan about ptPos by dScale in x and y, z unchanged: with dScale 2 and ptPos
     * at the origin, a wall from (100,0) to (200,0) becomes (200,0) to (400,0). Walls, openings
     * hung on them, corner windows, columns, girders and plan labels are transformed; furniture is
     * not touched here.
     */
    void scaleRoom(double dScale, Vector32 ptPos) {
        Matrix4x4 mat = new Matrix4x4();
        // z keeps factor 1, so window sill heights stored in start.z keep their value.
        mat.setScale(dScale, dScale, 1.0, ptPos);
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            pWall.transform(mat);
            // Openings are reached through each wall's nodes, so only those attached by
            // BuildWWRelate are scaled.
            for (int j = 0; j < pWall.nodes.size(); j++) {
                Wall pDWin = pWall.nodes.get(j);
                pDWin.start.transform(mat);
            }
        }
        for (int i = 0; i < m_lstCorWin.size(); i++) {
            Path2 pCor = m_lstCorWin.get(i);
            pCor.emit(mat);
        }
        for (int i = 0; i < m_lstColumn.size(); i++) {
            Frame pCol = m_lstColumn.get(i);
            // Scaling stretches the column's direction vector too; normalising brings it back to
            // unit length so rebuildPoints keeps the column size.
            pCol.transform.transform(mat);
            pCol.transform = pCol.transform.normalize();
            pCol.origin.transform(mat);
        }
        for (int i = 0; i < m_lstGirder.size(); i++) {
            DrawnWall pGir = m_lstGirder.get(i);
            pGir.transform(mat);
        }
        // An existing room keeps its edges but drops its cached vertices so they are rebuilt from
        // the moved walls; without a room a new search is tried.
        if (room != null) {
            room.vertices.clear();
        } else
            searchRoom();
        for (int i = 0; i < m_lstInfo.size(); i++) {
            Annotation pInfo = m_lstInfo.get(i);
            pInfo.origin.transform(mat);
        }
        // Segments, joints and view are rebuilt last because they are derived from the moved
        // points.
        RegenWall();
        collectSegOnPt();
        zoomAll(null);
    }

    /**
     * Asks a RoutePlanner to split the walls into the room and a reference group; on success every
     * wall not bounded by loops on both sides is dropped or turned into a column, and joints,
     * directions and opening links are rebuilt; on failure the wall links are cleared and false is
     * returned.
     */
    public boolean searchRoom() {
        setModified();
        RoutePlanner planner = new RoutePlanner(this);
        // room and referenceRoom are set only on success; a failed search leaves them as they
        // were.
        if (planner.splitIntoTwoChains()) {
            room = planner.group;
            room.roomType = roomType;
            referenceRoom = planner.secondaryGroup;
            boolean bConvert = false;
            // Walks backwards because walls are removed from m_lstWall during the walk.
            for (int j = m_lstWall.size() - 1; j >= 0; j--) {
                RouteLayer pWall = m_lstWall.get(j);
                if (pWall.leftLoop == null || pWall.rightLoop == null) {
                    // A wall with an end more than 20 units outside the room, as containsPoint
                    // judges it, is dropped.
                    if (!room.containsPoint(pWall.start, 20.0) || !room.containsPoint(pWall.end, 20.0)) {
                        m_lstWall.remove(pWall);
                    } else {
                        // A short wall inside the room next to a wall becomes a column
                        Vector32 ptOn = new Vector32();
                        // A wall inside the room with either end within 10 units of a room wall
                        // becomes a column against that wall.
                        RouteLayer pNearWall = room.pickWall(pWall.start, ptOn, 10.0, false);
                        if (pNearWall == null)
                            pNearWall = room.pickWall(pWall.end, ptOn, 10.0, false);
                        if (pNearWall != null) {
                            Vector32 ptMid = GeometryUtils.midpoint(pWall.start, pWall.end);
                            // The column sits at the wall's midpoint, takes the wall's width and
                            // length, faces along the nearby room wall and is attached to it.
                            Frame pC = new Frame(ptMid, pWall.width, pWall.length(), pWall.maxLength, pNearWall.direction());
                            pC.rebuildPoints();
                            pC.startEdge = pNearWall;
                            m_lstColumn.add(pC);
                            m_lstWall.remove(pWall);
                            bConvert = true;
                        } else
                            m_lstWall.remove(pWall);
                    }
                } else {
                    pWall.updateOrientation();
                }
            }
            // Turning a wall into a column changes the wall set, so the whole closing pass runs
            // again and its result is returned.
            if (bConvert)
                return dealRoom();
            // Only after the wall set is final are joints rebuilt, wall directions assigned and
            // openings reattached.
            collectSegOnPt();
            WallLayoutOptimizer.assignDirections(m_lstWall);
            BuildWWRelate();
            return true;
        }
        // Without a room every wall loses its loop and side links and gets its segments rebuilt,
        // so drawing and hit-testing work on the open plan.
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            pWall.rightLoop = null;
            pWall.leftLoop = null;
            pWall.endSide = null;
            pWall.startSide = null;
            pWall.rebuildSegments(this);
        }
        return false;
    }

    // Door Window
    public void BuildWWRelate() {
        // Snaps each opening onto the wall Utils.DWinPtFindWall finds for its position, then
        // rebuilds every wall's segments so the openings split them. The nodes check keeps a wall
        // from holding an opening twice when this runs again, as it does after every room search
        // and corner-window edit.
        setModified();
        for (int i = 0; i < m_lstDWin.size(); i++) {
            Wall pDWin = m_lstDWin.get(i);
            Vector32 ptOn = new Vector32();
            RouteLayer pWall = Utils.DWinPtFindWall(m_lstWall, pDWin.start, ptOn);
            // Only x and y take the foot point, so the height stored in start.z stays; an opening
            // with no wall found is removed and the index stepped back so the next entry is not
            // skipped.
            if (pWall != null) {
                pDWin.start.x = ptOn.x;
                pDWin.start.y = ptOn.y;
                if (!pWall.nodes.contains(pDWin))
                    pWall.nodes.add(pDWin);
                pDWin.track = pWall;
            } else
                m_lstDWin.remove(i--);
        }
        // sortNodesBySide orders the openings along the wall before rebuildSegments cuts the wall
        // at them.
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            pWall.sortNodesBySide();
            pWall.rebuildSegments(this);
        }
    }

    // Draw
    public void Draw(CanvasRenderer view) {
        // Marker size is 120 plan units in pixels, so markers scale with zoom: at 2 units per
        // pixel it is 60 pixels.
        int nSize = (int) (120.0 / viewport.getUnitsPerPixel());
        // The room is filled first so everything after it paints on top.
        if (room != null && room.vertices != null && room.vertices.size() > 0) {
            view.drawClosedPath(room.vertices, Color.rgb(192, 192, 192), 0, true);
        }
        // Draw Node
        if (editMode == 0 && !activity.fitOnLoad) {
            // In mode 0 only order-1 joints with fewer than two walls, the open wall ends, get a
            // marker, and not while the activity is still fitting the view on load.
            int nColor = Color.rgb(255,255,255);
            for (int i = 0; i < m_lstSegOnPt.size(); i++) {
                Cell pOn = m_lstSegOnPt.get(i);
                if (pOn.order == 1 && pOn.edges.size() < 2) {
                    view.drawMarker(pOn.center.x, pOn.center.y, nSize, nColor, 13);
                }
            }
        }
        if (editMode == 1) {
            // In mode 1 fixed joints are drawn in the normal colour and free ones in the draft
            // colour over an extra marker, so the user sees which corners are already fixed.
            int nColor, nColorDraft = Preference.g_nColorNodeDraft;
            for (int i = 0; i < m_lstSegOnPt.size(); i++) {
                Cell pOn = m_lstSegOnPt.get(i);
                if (pOn.order == 1) {
                    if (pOn.visited)
                        nColor = Preference.g_nColorNodeNormal;
                    else {
                        nColor = nColorDraft;
                        view.drawMarker(pOn.center.x, pOn.center.y, nSize, Preference.g_nColorNodeNormal, 1);
                    }
                    view.drawMarker(pOn.center.x, pOn.center.y, nSize, nColor, 5);
                }
            }
            if (hoverJoint != null)
                if (!hoverJoint.visited)
                    view.drawMarker(hoverJoint.center.x, hoverJoint.center.y, nSize, Preference.g_nColorNodeCurrent, 5);
                else
                    view.drawMarker(hoverJoint.center.x, hoverJoint.center.y, nSize, Preference.g_nColorNodeCurrent, 5);
        }
        // Draw Wall
        for (int i = 0; i < m_lstWall.size(); i++) {
            // Walls are drawn before openings, columns, corner windows, girders and furniture, so
            // each later kind paints over the earlier ones.
            DrawWall(m_lstWall.get(i), view);
        }
        // Draw DWin
        for (int i = 0; i < m_lstDWin.size(); i++)
            drawDWinNew(m_lstDWin.get(i), view);
        // Draw Column
        for (int i = 0; i < m_lstColumn.size(); i++) {
            DrawColumn(m_lstColumn.get(i), view);
        }
        // Draw CorWin
        for (int i = 0; i < m_lstCorWin.size(); i++) {
            drawCorWin(m_lstCorWin.get(i), view);
        }
        // Draw Girder
        for (int i = 0; i < m_lstGirder.size(); i++) {
            drawGirder(m_lstGirder.get(i), view);
        }
        // Draw Furn
        for (int i = 0; i < m_lstFurn.size(); i++) {
            drawFurn(m_lstFurn.get(i), view);
        }
        // Mode 3 marks the cursor, where a touch that hit nothing leaves the touch point.
        if (editMode == 3) {
            view.drawMarker(cursor.x, cursor.y, m_nOsnapPre / 2, Color.rgb(255,0,0), 13);
        }
        // Plan-level labels and the area are shown in modes 1 and 3.
        if (editMode == 1 || editMode == 3) {
            Utils.drawThumInfo(m_lstInfo, viewport, view, selectedLabel);
            if (dimensionsVisible) {
                drawRoom(view);
            }
        }


    }

    // Draw the room area at the centre of its extents
    private void drawRoom(CanvasRenderer view) {
        // Reads the room from the view's editor; without a callback or room nothing is printed.
        if(view.callback == null || view.callback.room == null)
            return;

        RoomOutline pRoom = view.callback.room;
        // The area is printed with one decimal and the unit text M2 after it.
        double dArea = pRoom.measureArea(false);
        Vector32 ptMin = new Vector32();
        Vector32 ptMax = new Vector32();
        pRoom.buildBounds(ptMin, ptMax);
        // The label sits at the center of the bounding box, not at the polygon's centroid, so on
        // an L-shaped room it can fall outside the floor.
        Vector32 ptMid = GeometryUtils.midpoint(ptMin, ptMax);
        Point ptPos = new Point();
        view.viewTransform.toScreen(ptMid.x, ptMid.y, ptPos);

        view.textPaint.setColor(Color.rgb(0,0,0));
        view.canvas.drawText(String.format("%.1f M2", dArea), ptPos.x, ptPos.y, view.textPaint);
    }

    private void drawFurn(Furniture pFurn, CanvasRenderer view) {
        // The selected piece is drawn in the current-node colour and told it is selected so it can
        // show its own handles.
        int nColor = Preference.g_nColorWallNormal;
        if (pFurn == selectedFurniture)
            nColor = Preference.g_nColorNodeCurrent;
        pFurn.draw(view, nColor, (pFurn == selectedFurniture), activity);
        // Draw Thumbnail
        if (editMode == 3 || editMode == 1) {
            Utils.drawThumInfo(pFurn.markers, viewport, view, selectedLabel);
        }
    }

    private void drawGirder(DrawnWall pGirder, CanvasRenderer view) {
        // Colour ladder: the draft colour, the draft-par colour for unflipped girders in mode 2,
        // and the current colour for the selected girder, each later test overriding the earlier.
        int nColor = Preference.g_nColorWallDraft;
        if (editMode == 2 && !pGirder.flipped)
            nColor = Preference.g_nColorDWinDraftPar;
        if (pGirder == selectedDrawnWall)
            nColor = Preference.g_nColorNodeCurrent;
        // Poly Pt
        double[] pts = pGirder.corners();
        // Fill polygon, then restore the paint
        view.savedPaint.set(view.strokePaint);

        // The outline is filled with alpha 150 of 255, so walls under the girder stay visible.
        view.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        view.strokePaint.setARGB(150, Color.red(nColor), Color.green(nColor), Color.blue(nColor));
        view.drawPathFromArray(pts, pts.length/2, 0);
        // The paint is put back so later strokes drawn with strokePaint are not filled.
        view.strokePaint.set(view.savedPaint);

        // A selected girder shows the dimension lines of both walls it links.
        if (pGirder == selectedDrawnWall) {
            if (pGirder.startLink != null)
                DrawWallDimension(pGirder.startLink, view, true);
            if (pGirder.endLink != null)
                DrawWallDimension(pGirder.endLink, view, true);
        }
        // Draw Thumbnail
        if (editMode == 3 || editMode == 1) {
            Utils.drawThumInfo(pGirder.items, viewport, view, selectedLabel);
        }
        // Draw State
        if (editMode == 2) {
            // The state icon is drawn only for girders not yet flipped, at the midpoint between
            // start and end.
            Vector32 pt = GeometryUtils.midpoint(pGirder.start, pGirder.end);
            if (!pGirder.flipped)
                Utils.drawState(pt, pGirder.flipped, (pGirder == selectedDrawnWall),
                        viewport, view, activity);
        }
    }

    private void drawCorWin(Path2 pCorWin, CanvasRenderer view) {
        // Colour ladder for mode 2: unselected corner windows in draft-par, selected ones with
        // index 0 in draft-pos; the selected passage overrides both with the current colour.
        int nColor = Preference.g_nColorDWinNormal;
        int nColorCur = Preference.g_nColorDWinCurrent;
        if (editMode == 2) {
            if (!pCorWin.selected) {
                nColor = Preference.g_nColorDWinDraftPar;
            } else if (pCorWin.index == 0)
                nColor = Preference.g_nColorDWinDraftPos;
        }
        if (pCorWin == selectedPassage)
            nColor = Preference.g_nColorDWinCurrent;
        // Draw
        ArrayList<Vector32> plIn = new ArrayList<Vector32>();
        ArrayList<Vector32> plOut = new ArrayList<Vector32>();
        // Mode 0 draws the centre polyline and two lines offset 120 units to each side; plIn and
        // plOut are read with the same index as points, so the offset must return one point per
        // polyline point.
        if (pCorWin.mode == 0) {
            pCorWin.offsetBothSides(120.0, plIn, plOut);
            // Draw Line
            for (int i = 0; i < pCorWin.points.size() - 1; i++) {
                Vector32 pt1 = pCorWin.points.get(i);
                Vector32 pt2 = pCorWin.points.get(i + 1);
                view.drawLineWithWidth(pt1.x, pt1.y, pt2.x, pt2.y, nColor, 0);
                Vector32 pt11 = plIn.get(i);
                Vector32 pt21 = plIn.get(i + 1);
                view.drawLineWithWidth(pt11.x, pt11.y, pt21.x, pt21.y, nColor, 0);
                Vector32 pt12 = plOut.get(i);
                Vector32 pt22 = plOut.get(i + 1);
                view.drawLineWithWidth(pt12.x, pt12.y, pt22.x, pt22.y, nColor, 0);
            }
        } else {
            // Two pixels expressed in plan units, so the outline keeps its screen width at any
            // zoom: at 3 units per pixel the width is 6.
            double dWid = viewport.getUnitsPerPixel()*2;
            // Other modes draw the two offset outlines and close them at both ends.
            pCorWin.offsetPoints(120.0, 5.0, plOut, plIn);
            for (int j = 0; j < plOut.size() - 1; j++) {
                Vector32 pt1 = plOut.get(j);
                Vector32 pt2 = plOut.get(j + 1);
                view.drawLineWithWidth(pt1.x, pt1.y, pt2.x, pt2.y, nColor, dWid);
            }
            for (int j = 0; j < plIn.size() - 1; j++) {
                Vector32 pt1 = plIn.get(j);
                Vector32 pt2 = plIn.get(j+1);
                view.drawLineWithWidth(pt1.x, pt1.y, pt2.x, pt2.y, nColor, dWid);
            }
            view.drawLineWithWidth(plIn.get(0).x, plIn.get(0).y, plOut.get(0).x, plOut.get(0).y, nColor, dWid);
            view.drawLineWithWidth(plIn.get(plIn.size()-1).x, plIn.get(plIn.size()-1).y,
                    plOut.get(plOut.size()-1).x, plOut.get(plOut.size()-1).y, nColor, dWid);
        }
        // While a corner window is selected in mode 1 or 2, each wall it touches shows its
        // dimension line.
        if (pCorWin == selectedPassage && (editMode == 2 || editMode == 1)) {
            ArrayList<RouteLayer> lstOnWall = new ArrayList<RouteLayer>();
            pCorWin.collectConnected(m_lstWall, lstOnWall);
            for (int h = 0; h < lstOnWall.size(); h++) {
                RouteLayer pOn = lstOnWall.get(h);
                DrawWallDimension(pOn, view, false);
            }
        }
        // Draw Thumbnail
        if (editMode == 3 || editMode == 1) {
            Utils.drawThumInfo(pCorWin.items, viewport, view, selectedLabel);
        }
        // Draw State
        if (editMode == 2) {
            // The state icon goes at the second point, the corner appendCorWin places between the
            // two walls; a polyline with fewer than two points would throw here.
            Vector32 pt = new Vector32(pCorWin.points.get(1));
            if (!pCorWin.selected)
                Utils.drawState(pt, false, (pCorWin == selectedPassage), viewport, view, activity);
        }
    }





    //模型数据操作和查询

    int GetRoomNum() {
        // The plan holds at most one room.
        return room == null ? 0 : 1;
    }

    RoomOutline GetRoom() {
        return room;
    }

    //如果无法取得，返回null
    public Cell FindWPNode(Vector32 point, double dFuzz, int nTy) {
        // Returns the first joint of order nTy, in list order, within dFuzz of the point in plan
        // view, not the nearest one; the point takes the joint's own z so height differences are
        // ignored.
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            Cell pt = m_lstSegOnPt.get(i);
            if (pt.order == nTy &&
                    pt.center.distance(new Vector32(point.x, point.y, pt.center.z)) <= dFuzz)
                return pt;
        }
        return null;
    }

    /**
     * Rebuilds the list without joints of order nTy, so clearing wall joints leaves label joints
     * in place.
     */
    public void clearSegOnPt(int nTy) {
        ArrayList<Cell> lstPt = new ArrayList<Cell>();
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            Cell pOn = m_lstSegOnPt.get(i);
            if (pOn.order != nTy)
                lstPt.add(pOn);
        }
        m_lstSegOnPt.clear();
        m_lstSegOnPt.addAll(lstPt);
    }

    /**
     * Wall joints are discarded and rebuilt from the current wall ends, so moved or deleted walls
     * leave no stale joints.
     */
    void collectSegOnPt() {
        clearSegOnPt(1);
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pSeg = m_lstWall.get(i);
            InsAndSortSeg(pSeg);
        }
    }

    //获得内轮廓线各点
    //bGenDWin是否生成内部结构
    protected void GetInnerWallPts(RouteLayer pWall, ArrayList<Vector32> lstPts, boolean bGenDWin) {
        // Fills lstPts with the wall's points on its inner side. A wall bounding the room takes
        // its inner corner pair from the room; another wall takes its ends from its neighbours in
        // the room GetWallNear picks, or keeps its own ends. collectPolyline must add at least one
        // point, since the first and last entries are overwritten.
        if (pWall == null) return;
        if (room != null &&
                (pWall.leftLoop == room || pWall.rightLoop == room)) {
            Segment seg = new Segment();
            // The corner pair is the wall's inner segment as seen from the room, so its ends sit
            // where the inner faces of the neighbouring walls meet.
            pWall.computeCornerPair(room, seg);

            pWall.collectPolyline(lstPts, bGenDWin, this);
            //用记录值修正端点
            lstPts.get(0).set(seg.start.x, seg.start.y, 0.);
            // The inner corners replace the first and last points collectPolyline produced from
            // the wall line.
            lstPts.get(lstPts.size() - 1).set(seg.end.x, seg.end.y, 0.);

            // With more than two points, the middle ones come from girders or columns on the wall
            // centreline and are shifted half the wall width toward the room: for a 240-unit wall,
            // 120 units.
            if (lstPts.size() > 2) //如果有梁和构造柱
            {
                //朝房间方向移动墙宽的一半
                Vector3 vDir = pWall.buildTransform(room);
                for (int i = 1; i < lstPts.size() - 1; i++) {
                    lstPts.get(i).add(vDir.scale(pWall.width / 2.));
                }
            }
            return;
        }
        // A wall bounding two rooms measures against the one that is not referenceRoom; without
        // that, its own ends are used.
        NearWallResult result = GetWallNear(pWall);

        Vector32 ptIntS = new Vector32(pWall.start);
        Vector32 ptIntE = new Vector32(pWall.end);
        if (result != null) {
            if (result.pNS != null)
                pWall.computeSideEnds(result.pNS, result.pRoom, pWall.start, ptIntS);
            if (result.pNE != null)
                pWall.computeSideEnds(result.pNE, result.pRoom, pWall.end, ptIntE);
        }

        pWall.collectPolyline(lstPts, bGenDWin, this);

        // The trimmed ends replace the first and last points, as in the room case.
        lstPts.get(0).set(ptIntS.x, ptIntS.y, ptIntS.z);
        lstPts.get(lstPts.size() - 1).set(ptIntE.x, ptIntE.y, ptIntE.z);
    }

    /**
     * Inserts, for each girder linked to the wall, its two crossing points after the first point
     * of lstPts, in the wall's order: with [S, E] and two girders the list becomes [S, a1, b1, a2,
     * b2, E]. lstPts must already hold its start point.
     */
    void collectGirderPts(RouteLayer pWall, ArrayList<Vector32> lstPts) {
        //构造输出梁数据
        ArrayList<DrawnWall> lstG = new ArrayList<DrawnWall>();
        int i;
        for (i = 0; i < m_lstGirder.size(); i++) {
            DrawnWall pGirder = m_lstGirder.get(i);
            if (pGirder.startLink == pWall || pGirder.endLink == pWall) {
                lstG.add(pGirder);
            }
        }
        // sortConnectors orders girders along the wall so the inserted pairs follow the wall
        // direction.
        if (lstG.size() > 1)
            pWall.sortConnectors(lstG);

        for (i = 0; i < lstG.size(); i++) {
            DrawnWall pG = lstG.get(i);
            //每根梁使用各自的点对象
            Vector32 pt1 = new Vector32();
            Vector32 pt2 = new Vector32();
            //按梁的放置位置调整梁的位置点
            pG.layoutEnds(pWall, pt1, pt2);
            // Pair i goes to positions 2i+1 and 2i+2, which keeps earlier pairs in front of later
            // ones.
            lstPts.add(i * 2 + 1, pt1);
            lstPts.add(i * 2 + 2, pt2);
        }
    }

    //绘制墙体尺寸线
    void DrawWallDimension(RouteLayer pWall, CanvasRenderer view, boolean bForColumn) {
        // A wall with a single segment has no openings, columns or girders to measure between, so
        // no line is drawn.
        if (pWall.segments.size() == 1) return;

        ArrayList<Vector32> lstPts = new ArrayList<>();
        //计算墙内轮廓点
        GetInnerWallPts(pWall, lstPts, false);

        //构造输出的尺寸数据
        Vector3 vDir = pWall.buildTransform(referenceRoom);
        // First and last inner points are the measured span; the points between are not used for
        // the line itself.
        Vector32 ptS = lstPts.get(0);
        Vector32 ptE = lstPts.get(lstPts.size() - 1);
        // Both ends move half a wall width against the vector toward referenceRoom, so the line sits
        // on that side of the wall's inner outline.
        MeasureLabel pDim = new MeasureLabel(
                ptS.subtract(vDir.scale(pWall.width / 2.)),
                ptE.subtract(vDir.scale(pWall.width / 2.)), vDir);
        // The line is offset 800 units from the wall, and its second offset is twice the wall
        // width.
        pDim.setOffsets(800., pWall.width * 2.);
        // The line is highlighted for the selected wall except in mode 2, where segments carry
        // their own highlight.
        boolean z = view.callback.editMode != 2
                && pWall == selectedWall;
        pDim.draw(view, view.viewTransform, z);
    }

    /**
     * Returns the inner lines of an opening's symbol as point pairs in the opening's own frame: x
     * runs along the opening from -height/2 to height/2, y across the wall from -track.width/2 to
     * track.width/2. drawDWinNew draws entries 0-1, 2-3 and so on, and each branch adds its points
     * in pairs.
     */
    ArrayList<Vector32> getDWinBasePt(Wall pDWin) {
        ArrayList<Vector32> lstPt = new ArrayList<>();
        // Frame members are inset 40 units: for height 900 the frame lines sit at x = -410 and
        // 410.
        double DWWidth = 40.;          //门窗构造断面宽度

        // Type 6 draws its frame lines only on the outer half and adds two short jamb lines
        // instead of the full-depth ones.
        if (pDWin.type != 6) {
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    pDWin.track.width / 2., 0.));
        } else {
            lstPt.add(new Vector32(-pDWin.height / 2.,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(pDWin.height / 2.,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    -pDWin.track.width / 2., 0.));
        }
        int i;
        // Types 1 and 2 add two lines at thirds of the wall depth: for a 240-unit wall, at y = -40
        // and y = 40; type 2 also adds a centre line across the wall.
        if (pDWin.type == 1 || pDWin.type == 2) {
            for (i = 0; i < 2; i++) {
                lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
                lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
            }
            if (pDWin.type == 2) {
                lstPt.add(new Vector32(0, -pDWin.track.width / 2., 0.));
                lstPt.add(new Vector32(0, pDWin.track.width / 2., 0.));
            }
        } else if (pDWin.type == 0 || pDWin.type == 8) {
            // Types 0 and 8 split the symbol into two halves with a 40-unit gap at the centre,
            // each half carrying the two third-depth lines, and close the gap with two full-depth
            // lines at x = -20 and x = 20.
            for (i = 0; i < 2; i++) {
                lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
                lstPt.add(new Vector32(-DWWidth / 2.,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
            }
            lstPt.add(new Vector32(-DWWidth / 2., -pDWin.track.width / 2., 0));
            lstPt.add(new Vector32(-DWWidth / 2., pDWin.track.width / 2., 0));
            for (i = 0; i < 2; i++) {
                lstPt.add(new Vector32(DWWidth / 2.,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
                lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                        -pDWin.track.width / 2. +
                                (i + 1) * pDWin.track.width / 3., 0.));
            }
            lstPt.add(new Vector32(DWWidth / 2., -pDWin.track.width / 2., 0));
            lstPt.add(new Vector32(DWWidth / 2., pDWin.track.width / 2., 0));
        } else if (pDWin.type == 3) {
            // Type 3 puts the left half at two thirds of the depth and the right half at one
            // third, with the same 40-unit centre gap.
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));

            lstPt.add(new Vector32(-DWWidth / 2.,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));
            lstPt.add(new Vector32(-DWWidth / 2., -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-DWWidth / 2., pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(DWWidth / 2.,
                    -pDWin.track.width / 2. + pDWin.track.width / 3., 0.));
            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    -pDWin.track.width / 2. +
                            pDWin.track.width / 3., 0.));

            lstPt.add(new Vector32(DWWidth / 2., -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(DWWidth / 2., pDWin.track.width / 2., 0.));
        } else if (pDWin.type == 4) {
            // Type 4 divides the span inside the frame into five equal steps: for height 900, (900
            // - 80) / 5 = 164 units each, and the pairs below join points stepping along those
            // divisions.
            double dFanWid = (pDWin.height - 2 * DWWidth) / 5.;

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    pDWin.track.width / 2. - DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2. - DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2. - DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 3 * dFanWid,
                    pDWin.track.width / 2. - DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 3 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 3 * dFanWid,
                    pDWin.track.width / 2. - DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 3 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2. + DWWidth, 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 5 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + 5 * dFanWid,
                    pDWin.track.width / 2. - DWWidth, 0.));
        } else if (pDWin.type == 5) {
            // Type 5 divides the span inside the frame, less two more 40-unit posts, into three
            // parts: for height 900, (900 - 160) / 3, about 246.7 units each.
            double dFanWid = (pDWin.height - 4 * DWWidth) / 3.;

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + DWWidth + dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + dFanWid,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + dFanWid,
                    pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + dFanWid,
                    -pDWin.track.width / 2. +
                            pDWin.track.width / 3., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + 2 * dFanWid,
                    -pDWin.track.width / 2. +
                            pDWin.track.width / 3., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + 2 * dFanWid,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + 2 * DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + 3 * DWWidth + 2 * dFanWid,
                    -pDWin.track.width / 2., 0.));
            lstPt.add(new Vector32(-pDWin.height / 2. + 3 * DWWidth + 2 * dFanWid,
                    pDWin.track.width / 2., 0.));

            lstPt.add(new Vector32(-pDWin.height / 2. + 3 * DWWidth + 2 * dFanWid,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));

            lstPt.add(new Vector32(pDWin.height / 2. - DWWidth,
                    -pDWin.track.width / 2. +
                            2 * pDWin.track.width / 3., 0.));
        }
        // Types not named above get only the four frame points.
        return lstPt;
    }



    void drawDWinNew(Wall pDWin, CanvasRenderer view) {
        // Type 8 entries are not drawn, and an opening not attached to a wall has no depth to draw
        // with.
        if (pDWin.type == 8) return;
        if (pDWin.track == null) return;
        FloorPlanEditor man = view.callback;
        // end holds the direction the opening faces; its signed angle from the y axis about z
        // turns the symbol's local y axis onto it.
        double angle = Vector3.UNIT_Y.signedAngle(pDWin.end, Vector3.UNIT_Z);

        // mt is left as the identity, so the symbol keeps its real size in local units; DrawDWin
        // scales it instead.
        Matrix4x4 mt0 = new Matrix4x4();
        Matrix4x4 mt = new Matrix4x4();
        Matrix4x4 mt1 = new Matrix4x4();
        Matrix4x4 mt2 = new Matrix4x4();
        mt0.setRotation(angle, Vector3.UNIT_Z);
        mt1.setTranslation(pDWin.start.toOffset());
        // thickness 1 mirrors the symbol across local y, which modifyLeftOrRight toggles.
        if (pDWin.thickness == 1) {
            mt2.setReflection(Vector3.UNIT_Y);
        }
        // The combined matrix takes local frame points to plan coordinates at the opening's
        // position.
        Matrix4x4 mat = mt1.multiplyBy(mt0.multiplyBy(mt.multiplyBy(mt2)));
        int nColor = Preference.g_nColorDWinNormal;
        int nFillColor = Preference.g_nColorDWinCurrent;
        double DWWidth = 40;

        ArrayList<Vector32> lstBorderPt = new ArrayList<Vector32>();
        ArrayList<Vector32> lstBasePt = new ArrayList<Vector32>();
        // The outline is the opening's span by the wall depth; type 6 instead draws an outline
        // that juts out by offset past the wall face, with 40-unit jambs.
        if (pDWin.type != 6) {
            lstBorderPt.add(new Vector32(-pDWin.height / 2, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2, pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(-pDWin.height / 2, pDWin.track.width / 2, 0));
        } else {
            lstBorderPt.add(new Vector32(-pDWin.height / 2, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(-pDWin.height / 2 + DWWidth, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(-pDWin.height / 2 + DWWidth, pDWin.track.width / 2 + pDWin.offset - DWWidth, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2 - DWWidth, pDWin.track.width / 2 + pDWin.offset - DWWidth, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2 - DWWidth, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2, -pDWin.track.width / 2, 0));
            lstBorderPt.add(new Vector32(pDWin.height / 2, pDWin.track.width / 2 + pDWin.offset, 0));
            lstBorderPt.add(new Vector32(-pDWin.height / 2, pDWin.track.width / 2 + pDWin.offset, 0));
        }
        // close the outline
        lstBorderPt.add(new Vector32(lstBorderPt.get(0)));
        // getDWinBasePt gives local points, and they are transformed with the outline below.
        lstBasePt = getDWinBasePt(pDWin);
        int i = 0;
        // Points are transformed in place because they were built fresh for this call.
        for (i = 0; i < lstBorderPt.size(); i++) {
            Vector32 pt = lstBorderPt.get(i);
            pt.transform(mat);
        }
        for (i = 0; i < lstBasePt.size(); i++) {
            Vector32 pt = lstBasePt.get(i);
            pt.transform(mat);
        }
        // The selected opening is filled in the current colour; others are drawn as outlines.
        view.drawClosedPath(lstBorderPt, pDWin == man.selectedOpening ? nFillColor : nColor, 0, pDWin == man.selectedOpening);

        // Base points come in pairs, each pair one line.
        for (i = 0; i < lstBasePt.size(); i += 2) {
            view.drawLineWithWidth(lstBasePt.get(i).x, lstBasePt.get(i).y, lstBasePt.get(i + 1).x,
                    lstBasePt.get(i + 1).y, nColor, 2);
        }
        // Type 1 draws one leaf as a 40-unit-wide line from the hinge and a curve tessellated into
        // 32 steps through three points.
        if (pDWin.type == 1) {
            Vector32 pt[] = new Vector32[2];
            pt[0] = new Vector32(-pDWin.height / 2 + DWWidth, 0, 0);
            // The leaf is as long as the span inside the frame: height 900 gives 820.
            pt[1] = new Vector32(-pDWin.height / 2 + DWWidth, pDWin.height - 2 * DWWidth, 0);
            Segment seg = new Segment(
                    new Vector32(pDWin.height / 2 - DWWidth, 0, 0),
                    new Vector32(-pDWin.height / 2 + DWWidth, pDWin.height - 2 * DWWidth, 0),
                    new Vector32(-pDWin.height / 2 + DWWidth, 0, 0),
                    false

            );
            ArrayList<Vector32> lstPts = new ArrayList<Vector32>();
            seg.tessellate(lstPts, 32);
            pt[0].transform(mat);
            pt[1].transform(mat);
            for (i = 0; i < lstPts.size(); i++) {
                lstPts.get(i).transform(mat);
            }
            view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor, DWWidth);
            for (i = 0; i < lstPts.size(); i++) {
                if (i < lstPts.size() - 1) {
                    view.drawLineWithWidth(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i + 1).x,
                            lstPts.get(i + 1).y, nColor, 2);
                }
            }
        }
        if (pDWin.type == 2) {
            Vector32 pt[] = new Vector32[4];
            pt[0] = new Vector32(-pDWin.height / 2 + DWWidth, 0, 0);
            pt[1] = new Vector32(-pDWin.height / 2 + DWWidth, pDWin.height / 2 - DWWidth, 0);
            pt[2] = new Vector32(pDWin.height / 2 - DWWidth, 0, 0);
            pt[3] = new Vector32(pDWin.height / 2 - DWWidth, pDWin.height / 2 - DWWidth, 0);
            for (i = 0; i < 4; i++) {
                pt[i].transform(mat);
            }
            Segment seg = new Segment(
                    Vector32.ORIGIN,
                    new Vector32(-pDWin.height / 2 + DWWidth, pDWin.height / 2 - DWWidth, 0),
                    new Vector32(-pDWin.height / 2 + DWWidth, 0, 0),
                    false

            );
            Segment seg1 = new Segment(
                    new Vector32(pDWin.height / 2 - DWWidth, pDWin.height / 2 - DWWidth, 0),
                    Vector32.ORIGIN,
                    new Vector32(pDWin.height / 2 - DWWidth, 0, 0),
                    false
            );
            ArrayList<Vector32> lstPts = new ArrayList<Vector32>();
            ArrayList<Vector32> lstPts1 = new ArrayList<Vector32>();
            seg.tessellate(lstPts, 32);
            for (i = 0; i < lstPts.size(); i++) {
                lstPts.get(i).transform(mat);
            }
            seg1.tessellate(lstPts1, 32);
            for (i = 0; i < lstPts1.size(); i++) {
                lstPts1.get(i).transform(mat);
            }
            view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor, DWWidth / 2);
            view.drawLineWithWidth(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor, DWWidth / 2);
            for (i = 0; i < lstPts.size(); i++) {
                if (i < lstPts.size() - 1) {
                    view.drawLineWithWidth(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i + 1).x,
                            lstPts.get(i + 1).y, nColor, 2);
                }
            }
            for (i = 0; i < lstPts1.size(); i++) {
                if (i < lstPts1.size() - 1) {
                    view.drawLineWithWidth(lstPts1.get(i).x, lstPts1.get(i).y, lstPts1.get(i + 1).x,
                            lstPts1.get(i + 1).y, nColor, 2);
                }
            }
        }
        // The selected opening shows its wall's dimension line in mode 1.
        if (pDWin == selectedOpening && editMode == 1) {
            DrawWallDimension(pDWin.track, view, false);
        }
        if (editMode == 1 || editMode == 3) {
            Utils.drawThumInfo(pDWin.markers, viewport, view, selectedLabel);
        }
        // Only unlocked openings get a state icon in mode 2, at their plan position with z
        // dropped.
        if (editMode == 2) {
            Vector32 pt = new Vector32(pDWin.start);
            pt.z = 0;
            if (pDWin.locked == false) {
                Utils.drawState(pt, false, pDWin == selectedOpening, viewport, view, activity);
            }
        }
    }

    /**
     * Draws a wall piece by piece between its openings, columns and girders, colouring each piece
     * by edit mode, selection and whether its length is fixed, then draws the wall's dimension
     * line and labels when the mode calls for them.
     */
    private void DrawWall(RouteLayer pWall, CanvasRenderer view) {
        ArrayList<ShapeItem> lstDisplaySeg = new ArrayList<ShapeItem>();
        // Passing true makes collectSegments split the wall at its openings, so each piece is
        // coloured and dimensioned on its own.
        GenerateWallPts(pWall, lstDisplaySeg, true);
        view.strokePaint.setStrokeWidth(0);
        ShapeItem seg = null;
        int nColorSure = Preference.g_nColorWallNormal;
        int nColorNoSure = Preference.g_nColorWallDraft;
        int nColorCurrent = Preference.g_nColorWallCurrent;
        int nColor = 0;
        // The colour is chosen per piece inside the loop because in mode 2 each piece can differ.
        for (int i = 0; i < lstDisplaySeg.size(); i++) {
            seg = lstDisplaySeg.get(i);
            // Segment annotations are offset 400 units, and their second offset is the wall width.
            if (seg.annotation != null) {
                seg.annotation.setOffsets(400, pWall.width);
            }
            if (editMode == 2) {
                if (seg == selectedSegment) {
                    // In mode 2 the selected piece is drawn in the current colour when its kind is
                    // 0 and in the sure colour otherwise.
                    nColor = seg.kind == 0 ?
                            nColorCurrent : nColorSure;
                } else if (pWall.segments.size() == 1 && pWall.nodes.size() == 0) {
                    // A wall with one segment and no openings is coloured by its dirty flag, which
                    // marks a fixed length.
                    nColor = pWall.dirty ? nColorSure : nColorNoSure;
                } else {
                    // Otherwise a piece with any link count is drawn as fixed.
                    if (seg.linkCount != 0) {
                        nColor = nColorSure;
                    } else {
                        nColor = nColorNoSure;
                    }
                }
                // A piece is highlighted when selected or when it is the whole selected wall; its
                // dimension shows when dimensions are on or its link count is other than 1.
                seg.draw(view, nColor, 1,
                        seg == selectedSegment || (pWall.segments.size() == 1 && view.callback.selectedWall == pWall),
                        (dimensionsVisible || seg.linkCount != 1));
                Vector32 pt = GeometryUtils.midpoint(seg.start, seg.end);
                // A state icon marks free pieces of split walls, except kind-2 pieces with a
                // dimension index above 0 and kind-1 pieces whose handle is locked.
                if (seg.linkCount == 0) {
                    if (pWall.segments.size() > 1 && !(seg.kind == 2 &&
                            seg.dimension.index > 0) && !(seg.kind == 1 &&
                            seg.handle.locked))
                        Utils.drawState(pt, false, seg == selectedSegment, viewport, view, activity);
                }
            } else if (editMode == 1) {
                if (pWall == selectedWall) {
                    nColor = nColorCurrent;
                } else {
                    // With no fixed joints yet, walls are coloured by their dirty flag alone; once
                    // one exists, walls touching a fixed joint are set apart in dark grey until
                    // their own length is fixed.
                    if (sureNodeNum() == 0) {
                        nColor = pWall.dirty ? nColorSure : nColorNoSure;
                    } else {
                        if ((pWall.startSide != null && pWall.startSide.visited)
                                || (pWall.endSide != null && pWall.endSide.visited)) {
                            nColor = pWall.dirty ? nColorSure : Color.rgb(0x60, 0x60, 0x60);
                        } else {
                            nColor = nColorNoSure;
                        }
                    }
                }
                seg.draw(view, nColor, 1,
                        pWall == selectedWall && pWall.segments.size() == 1, dimensionsVisible &&
                                (pWall.segments.size() == 1 || pWall == selectedWall));
            } else {
                // Modes 0 and 3 colour by selection, then by the dirty flag.
                if (pWall == selectedWall) {
                    nColor = nColorCurrent;
                } else {
                    nColor = pWall.dirty ? nColorSure : nColorNoSure;
                }
                seg.draw(view, nColor, 1,
                        pWall == selectedWall || seg == selectedSegment, (dimensionsVisible));
            }
        }
        // The dimension line is drawn when dimensions are on, for fixed walls in mode 2, and for
        // the selected wall.
        if (dimensionsVisible || (editMode == 2 && pWall.dirty) || pWall == selectedWall) {
            DrawWallDimension(pWall, view, false);
        }
        if (editMode == 1 || editMode == 3) {
            Utils.drawThumInfo(pWall.labels, viewport, view, selectedLabel);
        }
    }



    /**
     * Draws an opening from fixed symbol shapes laid out in a 900-unit frame and scaled to the
     * opening's size; type 6 is built directly in plan units instead.
     */
    private void DrawDWin(Wall pDWin,CanvasRenderer view)
    {
        // kind 8 is not drawn
        if(pDWin.type==8) return;
        double angle=Vector3.UNIT_Y.signedAngle(pDWin.end, Vector3.UNIT_Z);
        Matrix4x4 mt0=new Matrix4x4(),mt=new Matrix4x4(),mt1=new Matrix4x4(),mt2=new Matrix4x4();
        mt0.setRotation(angle, Vector3.UNIT_Z);
        // Scales x by height / 900 so the fixed shapes fit the opening: height 1200 gives 1.333,
        // taking x = 450 to 600; line widths are not scaled.
        mt.setScale(pDWin.height/900,1,1,Vector32.ORIGIN);
        mt1.setTranslation(pDWin.start.toOffset());
        if(pDWin.thickness==1)
            mt2.setReflection(Vector3.UNIT_Y);

        Matrix4x4 mat=mt1.multiplyBy(mt0.multiplyBy(mt.multiplyBy(mt2)));
        int nColor=Color.rgb(0, 0, 255);

        if(editMode==2)
            nColor=Color.rgb(128, 128, 128);

        // Colour by lock and selection state; the selected opening is then drawn in red.
        if(!pDWin.locked)
            nColor=Color.rgb(105,0,255);
        else if (pDWin.selected==0)
            nColor=Color.rgb(0,105,255);
        else
            nColor=Color.rgb(0,0,255);

        if(pDWin==selectedOpening)
            nColor=Color.rgb(255, 0, 0);
        if(pDWin.type!=0&&pDWin.type!=8)
        {
            // Type 6 builds a 12-point inner and 10-point outer outline along the plan x axis at
            // start and then rotates them about start; the scale and mirror of mat are not
            // applied.
            if(pDWin.type==6)
            {
                Vector32[] ptInside=new Vector32[13];
                Vector32[] ptOutside=new Vector32[11];


                Vector3 vWallDir=new Vector3(1, 0, 0);
                Vector3 vExt=new Vector3(0, 1, 0);

                double dSpace=20;

                double dThick=60;
                // elevation is the angle of the jutting sides, pi/2 by default from newDWin.
                double dAng= pDWin.elevation;
                double dInLen=0;


                // The span runs height/2 each way from the opening's position, with z dropped.
                Vector32 ptStart=pDWin.start.subtract(vWallDir.scale(pDWin.height/2));
                Vector32 ptEnd=pDWin.start.plus(vWallDir.scale(pDWin.height/2));

                ptEnd.z=0;ptStart.z=0;

                // inner outline
                ptInside[0]=ptStart.subtract(vExt.scale(pDWin.track.width/2+dInLen));
                ptInside[11]=ptEnd.subtract(vExt.scale(pDWin.track.width/2+dInLen));

                ptInside[1]=ptStart.plus(vExt.scale(pDWin.track.width/2));
                ptInside[10]=ptEnd.plus(vExt.scale(pDWin.track.width/2));

                ptInside[2]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[1], dAng, dSpace, ptInside[2]);

                ptInside[9]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[10], Math.PI-dAng, dSpace, ptInside[9]);

                // Side length to reach depth offset at that angle: offset 600 at pi/2 gives 600.
                double dLenIn=pDWin.offset/Math.sin(dAng);

                ptInside[3]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[1], dAng, dLenIn-dSpace, ptInside[3]);
                ptInside[4]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[1], dAng, dLenIn, ptInside[4]);
                ptInside[5]=ptInside[4].plus(vWallDir.scale(dSpace));

                ptInside[8]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[10], Math.PI-dAng, dLenIn-dSpace, ptInside[8]);
                ptInside[7]=new Vector32();
                GeometryUtils.pointAtAngle(ptInside[10], Math.PI-dAng, dLenIn, ptInside[7]);
                ptInside[6]=ptInside[7].subtract(vWallDir.scale(dSpace));
                // outer outline
                double dLenOut;

                // 60 units of thickness measured along a side at that angle: 60 at pi/2.
                dLenOut=dThick/Math.sin(dAng);

                ptOutside[0]=ptInside[1].subtract(vWallDir.scale(dLenOut));
                ptOutside[9]=ptInside[10].plus(vWallDir.scale(dLenOut));

                // At pi/2 the cosine term is zero, so this becomes 20, the spacing alone.
                dLenOut=dSpace+Math.cos(dAng)*dLenOut;

                ptOutside[1]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[0], dAng, dLenOut, ptOutside[1]);

                ptOutside[8]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[9], Math.PI-dAng, dLenOut, ptOutside[8]);

                ptOutside[2]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[0], dAng, dLenOut+dLenIn-2*dSpace, ptOutside[2]);
                ptOutside[7]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[9], Math.PI-dAng, dLenOut+dLenIn-2*dSpace, ptOutside[7]);

                ptOutside[4]=ptInside[5].plus(vExt.scale(dThick));
                ptOutside[5]=ptInside[6].plus(vExt.scale(dThick));

                // Corner allowance for the 60-unit thickness at half the angle: 60 times tan(pi/4)
                // = 60 at the default.
                double dLen=dThick*Math.tan(dAng/2);
                ptOutside[3]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[0], dAng, dLenOut+dLenIn-dSpace+dLen, ptOutside[3]);
                ptOutside[6]=new Vector32();
                GeometryUtils.pointAtAngle(ptOutside[9], Math.PI-dAng, dLenOut+dLenIn-dSpace+dLen, ptOutside[6]);

                Matrix4x4 mat1 =new Matrix4x4();
                double dA=Vector3.UNIT_Y.signedAngle(pDWin.end, Vector3.UNIT_Z);
                // The same facing angle as mat, applied as a rotation about the opening's own
                // position.
                mat1.setRotationAround(dA, new Vector32(pDWin.start.x,pDWin.start.y, 0), Vector3.UNIT_Z);

                int i;
                for(i=0;i<12;i++)
                    ptInside[i].transform(mat1);

                for(i=0;i<10;i++)
                    ptOutside[i].transform(mat1);


                // The first point is reused as a closing entry so the loops draw 12 and 10 closing
                // edges.
                ptInside[12]=ptInside[0];
                ptOutside[10]=ptOutside[0];

                for(i=0;i<12;i++)
                {
                    view.drawLineWithWidth(ptInside[i].x, ptInside[i].y, ptInside[i+1].x, ptInside[i+1].y, nColor,4);
                }
                for(i=0;i<10;i++)
                {
                    view.drawLineWithWidth(ptOutside[i].x, ptOutside[i].y, ptOutside[i+1].x, ptOutside[i+1].y, nColor,4);
                }
            }
            else if(pDWin.type==1)
            {
                Vector32[] pt=new Vector32[2];
                // Type 1: an 80-wide leaf line at x = -410 and a curve through three points,
                // tessellated into 32 steps.
                pt[0]=new Vector32(-410.0,0.0,0.0);
                pt[1]=new Vector32(-410.0, 900.0, 0.0);
                for (int i=0;i<2;i++)
                    pt[i].transform(mat);

                Segment seg=new Segment(new Vector32(450.0, 0.0, 0.0), new Vector32(-450.0, 900.0, 0.0), new Vector32(-450.0, 0.0, 0.0),false);
                ArrayList<Vector32> lstPts=new ArrayList<Vector32>();
                seg.tessellate(lstPts,32);
                for (int i=0;i<lstPts.size();i++)
                    lstPts.get(i).transform(mat);
                view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,80);
                for (int i=0;i<lstPts.size()-1;i++)
                    view.drawLineWithWidth(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i+1).x, lstPts.get(i+1).y, nColor,4);

            }
            else if(pDWin.type==2)
            {
                Vector32[] pt=new Vector32[4];
                pt[0] =new Vector32(-420.0,0.0,0.0);
                pt[1]=new Vector32(-420.0,450.0,0.0);
                pt[2] =new Vector32(420.0,0.0,0.0);
                pt[3]=new Vector32(420.0, 450.0, 0.0);
                for(int i=0;i<4;i++)
                    pt[i].transform(mat);

                Segment seg=new Segment(Vector32.ORIGIN,new Vector32(-450.0,450.0,0.0), new Vector32(-450.0, 0.0, 0.0),false);
                ArrayList<Vector32> lstPts=new ArrayList<Vector32>();
                ArrayList<Vector32> lstPts1=new ArrayList<Vector32>();
                seg.tessellate(lstPts,32);
                for (int i=0;i<lstPts.size();i++)
                    lstPts.get(i).transform(mat);

                Segment seg1=new Segment(new Vector32(450,450,0),  Vector32.ORIGIN,new Vector32(450,0,0),false);
                seg1.tessellate(lstPts1,32);
                for (int i=0;i<lstPts1.size();i++)
                    lstPts1.get(i).transform(mat);

                view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,60);
                view.drawLineWithWidth(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,60);
                for (int i=0;i<lstPts.size()-1;i++)
                    view.drawLineWithWidth(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i+1).x, lstPts.get(i+1).y, nColor,4);
                for (int i=0;i<lstPts1.size()-1;i++)
                    view.drawLineWithWidth(lstPts1.get(i).x, lstPts1.get(i).y, lstPts1.get(i+1).x, lstPts1.get(i+1).y, nColor,4);
            }
            else if(pDWin.type==3)
            {
                // Type 3: two 50-wide bars, one on each side of the centre, offset 25 units across
                // the wall in opposite directions.
                Vector32[] pt={new Vector32(-450.0,25.0,0.0), new Vector32(0.0,25.0,0.0),
                        new Vector32(0.0,-25.0,0.0), new Vector32(450.0,-25.0,0.0)};

                for(int i=0;i<4;i++)
                    pt[i].transform(mat);

                view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,50);
                view.drawLineWithWidth(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,50);
            }
            else if(pDWin.type==4)
            {
                // Type 4: a zig-zag of six lines across the span.
                Vector32[] pt={new Vector32(-450.0,0.0,0.0), new Vector32(-360.0,50.0,0.0),
                        new Vector32(-180.0,-50.0,0.0), new Vector32(0.0,50.0,0.0),
                        new Vector32(180.0,-50.0,0.0), new Vector32(360.0,50.0,0.0), new Vector32(450.0,0.0,0.0)};
                for(int i=0;i<7;i++)
                    pt[i].transform(mat);
                for(int i=0;i<6;i++)
                    view.drawLineWithWidth(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
            }
            else if(pDWin.type==5)
            {
                // Type 5: three 50-wide bars, the middle one offset to the other side of the wall
                // line.
                Vector32[] pt={new Vector32(-450.0,25.0,0.0), new Vector32(-225.0,25.0,0.0),
                        new Vector32(-225.0,-25.0,0.0), new Vector32(225.0,-25.0,0.0),
                        new Vector32(225.0,25.0,0.0), new Vector32(450.0,25.0,0.0)};
                for(int i=0;i<6;i++)
                    pt[i].transform(mat);
                view.drawLineWithWidth(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,50);
                view.drawLineWithWidth(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,50);
                view.drawLineWithWidth(pt[4].x, pt[4].y, pt[5].x, pt[5].y, nColor,50);
            }
            else if(pDWin.type==7)
            {
                Vector32[] pt=new Vector32[4];
                for(int i=0;i<2;i++)
                {
                    // Type 7: two lines along the wall faces.
                    pt[i*2]   =new Vector32(-450,-pDWin.track.width/2+i*pDWin.track.width,0.0);
                    pt[i*2+1]=new Vector32(450,-pDWin.track.width/2+i*pDWin.track.width,0.0);
                }
                for(int i=0;i<4;i++)
                    pt[i].transform(mat);

                for(int i=0;i<4;i+=2)
                    view.drawLineWithWidth(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
            }
            else
                System.out.print("\u6ca1\u6709\u5904\u7406\u7684\u95e8\u7a97\u7c7b\u578b!");
        }
        else
        {
            // Type 0: four lines at depth thirds across the wall: for a 240-unit wall at y = -120,
            // -40, 40 and 120.
            Vector32[] pt=new Vector32[8];
            for(int i=0;i<4;i++)
            {
                pt[i*2]   =new Vector32(-450,-pDWin.track.width/2+i*pDWin.track.width/3,0.0);
                pt[i*2+1]=new Vector32(450,-pDWin.track.width/2+i*pDWin.track.width/3,0.0);
            }
            for(int i=0;i<8;i++)
                pt[i].transform(mat);

            for(int i=0;i<8;i+=2)
                view.drawLineWithWidth(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
        }

        if(pDWin==selectedOpening&&editMode==1)
            DrawWallDimension(pDWin.track,view,false);
        if(editMode==1||editMode==3)
            Utils.drawThumInfo(pDWin.markers, viewport,view, selectedLabel);
        if(editMode==2)
        {
            Vector32 pt=new Vector32(pDWin.start);
            pt.z=0;
            if(!pDWin.locked)
                Utils.drawState(pt, false, pDWin==selectedOpening, this.viewport, view,activity);
        }
    }

    /**
     * Draws a column from its cached outline, rebuilding it first when empty, coloured by its
     * closed flag, index and selection; the selected one also shows a wall dimension line.
     */
    private void DrawColumn(Frame pColu,CanvasRenderer view)
    {
        int nLen=pColu.points.size();
        if(nLen==0)
        {
            pColu.rebuildPoints();
            nLen=pColu.points.size();
        }
        double[] pts=new double[nLen*2];
        for(int i=0;i<nLen;i++)
        {
            pts[2*i]=pColu.points.get(i).x;
            pts[2*i+1]=pColu.points.get(i).y;
        }

        int nColor=Preference.g_nColorColuNormal;
        // Unclosed columns take the draft-par colour and closed ones with index 0 the draft-pos
        // colour; others keep the normal colour unless selected.
        if(!pColu.closed)
            nColor=Preference.g_nColorColuDraftPar;
        else if(pColu.index==0)
            nColor=Preference.g_nColorColuDraftPos;

        if(pColu==selectedFrame)
        {
            nColor=Preference.g_nColorColuCurrent;
            if(editMode==2||editMode==1)
            {
                Vector32 ptOn=new Vector32();
                // The wall for the dimension line is found from the column's position, not from
                // startEdge, so free columns near a wall show one too.
                RouteLayer pWall=Utils.DWinPtFindWall(m_lstWall, pColu.origin, ptOn);
                if(pWall!=null)
                    DrawWallDimension(pWall,view,false);
            }
        }
        view.drawArray(pts, nLen, nColor, 1);
        if(editMode==1||editMode==3)
            Utils.drawThumInfo(pColu.items, viewport, view, selectedLabel);
        if(editMode==2)
        {
            Vector32 pt=new Vector32(pColu.origin);
            // Only unclosed columns get a state icon in mode 2.
            if(!pColu.closed)
                Utils.drawState(pt, pColu.closed, pColu==selectedFrame, viewport, view,activity);
        }
    }

    /**
     * Requires room to be set and every entry of its m_lstSeg to be a RouteLayer. Each wall's
     * segment is taken as seen from that room and added to ext.
     */
    void getInnerExtents(BoundingBox ext)
    {
        for(int i=0;i< room.edges.size();i++)
        {
            RouteLayer pWall=(RouteLayer) room.edges.get(i);
            Segment seg=new Segment();
            pWall.computeCornerPair(room,seg);
            seg.getBounds(ext);
        }
    }

    boolean GetExtents(BoundingBox ext,boolean bCalDWin)
    {
        // Grows ext to cover the order-1 joints; with fewer than four, it adds the bounds of every
        // wall as well, and only with four or more and bCalDWin does it add openings, corner
        // windows and furniture. A single wall has two joints, so it takes the wall path.
        int nCal=0;
        for(int i=0;i<m_lstSegOnPt.size();i++)
        {
            Cell pOn= m_lstSegOnPt.get(i);
            if(pOn.order==1)
            {
                ext.include(pOn.center);
                nCal++;
            }
        }

        // fewer than 4 such nodes: use the extents of all walls instead
        if(nCal<4)
        {
            for(int i=0;i<m_lstWall.size();i++)
            {
                RouteLayer pWall=m_lstWall.get(i);
                pWall.getBounds(ext);
            }
        }
        else if(bCalDWin)
        {
            // Openings and corner windows are added through their own bounds; furniture only when
            // it has a bounds box.
            for(int i=0;i<m_lstDWin.size();i++)
            {
                Wall pDWin=m_lstDWin.get(i);
                pDWin.getBounds(ext);
            }
            for(int i=0;i<m_lstCorWin.size();i++)
            {
                Path2 pC=m_lstCorWin.get(i);
                pC.getBounds(ext);
            }
            for(int i=0;i<m_lstFurn.size();i++)
            {
                Furniture pFurn=m_lstFurn.get(i);
                if(pFurn.bounds!=null)
                {
                    ext.include(pFurn.bounds.min);
                    ext.include(pFurn.bounds.max);
                }
            }
        }

        // true is returned in every case; callers check ext.isEmpty() instead.
        return true;
    }

    /**
     * Hooks both ends of the wall into order-1 joints, reusing the first joint within 120 units or
     * creating one at that end.
     */
    private void InsAndSortSeg(RouteLayer pSeg)
    {
        for(int i=0;i<2;i++)
        {
            Vector32 pt=(i==0?pSeg.start:pSeg.end);
            // 120 units is the merge distance, so wall ends up to 120 apart share a joint.
            Cell pSort=FindWPNode(pt,120.0,1);
            if(pSort!=null)
                pSort.addEdge(pSeg, 120.0);
            else
            {
                pt=(i==0?pSeg.start:pSeg.end);
                pSort=new Cell(pt,1);
                pSort.addEdge(pSeg, 120.0);
                m_lstSegOnPt.add(pSort);
            }
            // Ends of a wall with a fixed length start as fixed joints, which the alignment in
            // dealOtherWall and the colouring in Draw rely on.
            if(pSeg.dirty)
                pSort.visited = true;
        }
    }

    /**
     * Without bGenDWin the whole wall is one display piece, given link count 2 when its length is
     * fixed; with it, collectSegments splits the wall at openings, columns and girders.
     */
    private void GenerateWallPts(RouteLayer pWall,ArrayList<ShapeItem> lstDisplayPt,boolean bGenDWin)
    {
        if(!bGenDWin)
        {
            ShapeItem seg=new ShapeItem(pWall.start, pWall.end, pWall);
            if(pWall.dirty)
                seg.linkCount=2;
            lstDisplayPt.add(seg);
        }
        else
        {
            pWall.collectSegments(lstDisplayPt,this);
        }
    }

    /**
     * Returns null unless both sides of the wall are rooms. Of the two, the room that is not
     * referenceRoom is used.
     */
    private NearWallResult GetWallNear(RouteLayer pWall)
    {
        NearWallResult result=null;
        if(pWall.rightLoop!=null&& pWall.leftLoop!=null)
        {
            if(pWall.rightLoop instanceof RoomOutline && pWall.leftLoop instanceof RoomOutline)
            {
                result=new NearWallResult();
                if(pWall.leftLoop==referenceRoom)
                    result.pRoom=(RoomOutline) pWall.rightLoop;
                else
                    result.pRoom=(RoomOutline) pWall.leftLoop;
                // pNS and pNE are the first other walls at the start and end joints that also
                // bound the chosen room; they stay null where none does. startSide and endSide
                // must both be set.
                Cell pOn=pWall.startSide;
                for(int i=0;i<pOn.edges.size();i++)
                {
                    RouteLayer pW=(RouteLayer) pOn.edges.get(i);
                    if(pW!=pWall&&(pW.leftLoop==result.pRoom||pW.rightLoop==result.pRoom))
                    {
                        result.pNS=pW;
                        break;
                    }
                }
                pOn=pWall.endSide;
                for(int i=0;i<pOn.edges.size();i++)
                {
                    RouteLayer pW=(RouteLayer) pOn.edges.get(i);
                    if(pW!=pWall&&(pW.leftLoop==result.pRoom||pW.rightLoop==result.pRoom))
                    {
                        result.pNE=pW;
                        break;
                    }
                }
            }
        }

        return result;
    }

    boolean hitIsNode() {
        return mode==14;
    }

    boolean hitIsFurn() {
        return mode==19;
    }
    boolean hitIsOther()
    {
        // True for door, window, column, corner window, girder and furniture hits; walls, nodes
        // and labels are excluded.
        return (mode==12||mode==13||mode==15
                ||mode==16||mode==17||mode==19);
    }
    boolean hitIsInfo()
    {
        return (mode==18);
    }
    boolean hitIsNone()
    {
        return mode==10;
    }




	// 10: nothing hit



	public boolean hitRoom(Vector32 ptCoord, double dTol) {
		return false;
	}

	/**
	 * Drops the most recently added wall and forgets the room and reference group, whose outlines
	 * no longer match; joints, openings and other items are left unchanged.
	 */
	boolean removeLastWall()
	{
		if (m_lstWall.size() == 0)
			return false;
		m_lstWall.remove(m_lstWall.size() - 1);

		referenceRoom = null;
		room = null;
		return true;
	}

	/**
	 * Hit-tests a touch for the current tool. nHitType 0 looks at walls only; 1 looks for a wall
	 * node and then columns, openings, corner windows, walls and girders; 2 tries segment and
	 * girder anchors before the same items; 3 adds labels and furniture. Each pass reports to
	 * m_pHitSelect, resolveSnap settles mode, and mode is returned.
	 */
	public int hitTest(Vector32 ptCoord, double dTol, int nHitType)
	{
		// The prior furniture selection is kept before resetHit clears it, so hitFurn can prefer
		// it.
		m_pFurnBak = selectedFurniture;
		resetHit();
		m_pHitSelect.reset(ptCoord);
		if (nHitType == 1)
		{
			// Wall nodes are searched with 1.5 times the touch tolerance, so a corner is easier to
			// grab than the items around it.
			m_pHitSelect.pointTarget = this
					.FindWPNode(
							ptCoord,
							Preference.g_iTouchTolerence
									* viewport.getUnitsPerPixel() * 1.5, 1);

			hitColumn(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);
			// Walls are tested only when nothing higher-priority has snapped yet, so an opening or
			// column on a wall wins over the wall itself.
			if (!m_pHitSelect.hasSnap())
				hitWall(ptCoord, dTol);
			hitGirder(ptCoord, dTol);

			hitRoom(ptCoord, dTol);

			m_pHitSelect.resolveSnap(this);

			// A selected wall is checked for a free wall that can absorb a length change, but not
			// while the activity is placing something.
			if (null != selectedWall && null == activity.pendingPlacement)
			{
				checkWallHit();
			}
			return mode;
		}
		else if (nHitType == 2)
		{
			// A segment or girder anchor within tolerance ends the test at once, with the anchor's
			// own selection applied.
			if (this.findHitNode(ptCoord))
				return mode;

			hitColumn(ptCoord, dTol);
			hitWall(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);

			hitGirder(ptCoord, dTol);

			hitRoom(ptCoord, dTol);

			m_pHitSelect.resolveSnap(this);

			// Mode 2 keeps a wall hit only when the piece under the cursor is of kind 0; otherwise
			// the whole hit is cleared and mode becomes 10.
			if (null != selectedWall) {
				selectedSegment = selectedWall.findSegmentAt(cursor);
				if (selectedSegment != null
						&& selectedSegment.kind == 0)
					return mode;
				resetHit();
			}
		}
		else if (nHitType == 0)
		{
			// Mode 0 only picks walls and returns whatever resolveSnap makes of that.
			hitWall(ptCoord, dTol);
			m_pHitSelect.resolveSnap(this);
			return mode;
		}
		else if (nHitType == 3)
		{
			hitColumn(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);

			// hitInfo also sets hoverJoint to the label joint under the touch, or to null.
			hitInfo(ptCoord);

			hitFurn(ptCoord, dTol);
			if (!m_pHitSelect.hasSnap())
				hitWall(ptCoord, dTol);
			hitGirder(ptCoord, dTol);

			m_pHitSelect.resolveSnap(this);
		}

		// With nothing hit in mode 3, cursor still records the touch point.
		if (mode == 10)
			if (nHitType == 3)
				cursor.assign(ptCoord);

		return mode;
	}

	/**
	 * Finds the order-4 label joint within touch tolerance and reports its position as the vertex
	 * snap; hoverJoint is overwritten even when nothing is found.
	 */
	private boolean hitInfo(Vector32 ptCoord)
	{
		double dTol = Preference.g_iTouchTolerence
				* viewport.getUnitsPerPixel();
		hoverJoint = this.FindWPNode(ptCoord, dTol, 4);

		if (hoverJoint != null)
		{
			m_pHitSelect.cornerTarget = hoverJoint;
			m_pHitSelect.vertexSnap.assign(hoverJoint.center);
			return true;
		}
		return false;
	}

	/**
	 * Selects a furniture piece: the previously selected one if the touch is within twice dTol of
	 * its centre, else the piece whose bounds centre is nearest among those that report a hit.
	 * With dTol 50, touching within 100 of the prior piece's centre keeps it.
	 */
	boolean hitFurn(Vector32 ptCoord, double dTol)
	{
		Vector32 ptOn = new Vector32();

		if (m_pFurnBak != null)
		{
			if (m_pFurnBak.center.distance(ptCoord) <= dTol * 2)
			{
				m_pHitSelect.surfaceTarget = m_pFurnBak;
				m_pHitSelect.midSnap.assign(m_pFurnBak.center);
				return true;
			}
		}

		double dDistMin = 1e10;
		// dDistMin starts far beyond any plan size so the first hitting piece is taken.
		for (int i = 0; i < m_lstFurn.size(); i++)
		{
			Furniture pFurn = m_lstFurn.get(i);
			if (pFurn.hitTest(ptCoord, ptOn, dTol))
			{
				double dDist = ptCoord.distance(pFurn.bounds.centerPoint());
				if (dDist < dDistMin)
				{
					m_pHitSelect.surfaceTarget = pFurn;
					m_pHitSelect.midSnap.assign(ptOn);
					dDistMin = dDist;
				}
			}
		}

		if (m_pHitSelect.surfaceTarget != null)
			return true;
		return false;
	}

	/**
	 * Decides whether the selected wall's length may be changed: 0 when no wall or an end has no
	 * joint, 1 after a toast when no free wall along the chain can absorb the change, and 2
	 * otherwise.
	 */
	int checkWallHit() {

		sureNodeNum();

		if (selectedWall == null || selectedWall.startSide == null
				|| selectedWall.endSide == null) {
			resetHit();
			return 0;
		}

		// When neither end is fixed, the start becomes the fixed reference so the chain has a
		// direction to walk.
		if (!selectedWall.startSide.visited
				&& !selectedWall.endSide.visited)
			selectedWall.startSide.visited = true;

		// A wall whose length is already fixed needs no check.
		if (!selectedWall.dirty)
			if (!checkWallChange(
					selectedWall,
					selectedWall.startSide.visited ? selectedWall.startSide
							: selectedWall.endSide)) {
				activity.showToast(R.string.ModelManager_1, 1);
				return 1;
			}

		return 2;
	}

	/**
	 * Collects room walls with exactly one fixed end, and returns 1 only when there are exactly
	 * two; every room edge must have both end joints set.
	 */
	int collectAvalibleWall(ArrayList<RouteLayer> lstWall) {
		if (room == null)
			return 0;

		for (int k = 0; k < room.edges.size(); k++) {
			RouteLayer pWall = (RouteLayer) room.edges.get(k);

			if ((!pWall.startSide.visited && pWall.endSide.visited)
					|| (pWall.startSide.visited && !pWall.endSide.visited))
				lstWall.add(pWall);
		}

		if (lstWall.size() == 2)
			return 1;
		return 0;
	}

	/**
	 * Picks the anchor nearest to the touch among segments of split walls and all girders, and
	 * applies it only within touch tolerance.
	 */
	private boolean findHitNode(Vector32 ptCoord) {
		ArrayList<DrawAnchor> lstNode = new ArrayList<DrawAnchor>();
		this.collectHitNode(lstNode);

		DrawAnchor pMin = null;
		// Anchors 10000 units or more away are never considered.
		double dMinDist = 10000;

		for (int i = 0; i < lstNode.size(); i++) {
			double dDist = lstNode.get(i).anchor.distance(ptCoord);
			if (dDist < dMinDist) {
				dMinDist = dDist;
				pMin = lstNode.get(i);
			}
		}

		double dTol = Preference.g_iTouchTolerence
				* viewport.getUnitsPerPixel();
		if (dMinDist < dTol && pMin != null) {
			pMin.applyTo(this);
			return true;
		}
		else
			return false;
	}

	/**
	 * Walls with a single segment contribute no anchors, so only walls split by openings, columns
	 * or girders offer segment handles.
	 */
	private void collectHitNode(ArrayList<DrawAnchor> lstNode) {

		for (int i = 0; i < m_lstWall.size(); i++) {
			RouteLayer pWall = m_lstWall.get(i);
			if (pWall.segments.size() > 1) {
				for (int ii = 0; ii < pWall.segments.size(); ii++) {
					ShapeItem seg = pWall.segments.get(ii);
					lstNode.add(new DrawAnchor(seg));
				}
			}
		}

		for (int i = 0; i < m_lstGirder.size(); i++) {
			lstNode.add(new DrawAnchor(m_lstGirder.get(i)));
		}
	}

	/**
	 * Takes the first girder within reach in list order, not the nearest.
	 */
	private boolean hitGirder(Vector32 ptCoord, double dTol) {

		Vector32 ptOn = new Vector32();
		for (int i = 0; i < m_lstGirder.size(); i++) {
			DrawnWall pGirder = m_lstGirder.get(i);

			if (pGirder.isWithinReach(ptCoord, ptOn, dTol)) {
				m_pHitSelect.segmentTarget = pGirder;
				m_pHitSelect.nodeSnap.assign(ptOn);
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first corner window that locate places on a wall, writing the foot point into
	 * cursor.
	 */
	private boolean hitCorWin(Vector32 ptCoord, double dTol) {
		for (int i = 0; i < m_lstCorWin.size(); i++) {
			Path2 pCor = m_lstCorWin.get(i);

			RouteLayer pWall = pCor.locate(ptCoord, cursor, dTol, m_lstWall);
			if (pWall == null)
				continue;

			selectedSegment = pWall.findLooseSegment(cursor);
			// If that wall has no loose segment at the cursor the test fails without trying the
			// remaining corner windows.
			if (selectedSegment == null) {
				return false;
			}

			m_pHitSelect.textTarget = selectedSegment;
			m_pHitSelect.polylineTarget = pCor;
			m_pHitSelect.polySnap.assign(cursor);
			return true;
		}
		return false;
	}

	/**
	 * Type 8 entries are skipped because the corner window they belong to is hit through
	 * hitCorWin.
	 */
	private boolean hitDWin(Vector32 ptCoord, double dTol) {
		boolean bHit = false;

		for (int i = 0; i < m_lstDWin.size(); i++) {
			Wall pDWin = m_lstDWin.get(i);

			if (pDWin.type == 8)
				continue;

			if (pDWin.intersect(ptCoord, cursor, dTol)) {
				selectedSegment = pDWin.track.findSegmentAt(cursor);

				if (selectedSegment != null) {
					m_pHitSelect.curveTarget = pDWin;
					m_pHitSelect.curveSnap.assign(cursor);
					bHit = true;
				}
				// The first opening hit ends the search even when no segment lies under the
				// cursor, in which case false is returned.
				break;
			}
		}

		return bHit;
	}

	/**
	 * Only columns attached to a wall can be hit, and the hit counts only when a segment of that
	 * wall lies at the cursor.
	 */
	private boolean hitColumn(Vector32 ptCoord, double dTol) {
		for (int i = 0; i < m_lstColumn.size(); i++) {
			Frame pColu = m_lstColumn.get(i);

			if (pColu.hitTest(ptCoord, cursor, dTol)
					&& pColu.startEdge != null) {
				selectedSegment = pColu.startEdge.findCurveNear(cursor);
				if (selectedSegment != null) {
					m_pHitSelect.arcTarget = pColu;
					m_pHitSelect.arcSnap.assign(cursor);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts fixed wall joints; order-4 label joints are not counted.
	 */
	private int sureNodeNum() {
		int nNum = 0;
		for (int i = 0; i < m_lstSegOnPt.size(); i++) {
			Cell pOn = m_lstSegOnPt.get(i);
			if (pOn.visited && pOn.order == 1)
				nNum++;
		}
		return nNum;
	}

	/**
	 * Selects the nearest wall within reach and moves cursor to its foot point.
	 */
	private boolean hitWall(Vector32 ptCoord, double dTol) {
		// A wall counts only when its foot point is closer than twice dTol, and each closer one
		// replaces the last.
		double dMinDist = dTol * 2;
		Vector32 pttOn = new Vector32();

		for (int i = 0; i < m_lstWall.size(); i++) {
			RouteLayer pWall = m_lstWall.get(i);
			if (pWall.isWithinReach(ptCoord, pttOn, dTol)) {
				double dD = ptCoord.distance(pttOn);
				if (dD < dMinDist) {
					selectedWall = pWall;
					dMinDist = dD;
					cursor.assign(pttOn);
				}
			}
		}

		boolean bRet = false;

		// selectedWall was cleared by resetHit, so a non-null value here comes from this pass.
		if (null != selectedWall) {
			m_pHitSelect.lineTarget = selectedWall;
			m_pHitSelect.endSnap.assign(cursor);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Returns the selected wall with its hit point only when the last hit was a wall; otherwise
	 * ptOn is untouched and null is returned.
	 */
	RouteLayer getHitWall(Vector32 ptOn) {
		RouteLayer pWall = null;
		if (mode == 11) {
			ptOn.assign(cursor);
			pWall = selectedWall;
		}
		return pWall;
	}

	/**
	 * Codes 12 and 13 are door and window hits; both come back as the selected opening.
	 */
	Wall getHitDWin(Vector32 ptOn) {
		Wall pDWin = null;
		if (mode == 12
				|| mode == 13) {
			ptOn.assign(cursor);
			pDWin = selectedOpening;
		}
		return pDWin;
	}

	Frame getHitColu(Vector32 ptOn) {
		Frame pColu = null;
		if (mode == 15) {
			ptOn.assign(cursor);
			pColu = selectedFrame;
		}
		return pColu;
	}

	/**
	 * Returns 1 when the five building lists are all empty; furniture and labels are not counted.
	 */
	public int isEmpty() {
		if (m_lstWall.size() == 0 && m_lstDWin.size() == 0 &&
				m_lstColumn.size() == 0 && m_lstCorWin.size() == 0
				&& m_lstGirder.size() == 0)
			return 1;
		return 0;
	}

	/**
	 * Adds a wall, snapping each end to the nearest existing wall end within twice the touch
	 * tolerance, then straightening it onto an axis when one direction dominates.
	 */
	public void appendWall(Vector32 ptStart, Vector32 ptEnd)
	{
		//找一个顶点与当前线段相近的端点
		double dFuzz = viewport.getUnitsPerPixel() * Preference.g_iTouchTolerence * 2;
		double dMinS = dFuzz;
		double dMinE = dFuzz;

		Vector32 ptS = null;
		Vector32 ptE = null;

		// The strict comparisons keep the first endpoint found when two are equally near.
		for (int i = 0; i < this.m_lstWall.size(); i++)
		{
			RouteLayer pWall = this.m_lstWall.get(i);

			double dD = ptStart.distance(pWall.end);
			if ( dD < dMinS )
			{
				ptS = pWall.end;
				dMinS = dD;
			}

			dD = ptStart.distance(pWall.start);
			if ( dD < dMinS )
			{
				ptS = pWall.start;
				dMinS = dD;
			}

			dD = ptEnd.distance(pWall.end);
			if ( dD < dMinE )
			{
				ptE = pWall.end;
				dMinE = dD;
			}

			dD = ptEnd.distance(pWall.start);
			if ( dD < dMinE )
			{
				ptE = pWall.start;
				dMinE = dD;
			}
		}

		// Only the end snapped: the free start is aligned to it. Start at (0,300) and snapped end
		// at (1000,0): dx 1000 exceeds twice dy 300, so the start takes y = 0; neither dominating
		// leaves it unchanged.
		if ( ptS == null && ptE != null )
		{
			ptS = ptStart;
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptS.y = ptE.y;
			else if ( dy > 2*dx)
				ptS.x = ptE.x;
		}
		else if ( ptS != null && ptE == null )
		{
			// The mirror case aligns the free end, which is the caller's ptEnd object, to the
			// snapped start.
			ptE = ptEnd;
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptE.y = ptS.y;
			else if ( dy > 2*dx)
				ptE.x = ptS.x;
		}
		else if ( ptS != null && ptE != null  )
		{
			// With both ends snapped, ptE is the end object of an existing wall, so aligning it
			// also moves that wall's end.
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptE.y = ptS.y;
			else if ( dy > 2*dx)
				ptE.x = ptS.x;
		}

		RouteLayer wall;
		// When neither end snapped, the raw points are used with no axis alignment.
		m_lstWall.add(wall = new RouteLayer(ptS != null ? ptS : ptStart, ptE != null ? ptE:ptEnd));

		m_bModified = true;
	}

	/**
	 * Fixes joints that two walls pin down: a free joint whose walls lead to fixed joints takes y
	 * from a wall reporting orientation 1 and x from one reporting 2. If wall A to fixed (0,0)
	 * reports 1 and wall B to fixed (1000,3000) reports 2, a joint at (1005,2) moves to (1000,0).
	 * Passes repeat until none changes.
	 */
	public void dealOtherWall() {
		boolean bFind;
		do {
			bFind = false;
			// Each pass that changes something fixes one more joint, and fixed joints are skipped,
			// so the loop ends.
			for (int i = 0; i < m_lstSegOnPt.size(); i++) {
				Cell pOn = m_lstSegOnPt.get(i);
				if (pOn.visited)
					continue;
				// A joint with a single wall cannot be pinned on two axes here and is left alone.
				if (pOn.edges.size() == 1)
					continue;

				// Orientation codes are read only for walls whose other end is fixed; 0 marks
				// walls that give no axis.
				int[] Constaints = new int[pOn.edges.size()];
				ArrayList<Vector32> pts = new ArrayList<Vector32>();
				for (int j = 0; j < pOn.edges.size(); j++) {
					RouteLayer pWall = (RouteLayer) pOn.edges.get(j);
					Cell pOther = pWall.getPairedSide(pOn);
					pts.add(pOther.center);

					if (pOther.visited)
						Constaints[j] = pWall.updateOrientation();
					else
						Constaints[j] = 0;

				}

				Vector32 ptTrue = new Vector32(pOn.center);
				boolean bSureHor = false;
				boolean bSureVer = false;

				for (int j = 0; j < Constaints.length; j++) {
					int nCon = Constaints[j];
					if (nCon == 1) {
						ptTrue.y = pts.get(j).y;
						bSureHor = true;
					}
					if (nCon == 2) {
						ptTrue.x = pts.get(j).x;
						bSureVer = true;
					}
				}

				// The joint moves only if at least one axis was pinned; every wall end on it
				// follows and moveAlong shifts the wall's contents by the same offset.
				if (bSureHor || bSureVer) {
					for (int j = 0; j < pOn.edges.size(); j++) {
						RouteLayer pWall = (RouteLayer) pOn.edges.get(j);
						if (pWall.startSide == pOn) {
							Vector3 vOffset = ptTrue.minus(pWall.start);
							pWall.start.assign(ptTrue);
							pWall.moveAlong(vOffset, false);
						} else {
							Vector3 vOffset = ptTrue.minus(pWall.end);
							pWall.end.assign(ptTrue);
							pWall.moveAlong(vOffset, true);
						}
					}

					// The joint becomes fixed, so later passes can pin joints beyond it.
					pOn.center.assign(ptTrue);
					pOn.visited = true;
					bFind = true;
				}
			}
		} while (bFind);

		// A wall with both end joints fixed gets its length marked as fixed.
		for (int i = 0; i < m_lstWall.size(); i++) {
			RouteLayer pWall = m_lstWall.get(i);
			if (pWall.startSide != null && pWall.endSide != null
					&& pWall.startSide.visited && pWall.endSide.visited)
				pWall.dirty = true;
		}

		m_bModified = true;
	}

	/**
	 * True when every wall length is fixed, including for an empty plan.
	 */
	public boolean wallOk()
	{
		for (int i = 0; i < m_lstWall.size(); i++)
		{
			if (!m_lstWall.get(i).dirty)
				return false;
		}
		return true;
	}

	/**
	 * True when some wall is still open but every free wall joint is pinned on both axes by walls
	 * leading to fixed joints, so dealOtherWall could fix the rest.
	 */
	public boolean wallCanOk()
	{
		boolean canOk = true;
		for (int i = 0; i < m_lstSegOnPt.size(); i++)
		{
			Cell pOn = m_lstSegOnPt.get(i);
			if (pOn.order != 1 || pOn.visited)
				continue;

			boolean bSureX = false;
			boolean bSureY = false;

			// Walls are counted only when their other end is fixed and they report an axis.
			for (int j = 0; j < pOn.edges.size(); j++)
			{
				RouteLayer pWall = (RouteLayer) pOn.edges.get(j);
				Cell pOn1 = pWall.getPairedSide(pOn);
				if (pOn1 == null)
					continue;

				if (!pOn1.visited)
					continue;

				int n = pWall.updateOrientation();
				if (n == 1)
					bSureX = true;
				else if (n == 2)
					bSureY = true;
			}

			// A free joint missing either axis means the plan cannot be completed yet.
			if (!bSureX || !bSureY)
				return false;
		}

		// A plan that is already complete does not count as completable.
		if (wallOk())
			return false;
		return canOk;
	}

	public boolean curwallOk() {
		if (selectedWall == null)
			return false;
		return selectedWall.dirty;
	}

	/**
	 * A door check passes only for a locked opening that isOpening reports; curwinOk below is the
	 * same test for the other kind.
	 */
	public boolean curdoorOk() {
		if (selectedOpening == null)
			return false;
		return selectedOpening.isOpening() && selectedOpening.locked;
	}

	public boolean curwinOk() {
		if (selectedOpening == null)
			return false;
		return !selectedOpening.isOpening() && selectedOpening.locked;
	}

	public boolean curcolumnOk() {
		if (selectedFrame == null)
			return false;
		return selectedFrame.closed;
	}

	public boolean curcorwinOk() {
		if (selectedPassage == null)
			return false;
		return selectedPassage.selected;
	}

	/**
	 * True when every item has been confirmed: openings other than type 8 locked with a non-zero
	 * selected, columns closed with non-zero index, corner windows selected with non-zero index,
	 * girders flipped.
	 */
	public boolean allOtherOk() {
		for (int i = 0; i < m_lstDWin.size(); i++) {
			Wall pDWin = m_lstDWin.get(i);
			if (pDWin.type != 8)
			{
				if (!m_lstDWin.get(i).locked
						|| m_lstDWin.get(i).selected == 0)
					return false;
			}
		}

		for (int i = 0; i < m_lstColumn.size(); i++) {
			if (!m_lstColumn.get(i).closed
					|| m_lstColumn.get(i).index == 0)
				return false;
		}

		for (int i = 0; i < m_lstCorWin.size(); i++) {
			if (!m_lstCorWin.get(i).selected
					|| m_lstCorWin.get(i).index == 0)
				return false;
		}

		for (int i = 0; i < m_lstGirder.size(); i++) {
			if (!m_lstGirder.get(i).flipped)
				return false;
		}
		return true;
	}



	//=========================墙相关操作
	double getWallInnerLen(RouteLayer pWall)
	{
		// Inner length of a wall: with a room, the length of its inner corner pair; without one,
		// the distance between ends trimmed against the neighbouring wall at each joint, or 0 when
		// a joint or neighbour is missing.
		double dLen = 0;
		if( pWall != null )
		{
			if( room != null )
			{
				Segment seg = new Segment();
				pWall.computeCornerPair(room, seg);
				dLen = seg.length();
			}
			else{
				if( pWall.startSide != null && pWall.endSide != null )
				{
					RouteLayer pSW = (RouteLayer)pWall.startSide.neighborEdge(pWall, room);
					RouteLayer pEW = (RouteLayer)pWall.endSide.neighborEdge(pWall, room);
					if( pSW != null && pEW != null )
					{
						Vector32 ptIntS = new Vector32();
						Vector32 ptIntE = new Vector32();
						pWall.computeSideEnds(pSW, room, pWall.start, ptIntS);
						pWall.computeSideEnds(pEW, room, pWall.end, ptIntE);
						dLen = ptIntS.distance(ptIntE);
					}
				}
			}
		}
		return dLen;
	}
	/**
	 * Segments are built on demand before the lookup, so a wall that has never been drawn can
	 * still be queried.
	 */
	public ShapeItem       getWallHitSeg(RouteLayer pWall , Vector32 ptHit)
	{
		pWall.ensureSegments(this);
		return pWall.findSegmentAt(ptHit);
	}
	/**
	 * Sets a wall's inner length by moving the end away from pRef, or from the fixed end when pRef
	 * is null, preferring the start. Nothing changes unless checkWallChange finds a free wall down
	 * the chain to absorb the move; the return value tells whether the change was made.
	 */
	boolean	setWallInnerLen(RouteLayer pWall , Cell pRef , double dNewLen , boolean bNoSure)
	{
		boolean	bChanged = false;
		if( pWall != null && pWall.startSide != null && pWall.endSide != null )
		{
			Cell	pChangeNode;
			if( pRef == null )
			{
				if( pWall.startSide.visited )
					pChangeNode = pWall.startSide;
				else if( pWall.endSide.visited )
					pChangeNode = pWall.endSide;
				else
					pChangeNode = pWall.startSide;	
			}
			else
				pChangeNode = pRef;
			// makeWallChange moves joints and rebuilds the moved walls; this wall's segments are
			// rebuilt again so the new length shows.
			if( checkWallChange(pWall , pChangeNode) ){
				this.makeWallChange(pWall, pChangeNode, dNewLen , bNoSure);
				pWall.rebuildSegments(this);
				// Both ends become fixed after the change.
				if( !pWall.startSide.visited )
					pWall.startSide.visited = true;
				if( !pWall.endSide.visited )
					pWall.endSide.visited = true;
				bChanged = true;
				// The room outline's cached vertices are dropped so the moved walls show in the
				// fill.
				if( this.room != null )
					this.room.vertices.clear();
			}
		}
		return bChanged;
	}

	/**
	 * Moves the joint opposite pRefOrg so the wall's inner length becomes dLen, and carries the
	 * same offset along the chain of walls beyond it until a free wall on the same axis, or one
	 * with no axis, can stretch to absorb it. With bNoSure false the wall is then marked fixed.
	 */
	private void	makeWallChange(RouteLayer pWallOrg , Cell pRefOrg , double dLen , boolean bNoSure)
	{
		int	nSure = pWallOrg.updateOrientation();
		RouteLayer	 pWall = pWallOrg;
		pWall.dirty = false;
		Cell	pRef = pRefOrg;
		Cell	pOther = pWall.getPairedSide(pRef);
		double	dOldLen = this.getWallInnerLen(pWall);
		// Offset is the unit vector from the reference joint toward the other end times the length
		// change: old inner length 2760, new 2900 and a wall along x give (140,0).
		Vector3	vChangeOffset = pOther.center.minus(pRef.center).normalize().scale(dLen - dOldLen);
		ArrayList<AnchorOffset>	lstNode = new ArrayList<AnchorOffset>();
		AnchorOffset	pNode = new AnchorOffset(pOther , vChangeOffset);
		lstNode.add(pNode);
		// The walk starts from the next wall at the moved joint.
		pWall = pOther.findOther(pWall);
		pRef = pOther;
		// move nodes along the chain until a free wall on the same axis absorbs the change
		while(true)
		{
			pOther = pWall.getPairedSide(pRef);
			int	nOtherSure = pWall.updateOrientation();
			// A wall that is not fixed and can stretch in this direction stops the walk; its far
			// joint is not moved.
			if( !pWall.dirty && (nOtherSure == nSure || nOtherSure == 0) )
				break;
			pNode = new AnchorOffset(pOther , vChangeOffset);
			lstNode.add(pNode);
			pWall = pOther.findOther(pWall);
			pRef = pOther;
			// Returning to the starting wall or joint ends the walk on a closed loop.
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;
		}
		ArrayList<RouteLayer>	lstWall = new ArrayList<RouteLayer>();
		// Every listed joint takes the offset, and every wall end on it follows, taking its
		// contents along.
		for( int i = 0 ; i < lstNode.size() ; i++ )
		{
			pNode = lstNode.get(i);
			Cell	pOn = pNode.cell;
			pOn.center.add(pNode.offset);
			for( int ii = 0 ; ii < pOn.edges.size() ; ii++ )
			{
				pWall = (RouteLayer)pOn.edges.get(ii);
				if( pWall.startSide == pOn )
				{
					// Corner windows on the wall are moved from the old end to the already moved
					// joint before the wall end itself is reassigned.
					this.autoMoveWallCorWin(pWall, pWall.start, pWall.startSide.center);
					pWall.start.assign(pOn.center);
					pWall.moveAlong(pNode.offset, false);
					pWall.applyConstraints(this , false);
					if( (lstWall.indexOf(pWall) == -1) )
						lstWall.add(pWall);
				}
				else if( pWall.endSide == pOn )
				{
					this.autoMoveWallCorWin(pWall, pWall.end, pWall.endSide.center);
					pWall.end.assign(pWall.endSide.center);
					pWall.moveAlong(pNode.offset , true);
					pWall.applyConstraints(this , true);
					if( lstWall.indexOf(pWall) == -1 )
						lstWall.add(pWall);
				}
			}
		}
		for( int i = 0 ; i < lstWall.size() ; i++ )
		{
			RouteLayer pMWall = lstWall.get(i);
			pMWall.rebuildSegments(this);
		}
		// With bNoSure false the wall and both its ends are marked fixed, so later edits keep its
		// length.
		if( !bNoSure )
		{
			pWallOrg.dirty = true;
			
			pOther = pWallOrg.getPairedSide(pRefOrg);
			pOther.visited = true;
			pRefOrg.visited = true;
		}
	}
	/**
	 * Walks the chain from the reference joint, or the fixed end when pRefOrg is null, and unfixes
	 * every fixed wall on the same axis or with no axis, until the chain ends, returns to the
	 * start or reaches pRefOrg.
	 */
	void	cancelConstraint(RouteLayer pWallOrg , Cell pRefOrg)
	{
		int	nSure = pWallOrg.updateOrientation();
		RouteLayer	 pWall = pWallOrg;
		Cell	pRef = pRefOrg;
		if( pRef == null )
		{
			if( pWall.startSide.visited )
				pRef = pWall.startSide;
			else
				pRef = pWall.endSide;		
		}
		while(true)
		{
			Cell	pOther = pWall.getPairedSide(pRef);
			if( pOther == null )
				break;
			RouteLayer	pOtherWall = pOther.findOther(pWall);
			if( pOtherWall == pWallOrg || pOtherWall == null )
				break;
			int	nOtherSure = pOtherWall.updateOrientation();
			// Unlike checkWallChange, the walk does not stop at the first match, so every
			// qualifying wall on the chain is released.
			if( (pOtherWall.dirty) && (nOtherSure == nSure || nOtherSure == 0) )
			{
				pOtherWall.dirty = false;
			}
			pWall = pOtherWall;
			pRef = pOther;
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;

		}
	}
	/**
	 * For a wall whose length is not fixed, sets its total length to the other segments' lengths
	 * plus dNewLen for curSeg and marks all its segments fixed: segments 800, 900 and 1100 with
	 * 1100 set to 1300 give 3000. Returns false when the wall is already fixed, curSeg is not its
	 * segment or the change fails.
	 */
	boolean autoCompleteWall(RouteLayer pWall , ShapeItem curSeg , double dNewLen)
	{
		boolean bRet = false;
		if( !pWall.dirty )
		{
			int i;
			double dLen = 0.0;
			boolean bFind = false;
			ShapeItem	pSeg;
			for( i = 0 ; i < pWall.segments.size() ; i++ )
			{
				pSeg = pWall.segments.get(i);
				if( pSeg != curSeg )
					dLen += pSeg.length();
				else
					bFind = true;
			}
			if( bFind )
			{
				dLen += dNewLen;
				if( setWallInnerLen(pWall , null , dLen , false) )
				{
					for( i = 0 ; i < pWall.segments.size() ; i++ )
					{
						pWall.segments.get(i).linkCount = 2;
					}
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * True when walking away from pRefOrg reaches a free wall on the same axis or with no axis
	 * before the chain ends or loops back; makeWallChange stops its walk at the same wall.
	 */
	private boolean checkWallChange(RouteLayer pWallOrg , Cell pRefOrg)
	{
		int	nSure = pWallOrg.updateOrientation();
		RouteLayer	 pWall = pWallOrg;
		Cell	pRef = pRefOrg;
		while(true)
		{
			Cell	pOther = pWall.getPairedSide(pRef);
			if( pOther == null )
				break;
			RouteLayer	pOtherWall = pOther.findOther(pWall);
			if( pOtherWall == pWallOrg || pOtherWall == null )
				break;
			int	nOtherSure = pOtherWall.updateOrientation();
			if( !pOtherWall.dirty && (nOtherSure == nSure || nOtherSure == 0) )
				return true;
			pWall = pOtherWall;
			pRef = pOther;
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;

		}
		return false;
	}
	/**
	 * For corner windows owning a type-8 opening on this wall, moves their point on the wall from
	 * ptOld to ptNew.
	 */
	private void	autoMoveWallCorWin(RouteLayer pWall , Vector32 ptOld , Vector32 ptNew)
	{
		for( int i = 0 ; i < this.m_lstCorWin.size() ; i++ )
		{
			Path2	pCor = this.m_lstCorWin.get(i);
			for( int j = 0 ; j < pWall.nodes.size() ; j++ )
			{
				Wall	pDWin = pWall.nodes.get(j);
				if( pDWin.type == 8 )
				{
					if( pDWin.owner == pCor )
					{
						pCor.attachEdge(pWall, ptOld, ptNew);
					}
				}
			}
		}
	}
	/**
	 * Resolves the segment under ptHit and resizes or shifts it; when bSureIdle is false bit
	 * 0x0008 is added to nDirect, which the other overload reads back as bSureIdle false.
	 */
	public boolean	setWallSegInnerLen(RouteLayer pWall , Vector32 ptHit , double dLen , boolean bSureIdle , int nDirect)
	{
		boolean	bRet = false;
		if( pWall != null )
		{
			ShapeItem	curSeg = pWall.findSegmentAt(ptHit);
			if( curSeg != null )
			{
				if( !bSureIdle )
					nDirect = nDirect | 0x0008;
				bRet = this.setWallSegInnerLen(curSeg , dLen ,nDirect );
			}
		}
		return bRet;
	}
	/**
	 * Returns the index of the first kind-0 segment at least dDist long, searching after nIndex
	 * first and then before it, or -1 when none exists.
	 */
	int getAvalibleChangeSeg(ArrayList<ShapeItem>  lstSeg , int nIndex , double dDist)
	{
		int	nForward = 1;
		int i;
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			ShapeItem	pSeg = lstSeg.get(i);
			if( pSeg.kind == 0 )
			{
				if( pSeg.length() >= dDist )
					return i;
			}
		}
		nForward = -1;
	
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			ShapeItem	pSeg = lstSeg.get(i);
			if( pSeg.kind == 0 )
			{
				if( pSeg.length() >= dDist )
					return i;
			}
		}
		return -1;
	}
	/**
	 * Resizes or shifts one segment of its wall. nDirect bits: 0x0001 forward, 0x0002 backward,
	 * 0x0004 shift instead of resize, 0x0008 not idle. The search routines collect DrawCommands;
	 * when they fail, a free kind-0 segment is released and the search retried, or for an unfixed
	 * wall autoCompleteWall is tried first. false means nothing was applied.
	 */
	public boolean	setWallSegInnerLen(ShapeItem curSeg , double dLen , int nDirect)
	{
		RouteLayer	pWall = curSeg.owner;
		if( pWall == null )
			return false;
		Vector3	vDir = pWall.direction();
		ArrayList<ShapeItem>	lstSeg = new ArrayList<ShapeItem>();
		pWall.collectSegments(lstSeg , this);
		boolean	bSureIdle = false;
		if( (nDirect & 0x0008) != 0x0008 ) 
			bSureIdle = true;
		ShapeItem	pChangeSeg = curSeg;
		boolean	bOffset = false;
		if( (nDirect & 0x0004) == 0x0004 )
			bOffset = true;
		boolean	bForward = false;	//forward是偏移、或长度增加的方向,另一面即为尾头;
		if( (nDirect & 0x0001) == 0x0001 )
			bForward = true;
		boolean	bBackward = false;
		if( (nDirect & 0x0002) == 0x0002 )
			bBackward = true;
		Vector3	vChangeOffset = null;
		double	dDist = 0.0;
		// A shift moves the segment by dLen along the wall, negated for backward; with neither
		// direction bit the call fails.
		if( bOffset )
		{
			if( bForward )
				vChangeOffset = vDir.scale(dLen);
			else if( bBackward )
				vChangeOffset = vDir.scale(dLen).negate();
			else
				return false;
		}
		else
		{
			// A resize takes the difference from the current length: from 1200 to 1500 gives 300
			// to distribute.
			double	dSegLen = pChangeSeg.length();
			dDist = dLen - dSegLen;
		}
		int	nIndex = lstSeg.indexOf(pChangeSeg);
		ArrayList<DrawCommand>	lstChane = new ArrayList<DrawCommand>();
		if( bOffset )
		{
			boolean	bHaveUsed = true;
			// In shift mode dDist stays 0, so getAvalibleChangeSeg below accepts any kind-0
			// segment.
			bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
			if( !bHaveUsed )
			{
				int nStart = -1;
				// On a fixed wall another kind-0 segment is given link count 1, which clears bit
				// 0x02 so the search may use it.
				if( pWall.dirty )
				{
					nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
					if( nStart == -1 )
						return false;
					lstSeg.get(nStart).linkCount = 1;
					bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
					if( !bHaveUsed )
						return false;
					// Bit 0 of the changed segment's link count is cleared after the retry
					// succeeds.
					pChangeSeg.linkCount &= 0xfe;
				}
				else
				{
					// On an unfixed wall the change is first taken as the wall's total length; if
					// that succeeds nothing was collected, so the loop below applies no commands.
					if( !autoCompleteWall(pWall , pChangeSeg , dLen) )
					{
						nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
						if( nStart == -1 )
							return false;
						lstSeg.get(nStart).linkCount = 1;
						bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
						if( !bHaveUsed )
							return false;
						pChangeSeg.linkCount &= 0xfe;
					}
				}
			}
		}
		else
		{
			boolean	bHaveUsed = true;
			// A resize uses findLenChangeSeg, which grows or shrinks neighbouring segments to
			// absorb dDist.
			bHaveUsed = findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
			if( !bHaveUsed )
			{
				int nStart = -1;
				if( pWall.dirty )
				{
					nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
					if( nStart == -1 )
						return false;
					lstSeg.get(nStart).linkCount = 1;
					bHaveUsed = this.findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
					if( !bHaveUsed )
						return false;
					pChangeSeg.linkCount &= 0xfe;
				}
				else
				{
					if( !autoCompleteWall(pWall , pChangeSeg , dLen) )
					{
						nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
						if( nStart == -1 )
							return false;
						lstSeg.get(nStart).linkCount = 1;
						bHaveUsed = this.findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
						if( !bHaveUsed )
							return false;
						pChangeSeg.linkCount &= 0xfe;
					}
				}
			}
		}
		// DrawCommand entries take effect only here; the searches above only collect them.
		for( int i = 0 ; i < lstChane.size() ; i++ )
		{
			DrawCommand	sc = lstChane.get(i);
			sc.apply();
		}
		// propagateStates and layoutCorners then update segment states and the wall's corners from
		// the applied commands.
		pWall.propagateStates(lstChane);
		pWall.layoutCorners(this);
		return true;
	}
	/**
	 * Collects the commands that resize segment nIndex by dDist. A neighbour before it with enough
	 * length and bit 0x02 clear takes the whole change, otherwise one after it; if neither, the
	 * nearest free neighbours on both sides share it. Segments in between get code 3 with the same
	 * vector.
	 */
	private boolean	findLenChangeSeg(ArrayList<ShapeItem>  lstSeg , boolean bSureIdle , int nIndex ,double dDist , ArrayList<DrawCommand>  lstChange)
	{
		ShapeItem	pChangeSeg = lstSeg.get(nIndex);
		Vector3	vDir = pChangeSeg.owner.direction();
		// Segments with bit 0x02 set or of kind 4 are never chosen as absorbers.
		int nIndexS = getAvalibleSeg(lstSeg , nIndex , -1 , dDist , true , bSureIdle);
		int nIndexE = getAvalibleSeg(lstSeg , nIndex , 1 , dDist , true , bSureIdle);
		Vector3	vDisChange = null;
		if( nIndexS == -1 && nIndexE == -1 )
		{
			// The shared case needs a combined length above dDist + 2: dDist 500 with neighbours
			// 300 and 400 passes, the start side gives 299 and the end side the remaining 201.
			nIndexS = getAvalibleSeg(lstSeg , nIndex , -1 , dDist , false , bSureIdle);
			nIndexE = getAvalibleSeg(lstSeg , nIndex , 1 , dDist , false , bSureIdle);
			if( nIndexS == -1 || nIndexE == -1 )
				return false;
			ShapeItem	pAlignStart = lstSeg.get(nIndexS);
			ShapeItem	pAlignEnd = lstSeg.get(nIndexE);
			if( pAlignStart.length() + pAlignEnd.length() <= dDist + 2 )
				return false;
			double	dSDist = pAlignStart.length() - 1;
			double	dEDist = dDist - dSDist;
			vDisChange = vDir.scale(dSDist).negate();
			// The changed segment gets code 1 and the absorber before it code 2 with the same
			// backward vector, so the boundary between them moves together.
			lstChange.add(new DrawCommand(pChangeSeg , 1 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex - 1 ; i > nIndexS ; i-- )
				lstChange.add(new DrawCommand(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new DrawCommand(lstSeg.get(nIndexS) , 2 , vDisChange , bSureIdle ? 1 : 0));
			vDisChange = vDir.scale(dEDist);
			lstChange.add(new DrawCommand(pChangeSeg , 2 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex + 1 ; i < nIndexE ; i++ )
				lstChange.add(new DrawCommand(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new DrawCommand(lstSeg.get(nIndexE) , 1 , vDisChange , bSureIdle ? 1 : 0));
		}
		else if( nIndexS != -1 )
		{
			// Only the start side is used when it alone can absorb; it is preferred even when the
			// end side also could.
			vDisChange = vDir.scale(dDist).negate();
			lstChange.add(new DrawCommand(pChangeSeg , 1 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex - 1 ; i > nIndexS ; i-- )
				lstChange.add(new DrawCommand(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new DrawCommand(lstSeg.get(nIndexS) , 2 , vDisChange , bSureIdle ? 1 : 0));
		}
		else
		{
			vDisChange = vDir.scale(dDist);
			lstChange.add(new DrawCommand(pChangeSeg , 2 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex + 1 ; i < nIndexE ; i++ )
				lstChange.add(new DrawCommand(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new DrawCommand(lstSeg.get(nIndexE) , 1 , vDisChange , bSureIdle ? 1 : 0));
		}
		return true;
	}
	/**
	 * Collects the commands that shift segment nIndex by vChangeOff: the first usable segment
	 * ahead shrinks to absorb the shift and the first usable one behind grows. Fixed segments
	 * (link count 2) are skipped except kind-1 segments tied to a type-8 opening when bSureIdle is
	 * set. True only when both sides were found; the commands collected so far stay in lstChange
	 * either way.
	 */
	private boolean	findOffsetChangeSeg(ArrayList<ShapeItem>  lstSeg , boolean bSureIdle , int nIndex , boolean bForward ,
			Vector3 vChangeOff , ArrayList<DrawCommand>  lstChange)
	{
		ShapeItem	pChangeSeg = null;
		int	nForward = 1;
		if( !bForward )
			nForward = -1;
		boolean	bF = false;
		boolean	bB = false;
		double	dDist = vChangeOff.length();
		int i;
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			pChangeSeg = lstSeg.get(i);
			if( pChangeSeg.linkCount == 2 )
			{
				// Fixed segments (m_nSure 2) are skipped unless bSureIdle is set and they are type
				// 1 tied to a kind-8 Wall.
				if(	 pChangeSeg.kind != 1 || pChangeSeg.handle.type != 8 || bSureIdle == false )
					continue;
			}
			// A long enough segment ahead takes the full shift; the ones skipped before it move
			// whole with code 3.
			if( pChangeSeg.length() >= dDist )
			{
				for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
				{
					lstChange.add(new DrawCommand(lstSeg.get(ii) , 3 , vChangeOff , 0));
				}
				DrawCommand	cNode;
				lstChange.add(cNode = new DrawCommand(pChangeSeg , bForward ? 1 : 2 , vChangeOff , bSureIdle ? 1 : 0));	
				bF = true;
				break;
			}
			else
			{
				if( !bSureIdle )
				{
					// When not idle, a too-short segment ahead still absorbs the shift, scaled
					// down to its length: a 300 shift against a 200 segment becomes 200, and the
					// side behind then uses the reduced vector.
					vChangeOff = vChangeOff.scale(pChangeSeg.length()/dDist);
					for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
					{
						lstChange.add(new DrawCommand(lstSeg.get(ii) , 3 , vChangeOff , 0));
					}
					DrawCommand	cNode;
					lstChange.add(cNode = new DrawCommand(pChangeSeg , bForward ? 1 : 2 , vChangeOff , bSureIdle ? 1 : 0));
					bF = true;
					break;
				}
			}
		}

		nForward = -nForward;
		// The side behind needs no length check because it grows.
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			pChangeSeg = lstSeg.get(i);
			if( pChangeSeg.linkCount == 2 )
				if(	 pChangeSeg.kind != 1 || pChangeSeg.handle.type != 8 || bSureIdle == false )
					continue;
			for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
			{
				lstChange.add(new DrawCommand(lstSeg.get(ii) , 3 , vChangeOff , 0));
			}
			DrawCommand	cNode;
			lstChange.add(cNode = new DrawCommand(pChangeSeg , bForward ? 2 : 1 , vChangeOff , bSureIdle ? 1 : 0));	
			bB = true;
			break;
		}
		pChangeSeg = lstSeg.get(nIndex);
		DrawCommand	cNode;
		// The shifted segment itself moves whole.
		lstChange.add(cNode = new DrawCommand(pChangeSeg , 3 , vChangeOff , bSureIdle ? 2 : 0));
		return bF && bB;
	
	}
	/**
	 * Returns the first segment from nIndex in direction nForward that has bit 0x02 clear and is
	 * not of kind 4; with bCheckDist it must also be at least dDist long and shorter ones are
	 * passed over. -1 when none qualifies.
	 */
	static int	getAvalibleSeg(ArrayList<ShapeItem>  lstSeg , int nIndex , int nForward , double dDist , boolean bCheckDist , boolean bUseCorwin)
	{
		int	nIndexS = -1;
		for( int i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			ShapeItem	pSeg = lstSeg.get(i);
			if( (pSeg.linkCount & 0x02) == 0x02 || pSeg.kind == 4 )
				continue;
			else
			{
				if( pSeg.length() >= dDist )
				{
					nIndexS = i;
					break;
				}
				else
				{
					if( !bCheckDist )
					{
						nIndexS = i;
						break;
					}
				}
			}
		}
		return nIndexS;
	}


    /**
     * Removes the selected wall with its openings, corner windows, wall-attached columns and
     * linked girders. Joints and the room are not touched, and selectedPassage, selectedFrame and
     * selectedDrawnWall are left pointing at the last item removed.
     */
    public void deleteCurWall() {
        if (this.selectedWall != null) {
            this.m_lstWall.remove(this.selectedWall);
            int i;
            // Backward loops keep the indices valid while entries are removed.
            for (i = this.m_lstDWin.size() - 1; i >= 0; i--) {
                Wall pDWin = this.m_lstDWin.get(i);
                if (pDWin.track == this.selectedWall) {
                    this.m_lstDWin.remove(i);
                }
            }
            for (i = this.m_lstCorWin.size() - 1; i >= 0; i--) {
                Path2 pCor = this.m_lstCorWin.get(i);
                Vector32 pt1 = new Vector32();
                Vector32 pt2 = new Vector32();
                // attachToEdge only tests the corner window against the wall here; its output
                // points are not used.
                if (pCor.attachToEdge(this.selectedWall, pt1, pt2)) {
                    this.selectedPassage = pCor;
                    deleteCurCorWin();
                }
            }
            for (i = this.m_lstColumn.size() - 1; i >= 0; i--) {
                Frame pColu = this.m_lstColumn.get(i);
                if (pColu.startEdge == this.selectedWall) {
                    this.selectedFrame = pColu;
                    deleteCurColu();
                }
            }
            for (i = this.m_lstGirder.size() - 1; i >= 0; i--) {
                DrawnWall pGirder = this.m_lstGirder.get(i);
                if (pGirder.startLink == this.selectedWall || pGirder.endLink == this.selectedWall) {
                    this.selectedDrawnWall = pGirder;
                    deleteCurGirder();
                }
            }
        }
    }

    void deleteCurGirder() {
        this.m_lstGirder.remove(this.selectedDrawnWall);
    }

    /**
     * Places a column against pWall at ptOn and returns it, or returns null. If an attached column
     * already has an end within half its width plus 201 of ptOn (401 for width 400), that column
     * takes ptOn instead. null also comes back when no straight segment lies at the probe point on
     * the wall.
     */
    public Frame insertColumn(Vector32 ptOn, RouteLayer pWall) {
        for (int i = 0; i < this.m_lstColumn.size(); i++) {
            Frame pColu = this.m_lstColumn.get(i);
            Vector32 pt1 = new Vector32();
            Vector32 pt2 = new Vector32();
            if (!(pColu == null || pColu.startEdge == null)) {
                pColu.positionEnds(pColu.startEdge, pt1, pt2);
                if ((pt1.distance(ptOn) < (pColu.width / 2.0d) + 201.0d) || (pt2.distance(ptOn) < (pColu.width / 2.0d) + 201.0d)) {
                    // This stores the caller's Vector32 object itself, unlike the set() used for a
                    // new column.
                    pColu.origin = ptOn;
                    return null;
                }
            }
        }
        // The probe point is pushed 100 units plus half the wall width across the wall, toward the
        // side buildTransform(referenceRoom) gives, to land on that side's segment.
        Vector3 vDir = pWall.buildTransform(this.referenceRoom);
        Vector32 ptOnWall = ptOn.plus(vDir.scale(100.0d + (pWall.width / 2.0d)));
        ShapeItem pSeg = pWall.findStraightSegment(ptOnWall);
        if (pSeg == null) {
            return null;
        }
        Vector3 vDirWall = pWall.direction();
        Vector3 vOffset = new Vector3();
        // A 400-unit probe along the wall, moved 100 units across it, is tested against the wall's
        // inner face; computeAdjacentOffset may then nudge ptOn, the caller's own object.
        Segment segOn = new Segment(ptOn.plus(vDirWall.scale(200.0d)), ptOn.subtract(vDirWall.scale(200.0d)));
        segOn.translate(vDir.scale(100.0d));
        ShapeItem segInner = new ShapeItem(pSeg);
        segInner.translate(vDir.scale(-pWall.width / 2.0d));
        ArrayList<ShapeItem> lstSeg = new ArrayList<>();
        lstSeg.add(segInner);
        if (GeometryUtils.computeAdjacentOffset(segOn, segInner, lstSeg, vOffset)) {
            ptOn.add(vOffset);
        }
        // New columns are 200 by 400 units, in mode 0, facing along the wall.
        Frame pColu = new Frame();
        pColu.origin.assign(ptOn);
        pColu.height = 200.0d;
        pColu.width = 400.0d;
        pColu.mode = 0;
        pColu.transform.copyFrom(vDirWall);
        pColu.startEdge = pWall;
        pColu.rebuildPoints();
        // The wall's marks are cleared so its segments are rebuilt around the new column.
        pWall.clearMarks();
        this.m_lstColumn.add(pColu);
        return pColu;
    }

    /**
     * Toggles the mirror flag drawDWinNew reads: 1 becomes 0, any other value becomes 1.
     */
    public void modifyLeftOrRight() {
        int z = 1;
        if (this.selectedOpening != null) {
            Wall gMDWin = this.selectedOpening;
            if (this.selectedOpening.thickness == 1) {
                z = 0;
            }
            gMDWin.thickness = z;
        }
    }

    /**
     * Reverses the facing direction, which turns the symbol by 180 degrees, and toggles the mirror
     * flag as modifyLeftOrRight does.
     */
    public void modifyInOut() {
        int z = 1;
        if (this.selectedOpening != null) {
            this.selectedOpening.end.copyFrom(this.selectedOpening.end.negate());
            Wall gMDWin = this.selectedOpening;
            if (this.selectedOpening.thickness == 1) {
                z = 0;
            }
            gMDWin.thickness = z;
        }
    }

    /**
     * Removes the selected opening from the list and from the first wall holding it, whose
     * segments are then rebuilt so the gap closes; selectedOpening stays set.
     */
    public void deleteCurDWin() {
        if (this.selectedOpening != null) {
            this.m_lstDWin.remove(this.selectedOpening);
            for (int i = 0; i < this.m_lstWall.size(); i++) {
                RouteLayer pWall = this.m_lstWall.get(i);
                if (pWall.nodes.remove(this.selectedOpening)) {
                    pWall.clearMarks();
                    pWall.sortNodesBySide();
                    pWall.rebuildSegments(this);
                    return;
                }
            }
        }
    }

    public void deleteCurFurn() {
        if (this.selectedFurniture != null) {
            this.m_lstFurn.remove(this.selectedFurniture);
            resetHit();
        }
    }

    public void deleteCurColu() {
        // The column's wall drops its marks and rebuilds its segments so the gap the column cut is
        // closed.
        if (this.selectedFrame != null) {
            this.m_lstColumn.remove(this.selectedFrame);
            if (this.selectedFrame.startEdge != null) {
                this.selectedFrame.startEdge.clearMarks();
                this.selectedFrame.startEdge.rebuildSegments(this);
            }
        }
    }

    /**
     * Clears the selection and cursor and returns mode to 10. Fixed wall joints lose their fixed
     * flag unless hasMarked reports them, so only marked joints stay fixed across selections.
     */
    public void resetHit() {
        this.mode = 10;
        this.selectedOpening = null;
        this.selectedFrame = null;
        this.selectedWall = null;
        this.selectedPassage = null;
        this.selectedDrawnWall = null;
        this.hoverJoint = null;
        this.selectedSegment = null;
        this.selectedFurniture = null;
        this.selectedLabel = null;
        // A cursor at the origin reads as no touch point in appendFurn.
        this.cursor.set(0.0d, 0.0d, 0.0d);
        for (int i = 0; i < this.m_lstSegOnPt.size(); i++) {
            Cell pOn = this.m_lstSegOnPt.get(i);
            if (pOn.order == 1 && pOn.visited && !pOn.hasMarked()) {
                pOn.visited = false;
            }
        }
    }

    /**
     * The label joins the plan-level list but gets no joint; addInfoNode adds one.
     */
    public Annotation addHitInfo(String sInfo, int nType, Vector32 pt) {
        Annotation pInfo = new Annotation(nType, sInfo, pt);
        this.m_lstInfo.add(pInfo);
        return pInfo;
    }

    /**
     * Adds an order-4 joint at every label of every item and every plan-level label. It does not
     * set the label's parent, unlike addOneInfo, and each call adds a new set of joints.
     */
    public void collectOtherNode() {
        int i;
        Cell pOn;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            RouteLayer pWall = this.m_lstWall.get(i);
            for (int ii = 0; ii < pWall.labels.size(); ii++) {
                Annotation info = pWall.labels.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            Wall pDWin = this.m_lstDWin.get(i);
            for (int ii = 0; ii < pDWin.markers.size(); ii++) {
                Annotation info = pDWin.markers.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            Frame pColu = this.m_lstColumn.get(i);
            for (int ii = 0; ii < pColu.items.size(); ii++) {
                Annotation info = pColu.items.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            Path2 pColu = this.m_lstCorWin.get(i);
            for (int ii = 0; ii < pColu.items.size(); ii++) {
                Annotation info = pColu.items.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            DrawnWall pGirder = this.m_lstGirder.get(i);
            for (int ii = 0; ii < pGirder.items.size(); ii++) {
                Annotation info = pGirder.items.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            Furniture pFurn = this.m_lstFurn.get(i);
            for (int ii = 0; ii < pFurn.markers.size(); ii++) {
                Annotation info = pFurn.markers.get(ii);
                pOn = new Cell(info.origin, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (int ii = 0; ii < this.m_lstInfo.size(); ii++) {
            Annotation info = this.m_lstInfo.get(ii);
            pOn = new Cell(info.origin, 4);
            this.m_lstSegOnPt.add(pOn);
        }
    }

    /**
     * The parent check keeps a label from getting a second joint.
     */
    public void addInfoNode(Annotation pInfo) {
        for (int i = 0; i < this.m_lstSegOnPt.size(); i++) {
            if (pInfo.parent == this.m_lstSegOnPt.get(i)) {
                return;
            }
        }
        addOneInfo(pInfo);
    }

    /**
     * Removes every photo label named sFile from all owners and the plan-level list, scanning them
     * all; true if any was removed.
     */
    public boolean removeImageInfo(String sFile) {
        boolean isPhotoDelete = false;
        int i;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            if (removeInfo(sFile, this.m_lstWall.get(i).labels)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            if (removeInfo(sFile, this.m_lstDWin.get(i).markers)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            if (removeInfo(sFile, this.m_lstColumn.get(i).items)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            if (removeInfo(sFile, this.m_lstCorWin.get(i).items)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            if (removeInfo(sFile, this.m_lstGirder.get(i).items)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            if (removeInfo(sFile, this.m_lstFurn.get(i).markers)) {
                isPhotoDelete = true;
            }
        }
        if (removeInfo(sFile, this.m_lstInfo)) {
            isPhotoDelete = true;
        }
        return isPhotoDelete;
    }

    /**
     * A photo label goes only when its joint is found within 10 units; a label without a joint
     * stays. The step back after removal keeps the next label from being skipped.
     */
    private boolean removeInfo(String photo, ArrayList<Annotation> lstInfo) {
        boolean isPhotoDelete = false;
        int i = 0;
        while (i < lstInfo.size()) {
            Annotation pInfo = lstInfo.get(i);
            if (pInfo.kind == 1 && pInfo.name.compareTo(photo) == 0) {
                Cell pNode = FindWPNode(pInfo.origin, 10.0d, 4);
                if (pNode != null) {
                    this.m_lstSegOnPt.remove(pNode);
                    lstInfo.remove(pInfo);
                    i--;
                    isPhotoDelete = true;
                }
            }
            i++;
        }
        return isPhotoDelete;
    }

    /**
     * The joint sits at the label's origin and the label records it as parent for later lookups.
     */
    private void addOneInfo(Annotation pInfo) {
        Cell pOn = new Cell(pInfo.origin, 4);
        pInfo.parent = pOn;
        this.m_lstSegOnPt.add(pOn);
    }

    /**
     * Gives every label a fresh order-4 joint without checking for existing ones; on a plan that
     * already has label joints it adds duplicates.
     */
    void collectInfoNodes() {
        int i;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            RouteLayer pWall = this.m_lstWall.get(i);
            for (int j = 0; j < pWall.labels.size(); j++) {
                addOneInfo(pWall.labels.get(j));
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            Wall pDWin = this.m_lstDWin.get(i);
            for (int j = 0; j < pDWin.markers.size(); j++) {
                addOneInfo(pDWin.markers.get(j));
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            Frame pColu = this.m_lstColumn.get(i);
            for (int j = 0; j < pColu.items.size(); j++) {
                addOneInfo(pColu.items.get(j));
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            Path2 pWin = this.m_lstCorWin.get(i);
            for (int j = 0; j < pWin.items.size(); j++) {
                addOneInfo(pWin.items.get(j));
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            DrawnWall pGirder = this.m_lstGirder.get(i);
            for (int j = 0; j < pGirder.items.size(); j++) {
                addOneInfo(pGirder.items.get(j));
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            Furniture pFurn = this.m_lstFurn.get(i);
            for (int j = 0; j < pFurn.markers.size(); j++) {
                addOneInfo(pFurn.markers.get(j));
            }
        }
        for (int j = 0; j < this.m_lstInfo.size(); j++) {
            addOneInfo(this.m_lstInfo.get(j));
        }
    }

    /**
     * Tests whether the opening may sit at pt on its wall: within 60 units of the wall line, at
     * least dNeed from both wall ends, and clear of the other openings there. dNeed is half the
     * height plus half the wall width plus 5 plus the cover width: 900, 240 and a cover of 50 give
     * 625.
     */
    boolean isDwinOnWall(Wall pDWin, Vector32 pt) {
        Vector32 ptOn = new Vector32();
        double dDist1 = pt.distance(pDWin.track.start);
        double dDist2 = pt.distance(pDWin.track.end);
        double dDist = dDist1 < dDist2 ? dDist1 : dDist2;
        double dNeed = (((pDWin.height / 2.0d) + (pDWin.track.width / 2.0d)) + 5.0d) + pDWin.GetDWCoverWidth();
        if (pDWin.track.isWithinReach(pt, ptOn, 60.0d)) {
            if (!(dNeed <= dDist)) {
                return false;
            }
            // reject positions that overlap another door or window on the same wall
            if (pDWin.track.nodes.size() > 1) {
                Vector32 pt1 = new Vector32();
                Vector32 pt2 = new Vector32();
                Vector3 vec = pDWin.track.direction();
                Vector32 pt3 = pt.subtract(vec.scale(dNeed));
                Vector32 pt4 = pt.plus(vec.scale(dNeed));
                for (int i = 0; i < pDWin.track.nodes.size(); i++) {
                    Wall pDW1 = pDWin.track.nodes.get(i);
                    if (pDW1 != pDWin) {
                        Segment seg;
                        pDW1.computeEnds(pDW1.GetDWCoverWidth() + 10.0d, pt1, pt2);
                        seg = new Segment(pt1, pt2);
                        if (seg.isWithinReach(pt3, ptOn, 60.0d) || seg.isWithinReach(pt4, ptOn, 60.0d) || seg.isWithinReach(pt, ptOn, 60.0d)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the joint and then the first label tied to it, asking columns, openings, corner
     * windows, walls, girders and furniture in that order before the plan-level list.
     */
    public void removeInfoNode(Cell pOn) {
        this.m_lstSegOnPt.remove(pOn);
        int i;
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            if (this.m_lstColumn.get(i).removeItem(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            if (this.m_lstDWin.get(i).removeMarker(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            if (this.m_lstCorWin.get(i).removeItem(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstWall.size(); i++) {
            if (this.m_lstWall.get(i).removeLabel(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            if (this.m_lstGirder.get(i).removeItem(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            if (this.m_lstFurn.get(i).removeMarker(pOn)) {
                return;
            }
        }
        removeInfo(pOn);
    }

    /**
     * Finds the label for a joint, checking plan-level labels by parent first and then each owner
     * in the same order as removeInfoNode; null when none matches.
     */
    Annotation findInfoByNode(Cell pOn) {
        int i;
        Annotation info;
        for (i = 0; i < this.m_lstInfo.size(); i++) {
            Annotation pInfo = this.m_lstInfo.get(i);
            if (pInfo.parent == pOn) {
                return pInfo;
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            info = this.m_lstColumn.get(i).findItem(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            info = this.m_lstDWin.get(i).findMarker(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            info = this.m_lstCorWin.get(i).findItem(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstWall.size(); i++) {
            info = this.m_lstWall.get(i).findLabelFor(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            info = this.m_lstGirder.get(i).findItem(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            info = this.m_lstFurn.get(i).findMarker(pOn);
            if (info != null) {
                return info;
            }
        }
        info = findInfo(pOn);
        if (info != null) {
            return info;
        }
        return null;
    }

    private Annotation findInfo(Cell pOn) {
        for (int i = 0; i < this.m_lstInfo.size(); i++) {
            Annotation info = this.m_lstInfo.get(i);
            if (info.parent == pOn) {
                return info;
            }
        }
        return null;
    }

    public boolean removeInfo(Cell pOn) {
        Annotation pInfo = findInfo(pOn);
        if (pInfo == null) {
            return false;
        }
        this.m_lstInfo.remove(pInfo);
        return true;
    }

    /**
     * Fits the view to the plan's extents, openings and furniture included, with a 0.7 fit factor,
     * then shifts it by 3% of the viewport's height: 30 for a height of 1000. An empty plan leaves
     * the view untouched.
     */
    public void zoomAll(View v) {
        BoundingBox ext = new BoundingBox();
        GetExtents(ext, true);
        if (!ext.isEmpty()) {
            this.viewport.zoomToRect(ext.min.x, ext.min.y, ext.max.x, ext.max.y, 0.7d);
            this.viewport.pan(0.0f, (float) (this.viewport.bounds.height() * 0.03d));
            if (v != null) {
                v.invalidate();
            }
        }
    }

    /**
     * Builds the layout to save: null without a room or when the planner cannot compute it; the
     * planner is seeded with the current room and reference group instead of searching again.
     */
    public LayoutTemplate generateRoomFeature() {
        if (this.room == null) {
            return null;
        }
        RoutePlanner planner = new RoutePlanner(this);
        planner.group = this.room;
        planner.secondaryGroup = this.referenceRoom;
        planner.rebuildLinks();
        if (!planner.calculate()) {
            return null;
        }
        // The room type is narrowed to a short for the layout.
        planner.layout.type = (short) this.roomType;
        return planner.layout;
    }









    /**
     * Prefers a wall on hoverJoint whose SureAxis matches the requested axis (1 for x, 2 for y), and
     * clears the node's sure flag when one is found. Otherwise it falls back to a wall with
     * SureAxis 0 that is not sure. Returns null if neither exists; hoverJoint must be set.
     */
    public RouteLayer getRefWall(boolean bNeedX) {
        RouteLayer pRefWall = null;
        //find the wall need to align
        for (int i = 0; i < hoverJoint.edges.size(); i++) {
            RouteLayer pWall = (RouteLayer) hoverJoint.edges.get(i);
            int nSure = pWall.updateOrientation();
            if ((nSure == 1 && bNeedX) || (nSure == 2 && !bNeedX)) {
                pRefWall = pWall;
                hoverJoint.visited = false;
                break;
            }
        }
        if (pRefWall == null) {
            for (int i = 0; i < hoverJoint.edges.size(); i++) {
                RouteLayer pWall = (RouteLayer) hoverJoint.edges.get(i);
                int nSure = pWall.updateOrientation();
                if (nSure == 0 && !pWall.dirty) {
                    pRefWall = pWall;
                    break;
                }
            }
        }
        return pRefWall;
    }

    /**
     * Types other than 0 and 6 keep the Wall defaults for height, elevation and thickness.
     */
    Wall newDWin(int nType, Vector32 pt, int width) { //nType 0 for window
        Wall pDWin = new Wall();
        pDWin.start.assign(pt);
        pDWin.type = nType;
        // The width argument goes into height, the size along the wall, which drawDWinNew spans
        // from -height/2 to height/2.
        pDWin.height = width;
        if(nType == 0)//window
        {
            // Type 0 gets length 1200 and a sill of 800 stored in start.z, which BuildWWRelate
            // keeps when it snaps x and y.
            pDWin.length=1200.0;
            pDWin.start.z=800;
        }
        else if(nType == 6) {
            // Type 6 gets length 1800, a sill of 400, sides at pi/2 and a depth of 600 for the
            // jutting outline.
            pDWin.length=1800.0;
            pDWin.start.z=400;
            pDWin.elevation = Math.PI/2;
            pDWin.offset=600;
            pDWin.state = 1;
        }
        return pDWin;
    }


    /**
     * Replaces the plan with a template: 0 is a 3200 by 3800 rectangle, 1 an L shape 3500 by 5400
     * with a 2300 by 1000 notch; other values leave the plan empty. appendWall finds each previous
     * end at distance 0, so consecutive walls share their end points.
     */
    public void createRoom(int nRoomType) {
        reset();
        if (nRoomType == 0) {
            //rectangle
            appendWall(new Vector32(0.0, 0.0, 0.0), new Vector32(3200, 0.0, 0.0));
            appendWall(new Vector32(3200, 0.0, 0.0), new Vector32(3200, 3800, 0.0));
            appendWall(new Vector32(3200, 3800, 0.0), new Vector32(0, 3800, 0.0));
            appendWall(new Vector32(0, 3800, 0.0), new Vector32(0, 0.0, 0.0));
        } else if (nRoomType == 1) {
            //L shape
            appendWall(new Vector32(2300, 0.0, 0.0), new Vector32(3500, 0.0, 0.0));
            appendWall(new Vector32(3500, 0.0, 0.0), new Vector32(3500, 5400, 0.0));
            appendWall(new Vector32(3500, 5400, 0.0), new Vector32(0, 5400, 0.0));
            appendWall(new Vector32(0, 5400, 0.0), new Vector32(0, 1000, 0.0));
            appendWall(new Vector32(0, 1000, 0.0), new Vector32(2300, 1000, 0.0));
            appendWall(new Vector32(2300, 1000, 0.0), new Vector32(2300, 0, 0.0));

        }

        // The room search links the template walls, and zoomAll fits them to the screen.
        searchRoom();
        zoomAll(null);
    }


    /**
     * Builds a corner window from ptS to ptEnd through the corner the two walls share, or returns
     * null when no pair of their ends lies within 10 units; the start wall's start end is tested
     * first.
     */
    public Path2 appendCorWin(int nType, RouteLayer pSWall, Vector32 ptS, RouteLayer pEWall, Vector32 ptEnd) {
        ArrayList<Vector32> lstPt = new ArrayList<>();
        lstPt.add(new Vector32(ptS));

        if (pSWall.start.distance(pEWall.start) < 10.0 ||
                pSWall.start.distance(pEWall.end) < 10.0) {
            lstPt.add(new Vector32(pSWall.start));
        } else if (pSWall.end.distance(pEWall.start) < 10.0 ||
                pSWall.end.distance(pEWall.end) < 10.0) {
            lstPt.add(new Vector32(pSWall.end));
        } else
            return null;

        lstPt.add(new Vector32(ptEnd));

        Path2 pC = new Path2();
        pC.points.addAll(lstPt);
        pC.mode = nType;
        if(nType == 0)
            pC.offset = 0;
        // The left normal of the first leg compared with the wall's reference-side direction
        // decides closed, within 0.001.
        Vector3 vDir = lstPt.get(1).minus(lstPt.get(0));
        vDir = vDir.normalize().perpendicular();

        //left or right
        if (vDir.almostEquals(pSWall.buildTransform(referenceRoom), 0.001))
            pC.closed = true;
        else
            pC.closed = false;

        ArrayList<Wall> lstDWin = new ArrayList<>();
        // buildSegments produces Wall entries for the new corner window, which are added to the
        // openings and attached to walls by BuildWWRelate.
        pC.buildSegments(lstDWin);
        m_lstCorWin.add(pC);
        m_lstDWin.addAll(lstDWin);

        BuildWWRelate();
        //clear position flags on walls holding a proxy of the new corner window
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            Wall pD = pWall.findNodeFor(pC);
            if (pD != null)
                pWall.clearMarks();
        }

        return pC;
    }

    /**
     * selectedPassage stays set after removal.
     */
    public void deleteCurCorWin() {
        m_lstCorWin.remove(selectedPassage);
        removeCorWinProxy(selectedPassage);
    }

    /**
     * Removes from each wall the one entry findNodeFor returns for this corner window, drops it
     * from m_lstDWin and rebuilds that wall's segments.
     */
    public void removeCorWinProxy(Path2 pCor) {
        //remove all dwin on wall
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            Wall pDWin = pWall.findNodeFor(pCor);
            if (pDWin != null) {
                pWall.nodes.remove(pDWin);
                pWall.clearMarks();
                pWall.sortNodesBySide();
                m_lstDWin.remove(pDWin);

                pWall.rebuildSegments(this);
            }
        }
    }


    /**
     * Drags the selected opening along its wall by the projection of the drag onto the wall line.
     * Drags under 0.1 units are ignored. When the segment at the opening is missing or too short,
     * the opening is resized if needed and parked at the nearer wall end, and false is returned.
     */
    boolean moveDWin(Vector32 po, Vector32 pn) {
        RouteLayer pWall = selectedOpening.track;
        if (pWall == null)
            return false;
        Vector32 po1 = new Vector32();
        Vector32 pn1 = new Vector32();
        GeometryUtils.projectOntoLine(po, pWall.start, pWall.end, po1);
        GeometryUtils.projectOntoLine(pn, pWall.start, pWall.end, pn1);

        Vector3 vDir = pn1.minus(po1);

        if (vDir.length() < 0.1)
            return false;

        ShapeItem seg = pWall.findSegmentAt(new Vector32(selectedOpening.start.x,
                selectedOpening.start.y, 0));
        // Segment plus drag shorter than the opening means no room to slide; a segment shorter
        // than the opening shrinks it to the segment length minus 2.
        if (seg == null || seg.length() + vDir.length() < selectedOpening.height) {
            Vector3 vWallDir = pWall.direction();
            if (seg != null && seg.length() < selectedOpening.height)
                selectedOpening.height = seg.length() - 2.0;
            // Parking puts the opening's centre half its height in from the nearer wall end.
            if (selectedOpening.start.distance(pWall.start) < selectedOpening.start.distance(pWall.end)) {
                selectedOpening.start = pWall.start.plus(vWallDir.scale(selectedOpening.height / 2));
            } else {
                selectedOpening.start = pWall.end.minus(vWallDir.scale(selectedOpening.height / 2));
            }
            pWall.layoutCorners(this);
            return false;
        }

        Vector3 vWDir = pWall.direction();
        //move inner seg
        int nIndex = pWall.segments.indexOf(seg);

        ArrayList<DrawCommand> lstNode = new ArrayList<>();
        // A drag with a positive component along the wall shifts forward; the not-idle search may
        // scale the shift down to fit a short neighbour.
        if (vDir.dot(vWDir) > 0) {
            // move forward
            if (!findOffsetChangeSeg(pWall.segments, false, nIndex, true,
                    vDir, lstNode))
                return false;
        } else {
            if (!findOffsetChangeSeg(pWall.segments, false, nIndex, false,
                    vDir, lstNode))
                return false;
        }

        for (int i = 0; i < lstNode.size(); i++)
            lstNode.get(i).apply();

        pWall.propagateStates(lstNode);
        pWall.layoutCorners(this);

        return true;
    }

    /**
     * Drags the selected column. An attached column slides along its wall by the projected drag
     * like an opening, or is parked at the nearer wall end when its segment is missing or too
     * short; a free column moves by the raw drag.
     */
    boolean moveColumn(Vector32 po, Vector32 pn) {
        RouteLayer pWall;
        Vector32 po1 = new Vector32();
        Vector32 pn1 = new Vector32();
        //judge if move on a wall

        pWall = selectedFrame.startEdge;
        if (pWall != null) {
            GeometryUtils.projectOntoLine(po, pWall.start, pWall.end, po1);
            GeometryUtils.projectOntoLine(pn, pWall.start, pWall.end, pn1);

            Vector3 vDir = pn1.minus(po1);
            Vector3 vExtDir = pWall.buildTransform(referenceRoom);
            // The probe point is pushed half the column height plus half the wall width toward the
            // reference side: 100 + 120 = 220 for height 200 on a 240-unit wall.
            Vector32 ptPos = selectedFrame.origin.plus(vExtDir.scale(selectedFrame.height / 2 + pWall.width / 2));
            ShapeItem seg = pWall.findCurveNear(ptPos);
            if (seg == null || seg.length() + vDir.length() < selectedFrame.width) {
                Vector3 vWallDir = pWall.direction();
                if (ptPos.distance(pWall.start) < ptPos.distance(pWall.end)) {
                    selectedFrame.origin = pWall.start.plus(vWallDir.scale(selectedFrame.width / 2));
                    selectedFrame.origin.subtract(vExtDir.scale(selectedFrame.height / 2 + pWall.width / 2));
                } else {
                    selectedFrame.origin = pWall.end.minus(vWallDir.scale(selectedFrame.width / 2));
                    selectedFrame.origin.subtract(vExtDir.scale(selectedFrame.height / 2 + pWall.width / 2));
                }
                selectedFrame.rebuildPoints();
                pWall.layoutCorners(this);
                return false;
            }

            Vector3 vWDir = pWall.direction();
            //move inner seg
            int nIndex = pWall.segments.indexOf(seg);

            ArrayList<DrawCommand> lstNode = new ArrayList<>();
            if (vDir.dot(vWDir) > 0) {
                // move forward
                if (!findOffsetChangeSeg(pWall.segments, false, nIndex, true,
                        vDir, lstNode))
                    return false;
            } else {
                if (!findOffsetChangeSeg(pWall.segments, false, nIndex, false,
                        vDir, lstNode))
                    return false;
            }

            for (int i = 0; i < lstNode.size(); i++)
                lstNode.get(i).apply();

            pWall.propagateStates(lstNode);
            pWall.layoutCorners(this);

            return true;
        } else {
            // A free column follows the drag exactly, with no snapping.
            Vector3 vDir = pn.minus(po);
            selectedFrame.origin.add(vDir);
            selectedFrame.rebuildPoints();
            return true;

        }

    }

    /**
     * Drags the selected corner window's leg on the wall of selectedSegment by turning the drag
     * into a new length for that segment. A drag toward the window's point on the wall from its
     * near point lengthens it: 600 plus a 100 drag gives 700; the other way shortens it.
     */
    boolean moveCorWin(Vector32 po, Vector32 pn) {
        Vector32 po1 = new Vector32();
        Vector32 pn1 = new Vector32();
        //judge if move on a wall

        if (selectedSegment == null)
            return false;

        RouteLayer pWall = selectedSegment.owner;

        GeometryUtils.projectOntoLine(po, pWall.start, pWall.end, po1);
        GeometryUtils.projectOntoLine(pn, pWall.start, pWall.end, pn1);
        ShapeItem pSeg = pWall.findLooseSegment(po1);
        if (pSeg == null) {
            return false;
        }

        Vector3 vDir = pn1.minus(po1);
        Vector32 ptPos = selectedPassage.findPointOnEdge(pWall);
        if (ptPos == null)
            return false;
        Vector32 ptC = selectedPassage.findNearPoint(pWall);
        double dLen = pSeg.length();
        // 8 sets the not-idle bit; 1 or 2 is added depending on whether the leg runs along or
        // against the wall direction.
        int nFlag = 8;
        Vector3 vWDir = (ptPos.minus(ptC)).normalize();
        if (vDir.dot(vWDir) > 0)
            dLen += vDir.length();
        else
            dLen -= vDir.length();

        if (vWDir.dot(pWall.direction()) > 0) {
            nFlag |= 1;
        } else
            nFlag |= 2;

        return setWallSegInnerLen(selectedSegment, dLen, nFlag);
    }

    /**
     * Drags hoverJoint by the drag vector, moving along with it every joint whose walls cannot
     * stretch in that direction. The axis comes from the screen drag: (300,100) has x over twice
     * y, so only x moves; with neither axis dominating, both move in two passes. Drags under 1
     * unit are ignored, and false comes back before anything moves when a wall has no joint at its
     * far end.
     */
    boolean moveWallNode(Vector32 po, Vector32 pn, Point ptOld, boolean[] NeedRegen) {
        Vector3 vDir = pn.minus(po);
        if (vDir.length() < 1)
            return false;

        Vector3 vDirRef = pn.minus(viewport.screenToWorld(ptOld));
        ArrayList<Vector3> lstOffset = new ArrayList<>();
        if (Math.abs(vDirRef.x) > 2 * Math.abs(vDirRef.y)) {
            //x dir
            lstOffset.add(new Vector3(vDir.x, 0, 0));
        } else if (Math.abs(vDirRef.x) < Math.abs(vDirRef.y) / 2) {
            //y dir
            lstOffset.add(new Vector3(0, vDir.y, 0));
        } else {
            lstOffset.add(new Vector3(vDir.x, 0, 0));
            lstOffset.add(new Vector3(0, vDir.y, 0));

        }
        //find affected seg node
        boolean bNeedRegen=false;
        ArrayList<AnchorOffset> lstNode = new ArrayList<>();
        for (int i = 0; i < lstOffset.size(); i++) {
            vDir = lstOffset.get(i);
            boolean bNeedX = true;
            // A pass with any y offset stretches horizontal walls; one with only x offset
            // stretches vertical ones.
            if(Math.abs(vDir.y) > 0)
                bNeedX = false;

            final Vector3 vOffset = vDir;
            // hoverJoint is listed once per pass, so with both axes it receives x then y, the full
            // drag.
            AnchorOffset pNode = new AnchorOffset(hoverJoint, vOffset);
            lstNode.add(pNode);

            for (int ii = 0; ii < hoverJoint.edges.size(); ii++) {
                RouteLayer pWallOrg = (RouteLayer) hoverJoint.edges.get(ii);
                RouteLayer pWall = pWallOrg;
                Cell pRef = hoverJoint;
                while (true) {
                    Cell pOther = pWall.getPairedSide(pRef);
                    if (pOther == null)
                        return false;
                    int nSure = 0;
                    // The axis is judged from the current geometry within 1 unit: equal x makes 2,
                    // equal y makes 1, neither 0.
                    if(Math.abs(pWall.start.x - pWall.end.x) < 1)
                        nSure = 2;
                    else if(Math.abs(pWall.start.y - pWall.end.y) < 1)
                        nSure = 1;

                    // The offset passes through a fixed wall, or a wall on the other axis, which
                    // moves whole; a free wall on the matching axis or a free slanted one
                    // stretches and ends the chain.
                    if (pWall.dirty || (!(nSure == 1 && bNeedX) && !(nSure == 2 && !bNeedX) && nSure != 0)) {
                        // A slanted wall carried along changes shape, so every wall is regenerated
                        // instead of only the moved ones.
                        if(nSure == 0)
                            bNeedRegen = true;
                        //append node to list
                        AnchorOffset pNode1 = new AnchorOffset(pOther, vOffset);
                        lstNode.add(pNode1);
                        pWall = pOther.findOther(pWall);
                        pRef = pOther;
                        if (pWall == null || pWall == pWallOrg || pRef == hoverJoint)
                            break;
                    } else
                        break;
                }

            }
        }

        //move related wall and regen seg and wwrelate
        ArrayList<RouteLayer> lstWall = new ArrayList<>();
        // Joints move first and the wall ends follow, in the same order as makeWallChange.
        for (int i = 0; i < lstNode.size(); i++) {
            AnchorOffset pNode = lstNode.get(i);
            Cell pOn = pNode.cell;
            pOn.center.add(pNode.offset);
            for (int ii = 0; ii < pOn.edges.size(); ii++) {
                RouteLayer pWall = (RouteLayer) pOn.edges.get(ii);
                if (pWall.startSide == pOn) {
                    autoMoveWallCorWin(pWall, pWall.start, pWall.startSide.center);
                    pWall.start.assign(pOn.center);
                    pWall.moveAlong(pNode.offset, false);
                    pWall.applyConstraints(this, false);
                    if (lstWall.indexOf(pWall) == -1)
                        lstWall.add(pWall);
                } else if (pWall.endSide == pOn) {
                    autoMoveWallCorWin(pWall, pWall.end, pWall.endSide.center);
                    pWall.end.assign(pWall.endSide.center);
                    pWall.moveAlong(pNode.offset, true);
                    pWall.applyConstraints(this, true);
                    if (lstWall.indexOf(pWall) == -1)
                        lstWall.add(pWall);
                }
            }
        }

        //redecide seg
        if(bNeedRegen)
            RegenWall();
        else
        {
            for (int i = 0; i < lstWall.size(); i++) {
                RouteLayer pWall = lstWall.get(i);
                pWall.rebuildSegments(this);
            }
        }

        // Tells the caller whether every wall was regenerated.
        NeedRegen[0] = bNeedRegen;

        // The room outline is rebuilt so its fill follows the moved corners.
        if(room != null) {
            room.vertices.clear();
            room.rebuild();
        }
        return true;
    }

    void RegenWall()
    {
        for(int i = 0; i < m_lstWall.size(); i++)
        {
            RouteLayer pWall = m_lstWall.get(i);
            pWall.rebuildSegments(this);
        }
    }

    /**
     * Replaces the corner window's wall entries with freshly built ones and reattaches them, for
     * use after its points change.
     */
    void recalCorWinProxy(Path2 pCorWin)
    {
        //recal and reposition cor win

        removeCorWinProxy(pCorWin);

        ArrayList<Wall> lstDWin = new ArrayList<>();
        pCorWin.buildSegments(lstDWin);
        m_lstDWin.addAll(lstDWin);

        BuildWWRelate();

    }



    /**
     * True when some wall joint is fixed.
     */
    public boolean hasBasePoint() {
        boolean bFound = false;
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            Cell pOn = m_lstSegOnPt.get(i);
            if (pOn.order == 1 && pOn.visited) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    /**
     * Returns the wall end object nearest to pO, not a copy, or null when no end is within 100000
     * units.
     */
    public Vector32 FindNearWallPoint(Vector32 pO) {
        Vector32 pNear = null;
        double dDist = 100000;
        for (int i = 0; i < m_lstWall.size(); i++) {
            RouteLayer pWall = m_lstWall.get(i);
            double d = pWall.start.distance(pO);
            if (d < dDist) {
                dDist = d;
                pNear = pWall.start;
            }
            d = pWall.end.distance(pO);
            if (d < dDist) {
                dDist = d;
                pNear = pWall.end;
            }

        }

        return pNear;
    }

    /**
     * True when some opening other than type 8 is one isOpening accepts.
     */
    public boolean hasRightDwin() {
        boolean bFound = false;
        if (m_lstDWin.size() == 0) {
            return false;
        } else {

            for (int i = 0; i < m_lstDWin.size(); i++) {
                Wall pDWin = m_lstDWin.get(i);
                if (pDWin.type == 8)
                    continue;
                if (pDWin.isOpening())
                    bFound = true;
            }
        }
        return bFound;
    }

    public boolean hasSureWall() {
        boolean bFound = false;
        for (int i = 0; i < m_lstWall.size(); i++) {
            if (m_lstWall.get(i).dirty) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * True when the room exists, every wall borders it, and every room edge is still in the wall
     * list.
     */
    public boolean hasOnlyRoom() {
        if (room != null) {
            for (int i = 0; i < m_lstWall.size(); i++) {
                RouteLayer pWall = m_lstWall.get(i);
                if (pWall.leftLoop != room
                        && pWall.rightLoop != room) {
                    return false;
                }
            }

            for (int i = 0; i < room.edges.size(); i++) {
                RouteLayer pWall = (RouteLayer) room.edges.get(i);
                int n = m_lstWall.indexOf(pWall);
                if(n < 0)
                    return false;
            }
            return true;
        }

        return false;
    }








    /**
     * Drags the selected girder by the drag projected onto its first linked wall. When all four of
     * its crossing points on both walls stay within 1 unit of those walls' inner segments, it
     * moves by the drag; otherwise it is snapped so a crossing point that left a segment lands on
     * that segment's nearer end. It returns false only without both links, and needs the room.
     */
    public boolean moveGirder(Vector32 ptOld, Vector32 ptNew)
    {
        //move a line
        //pick the wall start and wall end whose girder was attached or is very near to girder
        boolean bRet = false;

        Vector32 ptOld1 = new Vector32();
        Vector32 ptNew1 = new Vector32();

        RouteLayer  pMyWall1 = selectedDrawnWall.startLink;
        RouteLayer  pMyWall2 = selectedDrawnWall.endLink;

        if (pMyWall1 == null || pMyWall2 == null)
        {
            return bRet;
        }

        GeometryUtils.projectOntoLine(ptOld, pMyWall1.start, pMyWall1.end, ptOld1);
        GeometryUtils.projectOntoLine(ptNew, pMyWall1.start, pMyWall1.end, ptNew1);

        Vector3 vDir = ptNew1.minus(ptOld1);

        Vector32 ptCrs11 = new Vector32();
        Vector32 ptCrs12 = new Vector32();

        Vector32 ptCrs21 = new Vector32();
        Vector32 ptCrs22 = new Vector32();

        selectedDrawnWall.layoutEnds(pMyWall1, ptCrs11, ptCrs12);
        selectedDrawnWall.layoutEnds(pMyWall2, ptCrs21, ptCrs22);

        Vector32 ptNewCrs11 = ptCrs11.plus(vDir);
        Vector32 ptNewCrs12 = ptCrs12.plus(vDir);

        Vector32 ptNewCrs21 = ptCrs21.plus(vDir);
        Vector32 ptNewCrs22 = ptCrs22.plus(vDir);

        Segment segCell1 = new Segment();
        Segment segCell2 = new Segment();

        pMyWall1.computeCornerPair(room, segCell1);
        pMyWall2.computeCornerPair(room, segCell2);

        // ptOld1 and ptNew1 only receive the foot points here; their projected values are no
        // longer needed.
        boolean bPt11 = segCell1.isWithinReach(ptNewCrs11, ptOld1, 1.0);
        boolean bPt12 = segCell1.isWithinReach(ptNewCrs12, ptOld1, 1.0);

        boolean bPt21 = segCell2.isWithinReach(ptNewCrs21, ptNew1, 1.0);
        boolean bPt22 = segCell2.isWithinReach(ptNewCrs22, ptNew1, 1.0);

        if (bPt11 && bPt12 && bPt21 && bPt22)
        {
            selectedDrawnWall.start.add(vDir);
            selectedDrawnWall.end.add(vDir);
            bRet = true;
        }
        else
        {
            // the moved girder would leave a wall segment: snap it to the nearest segment end instead
            vDir.set(0, 0, 0);

            if (ptCrs11.distance(segCell1.start) < ptCrs12.distance(segCell1.end))
            {
                if (bPt11 == false)
                    vDir = segCell1.start.minus(ptCrs11);
            }
            else
            {
                if (bPt12 == false)
                    vDir = segCell1.end.minus(ptCrs12);
            }


            // The second wall's correction replaces the first one's when both apply.
            if (ptCrs21.distance(segCell2.start) < ptCrs22.distance(segCell2.end))
            {
                if (bPt21 == false)
                    vDir = segCell2.start.minus(ptCrs21);
            }
            else
            {
                if (bPt22 == false)
                    vDir = segCell2.end.minus(ptCrs22);
            }

            selectedDrawnWall.start.add(vDir);
            selectedDrawnWall.end.add(vDir);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Moves the selected furniture by the drag. With a wall within 200 units and autoNear set,
     * adjustToWall places it against that wall; otherwise it is translated, and a rotated piece
     * has its matrix rebuilt so the saved rotation and scale are kept. Returns false only without
     * a selection.
     */
    public boolean moveFurn(Vector32 ptOld, Vector32 ptNew)
    {
        if (selectedFurniture == null)
        {
            return false;
        }

        boolean bRet = true;

        Vector3 vDir = ptNew.minus(ptOld);

        Vector32 pNearPt = new Vector32();
        double      dTol     = 200.0;

        RouteLayer pNearWall = selectedFurniture.findNearestEdge(this.room, vDir, pNearPt, dTol);
        if (pNearWall == null || selectedFurniture.autoNear == 0)
        {
            Matrix4x4 mMatrix = new Matrix4x4();
            mMatrix.setTranslation(vDir);
            selectedFurniture.applyMatrix(mMatrix);

            // Rotation and scale are stripped and applied again from the saved angle, so the
            // translation is kept and rounding does not build up across drags.
            if (Math.abs(selectedFurniture.angle) > 1e-5)
            {
                // rebuild the transform with the saved rotation, keeping its scale
                Matrix4x4 mRotation = new Matrix4x4();
                mRotation.setRotation(selectedFurniture.angle, Vector3.UNIT_Z);

                GeometryUtils.removeZRotation(selectedFurniture.matrix);

                Vector32 ptScale = new Vector32();
                GeometryUtils.getScale(selectedFurniture.matrix, ptScale);
                GeometryUtils.removeScale(selectedFurniture.matrix);
                selectedFurniture.matrix.multiplyBy(mRotation);
                mRotation.setScale(ptScale.x, ptScale.y, ptScale.z,Vector32.ORIGIN);
                selectedFurniture.matrix.multiplyBy(mRotation);

                selectedFurniture.rebuild(false, viewport);
            }
            else
            {
                selectedFurniture.translate(vDir);
            }
        }
        else
        {
            selectedFurniture.adjustToWall(pNearWall, pNearPt, this);
        }

        return bRet;
    }
    /**
     * Adds a furniture piece at the cursor, or at the centre of the wall extents when the cursor
     * is unset or outside the room, snaps it to a nearby wall when autoNear is set, and selects it
     * so the next drag moves it. The room must exist unless the cursor is at the origin.
     */
    public void appendFurn(Furniture pFurn)
    {
        Point ptScr = new Point();
        BoundingBox cellExt = new BoundingBox();
        GetExtents(cellExt, false);

        if (cursor.distance(Vector32.ORIGIN) < 0.1
                ||  GeometryUtils.pointInPolygon(room.vertices, cursor, 10.0) == 0)
        {
            // The centre passes through a Point, so it is cut to whole units.
            ptScr.x = (int) cellExt.centerPoint().x;
            ptScr.y = (int) cellExt.centerPoint().y;

            cursor.set(ptScr.x, ptScr.y, 0.0);
        }

        pFurn.setPos(cursor,  0.0);
        pFurn.rebuild(false, viewport);

        if (pFurn.autoNear != 0)
        {
            double      dTol     = 120.0;

            // Snap distance is 120 units plus half the touch tolerance in plan units.
            pFurn.snapToWall(this, dTol + Preference.g_iTouchTolerence * viewport.getUnitsPerPixel() / 2.0);
        }

        m_lstFurn.add(pFurn);

        resetHit();

        selectedFurniture = pFurn;
        cursor.assign(pFurn.insertPoint);
        mode = 19;
    }

    /**
     * True when some two wall joints lie closer than 120 units, the distance at which
     * InsAndSortSeg merges ends; every pair is compared.
     */
    public boolean hasNearWallNode()
    {
        double  dWallTol = 120.0;

        for (int i = 0; i < m_lstSegOnPt.size(); ++i)
        {
            Cell pSegOnPt = m_lstSegOnPt.get(i);

            if (pSegOnPt.order != 1)
                continue;

            for (int j = i + 1; j < m_lstSegOnPt.size(); ++j)
            {
                Cell pOther = m_lstSegOnPt.get(j);

                if (pOther.order != 1)
                    continue;

                double dDis = pSegOnPt.center.distance(pOther.center);

                if (dDis < dWallTol)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public DrawingInfo currentMatchData()
    {
        // snapshotIndex must be in range; an empty list throws.
        return m_lstMatchData.get(snapshotIndex);
    }

    // The names the plan file, the snap search and the route planner call these by.
    /** The compass of the plan; null until one is placed or loaded. */
    Parameter compass = null;
    /** The text of the label whose node the snap search last found. */
    String message = null;

    void markDirty() { setModified(); }

    void setDirty(boolean dirty) { m_bModified = dirty; }

    /**
     * Like reset, this needs the viewport set.
     */
    void resetState() { reset(); }

    void clearSelection() { resetHit(); }

    boolean tryBuildRoom() { return searchRoom(); }

    void attachLabelJoints() { collectInfoNodes(); }

    void clearWallJoints() { clearWallData(); }

    /**
     * Gives the same result as wallLength.
     */
    double measureWallDiff(RouteLayer wall) { return getWallInnerLen(wall); }

    Annotation findItemOwningJoint(Cell node) { return findInfoByNode(node); }

    void draw(CanvasRenderer view) { Draw(view); }

    // The names the drawing screen and its view call these by.
    void addWall(Vector32 start, Vector32 end) { appendWall(start, end); }

    boolean closeRoom() { return dealRoom(); }

    boolean isRoomClosed() { return room != null; }

    boolean hasWalls() { return !m_lstWall.isEmpty(); }

    int handleTouch(Vector32 point, double tolerance, int hitType) { return hitTest(point, tolerance, hitType); }

    void updateSelection() { checkWallHit(); }

    RouteLayer findWallNearPoint(Vector32 point) { return getHitWall(point); }

    Vector32 nearestWallEndpoint(Vector32 point) { return FindNearWallPoint(point); }

    void removeJointsOfType(int type) { clearSegOnPt(type); }

    boolean dragOpening(Vector32 from, Vector32 to) { return moveDWin(from, to); }

    boolean dragFrame(Vector32 from, Vector32 to) { return moveColumn(from, to); }

    boolean dragPassage(Vector32 from, Vector32 to) { return moveCorWin(from, to); }

    boolean moveWallsFromPoint(Vector32 from, Vector32 to, Point screenFrom, boolean[] needRegen) { return moveWallNode(from, to, screenFrom, needRegen); }

    boolean dragSpanCorners(Vector32 from, Vector32 to) { return moveGirder(from, to); }

    boolean dragFurniture(Vector32 from, Vector32 to) { return moveFurn(from, to); }

    void placeFurniture(Furniture furniture) { appendFurn(furniture); }

    void deleteSelectedWall() { deleteCurWall(); }

    void deleteOpening() { deleteCurDWin(); }

    void deleteFrame() { deleteCurColu(); }

    void deletePassage() { deleteCurCorWin(); }

    void deleteDrawnWall() { deleteCurGirder(); }

    void flipOpening() { modifyLeftOrRight(); }

    void flipOpeningSide() { modifyInOut(); }

    Frame addFrame(Vector32 point, RouteLayer wall) { return insertColumn(point, wall); }

    Path2 createPath(int type, RouteLayer startWall, Vector32 start, RouteLayer endWall, Vector32 end) { return appendCorWin(type, startWall, start, endWall, end); }

    void loadTemplate(int roomType) { createRoom(roomType); }

    boolean computeBounds(BoundingBox bounds, boolean withOpenings) { return GetExtents(bounds, withOpenings); }

    LayoutTemplate buildSaveData() { return generateRoomFeature(); }

    /**
     * Refits the view and invalidates it.
     */
    void refreshView(DrawRoomView view) { zoomAll(view); }

    Annotation addLabel(String text, int type, Vector32 point) { return addHitInfo(text, type, point); }

    void addAnnotation(Annotation annotation) { addInfoNode(annotation); }

    boolean removeByName(String file) { return removeImageInfo(file); }

    double wallLength(RouteLayer wall) { return getWallInnerLen(wall); }

    ShapeItem getSegmentAt(RouteLayer wall, Vector32 point) { return getWallHitSeg(wall, point); }

    boolean resizeWall(RouteLayer wall, Cell fixedEnd, double length, boolean unconfirmed) { return setWallInnerLen(wall, fixedEnd, length, unconfirmed); }

    boolean tryMoveJoint(RouteLayer wall, Vector32 point, double length, boolean keepIdle, int direction) { return setWallSegInnerLen(wall, point, length, keepIdle, direction); }

    /**
     * Scales about origin and rebuilds segments, joints and view.
     */
    void rescaleAll(double scale, Vector32 origin) { scaleRoom(scale, origin); }

    int countPairedWalls(ArrayList<RouteLayer> walls) { return collectAvalibleWall(walls); }

    void solveJoints() { dealOtherWall(); }

    boolean isSimpleLayout() { return hasOnlyRoom(); }

    /** Every wall length is measured, or the rest follow from the measured ones (the toast's 还有墙长未测量). */
    boolean canCommit() { return wallOk() || wallCanOk(); }

    /** Something is hit, so a drag moves it instead of panning the view. */
    boolean isRoomToolActive() { return !hitIsNone(); }

    /** A beam is hit and follows the drag. */
    boolean isSpanPlacing() { return mode == HIT_GIRDER; }

    /** A furniture piece is hit and follows the drag. */
    boolean isFurniturePlacing() { return hitIsFurn(); }

    /** A layer the edit mode marks active; the plan holds none until one is placed. */
    static class Layer { boolean active; }

    /**
     * Nothing in this class sets these, so both stay null until the screen assigns them.
     */
    Layer baseLayer = null, activeLayer = null;

    /** A wall and its length before a resize. */
    static class WallLength {
        RouteLayer wall;
        double length;

        WallLength(RouteLayer wall, double length) { this.wall = wall; this.length = length; }
    }

    /** cancelConstraint on the chain from ref, giving each wall it unfixed with its length. */
    ArrayList<WallLength> releaseLockedWalls(RouteLayer wall, Cell ref) {
        ArrayList<WallLength> fixed = new ArrayList<WallLength>();
        // Lengths of the fixed walls are recorded before the release.
        for (RouteLayer w : m_lstWall) if (w.dirty) fixed.add(new WallLength(w, w.length()));
        cancelConstraint(wall, ref);
        // Walls still fixed afterwards were not released and are dropped, walking backwards so
        // removal does not skip any.
        for (int i = fixed.size() - 1; i >= 0; i--) if (fixed.get(i).wall.dirty) fixed.remove(i);
        return fixed;
    }

    /** Takes back the last drawn wall. */
    void undoLastWall() { removeLastWall(); }

    /**
     * needsClose and isOpenLayout give the same result: walls exist but no room has been found.
     */
    boolean needsClose() { return room == null && hasWalls(); }

    boolean isOpenLayout() { return room == null && hasWalls(); }

    /**
     * Forgets the room without touching the walls' loop links; clearWallData drops those.
     */
    void clearRoom() { room = null; referenceRoom = null; }

    void resetDrawing() { clearWallData(); }

    /** The selected furniture goes back to its model's size. */
    void resetFurniture() {
        Furniture f = selectedFurniture;
        if (f != null && f.source != null) {
            f.setPosition(f.source.dimension.x, f.source.dimension.y);
            f.rebuild(false, viewport);
            setModified();
        }
    }
}
