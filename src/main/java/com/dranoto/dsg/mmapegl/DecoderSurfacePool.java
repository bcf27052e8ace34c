package com.dranoto.dsg.mmapegl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

/**
 * The output surfaces the texture decoders render into: each slot an external texture with its
 * SurfaceTexture and Surface, made in the GL context that draws them, and a count of the frames
 * each has received. The encoder, EGLHelplerUtil and MmsaGLSurfaceView each keep one.
 */
public class DecoderSurfacePool implements SurfaceTexture.OnFrameAvailableListener {
    // Frame callbacks come on their own thread, so a GL thread waiting for one is not in the way.
    private static final String FRAME_THREAD = "DecoderSurfacePool.FRAME_THREAD";
    public static final int SIZE = 8;

    /**
     * Frames that have arrived in each slot; the decoders compare it with the frames they sent.
     */
    public final long[] mSurfaceFrameCount = new long[SIZE];
    private final int[] mTextureIds = new int[SIZE];
    private final SurfaceTexture[] mSurfaceTextures = new SurfaceTexture[SIZE];
    private final Surface[] mSurfaces = new Surface[SIZE];
    private final boolean[] mInUse = new boolean[SIZE];
    private Thread mThread;

    /**
     * The decoders' API on the encoder, EGLHelplerUtil and MmsaGLSurfaceView, which each answer
     * from their own pool.
     */
    public interface Owner {
        DecoderSurfacePool getSurfacePool();

        default int getNextIndex() {
            return getSurfacePool().getNextIndex();
        }

        default Surface getSurface(int index) {
            return getSurfacePool().getSurface(index);
        }

        default SurfaceTexture getSurfaceTexture(int index) {
            return getSurfacePool().getSurfaceTexture(index);
        }

        default int getTextureId(int index) {
            return getSurfacePool().getTextureId(index);
        }

        default void onCloseDecoder(int index) {
            getSurfacePool().onCloseDecoder(index);
        }

        /**
         * The GL thread that made the pool's surfaces.
         */
        default Thread getCurrentThread() {
            return getSurfacePool().getCurrentThread();
        }
    }

    /**
     * Makes every slot in the current GL context; the calling thread becomes the pool's GL thread.
     */
    public synchronized void create() {
        release();
        mThread = Thread.currentThread();
        GLES20.glGenTextures(SIZE, mTextureIds, 0);
        for (int i = 0; i < SIZE; i++) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[i]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            mSurfaceTextures[i] = new SurfaceTexture(mTextureIds[i]);
            mSurfaceTextures[i].setOnFrameAvailableListener(this, LooperThread.getHandler(FRAME_THREAD));
            mSurfaces[i] = new Surface(mSurfaceTextures[i]);
            mSurfaceFrameCount[i] = 0;
            mInUse[i] = false;
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Takes a free slot for a decoder, with its frame count back at 0.
     */
    public synchronized int getNextIndex() {
        for (int i = 0; i < SIZE; i++) {
            if (!mInUse[i]) {
                mInUse[i] = true;
                mSurfaceFrameCount[i] = 0;
                return i;
            }
        }
        throw new IllegalStateException("all " + SIZE + " decoder surfaces are in use");
    }

    public synchronized void onCloseDecoder(int index) {
        mInUse[index] = false;
    }

    public Surface getSurface(int index) {
        return mSurfaces[index];
    }

    public SurfaceTexture getSurfaceTexture(int index) {
        return mSurfaceTextures[index];
    }

    public int getTextureId(int index) {
        return mTextureIds[index];
    }

    /**
     * The thread that made the slots, the only one that may latch their frames.
     */
    public Thread getCurrentThread() {
        return mThread;
    }

    /**
     * Runs on the GL thread; the textures themselves go with the context.
     */
    public synchronized void release() {
        for (int i = 0; i < SIZE; i++) {
            if (mSurfaces[i] != null) {
                mSurfaces[i].release();
                mSurfaceTextures[i].release();
                mSurfaces[i] = null;
                mSurfaceTextures[i] = null;
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        for (int i = 0; i < SIZE; i++) {
            if (mSurfaceTextures[i] == surfaceTexture) {
                // The decoders wait on the SurfaceTexture for the count to reach theirs.
                synchronized (surfaceTexture) {
                    mSurfaceFrameCount[i]++;
                    surfaceTexture.notifyAll();
                }
                return;
            }
        }
    }
}
