package com.dranoto.dsg.mmapegl;

import android.view.SurfaceHolder;

import com.dranoto.dsg.mmas.api.advancevideomixer.EGLSetup;

/**
 * The advanced editor's EGL context: made on its looper thread, drawing to the preview holder,
 * with the decoders' output surfaces made in it.
 */
public class EGLHelplerUtil implements DecoderSurfacePool.Owner {
    private static final EGLHelplerUtil INSTANCE = new EGLHelplerUtil();

    private final DecoderSurfacePool mSurfacePool = new DecoderSurfacePool();
    private EGLSetup mEglSetup;
    private SurfaceHolder mSurfaceHolder;

    private EGLHelplerUtil() {
    }

    public static EGLHelplerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the context current on the calling thread, which the decoders then latch frames on.
     */
    public void setUpEGL() {
        mEglSetup = new EGLSetup(1, 1);
        mSurfacePool.create();
    }

    public void closeEGL() {
        mSurfacePool.release();
        mEglSetup.release();
        mEglSetup = null;
        mSurfaceHolder = null;
    }

    /**
     * Draws into the holder's surface from now on, in place of any earlier one.
     */
    public void createSurface(SurfaceHolder holder) {
        if (mSurfaceHolder != null && mSurfaceHolder != holder) {
            mEglSetup.destroySurface(mSurfaceHolder);
        }
        mSurfaceHolder = holder;
        mEglSetup.createSurface(holder);
        mEglSetup.makeCurrent(holder);
    }

    public void swap() {
        mEglSetup.swapBuffers(mSurfaceHolder);
    }

    @Override
    public DecoderSurfacePool getSurfacePool() {
        return mSurfacePool;
    }
}
