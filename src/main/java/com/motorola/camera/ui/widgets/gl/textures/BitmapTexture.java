package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Arrays;
import java.util.Objects;

/**
 * Base class for a GL texture used by the GLRenderer to get an image from a bitmap and display
 * it on the screen as a simple textured rect
 */
public class BitmapTexture extends BatchDrawTexture {
    private static final String TAG = BitmapTexture.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    //Holds the id of the GL texture. Will be -1 when no texture is loaded
    protected int mTextureID = -1;
    //Internal boolean to indicate that the bitmap has been changed and must be updated
    //in GL texture memory
    protected boolean mDirty = false;
    protected boolean mRecycle;

    protected Bitmap mBitmap;

    //
    // Vertex Data and other properties to draw a view-like 2D GL texture components.
    // Currently configured as normalized device coordinates (NDC) to draw a textured rect
    // that fills out the entire screen when used with an identity model view matrix.
    //

    protected int mVbo;
    // Data and properties for vertices
    protected boolean mUpdateVertices;
    protected float[] mVerticesData;
    private static final int NORMAL_DATA_SIZE = 2;
    private static final int POSITION_DATA_SIZE = 3;
    /**
     * One vertex is 5 floats (X, Y, Z, U, V), and 4 vertices make 20 floats, enough for one
     * triangle-strip quad.
     */
    public static final int VERTICES_DATA_SIZE = 20;
    private static final int VBO_POSITION_OFFSET = 0;
    /**
     * This is a byte offset: U follows the 3 position floats, so 3 * 4 = 12 bytes.
     */
    private static final int VBO_NORMAL_OFFSET = 12;
    /**
     * The stride is the bytes per vertex, 5 floats * 4 bytes = 20, and it is shared by the
     * position and UV attributes.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 5 * 4;
    private static final int VERTICES_DATA_STRIDE = VERTICES_DATA_STRIDE_BYTES / 4;
    /**
     * V runs from 1 at the bottom to 0 at the top, so row 0 of the bitmap is drawn at the top of
     * the quad.
     */
    static final float[] VERTICES_DATA = {
        // X, Y, Z, U, V
        -1.0f, -1.0f, 0, 0.f, 1.f,
         1.0f, -1.0f, 0, 1.f, 1.f,
        -1.0f,  1.0f, 0, 0.f, 0.f,
         1.0f,  1.0f, 0, 1.f, 0.f,
    };
    /**
     * Used after a draw so that a background colour set on this texture does not stay in the
     * shared shader's uniform for the next draw.
     */
    private static final float[] CLEAR_COLOR = { 0f, 0f, 0f, 0f };

    //Flag to indicate that the texture must be disposed during the next draw pass OpenGL thread
    protected boolean mDeleteTex;

    //Flag to indicate if the texture has been used with texImage2D at least once.
    protected boolean mHasCalledTexImage2D;

    protected int mMask;
    protected int mColorChange;
    protected float[] mShapeChange = {0.f, 0.f, 0.f, 0.f};
    protected PointF mOldScaledSize = new PointF();

    protected float[] mBackgroundColor = null;

    public BitmapTexture(iRenderer renderer) {
        super(renderer);
        mVerticesData = new float[VERTICES_DATA_SIZE];

        //Prepare the model view matrix
        Matrix.setIdentityM(mMMatrix, 0);

        // Initialize vertex data to unit square centered at origin with UV
        System.arraycopy(VERTICES_DATA, 0, mVerticesData, 0, VERTICES_DATA_SIZE);
    }

    /**
     * Sets the bitmap to display; it is recycled once it has been uploaded.
     *
     * @param bitmap The bitmap to set
     */
    public synchronized void setBitmap(final Bitmap bitmap) {
        setBitmap(bitmap, true);
    }

    /**
     * The bitmap must be non-null because its size is read at once. The upload runs later on the
     * GL thread, in onPreDraw, when the texture is dirty.
     */
    public synchronized void setBitmap(final Bitmap bitmap, final boolean recycle) {
        if (Util.VERBOSE) Log.v(TAG, "setBitmap with a bitmap");
        mBitmap = bitmap;
        mScaledSize.set(mBitmap.getWidth(), mBitmap.getHeight());
        setViewScale();
        mDirty = true;
        mRecycle = recycle;
    }

    public synchronized void setBackgroundColor(int color) {
        if (mBackgroundColor == null) {
            mBackgroundColor = new float[4];
        }
        // Each channel is mapped from 0..255 to 0..1; for example 0x80 becomes about 0.502.
        mBackgroundColor[0] = Color.red(color)/255.f;
        mBackgroundColor[1] = Color.green(color)/255.f;
        mBackgroundColor[2] = Color.blue(color)/255.f;
        mBackgroundColor[3] = Color.alpha(color)/255.f;
    }

    public synchronized void clearBackgroundColor() {
        mBackgroundColor = null;
    }

    public void setMask(boolean mask) {
        mMask = (mask ? 1 : 0);
    }

    public void setColorChange(boolean colorChange) {
        mColorChange = (colorChange ? 1 : 0);
    }

