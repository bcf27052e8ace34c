package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import com.dranoto.dsg.mmas.api.advancevideomixer.TextureInfo;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmTextureRender;

/**
 * The transcoders' renderer: the mixer's renderer of an external texture, under the names the
 * transcoders call.
 */
public class TextureRender extends VmTextureRender {

    /**
     * EXTERNAL_A: a codec's external (OES) texture, drawn with an alpha factor.
     */
    public enum TextureType {
        EXTERNAL_A
    }

    public TextureRender(TextureType textureType) {
        super(VmTextureRender.TextureType.EXTERNAL);
    }

    /**
     * Draws textureId over the viewport. stMatrix is the SurfaceTexture's transform; null draws
     * the texture untransformed.
     */
    public void drawFrame(TextureType textureType, int textureId, final float[] stMatrix, float alpha) {
        drawFrame(new TextureInfo(textureId, VmTextureRender.TextureType.EXTERNAL, 0, 0, 0),
                stMatrix == null ? null : new DrawFrameHandler() {
                    @Override
                    public void onBeforeSetVPMatrix(float[] modelMatrix, float[] textureMatrix) {
                        // Copies textureMatrix.length floats, so stMatrix must be at least that
                        // long or arraycopy throws.
                        System.arraycopy(stMatrix, 0, textureMatrix, 0, textureMatrix.length);
                    }
                }, alpha);
    }
}
