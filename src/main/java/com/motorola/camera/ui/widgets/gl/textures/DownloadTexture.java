/*
 * Draws a download button as three stacked layers: a background, an icon, and a looping frame
 * animation. The download state methods change which layers show and which drawables they use.
 * Resource ids given to the constructor are applied only in loadTexture, after each layer is
 * loaded. Orientation changes reach all three layers. The animated layer is advanced in onPreDraw
 * only while it is visible.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Will show downloading button back ground and downloading icon then download
 * background
 */
public class DownloadTexture extends Texture {
    private ResourceTexture mDownloadBgTexture;
    private AnimatedBitmapTexture mDownloadingTexture;
    private ResourceTexture mDownloadIconTexture;

    private int mDownloadBgRes;
    private int mDownloadIconRes;

    public DownloadTexture(iRenderer renderer, int downloadBg, int downloadIcon) {
        super(renderer);
        mDownloadBgRes = downloadBg;
        mDownloadIconRes = downloadIcon;
        mDownloadBgTexture = new ResourceTexture(mRenderer);
        mDownloadingTexture = new AnimatedBitmapTexture(mRenderer);
        mDownloadIconTexture = new ResourceTexture(mRenderer);
    }

    @Override
    public void loadTexture() {
        mDownloadBgTexture.loadTexture();
        mDownloadBgTexture.setResource(mDownloadBgRes);
        mDownloadBgTexture.setVisibility(true);

        mDownloadingTexture.loadTexture();
        mDownloadingTexture.setPostTranslation(new Vector3F());
        mDownloadingTexture.setVisibility(false);

        mDownloadIconTexture.loadTexture();
        // The background and icon start visible, while the animated layer stays hidden until
        // onDownloadStart.
        mDownloadIconTexture.setResource(mDownloadIconRes, true);
        mDownloadIconTexture.setVisibility(true);
    }

    @Override
    public void unloadTexture() {
        mDownloadBgTexture.unloadTexture();
        mDownloadingTexture.unloadTexture();
        mDownloadIconTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        // While the animation is hidden, its frames are not advanced at all.
        if (mDownloadingTexture.mVisible) {
            mDownloadingTexture.onPreDraw(viewMatrix, projectionMatrix);
        }
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        // Layers draw in this order, so the animated frames appear over the icon and the icon over
        // the background.
        mDownloadBgTexture.draw(mMvpMatrix, projectionMatrix);
        mDownloadIconTexture.draw(mMvpMatrix, projectionMatrix);
        mDownloadingTexture.draw(mMvpMatrix, projectionMatrix);
    }

    /**
     * Frames of the looping download animation, played in array order.
     */
    private static int[] DOWNLOADING_DRAWABLES = new int[] {
            R.drawable.download_frame1, R.drawable.download_frame2, R.drawable.download_frame3,
            R.drawable.download_frame4, R.drawable.download_frame5, R.drawable.download_frame6,
            R.drawable.download_frame7, R.drawable.download_frame8, R.drawable.download_frame9,
    };
    /**
     * The 720 ms cycle is split evenly across the frames with integer division: 720 / 9 gives 80
     * ms per frame.
     */
    private static final long DOWNLOADING_DURATION = 720 / DOWNLOADING_DRAWABLES.length;

    @Override
    public PointF getLayoutSize() {
        // Size and hit rect follow the icon layer, not the background.
        return mDownloadIconTexture.getLayoutSize();
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        return new RectWrapper(size.x / -2.0f, size.y / 2.0f, size.x / 2.0f, size.y / -2.0f);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mDownloadBgTexture.setDisplayOrientation(orientation);
        mDownloadingTexture.setDisplayOrientation(orientation);
        mDownloadIconTexture.setDisplayOrientation(orientation);
    }

    /**
     * Starts the download animation
     */
    public synchronized void onDownloadStart() {
        // Guard so that repeated start calls do not restart the frame sequence midway.
        if (mDownloadingTexture.isAnimating()) {
            return;
        }
        long[] durations = new long[DOWNLOADING_DRAWABLES.length];
        for (int i = 0; i < DOWNLOADING_DRAWABLES.length; i++) {
            durations[i] = DOWNLOADING_DURATION;
        }
        // -1 repeats the animation indefinitely
        mDownloadingTexture.setup(DOWNLOADING_DRAWABLES, durations, AnimatedBitmapTexture.RepeatMode.RESTART,
                -1);
        mDownloadingTexture.setVisibility(true);
        mDownloadingTexture.startAnimation();
    }

    /**
     * Download successfully done
     */
    public synchronized void onDownloadSuccess() {
        // Stops and hides the frames, hides the icon, and swaps the background to the success
        // drawable.
        mDownloadingTexture.stopAnimation();
        mDownloadingTexture.setVisibility(false);
        mDownloadIconTexture.setVisibility(false);
        mDownloadBgTexture.setResource(R.drawable.download_button_bg_success);
    }

    /**
     * Download failed
     */
    public synchronized void onDownloadFailed() {
        // Only the animated layer is stopped and hidden; the background and icon keep their
        // current drawables.
        mDownloadingTexture.stopAnimation();
        mDownloadingTexture.setVisibility(false);
    }

    /**
     * Shows the progress for deletion
     */
    public synchronized void onDelete() {
        // Both the background and icon switch to the error drawable, and the animated layer is
        // made visible without its animation being started here.
        mDownloadBgTexture.setResource(R.drawable.download_button_bg_error);
        mDownloadIconTexture.setResource(R.drawable.download_button_bg_error);
        mDownloadingTexture.setVisibility(true);
        mDownloadIconTexture.setVisibility(true);
    }

}
