/*
 * A three-component double vector, used both as a direction and as a point. Most operations return
 * a new vector, while the in-place ones and transform overwrite this one. length reports 0 below a
 * small cutoff, and the angle, normalize, zero and distance checks build on that.
 */
package com.renlalio.cloudlibrary.drawing;

public class Vector3 {

    static final Vector3 UNIT_X = new Vector3(1.0, 0.0, 0.0);

    static final Vector3 UNIT_Y = new Vector3(0.0, 1.0, 0.0);

    static final Vector3 UNIT_Z = new Vector3(0.0, 0.0, 1.0);

    public double x, y, z;

    Vector3() {
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    Vector3(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    /**
     * "1.5,2" gives (1.5, 2, 0): missing components stay 0, and any past the third are ignored.
     */
    public static Vector3 parse(String codes) {
        String[] parts = codes.split(",");
        Vector3 result = new Vector3();

        result.x = DrawingHelper.parseDoubleSafe(parts[0]);
        if (parts.length >= 2)
            result.y = DrawingHelper.parseDoubleSafe(parts[1]);
        if (parts.length >= 3)
            result.z = DrawingHelper.parseDoubleSafe(parts[2]);

        return result;
    }

    /**
     * Each axis must differ by strictly less than eps.
     */
    public boolean almostEquals(Vector3 other, double eps) {
        if (Math.abs(this.x - other.x) < eps &&
                Math.abs(this.y - other.y) < eps &&
                Math.abs(this.z - other.z) < eps) {
            return true;
        }

        return false;
    }

    /**
     * Returns radians in [0, π]. A length product under 0.001 gives 0, and that includes any
     * vector whose length reports 0.
     */
    double angleTo(Vector3 rhs) {
        double divisor = this.length() * rhs.length();

        if (divisor < 0.001) // idiot proof
        {
            return 0.0;
        }

        return safeAcos(this.dot(rhs) / divisor);
    }

    /**
     * Measures from this to other around normal, in [0, 2π): UNIT_X to UNIT_Y about UNIT_Z gives
     * π/2, and about its negation gives 3π/2.
     */
    double signedAngle(Vector3 other, Vector3 normal) {
        double angle = this.angleTo(other);
        double dot0 = normal.dot(this.cross(other));

        if (dot0 < 0.) {
            return (Math.PI * 2. - angle);
        }

        return angle;
    }

    double safeAcos(double a) {
        // Clamp value to domain of acos

        if (a >= 1.0 && a < 1.00000001) return 0.0;
        // Rounding can push a cosine just past ±1. A value within 1e-8 beyond maps to 0 or π, and
        // anything farther out falls through to 0.
        if (a <= -1.0 && a > -1.00000001) return Math.PI;

        if (a > -1.0 && a < 1.0) return Math.acos(a);

        return 0.0;
    }

    public Vector3 cross(Vector3 v) {
        double v0x = this.y * v.z - this.z * v.y;
        double v1x = this.z * v.x - this.x * v.z;
        double v2x = this.x * v.y - this.y * v.x;

        return new Vector3(v0x, v1x, v2x);
    }

    public double dot(Vector3 v) {
        return (this.x * v.x + this.y * v.y + this.z * v.z);
    }

    public boolean nearlyEqual(Vector3 v) {
        return Math.abs(this.x - v.x) < 1.0E-6 &&
                Math.abs(this.y - v.y) < 1.0E-6 &&
                Math.abs(this.z - v.z) < 1.0E-6;
    }

    public boolean isZero() {
        return this.length() < 1.0E-8;
    }

    public double length() {
        double sq = this.x * this.x + this.y * this.y + this.z * this.z;

        // Squared lengths under 1e-8 mean that any vector shorter than 1e-4, such as (5e-5, 0, 0),
        // reports 0.
        if (sq < 1.0E-08) // 极小时置为0
            return 0.0;

        return Math.sqrt(sq);
    }

    public Vector3 negate() {
        return new Vector3(-this.x, -this.y, -this.z);
    }

    public Vector3 normalize() {
        double len = this.length();

        // length gives either 0 or at least 1e-4, so this tests for a reported zero and returns an
        // unscaled copy instead of dividing.
        if (len > 1.0E-8) {
            return new Vector3(this.x / len, this.y / len, this.z / len);
        } else {
            return new Vector3(this);
        }
    }

    public Vector3 perpendicular() {
        Vector3 result = new Vector3();

        // cross with unit Z, or with unit Y when nearly parallel to Z
        if (Math.abs(this.x) < 0.015625 && Math.abs(this.y) < 0.015625) {
            // When x and y are both under 0.015625 the vector lies near Z, and crossing with Z
            // would give a near-zero result. So (0.01, 0, 1) gives (1, 0, -0.01), with dot product
            // 0, while (1, 2, 3) takes the other branch and gives (-2, 1, 0).
            result.x = this.z;
            result.y = 0.;
            result.z = -this.x;
        } else {
            result.x = -this.y;
            result.y = this.x;
            result.z = 0.;
        }

        return result;
    }

    public Vector3 plus(Vector3 v) {
        Vector3 result = new Vector3(this);
        result.x = result.x + v.x;
        result.y = result.y + v.y;
        result.z = result.z + v.z;
        return result;
    }

    public Vector3 addInPlace(Vector3 v) {
        this.x = this.x + v.x;
        this.y = this.y + v.y;
        this.z = this.z + v.z;
        return this;
    }

    public Vector3 scale(double factor) {

        Vector3 result = new Vector3(this.x, this.y, this.z);
        result.x = result.x * factor;
        result.y = result.y * factor;
        result.z = result.z * factor;

        return result;
    }

    public void set(double xx, double yy, double zz) {
        this.x = xx;
        this.y = yy;
        this.z = zz;
    }

    public void copyFrom(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public double lengthSquared() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public Vector3 minus(Vector3 v) {
        Vector3 result = new Vector3(this);

        result.x = result.x - v.x;
        result.y = result.y - v.y;
        result.z = result.z - v.z;

        return result;
    }

    @Override
    public String toString() {
        // Six decimals per component, for example 1.000000,2.000000,3.000000.
        return String.format("%f,%f,%f", x, y, z);
    }

    public Vector3 subtractInPlace(Vector3 v) {
        this.x = this.x - v.x;
        this.y = this.y - v.y;
        this.z = this.z - v.z;
        return this;
    }

    Vector3 transform(Matrix4x4 matrix) {
        // Applies only the upper-left 3×3 block of the matrix, so no translation. It overwrites
        // this and also returns a separate vector holding the same values.
        Vector3 v = new Vector3(this.x, this.y, this.z);

        double x = matrix.matrix[0][0] * v.x + matrix.matrix[0][1] * v.y + matrix.matrix[0][2] * v.z;
        double y = matrix.matrix[1][0] * v.x + matrix.matrix[1][1] * v.y + matrix.matrix[1][2] * v.z;
        double z = matrix.matrix[2][0] * v.x + matrix.matrix[2][1] * v.y + matrix.matrix[2][2] * v.z;

        this.z = z;
        this.x = x;
        this.y = y;
        v.set(x, y, z);

        return v;
    }

    /** The zero vector, for code that uses Vector3 as a point. */
    static final Vector3 ORIGIN = new Vector3(0.0, 0.0, 0.0);

    public double distance(Vector3 v) {
        // Built on length, so points less than 1e-4 apart count as 0 apart.
        return this.minus(v).length();
    }

    public void assign(Vector3 v) {
        copyFrom(v);
    }
}
