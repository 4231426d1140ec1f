package app.geometry;

import com.panoramagl.structs.b_2;

/// <summary>
/// The main base integer rect structure
/// </summary>
public class IntRect implements b_2<IntRect> {
    /// <summary>
    /// x
    /// </summary>
    public int x;
    /// <summary>
    /// y
    /// </summary>
    public int y;
    /// <summary>
    /// width
    /// </summary>
    public int width;
    /// <summary>
    /// height
    /// </summary>
    public int height;

    /// <summary>
    /// Instance IntRect with 0
    /// </summary>
    public IntRect() {
        this(0, 0, 0, 0);
    }

    /**
     * No argument is checked; a negative width or height is stored as given.
     */
    public IntRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public IntRect(IntRect rect) {
        this(rect.x, rect.y, rect.width, rect.height);
    }

    public static IntRect zero() {
        return new IntRect();
    }

    public static IntRect of(int x, int y, int width, int height) {
        return new IntRect(x, y, width, height);
    }

    public static IntRect copyOf(IntRect rect) {
        return new IntRect(rect);
    }

    /// <summary>
    /// Indicates whether all coordinates are equivalent to 0 or not
    /// </summary>
    @Override
    public boolean a() {
        // All four fields must be 0: a rect at (5, 5) with width and height 0 gives false.
        return x == 0 && y == 0 && width == 0 && height == 0;
    }

    /// <summary>
    /// Indicates whether the current object is equal to another object of the same type
    /// </summary>
    /// <param name="obj">Object to compare</param>
    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof IntRect))) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            IntRect rect = (IntRect) obj;
            // Matches any IntRect, subclasses included, only when position and size are all the
            // same.
            return (this.x == rect.x && this.y == rect.y && this.width == rect.width && this.height == rect.height);
        }
    }

    /// <summary>
    /// Gets the clone of this instance
    /// </summary>
    @Override
    public IntRect clone() {
        // A new, independent instance built by the copy constructor.
        return new IntRect(this);
    }

    /// <summary>
    /// Resets this instance
    /// </summary>
    /// <returns>Itself</returns>
    @Override
    public IntRect reset() {
        this.x = this.y = this.width = this.height = 0;
        return this;
    }

    /// <summary>
    /// Sets rect data with new values
    /// </summary>
    public IntRect set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    /// <summary>
    /// Copies the data of the given rect
    /// </summary>
    @Override
    public IntRect b(IntRect rect) {
        // Copies field by field into this instance and returns it for chaining. A null rect throws
        // NullPointerException before any field changes.
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
        return this;
    }
}
