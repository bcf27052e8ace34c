package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;

/**
 * A dark band behind the soft navigation bar, so the bar's keys stay readable over the preview.
 * Without a soft bar it draws nothing.
 */
public class NavBarBackground extends iGlComponent {
    private static final String TAG = NavBarBackground.class.getSimpleName();
    /**
     * Black at half opacity, in ARGB: alpha 0x80 of 0xFF, with zero red, green and blue.
     */
    private static final int BACKGROUND_COLOR = 0x80000000;

    private final FrameTexture mBackground;

    public NavBarBackground(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mBackground = new FrameTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR }, false);
        // Hidden until onSurfaceChanged measures the soft bar, so onPreDraw returns false before
        // the first layout.
        mBackground.setVisibility(false);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected synchronized boolean loadTexturesDeferred() {
        mBackground.loadTexture();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        mBackground.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        return mBackground.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        mBackground.draw(vMatrix, hudMatrix);
    }

    /**
     * Spans the surface's width along its bottom edge, as high as the soft bar.
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        float height = mRenderer.getTsbOffsetBasedOnOrientation().y;
        // The frame's quad spans -1..1, so it is scaled by half its size.
        mBackground.setPostScale(viewSize.width / 2f, height / 2f, 1f);
        // Centres the band on the bottom edge of a surface whose origin is its centre. For
        // example, a view 1920 high with a 144 bar gives y = (144 - 1920) / 2 = -888, so the band
        // spans -960 to -816.
        mBackground.setPostTranslation(0f, (height - viewSize.height) / 2f, 0f);
        // A zero height means there is no soft bar, and the band is skipped.
        mBackground.setVisibility(height > 0f);
    }
}
