package com.renlalio.cloudlibrary.drawing;
import android.view.View;

import java.util.ArrayList;

public class ModelManager {
    ArrayList<GMColu> m_lstColumn;
    ArrayList<GMCorWin> m_lstCorWin;
    public ArrayList<GMDWin> m_lstDWin;
    ArrayList<GMGirder> m_lstGirder;
    ArrayList<GMSegOnPt> m_lstSegOnPt;
    public ArrayList<GMWall> m_lstWall;
    public GMRoom m_pCurRoom;
    public GMSegOnPt m_pCurOn = null;
    GMWall m_pCurWall = null;
    GMDWin m_pCurDWin = null;
    GMColu m_pCurColumn = null;
    GMCorWin m_pCurCorWin = null;
    GMGirder m_pCurGirder = null;
    GMWallInnerSeg m_pCurSeg = null;
    GMFurn m_pCurFurn = null;
    GMRoom m_pExtRoom = null;
    TransformCoord m_Trans = null;
    int m_nHitType = 10;
    Point3d m_ptHit = new Point3d();
    int m_nRoomType = 0;
    ArrayList<GInfo> m_lstInfo = new ArrayList<>();
    ArrayList<GMFurn> m_lstFurn = new ArrayList<>();
    GInfo m_pCurInfo = null;

    /**
     * Order matters here: doors and windows are dropped from the list directly, but corner
     * windows, columns and girders go through their delete methods, which work on the m_pCur*
     * selection, so each one is made current first. Those selections are left pointing at the last
     * item removed.
     */
    public void deleteCurWall() {
        if (this.m_pCurWall != null) {
            this.m_lstWall.remove(this.m_pCurWall);
            int i;
            // Every cascade loop runs backwards because items are removed from the list being
            // scanned; a forward index would skip the element after each removal.
            for (i = this.m_lstDWin.size() - 1; i >= 0; i--) {
                GMDWin pDWin = this.m_lstDWin.get(i);
                if (pDWin.m_pWall == this.m_pCurWall) {
                    this.m_lstDWin.remove(i);
                }
            }
            for (i = this.m_lstCorWin.size() - 1; i >= 0; i--) {
                GMCorWin pCor = this.m_lstCorWin.get(i);
                Point3d pt1 = new Point3d();
                Point3d pt2 = new Point3d();
                if (pCor.IsCorWinOnWall(this.m_pCurWall, pt1, pt2)) {
                    this.m_pCurCorWin = pCor;
                    deleteCurCorWin();
                }
            }
            for (i = this.m_lstColumn.size() - 1; i >= 0; i--) {
                GMColu pColu = this.m_lstColumn.get(i);
                if (pColu.m_pParWall == this.m_pCurWall) {
                    this.m_pCurColumn = pColu;
                    deleteCurColu();
                }
            }
            for (i = this.m_lstGirder.size() - 1; i >= 0; i--) {
                GMGirder pGirder = this.m_lstGirder.get(i);
                if (pGirder.m_pParWall1 == this.m_pCurWall || pGirder.m_pParWall2 == this.m_pCurWall) {
                    this.m_pCurGirder = pGirder;
                    deleteCurGirder();
                }
            }
        }
    }

    void deleteCurGirder() {
        this.m_lstGirder.remove(this.m_pCurGirder);
    }

