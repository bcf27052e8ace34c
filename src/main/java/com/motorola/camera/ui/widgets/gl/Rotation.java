package com.motorola.camera.ui.widgets.gl;

/**
 * A rotation of mRot degrees about the axis (mX, mY, mZ), in the form Matrix.rotateM takes.
 */
public class Rotation {
    public float mRot;
    public float mX;
    public float mY;
    public float mZ;

    public Rotation() {
    }

    public Rotation(float degrees, float x, float y, float z) {
        mRot = degrees;
        mX = x;
        mY = y;
        mZ = z;
    }

    public Rotation(Rotation other) {
        set(other);
    }

    /**
     * The four fields are copied, so the two rotations share no state.
     */
    public void set(Rotation other) {
        mRot = other.mRot;
        mX = other.mX;
        mY = other.mY;
        mZ = other.mZ;
    }

    /**
     * Compares by value: Texture only rebuilds its matrix when a rotation really changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rotation)) {
            return false;
        }
        Rotation other = (Rotation) o;
        // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0 as unequal to -0.0. This
        // matches hashCode's floatToIntBits, so equal rotations hash alike.
        return Float.compare(mRot, other.mRot) == 0
                && Float.compare(mX, other.mX) == 0
                && Float.compare(mY, other.mY) == 0
                && Float.compare(mZ, other.mZ) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(mRot);
        result = 31 * result + Float.floatToIntBits(mX);
        result = 31 * result + Float.floatToIntBits(mY);
        return 31 * result + Float.floatToIntBits(mZ);
    }

    @Override
    public String toString() {
        return "Rotation{" + mRot + " about (" + mX + ", " + mY + ", " + mZ + ")}";
    }
}
