/*
 * Mutable 3D point used by the drawing geometry. It offers Vector3d arithmetic in copying forms
 * (plus, subtract) and in-place forms (plusSelf, subtractSelf), an affine transform by a Matrix3d,
 * 2D and 3D distances, and component-wise min and max. toString writes a comma-separated text form
 * that parsePoint reads back.
 */
package com.renlalio.cloudlibrary.drawing;

public class Point3d {
	double x,y,z;
	/**
	 * Shared instance. Because Point3d is mutable, calling set or any Self method on it changes it
	 * for every user.
	 */
	static final Point3d kOrigin = new Point3d();
	public Point3d(){x=0;y=0;z=0;}
	public Point3d(double _x, double _y, double _z) {
		this.x = _x;
		this.y = _y;
		this.z = _z;
	}

	public Point3d(Point3d ptS) {
		this.x = ptS.x;
		this.y = ptS.y;
		this.z = ptS.z;
	}


	public void set(double _x, double _y, double _z)
	{
		this.x = _x;
		this.y = _y;
		this.z = _z;
	}
	
	public boolean equals(Point3d obj)
	{
		return (Math.abs(this.x - obj.x) < 1E-6
				&& Math.abs(this.y- obj.y)<1E-6
				&& Math.abs(this.z - obj.z)<1E-6); 
	}
	
	public Vector3d asVector3d(){
		return new Vector3d(x,y,z);
	}
	/**
	 * The copy holds the old coordinates, so y and z are computed from the untransformed x. Only
	 * the top three matrix rows are used, with column 3 as the translation. For example, an
	 * identity matrix with entry[0][3] = 5 moves (1,2,3) to (6,2,3).
	 */
	public void transformBy(Matrix3d matrix) {     
		Point3d pt= new Point3d(x,y,z);
		x= matrix.entry[0][0]*pt.x +matrix.entry[0][1]*pt.y + matrix.entry[0][2]*pt.z + matrix.entry[0][3];
		y= matrix.entry[1][0]*pt.x +matrix.entry[1][1]*pt.y + matrix.entry[1][2]*pt.z + matrix.entry[1][3];
		z= matrix.entry[2][0]*pt.x +matrix.entry[2][1]*pt.y + matrix.entry[2][2]*pt.z + matrix.entry[2][3];
	}
	public Point3d subtract(Vector3d scale){
		Point3d pt= new Point3d(x,y,z);
		pt.x = pt.x - scale.x;
		pt.y = pt.y - scale.y;
		pt.z = pt.z - scale.z;
		return pt;
	}
	public Point3d subtractSelf(Vector3d scale){
		this.x -= scale.x;
		this.y -= scale.y;
		this.z -= scale.z;
		return this;
	}
	public Point3d plus(Vector3d scale){
		Point3d pt= new Point3d(x,y,z);
		pt.x = pt.x + scale.x;
		pt.y = pt.y + scale.y;
		pt.z = pt.z + scale.z;
		return pt;
	}
	public Point3d plusSelf(Vector3d scale){
		this.x += scale.x;
		this.y += scale.y;
		this.z += scale.z;
		return this;
	}
	/**
	 * Returns the vector that points from pt to this point.
	 */
	public  Vector3d SubPoint(Point3d pt){
		return new Vector3d(x-pt.x,y-pt.y,z-pt.z);
	}


	public void set(Point3d plus) {
		this.x = plus.x;
		this.y = plus.y;
		this.z = plus.z;
	}

	@Override
	public String toString(){
			// Locale.ROOT keeps the decimal separator a dot, so the commas stay unambiguous for
			// parsePoint.
			return String.format(java.util.Locale.ROOT, "%f,%f,%f",x,y,z);
	}

	/**
	 * A missing y or z stays 0, so "3,4" gives (3,4,0). Fields past the third are ignored.
	 */
	public static Point3d parsePoint(String s) {
		String strs[] = s.split(",");
		Point3d pt = new Point3d();
		pt.x = DrawUtil.getDoubleFromString(strs[0]);
		if(strs.length>=2) {
			pt.y = DrawUtil.getDoubleFromString(strs[1]);
		}
		if(strs.length>=3) {
			pt.z = DrawUtil.getDoubleFromString(strs[2]);
		}
		return pt;
	}

	/**
	 * Squared distance lets points be compared by distance without taking a square root.
	 */
	public double sqrdistanceTo(Point3d Pt){
		return ((x-Pt.x)*(x-Pt.x)+(y-Pt.y)*(y-Pt.y)+(z-Pt.z)*(z-Pt.z));
	}
	/**
	 * Ignores z, which the hit tests in PathMaps rely on when they compare screen points.
	 */
	public double distanceTo2D(Point3d Pt){/*2D distance calculated*/
		return Math.sqrt((x-Pt.x)*(x-Pt.x)+(y-Pt.y)*(y-Pt.y));
		}
	public double distanceTo(Point3d Pt){
		return Math.sqrt((x-Pt.x)*(x-Pt.x)+(y-Pt.y)*(y-Pt.y)+(z-Pt.z)*(z-Pt.z));
	}
	public double getX(){	return x;}
	public double getY(){	return y;}
	public double getZ(){	return z;}
	/**
	 * ptmin and ptmax fold p into this point one component at a time. Running both over a set of
	 * points, starting from copies of one of them, leaves the two corners of its bounding box.
	 */
	public void ptmin(Point3d p){
		if(this.x>p.x){this.x=p.x;}
		if(this.y>p.y){this.y=p.y;}
		if(this.z>p.z){this.z=p.z;}
	}
	public void ptmax(Point3d p){
		if(this.x<p.x){this.x=p.x;}
		if(this.y<p.y){this.y=p.y;}
		if(this.z<p.z){this.z=p.z;}
	}
}
