package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;

import java.util.ArrayList;

public class ModelManager {
    public GMRoom   m_pCurRoom;
    public ArrayList<GMWall>  m_lstWall;
    ArrayList<GMSegOnPt> m_lstSegOnPt;
    public ArrayList<GMDWin> m_lstDWin;
    ArrayList<GMCorWin> m_lstCorWin;



    public GMSegOnPt m_pCurOn = null;
    GMDWin m_pCurDWin = null;
    GMColu m_pCurColumn = null;
    GMCorWin m_pCurCorWin = null;
    GMWallInnerSeg m_pCurSeg = null;


    GMRoom m_pExtRoom = null;

    TransformCoord m_Trans = null;


    /**
     * Prefers a wall on m_pCurOn whose SureAxis matches the requested axis (1 for x, 2 for y), and
     * clears the node's sure flag when one is found. Otherwise it falls back to a wall with
     * SureAxis 0 that is not sure. Returns null if neither exists; m_pCurOn must be set.
     */
    public GMWall getRefWall(boolean bNeedX) {
        GMWall pRefWall = null;
        //find the wall need to align
        for (int i = 0; i < m_pCurOn.m_lstSeg.size(); i++) {
            GMWall pWall = (GMWall) m_pCurOn.m_lstSeg.get(i);
            int nSure = pWall.SureAxis();
            if ((nSure == 1 && bNeedX) || (nSure == 2 && !bNeedX)) {
                pRefWall = pWall;
                m_pCurOn.m_bSure = false;
                break;
            }
        }
        if (pRefWall == null) {
            for (int i = 0; i < m_pCurOn.m_lstSeg.size(); i++) {
                GMWall pWall = (GMWall) m_pCurOn.m_lstSeg.get(i);
                int nSure = pWall.SureAxis();
                if (nSure == 0 && !pWall.m_bSure) {
                    pRefWall = pWall;
                    break;
                }
            }
        }
        return pRefWall;
    }

    /**
     * Types other than 0 and 6 keep the GMDWin defaults for height, elevation and thickness.
     */
    GMDWin newDWin(int nType, Point3d pt, int width) { //nType 0 for window
        GMDWin pDWin = new GMDWin();
        pDWin.m_ptPosition.set(pt);
        pDWin.m_DwKind = nType;
        pDWin.m_dWidth = width;
        if(nType == 0)//window
        {
            pDWin.m_dHeight=1200.0;
            pDWin.m_ptPosition.z=800;
        }
        else if(nType == 6) {
            pDWin.m_dHeight=1800.0;
            pDWin.m_ptPosition.z=400;
            pDWin.m_dAngle = Math.PI/2;
            pDWin.m_dThick=600;
            pDWin.m_nHasDoorStone = 1;
        }
        return pDWin;
    }


    /**
     * reset runs first, so the preset replaces any current model. Each wall starts where the
     * previous one ends, closing the outline. A type other than 0 or 1 adds no walls but still
     * searches and zooms.
     */
    public void createRoom(int nRoomType) {
        reset();
        if (nRoomType == 0) {
            //rectangle
            appendWall(new Point3d(0.0, 0.0, 0.0), new Point3d(3200, 0.0, 0.0));
            appendWall(new Point3d(3200, 0.0, 0.0), new Point3d(3200, 3800, 0.0));
            appendWall(new Point3d(3200, 3800, 0.0), new Point3d(0, 3800, 0.0));
            appendWall(new Point3d(0, 3800, 0.0), new Point3d(0, 0.0, 0.0));
        } else if (nRoomType == 1) {
            //L shape
            appendWall(new Point3d(2300, 0.0, 0.0), new Point3d(3500, 0.0, 0.0));
            appendWall(new Point3d(3500, 0.0, 0.0), new Point3d(3500, 5400, 0.0));
            appendWall(new Point3d(3500, 5400, 0.0), new Point3d(0, 5400, 0.0));
            appendWall(new Point3d(0, 5400, 0.0), new Point3d(0, 1000, 0.0));
            appendWall(new Point3d(0, 1000, 0.0), new Point3d(2300, 1000, 0.0));
            appendWall(new Point3d(2300, 1000, 0.0), new Point3d(2300, 0, 0.0));

        }

        searchRoom();
        zoomAll(null);
    }


