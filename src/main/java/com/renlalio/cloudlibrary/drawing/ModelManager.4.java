package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;

import java.util.ArrayList;

public class ModelManager {
    public ArrayList<GMWall> m_lstWall = null;
    ArrayList<GMSegOnPt> m_lstSegOnPt = null;
    public ArrayList<GMDWin> m_lstDWin = null;
    ArrayList<GMCorWin> m_lstCorWin=null;
    GMDWin m_pCurDWin = null;
    public GMRoom m_pCurRoom = null;
    GMColu m_pCurColumn = null;
    GMRoom m_pExtRoom = null;
    TransformCoord m_Trans = null;
    DrawRoomActivity drawer=null;
    int m_nHitType=10;
    ArrayList<GMFurn> m_lstFurn=new ArrayList<GMFurn>();
    int m_nWorkMode=0;
    GInfo m_pCurInfo=null;

    private void DrawDWin(GMDWin pDWin,MemDrawDC view)
    {
        // kind 8 is not drawn
        if(pDWin.m_DwKind==8) return;
        double angle=Vector3d.kYAxis.angleTo(pDWin.m_Direction, Vector3d.kZAxis);
        Matrix3d mt0=new Matrix3d(),mt=new Matrix3d(),mt1=new Matrix3d(),mt2=new Matrix3d();
        mt0.setToRotation(angle, Vector3d.kZAxis);
        // Symbols are drawn in a frame from x=-450 to 450, so this scales them to the real opening
        // width; a width of 1800 gives a factor of 2.
        mt.setToScaling(pDWin.m_dWidth/900,1,1,Point3d.kOrigin);
        mt1.setToTranslation(pDWin.m_ptPosition.asVector3d());
        if(pDWin.m_nLeftOrRight==1)
            mt2.setToReflection(Vector3d.kYAxis);

        // The product applies the matrices from right to left: reflection first, then width
        // scaling, rotation and translation, so every symbol below is drawn in a frame 900 wide
        // centred on the origin.
        Matrix3d mat=mt1.postMultBy(mt0.postMultBy(mt.postMultBy(mt2)));
        int nColor=Color.rgb(0, 0, 255);

        if(m_nWorkMode==2)
            nColor=Color.rgb(128, 128, 128);

        if(!pDWin.m_bSurePar)
            nColor=Color.rgb(105,0,255);
        else if (pDWin.m_nSurePos==0)
            nColor=Color.rgb(0,105,255);
        else
            nColor=Color.rgb(0,0,255);

        // The selected opening is red whatever state colour was chosen above.
        if(pDWin==m_pCurDWin)
            nColor=Color.rgb(255, 0, 0);
        if(pDWin.m_DwKind!=0&&pDWin.m_DwKind!=8)
        {
            // Kind 6 is built from real sizes rather than through mat. It has an inner ring of 12
            // points and an outer ring of 10, laid out with the wall along X and then rotated
            // about the opening position.
            if(pDWin.m_DwKind==6)
            {
                Point3d[] ptInside=new Point3d[13];
                Point3d[] ptOutside=new Point3d[11];


                Vector3d vWallDir=new Vector3d(1, 0, 0);
                Vector3d vExt=new Vector3d(0, 1, 0);

                double dSpace=20;

                double dThick=60;
                double dAng= pDWin.m_dAngle;
                double dInLen=0;


                Point3d ptStart=pDWin.m_ptPosition.subtract(vWallDir.scale(pDWin.m_dWidth/2));
                Point3d ptEnd=pDWin.m_ptPosition.plus(vWallDir.scale(pDWin.m_dWidth/2));

                // Flattened so the rotation below works in the XY plane only.
                ptEnd.z=0;ptStart.z=0;

                // inner outline
                ptInside[0]=ptStart.subtract(vExt.scale(pDWin.m_pWall.m_dWidth/2+dInLen));
                ptInside[11]=ptEnd.subtract(vExt.scale(pDWin.m_pWall.m_dWidth/2+dInLen));

                ptInside[1]=ptStart.plus(vExt.scale(pDWin.m_pWall.m_dWidth/2));
                ptInside[10]=ptEnd.plus(vExt.scale(pDWin.m_pWall.m_dWidth/2));

                ptInside[2]=new Point3d();
                GGeFunc.Zpolar(ptInside[1], dAng, dSpace, ptInside[2]);

                ptInside[9]=new Point3d();
                GGeFunc.Zpolar(ptInside[10], Math.PI-dAng, dSpace, ptInside[9]);

                // Length along the slanted side that covers the opening thickness, e.g. thickness
                // 120 at 30 degrees gives 240. dAng must not be 0 or pi, or the sine is zero.
                double dLenIn=pDWin.m_dThick/Math.sin(dAng);

                ptInside[3]=new Point3d();
                GGeFunc.Zpolar(ptInside[1], dAng, dLenIn-dSpace, ptInside[3]);
                ptInside[4]=new Point3d();
                GGeFunc.Zpolar(ptInside[1], dAng, dLenIn, ptInside[4]);
                ptInside[5]=ptInside[4].plus(vWallDir.scale(dSpace));

                ptInside[8]=new Point3d();
                GGeFunc.Zpolar(ptInside[10], Math.PI-dAng, dLenIn-dSpace, ptInside[8]);
                ptInside[7]=new Point3d();
                GGeFunc.Zpolar(ptInside[10], Math.PI-dAng, dLenIn, ptInside[7]);
                ptInside[6]=ptInside[7].subtract(vWallDir.scale(dSpace));
                // outer outline
                double dLenOut;

                dLenOut=dThick/Math.sin(dAng);

                ptOutside[0]=ptInside[1].subtract(vWallDir.scale(dLenOut));
                ptOutside[9]=ptInside[10].plus(vWallDir.scale(dLenOut));

                // dLenOut is reused as a distance along the slanted edge from ptOutside[0]; with
                // dThick 60 at 90 degrees it goes from 60 to 20.
                dLenOut=dSpace+Math.cos(dAng)*dLenOut;

                ptOutside[1]=new Point3d();
                GGeFunc.Zpolar(ptOutside[0], dAng, dLenOut, ptOutside[1]);

                ptOutside[8]=new Point3d();
                GGeFunc.Zpolar(ptOutside[9], Math.PI-dAng, dLenOut, ptOutside[8]);

                ptOutside[2]=new Point3d();
                GGeFunc.Zpolar(ptOutside[0], dAng, dLenOut+dLenIn-2*dSpace, ptOutside[2]);
                ptOutside[7]=new Point3d();
                GGeFunc.Zpolar(ptOutside[9], Math.PI-dAng, dLenOut+dLenIn-2*dSpace, ptOutside[7]);

                ptOutside[4]=ptInside[5].plus(vExt.scale(dThick));
                ptOutside[5]=ptInside[6].plus(vExt.scale(dThick));

                // Corner allowance for a band of thickness dThick turning by dAng; at 90 degrees
                // it is 60*tan(45°)=60.
                double dLen=dThick*Math.tan(dAng/2);
                ptOutside[3]=new Point3d();
                GGeFunc.Zpolar(ptOutside[0], dAng, dLenOut+dLenIn-dSpace+dLen, ptOutside[3]);
                ptOutside[6]=new Point3d();
                GGeFunc.Zpolar(ptOutside[9], Math.PI-dAng, dLenOut+dLenIn-dSpace+dLen, ptOutside[6]);

                Matrix3d mat1 =new Matrix3d();
                double dA=Vector3d.kYAxis.angleTo(pDWin.m_Direction, Vector3d.kZAxis);
                mat1.setToRotation(dA, new Point3d(pDWin.m_ptPosition.x,pDWin.m_ptPosition.y, 0), Vector3d.kZAxis);

                int i;
                for(i=0;i<12;i++)
                    ptInside[i].transformBy(mat1);

                for(i=0;i<10;i++)
                    ptOutside[i].transformBy(mat1);


                // The closing point is the same object as point 0, so it is set only after the
                // transform loops; setting it earlier would transform point 0 twice.
                ptInside[12]=ptInside[0];
                // Same as above: the outer ring is closed only after its transform.
                ptOutside[10]=ptOutside[0];

                for(i=0;i<12;i++)
                {
                    view.DrawLine(ptInside[i].x, ptInside[i].y, ptInside[i+1].x, ptInside[i+1].y, nColor,4);
                }
                for(i=0;i<10;i++)
                {
                    view.DrawLine(ptOutside[i].x, ptOutside[i].y, ptOutside[i+1].x, ptOutside[i+1].y, nColor,4);
                }
            }
            else if(pDWin.m_DwKind==1)
            {
                Point3d[] pt=new Point3d[2];
                pt[0]=new Point3d(-410.0,0.0,0.0);
                pt[1]=new Point3d(-410.0, 900.0, 0.0);
                for (int i=0;i<2;i++)
                    pt[i].transformBy(mat);

                GSSeg seg=new GSSeg(new Point3d(450.0, 0.0, 0.0), new Point3d(-450.0, 900.0, 0.0), new Point3d(-450.0, 0.0, 0.0),false);
                ArrayList<Point3d> lstPts=new ArrayList<Point3d>();
                seg.GetSplitPoints(lstPts,32);
                for (int i=0;i<lstPts.size();i++)
                    lstPts.get(i).transformBy(mat);
                view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,80);
                // Joins consecutive arc samples; with fewer than two samples nothing is drawn.
                for (int i=0;i<lstPts.size()-1;i++)
                    view.DrawLine(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i+1).x, lstPts.get(i+1).y, nColor,4);

            }
            else if(pDWin.m_DwKind==2)
            {
                Point3d[] pt=new Point3d[4];
                pt[0] =new Point3d(-420.0,0.0,0.0);
                pt[1]=new Point3d(-420.0,450.0,0.0);
                pt[2] =new Point3d(420.0,0.0,0.0);
                pt[3]=new Point3d(420.0, 450.0, 0.0);
                for(int i=0;i<4;i++)
                    pt[i].transformBy(mat);

                GSSeg seg=new GSSeg(Point3d.kOrigin,new Point3d(-450.0,450.0,0.0), new Point3d(-450.0, 0.0, 0.0),false);
                ArrayList<Point3d> lstPts=new ArrayList<Point3d>();
                ArrayList<Point3d> lstPts1=new ArrayList<Point3d>();
                seg.GetSplitPoints(lstPts,32);
                for (int i=0;i<lstPts.size();i++)
                    lstPts.get(i).transformBy(mat);

                GSSeg seg1=new GSSeg(new Point3d(450,450,0),  Point3d.kOrigin,new Point3d(450,0,0),false);
                seg1.GetSplitPoints(lstPts1,32);
                for (int i=0;i<lstPts1.size();i++)
                    lstPts1.get(i).transformBy(mat);

                view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,60);
                view.DrawLine(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,60);
                for (int i=0;i<lstPts.size()-1;i++)
                    view.DrawLine(lstPts.get(i).x, lstPts.get(i).y, lstPts.get(i+1).x, lstPts.get(i+1).y, nColor,4);
                for (int i=0;i<lstPts1.size()-1;i++)
                    view.DrawLine(lstPts1.get(i).x, lstPts1.get(i).y, lstPts1.get(i+1).x, lstPts1.get(i+1).y, nColor,4);
            }
            else if(pDWin.m_DwKind==3)
            {
                Point3d[] pt={new Point3d(-450.0,25.0,0.0), new Point3d(0.0,25.0,0.0),
                        new Point3d(0.0,-25.0,0.0), new Point3d(450.0,-25.0,0.0)};

                for(int i=0;i<4;i++)
                    pt[i].transformBy(mat);

                view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,50);
                view.DrawLine(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,50);
            }
            else if(pDWin.m_DwKind==4)
            {
                Point3d[] pt={new Point3d(-450.0,0.0,0.0), new Point3d(-360.0,50.0,0.0),
                        new Point3d(-180.0,-50.0,0.0), new Point3d(0.0,50.0,0.0),
                        new Point3d(180.0,-50.0,0.0), new Point3d(360.0,50.0,0.0), new Point3d(450.0,0.0,0.0)};
                for(int i=0;i<7;i++)
                    pt[i].transformBy(mat);
                for(int i=0;i<6;i++)
                    view.DrawLine(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
            }
            else if(pDWin.m_DwKind==5)
            {
                Point3d[] pt={new Point3d(-450.0,25.0,0.0), new Point3d(-225.0,25.0,0.0),
                        new Point3d(-225.0,-25.0,0.0), new Point3d(225.0,-25.0,0.0),
                        new Point3d(225.0,25.0,0.0), new Point3d(450.0,25.0,0.0)};
                for(int i=0;i<6;i++)
                    pt[i].transformBy(mat);
                view.DrawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, nColor,50);
                view.DrawLine(pt[2].x, pt[2].y, pt[3].x, pt[3].y, nColor,50);
                view.DrawLine(pt[4].x, pt[4].y, pt[5].x, pt[5].y, nColor,50);
            }
            else if(pDWin.m_DwKind==7)
            {
                Point3d[] pt=new Point3d[4];
                for(int i=0;i<2;i++)
                {
                    // Two lines, one on each face of the wall.
                    pt[i*2]   =new Point3d(-450,-pDWin.m_pWall.m_dWidth/2+i*pDWin.m_pWall.m_dWidth,0.0);
                    pt[i*2+1]=new Point3d(450,-pDWin.m_pWall.m_dWidth/2+i*pDWin.m_pWall.m_dWidth,0.0);
                }
                for(int i=0;i<4;i++)
                    pt[i].transformBy(mat);

                for(int i=0;i<4;i+=2)
                    view.DrawLine(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
            }
            else
                System.out.print("\u6ca1\u6709\u5904\u7406\u7684\u95e8\u7a97\u7c7b\u578b!");
        }
        else
        {
            Point3d[] pt=new Point3d[8];
            for(int i=0;i<4;i++)
            {
                // Four lines split the wall thickness into thirds; a 240 wide wall gives lines at
                // y=-120, -40, 40 and 120.
                pt[i*2]   =new Point3d(-450,-pDWin.m_pWall.m_dWidth/2+i*pDWin.m_pWall.m_dWidth/3,0.0);
                pt[i*2+1]=new Point3d(450,-pDWin.m_pWall.m_dWidth/2+i*pDWin.m_pWall.m_dWidth/3,0.0);
            }
            for(int i=0;i<8;i++)
                pt[i].transformBy(mat);

            for(int i=0;i<8;i+=2)
                view.DrawLine(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, nColor,4);
        }

        // The wall dimension is shown only for the selected opening, and only in work mode 1.
        if(pDWin==m_pCurDWin&&m_nWorkMode==1)
            DrawWallDimension(pDWin.m_pWall,view,false);
        if(m_nWorkMode==1||m_nWorkMode==3)
            DrawUtil.drawThumInfo(pDWin.m_lstInfo, m_Trans,view, m_pCurInfo);
        if(m_nWorkMode==2)
        {
            Point3d pt=new Point3d(pDWin.m_ptPosition);
            pt.z=0;
            // In work mode 2 only openings whose parameters are not confirmed get a state marker.
            if(!pDWin.m_bSurePar)
                DrawUtil.drawState(pt, false, pDWin==m_pCurDWin, this.m_Trans, view,drawer);
        }
    }

    private void DrawColumn(GMColu pColu,MemDrawDC view)
    {
        int nLen=pColu.m_lstPts.size();
        if(nLen==0)
        {
            pColu.genPolyPt();
        }
        double[] pts=new double[nLen*2];
        for(int i=0;i<nLen;i++)
        {
            pts[2*i]=pColu.m_lstPts.get(i).x;
            pts[2*i+1]=pColu.m_lstPts.get(i).y;
        }

        int nColor=Preference.g_nColorColuNormal;
        if(!pColu.m_bSurePar)
            nColor=Preference.g_nColorColuDraftPar;
        else if(pColu.m_nSurePos==0)
            nColor=Preference.g_nColorColuDraftPos;

        // The current column overrides the state colour. In work modes 1 and 2 it also shows the
        // dimension of the wall found at its position, if one is found.
        if(pColu==m_pCurColumn)
        {
            nColor=Preference.g_nColorColuCurrent;
            if(m_nWorkMode==2||m_nWorkMode==1)
            {
                Point3d ptOn=new Point3d();
                GMWall pWall=DrawUtil.DWinPtFindWall(m_lstWall, pColu.m_ptPosition, ptOn);
                if(pWall!=null)
                    DrawWallDimension(pWall,view,false);
            }
        }
        view.DrawPolyline(pts, nLen, nColor, 1);
        if(m_nWorkMode==1||m_nWorkMode==3)
            DrawUtil.drawThumInfo(pColu.m_lstInfo, m_Trans, view, m_pCurInfo);
        if(m_nWorkMode==2)
        {
            Point3d pt=new Point3d(pColu.m_ptPosition);
            if(!pColu.m_bSurePar)
                DrawUtil.drawState(pt, pColu.m_bSurePar, pColu==m_pCurColumn, m_Trans, view,drawer);
        }
    }

    /**
     * Requires m_pCurRoom to be set and every entry of its m_lstSeg to be a GMWall. Each wall's
     * segment is taken as seen from that room and added to ext.
     */
    void getInnerExtents(GExtents ext)
    {
        for(int i=0;i< m_pCurRoom.m_lstSeg.size();i++)
        {
            GMWall pWall=(GMWall) m_pCurRoom.m_lstSeg.get(i);
            GSSeg seg=new GSSeg();
            pWall.GetToCellSeg(m_pCurRoom,seg);
            seg.getExtents(ext);
        }
    }

    /**
     * Adds to ext without resetting it, and always returns true. Only type-1 nodes count toward
     * the threshold of 4.
     */
    boolean GetExtents(GExtents ext,boolean bCalDWin)
    {
        int nCal=0;
        for(int i=0;i<m_lstSegOnPt.size();i++)
        {
            GMSegOnPt pOn= m_lstSegOnPt.get(i);
            if(pOn.m_nNodeType==1)
            {
                ext.addPoint(pOn.m_pt);
                nCal++;
            }
        }

        // fewer than 4 such nodes: use the extents of all walls instead
        if(nCal<4)
        {
            for(int i=0;i<m_lstWall.size();i++)
            {
                GMWall pWall=(GMWall)m_lstWall.get(i);
                pWall.getExtents(ext);
            }
        }
        else if(bCalDWin)
        {
            for(int i=0;i<m_lstDWin.size();i++)
            {
                GMDWin pDWin=m_lstDWin.get(i);
                pDWin.getExtents(ext);
            }
            for(int i=0;i<m_lstCorWin.size();i++)
            {
                GMCorWin pC=m_lstCorWin.get(i);
                pC.getExtents(ext);
            }
            for(int i=0;i<m_lstFurn.size();i++)
            {
                GMFurn pFurn=m_lstFurn.get(i);
                // Furniture without extents is skipped.
                if(pFurn.m_ext!=null)
                {
                    ext.addPoint(pFurn.m_ext.m_ptMin);
                    ext.addPoint(pFurn.m_ext.m_ptMax);
                }
            }
        }

        return true;
    }

    /**
     * Each end of the wall joins an existing type-1 node within 120 of it, or starts a new node.
     * Both ends run the same steps.
     */
    private void InsAndSortSeg(GMWall pSeg)
    {
        for(int i=0;i<2;i++)
        {
            Point3d pt=(i==0?pSeg.m_ptStart:pSeg.m_ptEnd);
            GMSegOnPt pSort=FindWPNode(pt,120.0,1);
            if(pSort!=null)
                pSort.InsertSeg(pSeg, 120.0);
            else
            {
                pt=(i==0?pSeg.m_ptStart:pSeg.m_ptEnd);
                pSort=new GMSegOnPt(pt,1);
                pSort.InsertSeg(pSeg, 120.0);
                m_lstSegOnPt.add(pSort);
            }
            // A node becomes sure once any sure wall joins it, and nothing here clears that flag.
            if(pSeg.m_bSure)
                pSort.m_bSure = true;
        }
    }

    private void GenerateWallPts(GMWall pWall,ArrayList<GMWallInnerSeg> lstDisplayPt,boolean bGenDWin)
    {
        // Without openings the whole wall is one display segment, with m_nSure 2 when the wall is
        // sure.
        if(!bGenDWin)
        {
            GMWallInnerSeg seg=new GMWallInnerSeg(pWall.m_ptStart, pWall.m_ptEnd, pWall);
            if(pWall.m_bSure)
                seg.m_nSure=2;
            lstDisplayPt.add(seg);
        }
        else
        {
            pWall.getInnerSegs(lstDisplayPt,this);
        }
    }

    /**
     * Returns null unless both sides of the wall are rooms. Of the two, the room that is not
     * m_pExtRoom is used.
     */
    private NearWallResult GetWallNear(GMWall pWall)
    {
        NearWallResult result=null;
        if(pWall.m_pRCell!=null&& pWall.m_pLCell!=null)
        {
            if(pWall.m_pRCell instanceof GMRoom && pWall.m_pLCell instanceof GMRoom)
            {
                result=new NearWallResult();
                if(pWall.m_pLCell==m_pExtRoom)
                    result.pRoom=(GMRoom) pWall.m_pRCell;
                else
                    result.pRoom=(GMRoom) pWall.m_pLCell;
                GMSegOnPt pOn=pWall.m_pStartNode;
                // pNS is the first other wall at the start node that borders the same room; if
                // several do, list order decides. It stays null when none does.
                for(int i=0;i<pOn.m_lstSeg.size();i++)
                {
                    GMWall pW=(GMWall) pOn.m_lstSeg.get(i);
                    if(pW!=pWall&&(pW.m_pLCell==result.pRoom||pW.m_pRCell==result.pRoom))
                    {
                        result.pNS=pW;
                        break;
                    }
                }
                pOn=pWall.m_pEndNode;
                // Same search at the end node, giving pNE.
                for(int i=0;i<pOn.m_lstSeg.size();i++)
                {
                    GMWall pW=(GMWall) pOn.m_lstSeg.get(i);
                    if(pW!=pWall&&(pW.m_pLCell==result.pRoom||pW.m_pRCell==result.pRoom))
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
        return m_nHitType==14;
    }

    boolean hitIsFurn() {
        return m_nHitType==19;
    }
    boolean hitIsOther()
    {
        // Type 19 counts as both furniture and other.
        return (m_nHitType==12||m_nHitType==13||m_nHitType==15
                ||m_nHitType==16||m_nHitType==17||m_nHitType==19);
    }
    boolean hitIsInfo()
    {
        return (m_nHitType==18);
    }
    boolean hitIsNone()
    {
        return m_nHitType==10;
    }
}
