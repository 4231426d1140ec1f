package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

public class ModelManager {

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

    boolean m_bShowDim;
    public ArrayList<GMWall> m_lstWall;
    public ArrayList<GMDWin> m_lstDWin;
    public GMRoom m_pCurRoom;
    ArrayList<GMSegOnPt> m_lstSegOnPt;
    ArrayList<GMColu> m_lstColumn;
    ArrayList<GMCorWin> m_lstCorWin;
    ArrayList<GMGirder> m_lstGirder;
    public GMSegOnPt m_pCurOn = null;
    public GMSegOnPt m_pBaseOn = null;
    GMWall m_pCurWall = null;
    GMDWin m_pCurDWin = null;
    GMColu m_pCurColumn = null;
    GMCorWin m_pCurCorWin = null;
    GMGirder m_pCurGirder = null;
    GMWallInnerSeg m_pCurSeg = null;
    GMFurn m_pCurFurn = null;
    GMFurn m_pFurnBak = null;
    GMRoom m_pExtRoom = null;
    int m_nOsnapPre = 30;

    TransformCoord m_Trans = null;
    DrawRoomActivity drawer = null;

    int m_nHitType = HIT_NONE;
    Point3d m_ptHit = new Point3d();

    int m_nRoomType = 0;
    ArrayList<GInfo> m_lstInfo = new ArrayList<GInfo>();
    ArrayList<GMFurn> m_lstFurn = new ArrayList<GMFurn>();
    ArrayList<GMatchData> m_lstMatchData = new ArrayList<GMatchData>();
    String m_sMatchZip = null;
    int m_nCurIndex = 0;
    // 0: room, 1: snap, 2: smart, 3: info
    int m_nWorkMode = 0;
    boolean m_bModified = false;
    double m_dRoomHeight = 0;
    GInfo m_pCurInfo = null;

    GHitSelect m_pHitSelect = new GHitSelect();
    public String lastImageFilePath = "";

    boolean isModified() {
        return m_bModified;
    }

    void setModified() {
        m_bModified = true;
    }

    public ModelManager(){
        init();
    }

    public ModelManager(TransformCoord trans, DrawRoomActivity draw) {
        init();
        m_Trans = trans;
        drawer = draw;
    }

    void init() {
        m_lstWall = new ArrayList<GMWall>();
        m_lstDWin = new ArrayList<GMDWin>();
        m_lstColumn = new ArrayList<GMColu>();
        m_lstCorWin = new ArrayList<GMCorWin>();
        m_lstGirder = new ArrayList<GMGirder>();
        m_pCurRoom = null;
        m_lstSegOnPt = new ArrayList<GMSegOnPt>();
    }

    void reset() {
        m_lstWall.clear();
        m_lstDWin.clear();
        m_pCurRoom = null;
        m_lstSegOnPt.clear();
        m_lstColumn.clear();
        m_lstGirder.clear();
        m_lstCorWin.clear();
        m_pCurOn = null;
        m_pExtRoom = null;
        // m_Trans must be set, so a manager built with the no-arg constructor cannot be reset.
        m_Trans.reset();
        m_lstFurn.clear();
        resetHit();
        m_lstInfo.clear();
        m_lstMatchData.clear();
        m_bModified = false;
        m_dRoomHeight = 0;
        // After a reset the index is -1, while a new manager starts at 0.
        m_nCurIndex = -1;
        m_nWorkMode = 0;
    }