    /**
     * Returns null in two cases: an existing column near ptOn was moved there instead, or the wall
     * has no inner segment at the probe point. ptOn itself may be shifted in place by the fit
     * below, so the caller's point can change.
     */
    public GMColu insertColumn(Point3d ptOn, GMWall pWall) {
        for (int i = 0; i < this.m_lstColumn.size(); i++) {
            GMColu pColu = this.m_lstColumn.get(i);
            Point3d pt1 = new Point3d();
            Point3d pt2 = new Point3d();
            if (!(pColu == null || pColu.m_pParWall == null)) {
                pColu.GetSidePoint(pColu.m_pParWall, pt1, pt2);
                // Near means either side point is closer than half the column length plus 201. For
                // a 400-long column that is 401.
                if ((pt1.distanceTo(ptOn) < (pColu.m_dLength / 2.0d) + 201.0d) || (pt2.distanceTo(ptOn) < (pColu.m_dLength / 2.0d) + 201.0d)) {
                    // This stores the caller's Point3d object itself, unlike the set() used for a
                    // new column.
                    pColu.m_ptPosition = ptOn;
                    return null;
                }
            }
        }
        Vector3d vDir = pWall.GetToCellVec(this.m_pExtRoom);
        // The probe point is 100 beyond the wall's half width in the room-facing direction. For a
        // 240-wide wall it is 220 from ptOn.
        Point3d ptOnWall = ptOn.plus(vDir.scale(100.0d + (pWall.m_dWidth / 2.0d)));
        GMWallInnerSeg pSeg = pWall.getWallHitSeg(ptOnWall);
        if (pSeg == null) {
            return null;
        }
        Vector3d vDirWall = pWall.Direct();
        Vector3d vOffset = new Vector3d();
        GSSeg segOn = new GSSeg(ptOn.plus(vDirWall.scale(200.0d)), ptOn.subtract(vDirWall.scale(200.0d)));
        segOn.offset(vDir.scale(100.0d));
        GMWallInnerSeg segInner = new GMWallInnerSeg(pSeg);
        segInner.offset(vDir.scale(-pWall.m_dWidth / 2.0d));
        ArrayList<GMWallInnerSeg> lstSeg = new ArrayList<>();
        lstSeg.add(segInner);
        if (GGeFunc.fitSegToSeg(segOn, segInner, lstSeg, vOffset)) {
            ptOn.plusSelf(vOffset);
        }
        // New columns always get the fixed size 200 by 400, type 0, and are aligned with the wall.
        GMColu pColu = new GMColu();
        pColu.m_ptPosition.set(ptOn);
        pColu.m_dWidth = 200.0d;
        pColu.m_dLength = 400.0d;
        pColu.m_nType = 0;
        pColu.m_vecDir.set(vDirWall);
        pColu.m_pParWall = pWall;
        pColu.genPolyPt();
        pWall.clearDWinPosFlag();
        this.m_lstColumn.add(pColu);
        return pColu;
    }

    /**
     * Any value other than 1 becomes 1, and 1 becomes 0.
     */
    public void modifyLeftOrRight() {
        int z = 1;
        if (this.m_pCurDWin != null) {
            GMDWin gMDWin = this.m_pCurDWin;
            if (this.m_pCurDWin.m_nLeftOrRight == 1) {
                z = 0;
            }
            gMDWin.m_nLeftOrRight = z;
        }
    }

    public void modifyInOut() {
        int z = 1;
        if (this.m_pCurDWin != null) {
            // Reversing the direction also flips the left/right flag, in the same way as
            // modifyLeftOrRight.
            this.m_pCurDWin.m_Direction.set(this.m_pCurDWin.m_Direction.negate());
            GMDWin gMDWin = this.m_pCurDWin;
            if (this.m_pCurDWin.m_nLeftOrRight == 1) {
                z = 0;
            }
            gMDWin.m_nLeftOrRight = z;
        }
    }

    /**
     * The door or window leaves the global list even if no wall holds it. Only the first wall
     * found is updated: its position flags are cleared, its list re-sorted and its inner segments
     * rebuilt.
     */
    public void deleteCurDWin() {
        if (this.m_pCurDWin != null) {
            this.m_lstDWin.remove(this.m_pCurDWin);
            for (int i = 0; i < this.m_lstWall.size(); i++) {
                GMWall pWall = this.m_lstWall.get(i);
                if (pWall.m_lstDWin.remove(this.m_pCurDWin)) {
                    pWall.clearDWinPosFlag();
                    pWall.SortDWin();
                    pWall.GenInnerSeg(this);
                    return;
                }
            }
        }
    }

    public void deleteCurFurn() {
        if (this.m_pCurFurn != null) {
            this.m_lstFurn.remove(this.m_pCurFurn);
            // All selections are cleared, not just the furniture.
            resetHit();
        }
    }

    public void deleteCurColu() {
        if (this.m_pCurColumn != null) {
            this.m_lstColumn.remove(this.m_pCurColumn);
            if (this.m_pCurColumn.m_pParWall != null) {
                this.m_pCurColumn.m_pParWall.clearDWinPosFlag();
                // The parent wall's inner segments are rebuilt so the gap left by the column is
                // reflected.
                this.m_pCurColumn.m_pParWall.GenInnerSeg(this);
            }
        }
    }

