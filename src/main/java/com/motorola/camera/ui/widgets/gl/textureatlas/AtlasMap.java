/*
 * Texture-atlas sprite entries keyed by an int hash, plus the atlas size. containsKey treats a
 * missing key and a stored null alike. getAtlasSize and getAtlasImageSize both return mSize.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.util.SparseArray;

public class AtlasMap {
    protected SparseArray<AtlasData> mAtlasMap = new SparseArray<AtlasData>();
    protected Point mSize;

    public Point getAtlasSize() {
        return mSize;
    }

    void clear() {
        mAtlasMap.clear();
    }

    boolean containsKey(int hashKey) {
        return mAtlasMap.get(hashKey) != null;
    }

    AtlasData get(int hashKey) {
        return mAtlasMap.get(hashKey);
    }

    Point getAtlasImageSize() {
        return mSize;
    }
}
