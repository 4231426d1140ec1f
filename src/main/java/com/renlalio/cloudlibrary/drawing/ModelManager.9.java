package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;

import java.util.ArrayList;

public class ModelManager
{
    public GMRoom m_pCurRoom = null;

    GMFurn  m_pCurFurn   = null;
    GMGirder m_pCurGirder= null;

    TransformCoord m_Trans = null;

    ArrayList<GMSegOnPt> m_lstSegOnPt;

    int     m_nHitType   = 10;
    Point3d       m_ptHit      = new Point3d();

    ArrayList<GMFurn>   m_lstFurn = new ArrayList<GMFurn>();
    ArrayList<GMatchData> m_lstMatchData   = new ArrayList<GMatchData>();
    int                 m_nCurIndex   = 0;

    public boolean moveGirder(Point3d ptOld, Point3d ptNew)
    {
        //move a line
        //pick the wall start and wall end whose girder was attached or is very near to girder
        boolean bRet = false;

        Point3d ptOld1 = new Point3d();
        Point3d ptNew1 = new Point3d();

        GMWall  pMyWall1 = m_pCurGirder.m_pParWall1;
        GMWall  pMyWall2 = m_pCurGirder.m_pParWall2;

        // Without both parent walls there is no segment to bound the move, so the girder is left
        // unchanged.
        if (pMyWall1 == null || pMyWall2 == null)
        {
            return bRet;
        }

        // Both points are projected onto wall 1's line, so the shift runs along that wall and the
        // same vector is applied at both walls.
        GGeFunc.ProjectToLine(ptOld, pMyWall1.m_ptStart, pMyWall1.m_ptEnd, ptOld1);
        GGeFunc.ProjectToLine(ptNew, pMyWall1.m_ptStart, pMyWall1.m_ptEnd, ptNew1);

        Vector3d vDir = ptNew1.SubPoint(ptOld1);

        Point3d ptCrs11 = new Point3d();
        Point3d ptCrs12 = new Point3d();

        Point3d ptCrs21 = new Point3d();
        Point3d ptCrs22 = new Point3d();

        m_pCurGirder.getSidePoint(pMyWall1, ptCrs11, ptCrs12);
        m_pCurGirder.getSidePoint(pMyWall2, ptCrs21, ptCrs22);

        Point3d ptNewCrs11 = ptCrs11.plus(vDir);
        Point3d ptNewCrs12 = ptCrs12.plus(vDir);

        Point3d ptNewCrs21 = ptCrs21.plus(vDir);
        Point3d ptNewCrs22 = ptCrs22.plus(vDir);

        GSSeg segCell1 = new GSSeg();
        GSSeg segCell2 = new GSSeg();

        pMyWall1.GetToCellSeg(m_pCurRoom, segCell1);
        pMyWall2.GetToCellSeg(m_pCurRoom, segCell2);

        boolean bPt11 = segCell1.IsPointOn(ptNewCrs11, ptOld1, 1.0);
        boolean bPt12 = segCell1.IsPointOn(ptNewCrs12, ptOld1, 1.0);

        boolean bPt21 = segCell2.IsPointOn(ptNewCrs21, ptNew1, 1.0);
        boolean bPt22 = segCell2.IsPointOn(ptNewCrs22, ptNew1, 1.0);

        // Commit the shift only if all four shifted side points stay on their walls' cell
        // segments, within a tolerance of 1.0.
        if (bPt11 && bPt12 && bPt21 && bPt22)
        {
            m_pCurGirder.m_ptStart.plusSelf(vDir);
            m_pCurGirder.m_ptEnd.plusSelf(vDir);
            bRet = true;
        }
        else
        {
            // the moved girder would leave a wall segment: snap it to the nearest segment end instead
            vDir.set(0, 0, 0);

            if (ptCrs11.distanceTo(segCell1.m_ptStart) < ptCrs12.distanceTo(segCell1.m_ptEnd))
            {
                if (bPt11 == false)
                    vDir = segCell1.m_ptStart.SubPoint(ptCrs11);
            }
            else
            {
                if (bPt12 == false)
                    vDir = segCell1.m_ptEnd.SubPoint(ptCrs12);
            }


            if (ptCrs21.distanceTo(segCell2.m_ptStart) < ptCrs22.distanceTo(segCell2.m_ptEnd))
            {
                if (bPt21 == false)
                    vDir = segCell2.m_ptStart.SubPoint(ptCrs21);
            }
            else
            {
                if (bPt22 == false)
                    vDir = segCell2.m_ptEnd.SubPoint(ptCrs22);
            }

            m_pCurGirder.m_ptStart.plusSelf(vDir);
            m_pCurGirder.m_ptEnd.plusSelf(vDir);
            bRet = true;
        }

        return bRet;
    }

