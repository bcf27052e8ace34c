package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Single triangle with its own color per vertex, drawn from a VBO with optional drop shadow.
 */
public class TriangleTexture extends Texture {

  /** Vertices data members **/
  // Vertices data
  private static final float VERTICES_DATA[] = {
      // X, Y, Z
      -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 0.0f, 1.0f, 0.0f
  };
  // Number of coordinates per vertex
  private static final int DATA_POSITION_SIZE = 3;
  // Number of bytes for one vertex (3 * 4 bytes per float)
  private static final int VERTICES_DATA_STRIDE_BYTES = 12;
  // Offset of the position data
  private static final int VERTICES_DATA_POS_OFFSET = 0;

  /** Color data members **/

  // Number of color components for all vertices
  private static final int COLOR_DATA_LENGTH = 12;
  // Number of components per vertex color
  private static final int COLOR_POSITION_SIZE = 4;
  // Number of bytes for one vertex color (4 * 4 bytes per float)
  private static final int COLOR_DATA_STRIDE_BYTES = 16;

  // Colors of the triangle vertices
  private float[] mColors = new float[COLOR_DATA_LENGTH];

  /**
   * Dropshadow related properties
   **/
  // Class holding the logic to draw drop shadows
  private DropShadow mDropShadow;
  // Indicates if the widget should have a dropshadow or not
  private boolean mHasDropShadow;
  // Defines the scale that the dropshadow should be at
  private float mDropShadowScale;

  /** VBO holding the vertex data **/
  private int mVertexVbo = -1;

  /**
   * Constructor of the texture
   *
   * @param colors
   *          colors to draw
   * @param dropShadow
   *          if the texture should have a dropshadow or not
   */
  public TriangleTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean dropShadow) {
    super(renderer);
    setColors(colors);
    init(dropShadow);
  }

  /**
   * Constructor of the texture
   *
   * @param colors
   *          colors to draw
   * @param dropShadow
   *          if the texture should have a dropshadow or not
   */
  public TriangleTexture(iRenderer renderer, int[] colors, boolean dropShadow) {
    super(renderer);
    setColors(colors);
    init(dropShadow);
  }

  /**
   * Constructor of the texture
   *
   * @param color
   *          color to be used to color the triangle
   * @param dropShadow
   *          if the texture should have a dropshadow or not
   */
  public TriangleTexture(iRenderer renderer, GlToolBox.Color color, boolean dropShadow) {
    this(renderer, new GlToolBox.Color[] { color, color, color }, dropShadow);
  }

  /**
   * Constructor of the texture
   *
   * @param color
   *          color to be used to color the triangle
   * @param dropShadow
   *          if the texture should have a dropshadow or not
   */
  public TriangleTexture(iRenderer renderer, int color, boolean dropShadow) {
    this(renderer, new int[] { color, color, color }, dropShadow);
  }

  private void init(boolean dropShadow) {
    setDropShadow(dropShadow);
    
    Matrix.setIdentityM(mMMatrix, 0);
  }

  /**
   * Sets the colors used for the triangle
   * Top, bottom left, bottom right
   */
  private void setColors(GlToolBox.Color[] colors) {
    // Each color fills four slots starting at i * 4; more than three colors would run past
    // mColors, and with fewer the remaining vertices keep their earlier values.
    for (int i = 0; i < colors.length; i++) {
      mColors[i * 4] = colors[i].mValue[0];
      mColors[i * 4 + 1] = colors[i].mValue[1];
      mColors[i * 4 + 2] = colors[i].mValue[2];
      mColors[i * 4 + 3] = colors[i].mValue[3];
    }
  }

  /**
   * Sets the colors used for the triangle
   * Top, bottom left, bottom right
   */
  public synchronized void setColors(int[] colors) {
    for (int i = 0; i < colors.length; i++) {
      // Packed ARGB ints are converted to floats in the 0 to 1 range that the shader expects.
      mColors[i * 4] = Color.red(colors[i]) / 255f;
      mColors[i * 4 + 1] = Color.green(colors[i]) / 255f;
      mColors[i * 4 + 2] = Color.blue(colors[i]) / 255f;
      mColors[i * 4 + 3] = Color.alpha(colors[i]) / 255f;
    }
  }

  /**
   * Sets the {@link Texture} to have a dropshadow or not
   *
   * @param hasDropShadow
   *          if the {@link Texture} should have a dropshadow or not
   */
  public void setDropShadow(boolean hasDropShadow) {
    mHasDropShadow = hasDropShadow;
    if (mHasDropShadow) {
      mDropShadow = new DropShadow();
      // The scale is computed only when a shadow is turned on; turning it off leaves the old
      // DropShadow in place but stops it from being drawn.
      mDropShadowScale = DropShadow.calculateScale(250);
    }
  }

  @Override
  public void loadTexture() {
    mVertexVbo = GlToolBox.generateVbo();
    GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
  }

  @Override
  public void unloadTexture() {
    // The -1 sentinel marks a buffer that was never created or has already been deleted, so the
    // buffer is deleted only once.
    if (mVertexVbo != -1) {
      GlToolBox.deleteVbo(mVertexVbo);
      mVertexVbo = -1;
    }
  }

  @Override
  protected void onDraw(float[] viewMatrix, float[] projMatrix) {
    android.opengl.Matrix.setIdentityM(mMvpMatrix, 0);  // clear
    
    // Set the correct blend function
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    
    // Shortcut to the shader
    Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_2);
    
    // Use the shader
    shader.use();
    
    // Set the vertex data
    ProgramAttribute attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
    attribute.set(DATA_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
        VERTICES_DATA_POS_OFFSET, mVertexVbo);
    
    // MVP matrix by going through M / MV -> MVP
    multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projMatrix);

    // Perform Dropshadow related actions
    if (mHasDropShadow) {
      // The shadow uses the same shader and MVP matrix, so it must be drawn after the MVP has been
      // computed and before the triangle's own uniforms are set.
      mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
    }

    // Set the uniforms' values
    shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
    shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
    
    // Set the color attributes
    attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR);
    attribute.set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);
    
    // Push the attributes
    shader.pushAttributes();

    // Draw!
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES_DATA.length / DATA_POSITION_SIZE);

    // Unbind VBO
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    // Reset blend function
    mRenderer.resetBlendFunc();

    if (!Util.USER_BUILD) {
      GlToolBox.checkGlError("FrameTexture.onDraw");
    }
  }
}
