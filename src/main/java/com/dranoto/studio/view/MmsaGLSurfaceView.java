package com.dranoto.studio.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.DecoderSurfacePool;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The editor's preview view: its GL thread is where the engine draws, and where the decoders'
 * output surfaces and the surface for pre-generated frames are made.
 */
public class MmsaGLSurfaceView extends GLSurfaceView implements DecoderSurfacePool.Owner {
    /**
     * This must be declared before mSurfaceFrameCount, whose initializer reads it, because field
     * initializers run in order.
     */
    private final DecoderSurfacePool mSurfacePool = new DecoderSurfacePool();
    /**
     * Frames that have reached each decoder surface.
     */
    public long[] mSurfaceFrameCount = mSurfacePool.mSurfaceFrameCount;
    // One slot is kept for the frames PreGeneratorEngine draws with a canvas.
    private int mPreIndex;

    public MmsaGLSurfaceView(Context context) {
        this(context, null);
    }

    public MmsaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 2.0 context is needed for the GLES20 calls and must be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // A new context leaves the old textures behind, so the slots are made again.
                mSurfacePool.create();
                // The slot for pre-generated frames is picked again for each new pool.
                mPreIndex = mSurfacePool.getNextIndex();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
        // Frames are drawn only when requestRender is called, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public DecoderSurfacePool getSurfacePool() {
        return mSurfacePool;
    }

    public SurfaceTexture getPreSurfaceTexture() {
        return mSurfacePool.getSurfaceTexture(mPreIndex);
    }

    public Surface getPreSurface() {
        return mSurfacePool.getSurface(mPreIndex);
    }

    public int getPreTextureId() {
        return mSurfacePool.getTextureId(mPreIndex);
    }
}
