/*
 * Static 2D helpers that measure a polygon given as a point list, using only x and y: area,
 * perimeter, winding direction, bounding-box size, and shape scores built on them. Most methods
 * expect a closed list whose last point repeats the first, and they loop over consecutive pairs up
 * to size-1. Area is fan-triangulated from the first point and returned divided by 1,000,000, so
 * callers that mix it with raw coordinates multiply back, as CalcRectanglity does. Rectangularity,
 * regularity and concavity work on temporary copies or rebuilt lists and leave the caller's points
 * unchanged.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class CFunction {
	/**
	 * <p>
	 * 计算面积
	 * </p>
	 * @param Points 点集（必须首尾闭合）
	 * @return 面积
	 */
	public static double CalcArea(ArrayList<Point3d> Points){
		// Sums signed triangles fanned from point 0; with a closed list the first and last
		// triangles are degenerate. Example: square (0,0),(1000,0),(1000,1000),(0,1000),(0,0)
		// gives 0+500000+500000+0 = 1,000,000, returned as 1.0.
		double tmp = 0;
		for(int i = 0;i< Points.size() - 1;i++){
			tmp += TriangleArea(Points.get(0), Points.get(i), Points.get(i+1));
		}
		// The signed sum is negative for clockwise input, so the absolute value makes the result
		// independent of winding.
		if(tmp < 0){
			tmp = -tmp;
		}
		return tmp / 1000000.0;
	}
	//===================================================================//
	public static double TriangleArea(Point3d p1,Point3d p2,Point3d p3){
		return (p1.x * p2.y + p2.x * p3.y + p3.x * p1.y - (p1.x * p3.y + p2.x * p1.y +
							p3.x * p2.y)) / 2;
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算周长
	 * </p>
	 * @param pts 点集
	 */
	public static double CalcGirth(ArrayList<Point3d> pts){
		double dGirth = 0;
		for (int i = 0;i< pts.size()-1;i++){
			dGirth += Math.sqrt(Math.pow((pts.get(i).x - pts.get(i+1).x), 2) + 
					Math.pow((pts.get(i).y - pts.get(i+1).y) , 2));
		}
		return dGirth;
	}
	//===================================================================//
	/**
	 * <p>
	 * 逆时针化
	 * </p>
	 * @param lstPt 点集（2维）
	 * @return 是否执行了逆时针化
	 */
	public static boolean counterclockwisation(ArrayList<Point3d> lstPt){
		boolean isChange = true;
		if(ClockWise(lstPt) == 1){
			Collections.reverse(lstPt);
			isChange = true;
		}
		else{
			isChange = false;
		}
		
		return isChange;
	}
	//===================================================================//
	/**
	 * <p>
	 * 顺时针判定
	 * </p>
	 * @param lstPt 点集
	 * @return 1-顺时针 |-1-逆时针|0-不确定
	 */
	public static int ClockWise(ArrayList<Point3d> lstPt){
		int count = 0;
		int n = lstPt.size();
		if (n < 3) return 0;   //不是一个多边形
		for (int i = 0; i < n; i++)
		{
			int i1 = (i + 1) % n;  //因最后返回到起点，所以会多一条边
			int i2 = (i + 2) % n;
			double z = (lstPt.get(i1).x - lstPt.get(i).x) * (lstPt.get(i2).y - lstPt.get(i1).y);
			z -= (lstPt.get(i1).y - lstPt.get(i).y) * (lstPt.get(i2).x - lstPt.get(i1).x);
			if (z < 0 ) count--;                  //右拐点
			else if(z > 0) count++;               //左拐点
		}
		if (count > 0) return -1;                 //逆时针
		else if (count < 0) return 1;             //顺时针
		else return 0;                            //不确定
	}
	//===================================================================//
	public static void getRange(ArrayList<Point3d> pts,Point3d range){
		GExtents ext = GExtents.getExtents(pts);
		range.x = ext.m_ptMax.x - ext.m_ptMin.x;
		range.y = ext.m_ptMax.y - ext.m_ptMin.y;
		range.z = ext.m_ptMax.z - ext.m_ptMin.z;
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算矩形度 0 - 1
	 * </p>
	 * @param pts 点集
	 * @return 矩形度 0 - 1
	 */
	public static double CalcRectanglity(ArrayList<Point3d> pts){
		// Deep copies, because the loop below rotates every point in place.
		ArrayList<Point3d> tmpts = new ArrayList<Point3d>();
		for(int k = 0;k<pts.size();k++){
			tmpts.add(new Point3d(pts.get(k)));
		}
		Point3d range;
		Matrix3d rotMt;
		double tmpArea = 0;
		double thisArea = 0;
		// Measures the axis-aligned box area at 0, 10, ..., 80 degrees, rotating by pi/18 about
		// the origin after each measurement, and keeps the smallest; the tmpArea < 0.001 test
		// seeds the first value.
		for(int i = 0;i<9;i++){
			range = new Point3d();
			getRange(tmpts, range);
			thisArea = range.x * range.y;
			if(thisArea < tmpArea || tmpArea < 0.001){
				tmpArea = thisArea;
			}
			rotMt = new Matrix3d();
			rotMt.setToRotation(Math.PI / 18,Point3d.kOrigin,Vector3d.kZAxis);
			for(int c = 0;c<tmpts.size();c++){
				tmpts.get(c).transformBy(rotMt);
			}
		}
		// CalcArea is rotation-invariant and scaled down by 1,000,000, so it is scaled back before
		// dividing. Example: an axis-aligned 1000 by 1000 square has its smallest box 1,000,000 at
		// 0 degrees, giving 1.0.
		return CalcArea(tmpts) * 1000000 / tmpArea;
	}
	//===================================================================//
	/**
	 * <p>
	 * 规则度,值越大越不规则。
	 * </p>
	 * @param pts 点集
	 * @return 规则度值
	 */
	public static double CalcRegularity(ArrayList<Point3d> pts){
		double dis = 0;
		int i = 0;
		int num = 0;
		double DXdis = 0;
		double DXangle = 0;
		double tmpA;
		double angle = 0;
		Point3d[] tmp3;
		Point3d tmp;
		ArrayList<Double> angleArray = new ArrayList<Double>();
		// Mean then variance of the size-1 edge lengths of the closed list.
		for(i = 0;i<pts.size() - 1;i++){
			dis += pts.get(i).distanceTo(pts.get(i + 1));
		}
		dis = dis / (pts.size() - 1);
		for(i = 0;i<pts.size() - 1;i++){
			DXdis += Math.pow(pts.get(i).distanceTo(pts.get(i + 1)) - dis, 2);
		}
		DXdis = DXdis / (pts.size() - 1);
		// Each step looks at the corner at pts[i+1]; on the last edge that corner is the repeated
		// start point, so the next neighbour wraps to pts[1].
		for(i = 0;i<pts.size() - 1;i++){
			tmp3 = new Point3d[3];
			tmp3[0] = pts.get(i);
			tmp3[1] = pts.get(i + 1);
			if(i == pts.size() - 2){
				tmp3[2] = pts.get(1);
			}
			else{
				tmp3[2] = pts.get(i + 2);
			}
			// Law of cosines gives the corner angle at tmp3[1] in radians, from 0 to pi.
			tmpA = Math.acos((tmp3[0].sqrdistanceTo(tmp3[1]) + tmp3[1].sqrdistanceTo(tmp3[2]) - tmp3[2].sqrdistanceTo(tmp3[0])) / 2 / tmp3[0].distanceTo(tmp3[1]) / tmp3[1].distanceTo(tmp3[2]));
			// Centroid of the three points, tested below against the polygon with this corner cut
			// off.
			tmp = new Point3d((tmp3[0].x + tmp3[1].x + tmp3[2].x)/3,(tmp3[0].y + tmp3[1].y + tmp3[2].y)/3,0);
			// Rebuilds the open polygon without the corner vertex and closes it again; for the
			// wrap-around corner the vertex to drop is index 0.
			ArrayList<Point3d> tmpCir = new ArrayList<Point3d>();
			tmpCir.addAll(pts);
			tmpCir.remove(tmpCir.size() - 1);
			if(i == pts.size() - 2){
				tmpCir.remove(0);
			}
			else{
				tmpCir.remove(i + 1);
			}
			tmpCir.add(tmpCir.get(0));
			// Only corners for which GGeFunc.IsPointIn returns 1 for that centroid join the angle
			// statistics.
			if(GGeFunc.IsPointIn(tmpCir, tmp,0.000001) == 1){
				angleArray.add(Double.valueOf(tmpA));
				num++;
				angle += tmpA;
			}
		}
		angle = angle / num;
		for(i = 0;i<angleArray.size();i++){
			DXangle += Math.pow(angleArray.get(i) - angle, 2);
		}
		// Combines the length variance and the angle variance as a Euclidean norm.
		return Math.sqrt(DXdis * DXdis + DXangle * DXangle);
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算细长度
	 * </p>
	 * @param pts 点集
	 * @return 细长度值
	 */
	public static double CalcStrip(ArrayList<Point3d> pts){
		GExtents ext = GExtents.getExtents(pts);
		// Bounding-box aspect ratio taken as at least 1; e.g. 4000 wide by 1000 high gives 4.
		return Math.max((ext.m_ptMax.x - ext.m_ptMin.x) / (ext.m_ptMax.y - ext.m_ptMin.y), (ext.m_ptMax.y - ext.m_ptMin.y) / (ext.m_ptMax.x - ext.m_ptMin.x));
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算圆形度（0-1） 
	 * </p>
	 * @param dArea 面积
	 * @param dGirth 周长
	 * @param dStrip 细长度
	 * @return 圆形度值
	 */
	public static double CalcCircularity(double dArea,double dGirth,double dStrip){
		// Computes 4*pi*area divided by perimeter times elongation, using the values exactly as
		// passed, so their units must match.
		return 4*Math.PI*dArea/(dGirth*dStrip);
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算凹凸度（0 - n）
	 * </p>
	 * @param pts 点集
	 * @return 凹凸点值
	 */
	public static int CalcConcave(ArrayList<Point3d> pts){
		int num = 0;
		int i = 0;
		ArrayList<Point3d> tmp3;
		Point3d tmp;
		for(i = 0;i<pts.size() - 1;i++){
			tmp3 = new ArrayList<Point3d>();
			tmp3.add(pts.get(i));
			tmp3.add(pts.get(i + 1));
			if(i == pts.size() - 2){
				tmp3.add(pts.get(1));
			}
			else{
				tmp3.add(pts.get(i + 2));
			}
			tmp = new Point3d((tmp3.get(0).x + tmp3.get(1).x + tmp3.get(2).x)/3,(tmp3.get(0).y + tmp3.get(1).y + tmp3.get(2).y)/3,0);
			ArrayList<Point3d> tmpCir = new ArrayList<Point3d>();
			tmpCir.addAll(pts);
			tmpCir.remove(tmpCir.size() - 1);
			if(i == pts.size() - 2){
				tmpCir.remove(0);
			}
			else{
				tmpCir.remove(i + 1);
			}
			tmpCir.add(tmpCir.get(0));
			if(GGeFunc.IsPointIn(tmpCir, tmp,0.000001) == 1){
				num++;
			}
		}
		return num;
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算形状重心
	 * </p>
	 * @param points 点集（首尾闭合）
	 * @return 重心
	 */
	public static Point3d CalcMedian(ArrayList<Point3d> points) {
		int i=0;
		double s=0;
		Point3d medianPtn = new Point3d(Point3d.kOrigin);
		//计算形状面积
		for(i=0;i<points.size()-1;i++)
		{
			// Signed fan area as in CalcArea but unscaled and unsigned-corrected; its sign matches
			// the cross terms below, so the division cancels the winding and works for either
			// direction.
			s += TriangleArea(points.get(0), points.get(i), points.get(i+1));
		}
		for(i=0;i<points.size()-1;i++)
		{
			// Standard polygon centroid sums: each edge adds (xi+xi+1) or (yi+yi+1) times its
			// cross term, then both are divided by 6 times the signed area; a 1000 square from the
			// origin gives (500,500).
			medianPtn.x += (points.get(i).x+points.get(i+1).x)*(points.get(i).x*points.get(i+1).y-points.get(i+1).x*points.get(i).y);
			medianPtn.y += (points.get(i).y+points.get(i+1).y)*(points.get(i).x*points.get(i+1).y-points.get(i+1).x*points.get(i).y);
		}
		medianPtn.x = medianPtn.x/(6*s);
		medianPtn.y = medianPtn.y/(6*s);
		return medianPtn;
	}
	//===================================================================//
	/** 
	 * <p>
	 * 计算m1(矩不变量)
	 * </p>
	 * 
	 * @return 形状二维矩m1
	 */
	public static double CalcM1(ArrayList<Point3d> pts){
		int i=0,j=0;
		double mu20 = 0,mu02 = 0;
		Point3d tmp_m;
		tmp_m = CalcMedian(pts);
		// A power of 0 is 1, so mu02 is size-1 times the sum over all points of squared y offsets
		// from the centroid, and mu20 is size times the sum over all but the last point of squared
		// x offsets.
		for(i=0;i<pts.size()-1;i++)
		{
			for(j=0;j<pts.size();j++)
			{
				mu02 += Math.pow((pts.get(i).x - tmp_m.x),0)*Math.pow((pts.get(j).y - tmp_m.y),2);
			}
		}
		for(i=0;i<pts.size()-1;i++)
		{
			for(j=0;j<pts.size();j++)
			{
				mu20 += Math.pow((pts.get(i).x - tmp_m.x),2)*Math.pow((pts.get(j).y - tmp_m.y),0);
			}
		}
		return mu20+mu02;
	}
	//===================================================================//
	/**
	 * <p>
	 * 计算形状是否符合直角（以p1为顶点，允许约5度误差）
	 * </p>
	 */
	public static boolean isRightAngle(Point3d p0,Point3d p1,Point3d p2) {//判断是否是直角
		// Law of cosines at p1: A and C are the sides from p1, B is the side opposite it.
		double A,B,C,cosbb;
		B=p0.distanceTo(p2);
		C=p0.distanceTo(p1);
		A=p2.distanceTo(p1);
		cosbb=(A*A+C*C-B*B)/(2*A*C);
		// A cosine within plus or minus 0.087 accepts angles from about 85 to 95 degrees; a
		// zero-length side yields an infinite or NaN cosine, which fails both tests and returns
		// false.
		if(cosbb<0.087&&cosbb>(-0.087))
			return  true;
		else 
			return  false;
		}
	//===================================================================//
 
}
