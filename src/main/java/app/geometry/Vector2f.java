package app.geometry;

import com.panoramagl.structs.b_2;

/// <summary>
/// The main base 2d vector structure
/// </summary>
public class Vector2f implements b_2<Vector2f> {
    /// <summary>
    /// x
    /// </summary>
    public float x;
    /// <summary>
    /// y
    /// </summary>
    public float y;

    /// <summary>
    /// Instance Vector2f with 0
    /// </summary>
    public Vector2f() {
        this(0, 0);
    }

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2f(Vector2f vector) {
        this(vector.x, vector.y);
    }

    public static Vector2f zero() {
        return new Vector2f();
    }

    public static Vector2f of(float x, float y) {
        return new Vector2f(x, y);
    }

    public static Vector2f copyOf(Vector2f vector) {
        return new Vector2f(vector);
    }

    /// <summary>
    /// Indicates whether all coordinates are equivalent to 0 or not
    /// </summary>
    @Override
    public boolean a() {
        // Exact comparison: -0.0f counts as zero because -0.0f == 0.0f. Any NaN coordinate makes
        // this false.
        return x == 0.0f && y == 0.0f;
    }

    /// <summary>
    /// Indicates whether the current object is equal to another object of the same type
    /// </summary>
    /// <param name="obj">Object to compare</param>
    @Override
    public boolean equals(Object obj) {
        // Matches any Vector2f, subclasses included, by exact float comparison. (0, 0) equals
        // (-0.0f, 0). A vector holding NaN equals only itself as the same instance, never a copy.
        if (obj == null || (!(obj instanceof Vector2f))) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            Vector2f vector = (Vector2f) obj;
            return (this.x == vector.x && this.y == vector.y);
        }
    }

    /// <summary>
    /// Gets the clone of this instance
    /// </summary>
    @Override
    public Vector2f clone() {
        // A new instance made by the copy constructor, so later changes to either vector do not
        // reach the other.
        return new Vector2f(this);
    }

    /// <summary>
    /// Resets this instance
    /// </summary>
    /// <returns>Itself</returns>
    @Override
    public Vector2f reset() {
        this.x = this.y = 0;
        return this;
    }

    /// <summary>
    /// Sets coordinates data with new values
    /// </summary>
    public Vector2f set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /// <summary>
    /// Copies the coordinates of the given vector
    /// </summary>
    @Override
    public Vector2f b(Vector2f vector) {
        this.x = vector.x;
        this.y = vector.y;
        return this;
    }
}