    public boolean moveFurn(Point3d ptOld, Point3d ptNew)
    {
        if (m_pCurFurn == null)
        {
            return false;
        }

        boolean bRet = true;

        Vector3d vDir = ptNew.SubPoint(ptOld);

        Point3d pNearPt = new Point3d();
        double      dTol     = 200.0;

        GMWall pNearWall = m_pCurFurn.findNearWall(this.m_pCurRoom, vDir, pNearPt, dTol);
        // Free move when no wall lies within 200 along vDir or auto-near is off; otherwise the
        // furniture is snapped to the wall.
        if (pNearWall == null || m_pCurFurn.m_nAutoNear == 0)
        {
            Matrix3d mMatrix = new Matrix3d();
            mMatrix.setToTranslation(vDir);
            m_pCurFurn.transformBy(mMatrix);

            if (Math.abs(m_pCurFurn.m_dAngleBak) > 1e-5)
            {
                // rebuild the transform with the saved rotation, keeping its scale
                Matrix3d mRotation = new Matrix3d();
                mRotation.setToRotation(m_pCurFurn.m_dAngleBak, Vector3d.kZAxis);

                GGeFunc.clearMatrixAngle(m_pCurFurn.m_matTrans);

                Point3d ptScale = new Point3d();
                GGeFunc.GetMatrixScale(m_pCurFurn.m_matTrans, ptScale);
                GGeFunc.ClearMatrixScale(m_pCurFurn.m_matTrans);
                // The angle and scale have been stripped, so apply the rotation first and the
                // saved scale after it. Swapping the two post-multiplications changes the result
                // when the scale is not uniform.
                m_pCurFurn.m_matTrans.postMultBy(mRotation);
                mRotation.setToScaling(ptScale.x, ptScale.y, ptScale.z,Point3d.kOrigin);
                m_pCurFurn.m_matTrans.postMultBy(mRotation);

                m_pCurFurn.genDisplayData(false, m_Trans);
            }
            else
            {
                // A pure translation can offset the existing display data instead of regenerating
                // it.
                m_pCurFurn.offsetDisplayData(vDir);
            }
        }
        else
        {
            m_pCurFurn.closeToWall(pNearWall, pNearPt, this);
        }

        return bRet;
    }
    public void appendFurn(GMFurn pFurn)
    {
        Point ptScr = new Point();
        GExtents cellExt = new GExtents();
        GetExtents(cellExt, false);

        // A hit at the origin, or one outside the room outline, falls back to the centre of the
        // cell extents.
        if (m_ptHit.distanceTo(Point3d.kOrigin) < 0.1
                ||  GGeFunc.IsPointIn(m_pCurRoom.m_lstShapePts, m_ptHit, 10.0) == 0)
        {
            ptScr.x = (int) cellExt.centerPoint().x;
            ptScr.y = (int) cellExt.centerPoint().y;

            m_ptHit.set(ptScr.x, ptScr.y, 0.0);
        }

        pFurn.setPos(m_ptHit,  0.0);
        pFurn.genDisplayData(false, m_Trans);

        if (pFurn.m_nAutoNear != 0)
        {
            double      dTol     = 120.0;

            // The touch tolerance is in pixels, so it is converted to model units and halved. For
            // example, 40 px at pixel length 5 gives 120 + 100 = 220.
            pFurn.closeWall(this, dTol + Preference.g_iTouchTolerence * m_Trans.GetPixelLength() / 2.0);
        }

        m_lstFurn.add(pFurn);

        resetHit();

        m_pCurFurn = pFurn;
        m_ptHit.set(pFurn.m_ptPos);
        m_nHitType = 19;
    }

    public boolean hasNearWallNode()
    {
        double  dWallTol = 120.0;

        for (int i = 0; i < m_lstSegOnPt.size(); ++i)
        {
            GMSegOnPt pSegOnPt = m_lstSegOnPt.get(i);

            if (pSegOnPt.m_nNodeType != 1)
                continue;

            // j starts at i + 1, so each pair of type-1 nodes is compared once and a node is never
            // compared with itself.
            for (int j = i + 1; j < m_lstSegOnPt.size(); ++j)
            {
                GMSegOnPt pOther = m_lstSegOnPt.get(j);

                if (pOther.m_nNodeType != 1)
                    continue;

                double dDis = pSegOnPt.m_pt.distanceTo(pOther.m_pt);

                if (dDis < dWallTol)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public GMatchData currentMatchData()
    {
        // m_nCurIndex must be in range; an empty list throws.
        return m_lstMatchData.get(m_nCurIndex);
    }
}
