package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Texture drawn in steps: a pre-draw check, the program setup, the
 * rendering and a post-draw step.
 */
public abstract class BatchDrawTexture extends Texture {

    /***********************************************************************
     *                           Constructors
     ***********************************************************************/
    /**
     * Renderer only constructor.
     */
    public BatchDrawTexture(iRenderer renderer) {
        super(renderer);
    }

    /***********************************************************************
     *                         Overrides - Texture
     ***********************************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(float[] viewProjectionMatrix, float[] position) {
        // When the subclass's onPreDraw returns false, no program is set up and onPostDraw is not
        // called.
        if(!onPreDraw()) {
            return;
        }

        Shader shader = onProgramSetup();

        onRender(shader, viewProjectionMatrix, position);

        // Gets the same shader returned by onProgramSetup, so it can undo that setup.
        onPostDraw(shader);
    }

    /**
     * Perform any last setup to the shaders.
     * @return shader program setup
     */
    public abstract Shader onProgramSetup();

    /**
     * Perform all the drawings required for this texture to be displayed
     * correctly
     * @param shader
     * @param viewProjectionMatrix
     * @param position
     */
    public abstract void onRender(Shader shader, float[] viewProjectionMatrix, float[] position);


    /**
     * Return true if onRender will be performed, false otherwise.
     * @return true if onRender will perform.
     */
    public abstract boolean onPreDraw();

    /**
     * Perform any required calls after onRender.
     */
    public abstract void onPostDraw(Shader shader);
}
