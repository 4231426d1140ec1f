package app.geometry;

import com.panoramagl.structs.b_2;

/// <summary>
/// The main base 2d vector structure
/// </summary>
public class Vector2i implements b_2<Vector2i> {
    /// <summary>
    /// x
    /// </summary>
    public int x;
    /// <summary>
    /// y
    /// </summary>
    public int y;

    /// <summary>
    /// Instance Vector2i with 0
    /// </summary>
    public Vector2i() {
        this(0, 0);
    }

    public Vector2i(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vector2i(Vector2i vector) {
        this(vector.x, vector.y);
    }

    public static Vector2i zero() {
        return new Vector2i();
    }

    public static Vector2i ofFloat(float x, float y) {
        // The casts truncate toward zero: (2.9f, -2.9f) becomes (2, -2). NaN becomes 0, and floats
        // beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        return new Vector2i((int)x, (int)y);
    }

    public static Vector2i ofInt(int x, int y) {
        return new Vector2i(x, y);
    }

    public static Vector2i copyOf(Vector2i vector) {
        return new Vector2i(vector);
    }

    /// <summary>
    /// Indicates whether all coordinates are equivalent to 0 or not
    /// </summary>
    @Override
    public boolean a() {
        return x == 0 && y == 0;
    }

    /// <summary>
    /// Indicates whether the current object is equal to another object of the same type
    /// </summary>
    /// <param name="obj">Object to compare</param>
    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof Vector2i))) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            Vector2i vector = (Vector2i) obj;
            return (this.x == vector.x && this.y == vector.y);
        }
    }

    /// <summary>
    /// Gets the clone of this instance
    /// </summary>
    @Override
    public Vector2i clone() {
        return new Vector2i(this);
    }

    /// <summary>
    /// Resets this instance
    /// </summary>
    /// <returns>Itself</returns>
    @Override
    public Vector2i reset() {
        this.x = this.y = 0;
        return this;
    }

    /// <summary>
    /// Sets coordinates data with new Float values
    /// </summary>
    public Vector2i setFloat(float x, float y) {
        // Same truncation as ofFloat: setFloat(7.99f, -0.5f) stores (7, 0). The fractional part is
        // lost, so a float set here need not read back the same.
        this.x = (int)x;
        this.y = (int)y;
        return this;
    }

    /// <summary>
    /// Sets coordinates data with new Integer values
    /// </summary>
    public Vector2i setInt(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /// <summary>
    /// Copies the coordinates of the given vector
    /// </summary>
    @Override
    public Vector2i b(Vector2i vector) {
        // Copies into this instance and returns it. A null vector throws NullPointerException
        // before either field changes.
        this.x = vector.x;
        this.y = vector.y;
        return this;
    }
}
