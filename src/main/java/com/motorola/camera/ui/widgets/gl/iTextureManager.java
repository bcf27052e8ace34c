/*
 * Gives GL components shared view, projection and preview matrices, the viewport, the texture
 * atlas and blend reset. It also looks up sibling components by draw order, as
 * iGlComponent.checkCollision does.
 */
package com.motorola.camera.ui.widgets.gl;

public interface iTextureManager {
    void setViewMatrix(float[] viewMatrix);

    float[] getViewMatrix();

    float[] getHudProjectionMatrix();

    void setProjectionMatrices(Matrices matrices);

    float[] getCameraProjectionMatrix();

    iGlComponent getComponent(TextureManager.DrawOrder order);

    int[] getViewPort();

    void setViewPort(int[] viewport);

    float[] getCameraPreviewSTMatrix();

    void setCameraPreviewSTMatrix(float[] stMatrix);

    void setProjection(Projection projection);

    public enum Projection {
        ORTHO,
        PERSPECTIVE;
    }

    iTextureAtlas getTextureAtlas();

    Vector3F getViewMatrixOffsetFromOrigin();

    void setViewMatrixOffsetFromOrigin(Vector3F offset);

    void resetBlendFunc();

    void atlasLoaded();
}
