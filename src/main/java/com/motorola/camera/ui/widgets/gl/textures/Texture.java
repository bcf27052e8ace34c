/*
 * Places a drawable OpenGL element using three slots each of scale, rotation and translation (pre,
 * main, post), combines them into a 4x4 model matrix, and derives from them a 2D bounding rect and
 * the inverse transform applied to touch input. Every setter and clear method leads to
 * applyMatrix, which rebuilds the model matrix and marks the rect stale; getRect then recomputes
 * the rect lazily on its next read. Drawing and touch handling are gated on the visibility flag.
 * Touch gestures flow from an embedded ButtonTouchBehavior back into overridable no-op hooks,
 * while subclasses supply loading, unloading and the actual onDraw.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.ButtonTouchBehavior;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Base class of OpenGL textures.
 * 
 */
public abstract class Texture {

    /**
     * Byte width of one Java float.
     */
    protected static final int FLOAT_SIZE_BYTES = 4;

    protected static final int INVALID_TEXTURE_ID = -1;

    /**
     * Compared by equals in updateRect to tell whether a translation slot holds anything; it is
     * built the same way as the value getTranslation(which) returns for an empty slot, so an unset
     * slot compares equal to it.
     */
    protected static final Vector3F EMPTY_VECTOR = new Vector3F();

    /**
     * The 2D point (0, 0) that updateRect maps through its Matrix to find the centre of the rect.
     */
    protected static final float[] MATRIX_ORIGIN = new float[] {
        0f, 0f
    };

    /**
     * Alpha channel constants.
     */
    public static final float ALPHA_PROCESSING = 0.5f;

    /**
     * Fully opaque; also the starting value of mAlpha.
     */
    public static final float MAX_ALPHA = 1.0f;

