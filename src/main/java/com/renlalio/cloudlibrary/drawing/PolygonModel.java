/*
 * Stores a planar polyline or polygon as 2D vertices with one bulge per vertex. Bulge i curves the
 * edge from vertex i to the next, and zero means straight; a closed flag, a height and a direction
 * vector complete the shape. getSegment turns an edge into a line or arc Segment, and length,
 * bounds, hit tests, intersections and snapping all loop over edgeCount() edges through it.
 * getOutline flattens arcs into points for the area and point-in-polygon tests. Every edit must
 * keep bulges in step with points, and insertPoint, addPoint and removePoint do this by rebuilding
 * the array.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class PolygonModel {
	  ArrayList<Vector2> points;
	  /**
	   * bulges[i] belongs to the edge leaving points[i], and for an open shape the last entry has
	   * no edge. The array can be longer than points, because PolygonModel(int count) sizes it to
	   * count while points starts empty.
	   */
	  double[] bulges;
	  boolean closed;
	  double height;
	  /**
	   * Acts as a direction rather than an offset: applyTransform compares it with +Z and adds a
	   * rotation only when the two differ. The default (0,0,1) therefore means no rotation.
	   */
	  Vector3 translation;

	  @Override
	  protected PolygonModel clone() {
		  PolygonModel ret = new PolygonModel(points.size()); 
		  for(int i=0;i<points.size();i++)
		  {
			  ret.points.add(new Vector2(points.get(i)));
		  }
		  System.arraycopy(bulges, 0, ret.bulges, 0, points.size());
		  ret.height = height;
		  ret.closed = closed;
		  ret.translation.copyFrom(translation);
		  return ret;
	  }

	  /**
	   * Starts empty with a zeroed bulge array of length count. Example: count 3 lets the first
	   * two addPoint calls write their bulge in place, and the third reallocates the array to
	   * exactly three entries.
	   */
	  public PolygonModel(int count) 
	  {    
	    startIndex=0;
	    endIndex=1;
	    points =  new ArrayList<Vector2>();
	    bulges = new double[count];
	    height = 0;
	    translation = new Vector3(0, 0, 1);
	    closed = false;
	  }
	  
	  /**
	   * Copies the whole bulge array of src, spare slots included. The direction is copied into
	   * the existing object, so a reference taken from getTranslation stays live.
	   */
	  public void copyFrom(PolygonModel src) 
	  {
	    points.clear();
	    bulges = new double[src.bulges.length];
	    for(int i=0;i<src.points.size();i++)
	    {
	    	points.add(new Vector2(src.points.get(i)));
	    }
	    System.arraycopy(src.bulges, 0, bulges, 0, src.bulges.length);
	    closed = src.closed;
	    height = src.height;
	    translation.copyFrom(src.translation);
	  }

	  /**
	   * Builds an all-straight copy from getOutline, called with 16 as the tessellation argument.
	   * The path constructor then sees the repeated closing point and sets closed.
	   */
	  PolygonModel copyOutline()
	  {
		  ArrayList<Vector32> outline = new ArrayList<Vector32>();
		  getOutline(outline,16);
		  PolygonModel ret = new PolygonModel(outline);
		  ret.setHeight(height);
		  ret.setTranslation(translation);
		  return ret;
	  }

	  /**
	   * Drops z from each point. If the last point is near the first, the shape counts as closed
	   * and that point is left out; for example, five points whose fifth returns to the first give
	   * a closed four-vertex shape. An empty path returns early and leaves points, bulges and
	   * translation null.
	   */
	  public PolygonModel(ArrayList<Vector32> path3D) 
	  {   
	    startIndex=0;
	    endIndex=1;
	    
	    int polyCount = path3D.size();   
	    if(polyCount==0)
	    {
	    	return;
	    }
	    
	    closed = false;
	    if(path3D.get(polyCount-1).isNear(path3D.get(0)))
	    {
	      closed = true;
	      polyCount--;
	    }
	    
	    points = new  ArrayList<Vector2>();
	    bulges = new double[polyCount];   
	    for(int i=0;i<polyCount;i++)
	    {
	      Vector32 p = path3D.get(i);
	      points.add(new Vector2(p.x,p.y));
	      bulges[i] = 0;
	    }
	    
	    height = 0;
	    translation = new Vector3(0, 0, 1);
	  }
	  double getHeight()
	  {
	    return height;
	  }
	  void setHeight(double height)
	  {
	    this.height = height;
	  }
	  /**
	   * Inserts a copy of pt before index and shifts later bulges up by one; an index at or past
	   * the end appends instead. Example: bulges {a,b,c} with insert at 1 and bulge x gives
	   * {a,x,b,c}.
	   */
	  boolean insertPoint(int index,Vector2 pt,double bulge)
	  {
	    if(index>=points.size())
	    {
	      addPoint(pt, bulge);
	    }
	    else
	    {
	      points.add(index,new Vector2(pt));
	      double[] oldbulge = bulges;
	      bulges = new double[points.size()];
	      if(index>0)
	      {
	        System.arraycopy(oldbulge, 0, bulges, 0, index);
	      }
	      
	      bulges[index] = bulge;
	      System.arraycopy(oldbulge, index, bulges, index+1, points.size()-index-1);
	    }
	    return true;
	  }
	  /**
	   * Uses a spare slot when the array is already longer than the new vertex count. Otherwise it
	   * grows the array to exactly that count and keeps the earlier bulges.
	   */
	  void addPoint(Vector2 pt, double bulge) 
	  {
	    points.add(new Vector2(pt));
	    
	    int cnt = points.size();
	    if(bulges.length>cnt)
	    {
	      bulges[cnt-1] = bulge;
	    }
	    else
	    {
	      double[] oldBulges = bulges;
	      bulges = new double[cnt];
	      if(cnt>1)
	      {
	        System.arraycopy(oldBulges, 0, bulges, 0, cnt-1);
	      }
	      
	      bulges[cnt-1] = bulge;
	    }
	  }
	  
	  /**
	   * A closed path ends where it starts, so the first vertex is returned.
	   */
	  Vector32 lastVertex()
	  {
	    int k = points.size()-1;
	    if(closed) 
	    {
	    	k = 0;
	    }
	    return new Vector32(points.get(k).x,points.get(k).y,height);
	  }
	  Vector32 firstVertex()
	  {
	    return new Vector32(points.get(0).x,points.get(0).y,height);
	  }
	  /**
	   * The new bulge array has exactly one entry fewer than the old vertex count. Example:
	   * {a,b,c,d} with index 2 removed gives {a,b,d}.
	   */
	  boolean removePoint(int index)
	  {
	    double[] oldBulges = bulges;
	    bulges = new double[points.size()-1];
	    if(index==0)
	    {
	      System.arraycopy(oldBulges, 1, bulges, 0, points.size()-1);
	    }
	    else
	    {
	      System.arraycopy(oldBulges, 0, bulges, 0, index);
	      System.arraycopy(oldBulges, index+1, bulges, index, points.size()-index-1);
	    }   
	    points.remove(index);
	    return true;
	  }
	  int getBulgeFlag(int edgeIndex)
	  {
	    if(bulges[edgeIndex]==0)
	    {
	      return 0;
	    }
	    else
	    {
	      return 1;
	    }
	  }
	  boolean setBulge(int edgeIndex, double bulge)
	  {
	    bulges[edgeIndex] = bulge;
	    return true;
	  }

	  /**
	   * An index outside the vertex range reports false instead of throwing.
	   */
	  public boolean hasBulgeAt(int edgeIndex, double maxDistance) {
		  if(edgeIndex<0||edgeIndex>=points.size())
		  {
			  return false;
		  }
		  double bulge = bulges[edgeIndex];
		  return bulge!=0;
	  }
	  
	  Vector3 getTranslation()
	  {
	    return translation;
	  }
	  void setTranslation(Vector3 tran)
	  {
	    translation.copyFrom(tran);
	  }
	  int pointCount()
	  {
	    return points.size();
	    
	  }
	  void setPoint(int no,Vector2 pt)
	  {
	    points.get(no).copyFrom(pt);
	    
	  }

	  /**
	   * Writes vertex no at z=0 and then applies applyTransform's matrix, which lifts it to the
	   * height and rotates it if needed. An out-of-range index returns false and leaves point
	   * unchanged.
	   */
	  boolean getPoint3D(int no,Vector32 point)
	  {
	    if(no>=0 && no< points.size())
	    {
	      Vector2 pt = points.get(no);
	      point.set(pt.x,pt.y,0);
	      Matrix4x4 matrix = new Matrix4x4();
	      applyTransform(matrix);
	      point.transform(matrix);
	      return true;
	    }
	    return false;
	  }
	  boolean getPoint(int no,Vector2 point)
	  {
	    if(no>=0 && no< points.size())
	    {
	      Vector2 pt = points.get(no);
	      point.set(pt.x,pt.y);
	      return true;
	    }
	    return false;
	  }	  
	  /**
	   * A closed shape adds the edge from the last vertex back to the first, so 4 vertices give 4
	   * edges closed and 3 open.
	   */
	  int edgeCount()
	  {
	    if(closed)
	    {
	      return points.size();
	    }
	    else
	    {
	      return points.size()-1;
	    }
	  }
	  // 平移到高度处；法向不是Z轴时再绕首点旋转
	  void applyTransform(Matrix4x4 matrix)
	  {
	    if(points.size()==0)
	    {
	      return;
	    }
	    {
		  Matrix4x4 matrix1 = new Matrix4x4();
	      matrix.setTranslation(new Vector3(0, 0, height));
	      Vector3 from = translation;
	      Vector3 to = Vector3.UNIT_Z;
	      if(!from.almostEquals(to, 1e-6))
	      {
	        Vector32 pt = new Vector32(points.get(0).x,points.get(0).y,height);
	        Vector3 dir = from.cross(to);
	        dir.normalize();
	        // When the cross product has no length, because the direction is parallel to Z, the X
	        // axis serves as the rotation axis.
	        if(dir.length()==0)
	        {
	          dir.copyFrom(Vector3.UNIT_X);
	        }
	        double ang = from.signedAngle(to,dir);
	        matrix1.setRotationAround(ang, pt, dir);
	        matrix.copyFrom(matrix1.multiplyBy(matrix));
	      }
	    }
	  }
	  /**
	   * Works in the XY plane and keeps only x and y. A mirroring matrix flips clockwise and
	   * counterclockwise, so the sign of each bulge is flipped to match.
	   */
	  void transform(Matrix4x4 matrix)
	  {
	    boolean bIsReflection = GeometryUtils.isMirrored(matrix);
	    for(int i=0;i<points.size();i++)
	    {
	      Vector32 pt = new Vector32(points.get(i).x,points.get(i).y, 0);
	      pt.transform(matrix);
	      points.get(i).set(pt.x,pt.y);
	     
	      if(bIsReflection)
	      {
	        bulges[i] = -bulges[i];
	      }
	    }
	  }
	  /**
	   * Shifts x and y only; ptTo.z and height are untouched.
	   */
	  public void translate(Vector3 ptTo)
	  {
	    for(int i=0;i<points.size();i++)
	    {
	      Vector2 pt = points.get(i);
	      pt.x += ptTo.x;
	      pt.y += ptTo.y;
	    }
	  }

	  /**
	   * The closing edge wraps from the last vertex to vertex 0. For an open shape that edge is
	   * rejected, as is any n out of range, and seg is left unchanged. A nonzero bulge becomes an
	   * arc whose center GeometryUtils derives from the endpoints, with bulge<0 passed as the
	   * direction flag. If no center is found, the call returns false.
	   */
	  boolean getSegment(int n, Segment seg) {
		  int nPoint = points.size();
		  if(n<0||n>=nPoint||(n==nPoint-1&&!closed))
		  {
			  return false;
		  }
		  double bulge = bulges[n];
		  Vector2 p1 = points.get(n);
		  Vector2 p2 = points.get((n + 1) % nPoint);
		  if (bulge == 0) 
		  {
			  seg.setLine(
					  new Vector32(p1.x, p1.y, 0),
					  new Vector32(p2.x, p2.y, 0));
			  return true;
		  } 
		  Vector32 ptCenter = new Vector32();
		  if(GeometryUtils.arcCenterFromBulge(new Vector32(p1.x, p1.y, 0),
				  new Vector32(p2.x, p2.y, 0), bulge, ptCenter))
		  {
			  seg.setArc(new Vector32(p1.x, p1.y, 0), new Vector32(p2.x, p2.y, 0),
				  new Vector32(ptCenter.x, ptCenter.y, 0), bulge < 0);
			  return true;
		  }
		  return false;
	  }
	  final public int startIndex;
	  final public int endIndex;
	  /**
	   * Adds up line and arc lengths, so an open shape leaves out the closing edge.
	   */
	  double totalLength() 
	  {
		  int cnt = edgeCount();
		  Segment seg = new Segment();
		  double length = 0;
		  for(int i=0;i<cnt;i++)
		  {
			  getSegment(i,seg);
			  length+=seg.length();
		  }
			  
		  return length;
	  }
	  /**
	   * A negative result from polygonArea is reported as 0.
	   */
	  double area()
	  {
		  ArrayList<Vector32> outline = new ArrayList<Vector32>();
			 
		  getOutline(outline,16); 
		  double a = GeometryUtils.polygonArea(outline);
		  if(a<0)
		  {
			  a = 0;
		  }
		  return a;
	  }
	  /**
	   * Returns true as soon as any buildable edge has a point within maxDistance of pt.
	   */
	  public boolean isNearOutline(Vector32 pt, double maxDistance) 
	  {
		int cnt = edgeCount();
		Vector32 ptRet = new Vector32();
		Segment seg = new Segment();
		for(int i=0;i<cnt;i++)
		{
			if(getSegment(i, seg) && seg.nearestPoint(pt,ptRet,maxDistance))
			{
				return true;
			}
		}
		return false;
	  }
	  /**
	   * Merges each edge's bounds, arcs included, into the caller's bb. With fewer than two
	   * vertices it returns false and leaves bb untouched.
	   */
	  public boolean getBounds(BoundingBox bb) 
	  {
		  int nPoint = points.size();
		  if(nPoint<=1)
		  {
			  return false;
		  }
		  int cnt = edgeCount();
		  BoundingBox bb2 = new BoundingBox();
		  Segment seg = new Segment();
		  for(int i=0;i<cnt;i++)
		  {
			  getSegment(i,seg);
			  seg.getBounds(bb2);
			  bb.union(bb2);				  
		  }
		  return true;
	  }
	  // 计算边界框，写回 ptFrom/ptTo
	  private boolean computeBounds(Vector32 ptFrom,Vector32 ptTo) 
	  {
		  int nPoint = points.size();
		  if(nPoint<=1)
		  {
			  return false;
		  }
		  int cnt = edgeCount();
		  // Starts from a fresh box, unlike getBounds, so only this shape's edges count.
		  BoundingBox bb = new BoundingBox();
		  BoundingBox bb2 = new BoundingBox();
		  Segment seg = new Segment();
		  for(int i=0;i<cnt;i++)
		  {
			  getSegment(i,seg);
			  seg.getBounds(bb2);
			  bb.union(bb2);				  
		  }
		  ptFrom.assign(bb.min);
		  ptTo.assign(bb.max);
		  return true;
	  }      
	  
	  public void collectSegments(ArrayList<Segment> segments) 
	  {
		  int nSegment = edgeCount();
		  for(int i=0;i<nSegment;i++)
		  {
			  Segment seg = new Segment();
			  getSegment(i,seg);
			  segments.add(seg);
		  }			 
	  }

	  /**
	   * Loops over every vertex index and relies on getSegment to reject the open closing edge.
	   * n[0] gives each edge's hit count of zero to two, and a hit that pts.contains already
	   * reports is skipped.
	   */
	  boolean collectIntersections(Segment segAs, ArrayList<Vector32> pts,
			boolean skipTransform) 
	  {
		  int cnt = pointCount();
		  
		  Segment segPx = new Segment();
		  Matrix4x4 transform = new Matrix4x4();
		  if(!skipTransform)
		  {
			  applyTransform(transform);
		  }
		  for(int i=0;i<cnt;i++)
		  {
			  if(!getSegment(i,segPx))
			  {
				  continue;
			  }
			  if(!skipTransform)
			  {
				  segPx.transform(transform);
			  }
			  Vector32 pt1 = new Vector32();
			  Vector32 pt2 = new Vector32();
			  int[] n = new int[2];
			  if(segPx.intersect(segAs, pt1, pt2, n, 0))
			  {
				  if(n[0]>=1&&!pts.contains(pt1))
				  {
					  pts.add(pt1); 
				  }
				  if(n[0]>=2&&!pts.contains(pt2))
				  {
					  pts.add(pt2);
				  }
			  }
		  }
				 
		  return true;
	  }
	  boolean isClosed()
	  {
	    return closed;
	  }
	  void setClosed(boolean closed)
	  {
	    this.closed = closed;
	  }
	  /**
	   * Treats the vertex list as cyclic whatever closed says. It removes a vertex lying within
	   * 1e-6 of its predecessor, or the middle vertex of two straight edges whose unit directions
	   * match within 1e-6. After each removal, i is stepped back so the same start is tested
	   * against its new neighbours. Example: (0,0),(1,0),(2,0),(2,1) drops (1,0).
	   */
	  public void removeCollinear() 
	  {
		  for(int i=0;i<points.size();i++)
		  {
			  Vector32 p1 = new Vector32(points.get(i%points.size()).x,points.get(i%points.size()).y, 0);
			  Vector32 p2 = new Vector32(points.get((i+1)%points.size()).x,points.get((i+1)%points.size()).y, 0);
			  Vector32 p3 = new Vector32(points.get((i+2)%points.size()).x,points.get((i+2)%points.size()).y, 0);
			  if(p1.distance(p2)<1e-6)
			  {
				  removePoint((i+1)%points.size());
				  i--;
				  continue;
			  }
			  if(bulges[i]!=0)
			  {
				  continue;
			  }
			  Vector3 v1 = p2.minus(p1).normalize();
			  
			  if(bulges[(i+1)%points.size()]!=0)
			  {
				  continue;
			  }
			  Vector3 v2 = p3.minus(p2).normalize();
			  
			  if(
                              (Math.abs(v2.x-v1.x)<1e-6) &&
                              (Math.abs(v2.y-v1.y)<1e-6)
			  )
			  {
				  removePoint((i+1)%points.size());
				  i--;
			  }
		  }		  		  
	  }
	  /**
	   * Returns the closest vertex strictly within tolerance, or -1; on ties the earlier index
	   * wins.
	   */
	  public int findNearestPoint(Vector2 pt, double tolerance) 
	  {
		  int index = -1;
		  double minDistance = 9.9999999E07;
		  for(int i=0;i<points.size();i++)
		  {
			  double distance = pt.distanceTo(points.get(i));
			  if(distance<tolerance && distance<minDistance)
			  {
				  index = i;
				  minDistance = distance;
			  }
		  }
		  return index;
	  }
	  /**
	   * Moves pt onto the first edge within tolerance. It returns that edge's index, or the next
	   * vertex's index when the snapped point is also near the edge's end. Example: on an open
	   * shape with 3 edges, a point near the end of edge 1 returns 2, and near the end of edge 2
	   * also returns 2. When nothing is near, it returns -1 and pt is unchanged.
	   */
	  public int snapToOutline(Vector2 pt, double tolerance) 
	  {
		  int cnt=edgeCount();
		  Segment seg = new Segment();
		  Vector32 ptRet = new Vector32();
		  for(int i=0;i<cnt;i++)
		  {		  
			  getSegment(i, seg);
			  if(seg.nearestPoint(new Vector32(pt.x,pt.y,0), ptRet, tolerance))
			  {
				  pt.set(ptRet.x,ptRet.y);
				  if(pt.distanceTo(new Vector2(seg.end.x,seg.end.y))<tolerance)
				  {
					  if(closed)
					  {
						  return (i+1)%cnt;
					  }
					  else
					  {
						  if(i<cnt-1)
						  {
							  return i+1;
						  }
						  return i;
					  }
				  }
				  return i;
			  }
		  }
		  return -1;
	  }

	  /**
	   * Compares only edges at least two apart, so adjacent edges sharing a vertex are never
	   * tested. For a closed shape the first and last edges are adjacent and are also skipped.
	   * Example: with 4 closed edges, only pairs (0,2) and (1,3) are checked.
	   */
	  boolean hasSelfIntersection() 
	  {
		Vector32 pt1 = new Vector32();
		Vector32 pt2 = new Vector32();
		
		int segCount = edgeCount();		
		int[] n = new int[1];
    	for(int i=0;i<segCount-1;i++)
    	{    		
    		Segment subSegOfBoundary1 = new Segment();
    		Segment subSegOfBoundary2 = new Segment();
    		getSegment(i, subSegOfBoundary1);
    		
    		for(int j=i+2;j<segCount;j++)
    		{    
			  getSegment(j, subSegOfBoundary2);
    	      if(subSegOfBoundary1.intersect(subSegOfBoundary2,pt1,pt2,n,0))
			  {
    	    	  if(n[0]>0)
  			      {
  			    	  if(closed&&i==0&&j==segCount-1)
  			    	  {
  			    		  continue;
  			    	  }
  			    	  return true; 
  			      }
			  }
    		}	
    	}
	    return false;
	  }

		/**
		 * Finds a point off the outline and sets inside[0] when it lies on side 1 of the edge
		 * used. A two-vertex shape retries on its flattened copy, which helps only when an arc
		 * adds vertices.
		 */
		public boolean findIntersection(Vector2 pt, boolean[] inside,
				boolean bGetInnerPoint) 
		{
			if(points.size()<2)
	        {
	        	return false;
	        }
	        else if(points.size()==2)
	        {
	        	// 用离散后的轮廓重新计算
	        	PolygonModel polygonModel = copyOutline();
	        	if(polygonModel==null)
	        	{
	        		return false;
	        	}
	        	if(polygonModel.pointCount()<=2)
		        {
		        	return false;
		        }
	        	else
	        	{
	        		return polygonModel.findIntersection(pt, inside,bGetInnerPoint);
	        	}
	        }
	        
			// 找出最长的直线边作为起点
			Segment seg1 = new Segment();
			Segment seg2 = new Segment();
			int mark = 0;
			double d1 = 0;
			// Picks the longest straight edge, leaving out the last edge, as the place the scan
			// starts.
			for(int i=0;i<edgeCount()-1;i++)
			{
				getSegment(i, seg1);
				getSegment(i+1, seg2);
				if(!seg1.isLine)
				{
					continue;
				}
				if(seg1.length()>d1)
				{
					d1 = seg1.length();
					mark = i;
				}
			}
			Vector32 pt1 = new Vector32();
			Vector32 pt2 = new Vector32();
			Vector32 ptMid = new Vector32();
			int j = mark;
	        for(int j1=mark;j1<edgeCount()-1;j1++)
	        {
	        	getSegment(j1, seg1);
				getSegment(j1+1, seg2);
	        	if(!seg1.isLine)
	        	{
	        		continue;
	        	}
	        	Vector3 v1 = null;
	        	Vector32 ptf = null;
	        	if(!seg2.isLine)
	        	{
	        		continue;
	        	}            			

	        	if(!bGetInnerPoint)
	        	{
	        		v1 = seg1.direction().perpendicular();
	        		ptf = GeometryUtils.midpoint(seg1.start, seg1.end);
	        		double d2 = seg1.start.distance(seg1.end);
	        		// Clamps the first probe length. An edge of 8000 starts from 1000 and one of
	        		// 0.5 from 100, and the first halving then gives 500 and 50.
	        		if(d2>5000)
	        		{
	        			d2 = 1000;
	        		}
	        		if(d2<1)
	        		{
	        			d2 = 100;
	        		}
	        		// 沿边中点的垂线逐次减半步长，直到探测线段与轮廓只有一个交点；
	        		// 重试次数记在 tries 中
	        		int tries=0;
	        		do
	        		{
	        			d2 = d2/2;
	        			Vector32 pt3 = ptf.plus(v1.scale(d2));
	        			Segment segPx = new Segment(ptf, pt3);
	        			ArrayList<Vector32> pts = new ArrayList<Vector32>();
	        			// Forcing closed lets the probe also meet the closing edge of an open
	        			// shape; the old flag is restored right after.
	        			boolean wasClosed = closed;
	        			closed = true;
	        			collectIntersections(segPx,pts,true);
	        			closed = wasClosed;
	        			// The probe starts on this edge, so a single hit means it crosses no other
	        			// edge.
	        			if(pts.size()==1)
	        			{
	        				break;
	        			}
	        			tries++;
	        		}
	        		while(tries<12);

	        		// A probe found only after ten or more halvings is rejected, like one never
	        		// found.
	        		if(tries<10)
	        		{
	        			Vector32 pt3 = ptf.plus(v1.scale(d2));
	        			double tolerance = d2/50;
	        			int location = locateOnPolygon(new Vector2(pt3.x,pt3.y), tolerance);
	        			if(location==1||location==2)
	        			{
	        				pt3 = ptf.subtract(v1.scale(d2));
	        				if(locateOnPolygon(new Vector2(pt3.x,pt3.y), tolerance)==1)
	        				{
	        					// The first failure after starting past edge 0 resets the scan
	        					// once. The loop increment then resumes it at edge 1.
	        					if(j>0)
	        					{
	        						j = 0;
	        						j1 = 0;
	        					}
	        					continue;
	        				}
	        			}
	        			pt.x = pt3.x;
	        			pt.y = pt3.y;
	        			if(seg1.side(pt3)==1)
	        			{
	        				inside[0] = true;	    	        			
	        			}
	        			else
	        			{
	        				inside[0] = false;
	        			}
	        			return true;
	        		}
	        		if(j>0)
	        		{
	        			j = 0;
	        			j1 = 0;
	        		}
	        		continue;
	        	}
	        	else
	        	{
	        		// In inner mode the candidate is the middle of the two edge midpoints, beside
	        		// their shared corner.
	        		Vector32 ptf1 = GeometryUtils.midpoint(seg1.start,seg1.end);
	        		Vector32 ptf2 = GeometryUtils.midpoint(seg2.start,seg2.end);
	        		Vector32 pt3 = GeometryUtils.midpoint(ptf1,ptf2);
	        		if(locateOnPolygon(new Vector2(pt3.x,pt3.y), 1e-6)!=0)
	        		{
	        			pt.x = pt3.x;
	        			pt.y = pt3.y;
	        			if(seg1.side(pt3)==1)
	        			{
	        				inside[0] = true;	    	        			
	        			}
	        			else
	        			{
	        				inside[0] = false;
	        			}
	        			return true;
	        		}
	        		else
	        		{
	        			if(j>0)
	        			{
	        				j = 0;
	        				j1 = 0;
	        			}
	        			continue;
	        		}
	        	}
	        }
	        {
	        	// If no edge qualifies, the bounds' minimum corner is used in outer mode and its
	        	// center in inner mode. seg1 still holds the last edge read.
	        	Vector32 minPt = new Vector32();
	        	Vector32 maxPt = new Vector32();
	        	computeBounds(minPt,maxPt);
	        	if(!bGetInnerPoint)
	        	{
	        		pt.set(minPt.x,minPt.y);
	        	}
	        	else
	        	{
	        		pt.set((minPt.x+maxPt.x)/2,(minPt.y+maxPt.y)/2);
	        	}
	        }
	        if(seg1.side(new Vector32(pt.x,pt.y,0))==1)
	        {
	        	inside[0] = true;	    	        			
	        }
	        else
	        {
	        	inside[0] = false;
	        }
			return true;
		}

		/**
		 * Returns pointInPolygon's code for pt against the flattened outline; callers compare it
		 * with 0, 1 and 2.
		 */
		int locateOnPolygon(Vector2 pt, double approxDistance) 
		{ 
			ArrayList<Vector32> outline = new ArrayList<Vector32>();
			 
			  getOutline(outline,16); 
			  if(closed)
			  {
				  // 去除重复点
				  outline.remove(outline.size()-1);
			  }			  
			  return GeometryUtils.pointInPolygon(outline, new Vector32(pt.x,pt.y,0), approxDistance);
		}

		/**
		 * Checks the whole array, including spare slots and the unused last bulge of an open
		 * shape.
		 */
		boolean isStraight() 
		{

			for(int i=0;i<bulges.length;i++)
			{
				if(bulges[i]!=0)
				{
					return false;
				}
			}		  		 
			return true;
		}

		/**
		 * A straight edge contributes its start vertex. An arc edge contributes its tessellated
		 * points minus the last one, since that point is the next vertex. For a closed shape the
		 * first point is appended again unless it is already within 1e-6 of the last.
		 */
		void getOutline(ArrayList<Vector32> pts,int leastPts) 
		{
			  int nPoint = points.size();
			  if(nPoint==0)
			  {
				  return;
			  }
			  for(int i=0;i<nPoint;i++)
			  {
				  double bulge = bulges[i];
				  if (bulge == 0) 
				  {
					  pts.add(new Vector32(points.get(i%nPoint).x,points.get(i%nPoint).y,0));
				  } 
				  else 
				  {
					Segment seg = new Segment();
					getSegment(i, seg);
					ArrayList<Vector32> ptsx = new ArrayList<Vector32>();
					seg.tessellate(ptsx,leastPts);
					for(int j=0;j<ptsx.size()-1;j++)
					{
						pts.add(new Vector32(ptsx.get(j).x,ptsx.get(j).y,0));
					}					  
				  }				
			  }
			  Vector32 pt1 = pts.get(pts.size()-1);
			  Vector32 pt2 = pts.get(0);
			  if(closed&&nPoint>0
					  &&pt1.distance(pt2)>1e-6)
			  {
				  pts.add(pts.get(0));
			  }
		}	
}