    // Room
    public boolean dealRoom() {
        // PreDeal logic
        GIPreDealWall deal = new GIPreDealWall(m_lstWall, 120.0);
        ArrayList<GMWall> lstWallOut = new ArrayList<GMWall>();
        deal.PreDealWall(lstWallOut);
        m_lstWall.clear();
        m_lstWall.addAll(lstWallOut);
        if (searchRoom())
            return true;
        // Special process here, for exceptional input
        GMSearchCell search = new GMSearchCell();
        for (int i = 0; i < lstWallOut.size(); i++)
            search.m_lstSeg.add(lstWallOut.get(i));
        search.BreakAll();
        search.Construct(false);
        ArrayList<GMWall> lstAlone = new ArrayList<GMWall>();
        ArrayList<GMSegOnPt> lstSort = new ArrayList<GMSegOnPt>();
        // A node touched by just one segment is a dangling end. Those walls are the only ones the
        // fallback tries to join.
        for (int i = 0; i < search.m_lstSort.size(); i++) {
            GMSegOnPt pOn = search.m_lstSort.get(i);
            if (pOn.m_lstSeg.size() == 1) {
                lstAlone.add((GMWall) pOn.m_lstSeg.get(0));
                lstSort.add(pOn);
            }
        }
        // Converts the touch tolerance from pixels to model units. For example, 20 px at 5 units
        // per pixel gives a fuzz of 100.
        double dFuzz = Preference.g_iTouchTolerence * m_Trans.GetPixelLength();
        for (int i = 0; i < lstSort.size(); i++) {
            GMSegOnPt pOn = lstSort.get(i);
            GMWall pWall = (GMWall) pOn.m_lstSeg.get(0);
            Vector3d vDir = pWall.Direct().perpVector();
            // The perpendicular probe runs before the probe along the wall, so walls split by the
            // first are already in lstAlone's shortened form for the second.
            IntWall(pWall, pOn, vDir, lstAlone, dFuzz, false);
            IntWall(pWall, pOn, pWall.Direct(), lstAlone, dFuzz, true);
        }
        return searchRoom();
    }

    /**
     * Casts a line 99999 units each way through the dangling node pOn and tests it against every
     * other dangling wall. Without bExt the node is joined to each crossing by a new wall, and the
     * crossed wall is split there. With bExt the dangling end of pWall itself moves to the
     * crossing, so the last crossing found wins.
     */
    void IntWall(GMWall pWall, GMSegOnPt pOn, Vector3d vDir, ArrayList<GMWall> lstAlone, double dFuzz, boolean bExt) {
        GSSeg seg = new GSSeg(pOn.m_pt.subtract(vDir.scale(99999.0)), pOn.m_pt.plus(vDir.scale(99999.0)));
        for (int j = 0; j < lstAlone.size(); j++) {
            GMWall pW = lstAlone.get(j);
            if (pW == pWall)
                continue;
            Point3d ptInt1 = new Point3d(), ptInt2 = new Point3d();
            int[] num = new int[3];
            if (seg.intersectWith(pW, ptInt1, ptInt2, num, 1)) {
                // A crossing within dFuzz of pOn is ignored, so a node never gets a zero-length
                // wall to itself.
                if (ptInt1.distanceTo(pOn.m_pt) > dFuzz)
                    if (ptInt1.distanceTo(pW.m_ptStart) > dFuzz || ptInt1.distanceTo(pW.m_ptEnd) > dFuzz) {
                        if (!bExt) {
                            GMWall pW1 = new GMWall(pOn.m_pt, ptInt1);
                            m_lstWall.add(pW1);
                            GMWall pW11 = new GMWall(ptInt1, pW.m_ptEnd);
                            m_lstWall.add(pW11);
                            // pW is shortened in place while lstAlone is still being walked, so
                            // later crossings are tested against the shortened wall.
                            pW.m_ptEnd = ptInt1;
                        } else {
                            // Whichever end of pWall owns pOn is the one that moves.
                            if (pWall.m_pStartNode == pOn)
                                pWall.m_ptStart = ptInt1;
                            else
                                pWall.m_ptEnd = ptInt1;
                        }
                    }
            }
        }
    }

