/*
 * DefaultViewfinder draws the camera preview as one quad whose four vertices live in a vertex
 * buffer object. loadTexture creates that buffer and uploads mVerticesData. setVerticesData and
 * setSizes change only the array and mark it dirty, and the next onDraw uploads it before drawing.
 * setSizes also sets the preview scale that getPreviewScale returns.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.content.res.Configuration;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute.AttributeKey;
import com.motorola.camera.ui.widgets.gl.ProgramUniform.UniformKey;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * <pre>
 *    DefaultViewfinder renders the live image while it is in the Preview State.
 * </pre>
 */
public class DefaultViewfinder extends ViewfinderTexture {

    private final static String TAG = ViewfinderTexture.class.getSimpleName();
    /**
     * Index of the v texture coordinate of vertex 0, the bottom-left vertex (0 * 5 + 4).
     */
    private static final int BOTTOM_LEFT_V_IDX = 4;
    /**
     * Index of the v texture coordinate of vertex 1, the bottom-right vertex (1 * 5 + 4).
     */
    private static final int BOTTOM_RIGHT_V_IDX = 9;

    /**
     * Set when the array changes and cleared in onDraw once the buffer holds the new data.
     */
    private boolean mUpdateVbo;
    private int mVbo;
    /**
     * Four vertices of five floats each (x, y, z, u, v), in strip order: bottom-left,
     * bottom-right, top-left, top-right.
     */
    private float[] mVerticesData =
        { -1.0f, -1.0f, 0, 0.f, 0.f, 1.0f, -1.0f, 0, 1.f, 0.f, -1.0f, 1.0f, 0, 0.f, 1.f, 1.0f, 1.0f,
            0, 1.f, 1.f, };

    public DefaultViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        // The buffer handle exists only after this runs, so onDraw needs loadTexture to be called
        // first.
        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, mVerticesData);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        GlToolBox.deleteVbo(mVbo);
    }

    @Override
    public float getPreviewOffset() {
        return mRenderer.getYOffsetIfNotWideScreen();
    }

    @Override
    public void setVerticesData(float[] verticesData) {
        // Copies exactly 20 floats, so a shorter input array throws IndexOutOfBoundsException.
        System.arraycopy(verticesData, 0, mVerticesData, 0, mVerticesData.length);
        mUpdateVbo = true;
    }

    @Override
    public void setSizes(PreviewSize previewSize, PreviewSize renderSize) {

        // Crop the bottom texture coordinates when the preview is narrower than the render area
        float previewRatio = previewSize.getAspectRatio();
        float renderRatio = renderSize.getAspectRatio();
        // With a preview ratio of 1.5 and a render ratio of 2.0, this gives 1 - 0.75 = 0.25, so
        // the bottom edge samples from v = 0.25.
        float bottomAdjustment = (previewRatio < renderRatio)
                ? (1f - previewRatio / renderRatio) : 0;
        mVerticesData[BOTTOM_LEFT_V_IDX] = bottomAdjustment;
        mVerticesData[BOTTOM_RIGHT_V_IDX] = bottomAdjustment;
        mUpdateVbo = true;

        boolean isLandscape =
            (ARselfieApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (Util.DEBUG) {
            Log.d(TAG, "setSizes() landscape = " + isLandscape + "; it should be false");
        }

        // Adjust y-axis if needed.
        float adjustPreviewY = 1.0f;
        // The 0.03 margin skips near-equal ratios. With a preview ratio of 1.78 and a render ratio
        // of 1.5, 1.5 < 1.75, so the height is scaled by 1.5 / 1.78 ≈ 0.84.
        if (renderRatio < previewRatio - 0.03f) {
            adjustPreviewY = renderRatio / previewRatio;
        }
        // Halved because the quad spans -1 to 1, two units per axis.
        mPreviewScale = new Vector3F(
                previewSize.width / 2.0f * 1.0f,
                previewSize.height / 2.0f * adjustPreviewY,
                1.0f);
    }

    @Override
    public void onDraw(float[] vp, float[] vpInv) {
        // The upload is deferred to draw time, so setters only touch the array.
        if (mUpdateVbo) {
            GlToolBox.setVboFloats(mVbo, mVerticesData);
            mUpdateVbo = false;
        }

        Shader sh = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);
        sh.use();

        ProgramAttribute pa;
        pa = sh.getProgramAttribute(AttributeKey.POSITION);
        pa.set(VERTEX_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTEX_STRIDE_BYTES,
                VERTEX_POSITION_OFFSET_BYTES, mVbo);
        pa = sh.getProgramAttribute(AttributeKey.TEXTURE_COORD);
        pa.set(VERTEX_TEXCOORD_SIZE, GLES20.GL_FLOAT, false, VERTEX_STRIDE_BYTES,
                VERTEX_TEXCOORD_OFFSET_BYTES, mVbo);
        sh.pushAttributes();
        // Set our multiplied MVP Matrix to the shader
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vp, vpInv);

        sh.setUniformValue(UniformKey.MVP_MATRIX, mMvpMatrix);
        sh.setUniformValue(UniformKey.ST_MATRIX, mSTMatrix);
        sh.setUniformValue(UniformKey.ALPHA, mAlpha);
        // Points the sampler at texture unit 1.
        sh.setUniformValue(UniformKey.TEXTURE, 1);

        // Render now
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the array buffer so that later draws do not read this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        if (!Util.USER_BUILD) {
            // Check and output any error
            GlToolBox.checkGlError("glDrawArrays");
        }
    }
}
