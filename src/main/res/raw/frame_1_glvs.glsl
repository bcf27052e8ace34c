// FRAME_1: a shape in one colour, given as a uniform.
uniform mat4 uMVPMatrix;
uniform vec4 uColor;
attribute vec4 aPosition;
varying vec4 vColor;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vColor = uColor;
}