    public void resetHit() {
        // Returns the hit type to the same value 10 the field starts with.
        this.m_nHitType = 10;
        this.m_pCurDWin = null;
        this.m_pCurColumn = null;
        this.m_pCurWall = null;
        this.m_pCurCorWin = null;
        this.m_pCurGirder = null;
        this.m_pCurOn = null;
        this.m_pCurSeg = null;
        this.m_pCurFurn = null;
        this.m_pCurInfo = null;
        this.m_ptHit.set(0.0d, 0.0d, 0.0d);
        for (int i = 0; i < this.m_lstSegOnPt.size(); i++) {
            GMSegOnPt pOn = this.m_lstSegOnPt.get(i);
            // Type-1 nodes that were marked sure lose the mark unless a sure wall still backs
            // them.
            if (pOn.m_nNodeType == 1 && pOn.m_bSure && !pOn.hasSureWall()) {
                pOn.m_bSure = false;
            }
        }
    }

    public GInfo addHitInfo(String sInfo, int nType, Point3d pt) {
        GInfo pInfo = new GInfo(nType, sInfo, pt);
        this.m_lstInfo.add(pInfo);
        return pInfo;
    }

    /**
     * Appends a type-4 node for every info point without setting the info's m_pRef, unlike
     * collectInfoNodes. Calling it twice adds duplicate nodes.
     */
    public void collectOtherNode() {
        int i;
        GMSegOnPt pOn;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            GMWall pWall = this.m_lstWall.get(i);
            for (int ii = 0; ii < pWall.m_lstInfo.size(); ii++) {
                GInfo info = pWall.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            GMDWin pDWin = this.m_lstDWin.get(i);
            for (int ii = 0; ii < pDWin.m_lstInfo.size(); ii++) {
                GInfo info = pDWin.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            GMColu pColu = this.m_lstColumn.get(i);
            for (int ii = 0; ii < pColu.m_lstInfo.size(); ii++) {
                GInfo info = pColu.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            GMCorWin pColu = this.m_lstCorWin.get(i);
            for (int ii = 0; ii < pColu.m_lstInfo.size(); ii++) {
                GInfo info = pColu.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            GMGirder pGirder = this.m_lstGirder.get(i);
            for (int ii = 0; ii < pGirder.m_lstInfo.size(); ii++) {
                GInfo info = pGirder.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            GMFurn pFurn = this.m_lstFurn.get(i);
            for (int ii = 0; ii < pFurn.m_lstInfo.size(); ii++) {
                GInfo info = pFurn.m_lstInfo.get(ii);
                pOn = new GMSegOnPt(info.m_pt, 4);
                this.m_lstSegOnPt.add(pOn);
            }
        }
        for (int ii = 0; ii < this.m_lstInfo.size(); ii++) {
            GInfo info = this.m_lstInfo.get(ii);
            pOn = new GMSegOnPt(info.m_pt, 4);
            this.m_lstSegOnPt.add(pOn);
        }
    }

    /**
     * Adds a node only if the info's m_pRef is not already in the node list.
     */
    public void addInfoNode(GInfo pInfo) {
        for (int i = 0; i < this.m_lstSegOnPt.size(); i++) {
            if (pInfo.m_pRef == this.m_lstSegOnPt.get(i)) {
                return;
            }
        }
        addOneInfo(pInfo);
    }

    /**
     * Every owner is scanned, so all matching photos are removed, not just the first. Returns true
     * if any was removed.
     */
    public boolean removeImageInfo(String sFile) {
        boolean isPhotoDelete = false;
        int i;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            if (removeInfo(sFile, this.m_lstWall.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            if (removeInfo(sFile, this.m_lstDWin.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            if (removeInfo(sFile, this.m_lstColumn.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            if (removeInfo(sFile, this.m_lstCorWin.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            if (removeInfo(sFile, this.m_lstGirder.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            if (removeInfo(sFile, this.m_lstFurn.get(i).m_lstInfo)) {
                isPhotoDelete = true;
            }
        }
        if (removeInfo(sFile, this.m_lstInfo)) {
            isPhotoDelete = true;
        }
        return isPhotoDelete;
    }

    private boolean removeInfo(String photo, ArrayList<GInfo> lstInfo) {
        boolean isPhotoDelete = false;
        int i = 0;
        while (i < lstInfo.size()) {
            GInfo pInfo = lstInfo.get(i);
            // Only type-1 infos whose text equals the file name are removed, and m_sInfo must be
            // non-null for compareTo. The info stays if no type-4 node is found within 10 of its
            // point.
            if (pInfo.m_nType == 1 && pInfo.m_sInfo.compareTo(photo) == 0) {
                GMSegOnPt pNode = FindWPNode(pInfo.m_pt, 10.0d, 4);
                if (pNode != null) {
                    this.m_lstSegOnPt.remove(pNode);
                    lstInfo.remove(pInfo);
                    // This undoes the i++ below so the element that shifted into slot i is checked
                    // next.
                    i--;
                    isPhotoDelete = true;
                }
            }
            i++;
        }
        return isPhotoDelete;
    }

    private void addOneInfo(GInfo pInfo) {
        GMSegOnPt pOn = new GMSegOnPt(pInfo.m_pt, 4);
        pInfo.m_pRef = pOn;
        this.m_lstSegOnPt.add(pOn);
    }

    void collectInfoNodes() {
        int i;
        for (i = 0; i < this.m_lstWall.size(); i++) {
            GMWall pWall = this.m_lstWall.get(i);
            for (int j = 0; j < pWall.m_lstInfo.size(); j++) {
                addOneInfo(pWall.m_lstInfo.get(j));
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            GMDWin pDWin = this.m_lstDWin.get(i);
            for (int j = 0; j < pDWin.m_lstInfo.size(); j++) {
                addOneInfo(pDWin.m_lstInfo.get(j));
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            GMColu pColu = this.m_lstColumn.get(i);
            for (int j = 0; j < pColu.m_lstInfo.size(); j++) {
                addOneInfo(pColu.m_lstInfo.get(j));
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            GMCorWin pWin = this.m_lstCorWin.get(i);
            for (int j = 0; j < pWin.m_lstInfo.size(); j++) {
                addOneInfo(pWin.m_lstInfo.get(j));
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            GMGirder pGirder = this.m_lstGirder.get(i);
            for (int j = 0; j < pGirder.m_lstInfo.size(); j++) {
                addOneInfo(pGirder.m_lstInfo.get(j));
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            GMFurn pFurn = this.m_lstFurn.get(i);
            for (int j = 0; j < pFurn.m_lstInfo.size(); j++) {
                addOneInfo(pFurn.m_lstInfo.get(j));
            }
        }
        for (int j = 0; j < this.m_lstInfo.size(); j++) {
            addOneInfo(this.m_lstInfo.get(j));
        }
    }

    boolean isDwinOnWall(GMDWin pDWin, Point3d pt) {
        Point3d ptOn = new Point3d();
        double dDist1 = pt.distanceTo(pDWin.m_pWall.m_ptStart);
        double dDist2 = pt.distanceTo(pDWin.m_pWall.m_ptEnd);
        double dDist = dDist1 < dDist2 ? dDist1 : dDist2;
        // Clearance is half the opening width, half the wall width, 5, and the cover width. For a
        // 900 opening on a 240 wall with no cover that gives 450 + 120 + 5 = 575. The point must
        // be within 60 of the wall and at least that far from both wall ends. pDWin.m_pWall must
        // be non-null.
        double dNeed = (((pDWin.m_dWidth / 2.0d) + (pDWin.m_pWall.m_dWidth / 2.0d)) + 5.0d) + pDWin.GetDWCoverWidth();
        if (pDWin.m_pWall.IsPointOn(pt, ptOn, 60.0d)) {
            if (!(dNeed <= dDist)) {
                return false;
            }
            // reject positions that overlap another door or window on the same wall
            if (pDWin.m_pWall.m_lstDWin.size() > 1) {
                Point3d pt1 = new Point3d();
                Point3d pt2 = new Point3d();
                Vector3d vec = pDWin.m_pWall.Direct();
                // Both ends of the clearance span and the centre are tested. Each neighbour's span
                // is widened by its cover width plus 10.
                Point3d pt3 = pt.subtract(vec.scale(dNeed));
                Point3d pt4 = pt.plus(vec.scale(dNeed));
                for (int i = 0; i < pDWin.m_pWall.m_lstDWin.size(); i++) {
                    GMDWin pDW1 = pDWin.m_pWall.m_lstDWin.get(i);
                    if (pDW1 != pDWin) {
                        GSSeg seg;
                        pDW1.GetSidePoint(pDW1.GetDWCoverWidth() + 10.0d, pt1, pt2);
                        seg = new GSSeg(pt1, pt2);
                        if (seg.IsPointOn(pt3, ptOn, 60.0d) || seg.IsPointOn(pt4, ptOn, 60.0d) || seg.IsPointOn(pt, ptOn, 60.0d)) {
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
     * The node leaves the list first. Then only the first owner whose info references it is
     * updated, searched in the order columns, doors/windows, corner windows, walls, girders,
     * furniture, and finally the manager's own infos.
     */
    public void removeInfoNode(GMSegOnPt pOn) {
        this.m_lstSegOnPt.remove(pOn);
        int i;
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            if (this.m_lstColumn.get(i).removeInfo(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            if (this.m_lstDWin.get(i).removeInfo(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            if (this.m_lstCorWin.get(i).removeInfo(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstWall.size(); i++) {
            if (this.m_lstWall.get(i).removeInfo(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            if (this.m_lstGirder.get(i).removeInfo(pOn)) {
                return;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            if (this.m_lstFurn.get(i).removeInfo(pOn)) {
                return;
            }
        }
        removeInfo(pOn);
    }

    GInfo findInfoByNode(GMSegOnPt pOn) {
        int i;
        GInfo info;
        for (i = 0; i < this.m_lstInfo.size(); i++) {
            GInfo pInfo = this.m_lstInfo.get(i);
            if (pInfo.m_pRef == pOn) {
                return pInfo;
            }
        }
        for (i = 0; i < this.m_lstColumn.size(); i++) {
            info = this.m_lstColumn.get(i).findInfo(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstDWin.size(); i++) {
            info = this.m_lstDWin.get(i).findInfo(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstCorWin.size(); i++) {
            info = this.m_lstCorWin.get(i).findInfo(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstWall.size(); i++) {
            info = this.m_lstWall.get(i).findInfo(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstGirder.size(); i++) {
            info = this.m_lstGirder.get(i).findInfo(pOn);
            if (info != null) {
                return info;
            }
        }
        for (i = 0; i < this.m_lstFurn.size(); i++) {
            info = this.m_lstFurn.get(i).findInfo(pOn);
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

    private GInfo findInfo(GMSegOnPt pOn) {
        for (int i = 0; i < this.m_lstInfo.size(); i++) {
            GInfo info = this.m_lstInfo.get(i);
            if (info.m_pRef == pOn) {
                return info;
            }
        }
        return null;
    }

    /**
     * Looks only at the manager's own infos and leaves the node list unchanged.
     */
    public boolean removeInfo(GMSegOnPt pOn) {
        GInfo pInfo = findInfo(pOn);
        if (pInfo == null) {
            return false;
        }
        this.m_lstInfo.remove(pInfo);
        return true;
    }

    public void zoomAll(View v) {
        GExtents ext = new GExtents();
        // Nothing changes, and the view is not redrawn, when the extents are empty.
        GetExtents(ext, true);
        if (!ext.IsEmpty()) {
            this.m_Trans.SetDrawArea(ext.m_ptMin.x, ext.m_ptMin.y, ext.m_ptMax.x, ext.m_ptMax.y, 0.7d);
            // After fitting, the view is panned vertically by 3% of the draw rectangle height.
            this.m_Trans.pan(0.0f, (float) (this.m_Trans.m_rect.height() * 0.03d));
            if (v != null) {
                v.invalidate();
            }
        }
    }

    /**
     * Returns null when there is no current room or feature generation fails. The room type is
     * narrowed to short.
     */
    public GRoomFeature generateRoomFeature() {
        if (this.m_pCurRoom == null) {
            return null;
        }
        GKocDef koc = new GKocDef(this);
        koc.m_pRoom = this.m_pCurRoom;
        koc.m_pExtRoom = this.m_pExtRoom;
        koc.CollectDWins();
        if (!koc.GenerateRoomFeatures()) {
            return null;
        }
        koc.m_feature.m_nType = (short) this.m_nRoomType;
        return koc.m_feature;
    }
}