    public void setCircleCrop() {
        setRoundedRectangleCrop(1.f, 1.f, 0.5f);
    }

    public void setAspectRatioCrop(float aspectRatio) {
        setRoundedRectangleCrop(aspectRatio, 1.f, 0.f);
    }

    /**
     * Fills mShapeChange with the image aspect, the crop aspect and the corner radius on each
     * axis, scaled to the crop rect once it is fitted inside the image. If either height is 0, or
     * the radius is 0, those values stay 0.
     */
    public void setRoundedRectangleCrop(float width, float height, float radius) {
        float imageAspect = 0.f, cropAspect = 0.f, radius_f = 0.f, radius_f2 = 0.f;
        if (mScaledSize.y > 0 && height > 0) {
            imageAspect = mScaledSize.x / mScaledSize.y;
            cropAspect = width / height;
            if (radius > 0) {
                // Fit the crop rect inside the image, keeping the crop aspect ratio
                PointF newPoint = new PointF(imageAspect, 1.f);
                // For a 2:1 crop on a 1:1 image, newPoint becomes (1, 0.5), so the crop fills the
                // full width and half the height.
                if (cropAspect > imageAspect) {
                    newPoint.y = newPoint.x / cropAspect;
                }
                if (cropAspect < imageAspect) {
                    newPoint.x = newPoint.y * cropAspect;
                }
                // Radius is a fraction of width/height; doubling converts the fitted size to the
                // +-1 span. A circle crop (0.5 on a 1x1 crop) of a square image gives 0.5 / 1 * 2
                // = 1.
                radius_f = radius / width * (newPoint.x * 2.f);
                radius_f2 = radius / height * (newPoint.y * 2.f);
            }
        }
        mShapeChange[0] = imageAspect;
        mShapeChange[1] = cropAspect;
        mShapeChange[2] = radius_f;
        mShapeChange[3] = radius_f2;
    }

