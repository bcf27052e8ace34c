package com.motorola.camera.ui.widgets.gl;

/**
 * A mutable 3D vector of floats, used for positions, scales and offsets in GL world space.
 */
public class Vector3F {
    public float x;
    public float y;
    public float z;

    public Vector3F() {
    }

    public Vector3F(float x, float y, float z) {
        set(x, y, z);
    }

    /**
     * Copies the three floats, so later changes to either vector leave the other untouched.
     */
    public Vector3F(Vector3F other) {
        set(other);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3F other) {
        set(other.x, other.y, other.z);
    }

    /**
     * The components are read before any field changes, so v.add(v) doubles v correctly.
     */
    public void add(Vector3F other) {
        add(other.x, other.y, other.z);
    }

    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public void subtract(Vector3F other) {
        subtract(other.x, other.y, other.z);
    }

    public void subtract(float x, float y, float z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
    }

    public void multiply(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    /**
     * Scales the vector to a length of 1; a zero vector is left as it is.
     */
    public void normalize() {
        final float length = length();
        if (length != 0f) {
            multiply(1f / length);
        }
    }

    public float distance(Vector3F other) {
        final float dx = x - other.x;
        final float dy = y - other.y;
        final float dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float length() {
        return (float) Math.sqrt(length2());
    }

    /**
     * The squared length, cheaper than {@link #length()} for comparisons.
     */
    public float length2() {
        return x * x + y * y + z * z;
    }

    /**
     * Compares by value: callers skip updates when a new vector equals the current one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vector3F)) {
            return false;
        }
        Vector3F other = (Vector3F) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which keeps equals consistent with the floatToIntBits hash.
        return Float.compare(x, other.x) == 0
                && Float.compare(y, other.y) == 0
                && Float.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same bit patterns Float.compare sees, so vectors that are equal by equals
        // always hash alike.
        int result = Float.floatToIntBits(x);
        result = 31 * result + Float.floatToIntBits(y);
        return 31 * result + Float.floatToIntBits(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