    /**
     * The two walls must share an end within 10 units, or null is returned and nothing is added.
     * Points are kept as start, corner, end, and the start wall's start point is tested as the
     * corner before its end.
     */
    public GMCorWin appendCorWin(int nType, GMWall pSWall, Point3d ptS, GMWall pEWall, Point3d ptEnd) {
        ArrayList<Point3d> lstPt = new ArrayList<>();
        lstPt.add(new Point3d(ptS));

        if (pSWall.m_ptStart.distanceTo(pEWall.m_ptStart) < 10.0 ||
                pSWall.m_ptStart.distanceTo(pEWall.m_ptEnd) < 10.0) {
            lstPt.add(new Point3d(pSWall.m_ptStart));
        } else if (pSWall.m_ptEnd.distanceTo(pEWall.m_ptStart) < 10.0 ||
                pSWall.m_ptEnd.distanceTo(pEWall.m_ptEnd) < 10.0) {
            lstPt.add(new Point3d(pSWall.m_ptEnd));
        } else
            return null;

        lstPt.add(new Point3d(ptEnd));

        GMCorWin pC = new GMCorWin();
        pC.m_Pts.addAll(lstPt);
        pC.m_nType = nType;
        if(nType == 0)
            pC.m_dOffset = 0;
        // The perpendicular of start-to-corner is compared with the start wall's to-cell vector
        // within 0.001 to decide which side the window is on.
        Vector3d vDir = lstPt.get(1).SubPoint(lstPt.get(0));
        vDir = vDir.normalize().perpVector();

        //left or right
        if (vDir.Equal(pSWall.GetToCellVec(m_pExtRoom), 0.001))
            pC.m_bLeft = true;
        else
            pC.m_bLeft = false;

        ArrayList<GMDWin> lstDWin = new ArrayList<>();
        pC.CreateCorwinProxy(lstDWin);
        m_lstCorWin.add(pC);
        m_lstDWin.addAll(lstDWin);

        BuildWWRelate();
        //clear position flags on walls holding a proxy of the new corner window
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            GMDWin pD = pWall.getCorWinProxy(pC);
            if (pD != null)
                pWall.clearDWinPosFlag();
        }

