/*
 * Routes camera preview frames either straight to the parent preview texture or, when processing
 * is enabled, through a YUV ImageReader whose latest frame is handed to the subclass's
 * processPreview. The processing flag is read by getTransformMatrix and onSurfaceReady, so a
 * change to it takes effect on the next transform read or surface setup. initSurface reuses the
 * current surface when the preview size is unchanged, and releaseSurface tears down the reader
 * pipeline before the parent surface. Reader and buffer callbacks lock on this object, as do
 * initSurface, loadTexture and releaseSurface, so frames are not processed while the pipeline is
 * rebuilt or released.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.opengl.Matrix;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.Util;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.Objects;

/**
 * Camera preview texture that can route frames through an ImageReader for processing.
 */
public abstract class CameraPreviewProcessingTexture extends CameraPreviewTexture {
    private static final String TAG = CameraPreviewProcessingTexture.class.getSimpleName();

    /**
     * Maximum number of images the reader can hold at once; each acquired image must be closed
     * before more can be acquired.
     */
    private static final int NUM_BUFFERS = 2;

    private boolean mProcessingEnable = false;

    private ScriptIntrinsicYuvToRGB mYuvRgb;
    private Allocation mInData;
    private Allocation mRgbData;
    private ImageReader mImageReader;
    private volatile int mImageWriterCounter;

    protected CameraPreviewProcessingTexture(iRenderer renderer, SurfaceManager.SurfaceType surfaceType,
                                             iTextureManager textureManager, iGlComponent parent) {
        super(renderer, surfaceType, textureManager, parent);
    }

    protected CameraPreviewProcessingTexture(iRenderer renderer, SurfaceManager.SurfaceType surfaceType,
                                   iTextureManager textureManager) {
        this(renderer, surfaceType, textureManager, null);
    }

    public void setProcessingEnable(boolean enable) {
        mProcessingEnable = enable;
    }

    /**
     * With processing enabled the stream matrix is reset to identity instead of taking the
     * parent's transform.
     */
    @Override
    protected void getTransformMatrix() {
        if (!mProcessingEnable) {
            super.getTransformMatrix();
        } else {
            Matrix.setIdentityM(mSTMatrix, 0);
        }
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
    }

    /**
     * If the preview size equals the stored size, the existing mSurface is passed to
     * onSurfaceReady with PRIVATE format; otherwise the parent builds a new surface and the size
     * is stored afterwards, so calling twice with 1920x1080 reuses the surface on the second call.
     */
    @Override
    public synchronized void initSurface(boolean mono) {
        Size surfaceSize = (Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        if (Util.DEBUG) Log.d(TAG, "initSurface " + surfaceSize + " for " + this);
        if (Objects.equals(mSurfaceSize, surfaceSize)) {
            if (Util.DEBUG) Log.d(TAG, "surface same size, reusing output surface texture...");
            mMono = mono;
            onSurfaceReady(surfaceSize, mSurface, ImageFormat.PRIVATE);
        } else {
            if (Util.DEBUG) Log.d(TAG, "new surface texture is required...");
            super.initSurface(mono);
            // Make a copy i.e. clone(), do not reference the resource.
            mSurfaceSize = new Size(surfaceSize.getWidth(), surfaceSize.getHeight());
        }
    }

    @Override
    protected void onSurfaceReady(Size surfaceSize, Surface surface, int format) {
        // Drops any pipeline left from an earlier enabled setup and passes the original surface
        // through unchanged.
        if (!mProcessingEnable) {
            releaseImagePipe();
            super.onSurfaceReady(surfaceSize, surface, format);
            return;
        }
        int preview_width = surfaceSize.getWidth();
        int preview_height = surfaceSize.getHeight();

        if (Util.DEBUG) Log.d(TAG, "onSurfaceReady");

        int width = preview_width;
        int height = preview_height;
        // For the PREVIEW surface type the reader is fixed at 640x480 whatever the preview size,
        // e.g. a 1920x1080 preview still yields 640x480 YUV frames; other types use the preview
        // size.
        if (mSurfaceType == SurfaceManager.SurfaceType.PREVIEW) {
            width = 640;
            height = 480;
        }
        // The old reader's listener is cleared before closing so it delivers no further frames
        // once replaced.
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
        }
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, NUM_BUFFERS);
        mImageReader.setOnImageAvailableListener(mOnImageAvailable, mHandler);
        // The parent receives the reader's surface and YUV format instead of the given surface, so
        // camera frames land in the reader.
        super.onSurfaceReady(surfaceSize, mImageReader.getSurface(), ImageFormat.YUV_420_888);
        if (mSurfaceType == SurfaceManager.SurfaceType.PREVIEW) {
            // The face mask gets the original surface, format and full preview size, not the
            // reader's.
            MotFaceMask.setUpSurface(surface, format, preview_width, preview_height);
        }
    }

    @Override
    protected synchronized void releaseSurface() {
        // The reader pipeline is released first, then the face mask surface, then the parent
        // surface.
        releaseImagePipe();
        if (mSurfaceType == SurfaceManager.SurfaceType.PREVIEW) {
            MotFaceMask.surfaceDestroyed(mSurface);
        }
        super.releaseSurface();
    }

    private void releaseImagePipe() {
        if (Util.DEBUG) Log.d(TAG, "release image pipeline");
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        if (mYuvRgb != null) {
            mYuvRgb.destroy();
            mYuvRgb = null;
        }
        if (mInData != null) {
            mInData.setOnBufferAvailableListener(null);
            mInData.destroy();
            mInData = null;
        }
        if (mRgbData != null) {
            mRgbData.destroy();
            mRgbData = null;
        }
    }

    private ImageReader.OnImageAvailableListener mOnImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized(CameraPreviewProcessingTexture.this) {
                // acquireLatestImage drops older queued frames and returns null when none is
                // ready; the image is closed on every path after acquisition so the reader's two
                // buffers are freed.
                Image image = reader.acquireLatestImage();
                if (image == null) return;

                if (isClosing() || !isEnabled()) {
                    image.close();
                    return;
                }
                processPreview(image);
                image.close();
            }
        }
    };

    private Allocation.OnBufferAvailableListener mOnBufferAvailable = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable(Allocation allocation) {
            // Work is posted to mHandler; the null checks cover a pipeline released between the
            // callback and the posted run.
            mHandler.post(() -> {
                synchronized(CameraPreviewProcessingTexture.this) {
                    if (isClosing() || mInData == null || mYuvRgb == null || mRgbData == null) return;

                    mInData.ioReceive();
                    mYuvRgb.setInput(mInData);
                    mYuvRgb.forEach(mRgbData);
                    mRgbData.ioSend();
                }
            });
        }
    };

    /**
     * Inside the lambda, this is the enclosing texture, so the counter shares the lock used by the
     * other callbacks.
     */
    private ImageWriter.OnImageReleasedListener mOnImageReleased = (writer) -> {
        synchronized (this) {
            mImageWriterCounter--;
        }
    };

    /**
     * Called under the object lock with an open image, which the caller closes after return; the
     * returned flag is not used here.
     */
    abstract protected boolean processPreview(Image data);
}
