package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Class adding padding to any given texture by rendering the texture larger than the actual
 * area that the texture should occupy, using a form of mitered mapping based on the texture
 * coordinates. The vertices form a 4x4 grid, ordered left to right, top to bottom. The outer
 * rows and columns share the texture coordinates of the inner ones, so the padding stretches
 * the edges of the source texture.
 */
public class TexturePadding {
    private static final String TAG = "TexturePadding";
    private static final boolean LOCAL_LOGV = false;

    private static final int ELEMENTS_PER_SIDE = 4;
    private static final int VERTEX_SIZE_IN_ELEMENTS = 3;
    private static final int NORMAL_SIZE_IN_ELEMENTS = 2;
    private static final int POSITION_SIZE_IN_ELEMENTS =
            VERTEX_SIZE_IN_ELEMENTS + NORMAL_SIZE_IN_ELEMENTS;
    /**
     * Triangle strip over the 4x4 grid, with grid indices numbered row by row. Repeated indices
     * such as 3, 7, 7, 4, 4 make zero-area triangles that carry the strip from one row band to the
     * next without a restart. That gives 28 entries, so createVerticesTexCoord returns 140 floats.
     */
    private static final int[] VERTEX_ORDER = {
        0, 4, 1,
        5, 2, 6,
        3, 7, 7,
        4, 4, 8,
        5, 9, 6,
        10, 7, 11,
        11, 8, 8,
        12, 9, 13,
        10, 14, 11,
        15
    };

    /**
     * Generates the vertices and texture coordinates in triangle strip order.
     *
     * @param textureAtlasId the associated location of the texture on the atlas this padding
     *        is to be used with
     * @param customArea the extents of the screen space that the referenced texture should occupy
     * @param paddingSize the distance in dp that this padding should fill.
     * @param textureCropSize the amount to inset the texture on the atlas
     * @param renderer reference to the main renderer
     * @return the given vertices for the given texture atlas id
     */
    protected static float[] createVerticesTexCoord(int textureAtlasId, PointF customArea,
            Region paddingSize, float textureCropSize, iRenderer renderer) {
        float[] samplePadding = createVerticesTexCoordMap(
                textureAtlasId, customArea, paddingSize, textureCropSize, renderer);
        // One five-float record for each strip entry. Records are copied, not indexed, so shared
        // grid vertices are duplicated.
        float[] vertices = new float[POSITION_SIZE_IN_ELEMENTS
                                         * VERTEX_ORDER.length];
        int offsetSize = 0;
        for (int offset = 0; offset < VERTEX_ORDER.length; ++offset) {
            // Each VERTEX_ORDER entry is a grid index, and each grid vertex takes five floats, so
            // entry 7 starts at float 35 of samplePadding.
            offsetSize = POSITION_SIZE_IN_ELEMENTS * VERTEX_ORDER[offset];
            System.arraycopy(samplePadding, offsetSize, vertices,
                    POSITION_SIZE_IN_ELEMENTS * offset, POSITION_SIZE_IN_ELEMENTS);
        }
        return vertices;
    }

    /**
     * Generates the vertices grid to define the vertices and texture coordinates for a strip map.
     *
     * @param textureAtlasId the id where the texture is located in memory relative to the
     *        {@link TextureAtlas}
     * @param customArea the area that this texture should cover.
     * @param paddingSize the amount of padding + atlas size to use in screen space
     * @param textureCropSize the amount to inset the texture on the atlas
     * @param renderer reference to the main renderer
     * @return the array defining the vertices and texture coordinates to use per vertices
     */
    protected static float[] createVerticesTexCoordMap(int textureAtlasId, PointF customArea,
            Region paddingSize, float textureCropSize, iRenderer renderer) {
        // Padding is given in dp and converted here to screen units with the surface density
        // before any geometry is built.
        Region localPadding = paddingSize.adjustForDensity(renderer.getSurfaceDensity());
        // first define the vertices coordinates, left to right, top to bottom
        final float[] allX = new float[ELEMENTS_PER_SIDE];
        final float[] allY = new float[ELEMENTS_PER_SIDE];
        // since we're mapping off center, divide the sum of the dimensions
        final float halfWidth = ((localPadding.mLeft + localPadding.mRight) + customArea.x) / 2;
        final float halfHeight = ((localPadding.mTop + localPadding.mBottom) + customArea.y) / 2;
        allX[0] = -halfWidth;
        allX[1] = allX[0] + localPadding.mLeft;
        allX[2] = halfWidth - localPadding.mRight;
        allX[3] = halfWidth;
        // Y runs top to bottom with positive Y first, so row 0 is the top edge.
        allY[0] = halfHeight;
        allY[1] = halfHeight - localPadding.mTop;
        allY[2] = localPadding.mBottom - halfHeight;
        allY[3] = -halfHeight;
        // first get the normalized atlas rectangle
        RectF atlasRect = new RectF(renderer.getTextureAtlas().getNormalizedAltasRect(
                textureAtlasId));
        // if we want to crop off the edges of our given texture, inset that much of that texture
        if (textureCropSize != 0) {
            Point atlasSize = renderer.getTextureAtlas().getAtlasSize();
            atlasRect.inset(textureCropSize / atlasSize.x, textureCropSize / atlasSize.y);
        }
        // now define the texture coordinates
        final float[] allU = new float[] {
            atlasRect.left, atlasRect.left, atlasRect.right, atlasRect.right
        };
        final float[] allV = new float[] {
            atlasRect.top, atlasRect.top, atlasRect.bottom, atlasRect.bottom
        };

        final float[] samplePadding = new float[(POSITION_SIZE_IN_ELEMENTS
                * (ELEMENTS_PER_SIDE * ELEMENTS_PER_SIDE))];
        int offsetSize = 0;
        // Each record is x, y, z (always 0), u, v, matching VERTEX_SIZE_IN_ELEMENTS plus
        // NORMAL_SIZE_IN_ELEMENTS.
        for (int y = 0; y < ELEMENTS_PER_SIDE; ++y) {
            for (int x = 0; x < ELEMENTS_PER_SIDE; ++x) {
                samplePadding[offsetSize++] = allX[x];
                samplePadding[offsetSize++] = allY[y];
                samplePadding[offsetSize++] = 0;
                samplePadding[offsetSize++] = allU[x];
                samplePadding[offsetSize++] = allV[y];
            }
        }
        return samplePadding;
    }
}
