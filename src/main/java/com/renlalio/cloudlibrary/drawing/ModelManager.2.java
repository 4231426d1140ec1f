package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class ModelManager {

    public ArrayList<GMWall> m_lstWall;
    ArrayList<GMGirder> m_lstGirder;
    ArrayList<GMSegOnPt> m_lstSegOnPt;

    GMWall m_pCurWall = null;                 //当前激活的墙
    public GMRoom m_pCurRoom;
    GMRoom m_pExtRoom = null;

    //模型数据操作和查询

    int GetRoomNum() {
        // This only reports whether a current room is set, so the result is 0 or 1.
        return m_pCurRoom == null ? 0 : 1;
    }

    GMRoom GetRoom() {
        return m_pCurRoom;
    }

    //如果无法取得，返回null
    public GMSegOnPt FindWPNode(Point3d point, double dFuzz, int nTy) {
        // The query point takes the node's own z, so the match is a 2D distance test, inclusive of
        // dFuzz. The first match in list order wins.
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            GMSegOnPt pt = m_lstSegOnPt.get(i);
            if (pt.m_nNodeType == nTy &&
                    pt.m_pt.distanceTo(new Point3d(point.x, point.y, pt.m_pt.z)) <= dFuzz)
                return pt;
        }
        return null;
    }

    public void clearSegOnPt(int nTy) {
        // The kept nodes go into a new list instead of being removed during the loop. Their
        // relative order is unchanged.
        ArrayList<GMSegOnPt> lstPt = new ArrayList<GMSegOnPt>();
        for (int i = 0; i < m_lstSegOnPt.size(); i++) {
            GMSegOnPt pOn = m_lstSegOnPt.get(i);
            if (pOn.m_nNodeType != nTy)
                lstPt.add(pOn);
        }
        m_lstSegOnPt.clear();
        m_lstSegOnPt.addAll(lstPt);
    }

    void collectSegOnPt() {
        // Type 1 nodes are dropped before the walls are re-inserted, so calling this again does
        // not duplicate them. Nodes of other types survive.
        clearSegOnPt(1);
        for (int i = 0; i < m_lstWall.size(); i++) {
            GMWall pSeg = m_lstWall.get(i);
            InsAndSortSeg(pSeg);
        }
    }

    //获得内轮廓线各点
    //bGenDWin是否生成内部结构
    protected void GetInnerWallPts(GMWall pWall, ArrayList<Point3d> lstPts, boolean bGenDWin) {
        // Points are appended to lstPts, and index 0 and the last index are then overwritten. The
        // caller must pass an empty list, and GenWallPts must add at least one point, or get(0)
        // throws or edits another wall's point.
        if (pWall == null) return;
        // Walls bordering the current room take their end points from the room-side segment and
        // always get z = 0. Other walls keep the z of the trimmed ends.
        if (m_pCurRoom != null &&
                (pWall.m_pLCell == m_pCurRoom || pWall.m_pRCell == m_pCurRoom)) {
            GSSeg seg = new GSSeg();
            pWall.GetToCellSeg(m_pCurRoom, seg);

            pWall.GenWallPts(lstPts, bGenDWin, this);
            //用记录值修正端点
            lstPts.get(0).set(seg.m_ptStart.x, seg.m_ptStart.y, 0.);
            lstPts.get(lstPts.size() - 1).set(seg.m_ptEnd.x, seg.m_ptEnd.y, 0.);

            // Only points between the two ends are shifted. With two points or fewer, the wall is
            // just its corrected end points.
            if (lstPts.size() > 2) //如果有梁和构造柱
            {
                //朝房间方向移动墙宽的一半
                Vector3d vDir = pWall.GetToCellVec(m_pCurRoom);
                for (int i = 1; i < lstPts.size() - 1; i++) {
                    lstPts.get(i).plusSelf(vDir.scale(pWall.m_dWidth / 2.));
                }
            }
            return;
        }
        // When no neighbour result is found, the ends stay at the wall's own start and end points.
        NearWallResult result = GetWallNear(pWall);

        Point3d ptIntS = pWall.m_ptStart;
        Point3d ptIntE = pWall.m_ptEnd;
        if (result != null) {
            if (result.pNS != null)
                pWall.InIntWith(result.pNS, result.pRoom, pWall.m_ptStart, ptIntS);
            if (result.pNE != null)
                pWall.InIntWith(result.pNE, result.pRoom, pWall.m_ptEnd, ptIntE);
        }

        pWall.GenWallPts(lstPts, bGenDWin, this);

        lstPts.get(0).set(ptIntS.x, ptIntS.y, ptIntS.z);
        lstPts.get(lstPts.size() - 1).set(ptIntE.x, ptIntE.y, ptIntE.z);
    }

    void collectGirderPts(GMWall pWall, ArrayList<Point3d> lstPts) {
        //构造输出梁数据
        ArrayList<GMGirder> lstG = new ArrayList<GMGirder>();
        int i;
        for (i = 0; i < m_lstGirder.size(); i++) {
            GMGirder pGirder = m_lstGirder.get(i);
            if (pGirder.m_pParWall1 == pWall || pGirder.m_pParWall2 == pWall) {
                lstG.add(pGirder);
            }
        }
        // Girders are matched when either parent wall is this wall, so a girder between two walls
        // is collected for both.
        if (lstG.size() > 1)
            pWall.SortGirder(lstG);

        for (i = 0; i < lstG.size(); i++) {
            GMGirder pG = lstG.get(i);
            //每根梁使用各自的点对象
            Point3d pt1 = new Point3d();
            Point3d pt2 = new Point3d();
            //按梁的放置位置调整梁的位置点
            pG.getSidePoint(pWall, pt1, pt2);
            // Pairs go in right after the start point, in sorted girder order. The wall's end
            // point stays last. The list must already hold at least one point, or add(index)
            // throws.
            lstPts.add(i * 2 + 1, pt1);
            lstPts.add(i * 2 + 2, pt2);
        }
    }

    //绘制墙体尺寸线
    void DrawWallDimension(GMWall pWall, MemDrawDC view, boolean bForColumn) {
        // A wall with a single inner segment gets no dimension line.
        if (pWall.m_lstInnerSeg.size() == 1) return;

        ArrayList<Point3d> lstPts = new ArrayList<>();
        //计算墙内轮廓点
        GetInnerWallPts(pWall, lstPts, false);

        //构造输出的尺寸数据
        Vector3d vDir = pWall.GetToCellVec(m_pExtRoom);
        Point3d ptS = lstPts.get(0);
        Point3d ptE = lstPts.get(lstPts.size() - 1);
        // Both ends move half a wall width against the vector toward m_pExtRoom, so the line sits
        // on that side of the wall's inner outline.
        GDimension pDim = new GDimension(
                ptS.subtract(vDir.scale(pWall.m_dWidth / 2.)),
                ptE.subtract(vDir.scale(pWall.m_dWidth / 2.)), vDir);
        pDim.setPixlen(800., pWall.m_dWidth * 2.);
        // The dimension is highlighted only for the active wall, and never in work mode 2.
        boolean z = view.m_Man.m_nWorkMode != 2
                && pWall == m_pCurWall;
        pDim.draw(view, view.m_Trans, z);
    }

    /**
     * Coordinates are local to the opening. x runs along the wall from -m_dWidth/2 to m_dWidth/2,
     * y runs across it from -half to +half of the wall width, and z is always 0. For a 900 opening
     * in a 240 wall, the inner frame lines sit at x = ±410 and the faces at y = ±120.
     */
    ArrayList<Point3d> getDWinBasePt(GMDWin pDWin) {
        ArrayList<Point3d> lstPt = new ArrayList<>();
        double DWWidth = 40.;          //门窗构造断面宽度

        // Every kind except 6 starts with four frame points at both faces. Kind 6 puts four points
        // on the +y face and two on the -y face.
        if (pDWin.m_DwKind != 6) {
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
        } else {
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2.,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2.,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
        }
        int i;
        // Points at thirds of the wall width. For a 240 wall, y = -40 and y = 40.
        if (pDWin.m_DwKind == 1 || pDWin.m_DwKind == 2) {
            for (i = 0; i < 2; i++) {
                lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
                lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
            }
            if (pDWin.m_DwKind == 2) {
                lstPt.add(new Point3d(0, -pDWin.m_pWall.m_dWidth / 2., 0.));
                lstPt.add(new Point3d(0, pDWin.m_pWall.m_dWidth / 2., 0.));
            }
        } else if (pDWin.m_DwKind == 0 || pDWin.m_DwKind == 8) {
            for (i = 0; i < 2; i++) {
                lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
                lstPt.add(new Point3d(-DWWidth / 2.,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
            }
            lstPt.add(new Point3d(-DWWidth / 2., -pDWin.m_pWall.m_dWidth / 2., 0));
            lstPt.add(new Point3d(-DWWidth / 2., pDWin.m_pWall.m_dWidth / 2., 0));
            for (i = 0; i < 2; i++) {
                lstPt.add(new Point3d(DWWidth / 2.,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
                lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                        -pDWin.m_pWall.m_dWidth / 2. +
                                (i + 1) * pDWin.m_pWall.m_dWidth / 3., 0.));
            }
            lstPt.add(new Point3d(DWWidth / 2., -pDWin.m_pWall.m_dWidth / 2., 0));
            lstPt.add(new Point3d(DWWidth / 2., pDWin.m_pWall.m_dWidth / 2., 0));
        } else if (pDWin.m_DwKind == 3) {
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));

            lstPt.add(new Point3d(-DWWidth / 2.,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));
            lstPt.add(new Point3d(-DWWidth / 2., -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-DWWidth / 2., pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(DWWidth / 2.,
                    -pDWin.m_pWall.m_dWidth / 2. + pDWin.m_pWall.m_dWidth / 3., 0.));
            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            pDWin.m_pWall.m_dWidth / 3., 0.));

            lstPt.add(new Point3d(DWWidth / 2., -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(DWWidth / 2., pDWin.m_pWall.m_dWidth / 2., 0.));
        } else if (pDWin.m_DwKind == 4) {
            // The span inside the two frames is split into five equal parts. For width 900, (900 -
            // 80) / 5 = 164, so x steps from -410 to 410. Widths of 80 or less give a zero or
            // negative step.
            double dFanWid = (pDWin.m_dWidth - 2 * DWWidth) / 5.;

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 3 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 3 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 3 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 3 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. + DWWidth, 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 5 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 4 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + 5 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2. - DWWidth, 0.));
        } else if (pDWin.m_DwKind == 5) {
            // Four 40-wide posts and three equal panels fill the width. For 900, (900 - 160) / 3 ≈
            // 246.67, and the last point lands on 410. Widths of 160 or less give a zero or
            // negative panel.
            double dFanWid = (pDWin.m_dWidth - 4 * DWWidth) / 3.;

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + DWWidth + dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            pDWin.m_pWall.m_dWidth / 3., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + 2 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            pDWin.m_pWall.m_dWidth / 3., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + 2 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 2 * DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 3 * DWWidth + 2 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2., 0.));
            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 3 * DWWidth + 2 * dFanWid,
                    pDWin.m_pWall.m_dWidth / 2., 0.));

            lstPt.add(new Point3d(-pDWin.m_dWidth / 2. + 3 * DWWidth + 2 * dFanWid,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));

            lstPt.add(new Point3d(pDWin.m_dWidth / 2. - DWWidth,
                    -pDWin.m_pWall.m_dWidth / 2. +
                            2 * pDWin.m_pWall.m_dWidth / 3., 0.));
        }
        return lstPt;
    }

}