    /**
     * Convenience method to translate original matrix 'origMatrix' by x, y, z.
     * Translated result is stored in back in 'origMatrix'.
     */
    public static void translate(float[] origMatrix, float x, float y, float z) {
        // Builds a fresh translation and left-multiplies it, so origMatrix becomes T * origMatrix:
        // the new translation acts after every transform origMatrix already holds. applyMatrix
        // relies on this ordering when it composes the slots.
        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, x, y, z);
        Matrix.multiplyMM(origMatrix, 0, translationMatrix, 0, origMatrix, 0);
    }

    /**
     * Convenience method to translate original matrix 'origMatrix' by 'xyz'.
     * Translated result is stored in back in 'origMatrix'.
     */
    public static void translate(float[] origMatrix, Vector3F xyz) {
        translate(origMatrix, xyz.x, xyz.y, xyz.z);
    }

    /**
     * Convenience method to rotate orignal matrix 'origMatrix' by 'degrees'
     * about (x, y, z) axes. Rotated result is stored in back in 'origMatrix'.
     */
    public static void rotate(float[] origMatrix, float degrees, float x, float y, float z) {
        // Same left-multiplication as translate, so the rotation acts after what origMatrix
        // already holds; degrees is in degrees, as Matrix.rotateM expects, about the axis (x, y,
        // z).
        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, degrees, x, y, z);
        Matrix.multiplyMM(origMatrix, 0, rotationMatrix, 0, origMatrix, 0);
    }

    /**
     * Convenience method to scale orginal matrix 'origMatrix' by (x, y, z).
     * Scaled result is stored in back in 'origMatrix'.
     */
    public static void scale(float[] origMatrix, float x, float y, float z) {
        // Left-multiplies a scale matrix. For example, scaling by (2, 1, 1) after a translate by
        // (3, 0, 0) doubles the translated x, so the origin lands at x = 6.
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, x, y, z);
        Matrix.multiplyMM(origMatrix, 0, scaleMatrix, 0, origMatrix, 0);
    }

    /**
     * Stores matrixB * matrixA in result.
     */
    public static void multiplyMatrix(float[] result, float[] matrixA, float[] matrixB) {
        // Starting from identity, result = A * I = A, then B * A. Each step left-multiplies, so
        // matrixA acts first on a vector; result must hold 16 floats and its old contents are
        // discarded.
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrixA, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixB, 0, result, 0);
    }

    /**
     * Stores matrixC * matrixB * matrixA in result.
     */
    public static void multiplyMatrix(float[] result, float[] matrixA, float[] matrixB,
            float[] matrixC) {
        // Same pattern with one more factor: matrixA acts first and matrixC last.
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrixA, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixB, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixC, 0, result, 0);
    }

    /**
     * Stores matrixD * matrixC * matrixB * matrixA in result.
     */
    public static void multiplyMatrix(float[] result, float[] matrixA, float[] matrixB,
            float[] matrixC, float[] matrixD) {
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrixA, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixB, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixC, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrixD, 0, result, 0);
    }

    /**
     * Each public transform setter wraps its values in a new Vector3F or Rotation and delegates to
     * the private setter for its slot, which rebuilds the model matrix only when the stored value
     * changes.
     */
    public void setPostScale(float x, float y, float z) {
        setScale(Scales.POST_SCALE, new Vector3F(x, y, z));
    }

    /**
     * Getters return a new object, so changing the result does not move the texture; a setter must
     * be called to apply it. An unset scale slot reads as (1, 1, 1).
     */
    public Vector3F getPostScale() {
        return getScale(Scales.POST_SCALE);
    }

    public void setPostScale(Vector3F scale) {
        setScale(Scales.POST_SCALE, scale);
    }

    public void setPreRotation(float degrees, float x, float y, float z) {
        setRotation(Rotations.PRE_ROTATE, new Rotation(degrees, x, y, z));
    }

    public void setPostRotation(float degrees, float x, float y, float z) {
        setRotation(Rotations.POST_ROTATE, new Rotation(degrees, x, y, z));
    }

    /**
     * An unset rotation slot reads as a default-constructed Rotation.
     */
    public Rotation getPreRotation() {
        return getRotation(Rotations.PRE_ROTATE);
    }

    public void setPreRotation(Rotation rotation) {
        setRotation(Rotations.PRE_ROTATE, rotation);
    }

    public Rotation getPostRotation() {
        return getRotation(Rotations.POST_ROTATE);
    }

    public void setPostRotation(Rotation rotation) {
        setRotation(Rotations.POST_ROTATE, rotation);
    }

    public void setPreTranslation(float x, float y, float z) {
        setTranslation(Translations.PRE_TRANSLATE, new Vector3F(x, y, z));
    }

    /**
     * An unset translation slot reads as a default-constructed Vector3F, equal to EMPTY_VECTOR.
     */
    public Vector3F getPreTranslation() {
        return getTranslation(Translations.PRE_TRANSLATE);
    }

    public void setPreTranslation(Vector3F position) {
        setTranslation(Translations.PRE_TRANSLATE, position);
    }

    public void setPostTranslation(float x, float y, float z) {
        setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
    }

    public Vector3F getPostTranslation() {
        return getTranslation(Translations.POST_TRANSLATE);
    }

    public void setPostTranslation(Vector3F position) {
        setTranslation(Translations.POST_TRANSLATE, position);
    }

    public void setPreScale(float x, float y, float z) {
        setScale(Scales.PRE_SCALE, new Vector3F(x, y, z));
    }

    public Vector3F getPreScale() {
        return getScale(Scales.PRE_SCALE);
    }

    public void setPreScale(Vector3F scale) {
        setScale(Scales.PRE_SCALE, scale);
    }

    /**
     * The main slots set here sit between the pre and post slots in the composition applyMatrix
     * builds.
     */
    public void setTranslation(float x, float y, float z) {
        setTranslation(Translations.TRANSLATE, new Vector3F(x, y, z));
    }

    public Vector3F getTranslation() {
        return getTranslation(Translations.TRANSLATE);
    }

    public void setTranslation(Vector3F position) {
        setTranslation(Translations.TRANSLATE, position);
    }

    public void setRotation(float degrees, float x, float y, float z) {
        setRotation(Rotations.ROTATE, new Rotation(degrees, x, y, z));
    }

    public Rotation getRotation() {
        return getRotation(Rotations.ROTATE);
    }

    public void setRotation(Rotation rotation) {
        setRotation(Rotations.ROTATE, rotation);
    }

    public void setScale(float x, float y, float z) {
        setScale(Scales.SCALE, new Vector3F(x, y, z));
    }

    public Vector3F getScale() {
        return getScale(Scales.SCALE);
    }

    public void setScale(Vector3F scale) {
        setScale(Scales.SCALE, scale);
    }

    /**
     * Clear methods write null directly and always rebuild the matrix, even when the slot was
     * already empty, unlike the change check in the private setters.
     */
    public void clearPostScale() {
        mScales[Scales.POST_SCALE.ordinal()] = null;

        applyMatrix();
    }

    /**
     * Rotations have no per-slot clear method; this one empties all three.
     */
    public void clearRotation() {
        mRotations[Rotations.POST_ROTATE.ordinal()] = null;
        mRotations[Rotations.ROTATE.ordinal()] = null;
        mRotations[Rotations.PRE_ROTATE.ordinal()] = null;

        applyMatrix();
    }

    public void clearTranslation() {
        mTranslations[Translations.PRE_TRANSLATE.ordinal()] = null;
        mTranslations[Translations.TRANSLATE.ordinal()] = null;
        mTranslations[Translations.POST_TRANSLATE.ordinal()] = null;

        applyMatrix();
    }

    public void clearScale() {
        mScales[Scales.PRE_SCALE.ordinal()] = null;
        mScales[Scales.SCALE.ordinal()] = null;
        mScales[Scales.POST_SCALE.ordinal()] = null;

        applyMatrix();
    }

    public void clearPreScale() {
        mScales[Scales.PRE_SCALE.ordinal()] = null;

        applyMatrix();
    }

    /**
     * The rect is recomputed only when applyMatrix has marked it stale since the last read. The
     * result is a new RectWrapper, so callers can't alter mRect through it, and holding the
     * instance lock keeps a concurrent applyMatrix from interleaving with updateRect.
     */
    public synchronized RectWrapper getRect() {
        if (mRectDirty) {
            updateRect();
        }

        return new RectWrapper(mRect.mRectF.left, mRect.mRectF.top, mRect.mRectF.right,
                mRect.mRectF.bottom);
    }

    /**
     * mTouchBehavior is initialised by its field initializer before this body runs, even though it
     * is declared further down, so it can be handed this texture here.
     */
    public Texture(iRenderer renderer) {
        mRenderer = renderer;

        mTouchBehavior.setTexture(this);
    }

    /**
     * Loads the texture.
     */
    public abstract void loadTexture();

    /**
     * Unloads the texture.
     */
    public abstract void unloadTexture();

    /** Update the matrix */
    protected synchronized void applyMatrix() {
        // Rebuilds from identity each time, so the slots rather than the previous matrix are the
        // only source of the transform. Indices 0, 1 and 2 are the PRE, main and POST ordinals of
        // all three enums. Because each helper left-multiplies, a vertex is transformed by pre
        // scale, pre rotation and pre translation, then scale, rotation and translation, then post
        // scale, post rotation and post translation. Empty slots are skipped, acting as identity.
        Matrix.setIdentityM(mMMatrix, 0);

        for (int i = 0; i < 3; i++) {
            if (mScales[i] != null) {
                scale(mMMatrix, mScales[i].x, mScales[i].y, mScales[i].z);
            }

            if (mRotations[i] != null) {
                rotate(mMMatrix, mRotations[i].mRot, mRotations[i].mX, mRotations[i].mY,
                        mRotations[i].mZ);
            }

            if (mTranslations[i] != null) {
                translate(mMMatrix, mTranslations[i].x, mTranslations[i].y, mTranslations[i].z);
            }
        }

        // The 2D rect depends on the same slots, so it must be recomputed on the next getRect.
        mRectDirty = true;
    }

    /**
     * Returns the live array, not a copy; every applyMatrix overwrites it in place.
     */
    public float[] getModelMatrix() {
        return mMMatrix;
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public synchronized void setVisibility(boolean visible) {
        mVisible = visible;
    }

    public synchronized boolean isVisible() {
        return mVisible;
    }

    /**
     * onDraw is reached from here only while the texture is visible.
     */
    public void draw(float[] vpMatrix, float[] stMatrix) {
        if (mVisible) {
            onDraw(vpMatrix, stMatrix);
        }
    }

    protected abstract void onDraw(float[] vpMatrix, float[] stMatrix);

    /**
     * Uses the same visibility gate; the default onDrawFbo does nothing, so only overriding
     * subclasses render anything here.
     */
    public void drawFbo(float[] vpMatrix, float[] stMatrix) {
        if (mVisible) {
            onDrawFbo(vpMatrix, stMatrix);
        }
    }

    protected void onDrawFbo(float[] vpMatrix, float[] stMatrix) {
        // Do nothing
    }

    /**
     * Has no visibility check of its own and does nothing unless overridden.
     */
    public void onPreDraw(float[] vpMatrix, float[] stMatrix) {
        // Do nothing
    }

    public float getScaledWidth() {
        // The base width of 2.0 is multiplied by the x factor of each scale slot that is set. For
        // example, SCALE x = 0.5 and POST_SCALE x = 3 give 2 * 0.5 * 3 = 3.0. Rotation is ignored
        // here; updateRect swaps width and height where needed.
        float width = 2.0f;

        for (int i = 0; i < 3; i++) {
            width *= mScales[i] != null ? mScales[i].x : 1.0f;
        }

        return width;
    }

    public float getScaledHeight() {
        // Same as getScaledWidth, using the y factors.
        float height = 2.0f;

        for (int i = 0; i < 3; i++) {
            height *= mScales[i] != null ? mScales[i].y : 1.0f;
        }

        return height;
    }

    public synchronized float getAlpha() {
        return mAlpha;
    }

    public synchronized void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public Vector3F mapTouchToModelCoords(float x, float y, float z, float[] viewMatrix,
            float[] projMatrix, int[] viewport) {
        // model-view = view * model
        float[] mvpMatrix = new float[16];
        // Despite its name, mvpMatrix holds only view * model; the projection is passed to
        // gluUnProject separately.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mMMatrix, 0);

        float winX = x;
        // Touch y grows downward while GL viewport y grows upward, so y is measured up from the
        // viewport height held in viewport[3].
        float winY = viewport[3] - y; // Flip y
        float winZ = z;

        float[] position = new float[] {
                0, 0, 0, 0
        };
        // gluUnProject inverts the projection and model-view matrices, writing homogeneous
        // coordinates into position. winZ is the window depth, 0 at the near plane and 1 at the
        // far plane in the default depth range.
        GLU.gluUnProject(winX, winY, winZ, mvpMatrix, 0, projMatrix, 0, viewport, 0, position, 0);

        // Scale w to 1.0f
        position[0] /= position[3];
        position[1] /= position[3];
        position[2] /= position[3];
        position[3] = 1.0f;

        // The point is in the texture's model space, before its own transforms are applied; the w
        // component is dropped.
        return new Vector3F(position[0], position[1], position[2]);
    }

    public iRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * A unified function to set a translation
     */
    private void setTranslation(Translations which, Vector3F translation) {
        // Starts dirty and clears the flag only in the two no-change cases: clearing a slot that
        // is already empty, or storing a value equal to the current one.
        boolean dirty = true;

        if (translation == null) {
            if (mTranslations[which.ordinal()] != null) {
                mTranslations[which.ordinal()] = null;
            } else {
                dirty = false;
            }
        } else {
            if (mTranslations[which.ordinal()] == null) {
                // A first value gets a new Vector3F built from the argument; later values are set
                // into that existing object, so the slot keeps a single instance.
                mTranslations[which.ordinal()] = new Vector3F(translation);
            } else if (!mTranslations[which.ordinal()].equals(translation)) {
                mTranslations[which.ordinal()].set(translation);
            } else {
                dirty = false;
            }
        }

        // Skipping applyMatrix when nothing changed avoids rebuilding the matrix and invalidating
        // the rect on repeated calls with the same value.
        if (dirty) {
            applyMatrix();
        }
    }

    /**
     * A unified function to set a scale
     */
    private void setScale(Scales which, Vector3F scale) {
        // Same change-detection rules as the private setTranslation.
        boolean dirty = true;

        if (scale == null) {
            if (mScales[which.ordinal()] != null) {
                mScales[which.ordinal()] = null;
            } else {
                dirty = false;
            }
        } else {
            if (mScales[which.ordinal()] == null) {
                mScales[which.ordinal()] = new Vector3F(scale);
            } else if (!mScales[which.ordinal()].equals(scale)) {
                mScales[which.ordinal()].set(scale);
            } else {
                dirty = false;
            }
        }

        if (dirty) {
            applyMatrix();
        }
    }

    /**
     * A unified function to set a rotation
     */
    private void setRotation(Rotations which, Rotation rotation) {
        // Same change-detection rules as the private setTranslation, applied to the rotation
        // slots.
        boolean dirty = true;

        if (rotation == null) {
            if (mRotations[which.ordinal()] != null) {
                mRotations[which.ordinal()] = null;
            } else {
                dirty = false;
            }
        } else {
            if (mRotations[which.ordinal()] == null) {
                mRotations[which.ordinal()] = new Rotation(rotation);
            } else if (!mRotations[which.ordinal()].equals(rotation)) {
                mRotations[which.ordinal()].set(rotation);
            } else {
                dirty = false;
            }
        }

        if (dirty) {
            applyMatrix();
        }
    }

    /**
     * A unified function to get a translation
     */
    private Vector3F getTranslation(Translations which) {
        // Returns a new object in every case, so callers can't reach the stored slot.
        Vector3F translation = new Vector3F();

        if (mTranslations[which.ordinal()] != null) {
            translation.set(mTranslations[which.ordinal()]);
        }

        return translation;
    }

    /**
     * A unified function to get a scale
     */
    private Vector3F getScale(Scales which) {
        // Falls back to (1, 1, 1), the identity scale, when the slot is empty.
        Vector3F scale = new Vector3F(1.0f, 1.0f, 1.0f);

        if (mScales[which.ordinal()] != null) {
            scale.set(mScales[which.ordinal()]);
        }

        return scale;
    }

    /**
     * A unified function to get a rotation
     */
    private Rotation getRotation(Rotations which) {
        Rotation rotation = new Rotation();

        if (mRotations[which.ordinal()] != null) {
            rotation.set(mRotations[which.ordinal()]);
        }

        return rotation;
    }

    /**
     * Returns the live Point, so writes by the caller change this texture's stored size.
     */
    public final Point getSourceSize() {
        return mSourceSize;
    }

    public final PointF getScaledSize() {
        return mScaledSize;
    }

    /**
     * Does nothing in this class; mSourceSize and mScaledSize keep whatever subclasses or the copy
     * constructor put there.
     */
    public void setSizes(PreviewSize sourceSize, PreviewSize scaledSize) {
        // Do Nothing
    }

    /**
     * Returns the same object as getScaledSize.
     */
    public PointF getLayoutSize() {
        return mScaledSize;
    }

    protected void updateRect() {
        // Builds a 2D android.graphics.Matrix from the translation slots and the main and post
        // rotation, only to find where the origin lands; scale enters later through getScaledWidth
        // and getScaledHeight. In this Matrix API, pre calls prepend an operation, post calls
        // append one, and set calls replace the whole matrix with that single operation.
        android.graphics.Matrix matrix = new android.graphics.Matrix();

        Rotation preRotation = getPreRotation();
        Rotation postRotation = getPostRotation();
        Rotation rotation = getRotation();
        Vector3F preTranslation = getPreTranslation();
        Vector3F postTranslation = getPostTranslation();
        Vector3F translation = getTranslation();

        if (!EMPTY_VECTOR.equals(preTranslation)) {
            matrix.preTranslate(preTranslation.x, preTranslation.y);
        }

        if (rotation.mRot != 0.0f) {
            matrix.setRotate(-rotation.mRot, rotation.mX, rotation.mY);
        }

        if (!EMPTY_VECTOR.equals(translation)) {
            matrix.setTranslate(translation.x, translation.y);
        }

        if (postRotation.mRot != 0.0f) {
            matrix.postRotate(postRotation.mRot, postRotation.mX, postRotation.mY);
        }

        if (!EMPTY_VECTOR.equals(postTranslation)) {
            matrix.postTranslate(postTranslation.x, postTranslation.y);
        }

        float mapped[] = new float[2];
        // Mapping (0, 0) gives the centre of the quad in the same units as the translations.
        matrix.mapPoints(mapped, MATRIX_ORIGIN);

        // Only the pre and post rotations decide whether width and height swap; the main rotation
        // is not part of this sum.
        float rotation2 = preRotation.mRot + postRotation.mRot;
        // True when the summed pre and post rotation modulo 180 has magnitude under 0.001, i.e. an
        // upright or upside-down quad whose width stays horizontal. The magnitude is compared,
        // since Java's % keeps the dividend's sign.
        boolean rotationChanged = Math.abs(rotation2 % 180) < 0.001f;

        float scaledWidth = getScaledWidth();
        float scaledHeight = getScaledHeight();

        // When the quad lies on its side, the half extents swap. For example, with scaled width 2,
        // height 1 and centre (3, 4), 0 degrees gives left 2, top 4.5, right 4, bottom 3.5, while
        // 90 degrees gives left 2.5, top 5, right 3.5, bottom 3.
        float left = rotationChanged ? scaledWidth / 2 : scaledHeight / 2;
        float top = rotationChanged ? scaledHeight / 2 : scaledWidth / 2;
        float right = rotationChanged ? scaledWidth / 2 : scaledHeight / 2;
        float bottom = rotationChanged ? scaledHeight / 2 : scaledWidth / 2;

        // top is the centre y plus a half extent and bottom is the centre y minus one, so top is
        // the larger value: y grows upward in this rect, unlike the usual RectF layout where top
        // is below bottom numerically.
        mRect.mRectF.set(
                mapped[0] - left,
                mapped[1] + bottom,
                mapped[0] + right,
                mapped[1] - top
                );

        // Cleared last, after the rect has been fully written.
        mRectDirty = false;
    }

    protected MotionEvent undoMotionEventTransforms(MotionEvent me) {
        // MotionEvent.obtain copies the event, so the caller's event stays untransformed; the
        // returned copy belongs to the caller, who should recycle it when done.
        MotionEvent newEvent = MotionEvent.obtain(me);

        newEvent.transform(getEventTransformationMatrix());

        return newEvent;
    }

    public PointF undoTouchLocationTransforms(PointF pointF) {
        float[] locations = new float[] {
                pointF.x, pointF.y
        };

        // Uses the same matrix as undoMotionEventTransforms; the argument is not modified and a
        // new PointF is returned.
        getEventTransformationMatrix().mapPoints(locations);

        return new PointF(locations[0], locations[1]);
    }

    private android.graphics.Matrix getEventTransformationMatrix() {
        // Combines reciprocal scales, negated translations and negated rotations from the slots
        // that are set, in the fixed order scales, then translations, then rotations. The pre,
        // post and set calls follow the same Matrix semantics as in updateRect. A scale component
        // of 0 yields an infinite reciprocal.
        final android.graphics.Matrix transformationMatrix = new android.graphics.Matrix();

        if (mScales[Scales.PRE_SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.PRE_SCALE.ordinal()];

            transformationMatrix.postScale(1.0f / scale.x, 1.0f / scale.y);
        }

        if (mScales[Scales.SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.SCALE.ordinal()];

            transformationMatrix.setScale(1.0f / scale.x, 1.0f / scale.y);
        }

        if (mScales[Scales.POST_SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.POST_SCALE.ordinal()];

            transformationMatrix.preScale(1.0f / scale.x, 1.0f / scale.y);
        }

        if (mTranslations[Translations.PRE_TRANSLATE.ordinal()] != null) {
            Vector3F transform = mTranslations[Translations.PRE_TRANSLATE.ordinal()];

            transformationMatrix.postTranslate(-transform.x, -transform.y);
        }

        if (mTranslations[Translations.TRANSLATE.ordinal()] != null) {
            Vector3F transform = mTranslations[Translations.TRANSLATE.ordinal()];

            transformationMatrix.setTranslate(-transform.x, -transform.y);
        }

        if (mTranslations[Translations.POST_TRANSLATE.ordinal()] != null) {
            Vector3F transform = mTranslations[Translations.POST_TRANSLATE.ordinal()];

            transformationMatrix.preTranslate(-transform.x, -transform.y);
        }

        if (mRotations[Rotations.PRE_ROTATE.ordinal()] != null) {
            Rotation rotation = mRotations[Rotations.PRE_ROTATE.ordinal()];

            transformationMatrix.postRotate(-rotation.mRot, rotation.mX, rotation.mY);
        }

        if (mRotations[Rotations.ROTATE.ordinal()] != null) {
            Rotation rotation = mRotations[Rotations.ROTATE.ordinal()];

            transformationMatrix.setRotate(-rotation.mRot, rotation.mX, rotation.mY);
        }

        if (mRotations[Rotations.POST_ROTATE.ordinal()] != null) {
            Rotation rotation = mRotations[Rotations.POST_ROTATE.ordinal()];

            transformationMatrix.preRotate(-rotation.mRot, rotation.mX, rotation.mY);
        }

        return transformationMatrix;
    }

    @Override
    public String toString() {
        return "sourceSize:" + mSourceSize + ", scaledSize:" + mScaledSize;
    }

    public boolean onUiEvent(MotionEvent event) {
        // An invisible texture reports the event as unhandled without passing it to the touch
        // behavior.
        return mVisible && mTouchBehavior.onTouch(event);
    }

    public void setClickable(boolean clickable) {
        mTouchBehavior.setClickable(clickable);
    }

    public void setLongClickable(boolean longClickable) {
        mTouchBehavior.setLongClickable(longClickable);
    }

    public void setDraggable(boolean draggable) {
        mTouchBehavior.setDraggable(draggable);
    }

    public boolean isPressed() {
        return mTouchBehavior.isPressed();
    }

    public void setTouchSlop(float slop) {
        mTouchBehavior.setInitialTouchSlop(slop);
    }

    public void cancelTouch() {
        mTouchBehavior.cancel();
    }

    /**
     * Overridable touch hooks; by default they ignore the callbacks that mTouchBehavior forwards.
     */
    protected void onTouchDown(PointF origTouchEventXY, long eventTime) {
        // Do nothing
    }

    protected void updateDrawableState() {
        // Do nothing
    }

    protected void onChangePosition(PointF newPosition) {
        // Do nothing
    }

    protected void onDrag(boolean isMoving, PointF origXY, PointF origInitXY, Vector3F dxy,
            long eventTime, long downTime) {
        // Do nothing
    }

    protected void onLongPress(boolean isLongClickable, PointF origXY, long eventTime,
            long downTime) {
        // Do nothing
    }

    protected void onSingleTap(PointF origTouchEventXY, long eventTime, long downTime) {
        // Do nothing
    }

    protected void onTouchUp(PointF origTouchEventXY, long eventTime, long downTime) {
        // Do nothing
    }

    /**
     * The ordinals 0, 1 and 2 index the slot arrays and match the loop order in applyMatrix, so
     * reordering the constants changes the composed transform.
     */
    private enum Rotations {
        PRE_ROTATE, ROTATE, POST_ROTATE;
    }

    private enum Scales {
        PRE_SCALE, SCALE, POST_SCALE;
    }

    private enum Translations {
        PRE_TRANSLATE, TRANSLATE, POST_TRANSLATE;
    }

    /** Flag to determine whether or not the texture is drawn */
    public boolean mVisible = true;

    /** Model matrix. Defines where the object is in world space */
    protected float[] mMMatrix = new float[16];

    /** Model view projection matrix */
    protected float[] mMvpMatrix = new float[16];

    /** Translation transformations */
    protected Vector3F[] mTranslations = new Vector3F[Translations.values().length];

    /** Rotation transformations */
    protected Rotation[] mRotations = new Rotation[Rotations.values().length];

    /** Scale transformation */
    protected Vector3F[] mScales = new Vector3F[Scales.values().length];

    /**
     * Read and written under the instance lock through getAlpha and setAlpha.
     */
    protected float mAlpha = MAX_ALPHA;

    protected final iRenderer mRenderer;

    protected int mDisplayOrientation;

    /**
     * Cached bounds written by updateRect; getRect hands out copies of them.
     */
    protected RectWrapper mRect = new RectWrapper(new RectF());

    /**
     * Starts false, so a getRect before any transform change returns the all-zero RectF; every
     * applyMatrix sets it.
     */
    protected boolean mRectDirty;

    /** Dimensions of the original source bitmap/view */
    protected Point mSourceSize = new Point();

    /** Dimensions of the scaled source bitmap/view */
    protected PointF mScaledSize = new PointF();

    /** Touch behavior of texture */
    protected final ButtonTouchBehavior mTouchBehavior = new ButtonTouchBehavior() {

        // Each override forwards the behavior's callback to the matching hook of the enclosing
        // texture, so subclasses handle gestures by overriding those hooks.
        @Override
        protected void onChangePosition(PointF newPosition) {
            Texture.this.onChangePosition(newPosition);
        }

        @Override
        protected void onDrag(boolean isMoving, PointF origXY, PointF origInitXY, Vector3F dxy,
                long eventTime, long downTime) {
            Texture.this.onDrag(isMoving, origXY, origInitXY, dxy, eventTime, downTime);
        }

        @Override
        protected void onLongPress(boolean isLongClickable, PointF origXY, long eventTime,
                long downTime) {
            Texture.this.onLongPress(isLongClickable, origXY, eventTime, downTime);
        }

        @Override
        protected void onSingleTap(PointF origTouchEventXY, long eventTime, long downTime) {
            Texture.this.onSingleTap(origTouchEventXY, eventTime, downTime);
        }

        @Override
        protected void onTouchDown(PointF origTouchEventXY, long eventTime) {
            Texture.this.onTouchDown(origTouchEventXY, eventTime);
        }

        @Override
        protected void onTouchUp(PointF origTouchEventXY, long eventTime, long downTime) {
            Texture.this.onTouchUp(origTouchEventXY, eventTime, downTime);
        }

        @Override
        protected void updateDrawableState() {
            Texture.this.updateDrawableState();
        }
    };

    /**
     * Builds new slot objects from the source's slots, so later setter calls on either texture
     * leave the other unchanged. The matrices, rect and sizes are copied into this texture's own
     * arrays and objects. The dirty flag is copied too, so a stale rect stays stale until the next
     * getRect.
     */
    public Texture(Texture sprite) {
        mRenderer = sprite.mRenderer;
        mVisible = sprite.mVisible;

        System.arraycopy(sprite.mMMatrix, 0, mMMatrix, 0, sprite.mMMatrix.length);
        System.arraycopy(sprite.mMvpMatrix, 0, mMvpMatrix, 0, sprite.mMvpMatrix.length);

        for (int i = 0; i < sprite.mTranslations.length; i++) {
            if (sprite.mTranslations[i] != null) {
                mTranslations[i] = new Vector3F(sprite.mTranslations[i]);
            }
        }

        for (int i = 0; i < sprite.mRotations.length; i++) {
            if (sprite.mRotations[i] != null) {
                mRotations[i] = new Rotation(sprite.mRotations[i]);
            }
        }

        for (int i = 0; i < sprite.mScales.length; i++) {
            if (sprite.mScales[i] != null) {
                mScales[i] = new Vector3F(sprite.mScales[i]);
            }
        }

        mDisplayOrientation = sprite.mDisplayOrientation;

        mAlpha = sprite.mAlpha;
        mRectDirty = sprite.mRectDirty;

        mRect.mRectF.set(sprite.mRect.mRectF);

        mSourceSize.set(sprite.mSourceSize.x, sprite.mSourceSize.y);
        mScaledSize.set(sprite.mScaledSize.x, sprite.mScaledSize.y);
    }
}
