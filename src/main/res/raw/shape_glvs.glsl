// Shapes cut out of a -1..1 quad (CIRCLE, ROUNDED_RECT), coloured per corner.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec4 aColor;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vColor = aColor;
    vPosition = aPosition.xy;
}