    @Override
    public synchronized void loadTexture() {
        if (Util.VERBOSE) Log.v(TAG, "loadTexture " + this);
        generateTexture();
        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, mVerticesData);
        // The texture name is new, so a bitmap that is still held has to be uploaded to it again.
        if (mBitmap != null) {
            mDirty = true;
        }
        mDeleteTex = false;
        // The new texture has no storage yet, so the next upload must use texImage2D rather than
        // texSubImage2D.
        mHasCalledTexImage2D = false;
        mUpdateVertices = false;
    }

    @Override
    public synchronized void unloadTexture() {
        if (Util.VERBOSE) Log.v(TAG, "unloadTexture " + this);
        // The delete flag is only set when a texture or VBO is present, so that deleteTexture
        // frees them right away.
        if (mTextureID != -1 || mVbo != 0) {
            mDeleteTex = true;
        }
        deleteTexture();
        if (mBitmap != null) {
            // A bitmap passed with recycle set to false belongs to the caller and is only dropped
            // here, not recycled.
            if (mRecycle) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mDirty = false;
        }
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        setViewScale();
    }

    @Override
    public String toString() {
        return super.toString() + "texId:" + mTextureID +
                " bmp:" + mBitmap +
                " dirty:" + mDirty +
                " recycle:" + mRecycle +
                " delete:" + mDeleteTex +
                (Util.VERBOSE ?
                " vertices:" + Arrays.toString(mVerticesData) +
                " scaling:" + Arrays.toString(mScales) +
                " rotations:" + Arrays.toString(mRotations) +
                " tranlations:" + Arrays.toString(mTranslations) : "");
    }

    /**
     * Deletes the texture and sets the texture id to -1.
     * This locks this object so it can be called from outside the OpenGL thread.
     */
    public synchronized void deleteTexture() {
        if (Util.VERBOSE) Log.v(TAG, "deleteTexture " + this);
        if (mDeleteTex) {
            if (mTextureID != -1) {
                GlToolBox.deleteTexture(mTextureID);
                mTextureID = -1;
            }
            if (mVbo != 0) {
                GlToolBox.deleteVbo(mVbo);
                mVbo = 0;
            }
            mDeleteTex = false;
        }
    }

    /**
     * Locks the preview texture and prepares for a new draw sequences.
     *
     * @return Flag to indicate if the texture should be drawn
     */
    @Override
    public synchronized boolean onPreDraw() {
        // With no texture, one is created only if a bitmap is waiting; otherwise there is nothing
        // to draw.
        if (mTextureID == -1) {
            if (mDirty) {
                loadTexture();
            } else {
                return false;
            }
        }
        // A pending deletion wins over drawing in this frame.
        if (mDeleteTex) {
            deleteTexture();
            return false;
        }
        if (mDirty) {
            setBitmapPriv();
        }
        if (mUpdateVertices) {
            updateVerticesVbo();
        }
        return true;
    }

    /**
     * Sets up the current shader if required and configures global OpenGL properties
     *
     * @return Shader
     */
    @Override
    public synchronized Shader onProgramSetup() {
        //Configure OpenGL
        setBlendFunc();

        //Prepare the shader
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.BITMAP);
        shader.use();

        //(Re)initialize attributes for each draw call
        ProgramAttribute attribute;
        attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        attribute.set(POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VBO_POSITION_OFFSET, mVbo);

        //Initialize uniforms for each draw call
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_FROM, 0.f);

        // Push attributes
        shader.pushAttributes();

        //Check for errors
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("onProgramSetup");
        }
        return shader;
    }

    /**
     * Performs all the required OpenGL draw calls.
     */
    @Override
    public synchronized void onRender(Shader shader, float[] vMatrix, float[] projMatrix) {
        //Prepare the matrix to project the 2D image
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vMatrix, projMatrix);

        //Connect uniform handlers
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // The sampler uniform takes the unit index, not the GL enum, so GL_TEXTURE0 gives 0.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, getActiveTexture() - GLES20.GL_TEXTURE0);
        shader.setUniformValue(ProgramUniform.UniformKey.MASK, mMask);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_CHANGE, mColorChange);
        shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
        if (mBackgroundColor != null) {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBackgroundColor);
        }
        //Bind texture
        if (shouldBindTexture()) {
            GLES20.glActiveTexture(getActiveTexture());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        }

        // Prepare the texturecoordinates
        ProgramAttribute attribute;
        attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD);
        attribute.set(NORMAL_DATA_SIZE, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VBO_NORMAL_OFFSET, mVbo);
        shader.pushAttributes();

        //Draw arrays
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVerticesData.length / VERTICES_DATA_STRIDE);
        // The background uniform is reset after the draw so that later users of the same shader do
        // not inherit this colour.
        if (mBackgroundColor != null) {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, CLEAR_COLOR);
        }

        //Check for errors
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("onRender - draw arrays");
        }
    }

    /**
     * Resets global OpenGL properties to default state
     */
    @Override
    public void onPostDraw(Shader shader) {
        //clean the VBO pointer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        //Configure OpenGL
        resetBlendFunc();

        //Check for errors
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("onPostDraw");
        }
    }

    /**
     * Replace the float array of vertices with the given float array.  Use with care!
     * @param vertices
     */
    synchronized void setVerticesData(float[] vertices) {
        // The array is copied, so later changes by the caller do not reach the VBO. The upload is
        // delayed to the next onPreDraw.
        mVerticesData = new float[vertices.length];
        System.arraycopy(vertices, 0, mVerticesData, 0, vertices.length);
        mUpdateVertices = true;
    }

    /**
     * Private implementation method to store the given Bitmap in GL texture memory
     */
    protected void setBitmapPriv() {
        if (Util.VERBOSE) Log.v(TAG, "setBitmapPriv " + this);
        GLES20.glActiveTexture(getActiveTexture());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        GlToolBox.checkGlError("glBindTexture mTextureID");

        // texImage2D reallocates the texture each time it is called, so once it has been
        // called and the size remains the same, the texture is updated with texSubImage2D.
        if (mHasCalledTexImage2D && !mOldScaledSize.equals(0, 0) &&
                Objects.equals(mOldScaledSize, mScaledSize)) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mBitmap);
            GlToolBox.checkGlError("texSubImage2D");
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            GlToolBox.checkGlError("texImage2D");
            mHasCalledTexImage2D = true;
        }
        mOldScaledSize.set(mScaledSize.x, mScaledSize.y);

        if (mRecycle) {
            mBitmap.recycle();
        }
        // Only the GL copy is kept after the upload, so the bitmap reference is dropped even when
        // it is not recycled.
        mBitmap = null;

        //Reset the dirty flag
        mDirty = false;
    }

    /**
     * Scale the view matrix accordingly to the size of the image
     */
    protected void setViewScale() {
        // Vertices are in normalized device coordinates in the range +-1.0, so the scale of the
        // local model view matrix should be set to match the size of the bitmap to avoid
        // the image being stretched when shown on the screen. Also, the
        // scale of the image must be centered around the center of the texture (ie devide by 2).
        setPreScale(mScaledSize.x / 2.0f, mScaledSize.y / 2.0f, 1.0f);
    }

    /**
     * Responsible for setting up the texture name and ID
     */
    protected void generateTexture() {
        // Active the correct texture unit
        GLES20.glActiveTexture(getActiveTexture());
        // Generate the handler
        mTextureID = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        if (Util.VERBOSE) Log.v(TAG, "generateTexture ID: " + mTextureID);
    }

    /**
     * This has to run on the GL thread, and mVbo must be valid, which onPreDraw makes sure of.
     */
    protected void updateVerticesVbo() {
        GlToolBox.setVboFloats(mVbo, mVerticesData);
        mUpdateVertices = false;
    }

    /**
     * Subclasses may use another unit; the bind, the upload and the sampler uniform all follow
     * this value.
     */
    protected int getActiveTexture() {
        return GLES20.GL_TEXTURE0;
    }

    protected boolean shouldBindTexture() {
        return true;
    }

    /**
     * Configures OpenGL properties before draw calls
     */
    protected void setBlendFunc() {}

    /**
     * Resets global OpenGL properties to default state
     */
    protected void resetBlendFunc() {}
}
