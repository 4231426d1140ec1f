package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Holds the plan's drawing state: the current wall, opening, inner segment and info item.
 * m_nWorkMode picks how walls and openings are coloured and annotated; modes 1, 2 and 3 each get
 * their own handling, and any other value falls to the default branch.
 */
public class ModelManager {
    boolean m_bShowDim;
    GMWall m_pCurWall = null;
    GMDWin m_pCurDWin = null;
    GMWallInnerSeg m_pCurSeg = null;
    TransformCoord m_Trans = null;
    DrawRoomActivity drawer = null;
    ArrayList<GInfo> m_lstInfo = new ArrayList<GInfo>();
    int m_nWorkMode = 0;
    GInfo m_pCurInfo = null;

    void drawDWinNew(GMDWin pDWin, MemDrawDC view) {
        // Openings of kind 8 draw nothing here. The outline also needs the host wall's thickness,
        // so an opening without a wall is skipped.
        if (pDWin.m_DwKind == 8) return;
        if (pDWin.m_pWall == null) return;
        ModelManager man = view.m_Man;
        // Local shapes below are built centred on the opening, with X along the wall and Y across
        // it. The angle turns local Y onto m_Direction about Z.
        double angle = Vector3d.kYAxis.angleTo(pDWin.m_Direction, Vector3d.kZAxis);

        Matrix3d mt0 = new Matrix3d();
        Matrix3d mt = new Matrix3d();
        Matrix3d mt1 = new Matrix3d();
        Matrix3d mt2 = new Matrix3d();
        mt0.setToRotation(angle, Vector3d.kZAxis);
        mt1.setToTranslation(pDWin.m_ptPosition.asVector3d());
        if (pDWin.m_nLeftOrRight == 1) {
            mt2.setToReflection(Vector3d.kYAxis);
        }
        // The reflection sits innermost in the product, so a mirrored opening flips across the Y
        // axis in local space before it is rotated and moved to m_ptPosition.
        Matrix3d mat = mt1.postMultBy(mt0.postMultBy(mt.postMultBy(mt2)));
        int nColor = Preference.g_nColorDWinNormal;
        int nFillColor = Preference.g_nColorDWinCurrent;
        double DWWidth = 40;

        ArrayList<Point3d> lstBorderPt = new ArrayList<Point3d>();
        ArrayList<Point3d> lstBasePt = new ArrayList<Point3d>();
        // Kinds other than 6 draw a plain rectangle of opening width by wall thickness. Kind 6
        // draws an eight-point U: two DWWidth-wide posts plus a band reaching m_dThick past the
        // wall's positive face. For example, width 900, wall 240 and thick 300 put the inner edge
        // at y = 120 + 300 - 40 = 380.
        if (pDWin.m_DwKind != 6) {
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2, pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2, pDWin.m_pWall.m_dWidth / 2, 0));
        } else {
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2 + DWWidth, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2 + DWWidth, pDWin.m_pWall.m_dWidth / 2 + pDWin.m_dThick - DWWidth, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2 - DWWidth, pDWin.m_pWall.m_dWidth / 2 + pDWin.m_dThick - DWWidth, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2 - DWWidth, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2, -pDWin.m_pWall.m_dWidth / 2, 0));
            lstBorderPt.add(new Point3d(pDWin.m_dWidth / 2, pDWin.m_pWall.m_dWidth / 2 + pDWin.m_dThick, 0));
            lstBorderPt.add(new Point3d(-pDWin.m_dWidth / 2, pDWin.m_pWall.m_dWidth / 2 + pDWin.m_dThick, 0));
        }
        // close the outline
        lstBorderPt.add(new Point3d(lstBorderPt.get(0)));
        // Base points are consumed in pairs at the loop below, so getDWinBasePt must return an
        // even count or get(i + 1) throws.
        lstBasePt = getDWinBasePt(pDWin);
        int i = 0;
        // transformBy moves each point in place. The closing point is a separate copy, so nothing
        // is moved twice.
        for (i = 0; i < lstBorderPt.size(); i++) {
            Point3d pt = lstBorderPt.get(i);
            pt.transformBy(mat);
        }
        for (i = 0; i < lstBasePt.size(); i++) {
            Point3d pt = lstBasePt.get(i);
            pt.transformBy(mat);
        }
        view.drawPolyline(lstBorderPt, pDWin == man.m_pCurDWin ? nFillColor : nColor, 0, pDWin == man.m_pCurDWin);

        for (i = 0; i < lstBasePt.size(); i += 2) {
            view.DrawLine(lstBasePt.get(i).x, lstBasePt.get(i).y, lstBasePt.get(i + 1).x,
                    lstBasePt.get(i + 1).y, nColor, 2);
        }
        // Kind 1 is a single leaf hinged at x = -w/2 + DWWidth, drawn DWWidth thick with length w
        // - 2*DWWidth. Both arc ends lie that far from the hinge; for w = 900 that is 820.
        if (pDWin.m_DwKind == 1) {
            Point3d pt[] = new Point3d[2];
            pt[0] = new Point3d(-pDWin.m_dWidth / 2 + DWWidth, 0, 0);
            pt[1] = new Point3d(-pDWin.m_dWidth / 2 + DWWidth, pDWin.m_dWidth - 2 * DWWidth, 0);
            GSSeg seg = new GSSeg(
                    new Point3d(pDWin.m_dWidth / 2 - DWWidth, 0, 0),
                    new Point3d(-pDWin.m_dWidth / 2 + DWWidth, pDWin.m_dWidth - 2 * DWWidth, 0),
                    new Point3d(-pDWin.m_dWidth / 2 + DWWidth, 0, 0),
                    false

            );
            ArrayList<Point3d> lstPts = new ArrayList<Point3d>();
            // The arc is drawn as a polyline through its split points. Only points with a
            // successor start a line.
            seg.GetSplitPoints(lstPts, 32);
            pt[0].transformBy(mat);
            pt[1].transformBy(mat);
            for (i = 0; i < lstPts.size(); i++) {
                lstPts.get(i).transformBy(mat);
            }
            view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor, DWWidth);
            for (i = 0; i < lstPts.size(); i++) {
                if (i < lstPts.size() - 1) {
                    view.DrawLine(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i + 1).x,
                            lstPts.get(i + 1).y, nColor, 2);
                }
            }
        }
        // Kind 2 is a double leaf. Each leaf is w/2 - DWWidth long, for example 410 for w = 900,
        // and its arc ends at the local origin, the middle of the opening.
        if (pDWin.m_DwKind == 2) {
            Point3d pt[] = new Point3d[4];
            pt[0] = new Point3d(-pDWin.m_dWidth / 2 + DWWidth, 0, 0);
            pt[1] = new Point3d(-pDWin.m_dWidth / 2 + DWWidth, pDWin.m_dWidth / 2 - DWWidth, 0);
            pt[2] = new Point3d(pDWin.m_dWidth / 2 - DWWidth, 0, 0);
            pt[3] = new Point3d(pDWin.m_dWidth / 2 - DWWidth, pDWin.m_dWidth / 2 - DWWidth, 0);
            for (i = 0; i < 4; i++) {
                pt[i].transformBy(mat);
            }
            GSSeg seg = new GSSeg(
                    Point3d.kOrigin,
                    new Point3d(-pDWin.m_dWidth / 2 + DWWidth, pDWin.m_dWidth / 2 - DWWidth, 0),
                    new Point3d(-pDWin.m_dWidth / 2 + DWWidth, 0, 0),
                    false

            );
            GSSeg seg1 = new GSSeg(
                    new Point3d(pDWin.m_dWidth / 2 - DWWidth, pDWin.m_dWidth / 2 - DWWidth, 0),
                    Point3d.kOrigin,
                    new Point3d(pDWin.m_dWidth / 2 - DWWidth, 0, 0),
                    false
            );
            ArrayList<Point3d> lstPts = new ArrayList<Point3d>();
            ArrayList<Point3d> lstPts1 = new ArrayList<Point3d>();
            seg.GetSplitPoints(lstPts, 32);
            for (i = 0; i < lstPts.size(); i++) {
                lstPts.get(i).transformBy(mat);
            }
            seg1.GetSplitPoints(lstPts1, 32);
            for (i = 0; i < lstPts1.size(); i++) {
                lstPts1.get(i).transformBy(mat);
            }
            view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor, DWWidth / 2);
            view.DrawLine(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor, DWWidth / 2);
            for (i = 0; i < lstPts.size(); i++) {
                if (i < lstPts.size() - 1) {
                    view.DrawLine(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i + 1).x,
                            lstPts.get(i + 1).y, nColor, 2);
                }
            }
            for (i = 0; i < lstPts1.size(); i++) {
                if (i < lstPts1.size() - 1) {
                    view.DrawLine(lstPts1.get(i).x, lstPts1.get(i).y, lstPts1.get(i + 1).x,
                            lstPts1.get(i + 1).y, nColor, 2);
                }
            }
        }
        if (pDWin == m_pCurDWin && m_nWorkMode == 1) {
            DrawWallDimension(pDWin.m_pWall, view, false);
        }
        if (m_nWorkMode == 1 || m_nWorkMode == 3) {
            DrawUtil.drawThumInfo(pDWin.m_lstInfo, m_Trans, view, m_pCurInfo);
        }
        // In mode 2, a marker is shown only while the opening's parameters are unconfirmed. Z is
        // dropped so it sits on the plan.
        if (m_nWorkMode == 2) {
            Point3d pt = new Point3d(pDWin.m_ptPosition);
            pt.z = 0;
            if (pDWin.m_bSurePar == false) {
                DrawUtil.drawState(pt, false, pDWin == m_pCurDWin, m_Trans, view, drawer);
            }
        }
    }

    private void DrawWall(GMWall pWall, MemDrawDC view) {
        ArrayList<GMWallInnerSeg> lstDisplaySeg = new ArrayList<GMWallInnerSeg>();
        GenerateWallPts(pWall, lstDisplaySeg, true);
        // An Android stroke width of 0 draws a hairline whatever the scale.
        view.mPaint.setStrokeWidth(0);
        GMWallInnerSeg seg = null;
        int nColorSure = Preference.g_nColorWallNormal;
        int nColorNoSure = Preference.g_nColorWallDraft;
        int nColorCurrent = Preference.g_nColorWallCurrent;
        int nColor = 0;
        for (int i = 0; i < lstDisplaySeg.size(); i++) {
            seg = lstDisplaySeg.get(i);
            if (seg.m_pDim != null) {
                seg.m_pDim.setPixlen(400, pWall.m_dWidth);
            }
            if (m_nWorkMode == 2) {
                if (seg == m_pCurSeg) {
                    nColor = seg.m_nType == 0 ?
                            nColorCurrent : nColorSure;
                } else if (pWall.m_lstInnerSeg.size() == 1 && pWall.m_lstDWin.size() == 0) {
                    nColor = pWall.m_bSure ? nColorSure : nColorNoSure;
                } else {
                    if (seg.m_nSure != 0) {
                        nColor = nColorSure;
                    } else {
                        nColor = nColorNoSure;
                    }
                }
                seg.draw(view, nColor, 1,
                        seg == m_pCurSeg || (pWall.m_lstInnerSeg.size() == 1 && view.m_Man.m_pCurWall == pWall),
                        (m_bShowDim || seg.m_nSure != 1));
                Point3d pt = GGeFunc.MidPoint(seg.m_ptStart, seg.m_ptEnd);
                if (seg.m_nSure == 0) {
                    // Markers show only on unconfirmed segments of a split wall. Type 2 segments
                    // dereference m_pRefColu and type 1 segments dereference m_pRefDWin, so those
                    // references must be set for those types.
                    if (pWall.m_lstInnerSeg.size() > 1 && !(seg.m_nType == 2 &&
                            seg.m_pRefColu.m_nSurePos > 0) && !(seg.m_nType == 1 &&
                            seg.m_pRefDWin.m_bSurePar))
                        DrawUtil.drawState(pt, false, seg == m_pCurSeg, m_Trans, view, drawer);
                }
            } else if (m_nWorkMode == 1) {
                if (pWall == m_pCurWall) {
                    nColor = nColorCurrent;
                } else {
                    // Once any node is confirmed, an unconfirmed wall touching a confirmed node is
                    // drawn grey. This sets it apart from walls with no confirmed end.
                    if (sureNodeNum() == 0) {
                        nColor = pWall.m_bSure ? nColorSure : nColorNoSure;
                    } else {
                        if ((pWall.m_pStartNode != null && pWall.m_pStartNode.m_bSure)
                                || (pWall.m_pEndNode != null && pWall.m_pEndNode.m_bSure)) {
                            nColor = pWall.m_bSure ? nColorSure : Color.rgb(0x60, 0x60, 0x60);
                        } else {
                            nColor = nColorNoSure;
                        }
                    }
                }
                seg.draw(view, nColor, 1,
                        pWall == m_pCurWall && pWall.m_lstInnerSeg.size() == 1, m_bShowDim &&
                                (pWall.m_lstInnerSeg.size() == 1 || pWall == m_pCurWall));
            } else {
                if (pWall == m_pCurWall) {
                    nColor = nColorCurrent;
                } else {
                    nColor = pWall.m_bSure ? nColorSure : nColorNoSure;
                }
                seg.draw(view, nColor, 1,
                        pWall == m_pCurWall || seg == m_pCurSeg, (m_bShowDim));
            }
        }
        // Whole-wall dimensions also appear for confirmed walls in mode 2 and always for the
        // current wall.
        if (m_bShowDim || (m_nWorkMode == 2 && pWall.m_bSure) || pWall == m_pCurWall) {
            DrawWallDimension(pWall, view, false);
        }
        if (m_nWorkMode == 1 || m_nWorkMode == 3) {
            DrawUtil.drawThumInfo(pWall.m_lstInfo, m_Trans, view, m_pCurInfo);
        }
    }

}
