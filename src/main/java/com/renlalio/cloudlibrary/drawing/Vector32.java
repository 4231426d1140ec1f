/*
 * Mutable 3D point with double coordinates that works together with Vector3 offsets. Subtracting
 * two points gives a Vector3; plus and minus with a Vector3 return a new point, while add and
 * subtract change this one and return it. transform applies the top three rows of a row-major 4x4
 * matrix as an affine map.
 */
package com.renlalio.cloudlibrary.drawing;

public class Vector32 {

    double x, y, z;
    
    /**
     * Shared zero point, passed as the fixed point to setScale.
     */
    static final Vector32 ORIGIN = new Vector32();

    public Vector32() {
        x = 0;
        y = 0;
        z = 0;
    }

    /**
     * Reads comma-separated components. Missing ones stay 0 and extra ones are ignored, so "1.5,2"
     * gives (1.5, 2, 0).
     */
    public static Vector32 parse(String  str) {
        String[] as = str.split(",");
        Vector32 result = new Vector32();
        result.x = Utils.parseDoubleSafe(as[0]);
        if (as.length >= 2)
            result.y = Utils.parseDoubleSafe(as[1]);
        if (as.length >= 3)
            result.z = Utils.parseDoubleSafe(as[2]);
        return result;
    }

    public Vector3 minus(Vector32 other) { return new Vector3(x - other.x, y - other.y, z - other.z); }

    public Vector3 toOffset() { return new Vector3(x, y, z); }

    public double distance(Vector32 other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    public double distance2D(Vector32 other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y));
    }

    /**
     * Each axis must differ by less than 0.000001; this is a per-axis test, not a distance.
     */
    public boolean isNear(Vector32 other) {
        return (Math.abs(x - other.x) < 0.000001) && (Math.abs(y - other.y) < 0.000001) && (Math.abs(z - other.z) < 0.000001);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    
    public Vector32(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector32(Vector32 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public Vector32 plus(Vector3 other) { Vector32 result = new Vector32(x, y, z); result.x += other.x; result.y += other.y; result.z += other.z; return result; }

    public Vector32 add(Vector3 by) { x += by.x; y += by.y; z += by.z; return this; }

    public void maxWith(Vector32 other) {
        if (x < other.x) x = other.x;
        if (y < other.y) y = other.y;
        if (z < other.z) z = other.z;
    }

    public void minWith(Vector32 other) {
        if (x > other.x) x = other.x;
        if (y > other.y) y = other.y;
        if (z > other.z) z = other.z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void assign(Vector32 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public double distanceSquared(Vector32 other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public Vector32 minus(Vector3 other) { Vector32 result = new Vector32(x, y, z); result.x -= other.x; result.y -= other.y; result.z -= other.z; return result; }

    public Vector32 subtract(Vector3 by) { x -= by.x; y -= by.y; z -= by.z; return this; }

    public void transform(Matrix4x4 tr) {
        // Copying first lets every row use the old coordinates even though x and y are overwritten
        // in turn. The fourth row is never read, so there is no perspective divide.
        Vector32 vec = new Vector32(x, y, z);
        double[][] m = tr.matrix;
        x = m[0][0] * vec.x + m[0][1] * vec.y + m[0][2] * vec.z + m[0][3];
        y = m[1][0] * vec.x + m[1][1] * vec.y + m[1][2] * vec.z + m[1][3];
        z = m[2][0] * vec.x + m[2][1] * vec.y + m[2][2] * vec.z + m[2][3];
    }

    @Override
    public String toString() {
    	// No locale is given, so the six-decimal output uses the device's decimal separator,
    	// unlike the Locale.US output in Furniture.writeModel.
    	return String.format("%f,%f,%f", x, y, z);
    }

}