    /**
     * Cuts the links from walls to cells and nodes, which the room search rebuilds.
     */
    void clearWallData() {
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            pWall.m_pLCell = null;
            pWall.m_pRCell = null;
            pWall.m_pEndNode = null;
            pWall.m_pStartNode = null;
        }
    }

    /**
     * Scales about ptPos in x and y only; heights keep their value.
     */
    void scaleRoom(double dScale, Point3d ptPos) {
        Matrix3d mat = new Matrix3d();
        mat.setToScaling(dScale, dScale, 1.0, ptPos);
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            pWall.transformBy(mat);
            // Only doors and windows held by a wall are moved here.
            for (int j = 0; j < pWall.m_lstDWin.size(); j++) {
                GMDWin pDWin = pWall.m_lstDWin.get(j);
                pDWin.m_ptPosition.transformBy(mat);
            }
        }
        for (int i = 0; i < m_lstCorWin.size(); i++) {
            GMCorWin pCor = m_lstCorWin.get(i);
            pCor.transformBy(mat);
        }
        for (int i = 0; i < m_lstColumn.size(); i++) {
            GMColu pCol = m_lstColumn.get(i);
            pCol.m_vecDir.transformBy(mat);
            // Scaling changes the direction's length, so it is renormalised.
            pCol.m_vecDir = pCol.m_vecDir.normalize();
            pCol.m_ptPosition.transformBy(mat);
        }
        for (int i = 0; i < m_lstGirder.size(); i++) {
            GMGirder pGir = m_lstGirder.get(i);
            pGir.transformBy(mat);
        }
        if (m_pCurRoom != null) {
            m_pCurRoom.m_lstShapePts.clear();
        } else
            searchRoom();
        for (int i = 0; i < m_lstInfo.size(); i++) {
            GInfo pInfo = m_lstInfo.get(i);
            pInfo.m_pt.transformBy(mat);
        }
        RegenWall();
        collectSegOnPt();
        zoomAll(null);
    }

    public boolean searchRoom() {
        setModified();
        GKocDef def = new GKocDef(this);
        if (def.SearchRoom()) {
            m_pCurRoom = def.m_pRoom;
            m_pCurRoom.m_nRoomType = m_nRoomType;
            m_pExtRoom = def.m_pExtRoom;
            boolean bConvert = false;
            // Walks backwards because walls are removed during the loop.
            for (int j = m_lstWall.size() - 1; j >= 0; j--) {
                GMWall pWall = m_lstWall.get(j);
                // A wall with a cell on only one side, or none, is not part of the room's
                // boundary. It is dropped unless both ends lie inside the room (20.0 tolerance).
                if (pWall.m_pLCell == null || pWall.m_pRCell == null) {
                    if (!m_pCurRoom.IsPointInCell(pWall.m_ptStart, 20.0) || !m_pCurRoom.IsPointInCell(pWall.m_ptEnd, 20.0)) {
                        m_lstWall.remove(pWall);
                    } else {
                        // A short wall inside the room next to a wall becomes a column
                        Point3d ptOn = new Point3d();
                        // An inside wall with either end within 10.0 of a room wall becomes a
                        // column at its midpoint, aligned with that wall. Any other inside wall is
                        // dropped.
                        GMWall pNearWall = m_pCurRoom.IsPointNearWall(pWall.m_ptStart, ptOn, 10.0, false);
                        if (pNearWall == null)
                            pNearWall = m_pCurRoom.IsPointNearWall(pWall.m_ptEnd, ptOn, 10.0, false);
                        if (pNearWall != null) {
                            Point3d ptMid = GGeFunc.MidPoint(pWall.m_ptStart, pWall.m_ptEnd);
                            GMColu pC = new GMColu(ptMid, pWall.m_dWidth, pWall.length(), pWall.m_dHeight, pNearWall.Direct());
                            pC.genPolyPt();
                            pC.m_pParWall = pNearWall;
                            m_lstColumn.add(pC);
                            m_lstWall.remove(pWall);
                            bConvert = true;
                        } else
                            m_lstWall.remove(pWall);
                    }
                } else {
                    pWall.SureAxis();
                }
            }
            // Converting walls changes the topology, so the whole pass runs again through
            // dealRoom.
            if (bConvert)
                return dealRoom();
            collectSegOnPt();
            GIPreDealWall.correctWallAxis(m_lstWall);
            BuildWWRelate();
            return true;
        }
        // On failure every wall loses its cell and node links, so nothing left over from an
        // earlier search stays attached.
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            pWall.m_pRCell = null;
            pWall.m_pLCell = null;
            pWall.m_pEndNode = null;
            pWall.m_pStartNode = null;
            pWall.GenInnerSeg(this);
        }
        return false;
    }

    // Door Window
    public void BuildWWRelate() {
        setModified();
        for (int i = 0; i < m_lstDWin.size(); i++) {
            GMDWin pDWin = m_lstDWin.get(i);
            Point3d ptOn = new Point3d();
            GMWall pWall = DrawUtil.DWinPtFindWall(m_lstWall, pDWin.m_ptPosition, ptOn);
            if (pWall != null) {
                // Only x and y are snapped onto the wall; z is kept.
                pDWin.m_ptPosition.x = ptOn.x;
                pDWin.m_ptPosition.y = ptOn.y;
                // Guards against adding the same item twice when this runs again after a search.
                if (!pWall.m_lstDWin.contains(pDWin))
                    pWall.m_lstDWin.add(pDWin);
                pDWin.m_pWall = pWall;
            } else
                m_lstDWin.remove(i--);
        }
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            pWall.SortDWin();
            pWall.GenInnerSeg(this);
        }
    }

    // Draw
    public void Draw(MemDrawDC view) {
        // Marker size is 120 model units shown in pixels. For example, 2 units per pixel gives 60
        // px.
        int nSize = (int) (120.0 / m_Trans.GetPixelLength());
        if (m_pCurRoom != null && m_pCurRoom.m_lstShapePts != null && m_pCurRoom.m_lstShapePts.size() > 0) {
            view.drawPolyline(m_pCurRoom.m_lstShapePts, Color.rgb(192, 192, 192), 0, true);
        }
        // Draw Node
        if (m_nWorkMode == 0 && !drawer.m_bSearchOK) {
            int nColor = Color.rgb(255,255,255);
            for (int i = 0; i < m_lstSegOnPt.size(); i++) {
                GMSegOnPt pOn = m_lstSegOnPt.get(i);
                // In room mode only open ends are marked: nodes of type 1 with fewer than two
                // segments.
                if (pOn.m_nNodeType == 1 && pOn.m_lstSeg.size() < 2) {
                    view.DrawPoint(pOn.m_pt.x, pOn.m_pt.y, nSize, nColor, 13);
                }
            }
        }
        if (m_nWorkMode == 1) {
            int nColor, nColorDraft = Preference.g_nColorNodeDraft;
            for (int i = 0; i < m_lstSegOnPt.size(); i++) {
                GMSegOnPt pOn = m_lstSegOnPt.get(i);
                if (pOn.m_nNodeType == 1) {
                    if (pOn.m_bSure)
                        nColor = Preference.g_nColorNodeNormal;
                    else {
                        nColor = nColorDraft;
                        // An unconfirmed node gets a second, differently styled mark in the normal
                        // colour under its draft mark.
                        view.DrawPoint(pOn.m_pt.x, pOn.m_pt.y, nSize, Preference.g_nColorNodeNormal, 1);
                    }
                    view.DrawPoint(pOn.m_pt.x, pOn.m_pt.y, nSize, nColor, 5);
                }
            }
            if (m_pCurOn != null)
                if (!m_pCurOn.m_bSure)
                    view.DrawPoint(m_pCurOn.m_pt.x, m_pCurOn.m_pt.y, nSize, Preference.g_nColorNodeCurrent, 5);
                else
                    view.DrawPoint(m_pCurOn.m_pt.x, m_pCurOn.m_pt.y, nSize, Preference.g_nColorNodeCurrent, 5);
        }
        // Draw Wall
        for (int i = 0; i < m_lstWall.size(); i++) {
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
        if (m_nWorkMode == 3) {
            view.DrawPoint(m_ptHit.x, m_ptHit.y, m_nOsnapPre / 2, Color.rgb(255,0,0), 13);
        }
        if (m_nWorkMode == 1 || m_nWorkMode == 3) {
            DrawUtil.drawThumInfo(m_lstInfo, m_Trans, view, m_pCurInfo);
            if (m_bShowDim) {
                drawRoom(view);
            }
        }


    }

    // Draw the room area at the centre of its extents
    private void drawRoom(MemDrawDC view) {
        // Reads the room from the view's own manager rather than from this one.
        if(view.m_Man == null || view.m_Man.m_pCurRoom == null)
            return;

        GMRoom pRoom = view.m_Man.m_pCurRoom;
        double dArea = pRoom.GetArea(false);
        Point3d ptMin = new Point3d();
        Point3d ptMax = new Point3d();
        pRoom.GetExtents(ptMin, ptMax);
        Point3d ptMid = GGeFunc.MidPoint(ptMin, ptMax);
        Point ptPos = new Point();
        view.m_Trans.TransformPt(ptMid.x, ptMid.y, ptPos);

        view.mPaintText.setColor(Color.rgb(0,0,0));
        // The area is shown with one decimal at the centre of the room's bounding box, which may
        // lie outside a non-convex room.
        view.mCanvas.drawText(String.format("%.1f M2", dArea), ptPos.x, ptPos.y, view.mPaintText);
    }

    private void drawFurn(GMFurn pFurn, MemDrawDC view) {
        int nColor = Preference.g_nColorWallNormal;
        if (pFurn == m_pCurFurn)
            nColor = Preference.g_nColorNodeCurrent;
        pFurn.draw(view, nColor, (pFurn == m_pCurFurn), drawer);
        // Draw Thumbnail
        if (m_nWorkMode == 3 || m_nWorkMode == 1) {
            DrawUtil.drawThumInfo(pFurn.m_lstInfo, m_Trans, view, m_pCurInfo);
        }
    }

    private void drawGirder(GMGirder pGirder, MemDrawDC view) {
        int nColor = Preference.g_nColorWallDraft;
        if (m_nWorkMode == 2 && !pGirder.m_bSurePar)
            nColor = Preference.g_nColorDWinDraftPar;
        if (pGirder == m_pCurGirder)
            nColor = Preference.g_nColorNodeCurrent;
        // Poly Pt
        double[] pts = pGirder.genPolyPt();
        // Fill polygon, then restore the paint
        view.mPaintBak.set(view.mPaint);

        view.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        view.mPaint.setARGB(150, Color.red(nColor), Color.green(nColor), Color.blue(nColor));
        view.fillPolygon(pts, pts.length/2, 0);
        view.mPaint.set(view.mPaintBak);

        if (pGirder == m_pCurGirder) {
            if (pGirder.m_pParWall1 != null)
                DrawWallDimension(pGirder.m_pParWall1, view, true);
            if (pGirder.m_pParWall2 != null)
                DrawWallDimension(pGirder.m_pParWall2, view, true);
        }
        // Draw Thumbnail
        if (m_nWorkMode == 3 || m_nWorkMode == 1) {
            DrawUtil.drawThumInfo(pGirder.m_lstInfo, m_Trans, view, m_pCurInfo);
        }
        // Draw State
        if (m_nWorkMode == 2) {
            Point3d pt = GGeFunc.MidPoint(pGirder.m_ptStart, pGirder.m_ptEnd);
            if (!pGirder.m_bSurePar)
                DrawUtil.drawState(pt, pGirder.m_bSurePar, (pGirder == m_pCurGirder),
                        m_Trans, view, drawer);
        }
    }

    private void drawCorWin(GMCorWin pCorWin, MemDrawDC view) {
        int nColor = Preference.g_nColorDWinNormal;
        int nColorCur = Preference.g_nColorDWinCurrent;
        if (m_nWorkMode == 2) {
            if (!pCorWin.m_bSurePar) {
                nColor = Preference.g_nColorDWinDraftPar;
            } else if (pCorWin.m_nSurePos == 0)
                nColor = Preference.g_nColorDWinDraftPos;
        }
        if (pCorWin == m_pCurCorWin)
            nColor = Preference.g_nColorDWinCurrent;
        // Draw
        ArrayList<Point3d> plIn = new ArrayList<Point3d>();
        ArrayList<Point3d> plOut = new ArrayList<Point3d>();
        // Type 0 expects GetWinPoly to fill plIn and plOut with as many points as m_Pts, since
        // they are read with the same index.
        if (pCorWin.m_nType == 0) {
            pCorWin.GetWinPoly(120.0, plIn, plOut);
            // Draw Line
            for (int i = 0; i < pCorWin.m_Pts.size() - 1; i++) {
                Point3d pt1 = pCorWin.m_Pts.get(i);
                Point3d pt2 = pCorWin.m_Pts.get(i + 1);
                view.DrawLine(pt1.x, pt1.y, pt2.x, pt2.y, nColor, 0);
                Point3d pt11 = plIn.get(i);
                Point3d pt21 = plIn.get(i + 1);
                view.DrawLine(pt11.x, pt11.y, pt21.x, pt21.y, nColor, 0);
                Point3d pt12 = plOut.get(i);
                Point3d pt22 = plOut.get(i + 1);
                view.DrawLine(pt12.x, pt12.y, pt22.x, pt22.y, nColor, 0);
            }
        } else {
            double dWid = m_Trans.GetPixelLength()*2;
            pCorWin.GetOffsetOuterPoly(120.0, 5.0, plOut, plIn);
            for (int j = 0; j < plOut.size() - 1; j++) {
                Point3d pt1 = plOut.get(j);
                Point3d pt2 = plOut.get(j + 1);
                view.DrawLine(pt1.x, pt1.y, pt2.x, pt2.y, nColor, dWid);
            }
            for (int j = 0; j < plIn.size() - 1; j++) {
                Point3d pt1 = plIn.get(j);
                Point3d pt2 = plIn.get(j+1);
                view.DrawLine(pt1.x, pt1.y, pt2.x, pt2.y, nColor, dWid);
            }
            // Joins the inner and outer outlines at both ends. This needs both lists non-empty.
            view.DrawLine(plIn.get(0).x, plIn.get(0).y, plOut.get(0).x, plOut.get(0).y, nColor, dWid);
            view.DrawLine(plIn.get(plIn.size()-1).x, plIn.get(plIn.size()-1).y,
                    plOut.get(plOut.size()-1).x, plOut.get(plOut.size()-1).y, nColor, dWid);
        }
        if (pCorWin == m_pCurCorWin && (m_nWorkMode == 2 || m_nWorkMode == 1)) {
            ArrayList<GMWall> lstOnWall = new ArrayList<GMWall>();
            pCorWin.CollectWall(m_lstWall, lstOnWall);
            for (int h = 0; h < lstOnWall.size(); h++) {
                GMWall pOn = lstOnWall.get(h);
                DrawWallDimension(pOn, view, false);
            }
        }
        // Draw Thumbnail
        if (m_nWorkMode == 3 || m_nWorkMode == 1) {
            DrawUtil.drawThumInfo(pCorWin.m_lstInfo, m_Trans, view, m_pCurInfo);
        }
        // Draw State
        if (m_nWorkMode == 2) {
            // Needs at least two points in m_Pts; the state mark goes at the second one.
            Point3d pt = new Point3d(pCorWin.m_Pts.get(1));
            if (!pCorWin.m_bSurePar)
                DrawUtil.drawState(pt, false, (pCorWin == m_pCurCorWin), m_Trans, view, drawer);
        }
    }

}