        return pC;
    }

    /**
     * m_pCurCorWin stays set after removal.
     */
    public void deleteCurCorWin() {
        m_lstCorWin.remove(m_pCurCorWin);
        removeCorWinProxy(m_pCurCorWin);
    }

    /**
     * Each wall gives up only the proxy that getCorWinProxy returns. That proxy is dropped from
     * both the wall's list and the model list before the wall's inner segs are rebuilt.
     */
    public void removeCorWinProxy(GMCorWin pCor) {
        //remove all dwin on wall
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            GMDWin pDWin = pWall.getCorWinProxy(pCor);
            if (pDWin != null) {
                pWall.m_lstDWin.remove(pDWin);
                pWall.clearDWinPosFlag();
                pWall.SortDWin();
                m_lstDWin.remove(pDWin);

                pWall.GenInnerSeg(this);
            }
        }
    }


    /**
     * Only the component of the drag along the wall counts, because both points are projected onto
     * the wall line first.
     */
    boolean moveDWin(Point3d po, Point3d pn) {
        GMWall pWall = m_pCurDWin.m_pWall;
        if (pWall == null)
            return false;
        Point3d po1 = new Point3d();
        Point3d pn1 = new Point3d();
        GGeFunc.ProjectToLine(po, pWall.m_ptStart, pWall.m_ptEnd, po1);
        GGeFunc.ProjectToLine(pn, pWall.m_ptStart, pWall.m_ptEnd, pn1);

        Vector3d vDir = pn1.SubPoint(po1);

        if (vDir.length() < 0.1)
            return false;

        GMWallInnerSeg seg = pWall.getHitSeg(new Point3d(m_pCurDWin.m_ptPosition.x,
                m_pCurDWin.m_ptPosition.y, 0));
        // When the seg cannot hold the window, the window is snapped to the nearer wall end
        // instead of being moved. Its width is first shrunk to the seg length minus 2. For a wall
        // from (0,0) to (3000,0) and width 900, a window nearer the start is centered at x=450.
        // Returns false.
        if (seg == null || seg.length() + vDir.length() < m_pCurDWin.m_dWidth) {
            Vector3d vWallDir = pWall.Direct();
            if (seg != null && seg.length() < m_pCurDWin.m_dWidth)
                m_pCurDWin.m_dWidth = seg.length() - 2.0;
            if (m_pCurDWin.m_ptPosition.distanceTo(pWall.m_ptStart) < m_pCurDWin.m_ptPosition.distanceTo(pWall.m_ptEnd)) {
                m_pCurDWin.m_ptPosition = pWall.m_ptStart.plus(vWallDir.scale(m_pCurDWin.m_dWidth / 2));
            } else {
                m_pCurDWin.m_ptPosition = pWall.m_ptEnd.subtract(vWallDir.scale(m_pCurDWin.m_dWidth / 2));
            }
            pWall.genSegDisplay(this);
            return false;
        }

        Vector3d vWDir = pWall.Direct();
        //move inner seg
        int nIndex = pWall.m_lstInnerSeg.indexOf(seg);

        ArrayList<SegChangeNode> lstNode = new ArrayList<>();
        // The sign of the drag along the wall picks the search direction. If no change set is
        // found, nothing is applied.
        if (vDir.dotProduct(vWDir) > 0) {
            // move forward
            if (!findOffsetChangeSeg(pWall.m_lstInnerSeg, false, nIndex, true,
                    vDir, lstNode))
                return false;
        } else {
            if (!findOffsetChangeSeg(pWall.m_lstInnerSeg, false, nIndex, false,
                    vDir, lstNode))
                return false;
        }

        for (int i = 0; i < lstNode.size(); i++)
            lstNode.get(i).applyModify();

        pWall.DecideSegPos(lstNode);
        pWall.genSegDisplay(this);

        return true;
    }

    boolean moveColumn(Point3d po, Point3d pn) {
        GMWall pWall;
        Point3d po1 = new Point3d();
        Point3d pn1 = new Point3d();
        //judge if move on a wall

        pWall = m_pCurColumn.m_pParWall;
        if (pWall != null) {
            GGeFunc.ProjectToLine(po, pWall.m_ptStart, pWall.m_ptEnd, po1);
            GGeFunc.ProjectToLine(pn, pWall.m_ptStart, pWall.m_ptEnd, pn1);

            Vector3d vDir = pn1.SubPoint(po1);
            Vector3d vExtDir = pWall.GetToCellVec(m_pExtRoom);
            // The column reference point is pushed into the wall line by half the column width
            // plus half the wall width along the to-cell vector, so the hit test uses the wall's
            // segs.
            Point3d ptPos = m_pCurColumn.m_ptPosition.plus(vExtDir.scale(m_pCurColumn.m_dWidth / 2 + pWall.m_dWidth / 2));
            GMWallInnerSeg seg = pWall.getColumnHitSeg(ptPos);
            if (seg == null || seg.length() + vDir.length() < m_pCurColumn.m_dLength) {
                Vector3d vWallDir = pWall.Direct();
                if (ptPos.distanceTo(pWall.m_ptStart) < ptPos.distanceTo(pWall.m_ptEnd)) {
                    m_pCurColumn.m_ptPosition = pWall.m_ptStart.plus(vWallDir.scale(m_pCurColumn.m_dLength / 2));
                    // After snapping along the wall by half the column length, the position is
                    // moved back off the wall by the same offset.
                    m_pCurColumn.m_ptPosition.subtractSelf(vExtDir.scale(m_pCurColumn.m_dWidth / 2 + pWall.m_dWidth / 2));
                } else {
                    m_pCurColumn.m_ptPosition = pWall.m_ptEnd.subtract(vWallDir.scale(m_pCurColumn.m_dLength / 2));
                    m_pCurColumn.m_ptPosition.subtractSelf(vExtDir.scale(m_pCurColumn.m_dWidth / 2 + pWall.m_dWidth / 2));
                }
                m_pCurColumn.genPolyPt();
                pWall.genSegDisplay(this);
                return false;
            }

            Vector3d vWDir = pWall.Direct();
            //move inner seg
            int nIndex = pWall.m_lstInnerSeg.indexOf(seg);

            ArrayList<SegChangeNode> lstNode = new ArrayList<>();
            if (vDir.dotProduct(vWDir) > 0) {
                // move forward
                if (!findOffsetChangeSeg(pWall.m_lstInnerSeg, false, nIndex, true,
                        vDir, lstNode))
                    return false;
            } else {
                if (!findOffsetChangeSeg(pWall.m_lstInnerSeg, false, nIndex, false,
                        vDir, lstNode))
                    return false;
            }

            for (int i = 0; i < lstNode.size(); i++)
                lstNode.get(i).applyModify();

            pWall.DecideSegPos(lstNode);
            pWall.genSegDisplay(this);

            return true;
        } else {
            // A column without a parent wall moves by the raw drag, with no projection.
            Vector3d vDir = pn.SubPoint(po);
            m_pCurColumn.m_ptPosition.plusSelf(vDir);
            m_pCurColumn.genPolyPt();
            return true;

        }

    }

    boolean moveCorWin(Point3d po, Point3d pn) {
        Point3d po1 = new Point3d();
        Point3d pn1 = new Point3d();
        //judge if move on a wall

        if (m_pCurSeg == null)
            return false;

        GMWall pWall = m_pCurSeg.m_pWall;

        GGeFunc.ProjectToLine(po, pWall.m_ptStart, pWall.m_ptEnd, po1);
        GGeFunc.ProjectToLine(pn, pWall.m_ptStart, pWall.m_ptEnd, pn1);
        GMWallInnerSeg pSeg = pWall.getDWinHitSeg(po1);
        if (pSeg == null) {
            return false;
        }

        Vector3d vDir = pn1.SubPoint(po1);
        Point3d ptPos = m_pCurCorWin.getPointAtWall(pWall);
        if (ptPos == null)
            return false;
        Point3d ptC = m_pCurCorWin.getCornerPointAtWall(pWall);
        double dLen = pSeg.length();
        int nFlag = 8;
        // The seg grows when dragged away from the corner and shrinks toward it. Flag 8 is
        // combined with 1 or 2 depending on whether corner-to-window runs with the wall direction.
        Vector3d vWDir = (ptPos.SubPoint(ptC)).normalize();
        if (vDir.dotProduct(vWDir) > 0)
            dLen += vDir.length();
        else
            dLen -= vDir.length();

        if (vWDir.dotProduct(pWall.Direct()) > 0) {
            nFlag |= 1;
        } else
            nFlag |= 2;

        return setWallSegInnerLen(m_pCurSeg, dLen, nFlag);
    }

    /**
     * Moves a wall node by the pointer offset, dragging along walls that must stay axis-aligned.
     * Returns false and changes nothing if the move is under 1 unit or a walked wall has no far
     * node. NeedRegen must have at least one slot.
     */
    boolean moveWallNode(Point3d po, Point3d pn, Point ptOld, boolean[] NeedRegen) {
        Vector3d vDir = pn.SubPoint(po);
        if (vDir.length() < 1)
            return false;

        Vector3d vDirRef = pn.SubPoint(m_Trans.GetCoord(ptOld));
        ArrayList<Vector3d> lstOffset = new ArrayList<>();
        // The axis comes from the offset against the original screen point. For example, (300,100)
        // moves along x only, while (100,150) moves both x and y because 100 is not below 75.
        if (Math.abs(vDirRef.x) > 2 * Math.abs(vDirRef.y)) {
            //x dir
            lstOffset.add(new Vector3d(vDir.x, 0, 0));
        } else if (Math.abs(vDirRef.x) < Math.abs(vDirRef.y) / 2) {
            //y dir
            lstOffset.add(new Vector3d(0, vDir.y, 0));
        } else {
            lstOffset.add(new Vector3d(vDir.x, 0, 0));
            lstOffset.add(new Vector3d(0, vDir.y, 0));

        }
        //find affected seg node
        boolean bNeedRegen=false;
        ArrayList<ChangeNode> lstNode = new ArrayList<>();
        for (int i = 0; i < lstOffset.size(); i++) {
            vDir = lstOffset.get(i);
            boolean bNeedX = true;
            if(Math.abs(vDir.y) > 0)
                bNeedX = false;

            final Vector3d vOffset = vDir;
            ChangeNode pNode = new ChangeNode(m_pCurOn, vOffset);
            lstNode.add(pNode);

            for (int ii = 0; ii < m_pCurOn.m_lstSeg.size(); ii++) {
                GMWall pWallOrg = (GMWall) m_pCurOn.m_lstSeg.get(ii);
                GMWall pWall = pWallOrg;
                GMSegOnPt pRef = m_pCurOn;
                while (true) {
                    GMSegOnPt pOther = pWall.getOtherNode(pRef);
                    if (pOther == null)
                        return false;
                    int nSure = 0;
                    if(Math.abs(pWall.m_ptStart.x - pWall.m_ptEnd.x) < 1)
                        nSure = 2;
                    else if(Math.abs(pWall.m_ptStart.y - pWall.m_ptEnd.y) < 1)
                        nSure = 1;

                    // A wall is followed when it is flagged sure or is axis-aligned but
                    // perpendicular to the move, such as a horizontal wall during a y move.
                    // Following it shifts its far node too, so the wall keeps its axis. A parallel
                    // wall just stretches, and the walk stops there.
                    if (pWall.m_bSure || (!(nSure == 1 && bNeedX) && !(nSure == 2 && !bNeedX) && nSure != 0)) {
                        // Following a sloped wall changes seg layout beyond the touched walls, so
                        // every wall must be regenerated.
                        if(nSure == 0)
                            bNeedRegen = true;
                        //append node to list
                        ChangeNode pNode1 = new ChangeNode(pOther, vOffset);
                        lstNode.add(pNode1);
                        pWall = pOther.getOtherWall(pWall);
                        pRef = pOther;
                        // Stops at an open end, or when a closed ring leads back to the starting
                        // wall or node.
                        if (pWall == null || pWall == pWallOrg || pRef == m_pCurOn)
                            break;
                    } else
                        break;
                }

            }
        }

        //move related wall and regen seg and wwrelate
        ArrayList<GMWall> lstWall = new ArrayList<>();
        for (int i = 0; i < lstNode.size(); i++) {
            ChangeNode pNode = lstNode.get(i);
            GMSegOnPt pOn = pNode.m_pRefNode;
            pOn.m_pt.plusSelf(pNode.m_vOffset);
            for (int ii = 0; ii < pOn.m_lstSeg.size(); ii++) {
                GMWall pWall = (GMWall) pOn.m_lstSeg.get(ii);
                if (pWall.m_pStartNode == pOn) {
                    // Called before the endpoint is overwritten, so it receives the old wall end
                    // and the new node position.
                    autoMoveWallCorWin(pWall, pWall.m_ptStart, pWall.m_pStartNode.m_pt);
                    pWall.m_ptStart.set(pOn.m_pt);
                    pWall.autoMoveWallDWin(pNode.m_vOffset, false);
                    pWall.autoMoveCG(this, false);
                    // A wall touched by both of its nodes is collected once, so its inner segs are
                    // regenerated once.
                    if (lstWall.indexOf(pWall) == -1)
                        lstWall.add(pWall);
                } else if (pWall.m_pEndNode == pOn) {
                    autoMoveWallCorWin(pWall, pWall.m_ptEnd, pWall.m_pEndNode.m_pt);
                    pWall.m_ptEnd.set(pWall.m_pEndNode.m_pt);
                    pWall.autoMoveWallDWin(pNode.m_vOffset, true);
                    pWall.autoMoveCG(this, true);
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
                GMWall pWall = lstWall.get(i);
                pWall.GenInnerSeg(this);
            }
        }

        NeedRegen[0] = bNeedRegen;

        if(m_pCurRoom != null) {
            m_pCurRoom.m_lstShapePts.clear();
            m_pCurRoom.GenShapePts();
        }
        return true;
    }

    void RegenWall()
    {
        for(int i = 0; i < m_lstWall.size(); i++)
        {
            GMWall pWall = m_lstWall.get(i);
            pWall.GenInnerSeg(this);
        }
    }

    /**
     * Existing proxies are removed before new ones are created, so a wall never holds both.
     */
    void recalCorWinProxy(GMCorWin pCorWin)
    {
        //recal and reposition cor win

        removeCorWinProxy(pCorWin);

        ArrayList<GMDWin> lstDWin = new ArrayList<>();
        pCorWin.CreateCorwinProxy(lstDWin);
        m_lstDWin.addAll(lstDWin);

        BuildWWRelate();

    }



    public boolean hasBasePoint() {
        boolean bFound = false;
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            GMSegOnPt pOn = m_lstSegOnPt.get(i);
            if (pOn.m_nNodeType == 1 && pOn.m_bSure) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    /**
     * Returns the wall's own endpoint object, not a copy. Returns null when there are no walls or
     * no endpoint lies within 100000.
     */
    public Point3d FindNearWallPoint(Point3d pO) {
        Point3d pNear = null;
        double dDist = 100000;
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pWall = m_lstWall.get(i);
            double d = pWall.m_ptStart.distanceTo(pO);
            if (d < dDist) {
                dDist = d;
                pNear = pWall.m_ptStart;
            }
            d = pWall.m_ptEnd.distanceTo(pO);
            if (d < dDist) {
                dDist = d;
                pNear = pWall.m_ptEnd;
            }

        }

        return pNear;
    }

    /**
     * Windows of kind 8 are ignored, so only a door of another kind makes this true.
     */
    public boolean hasRightDwin() {
        boolean bFound = false;
        if (m_lstDWin.size() == 0) {
            return false;
        } else {

            for (int i = 0; i < m_lstDWin.size(); i++) {
                GMDWin pDWin = m_lstDWin.get(i);
                if (pDWin.m_DwKind == 8)
                    continue;
                if (pDWin.isDoor())
                    bFound = true;
            }
        }
        return bFound;
    }

    public boolean hasSureWall() {
        boolean bFound = false;
        for (int i = 0; i < m_lstWall.size(); i++) {
            if (m_lstWall.get(i).m_bSure) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * True only if every wall borders the current room on one side and every seg of the room is in
     * the wall list. Returns false with no current room.
     */
    public boolean hasOnlyRoom() {
        if (m_pCurRoom != null) {
            for (int i = 0; i < m_lstWall.size(); i++) {
                GMWall pWall = m_lstWall.get(i);
                if (pWall.m_pLCell != m_pCurRoom
                        && pWall.m_pRCell != m_pCurRoom) {
                    return false;
                }
            }

            for (int i = 0; i < m_pCurRoom.m_lstSeg.size(); i++) {
                GMWall pWall = (GMWall) m_pCurRoom.m_lstSeg.get(i);
                int n = m_lstWall.indexOf(pWall);
                if(n < 0)
                    return false;
            }
            return true;
        }

        return false;
    }

}
