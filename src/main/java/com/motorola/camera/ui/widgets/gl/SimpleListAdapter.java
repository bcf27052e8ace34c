/*
 * List adapter that adds four identical white "Hello" text textures of size 14 at construction and
 * never uses the texture manager.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;

import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

/**
 * {@link ListAdapter} holding four sample text entries.
 */
public class SimpleListAdapter extends ListAdapter {

    public SimpleListAdapter(iTextureManager textureManager, iRenderer renderer) {
        for (int i = 0; i < 4; i++) {
            add(new TextTexture(renderer, "Hello", 14f, Color.WHITE, 0));
        }
    }
}
