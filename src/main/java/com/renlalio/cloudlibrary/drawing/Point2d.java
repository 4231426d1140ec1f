/*
 * Mutable 2D point with double coordinates, tolerance-based equality and Euclidean distance.
 */
package com.renlalio.cloudlibrary.drawing;

public class Point2d {
	double x,y;
	Point2d(){x=0;y=0;}
	Point2d(double xx,double yy){x=xx;y=yy;}
	public Point2d(Point2d pt) {
		x = pt.x;
		y = pt.y;
	}
	void set(double nx, double ny)
	{
		x =nx;
		y =ny;
	}
	public boolean equals(Point2d obj)
	{
		// Coordinates that each differ by less than 1e-6 count as equal. The parameter type makes
		// this an overload of Object.equals, not an override.
		return (Math.abs(this.x - obj.x) < 1e-6 && Math.abs(this.y- obj.y)<1e-6); 
	}
	double distanceTo(Point2d pt){
		return Math.sqrt((x-pt.x)*(x-pt.x)+(y-pt.y)*(y-pt.y));
	}
	public void set(Point2d pt) {
		x = pt.x;
		y = pt.y;
	}
	 
}
