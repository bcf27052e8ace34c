// Textured quad: BITMAP. The model-space position (-1..1 on the quad) drives the crop shape.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
varying vec2 vTextureCoord;
varying vec2 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord;
    vPosition = aPosition.xy;
}
