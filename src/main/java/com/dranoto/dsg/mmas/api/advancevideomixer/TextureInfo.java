package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * A GL texture with its kind, the rotation of its content and its size.
 */
public class TextureInfo {
    public final int textureId;
    public final VmTextureRender.TextureType type;
    public final int rotation;
    public final int width;
    public final int height;

    public TextureInfo(int textureId, VmTextureRender.TextureType type, int rotation, int width, int height) {
        this.textureId = textureId;
        this.type = type;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    public float getAspecRatio() {
        return width * 1.0f / height;
    }
}
