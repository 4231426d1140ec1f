package app.geometry;

import com.panoramagl.structs.b_2;

/// <summary>
/// The main base 3d vector structure
/// </summary>
public class Vector3f implements b_2<Vector3f> {
    /// <summary>
    /// x
    /// </summary>
    public float x;
    /// <summary>
    /// y
    /// </summary>
    public float y;
    /// <summary>
    /// z
    /// </summary>
    public float z;

    /// <summary>
    /// Instance Vector3f with 0
    /// </summary>
    public Vector3f() {
        // Assigned directly, so the fields hold 0.0f.
        this.x = this.y = this.z = 0;
    }

    /**
     * Stores the coordinates as given: of(1, 2, 3) and ofArray(new float[]{1, 2, 3})
     * both store (1, 2, 3). The copy constructor, clone() and b() keep the signs as well.
     */
    public Vector3f(float x, float y, float z) {
        // Stores the coordinates as given
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f(Vector3f vector) {
        this.x = vector.x;
        this.y = vector.y;
        this.z = vector.z;
    }

    public Vector3f(float[] coords) {
        // coords needs at least three entries, or ArrayIndexOutOfBoundsException is thrown.
        // Entries past index 2 are ignored.
        this(coords[0], coords[1], coords[2]);
    }

    public static Vector3f zero() {
        return new Vector3f();
    }

    public static Vector3f of(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    public static Vector3f copyOf(Vector3f vector) {
        return new Vector3f(vector.x, vector.y, vector.z);
    }

    public static Vector3f ofArray(float[] coords) {
        return new Vector3f(coords);
    }

    /// <summary>
    /// Indicates whether all coordinates are equivalent to 0 or not
    /// </summary>
    @Override
    public boolean a() {
        return x == 0.0f && y == 0.0f && z == 0.0f;
    }

    /// <summary>
    /// Indicates whether the current object is equal to another object of the same type
    /// </summary>
    /// <param name="obj">Object to compare</param>
    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof Vector3f))) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            Vector3f vector = (Vector3f) obj;
            return (this.x == vector.x && this.y == vector.y && this.z == vector.z);
        }
    }

    /// <summary>
    /// Gets the clone of this instance
    /// </summary>
    @Override
    public Vector3f clone() {
        return new Vector3f(this);
    }

    /// <summary>
    /// Resets this instance
    /// </summary>
    /// <returns>Itself</returns>
    @Override
    public Vector3f reset() {
        this.x = this.y = this.z = 0;
        return this;
    }

    /// <summary>
    /// Sets coordinates data with the negated Float values
    /// </summary>
    public Vector3f setNegated(float x, float y, float z) {
        // Stores the negated coordinates
        this.x = -x;
        this.y = -y;
        this.z = -z;
        return this;
    }

    /// <summary>
    /// Copies the coordinates of the given vector
    /// </summary>
    @Override
    public Vector3f b(Vector3f vector) {
        this.x = vector.x;
        this.y = vector.y;
        this.z = vector.z;
        return this;
    }

    /// <summary>
    /// Sets coordinates data with the negated Float values of the array
    /// </summary>
    public Vector3f setNegatedArray(float[] coords) {
        // Stores the negated coordinates
        this.x = -coords[0];
        // With fewer than three entries the exception comes part way: a two-entry array has
        // already changed x and y when reading coords[2] throws.
        this.y = -coords[1];
        this.z = -coords[2];
        return this;
    }
}
